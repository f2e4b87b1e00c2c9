/*
 * Entry point for cast playback that builds a playlist handler from CastManager and then always
 * finishes itself. When it is the task root, meaning nothing else of the app is on the stack, it
 * queues the handler in deepLinkHandlers and launches SplashActivity in a new task. Otherwise it
 * navigates to the handler directly, or shows an error if that fails.
 */
package com.lanmetra.thechurchapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.onenewman.R;
import com.lanmetra.util.cast.CastManager;

public class CastActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        NavigationHandler handler = (NavigationHandler) CastManager.buildPlaylistHandler();

        if(isTaskRoot())
        {
            // A null handler is not queued, but the splash screen is still launched.
            if(handler != null)
                TheChurchApp.deepLinkHandlers.add(handler);

            Intent intent = new Intent(this, SplashActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        else
        {
            // SINGLE_TOP with REORDER_TO_FRONT brings an existing target activity forward instead
            // of creating a duplicate.
            NavigationHandler.navigateOrShowError(handler, this, R.string.error_content_is_unavailable,
                    Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        }

        finish();
    }
}
