package com.almeren.client.android;

/**
 * The Authorization header values of the token flow.
 */
final class TokenFormatter {

    static String formatRefreshToken(String token) {
        return "PFRESH " + token;
    }

    static String formatAccessToken(String token) {
        return "PTOK " + token;
    }

    /** HTTP Basic of key:password, the subject token. */
    static String fromCredentials(String key, String password) {
        return okhttp3.Credentials.basic(key, password);
    }

    private TokenFormatter() {
    }
}
