package com.lanmetra.thechurchapp.handlers.common

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.facebook.react.ReactApplication
import com.facebook.react.ReactDelegate
import com.facebook.react.ReactNativeHost
import com.lanmetra.thechurchapp.onenewman.R

/**
 * Shim for a [HandlerFragment] with React Native as the root view.
 */
abstract class ReactNativeHandlerFragment : HandlerFragment {
    /**
     * RN root view manager.
     */
    private var mReactDelegate: ReactDelegate? = null

    constructor()

    @SuppressLint("ValidFragment")
    constructor(handler: NavigationHandler) : super(handler)

    /**
     * The React Native main component used for this fragment. This corresponds to the main
     * component in the registered `reactNativeHost`
     *
     * @return The React Native main component name.
     */
    abstract val reactMainComponentName: String

    /**
     * The React Native host, taken from the activity's [ReactApplication].
     *
     * @return The React Native host.
     */
    protected val reactNativeHost: ReactNativeHost
        get() = (activity?.application as ReactApplication)
                .reactNativeHost

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (mReactDelegate != null) {
            mReactDelegate!!.onActivityResult(requestCode, resultCode, data, true)
        }
    }

    /**
     * The delegate gets the back press first; only when no delegate exists does the base handling
     * run.
     */
    override fun onBackKeyPressed(): Boolean {
        return mReactDelegate?.onBackPressed() ?: super.onBackKeyPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Only a ReactNativeHandler carries props; any other handler starts the component with
        // null props.
        val props = if (handler is ReactNativeHandler)
            (handler as ReactNativeHandler).props
        else
            null
        // The delegate is built once per fragment creation and released in onDestroy, so each view
        // reuses it across view recreation.
        mReactDelegate = ReactDelegate(
                activity,
                this.reactNativeHost,
                reactMainComponentName,
                props)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Load the app when no root view exists yet.
        if (mReactDelegate?.reactRootView == null) {
            mReactDelegate?.loadApp()
        }

        return mReactDelegate?.reactRootView
    }

    override fun onDestroy() {
        super.onDestroy()
        // The delegate is released after the base destroy and then nulled, so later lifecycle
        // calls become no-ops.
        mReactDelegate?.onHostDestroy()
        mReactDelegate = null
    }

    override fun onPause() {
        super.onPause()
        mReactDelegate?.onHostPause()
    }

    override fun onResume() {
        super.onResume()
        mReactDelegate?.onHostResume()
    }

    fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        // A null event is passed on with key code zero.
        return mReactDelegate != null && mReactDelegate?.shouldShowDevMenuOrReload(event?.keyCode ?: 0, event) ?: false
    }

    override fun getLayoutResourceId(): Int {
        return R.layout.react_container
    }
}
