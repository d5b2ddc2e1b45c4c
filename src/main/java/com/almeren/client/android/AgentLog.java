package com.almeren.client.android;

import android.util.Log;

/**
 * Logging over android.util.Log. The parts are joined into one message; a Throwable as the last
 * part is logged as the throwable.
 */
class AgentLog {

    public static void verbose(String tag, Object... parts) {
        log(Log.VERBOSE, tag, parts);
    }

    public static void debug(String tag, Object... parts) {
        log(Log.DEBUG, tag, parts);
    }

    public static void info(String tag, Object... parts) {
        log(Log.INFO, tag, parts);
    }

    public static void warn(String tag, Object... parts) {
        log(Log.WARN, tag, parts);
    }

    public static void error(String tag, Object... parts) {
        log(Log.ERROR, tag, parts);
    }

    public static void e(String tag, String message, Throwable t) {
        Log.e(tag, message, t);
    }

    private static void log(int priority, String tag, Object... parts) {
        int count = parts.length;
        Throwable t = null;
        if (count > 0 && parts[count - 1] instanceof Throwable) {
            t = (Throwable) parts[--count];
        }
        StringBuilder message = new StringBuilder();
        for (int i = 0; i < count; i++) {
            message.append(parts[i]);
        }
        if (t != null) {
            message.append('\n').append(Log.getStackTraceString(t));
        }
        Log.println(priority, tag, message.toString());
    }
}
