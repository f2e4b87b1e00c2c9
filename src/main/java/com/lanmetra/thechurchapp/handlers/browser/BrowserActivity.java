package com.lanmetra.thechurchapp.handlers.browser;

import com.lanmetra.thechurchapp.FragmentHostActivity;

/**
 * Hosts the in-app browser (BrowserFragment).
 */
public class BrowserActivity extends FragmentHostActivity {
}
