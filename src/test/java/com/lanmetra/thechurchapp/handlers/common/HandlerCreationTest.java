package com.lanmetra.thechurchapp.handlers.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.util.Base64;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.app.AppHandler;
import com.lanmetra.thechurchapp.handlers.notification.NotificationHandler;
import com.lanmetra.util.ServiceRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.List;

/** Job: build a handler from JSON or from an app link, and carry it in a Parcel. */
@RunWith(RobolectricTestRunner.class)
public class HandlerCreationTest {
    /**
     * An app handler action used throughout; replacing "SUB" with "OTHER" makes a second, distinct
     * one.
     */
    private static final String APP_ACTION = "{\"handler\":\"app\",\"url\":\"https://feeds.example/v2/setup/SUB\",\"appkey\":\"SUB\"}";

    @Before
    public void reset() {
        // Static state shared across tests; without this reset, handlers queued by one test would
        // remain for the next.
        ServiceRegistry.instance = new ServiceRegistry();
        TheChurchApp.deepLinkHandlers.clear();
    }

    @Test
    public void jsonNamesPickTheHandlerClassAndFillIt() {
        CommonHandler bare = CommonHandler.CreateHandler(JsonParser.parseString(APP_ACTION).getAsJsonObject());
        assertTrue(bare instanceof AppHandler);
        assertEquals(Uri.parse("https://feeds.example/v2/setup/SUB"), bare.getFeedUri());
        assertEquals(HandlerType.App, bare.type);

        // Only @Expose fields are read, and the factory turns each entry of "actions" into a
        // handler.
        NavigationItem item = new GsonBuilder().excludeFieldsWithoutExposeAnnotation()
                .registerTypeAdapterFactory(HandlerTypeAdapter.factory).create()
                .fromJson("{\"title\":\"Sub\",\"actions\":[" + APP_ACTION + "]}", NavigationItem.class);
        AppHandler handler = (AppHandler) item.getNavigationHandler();
        // The JSON key "appkey" lands in the field appKey.
        assertEquals("SUB", handler.appKey);
        assertEquals("app", handler.getHandlerName());

        // An unknown handler name yields null rather than throwing.
        assertNull(NavigationHandler.CreateHandler("noSuchHandler", "https://feeds.example/x"));
        Intent external = NavigationHandler.CreateHandler("externalBrowser", "www.example.org/give").getIntent(TheChurchApp.getAppContext());
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals("https://www.example.org/give", external.getDataString());
    }

    @Test
    public void appLinksAndNotificationIntentsGiveHandlers() {
        List<CommonHandler> one = NavigationHandler.getSapHandlersFromUri(
                Uri.parse("sap://handler?handler=app&url=https://feeds.example/v2/setup/SUB"));
        assertEquals(1, one.size());
        assertEquals("https://feeds.example/v2/setup/SUB", one.get(0).getFeedSource());

        String data = Base64.encodeToString(("[" + APP_ACTION + "," + APP_ACTION.replace("SUB", "OTHER") + "]")
                .getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
        List<CommonHandler> two = NavigationHandler.getSapHandlersFromUri(Uri.parse("sap://actions?data=" + data));
        assertEquals("OTHER", ((AppHandler) two.get(1)).appKey);
        NavigationHandler.queueSapHandlers(two);
        // Queuing stores the same handlers, in order, as the pending deep links.
        assertEquals(two, TheChurchApp.deepLinkHandlers);

        assertNull(NavigationHandler.getSapHandlersFromUri(Uri.parse("https://www.example.org/")));
        Intent tapped = new Intent().putExtra("actions", "[" + APP_ACTION + "]");
        assertEquals("SUB", ((AppHandler) NavigationHandler.getSapHandlerFromIntent(tapped)).appKey);
    }

    @Test
    public void aHandlerSurvivesAParcel() {
        AppHandler handler = (AppHandler) CommonHandler.CreateHandler(JsonParser.parseString(APP_ACTION).getAsJsonObject());
        handler.appKey = "SUB";
        handler.command = "open";
        handler.setTitle("Sub app");
        handler.setExtra("sapTimestamp", "42");

        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(handler, 0);
        // Writing left the position at the end, so it must be rewound before reading back.
        parcel.setDataPosition(0);
        NavigationHandler back = parcel.readParcelable(getClass().getClassLoader());
        parcel.recycle();

        assertTrue(back instanceof AppHandler);
        assertEquals(handler, back);
        assertEquals("SUB", ((AppHandler) back).appKey);
        assertEquals("Sub app", back.getTitle());
        // Extras set on the handler come back through its intent after the round trip.
        assertEquals("42", back.getIntent(TheChurchApp.getAppContext()).getStringExtra("sapTimestamp"));
    }

    @Test
    public void aNotificationKeepsItsContentThroughAParcel() {
        NavigationHandler push = (NavigationHandler) CommonHandler.CreateHandler(
                "{\"handler\":\"notification\",\"title\":\"Sunday\",\"body\":\"Service at ten\",\"actions\":[" + APP_ACTION + "]}");
        // The copy must keep the notification's title and body, and its nested action handlers
        // with their own fields.
        NotificationHandler back = (NotificationHandler) push.copy();
        assertEquals("Sunday", back.title);
        assertEquals("Service at ten", back.body);
        assertEquals("SUB", ((AppHandler) back.actions.get(0)).appKey);
    }
}
