/*
 * Checks that AppsFlyerAdditional.getAdditionalAttributes adds the app set id and its scope to the
 * caller's map later on. The keys already in the map stay, and the update callback runs exactly
 * once.
 */
package com.sylarix.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.google.android.gms.appset.AppSetIdInfo;
import com.mg0.pf.stubs.ShadowEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AppsFlyerAdditionalTest {

    @Test
    public void appSetIdArrivesInTheAttributesAndTellsTheDelegate() throws Exception {
        final Map<String, Object> attributes = new HashMap<>();
        attributes.put("af_key", "kept");
        final AtomicInteger updates = new AtomicInteger();

        // The count is still zero right after the call, so the id is expected to arrive
        // asynchronously.
        AppsFlyerAdditional.getAdditionalAttributes(attributes, updates::incrementAndGet);
        assertEquals(0, updates.get());

        ShadowEngine.await(() -> updates.get() > 0);
        // Reads the map while holding its lock, so writes made under that same lock are fully
        // visible here.
        synchronized (attributes) {
            assertEquals(1, updates.get());
            assertEquals("kept", attributes.get("af_key"));
            assertFalse(((String) attributes.get("app_set_id")).isEmpty());
            assertEquals(AppSetIdInfo.SCOPE_APP, attributes.get("app_set_scope"));
        }
    }
}
