/*
 * Adds the device's App Set ID and its scope to an attribute map owned by the caller. If the Play
 * services task has already finished, the map is filled at once and the delegate is not called.
 * Otherwise the map is filled on completion, and delegate.onUpdate runs only when both values were
 * stored.
 */
package com.sylarix.engine;

import androidx.annotation.NonNull;

import com.google.android.gms.appset.AppSet;
import com.google.android.gms.appset.AppSetIdClient;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.Map;

public class AppsFlyerAdditional {
    private static final String ATTR_APP_SET_ID = "app_set_id";
    private static final String ATTR_APP_SET_SCOPE = "app_set_scope";

    public static void getAdditionalAttributes(final Map<String, Object> attributes, final AppsFlyerWrapper.RequestAdditionalAttributes delegate) {
        AppSetIdClient client = AppSet.getClient(Engine.getApplication());
        Task<AppSetIdInfo> task = client.getAppSetIdInfo();

        if (task.isComplete()) {
            fillAdditionalAttributes(task, attributes);
        } else {
            task.addOnCompleteListener(new OnCompleteListener<AppSetIdInfo>() {
                @Override
                public void onComplete(@NonNull Task<AppSetIdInfo> task) {
                    if (fillAdditionalAttributes(task, attributes)) {
                        delegate.onUpdate();
                    }
                }
            });
        }
    }

    private static boolean fillAdditionalAttributes(@NonNull Task<AppSetIdInfo> task, Map<String, Object> attributes) {
        // A failed task, or an exception from getResult, leaves the map untouched and returns
        // false.
        if (task.isSuccessful()) {
            try {
                AppSetIdInfo info = task.getResult();
                // Locks the map itself, so code synchronizing on the same map sees both keys added
                // together.
                synchronized (attributes) {
                    attributes.put(ATTR_APP_SET_ID, info.getId());
                    attributes.put(ATTR_APP_SET_SCOPE, info.getScope());
                }
                return true;
            } catch (Exception ex) {
                Logger.logInfo("[AppsFlyer] Can't get app set info: " + ex.toString());
            }
        }
        return false;
    }
}
