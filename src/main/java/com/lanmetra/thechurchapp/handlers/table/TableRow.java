package com.lanmetra.thechurchapp.handlers.table;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.handlers.common.CommonHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.util.SharingData;
import com.lanmetra.util.StringUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

/**
 * One row of a list: a navigation item (title, subtitle as its alternative text, images, actions)
 * with the position, date and share sheet its indicator and menus show. JSON:
 * {"title", "subtitle", "images", "actions", "position", "date", "allDay", "timeZone", "actionSheet"}.
 */
public class TableRow extends NavigationItem {
    private static final String TAG = "TableRow";

    @Expose
    private String position;

    @Expose
    @SerializedName("date")
    private String dateText;

    private Date date;

    @Expose
    private boolean allDay;

    @Expose
    private String timeZone;

    @Expose
    @SerializedName("actionSheet")
    private SharingData sharingData;

    public String getAlternative() { return subtitle; }
    public void setAlternative(String alternative) { subtitle = alternative; }

    public String getPosition() { return position; }
    public void setPosition(String position) { this.position = position; }

    /** An XML row sets the date; a JSON row gives its text. */
    public Date getDate() {
        // The date is parsed from its text on first use and kept. A date set directly takes
        // precedence over the text.
        if (date == null && dateText != null) date = StringUtils.parseDate(TAG, dateText);
        return date;
    }

    public void setDate(Date date) { this.date = date; }

    public boolean isAllDay() { return allDay; }

    public String getTimeZone() { return timeZone; }

    public SharingData getSharingData() { return sharingData; }

    /**
     * Null when the row has no images.
     */
    public ImageSet.ImageSpec getOptimalImageSpec(int width, int height, String type) {
        return images != null ? images.getOptimalImageSpec(width, height, type) : null;
    }

    public void setThumbnailUrl(URL url) {
        // A null URL leaves the row with no image set at all, not an empty one.
        images = null;
        if (url != null) {
            images = new ImageSet();
            // The single item has width 0 and no type.
            images.addItem(url, 0, null);
        }
    }

    /** The first navigation action, else the first action (content). */
    public CommonHandler getHandler() {
        NavigationHandler handler = getNavigationHandler();
        // A navigation handler comes first. Without one, the first action is used. The result is
        // null when there is neither.
        return handler != null || actions == null || actions.isEmpty() ? handler : actions.get(0);
    }

    public void setHandler(NavigationHandler handler) {
        setNavigationHandler(handler);
    }

    @Override
    public TableRow copy() {
        TableRow row = new TableRow();
        row.title = title;
        row.subtitle = subtitle;
        row.icon = icon;
        // Icon, images and sharing data are shared with the copy. Only the action list is new, so
        // adding or removing actions on one row leaves the other's list as it was.
        row.images = images;
        row.actions = actions != null ? new ArrayList<>(actions) : null;
        row.position = position;
        row.dateText = dateText;
        row.date = date;
        row.allDay = allDay;
        row.timeZone = timeZone;
        row.sharingData = sharingData;
        return row;
    }

    /** Cleared for the next row of a parse: no action is left behind. */
    @Override
    public void reuse() {
        // Every field is cleared, defaultHandler included, so a reused row keeps nothing of the
        // row before.
        title = null;
        subtitle = null;
        icon = null;
        images = null;
        actions = null;
        defaultHandler = null;
        position = null;
        dateText = null;
        date = null;
        allDay = false;
        timeZone = null;
        sharingData = null;
    }
}
