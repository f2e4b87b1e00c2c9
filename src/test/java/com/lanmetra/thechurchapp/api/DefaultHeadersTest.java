package com.lanmetra.thechurchapp.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.lanmetra.stubs.ContentServer;
import com.lanmetra.util.ServiceRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

/** Job: requests carry the app's sap-* headers, and a Bearer header once the app has a guest token. */
@RunWith(RobolectricTestRunner.class)
public class DefaultHeadersTest extends ContentServerTest {

    private Map<String, List<String>> postAndGetHeaders(String path) throws Exception {
        // The upload count is taken before posting, and the wait is for it to grow. The new upload
        // is then the one at index before, even when earlier uploads exist.
        int before = server.uploads().size();
        AsyncDataUploader.upload(server.baseUrl() + path, "{}", null, false);
        await(() -> server.uploads().size() > before);
        ContentServer.Upload upload = server.uploads().get(before);
        return upload.headers;
    }

    private void loadApp(String appKey) throws Exception {
        AppLoadTest.Listener listener = new AppLoadTest.Listener();
        FeedClient.getInstance().loadApp(appKey, listener);
        await(() -> listener.events.contains("completed"));
    }

    @Test
    public void requestsCarryTheSapHeadersAndTheGuestBearer() throws Exception {
        loadApp("YOUR_APP_KEY");
        Map<String, List<String>> headers = postAndGetHeaders("/v2/callback/YOUR_APP_KEY/first");
        assertEquals("5.6.0", headers.get("sap-app-version").get(0));
        assertEquals("Android", headers.get("sap-device-os").get(0));
        assertFalse(headers.get("sap-user-install-id").get(0).isEmpty());
        assertNull(headers.get("Authorization"));

        // The GUEST setup reuses the YOUR_APP_KEY structure URL, so the second load can complete.
        put("/v2/setup/GUEST", "{\"guest_token\": \"guest-123\", \"constants\": {\"structure_url\": \"https://feeds.example/v2/structure/YOUR_APP_KEY\"}}");
        // A new ServiceRegistry replaces the one the first load filled, so the second load starts
        // from GUEST's setup.
        ServiceRegistry.instance = new ServiceRegistry();
        loadApp("GUEST");

        assertEquals("Bearer guest-123", postAndGetHeaders("/v2/callback/YOUR_APP_KEY/second").get("Authorization").get(0));
    }
}
