package com.lanmetra.thechurchapp.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanmetra.thechurchapp.dataObjects.AppLoadContext;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.util.ApplicationInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Job: load an app by key (setup feed, then structure feed as JSON or XML). */
@RunWith(RobolectricTestRunner.class)
public class AppLoadTest extends ContentServerTest {

    /**
     * Each callback is recorded as a string in call order, so a test can compare the whole
     * sequence at once. failedAt keeps the stage passed with the failure. Other tests in this
     * package reuse this listener.
     */
    static class Listener implements AppLoadListener {
        final List<String> events = new ArrayList<>();
        AppLoadContext failedAt;
        public void onLoadStarted(ApplicationInstance app) { events.add("started"); }
        public void onLoadFailed(ApplicationInstance app, AppLoadContext context, Exception e) { events.add("failed"); failedAt = context; }
        public void onLoadCompleted(ApplicationInstance app) { events.add("completed"); }
    }

    private Listener load(String appKey) throws Exception {
        Listener listener = new Listener();
        FeedClient.getInstance().loadApp(appKey, listener);
        // await gives up with an AssertionError after 10 seconds, so a load that never reports an
        // end fails the test rather than hanging it.
        await(() -> listener.events.contains("completed") || listener.events.contains("failed"));
        return listener;
    }

    @Test
    public void loadsSetupAndJsonStructureWithAHandlerPerItem() throws Exception {
        Listener listener = load("YOUR_APP_KEY");
        // Comparing the full list also proves that no "failed" event came before or after
        // "completed".
        assertEquals(List.of("started", "completed"), listener.events);
        ApplicationInstance app = ApplicationInstance.getCurrentInstance();
        assertEquals("YOUR_APP_KEY", app.getAppKey());
        assertEquals("Demo Church", app.getTitle());
        assertTrue(app.getConstant("metrics_url").startsWith(server.baseUrl()));
        assertEquals("#FFF2A900", ApplicationInstance.getThemePalette().primaryAccent);
        List<NavigationItem> items = app.getStructure().navigationItems;
        assertEquals(3, items.size());
        assertEquals("list", items.get(0).getNavigationHandler().getHandlerName());
        assertEquals(server.baseUrl() + "/v2/feeds/YOUR_APP_KEY/news", items.get(0).getNavigationHandler().getFeedSource());
        assertEquals("browser", items.get(2).getNavigationHandler().getHandlerName());
    }

    @Test
    public void readsAnXmlStructure() throws Exception {
        Listener listener = load("XMLDEMO");
        assertEquals(List.of("started", "completed"), listener.events);
        List<NavigationItem> items = ApplicationInstance.getCurrentInstance().getStructure().navigationItems;
        assertEquals(2, items.size());
        assertEquals("Events", items.get(1).getName());
        assertEquals("list", items.get(1).getNavigationHandler().getHandlerName());
    }

    @Test
    public void aServerErrorOrBadJsonFailsTheStage() throws Exception {
        // The server holds no setup document for NOSUCHAPP, so the load stops at the Setup stage.
        assertEquals(AppLoadContext.Setup, load("NOSUCHAPP").failedAt);

        // The stored body is cut off mid-object, so the download itself succeeds but parsing
        // fails, and that still counts as the Setup stage.
        put("/v2/setup/BAD", "{\"constants\": ");
        assertEquals(AppLoadContext.Setup, load("BAD").failedAt);

        put("/v2/setup/NOSTRUCT", "{\"constants\": {\"structure_url\": \"https://feeds.example/v2/structure/NONE\"}}");
        Listener listener = load("NOSTRUCT");
        // The list holds "failed" alone, with no "started" before it, for a load that gets past
        // setup and then fails at the structure.
        assertEquals(List.of("failed"), listener.events);
        assertEquals(AppLoadContext.Structure, listener.failedAt);
        // Setup succeeded, so its constants stay on the instance even though the structure stage
        // left the structure null.
        assertNull(ApplicationInstance.getCurrentInstance().getStructure());
        assertNotNull(ApplicationInstance.getCurrentInstance().getConstants().get("structure_url"));
    }
}
