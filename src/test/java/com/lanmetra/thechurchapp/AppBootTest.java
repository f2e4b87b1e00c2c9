package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import com.lanmetra.thechurchapp.onenewman.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Application boots under Robolectric from the merged manifest and the aapt-built resources. */
@RunWith(RobolectricTestRunner.class)
public class AppBootTest {

    @Test
    public void applicationBootsWithManifestAndResources() {
        Application app = RuntimeEnvironment.getApplication();
        // The package name comes from the merged manifest; it equals the package of the imported
        // R.
        assertEquals("com.lanmetra.thechurchapp.onenewman", app.getPackageName());
        // Passes only when the manifest's label resolves through the built resources to app_name.
        assertEquals(app.getString(R.string.app_name), app.getPackageManager().getApplicationLabel(app.getApplicationInfo()).toString());
        // the other R classes that the code names share the app's ids
        assertEquals(R.string.app_name, com.lanmetra.thechurchapp.R.string.app_name);
    }
}
