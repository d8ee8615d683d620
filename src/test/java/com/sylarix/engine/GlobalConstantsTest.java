/*
 * Checks GlobalConstants against the app's resources. Defined names return their bool, string or
 * int value. Undefined names return the caller's default for each of the four types. nameIsDefined
 * finds a name whatever its resource type.
 */
package com.sylarix.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GlobalConstantsTest {

    @Test
    public void definedConstantsAreReadFromAppResources() {
        // The expected values come from the app's own resources, so these checks follow those
        // resources.
        assertTrue(GlobalConstants.getBool("download_res_active", false));
        assertEquals("PF", GlobalConstants.getString("app_name", "default"));
        assertEquals(12451000, GlobalConstants.getInt("google_play_services_version", 0));
    }

    @Test
    public void undefinedNamesGiveTheDefaultOfEveryType() {
        assertTrue(GlobalConstants.getBool("no_such_constant", true));
        assertEquals("default", GlobalConstants.getString("no_such_constant", "default"));
        assertEquals(7, GlobalConstants.getInt("no_such_constant", 7));
        assertEquals(1.5f, GlobalConstants.getFloat("no_such_constant", 1.5f), 0f);
        // Looked up by type: a bool is not a string.
        assertEquals("default", GlobalConstants.getString("download_res_active", "default"));
    }

    /**
     * Covers one name of each resource type used here: string, bool and integer.
     */
    @Test
    public void nameIsDefinedForEachResourceType() {
        assertTrue(GlobalConstants.nameIsDefined("app_name"));
        assertTrue(GlobalConstants.nameIsDefined("download_res_active"));
        assertTrue(GlobalConstants.nameIsDefined("google_play_services_version"));
        assertFalse(GlobalConstants.nameIsDefined("no_such_constant"));
    }
}
