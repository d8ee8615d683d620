/*
 * Wraps two Google Play services calls for the engine. requestGoogleAdvertisingId fetches the
 * advertising ID on a new thread, because that lookup blocks, and always reports back through
 * Engine.nativeOnGoogleAdvertisingIdReady, passing null if the ID is missing or any step throws.
 * installDynamicSslProvider asks ProviderInstaller to update the security provider asynchronously
 * and runs the given callback only when installation succeeds.
 */
package com.sylarix.engine;

import android.content.Intent;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.security.ProviderInstaller;

class GoogleServices {

    public static void requestGoogleAdvertisingId() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String advertisingId = null;
                try {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(Engine.getContext());
                    // A null ID is turned into an exception so it follows the failure path and
                    // advertisingId stays null.
                    if (adInfo.getId() == null) throw new Exception();
                    advertisingId = adInfo.getId();
                } catch (Exception ignored) {
                }
                Engine.nativeOnGoogleAdvertisingIdReady(advertisingId);
            }
        }).start();
    }

    public static void installDynamicSslProvider(final Runnable onSuccess) {
        try {
            ProviderInstaller.installIfNeededAsync(Engine.getContext(), new ProviderInstaller.ProviderInstallListener() {
                @Override
                public void onProviderInstalled() {
                    Logger.logDebug("Security provider installed");
                    onSuccess.run();
                }

                @Override
                public void onProviderInstallFailed(int errorCode, Intent recoveryIntent) {
                    // On failure onSuccess is not run; the code is only logged.
                    Logger.logDebug("Security provider installation failed, code " + errorCode);
                }
            });
        } catch (Throwable t) {
            // Catches errors thrown by the install request itself; listener-reported failures
            // arrive through onProviderInstallFailed instead.
            Logger.logError("Error while installing security provider: " + t.getMessage());
        }
    }
}
