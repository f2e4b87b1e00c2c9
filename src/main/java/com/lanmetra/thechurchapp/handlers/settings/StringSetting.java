package com.lanmetra.thechurchapp.handlers.settings;

/**
 * A setting whose value is text (JSON "type": "string").
 */
public class StringSetting extends Setting {
}
