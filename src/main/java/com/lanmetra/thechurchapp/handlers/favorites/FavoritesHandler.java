/*
 * Stores one favorites list as JSON in the app's default SharedPreferences and mirrors it as table
 * rows. refresh reads the stored entries, rebuilds tableRows with a new app handler for each
 * entry, and broadcasts REFRESHED. add and remove load the list on demand through indexOf, change
 * entries, and then save, which writes the list and refreshes again. entries and tableRows stay in
 * the same order, so an entry's index is also its row's index.
 */
package com.lanmetra.thechurchapp.handlers.favorites;

import android.content.Intent;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.reflect.TypeToken;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.FeedClient;
import com.lanmetra.thechurchapp.handlers.app.AppHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.table.TableRow;

import java.util.ArrayList;
import java.util.List;

/**
 * One favorites list (apps, media items or media series), kept on the device. Each entry is an
 * app by its key and title; tableRows holds them as menu rows that open the app. Every change is
 * announced by the local broadcast "favoritesEvent" (extra "eventType").
 */
public class FavoritesHandler {
    public static final String EVENT_ACTION = "favoritesEvent";
    public static final String EXTRA_EVENT_TYPE = "eventType";

    public enum EventType {
        REFRESHED
    }

    /** One stored favorite. */
    private static class Entry {
        @Expose String appKey;
        @Expose String title;
    }

    private static final Gson GSON = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    private final FavoritesType type;
    private List<Entry> entries = new ArrayList<>();

    public FavoritesState state = FavoritesState.NOT_LOADED;
    public List<TableRow> tableRows = new ArrayList<>();

    public FavoritesHandler(FavoritesType type) {
        this.type = type;
    }

    private SharedPreferences preferences() {
        return TheChurchApp.getDefaultPreferences();
    }

    private String preferenceKey() {
        // One key per list, e.g. APPS is stored under favorites_APPS.
        return "favorites_" + type.name();
    }

    /** Reads the list again and announces it. */
    public void refresh() {
        // A missing key reads as "[]", an empty list; a stored "null" decodes to null and is
        // replaced on the next line.
        List<Entry> saved = GSON.fromJson(preferences().getString(preferenceKey(), "[]"), new TypeToken<List<Entry>>() {}.getType());
        entries = saved != null ? saved : new ArrayList<Entry>();
        List<TableRow> rows = new ArrayList<>();
        for (Entry entry : entries) {
            TableRow row = new TableRow();
            row.setName(entry.title);
            // Each row gets a new handler named app with no feed URL; if that handler isn't an
            // AppHandler, the row keeps its name but has no handler.
            NavigationHandler handler = NavigationHandler.CreateHandler("app", (String) null);
            if (handler instanceof AppHandler) {
                ((AppHandler) handler).appKey = entry.appKey;
                handler.setTitle(entry.title);
                row.setHandler(handler);
            }
            rows.add(row);
        }
        tableRows = rows;
        // The state is set before the broadcast, so receivers see the list as ready.
        state = FavoritesState.READY_FOR_ACTION;
        Intent event = new Intent(EVENT_ACTION).putExtra(EXTRA_EVENT_TYPE, EventType.REFRESHED);
        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).sendBroadcast(event);
    }

    private void ensureLoaded() {
        if (state != FavoritesState.READY_FOR_ACTION) refresh();
    }

    private int indexOf(String appKey) {
        ensureLoaded();
        // A null key matches nothing; keys compare without case, so "Abc" and "abc" are the same
        // favorite.
        for (int i = 0; appKey != null && i < entries.size(); i++) {
            if (appKey.equalsIgnoreCase(entries.get(i).appKey)) return i;
        }
        return -1;
    }

    public boolean hasResource(AppHandler app) {
        return app != null && indexOf(app.appKey) >= 0;
    }

    public void add(AppHandler app) {
        // Null apps, apps without a key and apps already in the list are ignored.
        if (app == null || app.appKey == null || hasResource(app)) return;
        Entry entry = new Entry();
        entry.appKey = app.appKey;
        entry.title = app.getTitle();
        entries.add(entry);
        save();
    }

    public void remove(AppHandler app) {
        int index = app != null ? indexOf(app.appKey) : -1;
        if (index < 0) return;
        entries.remove(index);
        save();
    }

    /** The favorite that is the default (home) app, or null. */
    public AppHandler getHomeHandler() {
        int index = indexOf(FeedClient.getDefaultAppKey());
        // The row index equals the entry index because refresh builds one row per entry in order;
        // a row without a handler gives null.
        return index >= 0 ? (AppHandler) tableRows.get(index).getHandler() : null;
    }

    private void save() {
        // apply updates the in-memory preferences at once, so the refresh right after reads the
        // new list while the disk write goes on in the background.
        preferences().edit().putString(preferenceKey(), GSON.toJson(entries)).apply();
        refresh();
    }
}
