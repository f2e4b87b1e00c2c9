/*
 * Declares paired no-argument onEnter and onExit notifications for implementers.
 */
package com.lanmetra.thechurchapp.api;

public interface ScrollStateListener {
    void onEnter();
    void onExit();
}
