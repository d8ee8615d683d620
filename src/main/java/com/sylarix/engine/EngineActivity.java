package com.sylarix.engine;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;

/**
 * The launcher screen. Its content is the GL view; the native engine renders into it.
 */
public class EngineActivity extends Activity {

    private GLSurfaceView glView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Engine.setActivity(this);

        glView = new GLSurfaceView(this);
        setContentView(glView);
    }

    @Override
    protected void onDestroy() {
        if (Engine.getActivity() == this)
            Engine.setActivity(null);
        super.onDestroy();
    }

    public GLSurfaceView getGLView() {
        return glView;
    }

    /**
     * The screenOrientation that the manifest gives this activity, one of
     * ActivityInfo.SCREEN_ORIENTATION_x.
     */
    public int getOrientationSettings() {
        try {
            return getPackageManager().getActivityInfo(getComponentName(), 0).screenOrientation;
        } catch (PackageManager.NameNotFoundException e) {
            return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        }
    }
}
