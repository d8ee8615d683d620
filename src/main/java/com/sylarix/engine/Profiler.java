package com.sylarix.engine;

import android.os.Build;
import android.os.Process;
import android.os.SystemClock;

/**
 * Logs the start-up milestones with the time since the process started.
 */
public class Profiler {

    /**
     * Below Android 7 (API 24) the process start time is not known; the first use of this class,
     * in EngineApplication.onCreate, stands for it.
     */
    private static final long loadTime = SystemClock.elapsedRealtime();

    public static void onApplicationOnCreate(String name) {
        log("Application onCreate " + name);
    }

    public static void onFirstActivityCreate(int startMode) {
        log("First activity created, " + (startMode == EngineApplication.START_MODE_COLD ? "cold" : "warm") + " start");
    }

    public static void onInitialDisplay(boolean coldStart) {
        log("Initial display, " + (coldStart ? "cold" : "warm") + " start");
    }

    private static void log(String milestone) {
        final long start = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Process.getStartElapsedRealtime() : loadTime;
        final long sinceStart = SystemClock.elapsedRealtime() - start;
        Logger.logInfo("[Profiler] " + milestone + " at " + sinceStart + " ms");
    }
}
