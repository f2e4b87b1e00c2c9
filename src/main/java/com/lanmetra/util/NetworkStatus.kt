/*
 * Tracks connectivity as Online, Limited or Offline from two flags and shows a matching connection
 * bar on the current app instance. register creates a NetworkCallbackImpl, seeds the enabled flag
 * from StorageUtil and listens for networks with internet capability. onAvailable and onLost set
 * the enabled flag and recompute the state, and onLost also re-registers the callback.
 * setNetworkConnected feeds the second flag from outside. Each state change cancels any pending
 * update and schedules showConnectionBar two seconds later on the main looper.
 */
package com.lanmetra.util

import android.annotation.TargetApi
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.lanmetra.thechurchapp.TheChurchApp
import com.lanmetra.thechurchapp.api.AsyncDataUploader

object NetworkStatus {

    /**
     * Starts as Online, so a first computed Online state schedules nothing.
     */
    private var state = ConnectionState.Online
    private val handler = Handler(Looper.getMainLooper())
    private val statusRunnable = StatusUpdateRunnable
    private var networkConnected = true
    private var enabled = true

    /**
     * Non-null only between register and unregister, so each register after unregister creates a
     * fresh callback.
     */
    private var networkCallback: Any? = null

    private object StatusUpdateRunnable : Runnable {
        override fun run() {
            showConnectionBar()
        }
    }

    private fun showConnectionBar() {
        val instance = ServiceRegistry.instance.appStack.currentInstance

        when (state) {
            ConnectionState.Online -> {
                val structure = instance.structure
                // A structure without content restarts the app, and queued uploads are still
                // transmitted afterwards.
                if (structure != null && !structure.hasContent()) {
                    TheChurchApp.restartApp(TheChurchApp.getAppContext())
                }

                AsyncDataUploader.transmitQueuedItems()

                instance.showConnectionBar(false, false, false, "Online")
            }

            ConnectionState.Offline -> instance.showConnectionBar(true, false, false, "Offline")

            ConnectionState.Limited -> instance.showConnectionBar(true, true, true, "Trying to connect...")
        }
    }

    private fun updateState() {
        // enabled and connected gives Online, enabled but not connected gives Limited, and not
        // enabled gives Offline whatever networkConnected holds.
        val newState = if (enabled && networkConnected) {
            ConnectionState.Online
        } else if (enabled && !networkConnected) {
            ConnectionState.Limited
        } else {
            ConnectionState.Offline
        }

        // Only a change reschedules, and a new change resets the delay; e.g. Online to Offline and
        // back within 2000 ms shows just the Online bar, 2000 ms after the last change.
        if (newState != state) {
            state = newState
            handler.removeCallbacks(statusRunnable)
            handler.postDelayed(statusRunnable, 2000)
        }
    }

    fun setNetworkConnected(isConnected: Boolean) {
        networkConnected = isConnected
        updateState()
    }

    /**
     * The state is not recomputed here; the callback methods call updateState right after.
     */
    fun setEnabled(isEnabled: Boolean) {
        enabled = isEnabled
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    class NetworkCallbackImpl : ConnectivityManager.NetworkCallback() {

        private object ConnectionRefreshRunnable : Runnable {
            override fun run() {
                // Runs only while some activity is current, and swaps the registered callback for
                // a new one.
                if (TheChurchApp.getCurrentActivity() != null) {
                    unregister()
                    register()
                }
            }
        }

        override fun onAvailable(network: Network) {
            setEnabled(true)
            updateState()
        }

        override fun onLost(network: Network) {
            setEnabled(false)
            updateState()
            // Re-register the callback from the main thread.
            Handler(Looper.getMainLooper()).post(ConnectionRefreshRunnable)
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    fun register() {
        // Below API 21 nothing is registered and the state stays as it was.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return
        }

        if (networkCallback == null) {
            networkCallback = NetworkCallbackImpl()
        }

        // Seeding enabled here lets the state reflect current availability before the first
        // callback arrives.
        enabled = StorageUtil.isNetworkAvailable()

        updateState()

        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
            .build()

        val appContext = TheChurchApp.getAppContext()
        val manager = appContext.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        manager.registerNetworkCallback(request, networkCallback as ConnectivityManager.NetworkCallback)
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    fun unregister() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return
        }

        // Calling this with nothing registered does nothing.
        if (networkCallback == null) {
            return
        }

        val appContext = TheChurchApp.getAppContext()
        val manager = appContext.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        manager.unregisterNetworkCallback(networkCallback as ConnectivityManager.NetworkCallback)
        networkCallback = null
    }
}
