/*
 * Hosts the chat screen, hides the main toolbar after the base setup runs, and accepts the options
 * menu as is.
 */
package com.lanmetra.thechurchapp.handlers.chat;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.onenewman.R;

public final class ChatActivity extends FragmentHostActivity {

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        View toolbar = findViewById(R.id.main_toolbar);
        toolbar.setVisibility(View.GONE);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returns true without calling super, so the menu shows with no base-class preparation.
        return true;
    }
}
