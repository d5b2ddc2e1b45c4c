package com.almeren.client.android;

import okhttp3.Authenticator;
import okhttp3.Interceptor;

/**
 * An OkHttp interceptor that also answers the server's authentication challenges.
 */
public abstract class BaseAuthenticator implements Interceptor, Authenticator {
}
