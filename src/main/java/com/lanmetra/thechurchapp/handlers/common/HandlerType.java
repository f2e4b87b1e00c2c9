package com.lanmetra.thechurchapp.handlers.common;

import android.net.Uri;
import android.util.Log;

import java.lang.reflect.Constructor;

/**
 * The navigation handlers by the name content gives them ("handler": "list"), with the class
 * that handles each. A handler class joins by its line here; it needs a public constructor, with
 * no argument or taking its HandlerType. Classes are looked up by name, so a line may name a
 * class that is not built yet: its name then makes no handler.
 */
public enum HandlerType {
    Home("home", "com.lanmetra.thechurchapp.ApplicationStructure"),
    App("app", "com.lanmetra.thechurchapp.handlers.app.AppHandler"),
    List("list", "com.lanmetra.thechurchapp.handlers.table.TableHandler"),
    Subtabs("subtabs", "com.lanmetra.thechurchapp.handlers.subtabs.SubtabsHandler"),
    Browser("browser", "com.lanmetra.thechurchapp.handlers.browser.BrowserHandler"),
    /**
     * Same class as Browser; only the external flag differs.
     */
    ExternalBrowser("externalBrowser", "com.lanmetra.thechurchapp.handlers.browser.BrowserHandler", true),
    Bible("bible", "com.lanmetra.thechurchapp.handlers.bible.BibleHandler"),
    BlockPage("blockPage", "com.lanmetra.thechurchapp.handlers.blockPage.BlockPageHandler"),
    Chat("chat", "com.lanmetra.thechurchapp.handlers.chat.ChatHandler"),
    PDF("pdf", "com.lanmetra.thechurchapp.handlers.pdf.PDFHandler"),
    /**
     * Audio and video share one class; through a HandlerType constructor it learns which one it
     * is.
     */
    PlayAudio("audio", "com.lanmetra.thechurchapp.handlers.playlist.PlaylistHandler"),
    PlayVideo("video", "com.lanmetra.thechurchapp.handlers.playlist.PlaylistHandler"),
    MediaDownloads("mediaDownloads", "com.lanmetra.thechurchapp.media.MediaDownloadsHandler"),
    Settings("settings", "com.lanmetra.thechurchapp.handlers.settings.SettingsHandler"),
    LocationSettings("locationSettings", "com.lanmetra.thechurchapp.handlers.locationSettings.LocationSettingsHandler"),
    Notification("notification", "com.lanmetra.thechurchapp.handlers.notification.NotificationHandler"),
    Share("share", "com.lanmetra.thechurchapp.handlers.sharing.ShareHandler"),
    Notes("notes", "com.lanmetra.thechurchapp.handlers.notes.NoteHandler");

    private static final String TAG = "HandlerType";
    private static final String CONTENT_HANDLER = "com.lanmetra.thechurchapp.handlers.common.ContentHandler";

    public final String jsonName;
    public final String className;
    /** Opens its URL in another app. */
    public final boolean external;

    HandlerType(String jsonName, String className) {
        this(jsonName, className, false);
    }

    HandlerType(String jsonName, String className, boolean external) {
        this.jsonName = jsonName;
        this.className = className;
        this.external = external;
    }

    public static HandlerType forName(String name) {
        if (name == null) return null;
        for (HandlerType type : values()) {
            // The name is trimmed, so " list " matches, but case must match.
            if (type.jsonName.equals(name.trim())) return type;
        }
        return null;
    }

    /** A new handler of this type, or null when its class is not there. */
    public NavigationHandler create() {
        try {
            // A class that is not a NavigationHandler throws ClassCastException.
            Class<? extends NavigationHandler> cls = Class.forName(className).asSubclass(NavigationHandler.class);
            try {
                // A constructor taking the HandlerType is preferred, so one class can serve
                // several types.
                Constructor<? extends NavigationHandler> typed = cls.getConstructor(HandlerType.class);
                return typed.newInstance(this);
            } catch (NoSuchMethodException e) {
                return cls.getConstructor().newInstance();
            }
        } catch (ClassNotFoundException e) {
            // A missing class only logs and gives null. Any other reflection failure is thrown.
            Log.w(TAG, "No handler class for \"" + jsonName + "\": " + className);
            return null;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Can't create " + className, e);
        }
    }

    /** ContentHandler.CreateHandler(name, uri) for section content, or null. */
    static CommonHandler createContentHandler(String name, Uri feedUri) {
        try {
            // A static method, so it is invoked with a null receiver. Looked up by name, so it
            // gives null when ContentHandler isn't in the build.
            return (CommonHandler) Class.forName(CONTENT_HANDLER).getMethod("CreateHandler", String.class, Uri.class)
                    .invoke(null, name, feedUri);
        } catch (ClassNotFoundException e) {
            return null;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Can't create content handler " + name, e);
        }
    }
}
