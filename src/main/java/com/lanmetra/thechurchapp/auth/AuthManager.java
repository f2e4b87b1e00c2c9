package com.lanmetra.thechurchapp.auth;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanmetra.thechurchapp.handlers.common.CommonHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The sessions of one app, its sign-in provider, and the handlers whose screens reload when a
 * sign-in ends.
 */
public class AuthManager {
    /**
     * Oldest first: getSession() returns the last one added.
     */
    private final ArrayList<AuthSession> sessions = new ArrayList<>();
    /**
     * Weak references, so registering does not keep a screen's handler alive; cleared entries are
     * pruned in reloadHandlers.
     */
    private final ArrayList<WeakReference<NavigationHandler>> handlers = new ArrayList<>();
    private final AuthProvider provider;

    public AuthManager(Context context) {
        provider = new AuthProvider(context, this);
        LocalBroadcastManager.getInstance(context).registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Only a successful FINISHED reloads; a declined sign-in leaves failed screens as
                // they are. An enum deserializes to its single constant, so == matches.
                if (intent.getSerializableExtra("eventType") == AuthProvider.EventType.FINISHED
                        && intent.getBooleanExtra("success", false)) {
                    reloadHandlers();
                }
            }
        }, new IntentFilter(AuthProvider.EVENT_ACTION));
    }

    public AuthProvider getProvider() {
        return provider;
    }

    public List<AuthSession> getSessions() {
        return sessions;
    }

    public void addSession(AuthSession session) {
        // Any session of the same user (or whose provider id equals that user id) is removed, so
        // the new one becomes the latest. When there is none, nothing is removed.
        sessions.remove(getSession(session.userId));
        sessions.add(session);
    }

    /** The latest session the app knows of, signed in or not (a sign-in prompt refreshes it), or null. */
    public AuthSession getSession() {
        return sessions.isEmpty() ? null : sessions.get(sessions.size() - 1);
    }

    public AuthSession getCurrentSession() {
        return getSession();
    }

    /** The session of the user (or of the provider of that id), or null. */
    public AuthSession getSession(String id) {
        // A null id never matches. Otherwise the first session whose user id or provider id equals
        // it wins.
        if (id == null) return null;
        for (AuthSession session : sessions) {
            if (id.equals(session.userId) || id.equals(session.providerId)) return session;
        }
        return null;
    }

    public void registerHandler(NavigationHandler handler) {
        if (handler == null) return;
        // Handlers are compared by identity, so each one registers only once.
        for (WeakReference<NavigationHandler> ref : handlers) {
            if (ref.get() == handler) return;
        }
        handlers.add(new WeakReference<>(handler));
    }

    /** Asks the provider of the handler (or any) for a sign-in. */
    public void requestLogin(NavigationHandler handler) {
        // Always passes prompt true. A null provider list lets any provider serve.
        provider.requestSignIn(null, handler.authProviderId != null ? java.util.Collections.singletonList(handler.authProviderId) : null, true);
    }

    private void reloadHandlers() {
        // Iterates a copy so dead references can be removed from the list mid-loop.
        for (WeakReference<NavigationHandler> ref : new ArrayList<>(handlers)) {
            NavigationHandler handler = ref.get();
            if (handler == null) {
                handlers.remove(ref);
            } else if (handler.dataState == CommonHandler.DataState.DOWNLOAD_FAILED) {
                handler.dataState = CommonHandler.DataState.NOT_LOADED;
                handler.loadData();
            }
        }
    }
}
