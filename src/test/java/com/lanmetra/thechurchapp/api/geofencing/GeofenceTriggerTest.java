/*
 * Drives a geofence trigger from start to finish. Silent FCM pushes carrying a notification action
 * with a geofence trigger are fed to PushIntentService, which keeps the action pending in
 * TriggerActionManager without showing anything. A resumed session first asks for fine location
 * and, once it is granted, creates the geofence PendingIntent. A geofence broadcast built here is
 * then scheduled as a job for GeofenceIntentService, whose work shows the notification. An exit
 * transition shows nothing, and a push carrying a remove command drops the pending key.
 */
package com.lanmetra.thechurchapp.api.geofencing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.location.Geofence;
import com.google.firebase.messaging.RemoteMessage;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.EntryPointTest;
import com.lanmetra.thechurchapp.api.PushIntentService;
import com.lanmetra.util.TriggerActionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;

/** Job: geofence triggers are kept, refreshed when a session resumes, and run when a geofence is entered. */
@RunWith(RobolectricTestRunner.class)
public class GeofenceTriggerTest extends EntryPointTest {
    /**
     * The %s slot lets a test put extra fields, such as a command, before the triggers; an empty
     * string gives the plain action. The identifier g1 is the key that the pending-action checks
     * look up.
     */
    private static final String WELCOME = "{\"handler\":\"notification\",\"identifier\":\"g1\",\"body\":\"Welcome to church\",%s"
            + "\"triggers\":[{\"type\":\"geofence\",\"latitude\":51.5,\"longitude\":-0.12,\"radius\":150}]}";

    private PushIntentService push;
    private NotificationManager notifier;

    @Before
    public void startPushService() {
        // Built through Robolectric's service controller so that the service is created with an
        // application context before onMessageReceived is called.
        push = Robolectric.buildService(PushIntentService.class).create().get();
        notifier = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void silentPush(String command) throws Exception {
        // Both data entries go on one message: silent keeps the push from showing anything itself,
        // and actions wraps the single WELCOME action in a JSON array.
        push.onMessageReceived(new RemoteMessage.Builder("1234@fcm.googleapis.com").addData("silent", "true")
                .addData("actions", "[" + String.format(WELCOME, command) + "]").build());
        // Idles the main looper so any work the push posted there has run before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The broadcast that Play services sends for the geofence's PendingIntent. */
    private Intent geofenceEvent(int transition) {
        // The request id, circular region and enter transition mirror the trigger in WELCOME, so
        // that the event can be matched to the pending action.
        Geofence geofence = new Geofence.Builder().setRequestId("g1#0").setCircularRegion(51.5, -0.12, 150)
                .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER).build();
        Parcel parcel = Parcel.obtain();
        ((Parcelable) geofence).writeToParcel(parcel, 0);
        ArrayList<byte[]> geofences = new ArrayList<>();
        // Each geofence travels as the marshalled bytes of its parcel, one array per entry in the
        // geofence-list extra.
        geofences.add(parcel.marshall());
        // marshall has already returned the bytes, so the parcel can be recycled here.
        parcel.recycle();
        // The action and package match the receiver the app registers, so sendBroadcast reaches
        // it. The transition extra tells enter apart from exit.
        return new Intent(TriggerActionManager.ACTION_RECEIVE_GEOFENCE).setPackage(app.getPackageName())
                .putExtra("com.google.android.location.intent.extra.transition", transition)
                .putExtra("com.google.android.location.intent.extra.geofence_list", geofences);
    }

    private static void resumeSession(Activity activity) throws InterruptedException {
        // Stopping, waiting 750 ms and starting again is how these tests make the next start count
        // as a resumed session.
        TheChurchApp.onAppStopped();
        Thread.sleep(750);
        TheChurchApp.onActivityStarted(activity);
    }

    @Test
    public void aGeofenceTriggerIsKeptRefreshedOnResumeAndRunWhenEntered() throws Exception {
        // The same push is sent twice, and both checks below must hold after the repeat.
        silentPush("");
        silentPush("");
        assertTrue(TriggerActionManager.getInstance().getPendingActionKeys().contains("g1"));
        assertEquals(0, shadowOf(notifier).size());
        // each push registers the geofence receiver, but only once
        int registered = 0;
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            // Counts only the receivers whose filter has the geofence action, because other
            // receivers are registered too.
            if (w.intentFilter.hasAction(TriggerActionManager.ACTION_RECEIVE_GEOFENCE)) registered++;
        }
        assertEquals(1, registered);

        // a resumed session refreshes the triggers: fine location is asked for, then the geofences are added
        Activity activity = Robolectric.setupActivity(Activity.class);
        // A first start opens the session, so that the resumeSession calls below are resumes.
        TheChurchApp.onActivityStarted(activity);
        resumeSession(activity);
        // Without the permission, the refresh stops at the permission request.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        Intent geofencesIntent = new Intent(TriggerActionManager.ACTION_RECEIVE_GEOFENCE).setPackage(app.getPackageName());
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so null shows that no
        // geofences were added. The request code and intent must equal those the app uses.
        assertNull(PendingIntent.getBroadcast(app, 0, geofencesIntent, PendingIntent.FLAG_NO_CREATE));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        resumeSession(activity);
        // After the grant, the second resume does create the broadcast PendingIntent.
        assertNotNull(PendingIntent.getBroadcast(app, 0, geofencesIntent, PendingIntent.FLAG_NO_CREATE));

        // entering the geofence: the receiver hands the event to GeofenceIntentService, which shows the notification
        Intent event = geofenceEvent(Geofence.GEOFENCE_TRANSITION_ENTER);
        app.sendBroadcast(event);
        shadowOf(Looper.getMainLooper()).idle();
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The receiver's pending job with id 1 names GeofenceIntentService, which proves the event
        // was handed to that service.
        assertEquals(GeofenceIntentService.class.getName(), jobs.getPendingJob(1).getService().getClassName());
        // The pending job is not run by the scheduler here, so the same event is given straight to
        // onHandleWork.
        Robolectric.buildService(GeofenceIntentService.class).create().get().onHandleWork(event);
        // The notification may be posted from another thread, so await keeps polling and idling
        // the looper for up to 5 s.
        await(() -> shadowOf(notifier).size() == 1);
        // The android.text extra holds the notification body that WELCOME sets.
        assertEquals("Welcome to church", shadowOf(notifier).getAllNotifications().get(0).extras.getCharSequence("android.text").toString());
    }

    @Test
    public void leavingAGeofenceRunsNothingAndARemoveCommandDropsTheTrigger() throws Exception {
        silentPush("");
        // An exit transition is handed straight to the service's work method.
        new GeofenceIntentService().onHandleWork(geofenceEvent(Geofence.GEOFENCE_TRANSITION_EXIT));
        // The sleep and idle give any background work time to post a notification, so the zero
        // count below is meaningful.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(notifier).size());

        // The same identifier with command remove takes g1 off the pending keys.
        silentPush("\"command\":\"remove\",");
        assertFalse(TriggerActionManager.getInstance().getPendingActionKeys().contains("g1"));
    }
}
