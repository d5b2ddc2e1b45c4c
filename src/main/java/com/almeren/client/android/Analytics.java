package com.almeren.client.android;

/**
 * Records named values of the library's own behaviour in the log.
 */
final class Analytics {
    private static final String tag = "Analytics";

    static void record(String name, String value) {
        AgentLog.info(tag, name, "=", value);
    }

    private Analytics() {
    }
}
