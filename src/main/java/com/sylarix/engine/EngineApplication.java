/*
 * Starts up the engine, but only in the app's own main process; any other process just runs the
 * base onCreate. In the main process it initialises engine services inside a profiling zone and
 * loads the native libraries, and it tells native code once the application is created. It also
 * labels the launch as cold or warm. The label is cold only if, during onCreate, some app task's
 * base component is an Activity, and it is sent once, on the first activity creation, to the
 * profiler and to native code on the GL thread. It also reports the first drawn frame once through
 * a one-shot draw listener on a resumed activity's content view, and all of this tracking shares
 * one DetectStartData.
 */
package com.sylarix.engine;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class EngineApplication extends Application {
    /**
     * Flags shared by the lifecycle callbacks and draw listeners. The Handler binds to the looper
     * of the thread that builds it, which is the main thread here because it is built during
     * onCreate.
     */
    static class DetectStartData
    {
        public boolean coldStart = false;
        public boolean activityCreated = false;
        public boolean activityDrawn = false;
        public Handler handler = new Handler();
    }

    static final int START_MODE_COLD = 0;
    static final int START_MODE_WARM = 1;

    @Override
    public void onCreate() {
        if (!isRunningDefaultProcess()) {
            super.onCreate();
            return;
        }
        try (Tracy.Zone tracyZone = Tracy.zone()) {
            Profiler.onApplicationOnCreate("EngineApplication");

            super.onCreate();

            WebViewDataDir.initialize(this);
            Engine.setApplicationContext(this);

            detectStartMode();

            // This return leaves onCreate entirely, not just the try block. The zone still closes,
            // but the thermal, advertising ID and TLS steps and nativeOnApplicationCreated are all
            // skipped.
            if (!NativeThread.getInstance().loadNativeLibraries())
                return;

            Engine.registerThermalStatusListener();

            Engine.requestAdvertisingId();

            Engine.enableTls12();
        }

        Engine.nativeOnApplicationCreated();
    }

    protected boolean isRunningDefaultProcess() {
        // A null process name fails equals, so that process is treated as a secondary one.
        return getPackageName().equals(getRunningProcessName());
    }

    protected String getRunningProcessName()
    {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P)
            return Application.getProcessName();

        // Before Android P, this scans the running processes for our pid and returns null when
        // none matches.
        int pid = android.os.Process.myPid();
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo processInfo : activityManager.getRunningAppProcesses())
            if (processInfo.pid == pid)
                return processInfo.processName;
        return null;
    }

    private void detectStartMode()
    {
        final DetectStartData data = new DetectStartData();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                if (!data.activityCreated) {
                    data.activityCreated = true;

                    // coldStart was already set near the end of detectStartMode, because
                    // activities are only created after Application.onCreate returns.
                    final int startMode = !data.coldStart ? START_MODE_WARM : START_MODE_COLD;
                    Profiler.onFirstActivityCreate(startMode);

                    onApplicationStartMode(startMode);
                }
            }
            @Override
            public void onActivityResumed(Activity activity) {
                // Runs on every resume until the first frame has been reported.
                registerFirstDrawnListener(activity, data);
            }
            @Override public void onActivityStarted(Activity activity) {}
            @Override public void onActivityPaused(Activity activity) {}
            @Override public void onActivityStopped(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
            @Override public void onActivityDestroyed(Activity activity) {}
        });
        // Evaluated after the callbacks are registered, but still before any activity callback can
        // run.
        data.coldStart = isActivityTask(this);
    }

    private static boolean isActivityTask(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null)
            return false;

        List<ActivityManager.AppTask> tasks = activityManager.getAppTasks();
        if (tasks == null)
            return false;

        for (ActivityManager.AppTask task: tasks) {
            ActivityManager.RecentTaskInfo info = task.getTaskInfo();
            if (info != null)
                if (info.baseIntent != null)
                    if (info.baseIntent.getComponent() != null)
                        if (isActivity(context, info.baseIntent.getComponent()))
                            return true;
        }
        return false;
    }

    private static boolean isActivity(Context context, ComponentName component) {
        try {
            // Walks up the superclass chain looking for Activity. It ends when the class is
            // Object, whose superclass is null.
            Class<?> cls = Class.forName(component.getClassName());
            while (cls != null) {
                if (cls.equals(Activity.class))
                    return true;
                Class<?> clsSuper = cls.getSuperclass();
                if (clsSuper == cls)
                    return false;
                cls = clsSuper;
            }
            return false;
        }
        catch (ClassNotFoundException e) {
            // The class cannot be loaded in this process, so the manifest is checked instead; a
            // declared activity counts as an activity.
            try {
                ActivityInfo info = context.getPackageManager().getActivityInfo(component, 0);
                if (info != null)
                    return true;
            }
            catch (PackageManager.NameNotFoundException e2) { }
            return false;
        }
    }

    private void onApplicationStartMode(final int mode)
    {
        // The native start-mode callback runs on the GL thread, not the main thread.
        Engine.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Engine.nativeOnApplicationStartMode(mode);
            }
        });
    }

    private void registerFirstDrawnListener(Activity activity, DetectStartData data)
    {
        if (data.activityDrawn)
            return;

        // With no content view there is nothing to observe, so the first frame is reported on the
        // next handler turn.
        final View view = activity.findViewById(android.R.id.content);
        if (view == null) {
            data.handler.post(() -> onFirstFrameDrawn(data));
            return;
        }

        // getAndSet(null) hands back the view only on the first draw, so later draws do nothing.
        final AtomicReference<View> viewReference = new AtomicReference<>(view);
        ViewTreeObserver.OnDrawListener listener = new ViewTreeObserver.OnDrawListener() {
            @Override
            public void onDraw() {
                final View drawnView = viewReference.getAndSet(null);
                if (drawnView == null)
                    return;

                // The removal is posted because a listener cannot be removed from inside onDraw
                // without an IllegalStateException.
                data.handler.post(() -> drawnView.getViewTreeObserver().removeOnDrawListener(this));

                onFirstFrameDrawn(data);
            }
        };

        // An observer that is not alive, or a view that is not attached, cannot give reliable draw
        // callbacks yet.
        if (view.getViewTreeObserver().isAlive() && view.isAttachedToWindow()) {
            view.getViewTreeObserver().addOnDrawListener(listener);
        }
        else {
            // ViewTreeObserver пока еще не инициализирован.
            view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    v.getViewTreeObserver().addOnDrawListener(listener);
                    v.removeOnAttachStateChangeListener(this);
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    // If the view detaches before it ever attached, no draw listener is added. The
                    // next resume tries again because activityDrawn is still false.
                    v.removeOnAttachStateChangeListener(this);
                }
            });
        }
    }

    private void onFirstFrameDrawn(DetectStartData data)
    {
        // Needed because several routes can get here: the posted fallback and draw listeners from
        // different resumed activities.
        if (data.activityDrawn)
            return;

        data.activityDrawn = true;
        Profiler.onInitialDisplay(data.coldStart);
    }
}
