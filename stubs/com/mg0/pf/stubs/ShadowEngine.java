package com.mg0.pf.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.sylarix.engine.Engine;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for the native engine (the C++ game, its renderer and its Lua state), which is not
 * rebuilt here: the native side of Engine's native methods, as a Robolectric shadow. Each call is
 * printed and kept, with the thread it came on, for tests to read.
 */
@Implements(Engine.class)
public class ShadowEngine {

    /** One call that reached the native engine. */
    public static final class Call {
        public final String name;
        public final List<Object> args;
        public final String thread;
        final Application application;

        Call(String name, Object[] args) {
            this.name = name;
            this.args = Arrays.asList(args);
            this.thread = Thread.currentThread().getName();
            this.application = RuntimeEnvironment.getApplication();
        }

        @Override
        public String toString() {
            return name + args + " on " + thread;
        }
    }

    private static final List<Call> calls = new CopyOnWriteArrayList<>();

    static void record(String name, Object... args) {
        final Call call = new Call(name, args);
        System.out.println("[native] " + call);
        calls.add(call);
    }

    /**
     * The calls of that name made while the current application ran, oldest first. Each test
     * creates its own application, so the calls of earlier tests are left out.
     */
    public static List<Call> calls(String name) {
        final List<Call> named = new ArrayList<>();
        for (Call call : calls)
            if (call.name.equals(name) && call.application == RuntimeEnvironment.getApplication())
                named.add(call);
        return named;
    }

    /**
     * Runs the main looper until the condition holds, for work that ends on other threads or
     * posts back to the main thread; fails after ten seconds.
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            Thread.sleep(20);
        }
        throw new AssertionError("condition not met in ten seconds");
    }

    /** Waits for a call of that name and returns the newest one. */
    public static Call awaitCall(String name) throws InterruptedException {
        await(() -> !calls(name).isEmpty());
        final List<Call> named = calls(name);
        return named.get(named.size() - 1);
    }

    /** Waits until the native thread has run everything queued on it so far. */
    public static void awaitNativeThread() throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        Engine.runOnGLThread(done::countDown);
        if (!done.await(10, TimeUnit.SECONDS))
            throw new AssertionError("native thread did not run its queue");
    }

    @Implementation
    protected static void nativeOnGoogleAdvertisingIdReady(String advertisingId) {
        record("nativeOnGoogleAdvertisingIdReady", advertisingId);
    }

    @Implementation
    protected static void nativeOnApplicationCreated() {
        record("nativeOnApplicationCreated");
    }

    @Implementation
    protected static void nativeOnApplicationStartMode(int mode) {
        record("nativeOnApplicationStartMode", mode);
    }

    @Implementation
    protected static void nativeOnThermalStatusChanged(int status) {
        record("nativeOnThermalStatusChanged", status);
    }
}
