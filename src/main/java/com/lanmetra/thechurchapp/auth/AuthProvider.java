package com.lanmetra.thechurchapp.auth;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.List;

/**
 * Stand-in for the sign-in service behind the app's sessions, which is not rebuilt here. It
 * signs nobody in and makes no token: every request ends at once with an "authProviderEvent"
 * broadcast of FINISHED and success false.
 */
public class AuthProvider {
    public static final String EVENT_ACTION = "authProviderEvent";

    public enum EventType { STARTED, FINISHED }

    private final Context context;

    public AuthProvider(Context context) {
        this.context = context;
    }

    /** Asks for a sign-in with one of the providers (null for any). */
    public void requestSignIn(String userId, List<String> loginProviderIds, boolean prompt) {
        Intent intent = new Intent(EVENT_ACTION);
        intent.putExtra("eventType", EventType.FINISHED);
        intent.putExtra("success", false);
        intent.putExtra("error", new byte[0]);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
