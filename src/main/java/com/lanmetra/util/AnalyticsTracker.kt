/*
 * Sends analytics to Firebase Analytics through two entry points, and both do nothing unless
 * ServiceRegistry.instance.isEnabled is true. trackEvent merges the caller's parameters with the
 * session id and active app key, then passes them to sendEvent, which converts them into a Bundle.
 * logUserProperties records device and app metadata from buildDefaultParams as user properties,
 * and events never carry those defaults.
 */
package com.lanmetra.util

import android.os.Build
import android.os.Bundle
import com.lanmetra.thechurchapp.TheChurchApp
import com.lanmetra.thechurchapp.api.FeedClient
import java.util.Locale

object AnalyticsTracker {

    /**
     * Values can be null here, e.g. the root app key when getRootInstance returns null.
     */
    private fun buildDefaultParams(): HashMap<String, String?> {
        val params = HashMap<String, String?>()

        params["root_appkey"] = ApplicationInstance.getRootInstance()?.appKey
        params["app_version"] = "5.6.0"
        params["device_language"] = Locale.getDefault().toString()
        params["device_model"] = Build.MODEL
        params["device_os"] = "Android"
        params["device_os_version"] = Build.VERSION.RELEASE
        params["device_resolution"] = DeviceUtils.getScreenSizeString()
        params["device_timezone_offset"] = DeviceUtils.getTimezoneOffsetCode()
        params["device_type"] = DeviceUtils.getDeviceType()
        params["user_install_id"] = AppUtil.getUserInstallId()

        // The debug key is added only while the dispatched flag is set, so when present its value
        // is always "1"; otherwise the key is absent.
        val isUtilityMode = FeedClient.getDispatchedFlag()
        if (isUtilityMode) {
            params["app_debug_apputility"] = if (isUtilityMode) "1" else "0"
        }

        return params
    }

    /**
     * Only String, Boolean, Int and Float values reach the Bundle; values of any other type, such
     * as Long or Double, are dropped without notice.
     */
    private fun sendEvent(event: String, params: HashMap<String, Any>) {
        val bundle = Bundle()
        for ((key, value) in params) {
            if (value is String) {
                // Strings are cut to their first 100 characters, e.g. a 150-character value keeps
                // characters 0 to 99; shorter values pass unchanged.
                val maxLength = Math.min(100, value.length)
                bundle.putString(key, value.substring(0, maxLength))
            } else if (value is Boolean) {
                bundle.putBoolean(key, value)
            } else if (value is Int) {
                bundle.putInt(key, value)
            } else if (value is Float) {
                bundle.putFloat(key, value)
            }

        }

        TheChurchApp.getFirebaseAnalytics().logEvent(event, bundle)
    }

    fun logUserProperties() {
        if (!ServiceRegistry.instance.isEnabled) {
            return
        }

        val params = buildDefaultParams()

        val firebaseAnalytics = TheChurchApp.getFirebaseAnalytics()
        for ((key, value) in params) {
            firebaseAnalytics.setUserProperty(key, value)
        }
    }

    fun trackEvent(event: String, params: HashMap<String, Any>?) {
        if (!ServiceRegistry.instance.isEnabled) {
            return
        }

        // Copying into a new map leaves the caller's map unmodified.
        val eventParams = HashMap<String, Any>()

        if (params != null) {
            eventParams.putAll(params)
        }

        // These keys are written after the caller's values, so they override any caller-supplied
        // session_id or active_appkey; a missing current instance yields empty strings.
        val sessionId = ApplicationInstance.getCurrentInstance()?.sessionId ?: ""
        eventParams["session_id"] = sessionId

        val appKey = ApplicationInstance.getCurrentInstance()?.appKey ?: ""
        eventParams["active_appkey"] = appKey

        sendEvent(event, eventParams)
    }
}
