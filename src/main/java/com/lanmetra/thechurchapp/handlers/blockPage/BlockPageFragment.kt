/*
 * Hosts a React Native screen registered as "BlockPage" and paints it in the theme's primary
 * color. Outside MainActivity, its top bar follows the handler's topBarStyle.
 * getThemeBuilderForTopBar chooses the builder, and updateTopBar applies it to the main toolbar.
 * onResume calls updateTopBar whenever the style is anything other than DEFAULT.
 */
package com.lanmetra.thechurchapp.handlers.blockPage

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.lanmetra.thechurchapp.MainActivity
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler
import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandlerFragment
import com.lanmetra.thechurchapp.handlers.common.TopBarStyle
import com.lanmetra.thechurchapp.onenewman.R
import com.lanmetra.util.ApplicationInstance
import com.lanmetra.util.ColorUtil
import com.lanmetra.util.ThemeApplier

class BlockPageFragment : ReactNativeHandlerFragment {
    /**
     * This stays null when the no-argument constructor is used, and in that case the inherited
     * top-bar builder is used.
     */
    private var blockPageHandler: BlockPageHandler? = null

    @SuppressLint("ValidFragment")
    constructor(handler: NavigationHandler) : super(handler) {
        // The cast throws if the handler passed in is not a BlockPageHandler.
        blockPageHandler = this.handler as BlockPageHandler
    }

    constructor() : super() {}

    override val reactMainComponentName: String
        get() {
            return "BlockPage"
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        if (view != null) {
            // Colors the root view behind the React content with the palette's parsed primary
            // value.
            view.setBackgroundColor(ColorUtil.parseColor(ApplicationInstance.getThemePalette().primary))
        }
        return view
    }

    override fun getThemeBuilderForTopBar(): ThemeApplier.Builder {
        // Inside MainActivity the page keeps the standard top bar, whatever its handler asks for.
        if (activity is MainActivity) {
            return super.getThemeBuilderForTopBar()
        }
        if ((blockPageHandler?.topBarStyle == null)) {
            return super.getThemeBuilderForTopBar()
        }

        return when (blockPageHandler?.topBarStyle) {
            TopBarStyle.TRANSPARENT -> {
                // TRANSPARENT starts from the inherited builder, drops the palette name and sets a
                // see-through bar with white accents.
                val builder = super.getThemeBuilderForTopBar()
                builder.setPaletteName(null)
                builder.setPrimaryColor(Color.TRANSPARENT)
                builder.setPrimaryAccentColor(Color.WHITE)
                builder
            }
            else -> {
                super.getThemeBuilderForTopBar()
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // A null handler or null style also differs from DEFAULT, so the bar is reapplied in that
        // case too, using the inherited builder.
        if (blockPageHandler?.topBarStyle != TopBarStyle.DEFAULT) {
            updateTopBar(false)
        }
    }

    fun updateTopBar(animated: Boolean) {
        val builder = getThemeBuilderForTopBar()
        // If the activity is gone, the target is null.
        builder.setTarget(activity?.findViewById(R.id.main_toolbar))
        builder.setAnimated(animated)
        builder.apply()
    }
}
