package com.mg0.pf.stubs;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native engine's side of Updater's native methods (the native engine is not
 * rebuilt here): each call is printed and kept in ShadowEngine's list of calls.
 */
@Implements(className = "com.sylarix.updater.Updater")
public class ShadowUpdater {

    @Implementation
    protected static void nativeOnCheckResult(long callbackIndex, int mode, int version,
            @ClassName("com.sylarix.updater.Updater$Info") Object info, String error) {
        ShadowEngine.record("nativeOnCheckResult", callbackIndex, mode, version, info, error);
    }

    @Implementation
    protected static void nativeOnUpdateResult(long callbackIndex, int result, String error) {
        ShadowEngine.record("nativeOnUpdateResult", callbackIndex, result, error);
    }

    @Implementation
    protected static void nativeOnChangeUpdateStatus(int status) {
        ShadowEngine.record("nativeOnChangeUpdateStatus", status);
    }
}
