/*
 * Records every logEvent and setUserProperty call in static lists, then hands the call on to the
 * real FirebaseAnalytics through a @Direct reflector, so the real code still runs. The lists are
 * static and outlive a single test, so each test has to clear them itself.
 */
package com.lanmetra.thechurchapp.testing;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.List;

/**
 * Google's analytics servers aren't here: the real Firebase Analytics gets each call, and the test
 * reads what the app handed it.
 */
@Implements(FirebaseAnalytics.class)
public class ShadowFirebaseAnalytics {
    /**
     * Each entry is "name=value"; a null value shows up as the text "null" because of string
     * concatenation.
     */
    public static final List<String> userProperties = new ArrayList<>();
    /**
     * Kept in step with eventNames: index i in both lists comes from the same logEvent call.
     */
    public static final List<Bundle> events = new ArrayList<>();
    public static final List<String> eventNames = new ArrayList<>();

    @RealObject private FirebaseAnalytics real;

    @Implementation
    protected void logEvent(String name, Bundle params) {
        eventNames.add(name);
        events.add(params);
        // @Direct runs FirebaseAnalytics' own code. Calling real.logEvent instead would land back
        // in this shadow and recurse. Recording comes first, so the call is captured even if the
        // real method throws.
        reflector(Calls.class, real).logEvent(name, params);
    }

    @Implementation
    protected void setUserProperty(String name, String value) {
        userProperties.add(name + "=" + value);
        reflector(Calls.class, real).setUserProperty(name, value);
    }

    @ForType(FirebaseAnalytics.class)
    interface Calls {
        @Direct void logEvent(String name, Bundle params);

        @Direct void setUserProperty(String name, String value);
    }
}
