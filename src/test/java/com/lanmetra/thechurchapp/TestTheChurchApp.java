package com.lanmetra.thechurchapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;

import com.lanmetra.thechurchapp.media.MediaPlaybackService;

import org.robolectric.Robolectric;
import org.robolectric.TestLifecycleApplication;

import java.lang.reflect.Method;

/**
 * The app under Robolectric (robolectric.properties): binding MediaPlaybackService gives the
 * service's binder, as on a device; Robolectric alone hands PlaybackController none.
 */
public class TestTheChurchApp extends TheChurchApp implements TestLifecycleApplication {
    @Override
    public void beforeTest(Method method) {
        // Robolectric.setupService runs the service's onCreate, so the binder below comes from a
        // created service.
        MediaPlaybackService service = Robolectric.setupService(MediaPlaybackService.class);
        // From now on, every bindService to this component gets this binder, for each test in this
        // app.
        shadowOf(this).setComponentNameAndServiceForBindService(new ComponentName(this, MediaPlaybackService.class), service.onBind(null));
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
    }
}
