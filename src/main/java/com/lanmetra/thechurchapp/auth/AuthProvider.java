package com.lanmetra.thechurchapp.auth;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanmetra.stubs.SignInService;
import com.lanmetra.util.network.HttpHeader;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

/**
 * Signs users in through the sign-in service and tells the app how it ended: an
 * "authProviderEvent" broadcast of FINISHED with "success" (and "error" bytes on failure). A
 * session that signs in joins the app's AuthManager.
 */
public class AuthProvider {
    /**
     * Action of the local broadcast that AuthManager listens for.
     */
    public static final String EVENT_ACTION = "authProviderEvent";

    /**
     * Only FINISHED is sent from this class.
     */
    public enum EventType { STARTED, FINISHED }

    private final Context context;
    private final AuthManager manager;

    public AuthProvider(Context context, AuthManager manager) {
        this.context = context;
        this.manager = manager;
    }

    /** Asks for a sign-in of the user (null for anyone) with one of the providers (null for any). */
    public void requestSignIn(String userId, List<String> loginProviderIds, boolean prompt) {
        // The outcome comes back only through the callback below.
        SignInService.requestSignIn(userId, loginProviderIds, prompt, new SignInService.Callback() {
            @Override
            public void onSignedIn(String providerId, String signedInUser, String authorization) {
                // The session is stored before the broadcast, so listeners that reload see it.
                manager.addSession(new AuthSession(manager, providerId, signedInUser,
                        Collections.singletonList(new HttpHeader("Authorization", authorization))));
                // A null error marks success.
                finished(null);
            }

            @Override
            public void onDeclined(String reason) {
                // The reason becomes the error of the broadcast.
                finished(reason);
            }
        });
    }

    private void finished(String error) {
        Intent intent = new Intent(EVENT_ACTION);
        intent.putExtra("eventType", EventType.FINISHED);
        intent.putExtra("success", error == null);
        // Sent as bytes, so listeners decode them as UTF-8.
        if (error != null) intent.putExtra("error", error.getBytes(StandardCharsets.UTF_8));
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
