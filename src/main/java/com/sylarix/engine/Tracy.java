/*
 * Wraps code in android.os.Trace sections: each Zone begins a section when it is built and ends it
 * when closed, which suits try-with-resources.
 */
package com.sylarix.engine;

import android.os.Trace;

/**
 * Profiling zones, shown as android.os.Trace sections.
 */
public class Tracy {

    public static Zone zone() {
        return new Zone();
    }

    public static class Zone implements AutoCloseable {

        Zone() {
            Trace.beginSection("Tracy.zone");
        }

        @Override
        public void close() {
            Trace.endSection();
        }
    }
}
