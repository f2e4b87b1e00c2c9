/*
 * Builds VIEW intents for links, checks that the manifest resolves them to DeepLinkActivity, and
 * follows the hand-off to SplashActivity and then, through openApp from EntryPointTest, to
 * MainActivity. Outcomes are read from the next started activity, the current tab index or
 * TheChurchApp.deepLinkHandlers. Several links swap the server's http: scheme for https:, so
 * loopback HTTPS is installed before each test.
 */
package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.lanmetra.thechurchapp.api.EntryPointTest;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.testing.LoopbackHttps;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job: a VIEW intent resolves through the manifest to DeepLinkActivity, goes on to SplashActivity, and the app opens the link's handlers. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest extends EntryPointTest {

    @Before
    public void httpsOnThisMachine() {
        // This runs before every test in the class.
        LoopbackHttps.install();
    }

    /** DeepLinkActivity hands the intent on to SplashActivity. */
    private Intent open(Uri link) {
        // create() runs only onCreate, where the hand-off happens. The forwarded intent is then
        // taken from the shadow application's queue.
        ActivityController<DeepLinkActivity> deepLink = Robolectric.buildActivity(DeepLinkActivity.class, new Intent(Intent.ACTION_VIEW, link)).create();
        // getNextStartedActivity removes the intent it returns, so later calls see only activities
        // started after this one.
        Intent splash = shadowOf(app).getNextStartedActivity();
        assertEquals(link, splash.getData());
        // DeepLinkActivity must finish itself once it has forwarded the link.
        assertTrue(deepLink.get().isFinishing());
        return splash;
    }

    private Uri handlerLink(String feedPath) {
        return Uri.parse("sap://handler?handler=list&url=" + Uri.encode(server.baseUrl() + feedPath));
    }

    @Test
    public void aLinkOpensItsHandler() throws Exception {
        Uri link = handlerLink("/v2/feeds/YOUR_APP_KEY/extra");
        Intent view = new Intent(Intent.ACTION_VIEW, link).addCategory(Intent.CATEGORY_BROWSABLE);
        // MATCH_DEFAULT_ONLY needs a DEFAULT category in the filter, and the intent adds BROWSABLE
        // as a browser would.
        ResolveInfo found = app.getPackageManager().resolveActivity(view, PackageManager.MATCH_DEFAULT_ONLY);
        assertNotNull(link + " opens no activity", found);
        assertEquals(DeepLinkActivity.class.getName(), found.activityInfo.name);
        openApp(open(link));

        // After openApp, the next started activity is the handler's screen. Its parcel carries the
        // feed URL decoded back to plain form.
        Intent opened = shadowOf(app).getNextStartedActivity();
        NavigationHandler handler = opened.getParcelableExtra(NavigationHandler.KEY_HANDLER_PARCEL);
        assertEquals(server.baseUrl() + "/v2/feeds/YOUR_APP_KEY/extra", handler.getFeedSource());
    }

    @Test
    public void aTabLinkSelectsThatTab() throws Exception {
        MainActivity main = openApp(open(handlerLink("/v2/feeds/YOUR_APP_KEY/events")));

        // No separate screen is checked here: the link is expected to change MainActivity's
        // current tab to index 1.
        assertEquals(1, main.getTabController().getCurrentIndex());
    }

    @Test
    public void aShortLinkIsResolvedByItsRedirect() throws Exception {
        // SplashActivity is built directly from the forwarded intent. The short link is followed
        // by its redirect in the background, so the test waits.
        Robolectric.buildActivity(SplashActivity.class, open(Uri.parse(server.baseUrl().replace("http:", "https:") + "/s/news"))).create();

        await(() -> !TheChurchApp.deepLinkHandlers.isEmpty());
        // The feed path that the redirect leads to becomes the first deep-link handler's feed
        // source.
        assertEquals(server.baseUrl() + "/v2/feeds/YOUR_APP_KEY/news", TheChurchApp.deepLinkHandlers.get(0).getFeedSource());
    }

    @Test
    public void aShortLinkOfTheContentServerIsFollowedToItsScreen() throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://feeds.example/s/events")).addCategory(Intent.CATEGORY_BROWSABLE);
        // The link's host is not the test server, so this checks that the manifest also claims
        // that host's short links. Flags of 0 allow a match without DEFAULT.
        assertEquals(DeepLinkActivity.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);

        MainActivity main = openApp(open(view.getData()));

        // Resolving the redirect is asynchronous, so the tab change is awaited rather than
        // asserted at once.
        await(() -> main.getTabController().getCurrentIndex() == 1);
    }

    @Test
    public void aLinkWithoutHandlerOpensTheAppAsUsual() throws Exception {
        // The link's path names no handler.
        MainActivity activity = openApp(open(Uri.parse(server.baseUrl().replace("http:", "https:") + "/nothing/here")));

        assertTrue(TheChurchApp.deepLinkHandlers.isEmpty());
        assertEquals(0, activity.getTabController().getCurrentIndex());
        // Null means no screen was started beyond MainActivity itself.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }
}
