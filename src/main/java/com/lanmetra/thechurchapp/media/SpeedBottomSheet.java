/*
 * Offers a playback speed slider in a bottom sheet, backed by an adapter whose single item is the
 * PlaybackController itself. The SeekBar runs from 0 to 15, mapping 0.5x through 2.0x in 0.1x
 * steps, and progressFromSpeed and speedFromProgress convert between the two. User drags and the
 * reset button both go through applySpeed, which moves the bar, sets the controller's speed and
 * refreshes the label. The label is centred over the thumb once the bar has been laid out.
 */
package com.lanmetra.thechurchapp.media;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.onenewman.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ColorUtil;
import com.lanmetra.util.FormatUtil;
import com.lanmetra.util.ViewHelper;
import com.lanmetra.widgets.BottomSheetBase;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

public class SpeedBottomSheet extends BottomSheetBase
{
    /**
     * Created lazily; resetAdapter clears it so the next access builds a new one.
     */
    private MediaSpeedAdapter speedAdapter;

    public SpeedBottomSheet(Context context)
    {
        super(context);

        setContentView(R.layout.bottom_sheet);

        ListView listView = (ListView)findViewById(android.R.id.list);
        if (listView != null)
        {
            listView.setAdapter(getSpeedAdapter());
        }
    }

    private MediaSpeedAdapter getSpeedAdapter()
    {
        if (speedAdapter == null)
        {
            // A one-element list, so the sheet's list shows exactly one row.
            speedAdapter = new MediaSpeedAdapter(getContext(), Arrays.asList(PlaybackController.getInstance()));
        }

        return speedAdapter;
    }

    public void resetAdapter()
    {
        speedAdapter = null;
    }

    private static class MediaSpeedAdapter extends ArrayAdapter<PlaybackController>
    {
        public MediaSpeedAdapter(Context context, List<PlaybackController> items)
        {
            super(context, R.layout.media_speed_control, items);
        }

        /**
         * Speeds above 2.0 clamp to 15 and speeds below 0.5 clamp to 0; otherwise each 0.1x is one
         * step. Example: 1.0 gives (1.0 - 0.5) / 0.1 = 5.
         */
        private int progressFromSpeed(float speed)
        {
            if (speed > 2.0f)
            {
                return 15;
            }
            else if (speed < 0.5f)
            {
                return 0;
            }

            return Math.round((speed - 0.5f) / 0.1f);
        }

        /**
         * Reads the speed back from the bar rather than the controller, so the label and reset
         * button match the bar position.
         */
        private void updateSeekViews(View row)
        {
            if (row == null)
            {
                return;
            }

            SeekBar seekBar = row.findViewById(R.id.seek);
            if (seekBar == null)
            {
                return;
            }

            // The bar's fraction, from 0 to 1; for example, progress 10 of max 15 is about 0.667.
            final float progress = seekBar.getProgress() / (float)seekBar.getMax();
            final float multiplier = speedFromProgress(progress);

            // Reset is hidden only when the bar maps to exactly 1.0x.
            ViewHelper.setVisible(row.findViewById(R.id.reset), multiplier != 1.0f);

            final TextView valueText = row.findViewById(R.id.indicator_text);
            if (valueText == null)
            {
                return;
            }

            valueText.setText(FormatUtil.formatMultiplier(multiplier));

            // Widths are 0 before layout, so placement waits for a pre-draw with a laid-out bar;
            // the listener then removes itself after placing the label once.
            seekBar.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
            {
                @Override
                public boolean onPreDraw()
                {
                    if (seekBar.getWidth() > 0)
                    {
                        // Centres the label over the thumb. Example: left 0, padding 16 on each
                        // side and width 332 leave a 300 px track; at fraction 0.5, xPos is 16 +
                        // 150 = 166, and subtracting half of a 40 px label gives 146.
                        int xPos = (int)(seekBar.getLeft() + seekBar.getPaddingLeft() + (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight()) * progress);
                        xPos -= valueText.getWidth() / 2;

                        valueText.setX(xPos);

                        if (seekBar.getViewTreeObserver().isAlive())
                        {
                            seekBar.getViewTreeObserver().removeOnPreDrawListener(this);
                        }
                    }
                    return true;
                }
            });
        }

        /**
         * Order matters: the bar first, then the controller's speed, then the label, which reads
         * the bar's new progress. A null item changes nothing.
         */
        private void applySpeed(PlaybackController item, View row, float speed)
        {
            if (item == null)
            {
                return;
            }

            SeekBar seekBar = row.findViewById(R.id.seek);
            if (seekBar != null)
            {
                // setProgress from code reports fromUser as false, so the change listener does not
                // call applySpeed again.
                seekBar.setProgress(progressFromSpeed(speed));
            }

            item.setPlaybackSpeed(speed);

            updateSeekViews(row);
        }

        /**
         * Inverse of progressFromSpeed for a 0-to-1 fraction: the fraction times 15 steps, 0.1x
         * per step, added to 0.5 and capped at 2.0. Example: 10/15 gives 10 steps, about 1.5x. A
         * negative input gives 0.5.
         */
        private float speedFromProgress(float progress)
        {
            if (progress < 0)
            {
                return 0.5f;
            }

            float stepPercent = progress * 15;
            return Math.min(2.0f, 0.5f + stepPercent * 0.1f);
        }

        @Override
        public View getView(int position, View row, ViewGroup parent)
        {
            if (position >= getCount())
            {
                return null;
            }

            if (row == null)
            {
                row = ViewHelper.inflate(R.layout.media_speed_control, null, getContext());

                // Only freshly inflated rows are adjusted, so a recycled row is not shortened
                // twice.
                int verticalPadding = TheChurchApp.getAppContext().getResources().getDimensionPixelSize(R.dimen.bottom_sheet_vertical_padding);
                // Top and bottom padding each shrink by the sheet's vertical padding dimension.
                row.setPadding(row.getPaddingLeft(), row.getPaddingTop() - verticalPadding, row.getPaddingRight(), row.getPaddingBottom() - verticalPadding);
            }

            final PlaybackController item = getItem(position);
            final View rowFinal = row;
            Button reset = row.findViewById(R.id.reset);
            if (reset != null)
            {
                reset.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Reset applies 1.0x, which puts the bar at progress 5.
                        applySpeed(item, rowFinal, 1.0f);
                    }
                });
            }

            ViewHelper.setTextOrHide((TextView)row.findViewById(R.id.min_value), FormatUtil.formatMultiplier(0.5f), false);
            ViewHelper.setTextOrHide((TextView)row.findViewById(R.id.max_value), FormatUtil.formatMultiplier(2f), false);

            SeekBar seekBar = row.findViewById(R.id.seek);
            if (seekBar != null)
            {
                // 15 steps of 0.1 cover the 1.5x span from 0.5x to 2.0x.
                seekBar.setMax(15);
                seekBar.setProgress(progressFromSpeed(item.getPlaybackSpeed()));

                updateSeekViews(row);

                ColorPalette brandPalette = ApplicationInstance.getCurrentInstance().displayOptions.getPalette("brand");
                // Takes the brand palette's primary color; a missing palette or primary color
                // leaves 0, which triggers the fallback below.
                int seekColor = brandPalette != null && brandPalette.primary != null ? ColorUtil.parseColorOrDefault(brandPalette.primary) : 0;
                // Falls back to a fixed dark color when no usable color was found or the brand
                // color lacks contrast against white.
                if (seekColor == 0 || !ColorUtil.isContrasting(seekColor, Color.WHITE))
                {
                    seekColor = ColorUtil.parseColorOrDefault("#323233");
                }

                ViewHelper.setSeekBarProgressTint(seekBar, seekColor);
                ViewHelper.setSeekBarThumbTint(seekBar, seekColor);

                // The listener holds the adapter weakly and ignores changes once the adapter has
                // been collected.
                final WeakReference<MediaSpeedAdapter> ref = new WeakReference<MediaSpeedAdapter>(this);
                final View rowView = row;
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        MediaSpeedAdapter base = ref.get();
                        if (base == null)
                        {
                            return;
                        }

                        // Only user drags apply a speed; programmatic changes from applySpeed and
                        // getView are ignored here.
                        if (fromUser)
                        {
                            float progressPercent = progress / (float)seekBar.getMax();
                            float speed = speedFromProgress(progressPercent);
                            base.applySpeed(item, rowView, speed);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {

                    }
                });
            }

            return row;
        }
    }
}
