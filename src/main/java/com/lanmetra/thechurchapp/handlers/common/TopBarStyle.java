package com.lanmetra.thechurchapp.handlers.common;

/**
 * How the top bar of a screen looks: the app's colours, or transparent over the content.
 */
public enum TopBarStyle {
    DEFAULT,
    TRANSPARENT
}
