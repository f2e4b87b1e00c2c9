/*
 * Forwards every incoming intent to SplashActivity, changing only its target class so its data and
 * extras travel with it, then finishes.
 */
package com.lanmetra.thechurchapp;

import android.content.Intent;
import android.os.Bundle;

public final class DeepLinkActivity extends androidx.appcompat.app.AppCompatActivity {

    private final void redirectToSplash(Intent intent) {
        // A null intent is ignored, and in that case the activity stays open.
        if (intent != null) {
            intent.setClass(this, SplashActivity.class);
            startActivity(intent);
            finish();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        redirectToSplash(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // onNewIntent covers links that reach an instance which is already running.
        redirectToSplash(intent);
    }

}
