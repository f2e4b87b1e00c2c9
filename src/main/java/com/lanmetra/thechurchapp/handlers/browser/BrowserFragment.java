/*
 * Shows a web page in a WebView with JavaScript enabled and answers the page's requests to the
 * app. initializeContent loads the handler's request URI unless the view already shows it. The
 * WebView client catches navigation to the callback scheme and host, then parses the "data"
 * parameter as a list of requests. For each request it calls the named JavaScript function with
 * arguments taken from the last known location or an error text. The WebView exists from
 * onCreateView until onDestroyView.
 */
package com.lanmetra.thechurchapp.handlers.browser;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.ContextCompat;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonPrimitive;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.onenewman.R;

/**
 * The in-app browser: a WebView on the handler's content URL. The page asks the app for data by
 * loading browser://callback?data={"requests": [...]} (see BrowserHandler.RequestItem); each
 * request's answer goes back as a call of its callback function with its arguments.
 */
public class BrowserFragment extends HandlerFragment {
    private WebView webView = null;

    public BrowserFragment() {
    }

    @SuppressLint("ValidFragment")
    public BrowserFragment(BrowserHandler handler) {
        super(handler);
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.browser;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The layout must hold a WebView under browser_webview.
        webView = (WebView) findViewById(R.id.browser_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                // A URL that does not match both the callback scheme and the callback host returns
                // false, so the WebView loads it. A callback URL is consumed by returning true, so
                // the page does not navigate to it.
                if (!BrowserHandler.CALLBACK_SCHEME.equals(uri.getScheme()) || !BrowserHandler.CALLBACK_HOST.equals(uri.getHost())) {
                    return false;
                }
                handleCallback(uri.getQueryParameter("data"));
                return true;
            }
        });
        return view;
    }

    @Override
    public void initializeContent() {
        BrowserHandler browserHandler = (BrowserHandler) handler;
        // Returns without loading when the handler or the view is missing, as happens before
        // onCreateView or after onDestroyView.
        if (browserHandler == null || webView == null) return;
        setTitle(browserHandler.getTitle());
        Uri uri = browserHandler.getRequestUri();
        // Skips loading when the WebView already shows this exact URL, so a repeat call keeps the
        // current page and its state.
        if (uri != null && !uri.toString().equals(webView.getUrl())) webView.loadUrl(uri.toString());
        showContent();
    }

    /** Answers each request of the callback's JSON by calling its callback function. */
    protected void handleCallback(String json) {
        // Only @Expose fields of the request classes are read. A missing data parameter, or JSON
        // with no requests list, answers nothing.
        BrowserHandler.CallbackContent content = json != null ? new GsonBuilder().excludeFieldsWithoutExposeAnnotation()
                .create().fromJson(json, BrowserHandler.CallbackContent.class) : null;
        if (content == null || content.requests == null) return;
        for (BrowserHandler.RequestItem request : content.requests) {
            // A request with no callback function name is skipped, since there is nothing to call.
            if (request == null || request.callback == null || request.callback.name == null) continue;
            Location location = null;
            String error = null;
            // Only a GET of CURRENT_LOCATION is served. Any other method and id pair gets the
            // error "unsupported request" and no location.
            if (request.method == BrowserHandler.RequestItem.MethodType.GET && request.id == BrowserHandler.RequestItem.RequestId.CURRENT_LOCATION) {
                location = lastKnownLocation();
                if (location == null) error = "location unavailable";
            } else {
                error = "unsupported request";
            }
            JsonArray args = new JsonArray();
            if (request.callback.args != null) {
                for (BrowserHandler.CallbackArg arg : request.callback.args) {
                    args.add(argumentValue(arg, location, error));
                }
            }
            // JsonArray text looks like "[a,b]", and dropping its first and last characters leaves
            // "a,b". For example, name onLoc with args LAT, LNG, ERROR gives
            // onLoc(51.5,-0.12,null). An empty args list gives "[]", so the call is onLoc().
            String call = request.callback.name + "(" + args.toString().substring(1, args.toString().length() - 1) + ")";
            webView.evaluateJavascript(call, null);
        }
    }

    private static com.google.gson.JsonElement argumentValue(BrowserHandler.CallbackArg arg, Location location, String error) {
        Object value = null;
        // LAT and LNG need a location, ERROR carries the error text, and any other name stays
        // null.
        if (arg.name == BrowserHandler.CallbackArg.ArgName.LAT && location != null) value = location.getLatitude();
        else if (arg.name == BrowserHandler.CallbackArg.ArgName.LNG && location != null) value = location.getLongitude();
        else if (arg.name == BrowserHandler.CallbackArg.ArgName.ERROR) value = error;
        if (value == null) return JsonNull.INSTANCE;
        // A STRING argument is quoted, so latitude 51.5 becomes "51.5". For any other type,
        // doubles stay JSON numbers and other values such as the error text become strings. A null
        // value is always JSON null.
        if (arg.type == BrowserHandler.CallbackArg.ArgType.STRING) return new JsonPrimitive(String.valueOf(value));
        return value instanceof Double ? new JsonPrimitive((Double) value) : new JsonPrimitive(value.toString());
    }

    @SuppressLint("MissingPermission")
    private Location lastKnownLocation() {
        Context context = getActivity();
        // Without fine location permission, or once the fragment is detached from its activity, no
        // location is read, and the request answers "location unavailable".
        if (context == null || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        // Looks at the cached fix of each enabled provider and keeps the newest by time. No
        // enabled provider, or no cached fix, gives null. No new fix is requested.
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) best = location;
        }
        return best;
    }

    @Override
    public void onDestroyView() {
        // Destroys the WebView and clears the field, so a later initializeContent returns early.
        if (webView != null) webView.destroy();
        webView = null;
        super.onDestroyView();
    }
}
