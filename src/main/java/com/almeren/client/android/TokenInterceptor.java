/*
 * OkHttp interceptor and authenticator that adds an Authorization header obtained through a
 * two-step token chain. The stored refresh token is sent to getPFRESH, and the result is formatted
 * into the accessToken field. That value is sent to getPTOK, and its result is formatted into
 * authorization. intercept runs the chain only while authorization is null. authenticate forces it
 * again on a 401 and retries, or returns null to give up. Requests marked with Content-Encoding
 * gzip are compressed and buffered before they are sent.
 */
package com.almeren.client.android;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Route;

import okio.Buffer;
import okio.BufferedSink;
import okio.GzipSink;
import okio.Okio;

import retrofit2.Call;

public class TokenInterceptor extends BaseAuthenticator {
    private static final String tag = TokenInterceptor.class.getSimpleName();
    private ServerApiContract api;

    private String refreshToken;
    private String accessToken;
    private String authorization;
    private String userAgent;


    TokenInterceptor(String refreshToken, String userAgent, String baseUrl) {
        // The token calls use a bare OkHttpClient, so they do not pass back through this
        // interceptor.
        this(ServerApi.createApi(new OkHttpClient.Builder().build(), baseUrl), refreshToken, userAgent, baseUrl);
    }

    TokenInterceptor(ServerApiContract api, String refreshToken, String userAgent, String baseUrl) {
        setRefreshToken(refreshToken);
        this.userAgent = userAgent;
        this.api = api;
    }

    String getRefreshToken() {
        return refreshToken;
    }

    void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    String getAccessToken() {
        return accessToken;
    }

    void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    String getAuthorization() {
        return authorization;
    }

    void setAuthorization(String authorization) {
        this.authorization = authorization;
    }

    /**
     * With no refresh token, fetchRefreshToken makes no call, so requests go out without
     * Authorization until new tokens are set.
     */
    public void clearTokens() {
        setRefreshToken(null);
        setAccessToken(null);
        setAuthorization(null);
    }

    @Override
    public final Response intercept(Interceptor.Chain chain) throws IOException {
        // gzip request
        Request request = chain.request();
        String contentEncodingHeader = request.header("Content-Encoding");
        RequestBody body;
        // isEmptyToken doubles as a null check for the header.
        if (!isEmptyToken(contentEncodingHeader) && contentEncodingHeader.equals("gzip")) {
            // gzipBody reports an unknown length. Buffering writes it once into memory, which
            // gives a fixed content length and a body that can be written again.
            body = bufferBody(gzipBody(request.body()));
        } else {
            body = request.body();
        }
        // build request
        Request.Builder builder = request.newBuilder()
            .header("Accept", "application/json, image/gif")
            .method(request.method(), body);
        // gather auth info and continue request
        ensureAccessToken(false);
        // ensureAccessToken(false) above fetches only while authorization is null. Once it is set,
        // each request reuses it until authenticate replaces it.
        addAuthHeaders(builder);
        request = builder.build();
        return chain.proceed(request);
    }

    @Override
    public final Request authenticate(Route route, Response response) throws IOException {
        // on an authentication challenge, fetch a new access token
        Request request = null;
        // Passing true forces a new PTOK even though authorization is already set.
        if (ensureAccessToken(true)) {
            // response.request() is the request as sent, already holding the compressed body. A
            // retry from the authenticator does not pass through intercept again, so the headers
            // must be added here.
            Request.Builder builder = response.request().newBuilder()
                .header("Accept", "application/json");
            addAuthHeaders(builder);
            request = builder.build();
        } else {
            AgentLog.error(tag, "New PTOK not retrieved after authentication challenge");
        }
        // Returning null tells OkHttp to stop retrying and hand the 401 to the caller.
        return request;
    }

    /**
     * Fetches a PFRESH token unless one is already stored.
     */
    protected void ensureRefreshToken() throws IOException {
        // The check is on the accessToken field, which holds the formatted PFRESH result. A PFRESH
        // call is therefore made only while that field is empty.
        if (getAccessToken() == null) {
            fetchRefreshToken();
        }
    }

    protected boolean ensureAccessToken(boolean fetch) throws IOException {
        boolean result = false;
        // Example: on the first request authorization is null, so the chain runs. Later requests
        // skip it and return false, which intercept ignores.
        if (authorization == null || fetch) {
            ensureRefreshToken();
            // true only when the PTOK call succeeded.
            result = fetchAccessToken() != null;
        }
        return result;
    }

    /**
     * Returns the latest refresh token, or null if one could not be
     * retrieved from the server.
     */
    protected final String fetchRefreshToken() throws IOException {
        String token = null;
        // Without a refresh token the method returns null and changes nothing.
        if (getRefreshToken() != null) {
            Call<AuthToken> call = api.getPFRESH(getRefreshToken(), userAgent);
            retrofit2.Response<AuthToken> response = call.execute();
            if (response.isSuccessful()) {
                AgentLog.verbose(tag, "Successfully retrieved PFRESH");
                token = response.body().getAuthenticationToken();
                // The formatted PFRESH goes into accessToken, which fetchAccessToken sends as
                // Authorization to getPTOK.
                setAccessToken(TokenFormatter.formatRefreshToken(token));
            } else {
                AgentLog.error(tag, "Failed to retrieve PFRESH with code = " + response.code());
            }
        }
        return token;
    }

    protected final String fetchAccessToken() throws IOException {
        String token = null;
        // With accessToken empty no call is made, and null makes authenticate give up.
        if (getAccessToken() != null) {
            Call<AuthToken> call = api.getPTOK(getAccessToken(), userAgent);
            retrofit2.Response<AuthToken> response = call.execute();
            if (response.isSuccessful()) {
                AgentLog.verbose(tag, "Successfully refreshed PTOK");
                token = response.body().getAuthenticationToken();
                // The formatted PTOK is what addAuthHeaders sends on every later request.
                setAuthorization(TokenFormatter.formatAccessToken(token));
            } else {
                AgentLog.error(tag, "Failed to refresh PTOK with code = " + response.code());
            }
        }
        return token;
    }


    protected boolean isEmptyToken(String t) {
        return t == null || t.isEmpty();
    }

    private void addAuthHeaders(Request.Builder builder) {
        // A null field leaves its header out.
        if (authorization != null) {
            builder.header("Authorization", authorization);
        }
        if (userAgent != null) {
            builder.header("User-Agent", userAgent);
        }
    }

    private RequestBody bufferBody(final RequestBody body) throws IOException {
        final Buffer buffer = new Buffer();
        body.writeTo(buffer);
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return body.contentType();
            }

            @Override
            public long contentLength() {
                return buffer.size();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                // snapshot copies the buffer, so writeTo can run more than once without draining
                // it.
                sink.write(buffer.snapshot());
            }
        };
    }

    private RequestBody gzipBody(final RequestBody body) {
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return body.contentType();
            }

            @Override
            public long contentLength() {
                // OkHttp treats -1 as an unknown length, which is why intercept buffers this body.
                return -1;// no length
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                BufferedSink gzipSink = Okio.buffer(new GzipSink(sink));
                body.writeTo(gzipSink);
                // Closing writes the gzip trailer. It also closes the passed sink, which from
                // intercept is the in-memory buffer.
                gzipSink.close();
            }
        };
    }
}
