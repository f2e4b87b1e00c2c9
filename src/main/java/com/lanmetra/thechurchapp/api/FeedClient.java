/*
 * Singleton helper that loads feeds and apps for the current ApplicationInstance, wrapping a
 * ServiceRegistry downloader so its byte results reach a FeedCallback as strings. URLs for setup,
 * wrapper, callback and settings pages come from fixed templates or from the current instance's
 * constants map, so loadApp must have made an instance current before they are used. The default
 * app key and the install-referrer flag live in the default SharedPreferences and are written with
 * synchronous commits. Static helpers collect device, cache, analytics and pending-action details
 * into name/value pairs that feed the debug string and the feedback form URL.
 */
package com.lanmetra.thechurchapp.api;

import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.app.AppHandler;
import com.lanmetra.thechurchapp.handlers.favorites.FavoritesHandler;
import com.lanmetra.thechurchapp.handlers.favorites.FavoritesHandlers;
import com.lanmetra.thechurchapp.handlers.favorites.FavoritesType;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.HttpStatus;
import com.lanmetra.util.FileUtil;
import com.lanmetra.util.ServiceRegistry;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.TriggerActionManager;
import com.lanmetra.util.cache.LocalCache;
import com.lanmetra.util.network.DownloadCallback;
import com.lanmetra.util.network.HttpRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class FeedClient {

	private static FeedClient instance = null;
	/**
	 * Static and shared; the constructor sets its time zone to the device default.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

	/**
	 * Reached through getInstance; logs identifying Build fields once, when the singleton is first
	 * created.
	 */
	private FeedClient() {
		dateFormat.setTimeZone(TimeZone.getDefault());
		Log.d("ChurchApp", "android.os.Build.DEVICE: " + Build.DEVICE);
		Log.d("ChurchApp", "android.os.Build.MANUFACTURER: " + Build.MANUFACTURER);
		Log.d("ChurchApp", "android.os.Build.MODEL: " + Build.MODEL);
		Log.d("ChurchApp", "android.os.Build.PRODUCT: " + getProductName());
		Log.d("ChurchApp", "android.os.Build.BRAND: " + Build.BRAND);
		Log.d("ChurchApp", "android.os.Build.DISPLAY: " + Build.DISPLAY);
		Log.d("ChurchApp", "android.os.Build.VERSION.RELEASE: " + Build.VERSION.RELEASE);
	}

	/**
	 * Logs the failing URL with the exception text, then hands the exception to FeedLoadError.
	 */
	private void reportFeedError(Exception e, String url, String cacheKey, FeedCallback callback) {
		Log.d("ChurchApp", "Failed to download feed: " + url + " ERROR: " + e.toString());
		callback.FeedLoadError(e);
	}

	/**
	 * Logs the whole payload at debug level before passing it, with status, headers and the cached
	 * flag, to FeedLoaded.
	 */
	private void reportFeedLoaded(String data, int statusCode, Map<String,String> headers, FeedCallback callback, boolean cached) {
		Log.d("ChurchApp", "Downloaded feed: \n" + data);
		callback.FeedLoaded(data, statusCode, headers, cached);
	}

	private void reportFeedNotModified(String data, Map<String,String> headers, FeedCallback callback) {
		callback.FeedNotModified(data, headers);
	}

	/**
	 * Appends pairs to the caller's list in a fixed order. The fixed app key is always added and
	 * the current instance's key only when it differs, so a session on another app shows both.
	 */
	public static void addDeviceInfo(List<Pair<String,String>> params) {
		ApplicationInstance appInstance = ApplicationInstance.getCurrentInstance();
		String currentAppKey = appInstance.getAppKey();
		params.add(Pair.create("app build version", Build.VERSION.RELEASE));
		params.add(Pair.create("app release version", "5.6.0"));
		params.add(Pair.create("app key", "YOUR_APP_KEY"));
		if (!currentAppKey.equals("YOUR_APP_KEY")) {
			params.add(Pair.create("current app key", currentAppKey));
		}
		// The code push description is added without any check on its value.
		String description = TheChurchApp.readCodePushMetadata();
		params.add(Pair.create("omni deployment description", description));

        HashMap<String,String> constants = ApplicationInstance.getCurrentInstance().getConstants();
        if (constants.containsKey("push_token_url")) {
            params.add(Pair.create("push_token_url", constants.get("push_token_url")));
        }

	}

	/**
	 * Uses commit rather than apply, so the flag is stored before the method returns; read back by
	 * wasInstallReferrerDispatched.
	 */
	public static void setInstallReferrerDispatched(boolean value) {
		SharedPreferences preferences = TheChurchApp.getDefaultPreferences();
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("appInstallReferrerDispatched", value);
		editor.commit();
	}

	/**
	 * Case-insensitive match against the stored default key; false for a null app or key and when
	 * no default is stored, since getDefaultAppKey then returns an empty string. Example: stored
	 * "abc" and app key "ABC" gives true.
	 */
	public static boolean isDefaultApp(AppHandler app) {
		String defaultAppKey = getDefaultAppKey();
		return (app != null && app.appKey != null && StringUtils.isNotEmpty(defaultAppKey) && app.appKey.equalsIgnoreCase(defaultAppKey));
	}

	/**
	 * URL-encodes with UTF-8, spaces becoming '+'; if the charset were unsupported the input would
	 * be returned unencoded.
	 */
	private String encodeUrlParam(String param) {
		String ret = param;

		try {
			ret = URLEncoder.encode(param, "UTF-8");
		} catch (UnsupportedEncodingException e) {

		}

		return ret;
	}

	/**
	 * A null app stores null, which SharedPreferences treats as removing the entry. An app with a
	 * key is also added to the favorite apps unless it already is the home handler, compared
	 * case-insensitively.
	 */
	public static void setDefaultApp(AppHandler app) {
		setDefaultAppKey(app != null ? app.appKey : null);

		if (app != null && app.appKey != null) {
			FavoritesHandler favAppsHandler = FavoritesHandlers.getInstance().getHandler(FavoritesType.APPS);
			AppHandler homeApp = favAppsHandler.getHomeHandler();
			if (homeApp == null || !homeApp.appKey.equalsIgnoreCase(app.appKey)) {
				favAppsHandler.add(app);
			}
		}
	}

	/**
	 * Keys are joined with carriage returns, the same separator getDebugInfoString puts between
	 * pairs, so each key after the first shows as its own line; an empty set yields "none".
	 */
	private static void addPendingActions(List<Pair<String,String>> params) {
		TriggerActionManager instance = TriggerActionManager.getInstance();
		Set<String> actionSet = instance.getPendingActionKeys();
		params.add(Pair.create("pending actions", (actionSet.size() > 0) ? TextUtils.join("\r", actionSet) : "none"));
	}

	/**
	 * Resolves filename as "/" plus the name, e.g. "page.html" becomes "/page.html", and returns
	 * it only if that file exists, else null.
	 */
	private String getLocalFilePath(String filename) {
		String filePath = null;
		filePath = String.format("%s/%s", "", filename);		
		if (FileUtil.fileExists(filePath)) {
			return filePath;
		}
		return null;
	}

	/**
	 * Builds a fresh list in fixed section order: HTTP status, device info, analytics, cache data,
	 * pending actions.
	 */
	public static ArrayList<Pair<String,String>> getDebugInfo() {

		ArrayList<Pair<String,String>> params = new ArrayList<Pair<String,String>>();
		HttpStatus.addStatusInfo(params);

		addDeviceInfo(params);
		TheChurchApp.addAnalyticsParams(params);
		LocalCache.debugAppendCacheData(params);
		addPendingActions(params);

		return params;

	}

	public static void setDefaultAppKey(String value) {
		SharedPreferences preferences = TheChurchApp.getDefaultPreferences();
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("defaultAppKey", value);
		editor.commit();
	}

	/**
	 * Serializes each pair as name, comma, value, carriage return; e.g. ("pending actions",
	 * "none") gives "pending actions,none\r".
	 */
	public static String getDebugInfoString() {
		ArrayList<Pair<String,String>> params = getDebugInfo();

		StringBuilder builder = new StringBuilder();
		for (Pair<String,String> param : params) {
			builder.append(param.first);
			builder.append(',');
			builder.append(param.second);
			builder.append('\r');
		}
		return builder.toString();
	}

	/**
	 * Returns "" when nothing is stored.
	 */
	public static String getDefaultAppKey() {
		@SuppressWarnings("deprecation")
		SharedPreferences appPrefs = TheChurchApp.getDefaultPreferences();
		return appPrefs.getString("defaultAppKey", "");
	}

	/**
	 * Strips every '/' and turns the carriage-return separators into commas before
	 * HttpStatus.encode, so the whole debug text goes into one form field. Example: "a,1\rb,2\r"
	 * becomes "a,1,b,2,".
	 */
	public static String getFeedbackUrl() {
		return String.format("https://forms.example/forms/feedback/def/field139=%s", HttpStatus.encode(getDebugInfoString().replaceAll("/", "").replaceAll("\r", ",")));
	}

	/**
	 * Creates the instance on the first call and returns that same object on later calls.
	 */
	public static FeedClient getInstance() {
		if (instance == null) {
			instance = new FeedClient();
		}
		return instance;
	}

	private String getOfflineSetupPath() {
		String filePath = null;
		filePath = String.format("%s/%s", "", "");
		Log.d("ChurchApp", "Checking to see if offline setup file exists: " + filePath);
		if (FileUtil.fileExists(filePath)) {
			return filePath;
		}
		return null;
	}

	/**
	 * Build.PRODUCT with spaces replaced by underscores, e.g. "my device" becomes "my_device",
	 * used in logs and the wrapper URL.
	 */
	private String getProductName() {
		return Build.PRODUCT.replaceAll(" ", "_");
	}

	/**
	 * With both IDs this gives "uid=U&suiid=S"; when the install UID is null only "suiid=S", which
	 * is included whatever its value.
	 */
	private String getDeviceIdParams() {
		String uid = null;
		String suiid = null;

		uid = AppUtil.getInstallUid();
		suiid = AppUtil.getUserInstallId();
		return uid != null ? String.format("uid=%s&suiid=%s", uid, suiid) : String.format("suiid=%s", suiid);
	}
	
	

	/**
	 * False until setInstallReferrerDispatched stores a value.
	 */
	public static boolean wasInstallReferrerDispatched() {
		SharedPreferences preferences = TheChurchApp.getDefaultPreferences();
		return preferences.getBoolean("appInstallReferrerDispatched", false);
	}

	public static Boolean getDispatchedFlag() {
		return false;
	}
	
	/**
	 * Null when the current instance defines no callback_url.
	 */
	public String getCallbackUrl() {
		ApplicationInstance appInstance = ApplicationInstance.getCurrentInstance();
		HashMap<String,String> constants = appInstance.getConstants();
		
		return constants.get("callback_url");
	}

	/**
	 * Prefers a local offline setup file when getOfflineSetupPath finds one; otherwise puts appKey
	 * in place of the {{app_key}} placeholder of the remote template.
	 */
	public String getSetupUrl(String appKey) {

		String url = null;
		if ((url = getOfflineSetupPath()) == null) {
			return "https://feeds.example/v2/setup/{{app_key}}".replace("{{app_key}}", appKey);
		}

		return url;
	}
	
	/**
	 * Returns a local file path when destination exists on disk; otherwise wraps destination in
	 * the wrapper_url constant, or returns it unchanged when that constant is absent.
	 */
	public String getWrapperUrl(String destination, String handler) {
		String ret = null;
		if ((ret = getLocalFilePath(destination)) == null){
			
			ApplicationInstance appInstance = ApplicationInstance.getCurrentInstance();
			HashMap<String,String> constants = appInstance.getConstants();
			String baseUrl = constants.get("wrapper_url");
			if (baseUrl == null) return destination;

			// Only destination and handler are URL-encoded; the device ID fragment from
			// getDeviceIdParams is inserted whole and the version is prefixed with android_tca_.
			ret = String.format("%s?destination=%s&device=%s&v=android_tca_%s&%s&appkey=%s&key=%s_%s&os_v=%s&handler=%s", baseUrl,encodeUrlParam(destination), getProductName(), "5.6.0", getDeviceIdParams(), "YOUR_APP_KEY", "YOUR_WRAPPER_KEY", "YOUR_APP_KEY", Build.VERSION.RELEASE, encodeUrlParam(handler));

		}
		return ret;
	}

	/**
	 * An empty key only logs and returns, so callback receives none of its events. Otherwise the
	 * instance for the key is made current before its load starts.
	 */
	public void loadApp(String appKey, AppLoadListener callback) {

		if (StringUtils.isEmpty(appKey)) {
			Log.d("ChurchApp", "App Key Missing");
			return;
		}

		ApplicationInstance appInstance = ApplicationInstance.getInstance(appKey);
		ApplicationInstance.setCurrentInstance(appInstance);
		appInstance.load(callback);
	}

	/**
	 * On a cache hit FeedLoaded gets the bytes as a string with status -1, null headers and cached
	 * true. On a miss the error names what was absent: a null cacheKey gives "Feed cache key
	 * should not be empty!", a missing entry the same with "file".
	 */
	public void loadCachedFeed(String cacheKey, String localFilePath, FeedCallback fc) {

		String cachedFeed = null;
		byte[] feedBuffer = null;

		if (cacheKey != null) {
			feedBuffer = LocalCache.getCachedFile(cacheKey);
		}

		if (feedBuffer != null) {
			cachedFeed = new String(feedBuffer);
			reportFeedLoaded(cachedFeed, -1, null, fc, true);
		} else {
			String errMsg = String.format("Feed cache %s should not be empty!", cacheKey == null ? "key" : "file");
			fc.FeedLoadError(new Exception(errMsg));
		}
	}

	/**
	 * Tags request with cacheKey and starts a download whose DownloadCallback results are turned
	 * into strings and forwarded to callback. request must be non-null, since its cacheKey is
	 * assigned once the URL passes the check.
	 */
	public void loadFeed(final String url, final String cacheKey, final FeedCallback callback, HttpRequest request) {

		// A null or empty URL goes to the error path before request is touched.
		if (url == null || url.equals("")) {
			reportFeedError(new Exception("Feed URL cannot be empty!"), url, cacheKey, callback);
			return;
		}
		
		request.cacheKey = cacheKey;

		Log.d("ChurchApp", "Making API feed call: " + url);
		final FeedClient client = this;

		String appKey = ApplicationInstance.getCurrentInstance().appKey;
		DownloadCallback downloadCallback = new DownloadCallback() {
			@Override
			public void onSuccess(byte[] fileBytes, int statusCode, Map<String,String> headers, boolean cached, boolean fromStaleCache) {
				// Null bytes become null data; other bytes are decoded with the platform default
				// charset.
				String data = fileBytes != null ? new String(fileBytes) : null;
				client.reportFeedLoaded(data, statusCode, headers, callback, cached);
			}

			@Override
			public void onError(Exception e) {
				client.reportFeedError(e, url, cacheKey, callback);
			}

			@Override
			public void onNotModified(byte[] fileBytes, Map<String,String> headers) {
				String data = fileBytes != null ? new String(fileBytes) : null;
				client.reportFeedNotModified(data, headers, callback);
			}

		};

		ServiceRegistry.createDownloader(downloadCallback).download(url, null, request);
	}

	public String getSettingsUrl() {
		ApplicationInstance appInstance = ApplicationInstance.getCurrentInstance();
		HashMap<String,String> constants = appInstance.getConstants();
		return constants.get("settings_url");
	}

	/**
	 * Same as loadFeed with a new HttpRequest whose bypassCache flag is set.
	 */
	public void loadFeedUncached(String url, String cacheKey, FeedCallback callback) {
		HttpRequest request = new HttpRequest();
		request.bypassCache = true;
		loadFeed(url, cacheKey, callback, request);
	}

	/**
	 * Decodes the embedded Base64 constant and returns the resulting characters in reverse order.
	 */
	public String getSecret() {
		return new StringBuilder(new String(Base64.decode("Y3dZNmltaERkYVo2U3Z1ZFBTQ2swUDlFanlNdUZ3VFYyalNHZWwyYzR0aS45MVhmZEpTWjJZV09qRkdPMEVUWXdFV0x6UVdZNTBDTWtaR050SVdObGhUTGtWbVkzVVRaMFVqSWJwakl6VkdidkpuSTdwaklPSmxVT2QwTmlzbk9pTUhjd0ZtSXNFak00Y3pNMWtUTjJFak9pQUhlbEp5ZS45SkNWWHBrSTZJQ2M1Um5Jc0lpTjFJelVJSmlPaWNHYmhKeWU=", Base64.DEFAULT))).reverse().toString();
	}

}
