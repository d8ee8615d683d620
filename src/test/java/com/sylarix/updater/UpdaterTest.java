/*
 * Tests Updater against the in-app update library's FakeAppUpdateManager, shadowing
 * AppUpdateManagerFactory so that Updater receives the fake. Each native result carries its
 * callback index first; the test finds a result by that index and checks it ran on NativeThread.
 * The tests cover a check with no store, checks that report the available modes or unavailability,
 * update failures without an activity or with two mode bits, and a flexible update from consent
 * through download to completion.
 */
package com.sylarix.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.android.play.core.install.model.AppUpdateType;
import com.mg0.pf.stubs.ShadowEngine;
import com.sylarix.engine.EngineActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {

    /** The Play Store, played by the update library's own fake. */
    @Implements(AppUpdateManagerFactory.class)
    public static class FakeStore {
        /**
         * Set by fakeStore in each test that uses the shadow, so every test starts with a fresh
         * fake and no state carried over.
         */
        static FakeAppUpdateManager manager;

        @Implementation
        protected static AppUpdateManager create(Context context) {
            // Returns whatever fake is stored, ignoring the context.
            return manager;
        }
    }

    private static FakeAppUpdateManager fakeStore() {
        FakeStore.manager = new FakeAppUpdateManager(RuntimeEnvironment.getApplication());
        return FakeStore.manager;
    }

    /** The arguments of the call of that name for that callback index, once it arrives. */
    private static List<Object> awaitCall(String name, long callbackIndex) throws InterruptedException {
        // The wait only tests the condition, so the call is looked up once more to return it.
        ShadowEngine.await(() -> find(name, callbackIndex) != null);
        return find(name, callbackIndex);
    }

    /**
     * callbackIndex autoboxes to Long, and Long.equals is false for an Integer, so a result only
     * matches when the native side passes the index as a long.
     */
    private static List<Object> find(String name, long callbackIndex) {
        for (ShadowEngine.Call call : ShadowEngine.calls(name))
            if (call.args.get(0).equals(callbackIndex)) {
                assertEquals("NativeThread", call.thread);
                return call.args;
            }
        return null;
    }

    /**
     * Starts a check and returns all arguments of its nativeOnCheckResult: index, modes, version,
     * Info and error message.
     */
    private static List<Object> check(long callbackIndex, boolean verboseLogging) throws InterruptedException {
        Updater.check(callbackIndex, verboseLogging);
        return awaitCall("nativeOnCheckResult", callbackIndex);
    }

    @Test
    public void withoutPlayStoreCheckReportsTheError() throws Exception {
        final List<Object> result = check(1, false);

        // Without the shadow, the real manager fails here, giving no modes, version zero, no Info
        // and an install error message.
        assertEquals(Arrays.asList(1L, Updater.MODE_NONE, 0, null), result.subList(0, 4));
        assertTrue((String) result.get(4), ((String) result.get(4)).contains("Install Error(-9)"));
    }

    @Test
    @Config(shadows = FakeStore.class, instrumentedPackages = "com.google.android.play.core.appupdate")
    public void checkReportsAvailableModesOrUnavailable() throws Exception {
        final FakeAppUpdateManager store = fakeStore();
        // An update offered with no type is expected to allow both modes, so the modes value is
        // flexible OR immediate. The version passed here comes back as the third argument.
        store.setUpdateAvailable(1025020000);
        final List<Object> available = check(2, false);
        assertEquals(Arrays.asList(2L, Updater.MODE_FLEXIBLE | Updater.MODE_IMMEDIATE, 1025020000), available.subList(0, 3));
        assertNotNull(available.get(3));
        assertNull(available.get(4));

        // Restricting the update to IMMEDIATE leaves only that mode bit set.
        store.setUpdateAvailable(1025030000, AppUpdateType.IMMEDIATE);
        assertEquals(Updater.MODE_IMMEDIATE, check(3, false).get(1));

        store.setUpdateNotAvailable();
        // Unavailability gives no modes, version zero, no Info and an explanatory message.
        assertEquals(Arrays.asList(4L, Updater.MODE_NONE, 0, null, "Update unavailable"), check(4, false));
    }

    @Test
    @Config(shadows = FakeStore.class, instrumentedPackages = "com.google.android.play.core.appupdate")
    public void updateFailsWithoutActivityOrWithBadMode() throws Exception {
        fakeStore().setUpdateAvailable(1025020000);
        // The Info from an available check is what starts, tracks and completes an update.
        final Updater.Info info = (Updater.Info) check(5, false).get(3);

        // No EngineActivity exists yet, so the update fails with "Null activity".
        info.update(6, Updater.MODE_FLEXIBLE);
        assertEquals(Arrays.asList(6L, Updater.RESULT_FAILED, "Null activity"), awaitCall("nativeOnUpdateResult", 6L));

        Robolectric.buildActivity(EngineActivity.class).setup();
        // Both bits together are refused, and the message shows the raw value, 3 here, for
        // flexible OR immediate.
        info.update(7, Updater.MODE_FLEXIBLE | Updater.MODE_IMMEDIATE);
        assertEquals(Arrays.asList(7L, Updater.RESULT_FAILED, "Bad mode 3"), awaitCall("nativeOnUpdateResult", 7L));
        info.destroy();
    }

    @Test
    @Config(shadows = FakeStore.class, instrumentedPackages = "com.google.android.play.core.appupdate")
    public void flexibleUpdateDownloadsReportsStatusAndCompletes() throws Exception {
        final FakeAppUpdateManager store = fakeStore();
        store.setUpdateAvailable(1025020000, AppUpdateType.FLEXIBLE);
        Robolectric.buildActivity(EngineActivity.class).setup();
        // Verbose logging is on for this check. The activity exists before the update, so the fake
        // can show its confirmation dialog.
        final Updater.Info info = (Updater.Info) check(8, true).get(3);

        info.update(9, Updater.MODE_FLEXIBLE);
        assertTrue(store.isConfirmationDialogVisible());
        // Accepting in the fake dialog is what makes the update report success, before any
        // download has started.
        store.userAcceptsUpdate();
        assertEquals(Arrays.asList(9L, Updater.RESULT_SUCCESS, ""), awaitCall("nativeOnUpdateResult", 9L));

        // Each fake download step changes the install status synchronously, as the assertions that
        // follow show. Every change is also sent to native: pending after acceptance, then
        // downloading, then downloaded.
        store.downloadStarts();
        assertEquals(Updater.STATUS_DOWNLOADING, info.getInstallStatus());
        store.downloadCompletes();
        assertEquals(Updater.STATUS_DOWNLOADED, info.getInstallStatus());
        final List<Integer> statuses = new ArrayList<>();
        for (ShadowEngine.Call call : ShadowEngine.calls("nativeOnChangeUpdateStatus"))
            statuses.add((Integer) call.args.get(0));
        assertEquals(Arrays.asList(Updater.STATUS_PENDING, Updater.STATUS_DOWNLOADING, Updater.STATUS_DOWNLOADED), statuses);

        // complete reports its own success under a new index, separate from the update call's
        // index.
        info.complete(10);
        assertEquals(Arrays.asList(10L, Updater.RESULT_SUCCESS, ""), awaitCall("nativeOnUpdateResult", 10L));
        info.destroy();
    }
}
