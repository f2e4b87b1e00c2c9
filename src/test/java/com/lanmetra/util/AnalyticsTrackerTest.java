/*
 * Checks that AnalyticsTracker.INSTANCE sends user properties and events to Firebase Analytics,
 * reading them back from ShadowFirebaseAnalytics' static lists. The second test pins down how
 * trackEvent shapes parameters: strings are cut to 100 characters, ints are kept, doubles are
 * dropped, and the tracker sets session_id itself.
 */
package com.lanmetra.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.lanmetra.thechurchapp.api.EntryPointTest;
import com.lanmetra.thechurchapp.testing.ShadowFirebaseAnalytics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashMap;

/** Job: AnalyticsTracker's events and user properties go through Firebase Analytics. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFirebaseAnalytics.class)
public class AnalyticsTrackerTest extends EntryPointTest {

    /**
     * The shadow's lists are static. Without this, get(0) could read an event left over from an
     * earlier test.
     */
    @Before
    public void forget() {
        ShadowFirebaseAnalytics.userProperties.clear();
        ShadowFirebaseAnalytics.events.clear();
        ShadowFirebaseAnalytics.eventNames.clear();
    }

    @Test
    public void userPropertiesAndEventsReachFirebaseAnalytics() {
        AnalyticsTracker.INSTANCE.logUserProperties();
        // The list's text is the failure message, so a miss shows every property that was sent.
        assertTrue(ShadowFirebaseAnalytics.userProperties.toString(), ShadowFirebaseAnalytics.userProperties.contains("root_appkey=YOUR_APP_KEY"));
        assertTrue(ShadowFirebaseAnalytics.userProperties.contains("device_os=Android"));

        AnalyticsTracker.INSTANCE.trackEvent("media_play", new HashMap<String, Object>() {{ put("item", "sermon"); }});
        assertEquals("media_play", ShadowFirebaseAnalytics.eventNames.get(0));
        Bundle params = ShadowFirebaseAnalytics.events.get(0);
        assertEquals("sermon", params.getString("item"));
        // The caller's map held only "item", so active_appkey was added by the tracker.
        assertEquals("YOUR_APP_KEY", params.getString("active_appkey"));
    }

    @Test
    public void eventValuesAreCutTo100CharactersAndOtherTypesDropped() {
        StringBuilder longText = new StringBuilder();
        // 150 characters, 50 past the cut; the bundle must hold exactly 100.
        for (int i = 0; i < 150; i++) longText.append('x');
        HashMap<String, Object> params = new HashMap<>();
        params.put("text", longText.toString());
        // The Integer 3 arrives as an int. The Double 0.5 below is left out of the bundle
        // entirely.
        params.put("count", 3);
        params.put("ratio", 0.5d);
        params.put("session_id", "caller's");

        AnalyticsTracker.INSTANCE.trackEvent("endpoint_error", params);

        Bundle sent = ShadowFirebaseAnalytics.events.get(0);
        assertEquals(100, sent.getString("text").length());
        assertEquals(3, sent.getInt("count"));
        assertFalse(sent.containsKey("ratio"));
        // The tracker's own session_id replaces the caller's in the bundle, while the caller's map
        // keeps its original value.
        assertFalse("caller's".equals(sent.getString("session_id")));
        assertEquals("caller's", params.get("session_id"));
    }
}
