/*
 * Waits for the next resume of a MainActivity and then launches the React "logout" command through
 * ReactPlatformBridge.startReactActivity. The launch bundle carries the access token (possibly
 * null) and a nested moduleCommand bundle with name "logout". After the first such launch the
 * callback unregisters itself, so it fires once. Every other lifecycle event is ignored.
 */
package com.lanmetra.thechurchapp

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Starts the React logout command once MainActivity is resumed.
 */
internal class LogoutLifecycleCallbacks(
    private val accessToken: String?
) : Application.ActivityLifecycleCallbacks {
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    }

    override fun onActivityDestroyed(activity: Activity) {
    }

    override fun onActivityPaused(activity: Activity) {
    }

    override fun onActivityResumed(activity: Activity) {
        // Resumes of any other activity are ignored, so the command waits until a MainActivity
        // comes to the foreground.
        if (activity is MainActivity) {
            val params = Bundle()
            params.putString("accessToken", accessToken)
            val moduleCommand = Bundle()
            moduleCommand.putString("name", "logout")
            params.putBundle("moduleCommand", moduleCommand)

            ReactPlatformBridge.startReactActivity(activity, params)
            // Only run once.
            TheChurchApp.getInstance().unregisterActivityLifecycleCallbacks(
                this
            )
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityStarted(activity: Activity) {
    }

    override fun onActivityStopped(activity: Activity) {
    }

}
