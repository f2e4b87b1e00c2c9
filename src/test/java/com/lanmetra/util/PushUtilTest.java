/*
 * Two rules of PushUtil. The registry test seeds a JSON map from app key to boolean under
 * pushNotificationAppKeyRegistry. It checks that false (turned off) reads as distinct from null
 * (never decided), that after the read the key is no longer in the default preferences, and that
 * unregister returns the app to null. The second test feeds reportEndpointError three failures and
 * reads the analytics events it logs.
 */
package com.lanmetra.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.os.Bundle;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.EntryPointTest;
import com.lanmetra.thechurchapp.testing.ShadowFirebaseAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Rules of push registration: the per-app registry and the report of a failed token upload. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFirebaseAnalytics.class)
public class PushUtilTest extends EntryPointTest {

    @Test
    public void theRegistryTellsNeverDecidedFromOffAndLeavesTheBackedUpPreferences() {
        ApplicationInstance demo = ApplicationInstance.getCurrentInstance();
        // commit writes synchronously, so the value is in place before PushUtil reads it.
        TheChurchApp.getDefaultPreferences().edit().putString("pushNotificationAppKeyRegistry", "{\"YOUR_APP_KEY\":false}").commit();

        assertEquals(Boolean.FALSE, PushUtil.getRegistration(demo));
        assertFalse(PushUtil.isPushEnabled(demo));
        assertFalse(TheChurchApp.getDefaultPreferences().contains("pushNotificationAppKeyRegistry"));
        PushUtil.unregister(demo);
        // After unregister the app reads as never decided (null), not as off (false).
        assertNull(PushUtil.getRegistration(demo));
    }

    @Test
    public void aFailedEndpointIsReportedWithTheBestDescriptionItHas() {
        // This class clears nothing before each test. Without this, events from earlier tests
        // would shift the indices read below.
        ShadowFirebaseAnalytics.events.clear();
        byte[] body = "gone".getBytes(StandardCharsets.UTF_8);
        // Picking the description: no body and no exception gives the status as text ("404"); a
        // body wins over the status ("gone" for 410); an exception's message wins over the body
        // ("refused").
        PushUtil.reportEndpointError("u", null, 404, null);
        PushUtil.reportEndpointError("u", body, 410, null);
        PushUtil.reportEndpointError("u", body, 0, new IOException("refused"));

        List<String> descriptions = new ArrayList<>();
        for (Bundle event : ShadowFirebaseAnalytics.events) descriptions.add(event.getString("error_description"));
        assertEquals("[404, gone, refused]", descriptions.toString());
        // The status still goes out separately as error_code, even when the body supplies the
        // description.
        assertEquals(410, ShadowFirebaseAnalytics.events.get(1).getInt("error_code"));
    }
}
