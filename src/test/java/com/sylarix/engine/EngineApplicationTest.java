/*
 * Runs EngineApplication under Robolectric in several start situations and checks what reaches the
 * native side, as recorded by ShadowEngine. Engine setup and nativeOnApplicationCreated happen
 * only in the app's own process. The first activity reports one start mode, which is cold only
 * when an app task's base activity is EngineActivity. Only the first draw logs the initial
 * display. Thermal status arrives on NativeThread. Two subclasses set the process name or the app
 * task before the real onCreate runs.
 */
package com.sylarix.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import com.mg0.pf.stubs.ShadowEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppTask;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EngineApplicationTest {

    /** Android starting the app for a service that runs in a process of its own. */
    public static class ServiceProcessApplication extends EngineApplication {
        /**
         * A process name that differs from the package name places the application in a secondary
         * process.
         */
        @Override
        protected String getRunningProcessName() {
            return getPackageName() + ":service";
        }
    }

    /** Android starting the app for a task whose base activity is EngineActivity. */
    public static class TaskApplication extends EngineApplication {
        @Override
        public void onCreate() {
            // The app task is in place before super.onCreate runs, so anything onCreate reads can
            // already see it.
            final ActivityManager.RecentTaskInfo info = new ActivityManager.RecentTaskInfo();
            info.baseIntent = new Intent(this, EngineActivity.class);
            final ActivityManager.AppTask task = ShadowAppTask.newInstance();
            shadowOf(task).setTaskInfo(info);
            shadowOf(getSystemService(ActivityManager.class)).setAppTasks(Collections.singletonList(task));
            super.onCreate();
        }
    }

    /**
     * Collects the mode argument of each nativeOnApplicationStartMode call, and fails if any call
     * ran off NativeThread, where runOnGLThread queues its work.
     */
    private static List<Integer> startModes() {
        final List<Integer> modes = new ArrayList<>();
        for (ShadowEngine.Call call : ShadowEngine.calls("nativeOnApplicationStartMode")) {
            assertEquals("NativeThread", call.thread);
            modes.add((Integer) call.args.get(0));
        }
        return modes;
    }

    /**
     * Matches the text anywhere inside a log message.
     */
    private static long logCount(String text) {
        return ShadowLog.getLogs().stream().filter(log -> log.msg.contains(text)).count();
    }

    @Test
    public void startInOwnProcessSetsUpEngineAndTellsNative() throws Exception {
        // Robolectric creates the configured application before the test body runs, so its
        // onCreate has already finished.
        final Application app = RuntimeEnvironment.getApplication();
        assertSame(app, Engine.getContext());
        assertEquals(1, ShadowEngine.calls("nativeOnApplicationCreated").size());

        // No Play services here: the advertising id is null and the provider install fails.
        assertNull(ShadowEngine.awaitCall("nativeOnGoogleAdvertisingIdReady").args.get(0));
        // The provider install finishes on its own time, so the test waits for the failure log.
        // The "TLS 1.2 enabled" log comes from the callback that enableTls12 passes, and that
        // callback must not run when the install fails.
        ShadowEngine.await(() -> logCount("Security provider installation failed, code 9") > 0);
        assertEquals(0, logCount("TLS 1.2 enabled"));
    }

    @Test
    @Config(application = ServiceProcessApplication.class)
    public void startInAnotherProcessSkipsEngineSetup() throws Exception {
        // An activity is still created, to show that in a secondary process it yields no start
        // mode and no Profiler milestone.
        Robolectric.buildActivity(EngineActivity.class).setup();

        // Engine holds a different application here, showing that setApplicationContext was
        // skipped.
        assertNotSame(RuntimeEnvironment.getApplication(), Engine.getContext());
        assertTrue(ShadowEngine.calls("nativeOnApplicationCreated").isEmpty());
        assertTrue(startModes().isEmpty());
        assertEquals(0, logCount("[Profiler]"));
    }

    @Test
    public void firstActivityWithoutAppTaskReportsWarmStartOnce() throws Exception {
        // Two activities are created, yet only the first reports a start mode. With no app task
        // set up, that mode is warm.
        Robolectric.buildActivity(EngineActivity.class).create();
        Robolectric.buildActivity(EngineActivity.class).create();
        // The start mode is posted to NativeThread, so queued work has to finish before the calls
        // are read.
        ShadowEngine.awaitNativeThread();

        assertEquals(Collections.singletonList(EngineApplication.START_MODE_WARM), startModes());
    }

    @Test
    @Config(application = TaskApplication.class)
    public void firstActivityWithActivityTaskReportsColdStart() throws Exception {
        Robolectric.buildActivity(EngineActivity.class).create();
        ShadowEngine.awaitNativeThread();

        assertEquals(Collections.singletonList(EngineApplication.START_MODE_COLD), startModes());
        assertEquals(1, logCount("First activity created, cold start"));
    }

    @Test
    public void firstDrawIsReportedOnce() {
        // Setup takes the activity through resume, and idling the main looper runs posted tasks
        // before any draw is dispatched.
        final EngineActivity activity = Robolectric.buildActivity(EngineActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // Two draws give one log, because only the first draw reports the initial display. The
        // start is warm because there is no app task.
        activity.findViewById(android.R.id.content).getViewTreeObserver().dispatchOnDraw();
        activity.findViewById(android.R.id.content).getViewTreeObserver().dispatchOnDraw();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, logCount("Initial display, warm start"));
    }

    @Test
    public void thermalStatusReachesNativeOnNativeThread() throws Exception {
        final PowerManager powerManager = RuntimeEnvironment.getApplication().getSystemService(PowerManager.class);
        // Changing the shadow's thermal status notifies the listener that
        // registerThermalStatusListener added. That listener reposts to NativeThread, so the
        // native call must show that thread.
        shadowOf(powerManager).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE);
        ShadowEngine.awaitNativeThread();

        final ShadowEngine.Call call = ShadowEngine.awaitCall("nativeOnThermalStatusChanged");
        assertEquals(PowerManager.THERMAL_STATUS_SEVERE, call.args.get(0));
        assertEquals("NativeThread", call.thread);
    }
}
