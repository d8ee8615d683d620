/*
 * Looks up app resource values by name at run time and returns the caller's default when no
 * resource of the expected type exists. Every public method first calls Init, which caches the
 * Resources and package name from Engine's context on first use, so Engine must already have a
 * context before any lookup. Integers, strings, booleans and floats are each found under their own
 * resource type, with floats under the type name vals.
 */
package com.sylarix.engine;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

public class GlobalConstants {

    private static Resources res;
    private static String packName;

    // initialize fields when first call a static method
    private static void Init() {
        // Only res is tested, so both fields are fetched once and then reused by every later
        // lookup.
        if (res == null) {
            Context context = Engine.getContext();
            res = context.getResources();
            packName = context.getPackageName();
        }
    }

    public static boolean nameIsDefined(final String NAME) {
        Init();
        // getIdentifier returns 0 when nothing matches; the four types are tried in turn, so a
        // name defined under any one of them counts.
        if (res.getIdentifier(NAME, "integer", packName) != 0) return true;
        if (res.getIdentifier(NAME, "string", packName) != 0) return true;
        if (res.getIdentifier(NAME, "vals", packName) != 0) return true;
        return res.getIdentifier(NAME, "bool", packName) != 0;
    }

    public static boolean getBool(final String NAME, final boolean DEFAULT) {
        Init();
        final int id = res.getIdentifier(NAME, "bool", packName);
        return id != 0 ? res.getBoolean(id) : DEFAULT;
    }

    public static String getString(final String NAME, final String DEFAULT) {
        Init();
        final int id = res.getIdentifier(NAME, "string", packName);
        return id != 0 ? res.getString(id) : DEFAULT;
    }

    public static float getFloat(final String NAME, final float DEFAULT) {
        Init();
        final int id = res.getIdentifier(NAME, "vals", packName);
        if (id == 0) return DEFAULT;
        final TypedValue tv = new TypedValue();
        // Passing true resolves references so tv holds the final value, which getFloat then reads
        // as a float.
        res.getValue(id, tv, true);
        return tv.getFloat();
    }

    public static int getInt(final String NAME, final int DEFAULT) {
        Init();
        final int id = res.getIdentifier(NAME, "integer", packName);
        return id != 0 ? res.getInteger(id) : DEFAULT;
    }
}
