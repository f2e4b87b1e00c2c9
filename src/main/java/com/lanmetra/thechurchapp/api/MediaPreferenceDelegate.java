package com.lanmetra.thechurchapp.api;

import com.lanmetra.thechurchapp.dataObjects.MediaSet;

/**
 * Tells a media set whether its item is played from the device rather than cast.
 */
public interface MediaPreferenceDelegate {
    /**
     * False means the item goes to a cast device instead.
     */
    boolean isLocalPlayback(MediaSet mediaSet);
}
