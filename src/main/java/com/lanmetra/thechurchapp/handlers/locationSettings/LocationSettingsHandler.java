package com.lanmetra.thechurchapp.handlers.locationSettings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.Settings;
import android.widget.Toast;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.onenewman.R;

/**
 * The location settings ("locationSettings"): opens the system settings of the app, where the
 * user allows or denies its use of the device's location.
 */
public class LocationSettingsHandler extends NavigationHandler {
    /**
     * Rebuilt by name, like other navigation handlers.
     */
    public static final Parcelable.Creator<NavigationHandler> CREATOR = new NavigationCreator();

    /** The app settings page, after the user denied location for good (with a word why). */
    public static void dispatchPreferenceActivity(Activity activity) {
        if (activity == null) return;
        // Shown before leaving, so the user learns why the settings opened.
        Toast.makeText(activity, R.string.location_permission_denied, Toast.LENGTH_LONG).show();
        activity.startActivity(createPreferenceIntent(activity));
    }

    private static Intent createPreferenceIntent(Context context) {
        // This is the details page of this app's own package.
        return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.getPackageName(), null));
    }

    /** True on devices with a location provider. */
    public boolean isSupported() {
        // Uses the app context, so it works without an activity.
        return TheChurchApp.getAppContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION);
    }

    @Override
    public Intent getIntent(Context context) {
        // Always the settings page: no feed URL is used, the external flag is ignored, and the
        // intent is never null.
        return createPreferenceIntent(context);
    }
}
