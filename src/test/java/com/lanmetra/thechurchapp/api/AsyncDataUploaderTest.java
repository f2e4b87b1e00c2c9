package com.lanmetra.thechurchapp.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanmetra.stubs.ContentServer;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.auth.AuthManager;
import com.lanmetra.thechurchapp.auth.AuthProvider;
import com.lanmetra.thechurchapp.auth.AuthSession;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.network.HttpHeader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Job: the upload queue persists, is sent, carries the metrics, and asks for a sign-in on 401. */
@RunWith(RobolectricTestRunner.class)
public class AsyncDataUploaderTest extends ContentServerTest {
    /**
     * The network info found at setup is kept in online, so a test that goes offline can restore
     * exactly that state.
     */
    private ConnectivityManager connectivity;
    private NetworkInfo online;

    @Before
    public void emptyQueueAndLoadApp() throws Exception {
        // The uploader is a single shared instance, so its queue is cleared before the app loads
        // and before any test adds items.
        AsyncDataUploader.getInstance().getQueue().clear();
        connectivity = (ConnectivityManager) TheChurchApp.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        online = connectivity.getActiveNetworkInfo();
        AppLoadTest.Listener listener = new AppLoadTest.Listener();
        FeedClient.getInstance().loadApp("YOUR_APP_KEY", listener);
        await(() -> listener.events.contains("completed"));
    }

    /**
     * Paths are compared exactly, so a query string or a trailing slash would not match. Matches
     * come back in the order the server received them.
     */
    private List<ContentServer.Upload> uploadsTo(String path) {
        List<ContentServer.Upload> found = new ArrayList<>();
        for (ContentServer.Upload u : server.uploads()) if (u.path.equals(path)) found.add(u);
        return found;
    }

    @Test
    public void offlineItemsPersistAndAreSentLater() throws Exception {
        // A null active network makes the device look offline, so upload keeps the item in the
        // queue instead of sending it.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        AsyncDataUploader.upload(server.baseUrl() + "/v2/notes/YOUR_APP_KEY/1", "{\"note\":\"hi\"}", "note.1", true);
        String saved = TheChurchApp.getDefaultPreferences().getString("AsyncDataQueue", "");
        // Passing saved as the message prints the stored text if the check fails. Both the queue
        // id and the path must be in it.
        assertTrue(saved, saved.contains("note.1") && saved.contains("/v2/notes/YOUR_APP_KEY/1"));

        shadowOf(connectivity).setActiveNetworkInfo(online);
        AsyncDataUploader.transmitQueuedItems();
        await(() -> !uploadsTo("/v2/notes/YOUR_APP_KEY/1").isEmpty());
        assertEquals("{\"note\":\"hi\"}", uploadsTo("/v2/notes/YOUR_APP_KEY/1").get(0).body);
        // After sending, the stored queue is "[]" rather than the "" default, so the queue was
        // rewritten as empty, not removed.
        assertEquals("[]", TheChurchApp.getDefaultPreferences().getString("AsyncDataQueue", ""));
    }

    @Test
    public void metricsAndDeviceStatusGoToTheMetricsUrl() throws Exception {
        AsyncDataUploader.getInstance().uploadDeviceStatusMetrics();
        await(() -> !uploadsTo("/v2/metrics/YOUR_APP_KEY").isEmpty());
        String body = uploadsTo("/v2/metrics/YOUR_APP_KEY").get(0).body;
        assertTrue(body, body.contains("\"notification_permission_status\"") && body.contains("\"location_permission_status\""));
        // At least one of the permission statuses is reported as "never" in this test environment.
        assertTrue(body, body.contains("\"never\""));
    }

    @Test
    public void aRefused401AsksTheSessionToSignInAgainAndKeepsTheItem() throws Exception {
        // The served content gets a v2/secure/.token holding "valid", while the session below
        // sends "Bearer expired". This sets up the refused request the test is named for.
        File secure = new File(content, "v2/secure");
        secure.mkdirs();
        Files.write(new File(secure, ".token").toPath(), "valid".getBytes());
        ApplicationInstance app = ApplicationInstance.getCurrentInstance();
        AuthManager auth = app.getAuthManager();
        auth.addSession(new AuthSession(auth, "provider", "user1",
                Collections.singletonList(new HttpHeader("Authorization", "Bearer expired"))));
        // A sap token is set on the app user before sending; the test does not depend on its
        // value.
        app.getAppUser().setSapToken("sap");
        List<Intent> events = new ArrayList<>();
        // Every broadcast with AuthProvider.EVENT_ACTION is collected, and the first one is the
        // event checked below.
        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) { events.add(intent); }
        }, new IntentFilter(AuthProvider.EVENT_ACTION));

        AsyncDataUploader.QueueItem item = new AsyncDataUploader.QueueItem(server.baseUrl() + "/v2/secure/notes", "{}", "secure.1", true);
        // Setting the user id ties the item to the user1 session added above, whose Authorization
        // header it is sent with.
        item.userId = "user1";
        // send is called on the item directly, bypassing upload's offline check.
        item.send();
        await(() -> !events.isEmpty());

        assertEquals(AuthProvider.EventType.FINISHED, events.get(0).getSerializableExtra("eventType"));
        // The refused item is still first in the queue under its queue id, and the server recorded
        // no upload at that path.
        assertEquals("secure.1", AsyncDataUploader.getInstance().getQueue().get(0).queueId);
        assertTrue(uploadsTo("/v2/secure/notes").isEmpty());
    }
}
