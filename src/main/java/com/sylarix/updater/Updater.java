/*
 * Bridges Google Play in-app updates to the engine's native code. check asks Play Core for update
 * info asynchronously, turns the availability into a mode bitmask and a version code, and reports
 * them to native code with an Info handle or an error string. Through that Info handle, native
 * code can start a flexible or immediate flow with update, finish a downloaded update with
 * complete, and read the install status, which a listener keeps current until destroy is called.
 * Every result passes through onCheckResult or onUpdateResult, which post the native callback to
 * the GL thread tagged with the caller's callbackIndex.
 */
package com.sylarix.updater;

import android.app.Activity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.sylarix.engine.Engine;
import com.sylarix.engine.EngineActivity;

class Updater {
    /**
     * Always returns true, so callers gate nothing on this platform.
     */
    static public boolean isAvailable() {
        return true;
    }

    /**
     * callbackIndex is never read here; it is carried unchanged into the native callback so native
     * code can match the reply to its request. Each call creates a fresh AppUpdateManager, which
     * the resulting Info keeps.
     */
    static public void check(final long callbackIndex, final boolean verboseLogging) {
        final AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(Engine.getContext());

        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();

        appUpdateInfoTask.addOnCompleteListener(new OnCompleteListener<AppUpdateInfo>() {
            public void onComplete(Task<AppUpdateInfo> task) {
                if (task.isSuccessful()) {
                    final AppUpdateInfo info = task.getResult();
                    switch (info.updateAvailability()) {
                        // Any availability value without its own case, such as an unknown state,
                        // reports MODE_NONE with the raw numeric code in the error text.
                        default:
                            onCheckResult(callbackIndex,
                                    MODE_NONE,
                                    0,
                                    null,
                                    "Result code: " + info.updateAvailability());
                            break;

                        // An update already under way still yields an Info, so native code can
                        // resume it with update or finish it with complete.
                        case UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS:
                            onCheckResult(callbackIndex,
                                    MODE_IN_PROGRESS,
                                    info.availableVersionCode(),
                                    new Info(appUpdateManager, info, verboseLogging),
                                    null);
                            break;

                        case UpdateAvailability.UPDATE_AVAILABLE:
                            // Builds a bitmask of the allowed flow types: if both are allowed,
                            // mode is 1 | 2 = 3. update accepts only a single flag, so native code
                            // must pick one bit before calling it.
                            int mode = 0;
                            if (info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                                mode |= MODE_FLEXIBLE;
                            }
                            if (info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                                mode |= MODE_IMMEDIATE;
                            }

                            onCheckResult(callbackIndex, mode, info.availableVersionCode(), new Info(appUpdateManager, info, verboseLogging), null);
                            break;

                        case UpdateAvailability.UPDATE_NOT_AVAILABLE:
                            onCheckResult(callbackIndex, MODE_NONE, 0, null, "Update unavailable");
                            break;
                    }
                } else {
                    // A failed lookup reports the exception's string form as the error, with no
                    // Info.
                    onCheckResult(callbackIndex, MODE_NONE, 0, null, task.getException().toString());
                }
            }
        });
    }

    /**
     * Implemented in the native library; Java only calls these.
     */
    public static native void nativeOnCheckResult(final long callbackIndex, final int mode, final int version, final Info info, final String error);
    public static native void nativeOnUpdateResult(final long callbackIndex, final int result, final String error);
    public static native void nativeOnChangeUpdateStatus(final int status);

    /**
     * Posting to the GL thread makes the native callback run on the engine's render thread rather
     * than on the thread that completed the Play Core task.
     */
    private static void onCheckResult(final long callbackIndex, final int mode, final int version, final Info info, final String error) {
        Engine.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                nativeOnCheckResult(callbackIndex, mode, version, info, error);
            }
        });
    }

    private static void onUpdateResult(final long callbackIndex, final int result, final String error) {
        Engine.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                nativeOnUpdateResult(callbackIndex, result, error);
            }
        });
    }

    /**
     * Handle returned to native code that keeps the manager and the info snapshot needed to start
     * and complete a flow.
     */
    static public class Info {
        final AppUpdateManager appUpdateManager;
        final AppUpdateInfo info;
        final InstallStateUpdatedListener listener;
        final boolean verboseLogging;
        /**
         * Guarded by this Info's monitor: the install-state listener writes it, and
         * getInstallStatus reads it from any thread.
         */
        int installStatus = 0;

        Info(final AppUpdateManager appUpdateManager, final AppUpdateInfo info, final boolean verboseLogging) {
            this.appUpdateManager = appUpdateManager;
            this.info = info;
            this.verboseLogging = verboseLogging;
            // Seeded from the snapshot before the listener is registered, so the first listener
            // event is compared against a real starting value.
            this.installStatus = makeInstallStatus(info.installStatus());

            listener = makeStatusListener();

            // The listener, which holds a reference to this Info, stays registered with the
            // manager until destroy is called.
            appUpdateManager.registerListener(listener);
        }

        public void destroy() {
            appUpdateManager.unregisterListener(listener);
        }

        public void update(final long callbackIndex, final int mode) {
            final EngineActivity activity = Engine.getActivity();
            // With no current activity the flow cannot be launched, so the request fails at once.
            if (activity == null) {
                onUpdateResult(callbackIndex, RESULT_FAILED, "Null activity");
                return;
            }

            AppUpdateOptions.Builder builder;

            // mode must be exactly MODE_FLEXIBLE or MODE_IMMEDIATE; a combined mask such as 3, or
            // MODE_IN_PROGRESS, is reported as "Bad mode".
            switch (mode) {
                case MODE_FLEXIBLE:
                    builder = AppUpdateOptions.newBuilder(AppUpdateType.FLEXIBLE);
                    break;

                case MODE_IMMEDIATE:
                    builder = AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE);
                    break;

                default:
                    onUpdateResult(callbackIndex, RESULT_FAILED, "Bad mode " + mode);
                    return;
            }

            // startUpdateFlow can throw before any task exists; the catch reports that through the
            // same callback, so native code always receives one result per call.
            try {
                Task<Integer> updateTask = appUpdateManager.startUpdateFlow(info, activity, builder.build());

                updateTask.addOnCompleteListener(new OnCompleteListener<Integer>() {
                    @Override
                    public void onComplete(Task<Integer> task) {
                        if (task.isSuccessful()) {
                            int result = task.getResult();
                            // Maps Android activity result codes: RESULT_CANCELED (0) to canceled,
                            // RESULT_OK (-1) to success, and RESULT_FIRST_USER (1) or any other
                            // value to failure.
                            switch (result) {
                                case Activity.RESULT_CANCELED:
                                    onUpdateResult(callbackIndex, RESULT_CANCELED, "");
                                    break;

                                case Activity.RESULT_OK:
                                    onUpdateResult(callbackIndex, RESULT_SUCCESS, "");
                                    break;

                                case Activity.RESULT_FIRST_USER:
                                    onUpdateResult(callbackIndex, RESULT_FAILED, "Update failed");
                                    break;

                                default:
                                    onUpdateResult(callbackIndex, RESULT_FAILED, "Unknown result: " + result);
                                    break;
                            }
                        } else {
                            onUpdateResult(callbackIndex, RESULT_FAILED, "Task exception: " + task.getException());
                        }
                    }
                });
            } catch (Exception e) {
                onUpdateResult(callbackIndex, RESULT_FAILED, "Start flow exception: " + e);
            }
        }

        /**
         * Asks Play Core to finish the downloaded update and reports the task's outcome through
         * onUpdateResult; a synchronous throw uses the same message prefix as update.
         */
        public void complete(final long callbackIndex) {
            try {
                Task<Void> completeTask = appUpdateManager.completeUpdate();

                completeTask.addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (task.isSuccessful()) {
                            onUpdateResult(callbackIndex, RESULT_SUCCESS, "");
                        } else {
                            onUpdateResult(callbackIndex, RESULT_FAILED, "Task exception: " + task.getException());
                        }
                    }
                });
            } catch (Exception e) {
                onUpdateResult(callbackIndex, RESULT_FAILED, "Start flow exception: " + e);
            }
        }

        /**
         * Synchronized to pair with the listener's locked write, so readers see the latest status.
         */
        synchronized public int getInstallStatus() {
            return installStatus;
        }

        private InstallStateUpdatedListener makeStatusListener() {
            return new InstallStateUpdatedListener() {
                @Override
                public void onStateUpdate(InstallState state) {
                    // The conversion is done outside the lock; only the compare-and-store needs
                    // it.
                    final int newStatus = makeInstallStatus(state.installStatus());
                    synchronized (Info.this) {
                        // Repeated events with the same status, such as several DOWNLOADING
                        // updates, change nothing and report nothing.
                        if (installStatus == newStatus) {
                            return;
                        }
                        installStatus = newStatus;
                    }

                    // The status is stored whatever the flag; only the notification depends on
                    // verboseLogging. This native call runs directly on the listener's thread,
                    // outside the lock, not through runOnGLThread.
                    if (verboseLogging) {
                        nativeOnChangeUpdateStatus(newStatus);
                    }
                }
            };
        }

        /**
         * Translates Play Core install statuses into this class's STATUS codes; the default label
         * shares the UNKNOWN branch, so any unlisted value becomes STATUS_UNKNOWN.
         */
        private int makeInstallStatus(final int status) {
            switch (status) {
                default:
                case InstallStatus.UNKNOWN:
                    return STATUS_UNKNOWN;

                case InstallStatus.DOWNLOADED:
                    return STATUS_DOWNLOADED;

                case InstallStatus.CANCELED:
                    return STATUS_CANCELED;

                case InstallStatus.DOWNLOADING:
                    return STATUS_DOWNLOADING;

                case InstallStatus.FAILED:
                    return STATUS_FAILED;

                case InstallStatus.INSTALLED:
                    return STATUS_INSTALLED;

                case InstallStatus.INSTALLING:
                    return STATUS_INSTALLING;

                case InstallStatus.PENDING:
                    return STATUS_PENDING;
            }
        }
    }

    /**
     * Bit flags: a check result may combine FLEXIBLE and IMMEDIATE, while MODE_IN_PROGRESS is sent
     * on its own.
     */
    static final int MODE_NONE = 0;
    static final int MODE_FLEXIBLE = 1;
    static final int MODE_IMMEDIATE = 2;
    static final int MODE_IN_PROGRESS = 4;

    /**
     * Result codes passed to nativeOnUpdateResult by update and complete.
     */
    static final int RESULT_SUCCESS = 0;
    static final int RESULT_FAILED = 1;
    static final int RESULT_CANCELED = 2;

    /**
     * Local numbering, distinct from Play Core's values, carried by getInstallStatus and
     * nativeOnChangeUpdateStatus.
     */
    static final int STATUS_DOWNLOADED = 0;
    static final int STATUS_FAILED = 1;
    static final int STATUS_CANCELED = 2;
    static final int STATUS_DOWNLOADING = 3;
    static final int STATUS_PENDING = 4;
    static final int STATUS_INSTALLING = 5;
    static final int STATUS_INSTALLED = 6;
    static final int STATUS_UNKNOWN = 7;
}
