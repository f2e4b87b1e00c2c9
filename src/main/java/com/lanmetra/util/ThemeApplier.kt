/*
 * Colors Android bars, menus and toolbars from a ColorPalette. The nested Builder collects a
 * target, window, gravity and a palette source. Its apply() fills a fresh ThemeApplier's fields
 * and calls applyTheme. applyTheme picks one styling method by the target's runtime type, then
 * recolors the window and system bars when gravity is nonzero. The toolbar and app bar paths share
 * applyToolbarDetails, which, like the action mode path, ends in applyMenu; every method reads
 * palette and the other fields, which must be set before applyTheme runs.
 */
package com.lanmetra.util

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import androidx.appcompat.view.ActionMode
import androidx.appcompat.widget.ActionBarContextView
import androidx.appcompat.widget.Toolbar
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.MenuItemCompat
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.lanmetra.thechurchapp.onenewman.R
import com.lanmetra.thechurchapp.BaseActivity
import com.lanmetra.thechurchapp.dataObjects.ColorPalette
import com.lanmetra.util.cast.TintableMediaRouteActionProvider
import com.lanmetra.widgets.DrawableIconWithBadge
import com.lanmetra.widgets.FadingTextView

class ThemeApplier {

    /**
     * Used to find the top_bar_background view through BaseActivity, to reach an ImageHolder for
     * header images, and to set the Activity's recents task description.
     */
    var context: Context? = null
    var target: Any? = null
    var palette: ColorPalette? = null
    /**
     * Only read by the toolbar path, where it turns the top bar background change into a fade.
     */
    var animated: Boolean = false
    var window: Window? = null
    /**
     * Zero skips all window and system bar work. Gravity.TOP drives the status bar, toolbar
     * background placement and header images; Gravity.BOTTOM drives the navigation bar.
     */
    var gravity: Int = 0

    private fun applyTheme() {
        // With no palette nothing is styled at all, including window colors.
        if (this.palette == null) return

        // The first matching type wins. A target of any other type, or null, is left untouched,
        // but the window step below still runs.
        when {
            target is ActionMode -> applyActionMode(target as ActionMode)
            target is AppBarLayout -> applyAppBarLayout(target as AppBarLayout)
            target is BottomNavigationView -> applyBottomNavigation(target as BottomNavigationView)
            target is Menu -> applyMenu(target as Menu)
            target is Toolbar -> applyToolbar(target as Toolbar)
        }

        // Runs after target styling, so the window is recolored even when the target matched no
        // branch.
        if (gravity != 0) {
            applyWindowColors()
        }
    }

    private fun applyActionMode(actionMode: ActionMode) {
        val palette = this.palette
        val window = this.window

        // A missing window aborts the whole action mode path, so even its menu stays untinted.
        if (palette == null || window == null) return

        val primaryColor = palette.primaryColor
        val primaryAccentColor = palette.primaryAccentColor

        // Menu
        applyMenu(actionMode.menu)

        // Title
        val title = actionMode.customView
        // Only a FadingTextView custom view gets the accent; any other custom view is left as is.
        if (title is FadingTextView)
            title.setForegroundColor(primaryAccentColor)

        // Action bar
        val viewGroup = window.decorView.findViewById<ActionBarContextView?>(R.id.action_mode_bar)
        // The context bar is looked up on the window's decor view by id rather than through the
        // ActionMode, so it may be absent and is then skipped.
        viewGroup?.let {
            it.setBackgroundColor(primaryColor)

            // The "X"
            val closeButton = it.findViewById<ImageView>(R.id.action_mode_close_button)
            closeButton?.let {
                it.drawable?.apply {
                    // mutate() gives this drawable its own state, so the tint does not spread to
                    // other users of the same resource.
                    val newDrawable = mutate().also {
                        DrawableCompat.setTint(it, primaryAccentColor)
                    }
                    closeButton.setImageDrawable(newDrawable)
                }
            }
        }
    }

    private fun applyMenu(menu: Menu) {

        val palette = this.palette ?: return

        // Menu icons and the route button are tinted with the accent, not the primary.
        val primaryAccentColor = palette.primaryAccentColor

        // Every item in the menu is visited, whether visible or not.
        for (i in 0 until menu.size()) {
            val menuItem: MenuItem = menu.getItem(i)

            // Change the menu icon colors
            menuItem.icon?.let { icon ->
                if (icon is DrawableIconWithBadge) {
                    // Badge icons take both colors to draw themselves. The tint list set just
                    // below is still applied to them as well.
                    icon.setAccentColor(palette.primaryAccentColor)
                    icon.setPrimaryColor(palette.primaryColor)
                }

            }

            // Icon Color
            MenuItemCompat.setIconTintList(menuItem, ColorStateList.valueOf(primaryAccentColor))

            // Route button color
            val actionProvider = MenuItemCompat.getActionProvider(menuItem)

            if (actionProvider is TintableMediaRouteActionProvider) {
                actionProvider.setForegroundColor(primaryAccentColor)
            }
        }
    }

    private fun applyToolbar(toolbar: Toolbar) {
        val palette = this.palette ?: return

        val primaryColor = palette.primaryColor

        // Background
        val baseActivity: BaseActivity?
        var topBarBackground: View? = null

        // A context that is not a BaseActivity has no top bar background, so the toolbar itself
        // always gets the solid color.
        baseActivity = context as? BaseActivity

        if (baseActivity != null) {
            topBarBackground = baseActivity.findViewById<View>(com.lanmetra.thechurchapp.onenewman.R.id.top_bar_background)
        }

        // When a separate background view exists at the top, the toolbar goes transparent and that
        // view carries the primary color instead.
        if (gravity == Gravity.TOP && topBarBackground != null) {
            toolbar.setBackgroundColor(Color.TRANSPARENT)

            if (animated) {
                // The fade starts from the view's current ColorDrawable color, or transparent
                // otherwise. For example, it moves from transparent to the primary color over 300
                // ms, with ArgbEvaluator blending each channel, alpha included.
                val currColor = (topBarBackground.background as? ColorDrawable)?.color ?: Color.TRANSPARENT
                val colorAnim = ValueAnimator.ofObject(ArgbEvaluator(), currColor, primaryColor)
                colorAnim.duration = 300
                colorAnim.addUpdateListener { animator -> topBarBackground.setBackgroundColor(animator.animatedValue as Int) }
                colorAnim.start()

            } else {
                topBarBackground.setBackgroundColor(primaryColor)
            }

        } else {
            toolbar.setBackgroundColor(primaryColor)
        }

        // Title, menu, overflow and header tints are applied whichever background branch ran.
        applyToolbarDetails(toolbar)
    }

    private fun applyAppBarLayout(appBarLayout: AppBarLayout) {
        val palette = this.palette ?: return

        val primaryColor = palette.primaryColor

        // Collapsing toolbar colors
        val collapsingToolbarLayout = appBarLayout.findViewById<CollapsingToolbarLayout>(com.lanmetra.thechurchapp.onenewman.R.id.collapsing_toolbar)

        // A transparent primary removes the collapsed scrim entirely instead of setting an
        // invisible one.
        if (primaryColor != Color.TRANSPARENT) {
            collapsingToolbarLayout.setContentScrimColor(primaryColor)
        } else {
            collapsingToolbarLayout.contentScrim = null
        }

        // App bar
        appBarLayout.setBackgroundColor(primaryColor)

        // Toolbar
        val toolbar = appBarLayout.findViewById<Toolbar?>(com.lanmetra.thechurchapp.onenewman.R.id.toolbar)
        // The toolbar inside the app bar is optional; without it only the background and scrim
        // change.
        if (toolbar != null) {
            applyToolbarDetails(toolbar)
        }
    }

    private fun applyBottomNavigation(bottomNavigation: BottomNavigationView) {
        val palette = this.palette ?: return

        val primaryColor = palette.primaryColor
        val primaryAccentColor = palette.primaryAccentColor
        val secondaryAccentColor = palette.secondaryAccentColor

        // Checked and unchecked colors
        val colorList = ColorStateList(
                arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf(-android.R.attr.state_checked)),
                intArrayOf(primaryAccentColor, secondaryAccentColor))

        // Icon & text colors
        bottomNavigation.itemIconTintList = colorList
        // Icons and labels share the same list, so they always switch color together.
        bottomNavigation.itemTextColor = colorList

        // Background
        bottomNavigation.setBackgroundColor(primaryColor)
    }

    private fun applyWindowColors() {

        val palette = this.palette
        val window = this.window

        // Both palette and window are needed; a context that is not an Activity and no explicit
        // window means no window changes.
        if (palette == null || window == null) return

        val primaryColor = palette.primaryColor

        // Differentiate between light and dark colors
        val isDark = ColorUtil.isDark(primaryColor, -1)

        if (gravity == Gravity.TOP) {

            // Light status bar icons need API 23, so older versions only get a window background.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                // Status bar
                val systemUiVisibility = window.decorView.systemUiVisibility
                // Dark icons are requested when the primary is light and not transparent. For
                // example, a light primary sets the flag, while a dark or transparent primary
                // clears it.
                window.decorView.systemUiVisibility =
                    if (!isDark && primaryColor != Color.TRANSPARENT) systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    else systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
                // When the activity has its own top bar background view, the status bar stays
                // transparent, as in applyToolbar, where that view carries the color.
                if ((context as? BaseActivity)?.findViewById<View>(com.lanmetra.thechurchapp.onenewman.R.id.top_bar_background) != null) {
                    window.statusBarColor = Color.TRANSPARENT
                } else {
                    window.statusBarColor = primaryColor
                }
                // The status bar color only takes effect when the translucent flag is cleared and
                // the window draws the system bar backgrounds.
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)

                // Window background
                window.setBackgroundDrawable(if (primaryColor != Color.TRANSPARENT) ColorDrawable(Color.WHITE) else null)

            } else {
                window.setBackgroundDrawable(if (primaryColor != Color.TRANSPARENT) ColorDrawable(primaryColor) else null)
            }

           // Recents activity
            when {
                context is Activity -> {
                           val title = "Example Church"

                    val description = when {
                        // API 28 and up takes an icon resource id, where 0 means none. API 21 to
                        // 27 takes a null bitmap. Below that, the method returns without setting a
                        // description.
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ->
                            // Add the primary color for the recents page
                            ActivityManager.TaskDescription(title, 0, primaryColor)
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ->
                            ActivityManager.TaskDescription(title, null, primaryColor)
                        else -> return
                    }

                    (context as Activity).setTaskDescription(description)
                }
            }
        } else if (gravity == Gravity.BOTTOM && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Navigation bar
            window.navigationBarColor = primaryColor
            val systemUiVisibility = window.decorView.systemUiVisibility
            // This is the reverse test of the status bar: a dark primary clears the light-icon
            // flag and anything else sets it, with no special case for transparent.
            window.decorView.systemUiVisibility =
                if (isDark) systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR.inv()
                else systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        }
    }

    /**
     * Applies a palette to all of the specifics for a toolbar.
     */
    private fun applyToolbarDetails(toolbar: Toolbar) {

        val palette = this.palette ?: return
        val primaryAccentColor = palette.primaryAccentColor

        val title = toolbar.findViewById<FadingTextView?>(com.lanmetra.thechurchapp.onenewman.R.id.actionbar_title)
        if (title != null) {
            title.setForegroundColor(primaryAccentColor)
        }

        val menu = toolbar.menu
        if (menu != null) {
            applyMenu(menu)
        }

        var overflowIcon = toolbar.overflowIcon
        if (overflowIcon != null) {
            // The tinted overflow icon is set back so the toolbar shows the mutated copy.
            overflowIcon = overflowIcon.mutate()
            DrawableCompat.setTint(overflowIcon, primaryAccentColor)
            toolbar.overflowIcon = overflowIcon
        }

        // Gravities other than TOP skip header image tinting.
        when (gravity) {
            Gravity.TOP -> {
                // Header images are re-tinted only for top gravity, and only when the context
                // implements ImageHolder.
                val imageHolder = context as? ImageHolder
                imageHolder?.let {
                    // The image source's color is changed in place and then handed back, so the
                    // holder can refresh with it.
                    it.getImageSource()?.let { arrow ->
                        arrow.color = primaryAccentColor
                        imageHolder.setImageSource(arrow)
                    }

                    imageHolder.getDrawable()?.let { newDrawable ->
                        val mutDrawable = newDrawable.mutate()

                        DrawableCompat.setTint(mutDrawable, primaryAccentColor)

                        // The mutated, tinted drawable replaces the holder's original.
                        imageHolder.setDrawable(mutDrawable)
                    }
                }
            }
        }
    }

    class Builder(private var context: Context?) {
        private var gravity: Int = 0
        /**
         * The two raw colors are used only when neither a palette nor a palette name is given, and
         * only when both are set.
         */
        private var primaryColor: Int? = null
        private var primaryAccentColor: Int? = null
        private var target: Any? = null
        private var animated: Boolean = false
        private var window: Window? = null
        private var palette: ColorPalette? = null
        private var paletteName: String? = null

        fun setGravity(gravity: Int): Builder {
            this.gravity = gravity
            return this
        }

        fun setPrimaryColor(primaryColor: Int): Builder {
            this.primaryColor = primaryColor
            return this
        }

        fun setPrimaryAccentColor(primaryAccentColor: Int): Builder {
            this.primaryAccentColor = primaryAccentColor
            return this
        }

        fun setTarget(target: Any?): Builder {
            this.target = target
            return this
        }

        fun setAnimated(animated: Boolean): Builder {
            this.animated = animated
            return this
        }

        fun setWindow(window: Window?): Builder {
            this.window = window
            return this
        }

        fun setPalette(palette: ColorPalette?): Builder {
            this.palette = palette
            return this
        }

        fun setPaletteName(paletteName: String?): Builder {
            this.paletteName = paletteName
            return this
        }

        private fun resolvePalette(): ColorPalette? {
            // Without a name there is nothing to look up, so the result is null.
            if (paletteName == null) return null

            // The instance linked to the Activity is preferred, with the theming instance as the
            // fallback. If neither exists, the result is null.
            val instance = (context as? Activity)?.run { AppUtil.getAssociatedInstance(this) }
                    ?: ApplicationInstance.getInstanceForTheming() ?: return null

            // The palettes are ensured and validated before the lookup. The return inside apply
            // leaves the whole method with getPalette's result, so the null below is only reached
            // when displayOptions is null.
            instance.displayOptions?.apply {

                ensureColorPalettes()
                validate()

                return getPalette(paletteName)
            }

            return null
        }

        private fun resolveWindow(): Window? {
            // An explicitly set window wins over the Activity's own window.
            if (window != null) return window

            if (context is Activity)
                return (context as Activity).window

            return null
        }

        /**
         * Applies to the [setTarget] that was provided.
         */
        fun apply() {
            val applier = ThemeApplier()
            applier.animated = this.animated
            applier.context = this.context
            applier.target = this.target
            applier.gravity = this.gravity

            applier.window = resolveWindow()

            // An explicit palette comes first, then a name, then the raw color pair. A name that
            // resolves to null leaves the palette null, so applyTheme does nothing; it does not
            // fall back to the colors.
            if (this.palette != null) {
                applier.palette = this.palette
            } else if (this.paletteName != null) {
                applier.palette = resolvePalette()
            } else if (this.primaryColor != null && this.primaryAccentColor != null) {
                // Only primary and primaryAccent are filled in, as hex strings converted from the
                // ints.
                applier.palette = ColorPalette().apply {
                    primary = ColorUtil.toHexString(this@Builder.primaryColor!!)
                    primaryAccent = ColorUtil.toHexString(this@Builder.primaryAccentColor!!)
                }
            }

            // All fields are set first, because applyTheme and every method it calls read them
            // directly.
            applier.applyTheme()
        }
    }
}
