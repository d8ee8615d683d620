/*
 * Tests GameOrientationActivity. It finishes once its window gains focus. UpdateOrientationOnStart
 * launches the orientation activity that matches the game's locked orientation, but only when an
 * overlay shows in the other orientation. The game is an EngineActivity created in landscape, and
 * a portrait overlay is faked by overriding getResources.
 */
package com.sylarix.gplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.sylarix.engine.EngineActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameOrientationActivityTest {

    /** A Play overlay activity shown in portrait. */
    public static class PortraitOverlay extends Activity {
        @Override
        public Resources getResources() {
            // Copies the real configuration and forces portrait, so only this activity's resources
            // report portrait while the device stays landscape.
            final Configuration portrait = new Configuration(super.getResources().getConfiguration());
            portrait.orientation = Configuration.ORIENTATION_PORTRAIT;
            return createConfigurationContext(portrait).getResources();
        }
    }

    @Test
    public void closesItselfOnceItHasFocus() {
        final GameOrientationActivity activity = Robolectric.buildActivity(GameOrientationLandscapeActivity.class).setup().get();
        // Losing focus leaves the activity open; only gaining focus finishes it.
        activity.onWindowFocusChanged(false);
        assertFalse(activity.isFinishing());

        activity.onWindowFocusChanged(true);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void overlayInOtherOrientationLaunchesTheGamesLockedOrientation() {
        // The "land" qualifier gives the game, and any activity that does not override its
        // configuration, a landscape orientation.
        RuntimeEnvironment.setQualifiers("land");
        final EngineActivity game = Robolectric.buildActivity(EngineActivity.class).setup().get();
        final Activity overlay = Robolectric.buildActivity(PortraitOverlay.class).setup().get();

        GameOrientationActivity.UpdateOrientationOnStart(overlay);

        // The launch is expected to come from the game activity, so it is read from that
        // activity's shadow and not from the overlay's.
        final Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(GameOrientationLandscapeActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void overlayInGamesOrientationLaunchesNothing() {
        RuntimeEnvironment.setQualifiers("land");
        final EngineActivity game = Robolectric.buildActivity(EngineActivity.class).setup().get();
        final Activity overlay = Robolectric.buildActivity(Activity.class).setup().get();

        // The plain overlay takes the landscape qualifier too, so both orientations agree and
        // nothing is started.
        GameOrientationActivity.UpdateOrientationOnStart(overlay);

        assertNull(shadowOf(game).getNextStartedActivity());
    }
}
