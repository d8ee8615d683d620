package com.sylarix.engine;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

/**
 * The engine's Java side: the application and the current activity, the native thread that
 * native calls run on, and the callbacks into native code.
 */
public class Engine {

    private static Application application;
    private static EngineActivity activity;

    public static Context getContext() {
        return application;
    }

    public static Application getApplication() {
        return application;
    }

    /**
     * The EngineActivity that is alive now, or null.
     */
    public static EngineActivity getActivity() {
        return activity;
    }

    static void setActivity(EngineActivity engineActivity) {
        activity = engineActivity;
    }

    public static void setApplicationContext(Application app) {
        application = app;
    }

    /**
     * Posts to the native thread, in order, so native code is called from that thread alone.
     */
    public static void runOnGLThread(Runnable runnable) {
        NativeThread.getInstance().queueEvent(runnable);
    }

    /**
     * Thermal status exists from Android 10 (API 29). Every status the PowerManager reports
     * reaches native code on the GL thread.
     */
    public static void registerThermalStatusListener() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            return;
        final PowerManager powerManager = (PowerManager) application.getSystemService(Context.POWER_SERVICE);
        if (powerManager == null)
            return;
        powerManager.addThermalStatusListener(status -> runOnGLThread(() -> nativeOnThermalStatusChanged(status)));
    }

    public static void requestAdvertisingId() {
        GoogleServices.requestGoogleAdvertisingId();
    }

    public static void enableTls12() {
        GoogleServices.installDynamicSslProvider(() -> Logger.logInfo("TLS 1.2 enabled"));
    }

    static native void nativeOnGoogleAdvertisingIdReady(String advertisingId);
    static native void nativeOnApplicationCreated();
    static native void nativeOnApplicationStartMode(int mode);
    static native void nativeOnThermalStatusChanged(int status);
}
