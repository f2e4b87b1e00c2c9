/*
 * Holds process-wide state in static fields: the current activity, a session id, a foreground
 * flag, a background timestamp and one pending permission. Activities update these fields through
 * onActivityStarted, onActivityResumed and onAppStopped. On creation the app registers default
 * HTTP headers that describe the device and build, starts the native loader and the HTTP cache,
 * and schedules queued uploads 30 seconds later. The time stamped by onAppStopped is checked on
 * the next onActivityStarted: a gap over 700 ms runs a session check, and a gap over 12 hours
 * restarts the app. The class also supplies the React Native host, shared-preferences accessors,
 * deferred permission requests, and authorization-header and Firebase helpers.
 */
package com.lanmetra.thechurchapp;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.Pair;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.multidex.MultiDex;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.soloader.SoLoader;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.horcrux.svg.SvgPackage;
import com.reactnativecommunity.cameraroll.CameraRollPackage;
import com.rt2zz.reactnativecontacts.ReactNativeContacts;
import com.lanmetra.thechurchapp.api.AsyncDataUploader;
import com.lanmetra.thechurchapp.api.FeedClient;
import com.lanmetra.thechurchapp.handlers.common.CommonHandler;
import com.lanmetra.thechurchapp.media.PlaybackController;
import com.lanmetra.thechurchapp.onenewman.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.DeviceUtils;
import com.lanmetra.util.HttpCacheManager;
import com.lanmetra.util.HttpStatus;
import com.lanmetra.util.Logger;
import com.lanmetra.util.NetworkStatus;
import com.lanmetra.util.SizeUtils;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.TriggerActionManager;
import com.lanmetra.util.network.HttpHeader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * My main application class.
 */
public class TheChurchApp extends Application
  implements ReactApplication {
  public static ArrayList<CommonHandler> deepLinkHandlers = new ArrayList();
  private final ReactNativeHost reactNativeHost;

  /**
   * Assigned in the constructor, so getAppContext and getInstance return null only before the
   * application object exists.
   */
  private static TheChurchApp instance = null;

  /**
   * The host is built here, not in onCreate, so getReactNativeHost can answer as soon as the
   * object exists.
   */
  public TheChurchApp() {
    this.reactNativeHost = new AppReactNativeHost(this);
    instance = this;
  }

  @Override
  public ReactNativeHost getReactNativeHost(){ return this.reactNativeHost; }

  private static Activity currentActivity = null;
  private static String sessionId = null;

  /**
   * Starts true. markBackground and markForeground toggle it, restartApp forces it back on, and
   * SplashActivity reads it to decide whether to launch the main screen.
   */
  private static boolean inForeground = true;

  @Override
  protected void attachBaseContext(Context base) {
    super.attachBaseContext(base);
    // Runs before onCreate, so classes in secondary dex files can be loaded by the time onCreate
    // and the React host need them.
    MultiDex.install(this);
  }

  private class AppReactNativeHost extends ReactNativeHost {
    AppReactNativeHost(Application application) {
      super(application);
    }

    @Override
    public boolean getUseDeveloperSupport() {
      // With developer support off, the bundle is loaded from getJSBundleFile rather than from a
      // development server.
      return false;
    }

    @Override
    protected String getJSBundleFile() {
      return com.microsoft.codepush.react.CodePush.getJSBundleFile();
    }

    @Override
    protected String getJSMainModuleName() {
      return "index";
    }

    private com.microsoft.codepush.react.CodePush createCodePushPackage() {
      // Static CodePush configuration, so it has to be set before the package below is
      // constructed.
      com.microsoft.codepush.react.CodePush.overrideAppVersion("5.6.0");
      return new com.microsoft.codepush.react.CodePush("YOUR_CODEPUSH_DEPLOYMENT_KEY", TheChurchApp.this.getApplicationContext(), false);
    }

    @Override
    protected List<ReactPackage> getPackages() {
      // Arrays.asList gives a fixed-size list, so calling add on the result throws
      // UnsupportedOperationException.
      List<ReactPackage> packages = Arrays.asList(
        new com.facebook.react.shell.MainReactPackage(),
        new CameraRollPackage(),
        new com.swmansion.reanimated.ReanimatedPackage(),
        new com.swmansion.gesturehandler.react.RNGestureHandlerPackage(),
        new com.swmansion.rnscreens.RNScreensPackage(),
        new c.a.a.c_2(),
        new com.reactnativecommunity.asyncstorage.AsyncStoragePackage(),
        createCodePushPackage(),
        new ChurchReactPackage(),
        new SvgPackage(),
        new com.mkuczera.RNReactNativeHapticFeedbackPackage(),
        new io.expo.appearance.RNCAppearancePackage(),
        new com.BV.LinearGradient.LinearGradientPackage(),
        new com.th3rdwave.safeareacontext.SafeAreaContextPackage(),
        new com.reactnative.ivpusic.imagepicker.PickerPackage(),
        new io.github.elyx0.reactnativedocumentpicker.DocumentPickerPackage(),
        new com.vinzscam.reactnativefileviewer.RNFileViewerPackage(),
        new com.rnfs.RNFSPackage(),
        new ReactNativeContacts()
      );
      return packages;
    }
  }


  @Override
  public void onCreate() {
    super.onCreate();
    // Registered first so every default header is in place before any request issued later,
    // including the delayed upload. getAppVersion already works here because instance was set in
    // the constructor.
    addDeviceHeaders();
    SoLoader.init(this, false);

    HttpCacheManager.INSTANCE.initialize();

    Handler mHandler = new Handler();
    // The Handler belongs to the main looper, and 30 * 1000 gives a 30000 ms delay before queued
    // items are sent.
    mHandler.postDelayed(new Runnable() {
      @Override
      public void run() {
        AsyncDataUploader.transmitQueuedItems();
      }
    }, 30 * 1000);

  }

  /**
   * Ask the user for the permission.
   */
  public static void requestPermission(Activity activity, String permission, int requestCode) {
    String permissions[] = new String[]{permission};
    // On API 29 and above, a location request also asks for background location. For example,
    // ACCESS_FINE_LOCATION becomes a two-element array, while any other permission stays a
    // one-element array.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && (Manifest.permission.ACCESS_COARSE_LOCATION.equalsIgnoreCase(permission) || Manifest.permission.ACCESS_FINE_LOCATION.equalsIgnoreCase(permission))) {
      permissions = new String[]{permission, Manifest.permission.ACCESS_BACKGROUND_LOCATION};
    }
    ActivityCompat.requestPermissions(activity, permissions, requestCode);
  }

  private static void checkSessionExpiry(Context activity) {
    // 12 * 60 * 60 * 1000L is 43,200,000 ms, and a zero timestamp means onAppStopped has not
    // stamped a background period. The timestamp must be cleared before restartApp, because
    // restartApp calls onActivityStarted, which would otherwise see the same old stamp and recurse
    // into this method.
    if(backgroundTimestamp > 0L && AppUtil.getCurrentTimeMillis() - backgroundTimestamp > 12 * 60 * 60 * 1000L) {
      // 12 hours in the background, reset the app
      backgroundTimestamp = 0L;
      restartApp(activity);
    } else {
      // Reached for gaps between 700 ms and 12 hours: device metrics are uploaded and trigger
      // actions refreshed without a restart.
      AsyncDataUploader.getInstance().uploadDeviceStatusMetrics();
        TriggerActionManager.getInstance().refresh();
    }
  }

  /**
   * Appends to the caller's list, so that list must be mutable. The launch count defaults to 0 and
   * the token to "none" when the keys are absent.
   */
  public static void addAnalyticsParams(List<Pair<String, String>> params) {
    SharedPreferences prefs = getDefaultPreferences();
    params.add(Pair.create("analytics_launch_count", Integer.toString(prefs.getInt("analytics_launch_count", 0))));
    params.add(Pair.create("PushDeviceToken", prefs.getString("PushDeviceToken", "none")));
  }

  public static boolean ensurePermission(String permission) {
    int requestCode = 0;

    // Request code 1 for fine location and 0 for anything else, the same mapping that
    // onActivityResumed uses when it replays a deferred request.
    if(Manifest.permission.ACCESS_FINE_LOCATION.equalsIgnoreCase(permission)) {
      // fine location
      requestCode = 1;
    } else {
      requestCode = 0;
    }

    return ensurePermissionWithRequestCode(permission, requestCode);
  }

  /**
   * Returns true only when the permission is already granted. Otherwise it requests the
   * permission, or defers it when no activity is current, and returns false, so callers must check
   * again after the user answers.
   */
  public static boolean ensurePermissionWithRequestCode(String permission, int requestCode) {

    if(hasPermission(permission)) {
      return true;
    } else {
      if(getCurrentActivity() != null) {
        requestPermission(getCurrentActivity(), permission, requestCode);
      } else {
        // Only one deferred permission is kept, so a second call before the next resume replaces
        // the first.
        pendingPermission = permission;
      }
      return false;
    }
  }

  public static List<HttpHeader> addAuthorizationHeader(List<HttpHeader> partialHeaders) {
    // Returns the caller's list unchanged when it already has an Authorization header or there is
    // no guest token. Otherwise it builds a new list holding the old headers plus "Bearer
    // <token>", so the input list is never modified.
    List<HttpHeader> headers = partialHeaders;
    if(!hasAuthorizationHeader(headers) && ApplicationInstance.getRootInstance().getGuestToken() != null) {
      String value = String.format("Bearer %s", ApplicationInstance.getRootInstance().getGuestToken());
      HttpHeader authHeader = new HttpHeader("Authorization", value);
      headers = new ArrayList<>();
      if(partialHeaders != null) { headers.addAll(partialHeaders); }
      headers.add(authHeader);
    }
    return headers;
  }

  public static boolean hasAuthorizationHeader(List<HttpHeader> headers) {
    boolean hasAuthHeader = false;
    if(headers != null) {
      for(HttpHeader header : headers) {
        // The name match is exact and case-sensitive, and a null list yields false.
        if("Authorization".equals(header.getName())) {
          hasAuthHeader = true;
          break;
        }
      }
    }
    return hasAuthHeader;
  }

  private static String pendingPermission = null;

  public static TheChurchApp getInstance() {
    return instance;
  }

  public static void onActivityStarted(Context activity) {
    // back from the background after more than 700ms, check session expiry
    if(activity instanceof Activity) {
      currentActivity = (Activity) activity;
    }
    // Example: stopped at t=1000 and started at t=1500 gives 500 ms and no check, while a start at
    // t=1800 gives 800 ms, which is over 700, so the check runs. Clearing the stamp afterwards
    // limits the check to one run per background period.
    if(backgroundTimestamp > 0L && AppUtil.getCurrentTimeMillis() - backgroundTimestamp > 700L) {
      checkSessionExpiry(activity);
    }
    backgroundTimestamp = 0L;
  }

  public static void onActivityResumed(Context activity) {
    if(activity instanceof Activity) {
      currentActivity = (Activity) activity;

      // Paired with the unregister in onAppStopped, so network monitoring is active only while an
      // activity is in front.
      NetworkStatus.INSTANCE.register();

      // repeat permission request if necessary
      if(pendingPermission != null) {
        int requestCode = 0;

        if(Manifest.permission.ACCESS_FINE_LOCATION.equalsIgnoreCase(pendingPermission)) {
          // fine location
          requestCode = 1;
        } else {
          requestCode = 0;
        }
        
        requestPermission(getCurrentActivity(), pendingPermission, requestCode);
        // Cleared after replaying, so each deferred request is made once.
        pendingPermission = null;
      }
    }
  }

  public static boolean hasPermission(String permission) {
    return ContextCompat.checkSelfPermission(getAppContext(), permission) == PackageManager.PERMISSION_GRANTED;
  }

  private static long backgroundTimestamp = 0L;

  public static void onAppStopped() {
    // Clearing the activity makes ensurePermissionWithRequestCode defer requests until the next
    // resume, and the timestamp feeds the gap test in onActivityStarted.
    currentActivity = null;
    backgroundTimestamp = AppUtil.getCurrentTimeMillis();
    HttpCacheManager.INSTANCE.flushToDisk();
    NetworkStatus.INSTANCE.unregister();
  }

  public static SharedPreferences getPreferences(Context context) {
    return context.getSharedPreferences(context.getString(R.string.preferences), MODE_PRIVATE);
  }

  /**
   * Marks the app as in the foreground, starts a new session and relaunches the app from its launch intent.
   */
  public static void restartApp(Context context) {
    inForeground = true;
    // Updates the current activity and clears the background stamp before a fresh session id is
    // made and the launch intent is started.
    onActivityStarted(context);
    SizeUtils.getInstance().reset();

    TheChurchApp.refreshSessionId();
    Intent startActivity = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    // getLaunchIntentForPackage returns null when the package has no launcher entry, and then
    // nothing is started.
    if(startActivity != null) {
      startActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
      context.startActivity(startActivity);
    }
  }

  public static boolean isForeground() {
    return inForeground;
  }

  private void addDebugHeaders() {
    boolean dispatchedFlag = FeedClient.getDispatchedFlag();
    if(dispatchedFlag) {
      // The header is added only when the flag is true, so its value is always "1".
      HttpStatus.addDefaultHeader(new HttpHeader("sap-app-debug-apputility", dispatchedFlag ? "1" : "0"));
    }

    // The test is on a fixed non-empty literal, so both headers are added whenever this method
    // runs.
    if(StringUtils.isNotEmpty("243ecf2f2c896b470dd55499cc194ffa628ae529")) {
      HttpStatus.addDefaultHeader(new HttpHeader("sap-app-debug-branch", "HEAD"));
      HttpStatus.addDefaultHeader(new HttpHeader("sap-app-debug-commit", "243ecf2f2c896b470dd55499cc194ffa628ae529"));
    }
  }

  private void addDeviceHeaders() {

    HttpStatus.addDefaultHeader(new HttpHeader("sap-app-version", "5.6.0"));
    // Computed once at startup from CodePush metadata, so a later update changes this header only
    // after the next process start.
    HttpStatus.addDefaultHeader(new HttpHeader("sap-omni-version", TheChurchApp.getAppVersion()));
    HttpStatus.addDefaultHeader(new HttpHeader("sap-device-language", Locale.getDefault().toString()));
    HttpStatus.addDefaultHeader(new HttpHeader("sap-device-model", android.os.Build.MODEL));
    HttpStatus.addDefaultHeader(new HttpHeader("sap-device-os", "Android"));
    HttpStatus.addDefaultHeader(new HttpHeader("sap-device-os-version", android.os.Build.VERSION.RELEASE));
    HttpStatus.addDefaultHeader(new HttpHeader("sap-device-type", DeviceUtils.getDeviceType()));
    HttpStatus.addDefaultHeader(new HttpHeader("sap-device-timezone-offset", DeviceUtils.getTimezoneOffsetCode()));
    HttpStatus.addDefaultHeader(new HttpHeader("sap-user-install-id", AppUtil.getUserInstallId()));
    HttpStatus.addDefaultHeader(new HttpHeader("sap-device-resolution", DeviceUtils.getScreenSizeString()));
    String packageSource = getPackageManager().getInstallerPackageName(getPackageName());
    // The installer name can be null, for example when no installer is recorded, and "undefined"
    // is sent in that case.
    if (packageSource == null) {
      packageSource = "undefined";
    }
    HttpStatus.addDefaultHeader(new HttpHeader("sap-package-source", packageSource));

    addDebugHeaders();
  }

  public static int getLaunchCount() {
    // isTestMode as written returns false, so the stored count is what callers get.
    if(isTestMode()) {
      return 9999;
    }
    SharedPreferences prefs = getDefaultPreferences();
    return prefs.getInt("analytics_launch_count", 0);
  }

  /**
   * Returns the global application context.
   */
  public static Context getAppContext() {
    return TheChurchApp.instance;
  }

  public static FirebaseAnalytics getFirebaseAnalytics() {
    return FirebaseAnalytics.getInstance(getAppContext());
  }

  public static FirebaseApp getSapFirebaseApp() {
    FirebaseApp firebaseApp = null;
    try {
      // FirebaseApp.getInstance throws when no app has that name, so the exception marks the
      // uninitialized case.
      firebaseApp = FirebaseApp.getInstance("sap");
    } catch(Exception e) {
      //not initialized.
    }
    if(firebaseApp == null) {
      //initialize

      FirebaseOptions.Builder builder = new FirebaseOptions.Builder();

      builder.setApplicationId("YOUR_FIREBASE_APP_ID");
      builder.setGcmSenderId("YOUR_SENDER_ID");

      FirebaseOptions options = builder.build();

      FirebaseApp.initializeApp(TheChurchApp.getAppContext(), options, "sap");
    }

    try {
      // Looked up again after initialization, and null is returned if this lookup also fails.
      firebaseApp = FirebaseApp.getInstance("sap");
    } catch(Exception e) {
      //unable to init and/or return the sap firebaseApp.
    }
    return firebaseApp;
  }

  public static String readCodePushMetadata() {
    com.microsoft.codepush.react.CodePushUpdateManager reader = new com.microsoft.codepush.react.CodePushUpdateManager(getAppContext().getApplicationContext().getFilesDir().getAbsolutePath());
    // Returns the "description" field of the current CodePush package, or null when no package is
    // installed.
    return reader.getCurrentPackage() != null ? reader.getCurrentPackage().optString("description", null) : null;
  }

  public static String getAppVersion() {
    String defaultVersion = "1.8.0";
    String appVersion = TheChurchApp.readCodePushMetadata();
    try {
      Gson gson = new GsonBuilder().create();
      // The description is treated as JSON. For example, {"version":"2.0.1"} yields "2.0.1", while
      // a parse exception or an empty version falls back to "1.8.0".
      JsonObject jsonObject = gson.fromJson(appVersion, JsonObject.class);
      String parsedVersion = StringUtils.getString(jsonObject, "version");
      if (StringUtils.isNotEmpty(parsedVersion)) {
        appVersion = parsedVersion;
      } else {
        appVersion = defaultVersion;
      }
    } catch(Exception e) {
      // failed to parse
      appVersion = defaultVersion;
    }
    return appVersion;
  }

  /**
   * Returns the session id.
   */
  public static String getSessionId() {
    // Created lazily, so the first call still returns a value.
    if(sessionId == null) {
      refreshSessionId();
    }
    return sessionId;
  }

  /**
   * Returns the default shared preferences for this app.
   */
  public static SharedPreferences getDefaultPreferences() {
    return TheChurchApp.getPreferences(getAppContext());
  }

  /**
   * Returns the shared preferences that contains the playlist items.
   */
  public static SharedPreferences getPlaylistPreferences() {
    Context context = getAppContext();
    return context.getSharedPreferences(context.getString(R.string.preferences_playlist_items), Context.MODE_PRIVATE);
  }

  /**
   * Returns the shared preferences for settings we want to make sure get excluded from auto backup.
   */
  public static SharedPreferences getNoBackupPreferences() {
    Context context = getAppContext();
    return context.getSharedPreferences(context.getString(R.string.preferences_without_auto_backup), Context.MODE_PRIVATE);
  }

  /**
   * Returns the current activity that is running in the foreground.
   */
  public static Activity getCurrentActivity() {
    return TheChurchApp.currentActivity;
  }

  /**
   * Returns true if the app is in test server mode or not.
   */
  public static boolean isTestMode() {
    return false;
  }

  /**
   * Increments the number of times the app has been launched.
   */
  public static void incrementLaunchCount() {
      Logger.log("TCA", "Incrementing application launches");
      SharedPreferences prefs = getDefaultPreferences();
      SharedPreferences.Editor editor = prefs.edit();
      // Read-modify-write of the stored count, and commit writes synchronously before returning.
      editor.putInt("analytics_launch_count", prefs.getInt("analytics_launch_count", 0) + 1);
      editor.commit();
  }

  /**
   * Clear all session data.
   */
  public static void clearAnalyticsSessionData() {
    SharedPreferences prefs = getDefaultPreferences();
    SharedPreferences.Editor editor = prefs.edit();

    final String[] keys = new String[] {
            "analytics_session_start", "analytics_session_end", "analytics_last_pause", "analytics_event_history",
            "analytics_log_post"
    };

    for(int i = 0; i < keys.length; i++) {
      final String key = keys[i];

      // Only the listed keys are removed, and all other preferences are kept.
      if(prefs.contains(key)) {
        editor.remove(key);
      }
    }

    editor.commit();
  }

  public static void markBackground() {
    inForeground = false;
  }

  public static void markForeground() {
    inForeground = true;
  }

  public static void refreshSessionId() {
    // Milliseconds since the epoch as a decimal string, so two refreshes within the same
    // millisecond produce the same id.
    sessionId = Long.toString(System.currentTimeMillis());
  }

  public static void clearMediaCache() {
    // Releases the shared playback controller held by PlaybackController.
    PlaybackController.releaseInstance();
  }


}
