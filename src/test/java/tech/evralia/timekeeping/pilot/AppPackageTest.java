/*
 * Loads the app under Robolectric and checks three things from the packaged manifest and
 * resources: the launcher intent resolves to MainActivity, the package reports the expected
 * version name, and the splash view can be built from the app's resources.
 */
package tech.evralia.timekeeping.pilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The manifest and resources the build packages: launcher, version and the preparation splash. */
@RunWith(RobolectricTestRunner.class)
public class AppPackageTest {
    @Test public void launcherVersionAndSplashResourcesLoad() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // getLaunchIntentForPackage returns null when no launcher activity is declared, so a
        // missing launcher entry fails here with a NullPointerException rather than an assertion
        // message.
        assertEquals("tech.evralia.timekeeping.pilot.MainActivity", launch.getComponent().getClassName());
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        assertEquals("1.0.7", info.versionName);
        // Constructing BrandGlowView inflates nothing but must resolve its resources, so a
        // resource the build dropped fails the test here.
        assertNotNull(new BrandGlowView(app));
    }
}
