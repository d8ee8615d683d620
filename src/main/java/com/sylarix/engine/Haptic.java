/*
 * Gives the engine access to the device vibrator. The Vibrator is resolved once when the class
 * loads, through VibratorManager on Android 12 and later with the older vibrator service as
 * fallback, and is null if lookup throws. Capability checks report false below Android 8 or
 * without a vibrator, makeEffect turns a timing and amplitude waveform into an Effect that plays
 * once, and performHapticFeedback uses the activity's GL view instead.
 */
package com.sylarix.engine;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.view.HapticFeedbackConstants;

public class Haptic {

    public static boolean hasVibrator() {
        if (vibrator != null) return vibrator.hasVibrator();
        return false;
    }

    public static void performHapticFeedback(final int kind) {
        final EngineActivity activity = Engine.getActivity();
        if (activity != null) activity.getGLView().performHapticFeedback(kind,
                HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING | // Ignore the setting in Settings
                        HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING); // Ignore the setting in the view
    }

    public static boolean hasWaveform() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Waveforms need VibrationEffect from Android 8, so older versions report false even
            // when a vibrator exists.
            return vibrator != null && vibrator.hasVibrator();
        } else return false;
    }

    public static boolean hasAmplitudeControl() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return vibrator != null && vibrator.hasAmplitudeControl();
        } else return false;
    }

    public static Effect makeEffect(final long[] pattern, final int[] amplitudes) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (vibrator != null) {
                // Repeat index -1 plays the waveform once; pattern and amplitudes must have equal
                // length or createWaveform throws.
                final VibrationEffect effect = VibrationEffect.createWaveform(pattern, amplitudes, -1);
                if (effect != null) {
                    return new Effect(effect);
                }
            }
        }
        // Callers must handle null, returned below Android 8 or when no vibrator was found.
        return null;
    }

    @SuppressWarnings("unused")
    public static class Effect {
        final VibrationEffect vibrationEffect;

        public Effect(VibrationEffect vibrationEffect) {
            this.vibrationEffect = vibrationEffect;
        }

        public void play() {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Any exception from vibrate is logged and swallowed so a failed vibration
                    // never reaches the caller.
                    vibrator.vibrate(vibrationEffect);
                }
            } catch (Exception ex) {
                Logger.logWarning("[Haptic] Skip vibration " + ex.toString());
            }
        }
    }

    static private Vibrator getVibrator() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                final VibratorManager vm = (VibratorManager) Engine.getContext().getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
                if (vm != null) {
                    return vm.getDefaultVibrator();
                }
            }
            // Reached below Android 12 or when the manager service is unavailable.
            return (Vibrator) Engine.getContext().getSystemService(Context.VIBRATOR_SERVICE);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Set during class loading, so Engine must already hold a context when Haptic is first
     * touched.
     */
    final static Vibrator vibrator = getVibrator();
}
