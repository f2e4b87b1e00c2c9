package com.lanmetra.thechurchapp.dataObjects;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;

/**
 * A condition under which a notification shows ("type" picks the kind; see
 * TriggerDataTypeAdapter).
 */
public class TriggerData {
    @Expose public String type;

    public GsonBuilder createBaseGsonBuilder() {
        return new GsonBuilder().excludeFieldsWithoutExposeAnnotation();
    }
}
