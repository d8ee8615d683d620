/*
 * Brings the screen back to the game's fixed orientation after another activity appears in a
 * different one. UpdateOrientationOnStart compares the showing activity's orientation with the
 * engine activity's and, when needed, starts a landscape or portrait orientation activity. An
 * instance of this class sets the shared static flag in onCreate, then clears it and finishes as
 * soon as its window gains focus.
 */
package com.sylarix.gplay;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;

import com.sylarix.engine.Engine;
import com.sylarix.engine.EngineActivity;
import com.sylarix.engine.Logger;

public class GameOrientationActivity extends Activity {

    /**
     * Shared by all instances and the static methods; while true, UpdateOrientationOnStart
     * launches nothing, so only one orientation activity is pending at a time.
     */
    private static boolean active;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        active = true;
    }

    @Override
    public void onWindowFocusChanged (boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus)
        {
            // Clearing before finishing lets the next UpdateOrientationOnStart call launch again.
            active = false;
            finish();
        }
    }

    static boolean IsGPlayActivity(Activity activity) {
        // Substring match on the class name, so any class under that package name counts.
        return activity.getClass().getName().contains("com.google.android.gms");
    }

    static void UpdateOrientationOnStart(Activity showingActivity)
    {
        if (!active)
        {
            final EngineActivity currentActivity = Engine.getActivity();
            // On API 27 the launch skips the orientation check.
            if (currentActivity != null && ((Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1) || !IsValidOrientation(showingActivity, currentActivity)))
                LaunchOrientationActivity(currentActivity);
        }
    }

    private static boolean IsValidOrientation(Activity newActivity, EngineActivity currentActivity)
    {
        final int newOrientation = newActivity.getResources().getConfiguration().orientation;
        final int orientation = currentActivity.getResources().getConfiguration().orientation;
        // Both portrait, for example, is valid and launches nothing.
        if (newOrientation == orientation)
            return true;

        int orientationSettings = currentActivity.getOrientationSettings();
        // A mismatch only matters when the game is locked; locked landscape with a portrait
        // activity returns false.
        return (orientationSettings != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE && orientationSettings != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    private static void LaunchOrientationActivity(EngineActivity activity)
    {
        try {
            int orientationSettings = activity.getOrientationSettings();
            // Other orientation settings start no activity.
            if (orientationSettings == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
            {
                Intent dialogStartIntent = new Intent(activity, GameOrientationLandscapeActivity.class);
                activity.startActivity(dialogStartIntent);
            }
            else if (orientationSettings == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
            {
                Intent dialogStartIntent = new Intent(activity, GameOrientationPortraitActivity.class);
                activity.startActivity(dialogStartIntent);
            }
        }
        catch (ActivityNotFoundException e) {
            Logger.logError("LaunchOrientationActivity failed:" + e.toString());
        }
    }
}
