/*
 * Supplies the Cast framework's options. It first builds the media notification (rewind,
 * play/pause and stop-casting buttons, a 15-second skip step, the small icon and CastActivity as
 * its target), then wraps it in media options that also use CastActivity as the expanded
 * controller, and finally sets the receiver application id and the stop-on-end behaviour. Each
 * builder's result feeds the next, so the three builds must run in this order.
 */
package com.lanmetra.util.cast;

import android.content.Context;
import android.os.Build;

import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.cast.framework.media.NotificationOptions;
import com.lanmetra.thechurchapp.CastActivity;
import com.lanmetra.thechurchapp.onenewman.R;
import com.lanmetra.util.StringUtils;

import java.util.Arrays;
import java.util.List;

public class CastOptionsProvider implements OptionsProvider {
    @Override
    public CastOptions getCastOptions(Context context) {
        String customCastAppId = "";

        // fall back to the default media receiver
        if (!StringUtils.isNotEmpty(customCastAppId))
            customCastAppId = "CC1AD845";

        // media control buttons - rewind, play pause, stop casting
        String[] actions = {"com.google.android.gms.cast.framework.action.REWIND",
                "com.google.android.gms.cast.framework.action.TOGGLE_PLAYBACK",
                "com.google.android.gms.cast.framework.action.STOP_CASTING"};
        NotificationOptions.Builder notificationBuilder = new NotificationOptions.Builder();
        // The index array picks entries of the action list for the compact notification view, so
        // all three buttons appear there as well.
        notificationBuilder.setActions(Arrays.asList(actions), new int[]{0, 1, 2});
        // Devices from Lollipop on get the notification drawable, older ones fall back to the
        // launcher mipmap icon.
        notificationBuilder.setSmallIconDrawableResId(Build.VERSION.SDK_INT>= Build.VERSION_CODES.LOLLIPOP ? R.drawable.icon_notification : R.mipmap.icon);
        notificationBuilder.setTargetActivityClassName(CastActivity.class.getName());
        // 15000 (15 sec)
        notificationBuilder.setSkipStepMs(15000L);

        // The notification options must be fully set before they are built here; later builder
        // calls do not reach notificationOptions.
        NotificationOptions notificationOptions = notificationBuilder.build();

        CastMediaOptions.Builder mediaOptionsBuilder = new CastMediaOptions.Builder();
        // The expanded controller and the notification target are the same activity.
        mediaOptionsBuilder.setExpandedControllerActivityClassName(CastActivity.class.getName());
        mediaOptionsBuilder.setNotificationOptions(notificationOptions);

        CastMediaOptions mediaOptions = mediaOptionsBuilder.build();

        // Build the options
        CastOptions.Builder optionsBuilder = new CastOptions.Builder();

        optionsBuilder.setCastMediaOptions(mediaOptions);
        // Ending the session on the sender also stops the app running on the receiver.
        optionsBuilder.setStopReceiverApplicationWhenEndingSession(true);
        optionsBuilder.setReceiverApplicationId(customCastAppId);

        return optionsBuilder.build();
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        // No session providers beyond the Cast one are added.
        return null;
    }
}
