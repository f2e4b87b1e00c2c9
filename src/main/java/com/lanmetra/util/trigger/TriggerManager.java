package com.lanmetra.util.trigger;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Toast;

import com.lanmetra.thechurchapp.TheChurchApp;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The app's triggers: hints shown once over a view (the side menu, search, the cast button). A
 * registered trigger is shown by showTriggers when its view is on screen, and never again after.
 */
public class TriggerManager {
    /**
     * Linked, so triggers are checked in registration order; registering a key again only changes
     * its view id.
     */
    private final Map<TriggerKey, Integer> registered = new LinkedHashMap<>();

    public void register(TriggerKey key, int viewId) {
        registered.put(key, viewId);
    }

    /** Registers the trigger and shows it at once over the current activity. */
    public void showTrigger(TriggerKey key, int viewId) {
        register(key, viewId);
        showTriggers(TheChurchApp.getCurrentActivity());
    }

    public void showTriggers(Activity activity) {
        if (activity == null) return;
        SharedPreferences preferences = TheChurchApp.getDefaultPreferences();
        for (Map.Entry<TriggerKey, Integer> trigger : registered.entrySet()) {
            String shownKey = "trigger_shown_" + trigger.getKey().name();
            View view = activity.findViewById(trigger.getValue());
            // A trigger whose view is missing or hidden stays pending for a later call.
            if (preferences.getBoolean(shownKey, false) || view == null || !view.isShown()) continue;
            CharSequence hint = view.getContentDescription();
            if (hint != null) Toast.makeText(activity, hint, Toast.LENGTH_LONG).show();
            // Marked shown even when the view has no content description, so it is skipped from
            // then on.
            preferences.edit().putBoolean(shownKey, true).apply();
        }
    }
}
