package com.sylarix.engine;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * The engine's native thread. Events queued by runOnGLThread run on it one by one, in order.
 */
public class NativeThread extends Thread {

    private static final String LIBRARY_NAME = "sylarix";

    private static NativeThread instance;

    private final LinkedBlockingQueue<Runnable> events = new LinkedBlockingQueue<>();

    private NativeThread() {
        super("NativeThread");
        setDaemon(true);
    }

    public static synchronized NativeThread getInstance() {
        if (instance == null)
            instance = new NativeThread();
        return instance;
    }

    /**
     * Returns false when the engine's library cannot be loaded. Otherwise the thread is started,
     * once per process, however often the application is created.
     */
    public synchronized boolean loadNativeLibraries() {
        try {
            System.loadLibrary(LIBRARY_NAME);
        } catch (UnsatisfiedLinkError e) {
            Logger.logError("Can't load native library " + LIBRARY_NAME + ": " + e.getMessage());
            return false;
        }
        if (getState() == State.NEW)
            start();
        return true;
    }

    void queueEvent(Runnable event) {
        events.add(event);
    }

    @Override
    public void run() {
        try {
            while (true)
                events.take().run();
        } catch (InterruptedException e) {
            Logger.logWarning("NativeThread interrupted");
        }
    }
}
