package de.fraunhofer.fokus.fame.sand.sandUtils;

import android.util.Log;

/**
 * This utility class writes Log messages with a "[SAND]" tag prefix while logging is enabled
 */

public class SandLog {
    /**
     * Prefixed to every tag, so all output from this class can be filtered together.
     */
    private static final String kSAND = "[SAND]";

    /**
     * Logging is off by default, and every method below does nothing until this is set to true.
     */
    public static boolean enabled = false;

    /**
     * SandLog class is not intended to provide instances statically available methods
     * hence, constructor is made private
     */
    private SandLog() {
    }

    /**
     * Write a Log message at DEBUG level
     *
     * @param tag          Tag
     * @param sandLogValue Log message
     */
    public static void d(final String tag, final String sandLogValue) {
        if (!enabled) {
            return;
        }

        Log.d(kSAND + tag, sandLogValue);
    }

    /**
     * Write a Log message at ERROR level
     *
     * @param tag          Tag
     * @param sandLogValue Log message
     */
    public static void e(final String tag, final String sandLogValue) {
        if (!enabled) {
            return;
        }

        Log.e(kSAND + tag, sandLogValue);
    }

    /**
     * Write a Log message at INFO level
     *
     * @param tag          Tag
     * @param sandLogValue Log message
     */
    public static void i(final String tag, final String sandLogValue) {
        if (!enabled) {
            return;
        }

        Log.i(kSAND + tag, sandLogValue);
    }

    /**
     * Write a Log message at VERBOSE level
     *
     * @param tag          Tag
     * @param sandLogValue Log message
     */
    public static void v(final String tag, final String sandLogValue) {
        if (!enabled) {
            return;
        }

        Log.v(kSAND + tag, sandLogValue);
    }

    /**
     * Write a Log message at WARNING level
     *
     * @param tag          Tag
     * @param sandLogValue Log message
     */
    public static void w(final String tag, final String sandLogValue) {
        if (!enabled) {
            return;
        }

        Log.w(kSAND + tag, sandLogValue);
    }
}
