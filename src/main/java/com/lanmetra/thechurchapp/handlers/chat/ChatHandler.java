/*
 * Handler for the chat screen, which is shown in ChatActivity through a single cached
 * ChatFragment. getProps adds the chat URL from the chat provider instance to the base props.
 * navigate first fills in the auth provider id from the current session if it is missing. If chat
 * is already on screen, it sends a command to the React module; otherwise it uses the base
 * navigation.
 */
package com.lanmetra.thechurchapp.handlers.chat;

import android.content.Context;
import android.os.Bundle;

import com.lanmetra.thechurchapp.ReactPlatformBridge;
import com.lanmetra.thechurchapp.auth.AuthManager;
import com.lanmetra.thechurchapp.auth.AuthSession;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandler;
import com.lanmetra.util.ApplicationInstance;

public final class ChatHandler extends ReactNativeHandler {

    private HandlerFragment fragment;

    @Override
    public HandlerFragment getFragment() {
        // Created on first request and reused until resetFragment clears it.
        if (fragment == null) {
            fragment = new ChatFragment(this);
        }

        return fragment;
    }

    @Override
    public Bundle getProps() {
        Bundle props = super.getProps();

        // The URL comes from the chat provider instance rather than the current instance and is
        // added under the key "url".
        ApplicationInstance chatProviderInstance = ApplicationInstance.getChatProviderInstance();
        String chatUrl = chatProviderInstance.getChatUrl();

        props.putString("url", chatUrl);

        return props;
    }

    @Override
    public Class<?> getTargetActivityClass() {
        return ChatActivity.class;
    }

    @Override
    public boolean shouldPopToMainTabsBeforeDeepLink() {
        return false;
    }

    @Override
    public void navigate(Context context, int intentFlags, int requestCode) {
        // Set only while still null; with no session it stays null and the lookup repeats on the
        // next navigate.
        if (this.authProviderId == null) {
            ApplicationInstance currentInstance = ApplicationInstance.getCurrentInstance();
            AuthManager authManager = currentInstance.getAuthManager();
            AuthSession session = authManager.getCurrentSession();
            this.authProviderId = session != null ? session.providerId : null;
        }
        if (context instanceof ChatActivity) {
            // Chat is already showing: hand the command to the running React module
            ReactPlatformBridge.Companion.sendModuleCommand(getModuleCommand());
        } else {
            // From any other context, the base navigation handles the request with the given flags
            // and request code.
            super.navigate(context, intentFlags, requestCode);
        }
    }

    @Override
    public void resetFragment() {
        this.fragment = null;
    }

    public ChatHandler() {
        this.type = HandlerType.Chat;
        // JSON_VALUE, "chat", doubles as the handler name.
        this.handlerName = JSON_VALUE;
    }

    public static final String JSON_VALUE = "chat";
}
