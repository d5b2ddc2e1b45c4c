package com.almeren.client.android;

/**
 * Build settings of the library.
 */
final class BuildConfig {
    static final boolean DEBUG_LOGGING = true;
    static final boolean VERBOSE_LOGGING = true;

    /**
     * The server's base URL, from the system property placed.server.url. Empty by default, and
     * ServerApi then takes its default URL.
     */
    static final String SERVER_URL = System.getProperty("placed.server.url", "");

    private BuildConfig() {
    }
}
