package com.lanmetra.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ColorUtil;

/**
 * A header shown in a collapsing toolbar: its layout bound to the header's first item (data-binding
 * variable "item"), over the background view of the given id, painted in the scrim colour.
 */
public class HeaderView extends FrameLayout {
    /** The binding variable id of the header item (see HeaderItemBinding). */
    private static final int BR_ITEM = 7;

    private int backgroundId = View.NO_ID;

    public HeaderView(Context context) {
        super(context);
    }

    /** The colour of the toolbar when it is collapsed over the header: the theme's primary colour. */
    public int getScrimColor() {
        return ColorUtil.parseColorOrDefault(ApplicationInstance.getThemePalette().primary);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        View background = getRootView().findViewById(backgroundId);
        if (background != null) background.setBackgroundColor(getScrimColor());
    }

    public static class Builder {
        private final Context context;
        private int backgroundId = View.NO_ID;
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

        public HeaderView build() {
            HeaderView view = new HeaderView(context);
            view.backgroundId = backgroundId;
            ViewDataBinding binding = DataBindingUtil.inflate(LayoutInflater.from(context), layoutResource, view, true);
            if (binding != null && header != null) {
                binding.setVariable(BR_ITEM, header.getItem(0));
                binding.executePendingBindings();
            }
            return view;
        }
    }
}
