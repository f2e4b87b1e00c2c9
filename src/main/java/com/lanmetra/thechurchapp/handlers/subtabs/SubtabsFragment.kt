/*
 * Shows a SubtabsHandler's tabs through a SubtabsPagerAdapter. onCreateView restores the saved tab
 * index and creates a new adapter. initializeContent then pushes the handler's tabs and that index
 * into the adapter, but only while the fragment is started and its state has not been saved. The
 * current index is written to the saved state under "selected_index", so it survives recreation.
 */
package com.lanmetra.thechurchapp.handlers.subtabs

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.lanmetra.thechurchapp.ErrorFragment
import com.lanmetra.thechurchapp.FragmentTabAdapter
import com.lanmetra.thechurchapp.SubtabsPagerAdapter
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler
import com.lanmetra.thechurchapp.onenewman.R
import com.lanmetra.util.ApplicationInstance
import com.lanmetra.util.ColorUtil

/**
 * The fragment for a [SubtabsHandler].
 */
open class SubtabsFragment : HandlerFragment {
    /**
     * The adapter containing tabs.
     */
    protected var adapter: FragmentTabAdapter? = null

    private var errorFragment: ErrorFragment? = null

    /**
     * Set to true in onCreateView and at the start of initializeContent. It becomes false again
     * only when initializeContent finishes.
     */
    private var initializing: Boolean = false

    /**
     * True only from onStart until onStop or onSaveInstanceState, whichever comes first. Outside
     * that window, initializeContent returns without doing anything.
     */
    private var isReadyForContent: Boolean = false

    /**
     * The selected index.
     */
    private var selectedIndex: Int = 0

    /**
     * Default constructor.
     */
    constructor()

    /**
     * Constructor for a supplied handler.
     *
     * @param handler The parent handler.
     */
    @SuppressLint("ValidFragment")
    constructor(handler: NavigationHandler) : super(handler)

    override fun getLayoutResourceId(): Int {
        return R.layout.fragment_subtabs
    }

    override fun initializeContent() {
        if (!isReadyForContent) {
            return
        }

        initializing = true

        val handler = handler
        if (handler != null) {
            // The handler must be a SubtabsHandler. If the adapter does not exist yet, no tabs are
            // set, but showContent still runs.
            val tabs = (handler as SubtabsHandler).tabs
            adapter?.setTabItems(tabs, selectedIndex)
        }

        showContent()

        initializing = false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        initializing = true
        if (savedInstanceState != null) {
            // Reads back the index that onSaveInstanceState stored under the same key.
            selectedIndex = savedInstanceState.getInt("selected_index")
        }

        val view = super.onCreateView(inflater, container, savedInstanceState)

        setBackgroundColor(ColorUtil.parseColor(ApplicationInstance.getThemePalette().primary))

        adapter = SubtabsPagerAdapter(this)

        return view
    }

    override fun onDestroyView() {
        val activity = activity
        // During a configuration change, the adapter and its tabs are kept. Otherwise the tabs are
        // released and the adapter is dropped.
        if (activity != null && !activity.isChangingConfigurations) {
            adapter?.releaseTabs()
            adapter = null
        }

        errorFragment = null

        super.onDestroyView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // With no adapter, the saved index falls back to 0.
        selectedIndex = adapter?.currentIndex?:0
        outState.putInt("selected_index", selectedIndex)

        isReadyForContent = false
    }

    override fun onStart() {
        // The flag is set before super.onStart, so it is already true while the base class starts.
        isReadyForContent = true
        super.onStart()
    }

    override fun onStop() {
        isReadyForContent = false
        super.onStop()
    }

    override fun supportsConnectionBar(): Boolean {
        val handler = handler
        // The connection bar appears only when the handler has no content and the base class also
        // allows the bar.
        if (handler != null && !(handler as SubtabsHandler).hasContent() && super.supportsConnectionBar()) {
            return true
        }

        return false
    }

    override fun suppressesMainToolbarElevation(): Boolean {
        return true
    }
}
