package com.lanmetra.thechurchapp.handlers.settings;

import com.lanmetra.thechurchapp.FragmentHostActivity;

/**
 * Hosts the settings screen, whose fragment then brings its own collapsing toolbar (see
 * SettingsFragment).
 */
public class SettingsActivity extends FragmentHostActivity {
}
