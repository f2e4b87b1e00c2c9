/*
 * Its Builder collects the context, header data, layout and background id, then calls bind once.
 * bind inflates the layout into this view with data binding and sets the header's first item on
 * it. It then loads that item's icon through Glide at the icon's pixel size. Last, it picks a
 * scrim colour from the item's image set and paints the outside background view with it.
 * getScrimColor returns that colour afterwards.
 */
package com.lanmetra.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.thechurchapp.dataObjects.HeaderItem;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.onenewman.R;
import com.lanmetra.util.ColorUtil;
import com.lanmetra.util.glide.GlideEntryPoint;
import com.lanmetra.util.glide.GlideImageLoader;

import java.net.URL;

/**
 * A screen's header (the settings screen's icon header): the header's first item bound to the given
 * layout (its "item" variable), with the item's image in {@code R.id.header_icon}. The view named by
 * the background id, outside the header, takes the scrim colour: the image's colour, or dark grey.
 */
public class HeaderView extends FrameLayout {
    /** The "item" variable of the header layouts' bindings (HeaderItemBinding). */
    private static final int BR_ITEM = 7;
    /** The icon circle of the header layouts. */
    private static final int ICON_SIZE_DP = 72;
    private static final int DEFAULT_SCRIM_COLOR = Color.rgb(0x42, 0x42, 0x42);

    /**
     * Stays the default grey unless bind finds an image spec that carries a colour.
     */
    private int scrimColor = DEFAULT_SCRIM_COLOR;

    public static class Builder {
        private final Context context;
        private int backgroundId;
        private Header header;
        private int layoutResource;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setBackgroundId(int backgroundId) {
            this.backgroundId = backgroundId;
            return this;
        }

        public Builder setHeader(Header header) {
            this.header = header;
            return this;
        }

        public Builder setLayoutResource(int layoutResource) {
            this.layoutResource = layoutResource;
            return this;
        }

        /**
         * With no header set, the item is null: the icon and colour steps are skipped and the
         * background view, if found, gets the default grey.
         */
        public HeaderView build() {
            HeaderView view = new HeaderView(context);
            view.bind(header, layoutResource, backgroundId);
            return view;
        }
    }

    HeaderView(Context context) {
        super(context);
    }

    private void bind(Header header, int layoutResource, int backgroundId) {
        // Items are checked for null and emptiness before item 0 is asked for, so an empty header
        // yields a null item.
        HeaderItem item = header != null && header.items != null && !header.items.isEmpty() ? header.getItem(0) : null;
        // Inflated with attachToParent true, so the layout's views become children of this
        // FrameLayout.
        ViewDataBinding binding = DataBindingUtil.inflate(LayoutInflater.from(getContext()), layoutResource, this, true);
        if (binding != null) {
            binding.setVariable(BR_ITEM, item);
            // executePendingBindings applies the item right away, so the views hold its values
            // before the icon is looked up below.
            binding.executePendingBindings();
        }

        ImageView icon = findViewById(R.id.header_icon);
        // Asks for an image sized to the icon in pixels: 72 dp at density 2.625 is 189 px.
        URL iconUrl = item != null && icon != null ? item.getImageUrl(Math.round(ICON_SIZE_DP * getResources().getDisplayMetrics().density)) : null;
        if (iconUrl != null) {
            GlideImageLoader.load(iconUrl.toString(), GlideEntryPoint.with(this)).into(icon);
        }

        // Prefers imageResourceSet when it has entries and otherwise falls back to images.
        ImageSet images = item == null ? null
                : item.imageResourceSet != null && !item.imageResourceSet.isEmpty() ? item.imageResourceSet : item.images;
        ImageSet.ImageSpec spec = images != null ? images.getOptimalImageSpec(0, 0, null) : null;
        // A colour on the chosen spec replaces the default scrim after going through
        // parseColorOrDefault.
        if (spec != null && spec.color != null) {
            scrimColor = ColorUtil.parseColorOrDefault(spec.color);
        }
        // The background view is looked up in the hosting activity, not in this header. When the
        // context is not an Activity, or the id isn't found, nothing is painted, but getScrimColor
        // still returns the chosen colour.
        View background = getContext() instanceof Activity ? ((Activity) getContext()).findViewById(backgroundId) : null;
        if (background != null) {
            background.setBackgroundColor(scrimColor);
        }
    }

    public int getScrimColor() {
        return scrimColor;
    }
}
