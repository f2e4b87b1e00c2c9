/*
 * Displays the React Native component named "Chat" inside a handler fragment. The fragment adds no
 * menu items and turns off the kebab menu. When it is hosted by a ChatActivity, it restyles the
 * top bar with a white primary colour, a black accent, top gravity and no palette.
 */
package com.lanmetra.thechurchapp.handlers.chat

import android.annotation.SuppressLint
import android.graphics.Color
import android.view.Gravity
import android.view.Menu
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler
import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandlerFragment
import com.lanmetra.util.ThemeApplier

class ChatFragment : ReactNativeHandlerFragment {
    private var chatHandler: ChatHandler? = null

    /**
     * Constructor.
     */
    constructor()

    /**
     * Constructor with a handler.
     *
     * @param handler The handler.
     */
    @SuppressLint("ValidFragment")
    constructor(handler: NavigationHandler) : super(handler) {
        // The handler passed in must be a ChatHandler, or this cast throws.
        chatHandler = this.handler as ChatHandler
    }

    override fun addMenuItems(menu: Menu) {
        /** Do nothing. */
    }

    override val reactMainComponentName: String
        get() {
            return "Chat"
        }

    override fun getThemeBuilderForTopBar(): ThemeApplier.Builder {
        // In any other activity, the top bar keeps the base fragment's theme unchanged.
        if (activity !is ChatActivity) {
            return super.getThemeBuilderForTopBar()
        }

        val builder = super.getThemeBuilderForTopBar()
        builder.setPaletteName(null)
        builder.setPrimaryColor(Color.WHITE)
        builder.setPrimaryAccentColor(Color.BLACK)
        builder.setGravity(Gravity.TOP)

        return builder
    }

    override fun supportsKebabMenu(): Boolean {
        return false
    }
}
