/*
 * Boots the app through the launch intent the package manager returns for this package, builds
 * whichever activity that intent names, and checks the text of its first screen.
 * AndroidKeyStoreStub.install() runs before anything else so the activity is set up after it.
 */
package au.com.miberex.smsgateway;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import au.com.miberex.smsgateway.stubs.AndroidKeyStoreStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as the phone's launcher does and reads the first screen. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void launcherOpensTheControlScreen() throws Exception {
        AndroidKeyStoreStub.install();
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The activity class comes from the intent's component, so the test follows whichever
        // activity the package declares as its launcher instead of naming one.
        Class<? extends Activity> activity =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        String screen = Screens.text(Robolectric.buildActivity(activity, launch).setup().get());
        assertTrue(screen, screen.contains("Gateway stopped"));
        assertTrue(screen, screen.contains("Add your first system"));
        // The permission line and the background line must sit next to each other, separated by
        // one newline.
        assertTrue(screen, screen.contains("SMS permission needed\nAllow background operation to avoid delays"));
        assertTrue(screen, screen.contains("Example SMS Gateway · v1.1.0"));
    }
}
