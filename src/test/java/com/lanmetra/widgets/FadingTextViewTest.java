/*
 * The first setText shows at once. Later texts wait while the shown title fades out, and only the
 * last one given ("Sermons", not "Events") appears once the animation ends, at full alpha.
 */
package com.lanmetra.widgets;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FadingTextViewTest {

    @Test
    public void aShownTitleFadesOutBeforeTheNewTextShows() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        FadingTextView title = new FadingTextView(activity);
        activity.setContentView(title);

        title.setText("Home");
        assertEquals("Home", title.getText().toString());

        title.setText("Events");
        title.setText("Sermons");
        assertEquals("Home", title.getText().toString());

        // One second of looper time covers the fade out and the fade back in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Sermons", title.getText().toString());
        assertEquals(1f, title.getAlpha(), 0f);
    }
}
