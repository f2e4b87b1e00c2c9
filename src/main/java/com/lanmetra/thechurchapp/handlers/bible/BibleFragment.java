/*
 * Hosts the React Native component named "Bible" for a navigation handler. The handler constructor
 * passes the handler to the base class first, then rejects null through a Kotlin intrinsic check.
 */
package com.lanmetra.thechurchapp.handlers.bible;

import android.annotation.SuppressLint;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandlerFragment;

import kotlin.jvm.internal.Intrinsics;

public final class BibleFragment extends ReactNativeHandlerFragment {

    public BibleFragment() {
    }

    @Override
    public String getReactMainComponentName() {
        return "Bible";
    }

    @SuppressLint({"ValidFragment"})
    public BibleFragment(NavigationHandler handler) {
        super(handler);
        Intrinsics.checkParameterIsNotNull(handler, "handler");
    }
}
