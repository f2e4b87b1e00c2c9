/*
 * Implements a React Native native module that lets JavaScript read app state through callbacks
 * and drive native UI. The state it reads includes the access token, headers, bar heights, theme,
 * download status and push token. Most UI changes are posted to the main looper, because the
 * methods are invoked off the UI thread. Native-to-JS traffic goes through emitEvent on the device
 * event emitter. Local broadcasts for auth completion, logout and media downloads become JS events
 * or a lifecycle-driven logout launch. The logout and media receivers are registered in init; the
 * auth receiver is registered only by authFailed and removed on its first FINISHED event.
 * Companion helpers start a ReactDelegate tied to an activity's lifecycle and deliver
 * "ModuleCommand" events, creating the React context first when none exists.
 */
package com.lanmetra.thechurchapp

import android.app.Activity
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.Toast
import androidx.drawerlayout.widget.DrawerLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.facebook.react.ReactApplication
import com.facebook.react.ReactDelegate
import com.facebook.react.ReactInstanceManager
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.lanmetra.thechurchapp.auth.AuthProvider
import com.lanmetra.thechurchapp.handlers.blockPage.BlockPageActivity
import com.lanmetra.thechurchapp.handlers.common.TopBarStyle
import com.lanmetra.thechurchapp.handlers.common.CommonHandler
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistLibrary
import com.lanmetra.thechurchapp.onenewman.R
import com.lanmetra.util.AnalyticsTracker
import com.lanmetra.util.ApplicationInstance
import com.lanmetra.util.ColorUtil
import com.lanmetra.util.DeviceUtils
import com.lanmetra.util.HttpStatus
import com.lanmetra.util.PushUtil
import com.lanmetra.util.ThemeApplier
import kotlin.jvm.internal.Ref

class ReactPlatformBridge(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    var handler: NavigationHandler? = null
    /**
     * Acts only when the current instance has an auth provider and the broadcast's eventType is
     * FINISHED; every other event type falls through to the empty branch.
     */
    private val AUTH_PROVIDER_RECEIVER: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val authProvider = ApplicationInstance.getCurrentInstance().authManager.provider
            if (authProvider != null) {
                val authEvent = intent.getSerializableExtra("eventType") as AuthProvider.EventType
                when (authEvent) {
                    AuthProvider.EventType.FINISHED -> authChangedEventReceived(intent)
                    else -> {}
                }
            }
        }
    }
    /**
     * Forwards the "accessToken" extra, which is null when absent, so the logout launch can hand
     * it to the React side.
     */
    private val LOGOUT_EVENT_RECEIVER: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val accessToken = intent.getStringExtra("accessToken")
            logoutEventReceived(accessToken)
        }
    }
    /**
     * Registered in init for "mediaDownloadEvent", so JS receives download status changes without
     * polling.
     */
    private val MEDIA_DOWNLOAD_EVENT_RECEIVER: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            mediaDownloadEventReceived(intent)
        }
    }
    /**
     * JavaScript finds this module in NativeModules by this exact name, so renaming it breaks
     * every JS caller.
     */
    override fun getName(): String {
        return "ReactPlatformBridge"
    }

    /**
     * Unregisters the auth receiver first, so each authFailed registration yields exactly one JS
     * event. Only the presence of the "error" extra matters; its bytes are never read. On success
     * it emits the value of the first header named exactly "Authorization" (case-sensitive) as
     * "token". That value is null when there is no session, no headers or no match. On error it
     * emits "AuthorizationError" with an empty map.
     */
    fun authChangedEventReceived(intent: Intent) {
        unregisterAuthReciever()
        val instance = ApplicationInstance.getCurrentInstance()
        val authSession = instance.authManager.session
        val writeContext = reactApplicationContext
        val error = intent.getByteArrayExtra("error")
        if (error == null) {
            var authorizationHeader: String? = null
            if (authSession?.headers != null) {
                for (h in authSession.headers!!) {
                    if (h.name == "Authorization") {
                        authorizationHeader = h.value
                        break
                    }
                }
            }
            val params = Arguments.createMap()
            params.putString("token", authorizationHeader)
            emitEvent(writeContext, "AuthorizationChanged", params)
        } else {
            emitEvent(writeContext, "AuthorizationError", Arguments.createMap())
        }
    }

    /**
     * Registers the auth receiver before handing off, so the next FINISHED auth broadcast is
     * turned into an event for JS. JS numbers arrive as doubles and are truncated: 401.0 becomes
     * "401". A missing "url" makes the !! throw. Only a FragmentHostActivity passes the response
     * to its navigation handler; any other current activity ignores it.
     */
    @ReactMethod
    fun authFailed(response: ReadableMap) {
        registerAuthReceiver()
        Log.e(TAG, "authFailed()")
        val responseInfo = HashMap<String, String>()
        responseInfo["status"] = Integer.toString(response.getDouble("status").toInt())
        responseInfo["url"] = response.getString("url")!!
        val activity = currentActivity
        if (activity != null) {
            val fragmentHostActivity = currentActivity as? FragmentHostActivity
            fragmentHostActivity?.navigationHandler?.handleAuthErrorResponse(responseInfo)
        }
    }

    @ReactMethod
    fun dismiss() {
        // The activity is read inside the posted runnable, so whichever activity is current when
        // the main thread runs it is finished, not necessarily the one current at call time.
        val handler = Handler(TheChurchApp.getAppContext()!!.mainLooper)
        handler.post(Runnable {
            Log.e(TAG, "dismiss()")
            val activity = currentActivity
            activity?.finish()
        })
    }

    /**
     * Serializes the map to JSON with Gson and wraps it in brackets: {"type":"x"} becomes
     * [{"type":"x"}], the string form CreateHandler receives. A null action serializes as "null",
     * giving "[null]". Only handlers that are NavigationHandler navigate. Any exception, from
     * parsing or navigation, is swallowed.
     */
    @ReactMethod
    fun dispatchAction(action: ReadableMap?) {
        val handler = Handler(TheChurchApp.getAppContext()!!.mainLooper)
        handler.post(Runnable {
            try {
                val builder = GsonBuilder()
                val gson = builder.create()
                val actionString = gson.toJson(action?.toHashMap())
                val actionArrayString = String.format("[%s]", actionString)
                val actionItem: CommonHandler? = CommonHandler.CreateHandler(actionArrayString)
                if (actionItem is NavigationHandler) {
                    actionItem.navigate(currentActivity)
                }
            } catch (e: Exception) {
                // an action that cannot be handled is ignored
            }
        })
    }

    /**
     * Runs on the calling thread rather than being posted. Links that HttpStatus does not classify
     * as a Sap URI or Sap action URI are dropped without feedback.
     */
    @ReactMethod
    fun dispatchLink(link: String) {
        val uri = Uri.parse(link)
        if (HttpStatus.isSapUri(uri) || HttpStatus.isSapActionUri(uri)) {
            val actionItem: CommonHandler? = CommonHandler.createSapActionItem(uri)
            if (actionItem is NavigationHandler) {
                actionItem.navigate(currentActivity)
            }
        }
    }

    /**
     * Returns the whole Authorization header value, the same lookup authChangedEventReceived uses;
     * the callback gets null when no session or header exists.
     */
    @ReactMethod
    fun getAccessToken(callback: Callback) {
        val instance = ApplicationInstance.getCurrentInstance()
        val authSession = instance.authManager.session
        var authorizationHeader: String? = null
        if (authSession?.headers != null) {
            for (h in authSession.headers!!) {
                if (h.name == "Authorization") {
                    authorizationHeader = h.value
                    break
                }
            }
        }
        callback.invoke(authorizationHeader)
    }

    /**
     * Converts the bar's pixel height to density-independent units by dividing by the real display
     * density, truncating: 168 px at density 3.0 gives 56. The result is 0 when there is no
     * current activity or no bottom_tabbar view.
     */
    @ReactMethod
    fun getBottomBarHeight(callback: Callback) {
        var height = 0
        val activity = currentActivity
        val bottomTabBar = activity?.findViewById<View?>(R.id.bottom_tabbar)
        if (bottomTabBar != null) {
            height = (bottomTabBar.height / DeviceUtils.getRealDisplayMetrics().density).toInt()
        }
        callback.invoke(height)
    }

    /**
     * Sends the headers as a JSON string; if Gson throws, the callback receives null instead, so
     * JS must handle both.
     */
    @ReactMethod
    fun getHeaders(callback: Callback) {
        val headers = HttpStatus.getHeaders()

        try {
            val headersString: String = Gson().toJson(headers)
            callback.invoke(headersString)
        } catch (ex: Exception) {
            callback.invoke(null)
        }
    }

    /**
     * An unknown key, or an item with no state, maps through UNKNOWN to "none".
     */
    @ReactMethod
    fun getMediaDownloadState(key: String?, callback: Callback) {
        val item = PlaylistLibrary.getItem(key)
        val status: PlaylistItem.DownloadState =
            item?.downloadState ?: PlaylistItem.DownloadState.UNKNOWN
        callback.invoke(toStatusString(status))
    }

    @ReactMethod
    fun getPushToken(callback: Callback) {
        callback.invoke(PushUtil.getDeviceToken())
    }

    /**
     * Answers "dark" when ColorUtil reports white as contrasting with the theme palette's primary
     * color, and "light" otherwise.
     */
    @ReactMethod
    fun getTheme(callback: Callback) {
        val instance = ApplicationInstance.getCurrentInstance()
        val theme = instance.displayOptions.getPalette("theme")
        val isLightText = ColorUtil.isContrasting(theme.primaryColor, Color.WHITE)
        callback.invoke(if (isLightText) "dark" else "light")
    }

    /**
     * Reports the theme's actionBarSize attribute rather than the toolbar's measured height;
     * main_toolbar is checked only for existence. The attribute is converted to pixels with the
     * app context's metrics, then divided by the real display density: 56dp at 3.0 gives 168 px,
     * which becomes 56. The result is 0 when the toolbar or attribute is missing.
     */
    @ReactMethod
    fun getTopBarHeight(callback: Callback) {
        var height = 0
        val activity = currentActivity
        val mainToolBar = activity?.findViewById<View?>(R.id.main_toolbar)
        if (mainToolBar != null) {
            val tv = TypedValue()
            if (TheChurchApp.getAppContext()!!.getTheme()
                    .resolveAttribute(android.R.attr.actionBarSize, tv, true)
            ) {
                height = (TypedValue.complexToDimensionPixelSize(
                    tv.data,
                    TheChurchApp.getAppContext()!!.getResources()
                        .getDisplayMetrics()
                ) / DeviceUtils.getRealDisplayMetrics().density).toInt()
            }
        }
        callback.invoke(height)
    }

    @ReactMethod
    fun logEvent(event: String, params: ReadableMap?) {
        val p = if (params == null) null else params.toHashMap()
        AnalyticsTracker.trackEvent(event, p)
    }

    /**
     * Does not start the logout immediately: it adds a LogoutLifecycleCallbacks that fires on the
     * next MainActivity resume. Each broadcast adds another callback.
     */
    fun logoutEventReceived(accessToken: String?) {
        TheChurchApp.getInstance()!!.registerActivityLifecycleCallbacks(LogoutLifecycleCallbacks(accessToken))
    }

    /**
     * Emits the current status alongside the key, which is null if the broadcast had no
     * "downloadKey"; the status comes from the same mapping as getMediaDownloadState.
     */
    fun mediaDownloadEventReceived(intent: Intent) {
        val key = intent.getStringExtra("downloadKey")
        val params = Arguments.createMap()
        val item = PlaylistLibrary.getItem(key)
        val status: PlaylistItem.DownloadState =
            item?.downloadState ?: PlaylistItem.DownloadState.UNKNOWN
        params.putString("status", toStatusString(status))
        params.putString("key", key)
        emitEvent(reactApplicationContext, "DownloadStatusChanged", params)
    }

    /**
     * Posted to the main looper because the session refresh is started from the UI thread.
     */
    @ReactMethod
    fun promptLogin() {
        val handler = Handler(TheChurchApp.getAppContext()!!.mainLooper)
        handler.post(PromptLoginRunnable())
    }

    /**
     * Listens for the "authProviderEvent" action on the local broadcast manager; called only from
     * authFailed.
     */
    protected fun registerAuthReceiver() {
        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()!!)
            .registerReceiver(AUTH_PROVIDER_RECEIVER, IntentFilter("authProviderEvent"))
    }

    @ReactMethod
    fun setAppMenuSwipeEnabled(enabled: Boolean?) {
        // No-op on Android
    }

    @ReactMethod
    fun setCustomStatusBarStyle(style: String) {
        // Only the exact string "dark" gives black text on white; any other value gives white text
        // on black.
        val textColor = if (style == "dark") Color.BLACK else Color.WHITE
        val backColor = if (style == "dark") Color.WHITE else Color.BLACK
        val handler = Handler(TheChurchApp.getAppContext()!!.mainLooper)
        handler.post(Runnable {
            val activity = currentActivity as? BaseActivity
            // Two appliers are needed because each is given one gravity, TOP or BOTTOM; both
            // receive identical colors.
            val topApplier = ThemeApplier.Builder(activity)
            topApplier.setPrimaryColor(backColor)
            topApplier.setPrimaryAccentColor(textColor)
            topApplier.setGravity(Gravity.TOP)
            topApplier.apply()
            val bottomApplier = ThemeApplier.Builder(activity)
            bottomApplier.setPrimaryColor(backColor)
            bottomApplier.setPrimaryAccentColor(textColor)
            bottomApplier.setGravity(Gravity.BOTTOM)
            bottomApplier.apply()
        })
    }

    /**
     * Only an explicit false hides the action bar; null and true both show it. The animated flag
     * is ignored. Nothing happens unless the current activity is a BaseActivity with a support
     * action bar.
     */
    @ReactMethod
    fun setNavigationBarVisibility(visibility: Boolean?, animated: Boolean?) {
        val handler = Handler(TheChurchApp.getAppContext()!!.mainLooper)
        handler.post(Runnable {
            val ba = currentActivity as? BaseActivity
            val bar = ba?.getSupportActionBar()
            if (bar != null) {
                if (visibility == false) {
                    bar.hide()
                } else {
                    bar.show()
                }
            }
        })
    }

    /**
     * Changes both the decor view's layout flag and the window flags. FLAG_FORCE_NOT_FULLSCREEN
     * overrides FLAG_FULLSCREEN, so each branch clears the opposing flag before adding its own.
     * Showing clears LAYOUT_FULLSCREEN and FULLSCREEN and adds FORCE_NOT_FULLSCREEN. Hiding does
     * the reverse. The animated flag is ignored.
     */
    @ReactMethod
    fun setStatusBarVisibility(visibility: Boolean, animated: Boolean?) {
        val handler = Handler(TheChurchApp.getAppContext()!!.mainLooper)
        handler.post(Runnable {
            val ba = currentActivity as? BaseActivity
            val window: Window? = ba?.getWindow()
            val decorView = window?.decorView
            if (decorView != null) {
                var uiOptions = decorView.systemUiVisibility
                uiOptions = if (visibility) {
                    // Clears only the layout-fullscreen bit and leaves the other system UI bits as
                    // they were.
                    uiOptions and View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN.inv()
                } else {
                    uiOptions or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                }
                decorView.systemUiVisibility = uiOptions
            }
            if (visibility) {
                window?.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                window?.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
            } else {
                window?.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
                window?.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            }
        })
    }

    /**
     * Only an explicit false sets GONE, so the bar also stops taking layout space; null and true
     * show it. The animated flag is ignored.
     */
    @ReactMethod
    fun setTabBarVisibility(visibility: Boolean?, animated: Boolean?) {
        val handler = Handler(TheChurchApp.getAppContext()!!.mainLooper)
        handler.post(Runnable {
            val ba = currentActivity as? BaseActivity
            val tabBar: FrameLayout? = ba?.findViewById<BottomNavigationView>(R.id.bottom_tabbar)
            if (tabBar != null) {
                if (visibility == false) {
                    tabBar.setVisibility(View.GONE)
                } else {
                    tabBar.setVisibility(View.VISIBLE)
                }
            }
        })
    }

    /**
     * Acts only when the style is non-null and the current activity is a BlockPageActivity. The
     * style is a JSON form of TopBarStyle; if parsing throws, DEFAULT is applied. Animation runs
     * only when animated is explicitly true.
     */
    @ReactMethod
    fun setTopBarStyle(style: String?, animated: Boolean?) {
        val handler = Handler(TheChurchApp.getAppContext()!!.mainLooper)
        handler.post(Runnable {
            val act = currentActivity
            if (style != null && act is BlockPageActivity) {
                var topBarStyle: TopBarStyle
                topBarStyle = TopBarStyle.DEFAULT
                try {
                    val builder = GsonBuilder()
                    val gson = builder.create()
                    topBarStyle = gson.fromJson<TopBarStyle>(
                        style,
                        TopBarStyle::class.java
                    )
                } catch (e: Exception) {
                    // keep the default style when the JSON cannot be parsed
                }
                act.updateTopBarStyle(topBarStyle, animated == true)
            }
        })
    }

    @ReactMethod
    fun showPopupMessage(message: String) {
        // Uses the application context, so the long toast does not depend on a current activity.
        val handler = Handler(TheChurchApp.getAppContext()!!.mainLooper)
        handler.post(Runnable {
            Toast.makeText(reactApplicationContext, message, Toast.LENGTH_LONG).show()
        })
    }

    /**
     * Only ever calls openDrawer at the start edge, so an already open drawer stays open.
     */
    @ReactMethod
    fun toggleAppMenu() {
        val handler = Handler(TheChurchApp.getAppContext()!!.mainLooper)
        handler.post(Runnable {
            Log.e(TAG, "toggleAppMenu()")
            val activity = currentActivity as? BaseActivity
            val drawer = activity?.findViewById<DrawerLayout?>(R.id.main_drawer_layout)
            drawer?.openDrawer(Gravity.START)
        })
    }

    /**
     * Removes the auth receiver after its first FINISHED broadcast, pairing with
     * registerAuthReceiver in authFailed.
     */
    protected fun unregisterAuthReciever() {
        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()!!)
            .unregisterReceiver(AUTH_PROVIDER_RECEIVER)
    }

    /**
     * The badge update is posted to the main looper through UnreadNumberRunnable.
     */
    @ReactMethod
    fun updateChatTotalUnreadNumber(totalUnreadNumber: Int) {
        val handler = Handler(TheChurchApp.getAppContext()!!.mainLooper)
        handler.post(UnreadNumberRunnable(totalUnreadNumber))
    }

    /**
     * Registers the logout and media receivers when the module is constructed, so they listen
     * whether or not JS ever calls the module; the auth receiver is left to authFailed.
     */
    init {
        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()!!).registerReceiver(LOGOUT_EVENT_RECEIVER, IntentFilter("logout"))
        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()!!).registerReceiver(MEDIA_DOWNLOAD_EVENT_RECEIVER, IntentFilter("mediaDownloadEvent"))
    }

    /**
     * Forwards pause, resume and destroy to the shared delegate, but only for the one host
     * activity; events from other activities are ignored. The delegate holder is shared with
     * startReactActivity.
     */
    private class ReactActivityLifecycleCallbacks(private val hostActivity: Activity, private val delegateRef: Ref.ObjectRef<ReactDelegate?>) : Application.ActivityLifecycleCallbacks {
        public override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        }

        public override fun onActivityDestroyed(activity: Activity) {
            if (hostActivity == activity) {
                delegateRef.element?.onHostDestroy()
                // Clearing the holder releases the delegate, so any later element?. call does
                // nothing.
                delegateRef.element = null
                // Unregisters itself on destroy so the callback does not outlive its host
                // activity.
                TheChurchApp.getInstance()!!.unregisterActivityLifecycleCallbacks(this)
            }
        }

        public override fun onActivityPaused(activity: Activity) {
            if (hostActivity == activity) {
                delegateRef.element?.onHostPause()
            }
        }

        public override fun onActivityResumed(activity: Activity) {
            if (hostActivity == activity) {
                delegateRef.element?.onHostResume()
            }
        }

        public override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        }

        public override fun onActivityStarted(activity: Activity) {
        }

        public override fun onActivityStopped(activity: Activity) {
        }
    }

    /**
     * Sends a queued command once the React context exists, then removes itself. Later context
     * initializations do not resend it.
     */
    private class ModuleCommandInstanceListener internal constructor(private val command: WritableMap, private val instance: ReactInstanceManager) : ReactInstanceManager.ReactInstanceEventListener {
        public override fun onReactContextInitialized(context: ReactContext) {
            ReactPlatformBridge.emitEvent(context, "ModuleCommand", command)
            instance.removeReactInstanceEventListener(this)
        }
    }

    companion object {
        private val TAG = ReactPlatformBridge::class.java.getSimpleName()

        /**
         * Creates a ReactDelegate for the "Common" JS component, with the bundle as its launch
         * options. From LogoutLifecycleCallbacks, that bundle holds accessToken and moduleCommand
         * {name: "logout"}. The app is loaded only if the delegate has no root view yet. The
         * lifecycle callbacks then forward the host activity's resume, pause and destroy to this
         * delegate.
         */
        fun startReactActivity(inActivity: Activity, params: Bundle?) {
            val application = TheChurchApp.getAppContext() as? ReactApplication
            val reactNativeHost = application?.reactNativeHost
            val delegateRef = Ref.ObjectRef<ReactDelegate?>()
            delegateRef.element = ReactDelegate(inActivity, reactNativeHost, "Common", params)
            if (delegateRef.element?.reactRootView == null) {
                delegateRef.element?.loadApp()
            }
            TheChurchApp.getInstance()!!.registerActivityLifecycleCallbacks(
                ReactActivityLifecycleCallbacks(inActivity, delegateRef)
            )
        }

        /**
         * Collapses the download states into three JS strings. DOWNLOAD_PENDING and
         * DOWNLOAD_IN_PROGRESS both give "in_progress", and DOWNLOAD_COMPLETE gives "completed".
         * Every other state, UNKNOWN included, gives "none".
         */
        private fun toStatusString(state: PlaylistItem.DownloadState): String {
            when (state) {
                PlaylistItem.DownloadState.DOWNLOAD_PENDING, PlaylistItem.DownloadState.DOWNLOAD_IN_PROGRESS -> return "in_progress"
                PlaylistItem.DownloadState.DOWNLOAD_COMPLETE -> return "completed"
                else -> return "none"
            }
        }

        /**
         * All native-to-JS events go through here as device events; JS must subscribe to the same
         * event name to receive them.
         */
        private fun emitEvent(context: ReactContext, eventName: String, params: WritableMap) {
            context
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit(eventName, params)
        }

        /**
         * Does nothing for null input; otherwise copies each string pair into a map nested under
         * "moduleCommand", so {"name":"logout"} becomes {moduleCommand: {name: "logout"}}. If no
         * React context exists yet, a one-shot listener is added before context creation is
         * started in the background, so the command is emitted once the context is ready.
         * Otherwise it is emitted immediately.
         */
        fun sendModuleCommand(params: HashMap<String, String>?) {
            if (params == null) {
                return
            }
            val command = Arguments.createMap()
            for (key in params.keys) {
                command.putString(key, params[key])
            }
            val eventParams = Arguments.createMap()
            eventParams.putMap("moduleCommand", command)
            val instanceManager =
                (TheChurchApp.getAppContext() as TheChurchApp).getReactNativeHost()
                    .reactInstanceManager
            val reactContext = instanceManager.currentReactContext
            if (reactContext == null) {
                instanceManager.addReactInstanceEventListener(ModuleCommandInstanceListener(eventParams, instanceManager))
                instanceManager.createReactContextInBackground()
            } else {
                emitEvent(reactContext, "ModuleCommand", eventParams)
            }
        }
    }
}
