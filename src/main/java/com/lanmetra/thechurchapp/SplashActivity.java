package com.lanmetra.thechurchapp;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.lanmetra.thechurchapp.api.FeedClient;
import com.lanmetra.thechurchapp.handlers.common.CommonHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.DeviceUtils;
import com.lanmetra.util.HttpStatus;
import com.lanmetra.util.Logger;
import com.lanmetra.util.ServiceRegistry;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.network.DownloadCallback;
import com.lanmetra.util.network.HttpRequest;
import com.lanmetra.util.network.RequestCache;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * First activity displayed when launching the app.
 *
 * Opens the app utility screen when the app runs as the app utility; otherwise proceeds to the main screen.
 */
public final class SplashActivity extends Activity {
    /**
     * Tag shared with getLogTag so the short-URL callbacks log under this activity's name.
     */
    private static final String LOG_TAG = "SplashActivity";

    /**
     * Runs on every launch: logs display metrics, wipes stored analytics session keys and starts a
     * new session id, so each cold start counts as a fresh session.
     */
    private void initWindow() {
        logDeviceMetrics();
        getWindow().setFormat(PixelFormat.RGBA_8888);

        TheChurchApp.clearAnalyticsSessionData();
        TheChurchApp.refreshSessionId();
    }

    /**
     * Queues at most one handler taken from the intent; a null result queues nothing.
     */
    private void queueSapHandlerFromIntent(Intent intent) {
        CommonHandler handler = NavigationHandler.getSapHandlerFromIntent(intent);
        if (handler != null) NavigationHandler.queueSapHandler(handler);
    }

    /**
     * Returns true only when the URI yields at least one handler, so callers can skip the
     * fallbacks; an empty or null list queues nothing and returns false.
     */
    private boolean queueSapHandlersFromUri(Uri uri) {
        List<CommonHandler> handlers = NavigationHandler.getSapHandlersFromUri(uri);
        if (StringUtils.hasItems(handlers)) {
            NavigationHandler.queueSapHandlers(handlers);
            return true;
        }
        return false;
    }

    /**
     * Returns early once finishing so a second call cannot start a duplicate activity.
     */
    private void launchAppUtility() {
        if (isFinishing()) { return; }

        Intent intent = new Intent(this, AppUtilityActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Only https URIs are probed; any other scheme or a null URI returns false without a request.
     * Resolution is asynchronous, so a true result means a request was sent, not that handlers
     * were queued.
     */
    private boolean resolveShortUrl(final Uri uri) {
        if ("https".equals(uri == null ? null : uri.getScheme())) {
            final HttpRequest listRequest = new HttpRequest();
            // Redirects are not followed so the redirect target reaches onRedirect, where its
            // handlers are parsed.
            listRequest.followRedirects = false;
            listRequest.method = "HEAD";
            ServiceRegistry.createDownloader(new DownloadCallback() {
                @Override
                public void onResponse(byte[] result, int statusCode, Map<String, String> headers, boolean isErrorResponse, boolean hasUiError) {
                    // A non-success status carrying the X-Sap-Short-Url header triggers a second
                    // HEAD request for that short URL, reusing the same non-redirecting settings.
                    final Uri shortUri = StringUtils.parseUri(getLogTag(), headers != null ? headers.get("X-Sap-Short-Url") : null);
                    if (!HttpStatus.isSuccess(statusCode) && shortUri != null) {
                        // request the short URL with the same request settings
                        ServiceRegistry.createDownloader(new DownloadCallback() {
                            @Override
                            public void onRedirect(String result) {
                                Uri resultUri = StringUtils.parseUri(getLogTag(), result);
                                // The cached short-URL response is dropped only when its redirect
                                // target produced handlers.
                                if (queueSapHandlersForActivity(SplashActivity.this, resultUri)) {
                                    RequestCache.invalidate(shortUri.toString());
                                }
                            }
                        }).download(shortUri.toString(), null, listRequest);
                    }
                }

                @Override
                public void onRedirect(String result) {
                    Uri resultUri = StringUtils.parseUri(getLogTag(), result);
                    // The cached entry for the original URI is invalidated only when the redirect
                    // yielded handlers.
                    if (queueSapHandlersForActivity(SplashActivity.this, resultUri)) {
                        RequestCache.invalidate(uri.toString());
                    }
                }
            }).download(uri.toString(), null, listRequest);
            return true;
        }

        return false;
    }

    /**
     * Registers this activity with the application before routing so session-expiry checks and the
     * current-activity reference are updated first.
     */
    private void proceedToNextScreen() {
        if (isFinishing()) { return; }

        TheChurchApp.onActivityStarted(this);
        routeToStartScreen();

        finish();
    }

    private void routeToStartScreen() {
        // When the app counts as foreground the main activity is started with CLEAR_TOP; otherwise
        // home navigation happens only if no deep-link handler opts out.
        if (TheChurchApp.isForeground()) {
            MainActivity.Companion.launch("YOUR_APP_KEY", this, Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else if (shouldNavigateHome()) {
            NavigationHandler.navigate("home", null, TheChurchApp.getAppContext());
        }

        Intent splashIntent = getIntent();
        Uri uri = splashIntent.getData();

        // Handlers from the URI take precedence over the short URL and the intent extras
        boolean queuedFromUrl = queueSapHandlersFromUri(uri);
        // When the URI yields nothing, an https link is probed as a short URL (its handlers are
        // queued when the probe completes); only a link that is not probed falls back to the
        // intent extras.
        if (!queuedFromUrl) queuedFromUrl = resolveShortUrl(uri);
        if (!queuedFromUrl) queueSapHandlerFromIntent(splashIntent);
    }

    /**
     * Takes URI handlers first, then the single intent handler (which routeToStartScreen queues
     * only for a link that is not probed as a short URL). With no handlers at all it returns true.
     */
    private boolean shouldNavigateHome() {
        // Navigate home unless a deep-link handler asks not to pop to the main tabs first
        Intent splashIntent = getIntent();
        Uri uri = splashIntent.getData();
        List<CommonHandler> handlers = NavigationHandler.getSapHandlersFromUri(uri);

        if(!StringUtils.hasItems(handlers)) {
            CommonHandler action = NavigationHandler.getSapHandlerFromIntent(splashIntent);
            if (action != null) handlers = Collections.singletonList(action);
        }

        if(StringUtils.hasItems(handlers)) {
            for (CommonHandler handler : handlers) {
                if (!handler.shouldPopToMainTabsBeforeDeepLink()) {
                    return false;
                }
            }
        }

        return true;
    }

    private void logDeviceMetrics() {
        Logger.log(LOG_TAG, getPackageName());

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = getWindowManager();
        windowManager.getDefaultDisplay().getMetrics(metrics);

        Logger.log(LOG_TAG, String.valueOf(metrics.widthPixels) + 'x' + metrics.heightPixels);
        Logger.log(LOG_TAG, metrics.toString());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initWindow();

        // Tablets keep their default orientation.
        if(!DeviceUtils.isTablet()) {
            // lock phones to portrait
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        // The dispatched flag picks the app utility screen instead of the normal start flow.
        if(FeedClient.getDispatchedFlag()) {
            launchAppUtility();
        } else {
            proceedToNextScreen();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Records the background timestamp used for later session-expiry checks.
        TheChurchApp.onAppStopped();
    }

    public static String getLogTag() {
        return LOG_TAG;
    }

    public static boolean queueSapHandlersForActivity(SplashActivity splashActivity, Uri uri) {
        return splashActivity.queueSapHandlersFromUri(uri);
    }
}
