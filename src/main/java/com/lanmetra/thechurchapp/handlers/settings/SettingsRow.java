package com.lanmetra.thechurchapp.handlers.settings;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.table.TableRow;

import java.util.AbstractList;
import java.util.List;

/**
 * A settings row: a switch for its setting, or a link that opens its action. JSON: a TableRow
 * with "setting" and "style" ("switch", the default, or "navigation").
 */
public class SettingsRow extends TableRow {
    public enum Style {
        @SerializedName("switch") SWITCH,
        @SerializedName("navigation") NAVIGATION
    }

    @Expose
    public Setting setting;

    /** The settings the row uploads: its own setting. */
    public final List<Setting> settings = new AbstractList<Setting>() {
        @Override
        public Setting get(int index) {
            // Only index 0 exists, and only while a setting is set.
            if (index != 0 || setting == null) throw new IndexOutOfBoundsException("Index: " + index);
            return setting;
        }

        @Override
        public int size() {
            return setting != null ? 1 : 0;
        }
    };

    @Expose
    public Style style = Style.SWITCH;

    private String assetKey;

    public SettingsRow() {
    }

    /** The location row links to the location settings; other settings get a switch. */
    public SettingsRow(Setting setting) {
        this.setting = setting;
        // The location row opens the "locationSettings" screen instead of showing a switch.
        if (setting != null && setting.featureType == Setting.FeatureType.LOCATION) {
            style = Style.NAVIGATION;
            setHandler(NavigationHandler.CreateHandler("locationSettings", (String) null));
        }
    }

    /** The name of the drawable the row shows as its icon. */
    public String getAssetKey() {
        return assetKey;
    }

    public void setAssetKey(String assetKey) {
        this.assetKey = assetKey;
    }
}
