package com.mg0.pf.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as a device would, under Robolectric (the device's part only): Android creates
 * the application from the manifest, the launcher opens the app's launch activity, and its first
 * frame is drawn. Run it with `mvn -q test -Dtest=Launcher`; the log and the native engine's
 * calls are printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @BeforeClass
    public static void logToStdout() {
        System.setProperty("robolectric.logging", "stdout");
    }

    @Test
    public void start() throws Exception {
        final Application application = RuntimeEnvironment.getApplication();
        final Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        System.out.println("[launcher] starting " + launch.getComponent().getClassName());
        final Class<? extends Activity> activityClass =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);

        final Activity activity = Robolectric.buildActivity(activityClass, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(android.R.id.content).getViewTreeObserver().dispatchOnDraw();

        // The advertising id is looked up on a thread of its own.
        ShadowEngine.awaitCall("nativeOnGoogleAdvertisingIdReady");
        ShadowEngine.awaitNativeThread();
        System.out.println("[launcher] started " + activity.getClass().getName());
    }
}
