/*
 * Checks under Robolectric that ApplicationExitInfo.getExitInfo picks the newest exit of the app's
 * own process that happened after a given time, and copies its reason, time, importance, status
 * and description into a Result. With no such exit, the Result holds REASON_NONE, time zero and no
 * description. Each exit is put straight into the shadow ActivityManager by a helper.
 */
package com.sylarix.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;

@RunWith(RobolectricTestRunner.class)
public class ApplicationExitInfoTest {

    /**
     * Records one exit in the shadow ActivityManager. Status is reason times ten and the
     * description names the reason, so each copied field shows which exit it came from.
     */
    private static void addExit(String processName, long timestampMillis, int reason) {
        final ActivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class);
        shadowOf(manager).addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder()
                .setProcessName(processName)
                .setTimestamp(timestampMillis)
                .setReason(reason)
                .setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
                .setStatus(reason * 10)
                .setDescription("exit " + reason)
                .build());
    }

    @Test
    public void newestExitOfOwnProcessAfterTheTimeIsReturned() {
        // The cutoff is compared in seconds. 50_000 ms is 50 s, before the cutoff of 100. 200_000
        // and 300_500 ms are 200 s and 300 s, both after it, so the ANR at 300 s wins, with its
        // fraction dropped. The exits are added out of time order, so the result cannot simply
        // follow insertion order. The exit at 400 s is the newest, but it belongs to another
        // process and is skipped.
        addExit("com.mg0.pf", 50_000L, android.app.ApplicationExitInfo.REASON_CRASH);
        addExit("com.mg0.pf", 300_500L, android.app.ApplicationExitInfo.REASON_ANR);
        addExit("com.mg0.pf", 200_000L, android.app.ApplicationExitInfo.REASON_LOW_MEMORY);
        addExit("com.mg0.pf:service", 400_000L, android.app.ApplicationExitInfo.REASON_SIGNALED);

        final ApplicationExitInfo.Result result = ApplicationExitInfo.getExitInfo(100);

        assertEquals(android.app.ApplicationExitInfo.REASON_ANR, result.reason);
        assertEquals(300L, result.time);
        assertEquals(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND, result.importance);
        assertEquals(android.app.ApplicationExitInfo.REASON_ANR * 10, result.status);
        assertEquals("exit " + android.app.ApplicationExitInfo.REASON_ANR, result.description);
    }

    @Test
    public void withoutExitAfterTheTimeTheDefaultIsReturned() {
        // One exit is before the cutoff and the other is in another process, so none qualifies.
        addExit("com.mg0.pf", 50_000L, android.app.ApplicationExitInfo.REASON_CRASH);
        addExit("com.mg0.pf:service", 400_000L, android.app.ApplicationExitInfo.REASON_SIGNALED);

        final ApplicationExitInfo.Result result = ApplicationExitInfo.getExitInfo(100);

        assertEquals(ApplicationExitInfo.REASON_NONE, result.reason);
        assertEquals(0L, result.time);
        assertNull(result.description);
    }
}
