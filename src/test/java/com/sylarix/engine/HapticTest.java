/*
 * Tests Haptic against Robolectric's vibrator shadow. The capability queries follow the vibrator's
 * settings, and an effect plays its pattern once without repeating. Haptic feedback goes through
 * the GL view of the EngineActivity that is alive at the time. A custom shadow of the system
 * vibrator records each feedback request, so the test can see whether the request arrived and
 * whether it was forced.
 */
package com.sylarix.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Vibrator;
import android.view.HapticFeedbackConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSystemVibrator;
import org.robolectric.shadows.ShadowVibrator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HapticTest {

    private static ShadowVibrator vibrator() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(Vibrator.class));
    }

    @Test
    public void capabilitiesFollowTheDevicesVibrator() {
        // Both flags change together, so hasWaveform is checked in both states, but the test does
        // not separate whether it follows the vibrator's presence or amplitude control.
        vibrator().setHasVibrator(false);
        vibrator().setHasAmplitudeControl(false);
        assertFalse(Haptic.hasVibrator());
        assertFalse(Haptic.hasWaveform());
        assertFalse(Haptic.hasAmplitudeControl());

        vibrator().setHasVibrator(true);
        vibrator().setHasAmplitudeControl(true);
        assertTrue(Haptic.hasVibrator());
        assertTrue(Haptic.hasWaveform());
        assertTrue(Haptic.hasAmplitudeControl());
    }

    @Test
    public void effectPlaysItsWaveformOnce() {
        // The pattern alternates off and on durations in milliseconds, and the amplitudes give one
        // value per segment, zero for the off segments. A repeat of -1 is Vibrator's convention
        // for playing once.
        final long[] pattern = {0, 100, 50, 200};
        Haptic.makeEffect(pattern, new int[] {0, 255, 0, 128}).play();

        assertTrue(vibrator().isVibrating());
        assertArrayEquals(pattern, vibrator().getPattern());
        assertEquals(-1, vibrator().getRepeat());
    }

    /** The device's vibrator, which plays the haptic feedback that views ask for. */
    @Implements(className = "android.os.SystemVibrator", isInAndroidSdk = false)
    public static class FeedbackVibrator extends ShadowSystemVibrator {
        /**
         * This list is static and shared across tests, so the test that uses it clears it first.
         */
        static final List<String> feedback = new ArrayList<>();

        @Implementation
        protected void performHapticFeedback(int constant, boolean always, String reason, boolean fromIme) {
            feedback.add(constant + (always ? " always" : ""));
        }
    }

    @Test
    @Config(shadows = FeedbackVibrator.class)
    public void hapticFeedbackReachesTheGLViewOfTheRunningActivity() {
        FeedbackVibrator.feedback.clear();
        // No activity is alive yet, so Engine.getActivity is null and nothing is recorded.
        Haptic.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        assertTrue(FeedbackVibrator.feedback.isEmpty());

        final ActivityController<EngineActivity> controller = Robolectric.buildActivity(EngineActivity.class).setup();
        // Feedback is disabled on the GL view, yet the request still arrives marked "always",
        // which shows that Haptic forces it past the view's own setting.
        controller.get().getGLView().setHapticFeedbackEnabled(false);
        Haptic.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        assertEquals(Collections.singletonList(HapticFeedbackConstants.LONG_PRESS + " always"), FeedbackVibrator.feedback);

        // onDestroy clears Engine's activity, so the next request records nothing and the count
        // stays at one.
        controller.destroy();
        Haptic.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        assertEquals(1, FeedbackVibrator.feedback.size());
    }
}
