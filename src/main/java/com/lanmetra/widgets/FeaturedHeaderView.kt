/*
 * Shows a horizontally paged, full-width featured header, one page per non-null header item, with
 * a dot indicator under it. Construction inflates the layout and sizes the pager: its height comes
 * from the shorter screen side at the 16:9 ratio, and equal side padding narrows the centered page
 * to that side's length. The page transformer slides and fades each page's title and subtitle, and
 * shifts its image the other way as the page scrolls. Set the two colour fields before calling
 * bindHeader, which builds the pages and picks the adapter and indicator mode.
 */
package com.lanmetra.widgets

import android.content.Context
import android.os.Build
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager.widget.ViewPager
import com.lanmetra.thechurchapp.dataObjects.Header
import com.lanmetra.thechurchapp.dataObjects.HeaderItem
import com.lanmetra.thechurchapp.onenewman.R
import com.lanmetra.util.ColorUtil
import com.lanmetra.util.DeviceUtils
import com.lanmetra.util.LayoutUtils
import com.lanmetra.util.StringUtils
import com.lanmetra.util.ViewHelper
import com.lanmetra.util.glide.GlideEntryPoint
import com.lanmetra.util.glide.GlideImageLoader
import com.lanmetra.widgets.dotViewPager.DotPagerAdapter
import com.lanmetra.widgets.dotViewPager.WrappedDotPagerAdapter
import java.lang.ref.WeakReference
import kotlin.math.min

class FeaturedHeaderView(context: Context) : ConstraintLayout(context) {
    private var initialPage = 0
    /**
     * Read only inside bindHeader, so it has to be set before binding; changing it later does not
     * restyle pages that already exist.
     */
    var backgroundColorHex: String? = null
    var foregroundColorHex: String? = null
    private var pager: ViewPager? = null

    init {
        commonInit()
    }

    private fun attachPageTransformer() {
        pager?.setPageTransformer(false, object : ViewPager.PageTransformer {
            // Evaluated once, when commonInit creates the transformer, from the real display size
            // at that moment.
            private val isLandscapeTablet =
                (DeviceUtils.isTablet() && DeviceUtils.getRealDisplayMetrics().widthPixels
                    > DeviceUtils.getRealDisplayMetrics().heightPixels)

            // Returns (1 - |x|) raised to power, so it is 1 at x = 0 and falls to 0 at x = ±1; for
            // example x = 0.5 with power 10 gives about 0.001.
            fun fadeCurve(x: Float, power: Int): Float {
                return Math.pow((if (x > 0) 1 - x else 1 + x).toDouble(), power.toDouble())
                    .toFloat()
            }

            override fun transformPage(page: View, position: Float) {
                val pageWidth = page.width
                val pagerPadding =
                    pagerPadding.toInt().toFloat()
                // ViewPager measures position from the left padding edge, so subtracting padding /
                // page width makes the centered page read 0; with 420 px padding and a 1080 px
                // page this fraction is about 0.389.
                val pagePadFrac = pagerPadding / pageWidth
                val curPagePosX = position - pagePadFrac
                val title = page.findViewById<View>(R.id.title)
                val subtitle = page.findViewById<View>(R.id.subtitle)
                val img = page.findViewById<View>(R.id.featured_image) as ImageView
                // Only pages from just off the left to one full page right are animated; the text
                // on any other page is hidden outright.
                if (curPagePosX > -1 && curPagePosX <= 1) {
                    // The title moves at half the scroll offset and the subtitle at a third, so
                    // the two separate as a page slides.
                    title.translationX = (title.width + pageWidth) * (curPagePosX / 2)
                    subtitle.translationX = (title.width + pageWidth) * (curPagePosX / 3)

                    //If landscape tablet, do not translate image
                    if (!isLandscapeTablet) {
                        // The image moves opposite to the title, which gives a parallax effect.
                        img.translationX =
                            -1 * (title.width + pageWidth) * (curPagePosX / 2)
                    } else {
                        img.translationX = 0f
                    }

                    // A higher power fades sooner: at 0.1 off center the title keeps 0.9^10 ≈ 0.35
                    // alpha and the subtitle 0.9^14 ≈ 0.23.
                    title.alpha = fadeCurve(curPagePosX, 10)
                    subtitle.alpha = fadeCurve(curPagePosX, 14)
                } else {
                    title.alpha = 0f
                    subtitle.alpha = 0f
                }
            }
        })
    }

    private fun commonInit() {
        val path = R.layout.featured_view
        val view = ViewHelper.inflate(path, this, context)
        pager = view.findViewById<View>(R.id.featured_pager) as ViewPager
        val layoutParams = pager?.layoutParams

        // hard-coded dimensions: 16:9 landscape
        layoutParams?.width = headerWidth
        // On a 1080×1920 screen the pager is 1080 px wide and 607 px tall (1080 × 0.5625 = 607.5,
        // truncated).
        layoutParams?.height = contentHeight.toInt()
        val pagePadding =
            pagerPadding.toInt()
        // With clipToPadding off, the neighbouring pages stay visible inside the side padding
        // instead of being cut off.
        pager?.clipToPadding = false
        pager?.setPadding(pagePadding, 0, pagePadding, 0)
        pager?.pageMargin = 0
        attachPageTransformer()
    }

    /**
     * Recomputed from the display metrics on every read, so all values follow the current screen
     * size.
     */
    private val contentHeight: Double
        get() {
            val minDimension = min(
                DeviceUtils.getRealDisplayMetrics().widthPixels,
                DeviceUtils.getRealDisplayMetrics().heightPixels
            )
            return minDimension * ASPECT_FACTOR
        }
    private val contentWidth: Double
        get() {
            // Dividing back by the ratio always gives the shorter screen side, so the centered
            // page is that side's length wide.
            return contentHeight / ASPECT_FACTOR
        }
    private val headerWidth: Int
        get() {
            return DeviceUtils.getRealDisplayMetrics().widthPixels
        }
    private val pagerPadding: Double
        get() {
            // In portrait at 1080×1920 the padding is 0; in landscape at 1920×1080 it is (1920 −
            // 1080) / 2 = 420 px on each side.
            return (headerWidth - contentWidth) / 2
        }

    /**
     * A null header or a null item list returns at once and leaves the current adapter and
     * indicator as they are.
     */
    fun bindHeader(header: Header?) {
        val items: List<HeaderItem?>? = header?.items
        val pages: MutableList<View> = ArrayList()
        val indices = if (header != null && items != null) header.items.indices else null
        if (indices == null) {
            return
        }
        indices.let { range ->
            for (i in range) {
                // Null items are skipped without leaving a gap, so a page's index counts only the
                // non-null items before it.
                var item = items!![i]
                if (item != null) {
                    val path = R.layout.featured_item
                    // Inflated with no parent; the adapter owns the view from here on.
                    val adapterView = ViewHelper.inflate(path, null, context)
                    adapterView.setBackgroundColor(ColorUtil.parseColorOrDefault(backgroundColorHex))
                    LayoutUtils.loadBackground(
                        GlideEntryPoint.with(this),
                        adapterView, contentWidth.toInt(),
                        contentHeight.toInt(),
                        ColorUtil.parseColorOrDefault(foregroundColorHex), 0.55f
                    )
                    // The listener keeps only a weak reference to the context, so a page does not
                    // keep that context alive.
                    adapterView.setOnClickListener(
                        HeaderItemClickListener(
                            item,
                            WeakReference(context)
                        )
                    )
                    // letterSpacing exists only from API 21 onward, so older devices keep the
                    // default spacing.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        (adapterView.findViewById<View>(R.id.subtitle) as TextView).letterSpacing =
                            0.05f
                    }
                    ViewHelper.setTextOrHideById(
                        adapterView,
                        R.id.title,
                        item.name,
                        true,
                    )
                    ViewHelper.setTextOrHideById(
                        adapterView,
                        R.id.subtitle,
                        item.subtitle,
                        true,
                    )

                    // when both title and subtitle are present, only the no-title bottom gradient is shown
                    if (!StringUtils.isEmpty(item.name) && !StringUtils.isEmpty(item.subtitle)) {
                        ViewHelper.setVisible(adapterView.findViewById(R.id.gradient_top), false)
                        ViewHelper.setVisible(
                            adapterView.findViewById(R.id.gradient_bottom_title),
                            false
                        )
                        ViewHelper.setVisible(
                            adapterView.findViewById(R.id.gradient_bottom_no_title),
                            true
                        )
                    }

                    // set background image
                    item.getImageUrl(contentWidth.toInt())?.let { uri ->
                        val imageView = adapterView.findViewById<View>(R.id.featured_image) as ImageView
                        // The image is requested at the page's content width; an item with no URL
                        // keeps only the background set above.
                        GlideImageLoader.load(uri.toString(), GlideEntryPoint.with(this))
                            .into(imageView)
                    }
                    pages.add(adapterView)
                }
            }
        }
        val pagerAdapter = DotPagerAdapter()
        pages.forEachIndexed { index, view -> pagerAdapter.add(view, index) }
        // Headers with fewer than four pages use the plain adapter; four or more are given to
        // WrappedDotPagerAdapter.
        if (pagerAdapter.count < 4) {
            pager?.adapter = pagerAdapter
        } else {
            pager?.adapter = WrappedDotPagerAdapter(pagerAdapter)
        }
        val indicator = findViewById<View>(R.id.indicator) as DotIndicator
        // The indicator is attached only when the adapter reports more than one page; otherwise it
        // stays in the layout but is invisible.
        if ((pager?.adapter?.count ?: 0) > 1) {
            indicator.setViewPager(pager)
        } else {
            indicator.setVisibility(INVISIBLE)
        }
        if (initialPage != 0) {
            pager?.currentItem = initialPage
        }
    }

    companion object {
        // height-to-width ratio of the featured content (16:9)
        private const val ASPECT_FACTOR = 0.5625
    }
}
