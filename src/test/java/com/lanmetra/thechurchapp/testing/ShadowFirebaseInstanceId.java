/*
 * Replaces FirebaseInstanceId so that no Firebase services get built. getInstance makes the object
 * through the emptied constructor, and getInstanceId answers at once with the static token. Tests
 * can set token before the app asks for it; nothing here resets it.
 */
package com.lanmetra.thechurchapp.testing;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.inject.Provider;
import com.google.firebase.installations.FirebaseInstallationsApi;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/** FCM's token service isn't here: the instance id answers with the token that FCM handed the app. */
@Implements(FirebaseInstanceId.class)
public class ShadowFirebaseInstanceId {
    public static String token = "fcm-token";

    /**
     * The empty body skips the real constructor's setup, which is why getInstance can pass null
     * for both providers and for the installations.
     */
    @Implementation
    protected void __constructor__(FirebaseApp app, Provider<?> userAgent, Provider<?> heartBeat, FirebaseInstallationsApi installations) {
    }

    @Implementation
    protected static FirebaseInstanceId getInstance(FirebaseApp app) {
        return Shadow.newInstance(FirebaseInstanceId.class,
                new Class<?>[]{FirebaseApp.class, Provider.class, Provider.class, FirebaseInstallationsApi.class},
                new Object[]{app, null, null, null});
    }

    @Implementation
    protected Task<InstanceIdResult> getInstanceId() {
        // Tasks.forResult returns a task that is already complete, so the app's listeners get the
        // token without waiting.
        return Tasks.forResult(new InstanceIdResult() {
            public String getId() { return "installation"; }
            public String getToken() { return token; }
        });
    }
}
