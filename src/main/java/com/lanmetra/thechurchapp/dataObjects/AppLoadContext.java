package com.lanmetra.thechurchapp.dataObjects;

/**
 * The stage of loading an app that failed.
 */
public enum AppLoadContext {
    Setup,
    Structure
}
