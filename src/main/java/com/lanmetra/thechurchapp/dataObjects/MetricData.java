package com.lanmetra.thechurchapp.dataObjects;

import com.google.gson.annotations.Expose;

/**
 * One metric sent to the app's metrics_url, e.g. type "notification_permission_status" with
 * action "enabled".
 */
public class MetricData {
    @Expose public String type;
    @Expose public String subtype;
    @Expose public String action;
    @Expose public String context;
    @Expose public String id;
    /**
     * Set when the object is made, in milliseconds since the epoch.
     */
    @Expose public long timestamp = System.currentTimeMillis();
}
