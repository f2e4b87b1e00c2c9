/*
 * Keeps a playback notification and the service's foreground state in step with
 * PlaybackController. onStartCommand subscribes to playback events and shows the current item. A
 * Prepared state rebuilds and posts the notification, and an Error state stops the service. From
 * Lollipop on the notification uses MediaStyle tied to the controller's media session, and earlier
 * versions use custom RemoteViews layouts. In both, each button sends an ACTION_MEDIA_BUTTON key
 * event to MediaIntentReceiver. The service stays in the foreground only while the controller
 * reports loading.
 */
package com.lanmetra.thechurchapp.media;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.view.KeyEvent;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistHandler;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.thechurchapp.onenewman.R;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.ColorUtil;
import com.lanmetra.util.Logger;
import com.lanmetra.util.PlaybackState;
import com.lanmetra.util.cast.CastManager;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MediaPlaybackService
        extends Service
        implements PlaybackController.PlaybackListener {

    // Binder
    public class LocalBinder
            extends Binder {
        /**
         * Lets in-process clients that bind to the service reach the running instance.
         */
        MediaPlaybackService getService() {
            return MediaPlaybackService.this;
        }
    }

    // Private
    private final IBinder binder = new LocalBinder();
    private NotificationManager notificationManager;
    private Timer progressTimer = new Timer();
    private String trackTitle;
    private String trackSubtitle;
    private String trackDetail;
    private int playPauseIcon;
    /**
     * Set only by showCurrentItem(true) and cleared when the notification is hidden.
     * showNotification(true) posts nothing while this is false, so the track text must be filled
     * in first.
     */
    private boolean notificationShown = false;
    /**
     * On MediaStyle versions this is discarded and rebuilt on every buildNotification call.
     */
    private NotificationCompat.Builder notificationBuilder;
    // "Becoming noisy" reaches only receivers registered at run time (API 26+).
    private final MediaIntentReceiver noisyReceiver = new MediaIntentReceiver();

    // Lifecycle
    @Override
    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    @Override
    public void onCreate() {
        // The timer and the noisy receiver are started for the service's whole lifetime, and
        // onDestroy reverses both.
        this.notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        this.startProgressTimer();
        this.registerReceiver(this.noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    }

    @Override
    public void onDestroy() {
        Logger.log("MediaPlaybackService", "onDestroy");
        PlaybackController.pausePlayback();
        PlaybackController.removeListener(this);
        this.showNotification(false);
        this.stopProgressTimer();
        this.unregisterReceiver(this.noisyReceiver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.log("MediaPlaybackService", "onStart");
        // After the process is killed, START_STICKY restarts the service with a null intent. In
        // that case the service stops itself instead of showing a notification with no context.
        if (intent == null) {
            this.stopSelf();
        } else {
            PlaybackController.addListener(this);
            this.showCurrentItem(true);
        }
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Logger.log("MediaPlaybackService", "onTaskRemoved");
        PlaybackController.pausePlayback();
        PlaybackController.removeListener(this);
        this.stopPlayback();
        stopForeground(true);
    }

    // Logic
    private PendingIntent createKeyPendingIntent(Intent intent, int keyCode, int requestCode) {
        // One Intent object is reused for all buttons. Intents that differ only in extras count as
        // equal for PendingIntent matching, so each button needs its own request code, or
        // FLAG_UPDATE_CURRENT would overwrite the key. Both layouts use the same codes: previous
        // 1, play/pause 2, next 3, stop 4.
        intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        return PendingIntent.getBroadcast(TheChurchApp.getAppContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void bindTrackInfo(RemoteViews remoteViews) {
        if (remoteViews == null) return;
        remoteViews.setTextViewText(R.id.track_title, this.trackTitle);
        remoteViews.setTextViewText(R.id.track_subtitle, this.trackSubtitle);
        Bitmap albumArt = PlaybackController.getInstance().albumArt;
        if (albumArt != null) {
            remoteViews.setImageViewBitmap(R.id.track_album_art, albumArt);
        } else {
            // When there is no album art, the app icon is shown.
            remoteViews.setImageViewResource(R.id.track_album_art, R.mipmap.icon);
        }
    }

    private void setButtonClick(RemoteViews remoteViews, Intent baseIntent, int componentId, int keyCode, int requestCode) {
        remoteViews.setOnClickPendingIntent(componentId, this.createKeyPendingIntent(baseIntent, keyCode, requestCode));
    }

    private RemoteViews createRemoteViews(int notificationLayoutId) {
        RemoteViews remoteViews = new RemoteViews(AppUtil.getPackageName(), notificationLayoutId);
        ComponentName componentName = new ComponentName(TheChurchApp.getAppContext(), MediaIntentReceiver.class);
        Intent buttonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        buttonIntent.setComponent(componentName);
        this.setButtonClick(remoteViews, buttonIntent, R.id.notification_prev, KeyEvent.KEYCODE_MEDIA_PREVIOUS, 1);
        this.setButtonClick(remoteViews, buttonIntent, R.id.notification_play, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 2);
        this.setButtonClick(remoteViews, buttonIntent, R.id.notification_next, KeyEvent.KEYCODE_MEDIA_NEXT, 3);
        this.setButtonClick(remoteViews, buttonIntent, R.id.notification_close, KeyEvent.KEYCODE_MEDIA_STOP, 4);
        return remoteViews;
    }

    private void showCurrentItem(boolean foreground) {
        PlaylistItem currentItem = PlaybackController.getInstance().getCurrentItem();
        // With no current item, only the timer is stopped and the notification is left untouched.
        if (currentItem == null) {
            this.stopProgressTimer();
            return;
        }
        if (foreground) {
            List<String> textArray = currentItem.getTextArray();
            this.notificationShown = true;
            // The first three text entries become title, subtitle and detail, and missing entries
            // become null. Example: a two-entry array leaves trackDetail null.
            this.trackTitle = textArray != null && textArray.size() > 0 ? textArray.get(0) : null;
            this.trackSubtitle = textArray != null && textArray.size() > 1 ? textArray.get(1) : null;
            this.trackDetail = textArray != null && textArray.size() > 2 ? textArray.get(2) : null;
            this.playPauseIcon = R.drawable.button_notification_pause;
            this.ensureNotificationBuilder();
            this.buildNotification();
        }
        // When foreground is false (the casting case), the notification is hidden.
        this.showNotification(foreground);
    }

    private void ensureNotificationBuilder() {
        if (this.notificationBuilder == null) {
            // Old channels are cleaned up before this service's channel is checked or created.
            AppUtil.cleanupNotificationChannels();
            final String NOTIFICATION_CHANNEL_ID = "sapMediaPlayer";
            NotificationManager notificationManager = (NotificationManager) TheChurchApp.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // Channels exist only from Android O on. The channel is created once, with low
            // importance.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID) == null) {
                NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Media Player", NotificationManager.IMPORTANCE_LOW);
                notificationManager.createNotificationChannel(notificationChannel);
            }
            Intent intent = PlaylistHandler.createHandlerForLoadedPlaylist().getIntent(this);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(TheChurchApp.getAppContext(), NOTIFICATION_CHANNEL_ID);
            notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            // Tapping the notification opens the screen for the loaded playlist.
            notificationBuilder.setContentIntent(PendingIntent.getActivity(this, 0, intent, 0));
            notificationBuilder.setSmallIcon(R.drawable.icon_notification);
            notificationBuilder.setShowWhen(false);
            notificationBuilder.setOngoing(true);
            this.notificationBuilder = notificationBuilder;
            if (this.supportsMediaStyle()) {
                androidx.media.app.NotificationCompat.MediaStyle style = new androidx.media.app.NotificationCompat.MediaStyle();
                style.setMediaSession(PlaybackController.getInstance().getMediaSessionToken());
                // The compact view shows the first three actions in the order buildNotification
                // adds them: previous, play/pause, next.
                style.setShowActionsInCompactView(0, 1, 2);
                notificationBuilder.setStyle(style);
            }
        }
    }

    private boolean supportsMediaStyle() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    private void startProgressTimer() {
        this.progressTimer.scheduleAtFixedRate(
                new TimerTask() {
                    @Override
                    public void run() {
                    }
                },
                0,
                5000 // period
        );
    }

    private void stopProgressTimer() {
        if (this.progressTimer != null) this.progressTimer.cancel();
    }

    private void buildNotification() {
        if (this.supportsMediaStyle()) {
            // addAction appends to the builder, so the builder is recreated on each call to stop
            // actions from piling up across rebuilds.
            this.notificationBuilder = null;
            this.ensureNotificationBuilder();
        }
        if (this.notificationBuilder == null) return;
        this.notificationBuilder.setTicker(this.trackTitle);
        // Before Lollipop, the small and expanded custom layouts carry the buttons and track info.
        // The method returns before any of the MediaStyle settings below.
        if (!this.supportsMediaStyle()) {
            RemoteViews remoteViews = this.createRemoteViews(R.layout.notification_audio);
            remoteViews.setImageViewResource(R.id.notification_play, this.playPauseIcon);
            remoteViews.setImageViewResource(R.id.notification_prev, R.drawable.button_notification_rewind_15);
            remoteViews.setImageViewResource(R.id.notification_next, R.drawable.button_notification_fastforward_15);
            this.bindTrackInfo(remoteViews);
            this.notificationBuilder.setCustomContentView(remoteViews);
            RemoteViews expandedView = this.createRemoteViews(R.layout.notification_audio_big);
            expandedView.setImageViewResource(R.id.notification_play, this.playPauseIcon);
            expandedView.setImageViewResource(R.id.notification_prev, R.drawable.button_notification_rewind_15);
            expandedView.setImageViewResource(R.id.notification_next, R.drawable.button_notification_fastforward_15);
            this.bindTrackInfo(expandedView);
            this.notificationBuilder.setCustomBigContentView(expandedView);
            return;
        }
        // Overrides the ongoing flag set when the builder was created. The notification can be
        // swiped away while not loading, and the delete intent then sends a stop key.
        this.notificationBuilder.setOngoing(PlaybackController.getInstance().isLoading());
        this.notificationBuilder.setContentTitle(this.trackTitle);
        this.notificationBuilder.setContentText(this.trackSubtitle);
        this.notificationBuilder.setSubText(this.trackDetail);
        this.notificationBuilder.setLargeIcon(PlaybackController.getInstance().albumArt);
        ComponentName componentName = new ComponentName(TheChurchApp.getAppContext(), MediaIntentReceiver.class);
        Intent buttonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        buttonIntent.setComponent(componentName);
        this.notificationBuilder.setDeleteIntent(this.createKeyPendingIntent(buttonIntent, KeyEvent.KEYCODE_MEDIA_STOP, 4));
        this.notificationBuilder.addAction(R.drawable.button_notification_rewind_15, null, this.createKeyPendingIntent(buttonIntent, KeyEvent.KEYCODE_MEDIA_PREVIOUS, 1));
        this.notificationBuilder.addAction(this.playPauseIcon, null, this.createKeyPendingIntent(buttonIntent, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 2));
        this.notificationBuilder.addAction(R.drawable.button_notification_fastforward_15, null, this.createKeyPendingIntent(buttonIntent, KeyEvent.KEYCODE_MEDIA_NEXT, 3));

        // The item color is applied only below Android O and only when it contrasts with white.
        // Example: a null color string leaves color at 0, so no color is set.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            String colorStr = PlaybackController.getInstance().getColorHex();
            int color = 0;
            if (colorStr != null)
                color = ColorUtil.parseColorOrDefault(colorStr);

            // Only color if the background is contrasting on white.
            if (color != 0 && ColorUtil.isContrasting(color, Color.WHITE)) {
                this.notificationBuilder.setColor(color);
                this.notificationBuilder.setColorized(true);
            }
        }
    }

    public void stopPlayback() {
        Logger.log("MediaPlaybackService", "onStop");
        this.showNotification(false);
        this.stopProgressTimer();
    }

    public void setPlayPauseIcon(int resourceId) {
        this.playPauseIcon = resourceId;
        this.rebuildNotification();
    }

    /**
     * Shows or hides the playback notification and switches the service in or out of the
     * foreground to match.
     */
    public void showNotification(boolean show) {
        if (show) {
            if (this.notificationBuilder != null && this.notificationManager != null && this.notificationShown) {
                Notification notification = this.notificationBuilder.build();
                // The same id is used for notify, startForeground and cancel, so all three refer
                // to one notification.
                this.notificationManager.notify(R.string.audio_service_started, notification);
                if (PlaybackController.getInstance().isLoading()) {
                    startForeground(R.string.audio_service_started, notification);
                } else {
                    // False means the notification remains when the service is removed from foreground
                    stopForeground(false);
                }
            }
        } else {
            // Hiding leaves the foreground state first, then cancels the notification by id, and
            // requires showCurrentItem(true) before it can be shown again.
            stopForeground(false);
            if (this.notificationManager != null) this.notificationManager.cancel(R.string.audio_service_started);
            this.notificationShown = false;
        }
    }

    public void rebuildNotification() {
        this.buildNotification();
        // The notification is hidden while casting.
        this.showNotification(!CastManager.isCasting());
    }

    // Listener implementation
    @Override
    public void onPlayerStateChanged(PlaybackState state) {
        if (state == PlaybackState.Prepared) {
            // On Prepared, the current item is shown, or hidden while casting. On Error, the
            // notification is removed and the service stops itself.
            this.showCurrentItem(!CastManager.isCasting());
        } else if (state == PlaybackState.Error) {
            this.stopPlayback();
            this.stopSelf();
        }
    }

    @Override
    public void onSeekComplete(PlaybackController controller) {

    }

    @Override
    public void onPositionChanged(PlaylistItem currentItem, int currentPosition, int duration) {

    }

    @Override
    public void onBufferedChanged(int percent) {

    }

    @Override
    public void onScan(PlaybackController controller) {

    }

    @Override
    public void onLocalAudioItemDeleted(PlaylistItem item, PlaybackController controller) {

    }
}
