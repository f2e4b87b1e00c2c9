/*
 * Fills a shared error layout with an optional image, title, text and retry button, coloured from
 * the current theme palette when one exists. The static populateErrorView does all the work, so
 * other screens can reuse it on their own views. The fragment only inflates the error layout and
 * maps its argument bundle onto that call. When the arguments ask for the default retry action,
 * the button restarts the main activity in a fresh task.
 */
package com.lanmetra.thechurchapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.onenewman.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ColorUtil;
import com.lanmetra.util.ViewHelper;
import com.lanmetra.widgets.KitButton;

/**
 * Fragment which contains a customizable error message and a button.
 */
public class ErrorFragment extends HandlerFragment {
    
    /**
     * These are the argument keys read in onCreateView. A missing key falls back to the lightning
     * drawable, the default title and text strings, and no retry button.
     */
    public static final String KEY_ERROR_BACKGROUND_IMAGE = "errorBackgroundImage";
    public static final String KEY_ERROR_TITLE_ID = "errorTitleId";
    public static final String KEY_ERROR_TEXT_ID = "errorTextId";
    public static final String KEY_ERROR_SHOW_DEFAULT_RETRY_ACTION = "showDefaultRetryAction";

    /**
     * Static helper method to assist with re-using error views.
     */
    public static void populateErrorView(View parentView, int backgroundImageId,
                                  int titleId, int textId) {
        // A null listener means the error button keeps whatever visibility the layout gives it.
        populateErrorView(parentView, backgroundImageId, titleId, textId, null);
    }

    /**
     * Static helper method to assist with re-using error views.
     */
    public static void populateErrorView(View parentView, int backgroundImageId,
                                         int titleId, int textId, View.OnClickListener buttonOnClickListener) {

        // Theming is optional. With no theming instance, no display options or no palette named
        // "theme", every colour step below is skipped and the layout keeps its own colours.
        ApplicationInstance appInstance = ApplicationInstance.getInstanceForTheming();
        ColorPalette theme = appInstance != null && appInstance.displayOptions != null ? appInstance.displayOptions.getPalette("theme") : null;

        if (theme != null) {
            parentView.setBackgroundColor(theme.getPrimaryColor());
        }

        ImageView imageView = (ImageView) parentView.findViewById(R.id.error_background_image);
        // A resource id of zero or below means no image, so the view keeps its layout visibility.
        // The image view may also be missing from the layout.
        if (backgroundImageId > 0 && imageView != null) {
            imageView.setImageResource(backgroundImageId);
            imageView.setVisibility(View.VISIBLE);

            if (theme != null) {
                ViewHelper.setImageTint(imageView, ColorUtil.parseColor(theme.primaryAccent));
            }
        }

        // set text
        if (titleId > 0) {
            // Title and text follow the same rule: an id of zero or below skips that field and
            // leaves its layout state as it is.
            ViewHelper.setTextOrHideById(parentView, R.id.error_title, TheChurchApp.getAppContext().getResources().getString(titleId), true);
            if (theme != null) {
                ViewHelper.setChildTextColor(parentView, R.id.error_title, theme.getPrimaryAccentColor());
            }
        }

        if (textId > 0) {
            ViewHelper.setTextOrHideById(parentView, R.id.error_text, TheChurchApp.getAppContext().getResources().getString(textId), true);
            if (theme != null) {
                ViewHelper.setChildTextColor(parentView, R.id.error_text, theme.getSecondaryAccentColor());
            }
        }

        // show the button, and style it
        if (buttonOnClickListener != null) {
            // Unlike the image view, the button is not null-checked, so any layout used with a
            // listener must contain error_button. Its label is always the try-again string.
            KitButton errorButton = (KitButton) parentView.findViewById(R.id.error_button);
            errorButton.setVisibility(View.VISIBLE);
            errorButton.setText(TheChurchApp.getAppContext().getResources().getString(R.string.error_try_again));
            errorButton.setOnClickListener(buttonOnClickListener);

            if (theme != null) {
                ViewHelper.setTintColor(errorButton, theme.getBlockColor());
                ViewHelper.setTextColor(errorButton, theme.getPrimaryAccentColor());
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflate the view
        View view = inflater.inflate(R.layout.error, null);

        Bundle bundle = getArguments();
        if (bundle != null) {
            // The view is populated only when arguments exist. A fragment created without a bundle
            // shows the bare inflated layout.
            populateErrorView(view,
                    bundle.getInt(KEY_ERROR_BACKGROUND_IMAGE, R.drawable.graphic_lightning),
                    bundle.getInt(KEY_ERROR_TITLE_ID, R.string.error_default_title),
                    bundle.getInt(KEY_ERROR_TEXT_ID, R.string.error_default_text),
                    bundle.getBoolean(KEY_ERROR_SHOW_DEFAULT_RETRY_ACTION, false) ? new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Restarts the main activity for the current app key in upper case.
                            // The new-task and clear-task flags drop the existing task's
                            // activities, so the app starts over.
                            String appKey = ApplicationInstance.getCurrentInstance().getAppKey().toUpperCase();

                            MainActivity.start(appKey, getContext(), Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        }
                    }
                    : null);

            // The options menu is shown unless the arguments set showOptionsMenu to false. Without
            // arguments this call is not made.
            setHasOptionsMenu(bundle.getBoolean("showOptionsMenu", true));
        }

        return view;
    }
}
