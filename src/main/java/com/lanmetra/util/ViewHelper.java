/*
 * Static helpers that convert units and set text, visibility, size, color and tint on views, most
 * of them returning silently when the view is null or of the wrong type. animateVisibility and
 * isShown share the visibilityOverrides map: a fade records its target visibility under the view's
 * hash code before it starts and clears it when it ends. While that entry exists, isShown reports
 * the target instead of the view's current properties, so a repeated call during a running fade
 * does not start it again. The tint helpers build ColorStateList objects whose entries are matched
 * in order, with the catch-all empty state set last.
 */
package com.lanmetra.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;
import androidx.core.widget.CompoundButtonCompat;
import androidx.databinding.ViewDataBinding;

import com.lanmetra.thechurchapp.TheChurchApp;

import in.uncod.android.bypass.Bypass;

import java.util.HashMap;

@SuppressWarnings("HardCodedStringLiteral")
public class ViewHelper {
    /**
     * A negative attribute in a state set matches when that state is absent, so this entry applies
     * to disabled views.
     */
    private static final int[] DISABLED_STATE_SET = new int[]{-android.R.attr.state_enabled};
    private static final int[] PRESSED_STATE_SET = new int[]{android.R.attr.state_pressed};
    private static final int[] FOCUSED_STATE_SET = new int[]{android.R.attr.state_focused};
    /**
     * An empty state set matches every state, so it must come last in any ColorStateList, where
     * the first matching entry wins.
     */
    private static final int[] EMPTY_STATE_SET = new int[0];

    /**
     * getDimension returns pixels, so dividing by density recovers dp, e.g. 48 px at density 2.0
     * gives 24 dp.
     */
    public static float dimenToDp(Context context, int dimenId) {
        final float scale = context.getResources().getDisplayMetrics().density;
        float pix = context.getResources().getDimension(dimenId);
        return pix / scale;
    }

    /**
     * applyDimension multiplies by the density and the cast truncates, e.g. 10.5 dp at density 1.5
     * gives 15.75 and becomes 15 px.
     */
    public static int dpToPx(double dp){
        DisplayMetrics displayMetrics = AppUtil.getAppContext().getResources().getDisplayMetrics();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) dp, displayMetrics);
    }

    /**
     * With a non-null root the inflated layout is attached to root and root itself is returned;
     * with a null root the new view is returned unattached.
     */
    public static View inflate(int id, ViewGroup root, Context context) {
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        return li.inflate(id, root);
    }

    public static void setViewAlpha(View view, float alpha) {
        if (view == null) {
            return;
        }

        view.setAlpha(alpha);
    }

    private static TextView getTextView(View root, int resId) {
        return root.findViewById(resId);
    }

    /**
     * The view must exist and its layout params must be MarginLayoutParams, since both are used
     * without checks.
     */
    public static void applyBodyStyle(View root, int bodyTextViewId) {
        TextView bodyTextView = getTextView(root, bodyTextViewId);

        // set line spacing
        bodyTextView.setLineSpacing(0, 1.2f);

        // left-align the text
        bodyTextView.setGravity(Gravity.LEFT);

        // make the body fill the width of scrollview
        ViewGroup.MarginLayoutParams layout = (ViewGroup.MarginLayoutParams) bodyTextView.getLayoutParams();
        // Setting the width and zeroing all margins lets the text span the parent's full width.
        layout.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layout.setMargins(0, 0, 0, 0);
        // Writing the params back requests a new layout so the changed width and margins take
        // effect.
        bodyTextView.setLayoutParams(layout);

    }

    /**
     * The single-argument setTextSize interprets size in sp; a missing view or one that is not a
     * TextView is ignored.
     */
    public static void setChildTextSize(View root, int resId, float size) {
        final View v = root.findViewById(resId);
        if (v instanceof TextView) {
            ((TextView) v).setTextSize(size);
        }
    }

    /**
     * setTextColor itself skips views that are not TextViews, so only the missing-view case is
     * checked here.
     */
    public static void setChildTextColor(View root, int resId, int color) {
        final View v = root.findViewById(resId);
        if (v != null) {
            setTextColor(v, color);
        }
    }

    public static void setChildTextColorHex(View root, int resId, String colorHex) {
        final View v = root.findViewById(resId);
        if (v != null) {
            setTextColorHex(v, colorHex);
        }
    }

    /**
     * Only TextViews are colored; the hex string is parsed through ColorUtil.parseColorOrDefault.
     */
    public static void setTextColorHex(View v, String colorHex) {
        if (v == null || !(v instanceof TextView)) {
            return;
        }

        int color = ColorUtil.parseColorOrDefault(colorHex);

        ((TextView) v).setTextColor(color);
    }

    /**
     * set the visibility value of a view based on {@code visible}
     * @param v the view to update
     * @param visible true -> {@code View.VISIBLE} / false -> {@code View.GONE}
     */
    public static void setVisible(View v, boolean visible) {
        // Hiding uses GONE, so the view also gives up its layout space; the enabled state is left
        // as it is.
        setVisibilityOrEnabled(v, visible, View.GONE, false);
    }

    /**
     * A hidden view takes disabledValue, normally GONE or INVISIBLE; when enable is true the
     * enabled state follows show as well.
     */
    public static void setVisibilityOrEnabled(View v, boolean show, int disabledValue, boolean enable) {
        if (v == null) {
            return;
        }

        v.setVisibility(show ? View.VISIBLE : disabledValue);

        if (enable) {
            v.setEnabled(show);
        }
    }

    /**
     * Target visibility of views with a fade in progress, keyed by the view's hash code and read
     * by isShown.
     */
    private static HashMap<Integer, Boolean> visibilityOverrides = new HashMap<>();

    public static void animateVisibility(final View v, final boolean visible, Context context) {
        // isShown consults the override map first, so a call matching a fade already running
        // toward the same state returns early instead of restarting it.
        if (context == null || v == null || visible == isShown(v)) {
            return;
        }

        final int hash = v.hashCode();
        // Recorded before the animation starts so isShown reports the target state at once.
        visibilityOverrides.put(hash, visible);

        int animId;
        if (visible) {
            // A fade-in needs the view visible to be drawn at all, while a fade-out keeps it
            // visible until the animation ends.
            v.setVisibility(View.VISIBLE);
            animId = android.R.anim.fade_in;
        } else {
            animId = android.R.anim.fade_out;
        }

        Animation anim = AnimationUtils.loadAnimation(context, animId);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {  }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (!visible) {
                    // INVISIBLE rather than GONE, so the faded-out view keeps its layout space.
                    v.setVisibility(View.INVISIBLE);
                }

                // clear the visibility override
                if (visibilityOverrides.containsKey(hash) && visibilityOverrides.get(hash) == visible) {
                    visibilityOverrides.remove(hash);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) { }
        });

        v.startAnimation(anim);

    }

    /**
     * Checked boxes use the full tint and unchecked ones the same color at 40 percent alpha.
     */
    public static void tintCheckBox(CheckBox c, int tintColor) {
        // prepare the unchecked state color
        int disabledColor = ColorUtil.withAlpha(tintColor, 0.4f);

        ColorStateList states = new ColorStateList(new int[][]{
                new int[]{android.R.attr.state_checked}, // checked
                new int[]{-android.R.attr.state_checked} // unchecked
        },
                new int[]{
                        tintColor, // checked
                        disabledColor // unchecked
                }
        );

        // set the tint list for the given view
        Drawable buttonDrawable = DrawableCompat.wrap(CompoundButtonCompat.getButtonDrawable(c));
        // The wrapped drawable accepts a tint list through DrawableCompat; setting it back on the
        // checkbox makes the wrapped copy the one drawn.
        DrawableCompat.setTintList(buttonDrawable, states);
        c.setButtonDrawable(buttonDrawable);
    }

    public static void setSeekBarProgressTint(SeekBar sb, int tintColor) {
        // only tinted on api 24+
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return;
        }

        if (sb == null) {
            return;
        }

        // One empty state set maps every state to the same color.
        sb.setProgressTintList(new ColorStateList(new int[][]{ViewHelper.EMPTY_STATE_SET}, new int[]{tintColor}));
    }

    public static void setSeekBarThumbTint(SeekBar sb, int tintColor) {
        // only tinted on api 24+
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return;
        }

        if (sb == null) {
            return;
        }

        // As with the progress tint, a single catch-all entry gives the thumb one color in all
        // states.
        sb.setThumbTintList(new ColorStateList(new int[][]{ViewHelper.EMPTY_STATE_SET}, new int[]{tintColor}));
    }

    public static void setBindingFractionWidth(ViewDataBinding binding, int fractionId) {
        if (binding == null) {
            return;
        }

        TypedValue val = new TypedValue();
        // Passing true resolves resource references so val holds the final value, which is then
        // read as a float.
        TheChurchApp.getAppContext().getResources().getValue(fractionId, val, true);

        float pct = val.getFloat();
        int sw = DeviceUtils.getSmallestScreenWidth();
        // The width is that float times the smaller screen side in pixels, e.g. 0.8 on a 1080 px
        // side gives 864, truncated by the cast.
        binding.setVariable(14, (int)(sw * pct));
    }


    // region utility

    public static boolean isShown(View view) {
        // The hash code is the key that animateVisibility used when storing the override.
        final int hash = view.hashCode();
        // first check our overrides
        if (visibilityOverrides.containsKey(hash)) {
            return visibilityOverrides.get(hash);
        }
        // otherwise use the direct properties
        return view.getVisibility() == View.VISIBLE && view.getAlpha() > 0;
    }

    /**
     * A new Bypass is built on every call; a null value gives null text, which setTextOrHide
     * treats as empty.
     */
    public static boolean setMarkdownTextById(View root, int textViewId, CharSequence value, boolean hideIfEmpty) {
        View v = root.findViewById(textViewId);
        if (!(v instanceof TextView)) {
            return false;
        }

        final Context context = AppUtil.getAppContext();
        Bypass bypass = new Bypass(context, new Bypass.Options().setBlockQuoteColor(Color.GRAY).setHruleEnabled(false));

        CharSequence spannable = value != null ? bypass.markdownToSpannable(value.toString()) : null;
        TextView tv = (TextView) v;
        // LinkMovementMethod makes links in the rendered markdown respond to taps.
        tv.setMovementMethod(LinkMovementMethod.getInstance());

        return setTextOrHide(tv, spannable, hideIfEmpty);
    }

    /**
     * The return value depends on the mode: false for a null view, whether the text was empty when
     * hideIfEmpty is set, otherwise true.
     */
    public static boolean setTextOrHide(TextView tv, CharSequence text, boolean hideIfEmpty) {
        if (tv == null) {
            return false;
        }

        tv.setText(text);
        boolean isNullOrEmpty = CharSequenceUtils.isNullOrEmpty(text);

        if (hideIfEmpty) {
            // An empty or null text hides the view with GONE and any other text shows it, so
            // reusing the view for new text restores it.
            tv.setVisibility(isNullOrEmpty ? View.GONE : View.VISIBLE);
            return isNullOrEmpty;
        }

        return true;
    }

    public static boolean setTextOrHideById(View root, int textViewId, CharSequence value, boolean hideIfEmpty) {
        View v = root.findViewById(textViewId);
        // A missing view or one that is not a TextView returns false without changing anything.
        if (!(v instanceof TextView)) {
            return false;
        }

        TextView tv = (TextView) v;

        return setTextOrHide(tv, value, hideIfEmpty);
    }

    /**
     * Walks the tree depth-first, detaching each background drawable's callback, then removes each
     * group's children.
     */
    public static void releaseView(View v) {
        if (v == null) {
            return;
        }

        if (v.getBackground() != null) {
            v.getBackground().setCallback(null);
        }

        if (v instanceof ViewGroup){
            // Children are released before removeAllViews, because afterward the group no longer
            // lists them.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                releaseView(((ViewGroup) v).getChildAt(i));
            }
            // Any exception from removing the children is swallowed, so releasing never throws
            // from this step.
            try {
                ((ViewGroup) v).removeAllViews();
            }
            catch (Exception ignored) {

            }
        }
    }

    public static void setTextColor(View v, int color) {
        if (v == null || !(v instanceof TextView)) {
            return;
        }

        ((TextView) v).setTextColor(color);
    }

    public static void setTextAppearance(View v, int appearance) {
        if (!(v instanceof TextView)) {
            return;
        }

        TextView tv = (TextView) v;

        // API 23 added the single-argument overload; older versions need a context, taken here
        // from the app context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            tv.setTextAppearance(appearance);
        }
        else {
            tv.setTextAppearance(AppUtil.getAppContext(), appearance);
        }
    }

    public static void setLayoutSize(View v, int width, int height) {
        if (v == null) {
            return;
        }

        // The view must already have layout params, as they are changed in place without a null
        // check.
        ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;

        // Setting the params again requests a new layout so the new size is applied.
        v.setLayoutParams(layoutParams);
    }

    public static void setProgressBarColorHex(View v, String hexString) {
        if (v == null || !(v instanceof ProgressBar)) {
            return;
        }

        int color = ColorUtil.parseColorOrDefault(hexString);

        ProgressBar progressBar = (ProgressBar) v;
        if (progressBar.getIndeterminateDrawable() != null) {
            // SRC_IN keeps each drawable's shape and replaces its color, and both the
            // indeterminate and progress drawables are colored when present.
            progressBar.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

        if (progressBar.getProgressDrawable() != null) {
            progressBar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    public static void setTintColor(View v, int color) {
        if (v == null) {
            return;
        }

        ColorStateList colorStateList;
        // On API 26 and up a single color is used for every state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            colorStateList = ColorStateList.valueOf(color);
        } else {
            Integer transparentFillColor;

            boolean doesContrast = ColorUtil.isContrasting(color, Color.WHITE);

            // pressed and focused states are only added below api 21
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                // Pressed and focused fill is the color overlaid with 20 percent white when white
                // contrasts with it, otherwise 20 percent black.
                transparentFillColor = ColorUtils.compositeColors(ColorUtil.withAlpha(doesContrast ? Color.WHITE : Color.BLACK, 0.2f), color);
            }
            else {
                transparentFillColor = null;
            }

            // The disabled alpha scales the color's own alpha, e.g. 255 becomes round(76.5) = 77
            // for a contrasting color and round(66.3) = 66 otherwise.
            int disabledAlpha = Math.round(Color.alpha(color) * (doesContrast ? 0.3f : 0.26f));
            int disabledColor = ColorUtils.setAlphaComponent(color, disabledAlpha);

            if (transparentFillColor != null) {
                // Disabled comes first so it wins over pressed or focused; the empty set last
                // catches every other state.
                colorStateList = new ColorStateList(
                        new int[][]{
                                DISABLED_STATE_SET,
                                PRESSED_STATE_SET,
                                FOCUSED_STATE_SET,
                                EMPTY_STATE_SET
                        },
                        new int[]{
                                disabledColor,
                                transparentFillColor,
                                transparentFillColor,
                                color
                        }
                );
            } else {
                colorStateList = new ColorStateList(
                        new int[][]{
                                DISABLED_STATE_SET,
                                EMPTY_STATE_SET
                        },
                        new int[]{
                                disabledColor,
                                color
                        }
                );
            }
        }

        // ViewCompat applies the background tint list across API levels.
        ViewCompat.setBackgroundTintList(v, colorStateList);
    }

    public static void setTintColorHex(View v, String hexString) {
        int color = ColorUtil.parseColorOrDefault(hexString);
        setTintColor(v, color);
    }

    /**
     * Only ImageViews are tinted; setColorFilter with a bare color uses SRC_ATOP.
     */
    public static void setImageTint(View v, int color) {
        if (v instanceof ImageView) {
            ((ImageView) v).setColorFilter(color);
        }
    }
    // endregion

}
