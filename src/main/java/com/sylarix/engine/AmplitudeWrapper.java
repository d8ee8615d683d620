/*
 * Forwards analytics calls to an Amplitude SDK instance, with each public method wrapping its work
 * in a Runnable handed to Engine.runOnUiThread. The amplitude field stays null until the runnable
 * posted by initialize has run, and the other methods use it without a check, so initialize must
 * be called before them. User-property maps are turned into Identify operations by
 * convertPropertiesToIdentifies. SDK log output is routed through CustomLogger into the engine's
 * Logger.
 */
package com.sylarix.engine;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.amplitude.android.Amplitude;
import com.amplitude.android.Configuration;
import com.amplitude.android.DefaultTrackingOptions;
import com.amplitude.android.events.Identify;
import com.amplitude.common.Logger.LogMode;
import com.amplitude.core.LoggerProvider;
import com.amplitude.core.events.Revenue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class AmplitudeWrapper {

    private Amplitude amplitude = null;

    /**
     * Returns a fixed string; nothing here asks the SDK for its version at runtime.
     */
    public static String getSdkVersion() {
        return "1.16.7";
    }

    public void initialize(@NonNull final String apiKey,
                           @Nullable final String serverUrl,
                           final boolean useBatch,
                           final boolean coppaControl,
                           final boolean debugMode) {
        Engine.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Configuration configuration = new Configuration(apiKey, Engine.getContext());
                DefaultTrackingOptions options = new DefaultTrackingOptions();
                // Session tracking is switched on explicitly; the other default-tracking options
                // keep whatever DefaultTrackingOptions starts with.
                options.setSessions(true);
                configuration.setDefaultTracking(options);
                // A null or empty URL leaves the SDK's default server in place.
                if (!TextUtils.isEmpty(serverUrl)) {
                    configuration.setServerUrl(serverUrl);
                }
                // The API key doubles as the instance name, so different keys give separate
                // instances.
                configuration.setInstanceName(apiKey);
                configuration.setUseBatch(useBatch);
                configuration.setEnableCoppaControl(coppaControl);
                // Set before the Amplitude constructor runs, so the instance is built with the
                // custom logger provider.
                configuration.setLoggerProvider(new CustomLoggerProvider());
                amplitude = new Amplitude(configuration);
                // With debugMode false the mode is OFF; CustomLogger filters each message against
                // this mode.
                amplitude.getLogger().setLogMode(debugMode ? LogMode.DEBUG : LogMode.OFF);
            }
        });
    }

    public void setUserIdAndProperties(@NonNull final String userId, final Map<String, Object> userProperties) {
        Engine.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null or empty ID clears both the user ID and the properties. On this path
                // userProperties is not read, so only here may it be null.
                if (userId == null || userId.isEmpty()) {
                    amplitude.setUserIdAndProperties(null, null);
                } else {
                    amplitude.setUserIdAndProperties(userId, convertPropertiesToIdentifies(userProperties));
                }
            }
        });
    }

    public void setUserProperties(final Map<String, Object> userProperties) {
        Engine.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Makes one identify call per Identify built; a map with none of the three
                // recognised keys sends nothing.
                List<Identify> ids = convertPropertiesToIdentifies(userProperties);
                for (Identify id : ids) {
                    amplitude.identify(id);
                }
            }
        });
    }

    public void trackEvent(@NonNull final String eventName,
                           final Map<String, Object> parameters) {
        Engine.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                amplitude.track(eventName, parameters);
            }
        });
    }

    public void trackPurchase(@NonNull final String productId,
                              final double price,
                              final String receipt,
                              final String signature,
                              final Map<String, Object> attributes) {
        Engine.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Revenue revenue = new com.amplitude.android.events.Revenue();
                revenue.setProductId(productId);
                revenue.setPrice(price);
                // Every purchase is recorded as a single unit at the given price.
                revenue.setQuantity(1);
                revenue.setReceipt(receipt, signature);
                revenue.setProperties(attributes);
                amplitude.revenue(revenue);
            }
        });
    }

    public void flush() {
        Engine.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                amplitude.flushInterface();
            }
        });
    }

    /**
     * Expects "$set" as a map, "$unset" as a String array and "$append" as an Object array of maps
     * whose values are Object arrays. Other types throw ClassCastException, and a null map throws
     * NullPointerException. Set and unset share one Identify, then each $append element gets its
     * own. Example: {$set: {a: 1}, $unset: [b], $append: [{c: [x]}, {d: [y]}]} yields three
     * Identify objects: the first sets a and unsets b, the second appends [x] to c, and the third
     * appends [y] to d.
     */
    private static List<Identify> convertPropertiesToIdentifies(Map<String, Object> userProperties) {
        List<Identify> identifies = new ArrayList<>();

        Map<String, Object> set = (Map<String, Object>) userProperties.get("$set");
        String[] unset = (String[]) userProperties.get("$unset");
        Object[] append = (Object[]) userProperties.get("$append");

        if (set != null || unset != null) {
            Identify identify = new Identify();
            if (set != null) {
                for (Map.Entry<String, Object> entry : set.entrySet()) {
                    identify.set(entry.getKey(), entry.getValue());
                }
            }
            if (unset != null) {
                for (String key : unset) {
                    identify.unset(key);
                }
            }
            identifies.add(identify);
        }
        if (append != null) {
            for (Object object : append) {
                Map<String, Object> map = (Map<String, Object>) object;
                Identify identify = new Identify();
                for (Map.Entry<String, Object> entry : map.entrySet()) {
                    // Each value array is wrapped as a List before it is appended.
                    identify.append(entry.getKey(), Arrays.asList((Object[]) entry.getValue()));
                }
                identifies.add(identify);
            }
        }

        return identifies;

    }

    /**
     * Sends SDK log messages to the engine Logger with a fixed prefix, filtered by the current log
     * mode.
     */
    static class CustomLogger implements com.amplitude.common.Logger {
        private LogMode logMode = LogMode.OFF;
        private final String tag = "[Amplitude] ";

        /**
         * Synchronized together with setLogMode, so a mode set on one thread is seen by logging
         * calls on another.
         */
        @NonNull
        public synchronized LogMode getLogMode() {
            return logMode;
        }

        @Override
        public synchronized void setLogMode(@NonNull LogMode logMode) {
            this.logMode = logMode;
        }

        @Override
        public void debug(@NonNull final String message) {
            // Each level check passes when the current mode's enum order is at or before that
            // level's, so filtering depends on LogMode's declaration order.
            if (getLogMode().compareTo(LogMode.DEBUG) <= 0) {
                Logger.logDebug(tag + message);
            }
        }

        @Override
        public void error(@NonNull final String message) {
            if (getLogMode().compareTo(LogMode.ERROR) <= 0) {
                Logger.logError(tag + message);
            }
        }

        @Override
        public void info(@NonNull final String message) {
            if (getLogMode().compareTo(LogMode.INFO) <= 0) {
                Logger.logInfo(tag + message);
            }
        }

        @Override
        public void warn(@NonNull final String message) {
            if (getLogMode().compareTo(LogMode.WARN) <= 0) {
                Logger.logWarning(tag + message);
            }
        }
    }

    static class CustomLoggerProvider implements LoggerProvider {
        @NonNull
        @Override
        public com.amplitude.common.Logger getLogger(@NonNull final com.amplitude.core.Amplitude amplitude) {
            // Each call returns a fresh logger that starts at OFF; initialize later sets the mode
            // on the logger the instance holds.
            return new CustomLogger();
        }
    }
}
