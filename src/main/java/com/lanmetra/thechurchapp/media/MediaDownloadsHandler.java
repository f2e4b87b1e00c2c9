/*
 * Creates one MediaDownloadsFragment for this handler on first request and hands back the same
 * fragment until resetFragment clears it, after which the next getFragment builds a new one.
 */
package com.lanmetra.thechurchapp.media;

import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

/**
 * The "mediaDownloads" handler: the screen of downloaded media (MediaDownloadsFragment).
 */
public class MediaDownloadsHandler extends NavigationHandler {
    private HandlerFragment fragment = null;

    @Override
    public HandlerFragment getFragment() {
        if (fragment == null) {
            fragment = new MediaDownloadsFragment(this);
        }
        return fragment;
    }

    @Override
    public void resetFragment() {
        fragment = null;
    }
}
