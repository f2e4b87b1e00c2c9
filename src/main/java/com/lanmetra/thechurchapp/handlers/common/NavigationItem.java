/*
 * A bindable, serializable menu entry holding a title, subtitle, icon, images and a list of
 * handler actions. The navigation handler and the actions list are kept in step.
 * setNavigationHandler replaces the list with just that handler, while getNavigationHandler finds
 * the first NavigationHandler in the actions when none is cached, as after deserialization. Items
 * flagged as buttons have their handler forced external each time it is read.
 */
package com.lanmetra.thechurchapp.handlers.common;

import android.net.Uri;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.util.StringUtils;

import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;

public class NavigationItem extends androidx.databinding.BaseObservable implements Serializable {

    public String handlerName;

    @Expose
    public String title;

    @Expose
    public String subtitle;

    public Uri uri;

    @Expose
    public String icon;

    @Expose
    public ArrayList<CommonHandler> actions;

    @Expose
    public ImageSet images;

    /**
     * Cache for getNavigationHandler. It stays null until a handler is set or found among the
     * actions.
     */
    protected NavigationHandler defaultHandler;

    private String priorityName;
    private boolean isButton;

    public NavigationItem() {
    }

    public NavigationItem(NavigationHandler handler) {
        this.setNavigationHandler(handler);
        this.isButton = false;
    }

    public NavigationItem(boolean isButton) {
        this.setNavigationHandler(new NavigationHandler());
        this.isButton = isButton;
    }

    /**
     * Builds a button item. The handler made by the constructor is replaced at once by one created
     * from the type and feed URL, and the title comes from the app's string resources.
     */
    public static NavigationItem createNavigationItem(int titleResId, String type, URL feedUrl) {
        NavigationItem navigationItem = new NavigationItem(true);
        navigationItem.setName(TheChurchApp.getAppContext().getResources().getString(titleResId));
        navigationItem.setNavigationHandler(NavigationHandler.CreateHandler(type, feedUrl));
        return navigationItem;
    }

    /**
     * The copy shares the same handler instance and holds only that handler in its actions.
     * Subtitle, images, URI and any other actions are not carried over.
     */
    public NavigationItem copy() {
        NavigationItem navigationItem = new NavigationItem(isButton);
        navigationItem.title = title;
        navigationItem.icon = icon;
        navigationItem.setNavigationHandler(getNavigationHandler());
        navigationItem.isButton = isButton;
        return navigationItem;
    }

    public ArrayList<CommonHandler> getActions() {
        return actions;
    }

    /**
     * Returns the first action whose class is ContentHandler or a subclass of it. Returns null for
     * a null or empty list, or when there is no such action.
     */
    public ContentHandler getFirstContentHandler() {
        if (!StringUtils.hasItems(actions))
            return null;

        for (CommonHandler h : actions) {
            if (ContentHandler.class.isAssignableFrom(h.getClass()))
                return (ContentHandler) h;
        }

        return null;
    }

    public String getName() {
        return title;
    }

    public NavigationHandler getNavigationHandler() {
        // The search runs only while the cache is empty. Once a handler is cached, later edits to
        // the actions list do not change what is returned.
        if (defaultHandler == null && this.actions != null) {
            for(int i = 0; i < this.actions.size(); i++) {
                CommonHandler action = this.actions.get(i);
                if(NavigationHandler.class.isAssignableFrom(action.getClass())) {
                    defaultHandler = (NavigationHandler) action;
                    break;
                }
            }
        }

        // This runs on every call for buttons, including for handlers set through
        // setNavigationHandler.
        if(isButton() && defaultHandler != null) {
            defaultHandler.forceExternal();
        }

        return defaultHandler;
    }

    /**
     * Hides the item when its navigation handler's feed URI contains the host named in the check
     * below. Returns false when there is no handler or no feed URI.
     */
    public boolean hideItem() {
        boolean hideItem = false;
        CommonHandler navigationHandler = getNavigationHandler();
        Uri uri;

        if (navigationHandler != null && (uri = navigationHandler.feedUri) != null) {
            String stringUri = uri.toString();
            if (stringUri.contains("itunes.apple.com")) {
                hideItem = true;
            }
        }

        return hideItem;
    }

    public boolean isButton() {
        return isButton;
    }

    /**
     * Resets title, icon and handler. Subtitle, images and the button flag are left unchanged.
     */
    public void reuse() {
        this.title = null;
        this.icon = null;
        this.setNavigationHandler(new NavigationHandler());
    }

    public void setName(String name) {
        this.title = name;
    }

    /**
     * Replaces the whole actions list, so any other actions are dropped.
     */
    public void setNavigationHandler(NavigationHandler handler) {
        this.actions = new ArrayList<CommonHandler>();
        this.actions.add(handler);
        this.defaultHandler = handler;
    }

    public void setPriorityName(String priorityName) {
        this.priorityName = priorityName;
    }

}
