/*
 * Holds share content (plain body, URL and HTML body), fills it from a ShareHandler, round-trips
 * it through a small XML document with URL-encoded element text, and builds an ACTION_SEND intent
 * from it. toXml reads the getters, which turn null into "", so a null field is written as an
 * empty element.
 */
package com.lanmetra.util;

import android.content.Intent;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

import com.google.gson.annotations.Expose;

import com.lanmetra.thechurchapp.handlers.sharing.ShareHandler;

import java.net.URLDecoder;
import java.net.URLEncoder;

public class SharingData {
    @Expose private String defaultBody = null;
    @Expose private String defaultUrl = null;
    @Expose private String htmlBody = null;

    public SharingData() {
    }

    public SharingData(String defaultBody, String defaultUrl, String htmlBody) {
        this.defaultBody = defaultBody;
        this.defaultUrl = defaultUrl;
        this.htmlBody = htmlBody;
    }

    public static String toXml(SharingData sharingData) {
        StringBuffer buffer = new StringBuffer();
        // URL-encoding keeps <, > and & out of the element text, so free text cannot break the
        // XML; spaces become + and are turned back by URLDecoder in fromXml.
        buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
                .append("<").append("sharingData").append(">")
                .append("<defaultBody>").append(URLEncoder.encode(sharingData.getDefaultBody())).append("</")
                .append("defaultBody").append(">")
                .append("<defaultUrl>").append(URLEncoder.encode(sharingData.getDefaultUrl())).append("</")
                .append("defaultUrl").append(">")
                .append("<htmlBody>").append(URLEncoder.encode(sharingData.getHtmlBody())).append("</").append("htmlBody")
                .append(">")
                .append("</").append("sharingData").append(">");
        return buffer.toString();
    }

    public static SharingData fromXml(String sharingDataXml) {
        final SharingData result = new SharingData();

        // Each child listener decodes its element's text into result; an element missing from the
        // XML leaves that field null.
        RootElement rootElement = new RootElement("sharingData");
        rootElement.getChild("defaultBody").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                result.setDefaultBody(URLDecoder.decode(body));
            }
        });
        rootElement.getChild("defaultUrl").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                result.setDefaultUrl(URLDecoder.decode(body));
            }
        });
        rootElement.getChild("htmlBody").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                result.setHtmlBody(URLDecoder.decode(body));
            }
        });

        try {
            // A parse error is logged and null is returned, never a partly filled object.
            Xml.parse(sharingDataXml, rootElement.getContentHandler());
            return result;
        } catch (Exception e) {
            Log.d("SharingData", "Deserialize Error: " + e);
        }
        return null;
    }

    public String getDefaultBody() {
        return defaultBody != null ? defaultBody : "";
    }

    public void setDefaultBody(String defaultBody) {
        this.defaultBody = defaultBody;
    }

    public void applyShareHandler(ShareHandler shareHandler) {
        // DEFAULT_SHARE replaces both the URL and the body, HTML_SHARE replaces only the HTML
        // body, and other styles change nothing.
        if (shareHandler.getStyle() == ShareHandler.ShareStyle.DEFAULT_SHARE) {
            defaultUrl = shareHandler.getFeedSource();
            defaultBody = shareHandler.body;
        } else if (shareHandler.getStyle() == ShareHandler.ShareStyle.HTML_SHARE) {
            htmlBody = shareHandler.body;
        }
    }

    public Intent toIntent() {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");

        String sendBody = null;
        boolean defaultBodyDefined = StringUtils.isNotEmpty(defaultBody);
        boolean defaultUrlDefined = StringUtils.isNotEmpty(defaultUrl);
        if (defaultBodyDefined && defaultUrlDefined) {
            // Body and URL are joined by one space: "Join us" and "u" give "Join us u".
            sendBody = String.format("%s %s", defaultBody, defaultUrl);
        } else if (defaultBodyDefined) {
            sendBody = defaultBody;
        } else if (defaultUrlDefined) {
            sendBody = defaultUrl;
        }
        // Without a body or URL, no EXTRA_TEXT is added.
        if (sendBody != null) {
            sendIntent.putExtra(Intent.EXTRA_TEXT, sendBody);
        }

        if (StringUtils.isNotEmpty(htmlBody)) {
            // The HTML goes in alongside the plain text, and the type stays text/plain.
            sendIntent.putExtra(Intent.EXTRA_HTML_TEXT, htmlBody);
        }

        return sendIntent;
    }

    public void setDefaultUrl(String defaultUrl) {
        this.defaultUrl = defaultUrl;
    }

    public String getDefaultUrl() {
        return defaultUrl != null ? defaultUrl : "";
    }

    public void setHtmlBody(String htmlBody) {
        this.htmlBody = htmlBody;
    }

    public String getHtmlBody() {
        return htmlBody != null ? htmlBody : "";
    }

    public boolean hasContent() {
        // An HTML body alone does not count as content.
        return StringUtils.isNotEmpty(defaultBody) || StringUtils.isNotEmpty(defaultUrl);
    }
}
