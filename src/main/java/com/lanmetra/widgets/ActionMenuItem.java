package com.lanmetra.widgets;

/**
 * A row of an {@link ActionMenu}: an id, a title and an icon (string and drawable resources), and
 * whether its option is on (an active row shows bright, an inactive one dimmed).
 */
public class ActionMenuItem {
    /**
     * The id becomes the row view's id, so it should be unique within a menu.
     */
    private final int id;
    /**
     * title and icon are resource ids, and 0 means none.
     */
    private int title;
    private int icon;
    private boolean active;

    /**
     * Starts inactive, so its row shows dimmed.
     */
    public ActionMenuItem(int id, int title, int icon) {
        this(id, title, icon, false);
    }

    public ActionMenuItem(int id, int title, int icon, boolean active) {
        this.id = id;
        this.title = title;
        this.icon = icon;
        this.active = active;
    }

    public int getId() {
        return id;
    }

    public int getTitle() {
        return title;
    }

    public void setTitle(int title) {
        this.title = title;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
