/*
 * Holds the app menu data: an optional header and a list of rows read from the serialized "items"
 * field. The constructor points the base handler's cache key at the app menu key. When parsing
 * completes, the header runs its own completion step.
 */
package com.lanmetra.widgets.appMenu;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.thechurchapp.handlers.common.CommonHandler;
import com.lanmetra.thechurchapp.handlers.table.TableRow;

import java.util.ArrayList;

/**
 * Handles app menu
 */
public class AppMenuHandler extends CommonHandler {

    /**
     * Cache key for menu
     */
    public static final String KEY_APP_MENU = "app_menu";

    public static final String KEY_KEBAB_MENU = "kebab_menu";

    /**
     * Constructor
     */
    public AppMenuHandler() {
        this.feedCacheKey = KEY_APP_MENU;
    }


    /**
     * The header (if any)
     */
    @Expose
    public Header header;

    /**
     * The rows
     */
    @Expose
    @SerializedName("items")
    public ArrayList<TableRow> rows;

    @Override
    protected void onParseCompleted() {
        super.onParseCompleted();
        // The header may be absent, so it is finalized only when present.
        if (null != this.header) {
            this.header.onParseComplete();
        }
    }
}
