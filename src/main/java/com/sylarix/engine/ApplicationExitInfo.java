/*
 * Reads Android's historical process exit records on API 30 and later and picks the newest exit of
 * the app's main process after a given time. getExitInfo scans all records, logs them, and wraps
 * the chosen one in an immutable Result, whose time is in seconds like the sinceTime argument.
 * When no record qualifies, or below API 30, it returns the default Result with its sentinel
 * values.
 */
package com.sylarix.engine;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import java.util.List;

/** ApplicationExitInfo wrapper for android 11 APIs */
public class ApplicationExitInfo {

    /**
     * Both sentinels are -1; the default Result uses them for reason and importance.
     */
    static final int IMPORTANCE_NONE = -1;
    static final int REASON_NONE = -1;

    public static class Result {

        @Keep()
        final long time;

        @Keep()
        final int reason;

        @Keep()
        final int importance; // see IMPORTANCE_x

        @Keep()
        final int status;

        @Keep()
        final String description;

        @Keep()
        final boolean isLowMemoryKillReportSupported;

        public Result() {
            time = 0L;
            reason = REASON_NONE;
            importance = IMPORTANCE_NONE;
            status = 0;
            description = null;
            isLowMemoryKillReportSupported = false;
        }

        @TargetApi(Build.VERSION_CODES.R)
        public Result(@NonNull android.app.ApplicationExitInfo exitinfo, @NonNull ActivityManager activityManager) {
            this.reason = exitinfo.getReason();
            this.importance = exitinfo.getImportance();
            // Converts milliseconds to whole seconds by truncating division, so 5999 ms becomes 5.
            this.time = exitinfo.getTimestamp() / 1000L;
            this.description = exitinfo.getDescription();
            this.status = exitinfo.getStatus();
            this.isLowMemoryKillReportSupported = ActivityManager.isLowMemoryKillReportSupported();
        }
    }

    public static boolean isAvailable() {
        return  Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    public static Result getExitInfo(long sinceTime) {
        android.app.ApplicationExitInfo exitInfoObject = null;
        ActivityManager manager = null;
        String history = "";
        if (isAvailable()) {
            // sinceTime is in seconds, so it is converted to milliseconds to compare with record
            // timestamps.
            long selectedtime = sinceTime * 1000L;
            final String pkgname = Engine.getContext().getPackageName();
            manager = (ActivityManager) Engine.getContext().getSystemService(Context.ACTIVITY_SERVICE);
            // A null package, a pid of 0 and a max count of 0 request every recorded exit for the
            // calling app.
            List<android.app.ApplicationExitInfo> infolist = manager.getHistoricalProcessExitReasons(null, 0, 0);
            for (android.app.ApplicationExitInfo o: infolist) {
                history = history + o.toString() + "\n";
                // Matches only a process named exactly like the package, ignoring case, and only a
                // strictly later timestamp. Raising selectedtime after each match makes the final
                // pick the newest, whatever the list order. For example, sinceTime 10 gives 10000
                // ms, and records at 9000, 15000 and 12000 select 15000.
                if (pkgname.equalsIgnoreCase(o.getProcessName()) && o.getTimestamp() > selectedtime) {
                    exitInfoObject = o;
                    selectedtime = exitInfoObject.getTimestamp();
                }
            }
        }
        // history collects every record, matched or not. It stays empty, and nothing is logged,
        // below API 30 or when no records exist.
        if (!history.isEmpty()) {
            Logger.logInfo("HistoricalProcessExitReasons full output:" + history + "\n" + (exitInfoObject == null ? "Nothing selected for getExitInfo" : "Selected for getExitInfo: " + exitInfoObject.toString()));
        }
        return exitInfoObject != null ? new Result(exitInfoObject, manager) : new Result();
    }
}
