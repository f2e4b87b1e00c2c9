package com.lanmetra.thechurchapp.auth;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.util.network.HttpHeader;

import java.util.ArrayList;
import java.util.List;

/**
 * A user signed in with a provider, with the headers that authorize their requests.
 */
public class AuthSession {
    public final String providerId;
    public final String userId;
    /**
     * Not final: clear() sets it to null to sign out.
     */
    public List<HttpHeader> headers;
    private final AuthManager manager;

    public AuthSession(AuthManager manager, String providerId, String userId, List<HttpHeader> headers) {
        this.manager = manager;
        this.providerId = providerId;
        this.userId = userId;
        this.headers = headers;
    }

    /**
     * Returns the list itself, which is null once signed out. Use getAuthHeaders() for a copy.
     */
    public List<HttpHeader> getHeaders() {
        return headers;
    }

    /** A copy of the session's headers (empty when signed out). */
    public List<HttpHeader> getAuthHeaders() {
        return headers != null ? new ArrayList<>(headers) : new ArrayList<HttpHeader>();
    }

    /** Asks the provider to sign the user in again; it answers with an "authProviderEvent". */
    public void refreshAuth(Object context, List<String> loginProviderIds, boolean prompt, List<HttpHeader> defaultHeaders) {
        // Asks for this same user. On success the manager's addSession replaces this session with
        // a new one.
        manager.getProvider().requestSignIn(userId, loginProviderIds, prompt);
    }

    public void refresh(Object context, Object loginProviderIds, Boolean prompt, Object appInstance) {
        // A null prompt counts as false.
        refreshAuth(context, null, prompt != null && prompt, null);
    }

    /** Signs out: the headers are dropped, and the app hears "logout" with the access token that went (ReactPlatformBridge tells JavaScript). */
    public void clear() {
        String accessToken = null;
        // The value of the first Authorization header is the token reported. It is null if there
        // is none.
        for (HttpHeader h : getAuthHeaders()) {
            if (accessToken == null && h.getName().equals("Authorization")) accessToken = h.getValue();
        }
        // Cleared only after the token is read, since getAuthHeaders() is empty once headers is
        // null.
        headers = null;
        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).sendBroadcast(new Intent("logout").putExtra("accessToken", accessToken));
    }
}
