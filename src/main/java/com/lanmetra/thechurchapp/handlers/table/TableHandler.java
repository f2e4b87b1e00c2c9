package com.lanmetra.thechurchapp.handlers.table;

import android.app.Activity;
import android.content.Context;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.ResponseParser;
import com.lanmetra.thechurchapp.dataObjects.ListDisplayOptions;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.grid.GridFragment;
import com.lanmetra.util.ApplicationInstance;

import java.util.List;

/**
 * A list ("list"): its feed is table XML (TableParser) or JSON {"title", "header", "displayOptions",
 * "items": [rows]}, shown as rows, a grid or stacked cells by GridFragment.
 */
public class TableHandler extends NavigationHandler {
    public static final Parcelable.Creator<NavigationHandler> CREATOR = new NavigationCreator();

    @Expose
    public ListDisplayOptions displayOptions = new ListDisplayOptions();

    @Expose
    @SerializedName("items")
    public List<TableRow> tableRows;

    public String headerTitle;
    @Expose
    @SerializedName("title")
    public String tableTitle;

    protected HandlerFragment fragment = null;

    @Override
    public ResponseParser getParser() {
        return new TableParser();
    }

    @Override
    public HandlerFragment getFragment() {
        if (fragment == null) {
            fragment = new GridFragment(this);
        }
        return fragment;
    }

    @Override
    public void resetFragment() {
        fragment = null;
    }

    @Override
    public String getTitle() {
        String title = super.getTitle();
        // Falls back to the feed's "title".
        return title != null ? title : tableTitle;
    }

    /** A list without palettes of its own is drawn in the app's. */
    @Override
    protected void onParseCompleted() {
        if (header != null) header.onParseComplete();
        ApplicationInstance app = ApplicationInstance.getInstanceForTheming();
        // The app's palettes are taken before ensureColorPalettes and validate run, so both see
        // them.
        if (displayOptions.palettes == null && app != null && app.displayOptions != null) {
            displayOptions.palettes = app.displayOptions.palettes;
        }
        displayOptions.ensureColorPalettes();
        displayOptions.validate();
        // Called last, once the header and display options are ready.
        super.onParseCompleted();
    }

    /** Opens the screens of the rows' actions (a reply that asks the app to show something). */
    public void dispatchNavigationItems() {
        if (tableRows == null) return;
        Activity activity = TheChurchApp.getCurrentActivity();
        // Without a current activity the application context is used.
        Context context = activity != null ? activity : TheChurchApp.getAppContext();
        for (TableRow row : tableRows) {
            // Rows whose handler is not a NavigationHandler are skipped.
            if (row.getHandler() instanceof NavigationHandler) ((NavigationHandler) row.getHandler()).navigate(context);
        }
    }
}
