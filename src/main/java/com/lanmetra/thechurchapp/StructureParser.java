/*
 * Reads the app's tab structure from XML into navigation items on an ApplicationStructure, using
 * Android's SAX element listeners. Text listeners on each tab's children fill the four per-tab
 * fields. The tab end listener turns them into a NavigationItem through
 * NavigationHandler.CreateHandler and then clears them. The tabs end listener hands the finished
 * list to the application object. Xml.parse runs all of these callbacks in document order before
 * parse returns.
 */
package com.lanmetra.thechurchapp;

import android.net.Uri;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

import com.lanmetra.thechurchapp.api.ResponseParser;
import com.lanmetra.thechurchapp.handlers.common.CommonHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.SAXException;

public class StructureParser implements ResponseParser {
    /**
     * Per-tab scratch values shared by the listeners below and reset at the end of every tab, so
     * one object should run one parse at a time.
     */
    private String handlerName = null;
    private String tabName = null;
    private String tabIcon = null;
    private String tabLink = null;

    @Override
    public void parse(String xml, CommonHandler handler) throws SAXException {
        // The handler must be an ApplicationStructure; any other CommonHandler fails this cast
        // before parsing starts.
        final ApplicationStructure app = (ApplicationStructure)handler;
        final List<NavigationItem> items = new ArrayList<>();

        RootElement root = new RootElement("structure");
        // requireChild makes tabs and tab mandatory, so a document lacking them fails the parse
        // with a SAXException.
        Element tabs = root.requireChild("tabs");
        Element tab = tabs.requireChild("tab");

        tab.getChild("name").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                // Name and icon pass through StringUtils.sanitize, while the handler and link text
                // below are stored raw.
                tabName = StringUtils.sanitize("Structure", body);
            }
        });

        tab.getChild("icon").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                tabIcon = StringUtils.sanitize("Structure", body);
            }
        });

        tab.getChild("handlerandroid").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                // Assigned unconditionally, so handlerandroid wins over handler whichever element
                // appears first in the tab.
                handlerName = body;
            }
        });

        tab.getChild("handler").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                //Only override if not set by "handlerandroid" entry
                if(null == handlerName) {
                    handlerName = body;
                }
            }
        });

        tab.getChild("linkandroid").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                // Like handlerandroid, linkandroid overrides url in either order because url only
                // fills an empty slot.
                tabLink = body;
            }
        });

        tab.getChild("url").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                //Only override if not set by "linkandroid" entry
                if(null == tabLink) {
                    tabLink = body;
                }
            }
        });

        tab.setEndElementListener(new EndElementListener() {
            public void end() {
                // A tab lacking a handler or a link, or whose handler name CreateHandler rejects
                // with null, adds no item and is skipped.
                if(null != handlerName && null != tabLink) {
                    Uri tabLinkUri = Uri.parse(tabLink);

                    NavigationHandler navHandler = NavigationHandler.CreateHandler(handlerName, tabLinkUri);
                    if(null != navHandler) {
                        NavigationItem navItem = new NavigationItem(navHandler);
                        navItem.icon = tabIcon;
                        navItem.setName(tabName);
                        items.add(navItem);

                        Log.i("Structure", "Nav item found: " + tabName);
                    }
                }

                // Clearing here stops values leaking between tabs: a tab without an icon after one
                // with an icon gets a null icon, not the previous one.
                handlerName = null;
                tabName = null;
                tabIcon = null;
                tabLink = null;
            }
        });

        tabs.setEndElementListener(new EndElementListener() {
            public void end() {
                // The list reaches the application only when tabs closes, so a parse that fails
                // earlier leaves navigationItems untouched.
                app.navigationItems = items;
            }
        });

        Xml.parse(xml, root.getContentHandler());
    }
}
