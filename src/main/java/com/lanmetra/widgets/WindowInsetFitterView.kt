/*
 * Pushes its own margins and its first child's padding away from the system bars, one side at a
 * time, as chosen by eight boolean XML attributes. On API 28 and later, every onApplyWindowInsets
 * pass copies the system window insets and refits. On older versions, attaching to a window
 * registers a one-shot pre-draw listener, but only when the context is a
 * FullscreenFragmentActivity. That listener reads the insets from the activity's decor view once
 * the view has a width. The first fit records the original margins and padding, and every later
 * fit adds the current insets to those originals, so repeated passes never stack.
 */
package com.lanmetra.widgets

import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.util.AttributeSet
import android.view.ViewTreeObserver
import android.view.WindowInsets
import androidx.constraintlayout.widget.ConstraintLayout
import com.lanmetra.thechurchapp.FullscreenFragmentActivity
import com.lanmetra.thechurchapp.R
import com.lanmetra.util.DeviceUtils

class WindowInsetFitterView : ConstraintLayout {
    constructor(context: Context) : super(context) {
        commonInit(context, null)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        commonInit(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        commonInit(context, attrs)
    }

    private fun commonInit(context: Context, attrs: AttributeSet?) {
        // The single-argument constructor passes null attrs, so every flag keeps its default of
        // false.
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.WindowInsetFitterView)

        // Every flag defaults to false, so an unset side is left untouched.
        fitTop = typedArray.getBoolean(R.styleable.WindowInsetFitterView_fitTop, false)
        fitBottom = typedArray.getBoolean(R.styleable.WindowInsetFitterView_fitBottom, false)
        fitLeft = typedArray.getBoolean(R.styleable.WindowInsetFitterView_fitLeft, false)
        fitRight = typedArray.getBoolean(R.styleable.WindowInsetFitterView_fitRight, false)

        padChildTop = typedArray.getBoolean(R.styleable.WindowInsetFitterView_padChildTop, false)
        padChildBottom = typedArray.getBoolean(R.styleable.WindowInsetFitterView_padChildBottom, false)
        padChildLeft = typedArray.getBoolean(R.styleable.WindowInsetFitterView_padChildLeft, false)
        padChildRight = typedArray.getBoolean(R.styleable.WindowInsetFitterView_padChildRight, false)

        typedArray.recycle()
    }

    @Suppress("DEPRECATION")
    private fun applyWindowInsetsCompat() {
        // Below API 28 this is the only route for insets; with any other kind of context the view
        // is never fitted.
        val mainView = if (context is FullscreenFragmentActivity) {
            (context as FullscreenFragmentActivity).window?.decorView
        } else {
            null
        }

        if (mainView == null) {
            return
        }

        // Insets are read on a pre-draw pass rather than at once; passes where width is still 0
        // are skipped and the listener stays registered.
        viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                if (width > 0) {
                    if (viewTreeObserver.isAlive) {
                        // Removing itself first makes the fit run on only one pre-draw pass.
                        viewTreeObserver.removeOnPreDrawListener(this)
                    }
                    if (mainView != null) {
                        windowInsets = DeviceUtils.getSystemInsets(mainView)
                        fitToWindowInsets()
                    }
                }
                // Returning true lets the current frame draw as usual.
                return true
            }
        })
    }

    @Suppress("DEPRECATION")
    override fun onApplyWindowInsets(insets: WindowInsets): WindowInsets {
        // The inset values come from what super returns, and that same object is passed back to
        // the caller.
        val ret = super.onApplyWindowInsets(insets)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            windowInsets.top = ret.systemWindowInsetTop
            windowInsets.bottom = ret.systemWindowInsetBottom
            windowInsets.left = ret.systemWindowInsetLeft
            windowInsets.right = ret.systemWindowInsetRight
            fitToWindowInsets()
        }
        return ret
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (isInEditMode) {
            return
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            applyWindowInsetsCompat()
        }
    }

    /**
     * Starts as all zeros; the compat path replaces the Rect, while the API 28 path overwrites its
     * fields in place.
     */
    private var windowInsets = Rect()
    /**
     * Kotlin runs these initializers before the secondary constructor body, so the values set in
     * commonInit are not reset to false.
     */
    private var fitTop = false
    private var fitBottom = false
    private var fitLeft = false
    private var fitRight = false

    private var padChildTop = false
    private var padChildBottom = false
    private var padChildLeft = false
    private var padChildRight = false

    /**
     * −1 means the original value has not been captured yet; it is recorded on the first
     * fitToWindowInsets call.
     */
    private var originalMarginTop: Int = -1
    private var originalMarginBottom: Int = -1
    private var originalMarginLeft: Int = -1
    private var originalMarginRight: Int = -1

    private var originalChildPaddingTop: Int = -1
    private var originalChildPaddingBottom: Int = -1
    private var originalChildPaddingLeft: Int = -1
    private var originalChildPaddingRight: Int = -1

    private fun fitToWindowInsets() {
        // adjust child window paddings
        if (padChildTop || padChildBottom || padChildLeft || padChildRight) {
            // Only the first child is padded; any other children are left alone.
            val child = getChildAt(0)
            if (child != null) {
                // Capturing the original only once keeps repeated fits from adding up: with an
                // original top padding of 16 and a 24 px inset, every fit sets 40, never 64.
                if (originalChildPaddingTop == -1) {
                    originalChildPaddingTop = child.paddingTop
                }

                if (originalChildPaddingBottom == -1) {
                    originalChildPaddingBottom = child.paddingBottom
                }

                if (originalChildPaddingLeft == -1) {
                    originalChildPaddingLeft = child.paddingLeft
                }

                if (originalChildPaddingRight == -1) {
                    originalChildPaddingRight = child.paddingRight
                }

                val headerMarginTop = originalChildPaddingTop
                val headerMarginBottom = originalChildPaddingBottom
                val headerMarginLeft = originalChildPaddingLeft
                val headerMarginRight = originalChildPaddingRight

                // Sides whose flag is off go back to their original padding, so turning a flag off
                // and refitting removes the inset from that side.
                child.setPadding(
                    if (padChildLeft) headerMarginLeft + windowInsets.left else headerMarginLeft,
                    if (padChildTop) headerMarginTop + windowInsets.top else headerMarginTop,
                    if (padChildRight) headerMarginRight + windowInsets.right else headerMarginRight,
                    if (padChildBottom) headerMarginBottom + windowInsets.bottom else headerMarginBottom
                )
            }
        }

        val layoutParams = layoutParams
        if (layoutParams is MarginLayoutParams) {
            val margin = layoutParams

            // store original margins
            if (originalMarginTop == -1) {
                originalMarginTop = margin.topMargin
            }

            if (originalMarginBottom == -1) {
                originalMarginBottom = margin.bottomMargin
            }

            if (originalMarginLeft == -1) {
                originalMarginLeft = margin.leftMargin
            }

            if (originalMarginRight == -1) {
                originalMarginRight = margin.rightMargin
            }

            val headerMarginTop = originalMarginTop
            val headerMarginBottom = originalMarginBottom
            val headerMarginLeft = originalMarginLeft
            val headerMarginRight = originalMarginRight

            // fit to window
            if (fitTop) {
                // With an original top margin of 8 and a 24 px status bar the margin becomes 32;
                // if the insets later drop to 0 it returns to 8.
                margin.topMargin = headerMarginTop + windowInsets.top
            }
            if (fitBottom) {
                margin.bottomMargin = headerMarginBottom + windowInsets.bottom
            }
            if (fitLeft) {
                margin.leftMargin = headerMarginLeft + windowInsets.left
            }
            if (fitRight) {
                margin.rightMargin = headerMarginRight + windowInsets.right
            }
        }
        // Setting the layout params again asks for a new layout, so the changed margins take
        // effect.
        setLayoutParams(layoutParams)
    }
}
