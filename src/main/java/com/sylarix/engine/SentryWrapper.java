/*
 * Bridges the engine to the Sentry Android SDK: it configures the SDK, sends HTTP failures,
 * messages and low-memory deaths as events, and mirrors tags, contexts and breadcrumbs into the
 * SDK scope. initialize installs a beforeSend callback that turns each outgoing event into a bit
 * mask of EVENT_TYPE_FLAG values. That callback then lets nativeShouldEventBeUploaded decide
 * whether the event is dropped. The static sentryOptions captured during initialize is read later
 * by makeMessageEvent and trackOutOfMemoryEvent, so both depend on initialize having run first.
 */
package com.sylarix.engine;

import android.text.TextUtils;

import io.sentry.Breadcrumb;
import io.sentry.DateUtils;
import io.sentry.Hint;
import io.sentry.HttpStatusCodeRange;
import io.sentry.ILogger;
import io.sentry.IScope;
import io.sentry.ScopeCallback;
import io.sentry.Sentry;
import io.sentry.SentryEvent;
import io.sentry.SentryLevel;
import io.sentry.SentryOptions;
import io.sentry.android.core.AnrV2Integration;
import io.sentry.android.core.SentryAndroid;
import io.sentry.android.core.SentryAndroidOptions;
import io.sentry.android.ndk.DebugImagesLoader;
import io.sentry.android.ndk.NativeModuleListLoader;
import io.sentry.android.ndk.NativeScope;
import io.sentry.exception.ExceptionMechanismException;
import io.sentry.hints.Backfillable;
import io.sentry.hints.BlockingFlushHint;
import io.sentry.okhttp.SentryOkHttpEventListener;
import io.sentry.protocol.DebugMeta;
import io.sentry.protocol.Mechanism;
import io.sentry.protocol.Message;
import io.sentry.protocol.SentryId;
import io.sentry.protocol.SentryStackFrame;
import io.sentry.protocol.SentryStackTrace;
import io.sentry.protocol.SentryThread;
import io.sentry.protocol.User;
import io.sentry.util.HintUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import okhttp3.EventListener;
import okhttp3.Interceptor;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

public class SentryWrapper {
    // WARNING: This types must be compatible with native defines!
    static final int EVENT_TYPE_FLAG_DEFERRED = 1 << 0;
    static final int EVENT_TYPE_FLAG_ANR = 1 << 1;
    static final int EVENT_TYPE_FLAG_CRASH = 1 << 2;
    static final int EVENT_TYPE_FLAG_HTTP = 1 << 3;
    static final int EVENT_TYPE_FLAG_MESSAGE = 1 << 4;
    static final int EVENT_TYPE_FLAG_LOW_MEMORY = 1 << 5;

    static final String LOG_PREFIX = "[Sentry] ";
    private static SentryAndroidOptions sentryOptions = null;
    private static final DebugMeta debugMeta = new DebugMeta();

    /**
     * Handed to the native upload check so native code can add tags to the pending event and
     * attachments to its hint before the event is returned from beforeSend.
     */
    public static class Crash {
        private final SentryEvent event;
        private final Hint hint;

        public Crash(SentryEvent event, Hint hint) {
            this.event = event;
            this.hint = hint;
        }

        public void addAttachment(byte[] data, String fileName, String contentType) {
            this.hint.addAttachment(new io.sentry.Attachment(data, fileName, contentType));
        }

        public void addTag(String name, String value) {
            this.event.setTag(name, value);
        }
    }

    /**
     * Plain holder for attachment data; trackMessage converts each one into an SDK attachment on
     * the capture scope.
     */
    public static class Attachment {
        final byte[] data;
        final String fileName;
        final String contentType;

        public Attachment(byte[] data, String fileName, String contentType) {
            this.data = data;
            this.fileName = fileName;
            this.contentType = contentType;
        }
    }

    public static void initialize(final String dsn, final boolean debug, final float sampleRate, final boolean reportHistoricalAnrs,
                                  final boolean attachAnrThreadDump, final boolean enableBreadcrumbs, final int maxBreadcrumbs, final long luaStateMaker) {
        SentryAndroid.init(Engine.getApplication(), options -> {
            // Stays null when the SDK passes a non-Android options object; makeMessageEvent then
            // skips loading debug images and trackOutOfMemoryEvent sends nothing.
            sentryOptions = (options instanceof SentryAndroidOptions ? (SentryAndroidOptions) options : null);
            options.setDsn(dsn);
            options.setDebug(debug);
            options.setSampleRate((double) sampleRate);
            options.setReportHistoricalAnrs(reportHistoricalAnrs);
            options.setAttachAnrThreadDump(attachAnrThreadDump);
            // The single enableBreadcrumbs switch turns all six automatic breadcrumb sources on or
            // off together.
            options.setEnableUserInteractionBreadcrumbs(enableBreadcrumbs);
            options.setEnableActivityLifecycleBreadcrumbs(enableBreadcrumbs);
            options.setEnableAppLifecycleBreadcrumbs(enableBreadcrumbs);
            options.setEnableSystemEventBreadcrumbs(enableBreadcrumbs);
            options.setEnableAppComponentBreadcrumbs(enableBreadcrumbs);
            options.setEnableNetworkEventBreadcrumbs(enableBreadcrumbs);
            options.setMaxBreadcrumbs(maxBreadcrumbs);
            options.setLuaStateMaker(luaStateMaker);

            options.setBeforeSend((event, hint) -> {
                if (event == null)
                    return event; // Ignore this event.

                int event_type = 0;

                // FATAL events start as CRASH, and a matching hint adds more bits. An AnrV2 hint
                // gives 1|2|4 = 7, a LowMemoryHint gives 1|32|4 = 37, a cached-envelope hint gives
                // 1|4 = 5, and no match leaves 4.
                if (event.getLevel() == SentryLevel.FATAL) {
                    event_type = EVENT_TYPE_FLAG_CRASH;
                    try {
                        // The cached-envelope and ANR hint classes are looked up by name at
                        // runtime. If the lookup fails, the warning is logged and the type keeps
                        // only the bits set so far.
                        if (HintUtils.hasType(hint, Class.forName("io.sentry.DirectoryProcessor$SendCachedEnvelopeHint"))) {
                            event_type = EVENT_TYPE_FLAG_DEFERRED | EVENT_TYPE_FLAG_CRASH;
                        } else if (HintUtils.hasType(hint, AnrV2Integration.AnrV2Hint.class)) {
                            event_type = EVENT_TYPE_FLAG_DEFERRED | EVENT_TYPE_FLAG_ANR | EVENT_TYPE_FLAG_CRASH;
                        } else if (HintUtils.hasType(hint, LowMemoryHint.class)) {
                            event_type = EVENT_TYPE_FLAG_DEFERRED | EVENT_TYPE_FLAG_LOW_MEMORY | EVENT_TYPE_FLAG_CRASH;
                        }
                    } catch (ClassNotFoundException ex) {
                        Logger.logWarning(ex.toString());
                    }
                } else {
                    boolean is_anr = false;
                    if (event.getLevel() == SentryLevel.ERROR) {
                        try {
                            if (HintUtils.hasType(hint, Class.forName("io.sentry.android.core.AnrIntegration$AnrHint"))) {
                                event_type = EVENT_TYPE_FLAG_ANR;
                                is_anr = true;
                            }
                        } catch (ClassNotFoundException ex) {
                            Logger.logWarning(ex.toString());
                        }
                    }

                    // The HTTP check is skipped for ANR events. An event whose throwable mechanism
                    // has type SentryOkHttpInterceptor is tagged HTTP (8), replacing any earlier
                    // value.
                    if (!is_anr && event.getThrowableMechanism() instanceof ExceptionMechanismException) {
                        ExceptionMechanismException exception = (ExceptionMechanismException) event.getThrowableMechanism();
                        if (exception != null) {
                            Mechanism mech = exception.getExceptionMechanism();
                            if (mech != null && "SentryOkHttpInterceptor".equals(mech.getType()))
                                event_type = EVENT_TYPE_FLAG_HTTP;
                        }
                    }
                }

                // INFO events that matched nothing else, such as those built by makeMessageEvent,
                // become MESSAGE (16). Other levels with no match stay 0.
                if (event_type == 0 && event.getLevel() == SentryLevel.INFO)
                    event_type |= EVENT_TYPE_FLAG_MESSAGE;

                String luaStack = null;

                // The "lua-state" entry is taken out of the event's unknown fields and handed to
                // the native check as luaStack. A value that is not a String fails the cast and is
                // logged as an error, leaving luaStack null.
                if (event.getLevel() == SentryLevel.FATAL) { // Require Lua stack only for crashes
                    try {
                        final Map<String, Object> unknown = event.getUnknown();
                        if (unknown != null) {
                            luaStack = (String) unknown.get("lua-state");
                            if (luaStack != null) {
                                unknown.remove("lua-state");
                            }
                        }
                    } catch (Exception e) {
                        Logger.logError(LOG_PREFIX + "error lua stack extract: " + e.toString());
                    }
                }

                // The timestamp is passed in whole seconds, e.g. 1500 ms becomes 1. Returning null
                // from beforeSend discards the event; otherwise the same event, possibly changed
                // through the Crash wrapper, goes on.
                if (!nativeShouldEventBeUploaded(event.getEventId().toString(), event.getTimestamp().getTime() / 1000, event_type, luaStack, new Crash(event, hint)))
                    return null;

                return event;
            });
        });
    }

    /**
     * httpErrorCodes is read as consecutive min/max pairs, e.g. [500, 599, 404, 404] gives the
     * ranges 500–599 and 404–404. A trailing unpaired value is ignored, and a null array gives no
     * ranges.
     */
    public static void initializeHttpEvents(final int[] httpErrorCodes, final String[] targetUrls) {
        final List<HttpStatusCodeRange> httpCodeRanges = new ArrayList<>();
        if (httpErrorCodes != null) {
            for (int i = 0; i + 1 < httpErrorCodes.length; i += 2) {
                httpCodeRanges.add(new HttpStatusCodeRange(httpErrorCodes[i], httpErrorCodes[i + 1]));
            }
        }
        final List<String> httpTargets = targetUrls != null ? Arrays.asList(targetUrls) : new ArrayList<>();

        // The delegate supplies an interceptor built from the ranges and target URLs. It also
        // wraps any existing OkHttp event listener so that listener still receives its callbacks.
        HttpManager.registerConnectionDelegate(new HttpManager.ConnectionDelegate() {
            @Override
            Interceptor addInterceptor() {
                return SentryWrapperKotlinKt.createHttpInterceptor(httpCodeRanges, httpTargets);
            }

            @Override
            EventListener addEventListener(EventListener currentListener) {
                if (currentListener != null)
                    return new SentryOkHttpEventListener(currentListener);
                return new SentryOkHttpEventListener();
            }
        });
    }

    public static String getSdkVersion() {
        return "7.18.0";
    }

    /**
     * A null answer, meaning the SDK does not know, is reported as false.
     */
    public static boolean isCrashedLastRun() {
        final Boolean crashed = Sentry.isCrashedLastRun();
        return crashed != null && crashed;
    }

    public static void setUserId(final String deviceId) {
        final User user = new User();
        user.setId(deviceId);
        Sentry.setUser(user);
    }

    public static void setTag(final String key, final String value) {
        Sentry.configureScope(scope -> scope.setTag(key, value));
    }

    /**
     * The context is written both to the Java scope and to the native scope as JSON. A null value
     * removes it from the Java scope and passes null JSON to the native side.
     */
    public static void setContext(final String key, final Map<String, Object> value) {
        Sentry.configureScope(scope -> {
            if (value != null)
                scope.setContexts(key, value);
            else
                scope.removeContexts(key);
        });

        String json = null;
        if (value != null)
            json = new JSONObject(value).toString();
        NativeScope.nativeSetContext(key, json);
    }

    /**
     * level is an integer code mapped by MakeSentryLevel. Every entry of data is copied into the
     * breadcrumb's data map before it is added to the current scope.
     */
    public static void addBreadcrumb(
            final int level, final String type, final String category,
            final String message, final Map<String, Object> data) {
        final Breadcrumb breadcrumb = new Breadcrumb();
        breadcrumb.setType(type);
        breadcrumb.setCategory(category);
        breadcrumb.setMessage(message);
        breadcrumb.setLevel(MakeSentryLevel(level));
        if (data != null) {
            for (final Map.Entry<String, Object> entry : data.entrySet())
                breadcrumb.setData(entry.getKey(), entry.getValue());
        }
        Sentry.addBreadcrumb(breadcrumb);
    }

    /**
     * 0 to 4 map to DEBUG, INFO, WARNING, ERROR and FATAL. Any other code, e.g. -1 or 7, falls
     * through default to DEBUG.
     */
    private static SentryLevel MakeSentryLevel(final int level) {
        switch (level) {
            default:
            case 0:
                return SentryLevel.DEBUG;
            case 1:
                return SentryLevel.INFO;
            case 2:
                return SentryLevel.WARNING;
            case 3:
                return SentryLevel.ERROR;
            case 4:
                return SentryLevel.FATAL;
        }
    }

    /**
     * stack_data holds the main-thread flag at index 0 and the thread name at index 1, then groups
     * of five per frame: instruction address, symbol, symbol address, package and image address. A
     * length of 12 yields frames at indices 2 and 7. An incomplete trailing group is dropped, and
     * a length of 2 gives an empty frame list.
     */
    private static SentryStackTrace makeStackTrace(String[] stack_data) {
        if (stack_data == null || stack_data.length == 0) {
            return null;
        }

        SentryStackTrace stack_trace = new SentryStackTrace();
        List<SentryStackFrame> frames = new ArrayList();
        for (int i = 2; i + 4 < stack_data.length; i += 5) {
            SentryStackFrame frame = new SentryStackFrame();
            frame.setInstructionAddr(stack_data[i]);
            frame.setSymbol(stack_data[i + 1]);
            frame.setSymbolAddr(stack_data[i + 2]);
            frame.setPackage(stack_data[i + 3]);
            frame.setImageAddr(stack_data[i + 4]);
            frames.add(frame);
        }
        stack_trace.setFrames(frames);

        return stack_trace;
    }

    /**
     * When the reporting thread is not the main thread, a placeholder main thread with id 0 and no
     * stack is added first, and the reporting thread becomes id 1. Otherwise the reporting thread
     * alone has id 0 and is marked main.
     */
    private static List<SentryThread> makeThreads(String[] stack_data) {
        if (stack_data == null || stack_data.length < 2) {
            return null;
        }

        boolean is_main_thread = "1".equals(stack_data[0]);

        List<SentryThread> threads = new ArrayList<>();
        long thread_id = 0;
        if (!is_main_thread) {
            SentryThread thread = new SentryThread();
            thread.setId(thread_id);
            thread.setCurrent(false);
            thread.setCrashed(false);
            thread.setName("Main");
            thread.setMain(true);
            threads.add(thread);

            thread_id = 1;
        }
        SentryThread thread = new SentryThread();
        thread.setId(thread_id);
        thread.setCurrent(true);
        thread.setCrashed(false);
        thread.setName(stack_data[1]);
        thread.setMain(is_main_thread);
        thread.setStacktrace(makeStackTrace(stack_data));
        threads.add(thread);

        return threads;
    }

    /**
     * Debug images are reloaded on every call into the one shared DebugMeta, under its lock. Every
     * message event therefore references the same object, holding the most recent image list.
     */
    private static SentryEvent makeMessageEvent(final String message, String[] stack_data) {
        if (sentryOptions != null) {
            synchronized (debugMeta) {
                debugMeta.setImages(new DebugImagesLoader(sentryOptions, new NativeModuleListLoader()).loadDebugImages());
            }
        }

        final SentryEvent event = new SentryEvent();
        final Message msg = new Message();
        msg.setFormatted(message);

        // The event is INFO with a "native" platform. Its frames come from the native stack layout
        // parsed by makeThreads, and the debug images let those addresses be symbolicated.
        event.setPlatform("native");
        event.setMessage(msg);
        event.setLevel(SentryLevel.INFO);
        event.setDebugMeta(debugMeta);

        event.setThreads(makeThreads(stack_data));

        return event;
    }
    public static void trackMessage(final String message, final Map<String, String> tags, Attachment[] attachments, String[] stack_data) {
        // The callback applies the given tags and attachments to the scope used for this single
        // capture. The event then passes through beforeSend and is normally typed MESSAGE.
        Sentry.captureEvent(makeMessageEvent(message, stack_data), new ScopeCallback() {
            @Override
            public void run(@NotNull IScope iScope) {
                for (Map.Entry<String, String> entry : tags.entrySet())
                    iScope.setTag(entry.getKey(), entry.getValue());

                for (Attachment att : attachments) {
                    iScope.addAttachment(new io.sentry.Attachment(att.data, att.fileName, att.contentType));
                }
            }
        });
    }

    /**
     * event_type is the mask built from the EVENT_TYPE_FLAG constants, whose bit values must match
     * the native side. A false result drops the event.
     */
    private native static boolean nativeShouldEventBeUploaded(final String event_id, final long timestamp,
                                                             final int event_type, final String luaStack, final Crash crash_obj);

    /**
     * Nothing is sent before initialize has stored Android options. The hint carries a
     * LowMemoryHint, so beforeSend classifies this FATAL event as 37: deferred, low memory and
     * crash.
     */
    public static void trackOutOfMemoryEvent(long eventTimeSec, String deathDescription, boolean needUpdateSession) {
        final SentryOptions sentryOptions = SentryWrapper.sentryOptions;
        if (sentryOptions == null)
            return;

        Hint hint = HintUtils.createWithTypeCheckHint(new LowMemoryHint(
                sentryOptions.getFlushTimeoutMillis(),
                SentryWrapper.sentryOptions.getLogger()));
        hint.needUpdateSession = needUpdateSession;

        LowMemoryEvent event = new LowMemoryEvent(needUpdateSession);

        final Message message = new Message();
        message.setFormatted("LowMemory");
        event.setMessage(message);
        event.setLevel(SentryLevel.FATAL);

        // eventTimeSec is in seconds and converted to milliseconds, e.g. 1000 becomes 1,000,000.
        event.setTimestamp(DateUtils.getDateTime(eventTimeSec * 1000));
        // No thread list is attached, so the event carries only the message, timestamp and
        // optional deathDescription tag.
        event.setThreads(null);

        if (!TextUtils.isEmpty(deathDescription)) {
            event.setTag("deathDescription", deathDescription);
        }

        Sentry.getCurrentHub().captureEvent(event, hint);
    }

    /**
     * isCrashed reports the flag given to the constructor; trackOutOfMemoryEvent supplies
     * needUpdateSession for it.
     */
    public static final class LowMemoryEvent extends SentryEvent {

        private final boolean isCrashed;

        public LowMemoryEvent(boolean isCrashed) {
            this.isCrashed = isCrashed;
        }

        @Override
        public boolean isCrashed() {
            return isCrashed;
        }
    }

    /**
     * Blocking flush hint that waits up to the options' flush timeout. Because it is Backfillable
     * with shouldEnrich returning true, the SDK may fill in device and app data for the low-memory
     * event.
     */
    public static final class LowMemoryHint extends BlockingFlushHint implements Backfillable {

        public LowMemoryHint(long flushTimeoutMillis, @NotNull ILogger logger) {
            super(flushTimeoutMillis, logger);
        }

        @Override
        public boolean isFlushable(SentryId eventId) {
            return true;
        }

        @Override
        public void setFlushable(@NotNull SentryId eventId) {}

        @Override
        public boolean shouldEnrich() {
            return true;
        }

    }
}
