/*
 * Checks the settings screen, whose feed of switch rows opens in SettingsActivity. The first row
 * acts as a master switch: turning it off is stored where
 * SettingsHandler.notificationsEnabled("demo") reads it back, and it disables the other rows.
 * Pausing the activity posts the switch states to the server. When the app's settings_url constant
 * equals the handler's feed, the first row is a navigation row to the system's app-details
 * settings. A channel setting whose value is null must still parse.
 */
package com.lanmetra.thechurchapp.handlers;

import static com.lanmetra.thechurchapp.handlers.ContentScreens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.lanmetra.stubs.ContentServer;
import com.lanmetra.thechurchapp.handlers.settings.SettingsActivity;
import com.lanmetra.thechurchapp.handlers.settings.SettingsHandler;
import com.lanmetra.thechurchapp.handlers.settings.SettingsRow;
import com.lanmetra.thechurchapp.onenewman.R;
import com.lanmetra.util.ApplicationInstance;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** "settings": switch rows under a stored master switch, uploaded on pause; the location row. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    @Before
    public void setUp() throws Exception {
        ContentScreens.setUp();
    }

    /**
     * Reads a row's switch state from its row_switch child; every row asserted here is expected to
     * have one.
     */
    private static boolean checked(View row) {
        return ((CompoundButton) row.findViewById(R.id.row_switch)).isChecked();
    }

    @Test
    public void rowsShowTheMasterSwitchIsStoredAndChangesUploadOnPause() {
        SettingsHandler settings = handler("settings", "settings.json");
        assertEquals(SettingsActivity.class, settings.getTargetActivityClass());
        // Built with the handler's own intent, as the app would start it, and taken through
        // create, start and resume by setup().
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class, settings.getIntent(context())).setup();
        Activity activity = controller.get();
        awaitLoaded(settings);
        // Rows are read from laid-out list children, so layout is needed before reading them and
        // again after a change.
        layout(activity);

        List<View> rows = rows(list(activity));
        assertEquals(3, rows.size());
        assertEquals("Announcements", ((TextView) rows.get(1).findViewById(R.id.row_name)).getText().toString());
        assertTrue(checked(rows.get(0)));
        assertTrue(checked(rows.get(1)));
        assertFalse(checked(rows.get(2)));

        rows.get(2).performClick();
        assertTrue(checked(rows.get(2)));
        rows.get(0).performClick();
        // Turning the master switch off is stored at once, before any pause.
        assertFalse("master switch stored", SettingsHandler.notificationsEnabled("demo"));
        layout(activity);
        assertFalse("other rows disabled", rows(list(activity)).get(1).isEnabled());

        controller.pause();
        // the upload queue may send what other tests left in it (the notes' DELETEs) along with it
        await(() -> server().uploads().stream().anyMatch(u -> u.path.equals("/screens/settings-states")));
        // The last matching upload is taken, since earlier posts to this path may also be in the
        // log.
        ContentServer.Upload upload = server().uploads().stream().filter(u -> u.path.equals("/screens/settings-states")).reduce((a, b) -> b).get();
        assertEquals("POST", upload.method);
        // The body must name the "prayer" setting; passing the body as the message shows it on a
        // mismatch.
        assertTrue(upload.body, upload.body.contains("\"prayer\""));
    }

    @Test
    public void theAppsOwnSettingsGetTheLocationRowThatOpensLocationSettings() {
        shadowOf(context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION, true);
        // With settings_url pointing at the same feed as the handler, the handler is treated as
        // the app's own settings.
        ApplicationInstance.getCurrentInstance().getConstants().put("settings_url", url("empty.json"));
        SettingsHandler settings = handler("settings", "empty.json");
        try {
            settings.loadData();
            awaitLoaded(settings);
        } finally {
            // Removed even when loading fails, as the constants belong to the whole application.
            ApplicationInstance.getCurrentInstance().getConstants().remove("settings_url");
        }

        SettingsRow location = settings.tableRows.get(0);
        assertEquals(SettingsRow.Style.NAVIGATION, location.style);
        Intent intent = ((com.lanmetra.thechurchapp.handlers.common.NavigationHandler) location.getHandler()).getIntent(context());
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
    }

    @Test
    public void aChannelSettingWithANullValueIsParsed() {
        SettingsHandler settings = handler("settings", null);
        // A bool channel setting whose "value" is JSON null; parseJson must still return true.
        assertTrue(settings.parseJson("{\"items\": [{\"title\": \"News\", \"setting\": "
                + "{\"type\": \"bool\", \"feature\": \"notifications_channel\", \"sapid\": \"news\", \"value\": null}}]}"));
    }
}
