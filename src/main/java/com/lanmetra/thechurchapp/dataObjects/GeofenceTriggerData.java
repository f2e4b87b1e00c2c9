package com.lanmetra.thechurchapp.dataObjects;

import com.google.gson.annotations.Expose;

/**
 * Shows its notification on entering a circle around a place.
 */
public class GeofenceTriggerData extends TriggerData {
    /**
     * Degrees of the circle's centre.
     */
    @Expose public double latitude;
    @Expose public double longitude;
    /** Metres. */
    @Expose public float radius;
}
