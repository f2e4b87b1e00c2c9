package com.lanmetra.thechurchapp.dataObjects;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;

/**
 * Body of a metrics upload: {"metrics":[MetricData...]}.
 */
public class MetricsRequestData {
    @Expose public ArrayList<MetricData> metrics = new ArrayList<>();

    private static Gson gson() {
        return new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
    }

    /** Adds the metrics of a previous body; a missing or bad body adds nothing. */
    public void parseJson(String json) {
        try {
            // A null string gives null from Gson, so nothing is added.
            MetricsRequestData data = gson().fromJson(json, MetricsRequestData.class);
            if (data != null && data.metrics != null) metrics.addAll(data.metrics);
        } catch (RuntimeException e) {
            // keep what we have
        }
    }

    /** A copy is kept: the caller may reuse the object for the next metric. */
    public void addMetric(MetricData metric) {
        // The copy is a JSON round trip, so it keeps only @Expose fields. A null metric is
        // skipped.
        if (metric != null) metrics.add(gson().fromJson(gson().toJson(metric), MetricData.class));
    }

    public String toJson() {
        return gson().toJson(this);
    }
}
