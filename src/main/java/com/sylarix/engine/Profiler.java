package com.sylarix.engine;

import android.os.Process;
import android.os.SystemClock;

/**
 * Logs the start-up milestones with the time since the process started.
 */
public class Profiler {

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
        final long sinceStart = SystemClock.elapsedRealtime() - Process.getStartElapsedRealtime();
        Logger.logInfo("[Profiler] " + milestone + " at " + sinceStart + " ms");
    }
}
