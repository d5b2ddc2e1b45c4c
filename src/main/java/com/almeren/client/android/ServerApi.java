/*
 * Wraps the Retrofit interface ServerApiContract in blocking calls to the server. The constructor
 * chooses the HTTP client: either a DefaultTokenRefresher acting as both interceptor and
 * authenticator, or only a user-agent interceptor. Calls with no response body go through
 * handleResponse, which turns the status code into a boolean and rethrows network IOExceptions.
 * fetchUser and getClientConfig read response bodies instead.
 */
package com.almeren.client.android;

import android.text.TextUtils;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

class ServerApi {

    /**
     * Used when the agent supplies no server URL.
     */
    private static String defaultUrl = "https://panelist.service.example/api/v2/";
    private ServerApiContract api;
    private DefaultTokenRefresher tokenManager;

    public ServerApi(AgentDataManager agent) {
        this(agent, true);
    }

    /**
     * With useTokens false, tokenManager stays null. clearSession needs the token path, and a 409
     * then gives false.
     */
    public ServerApi(AgentDataManager agent, boolean useTokens) {
        OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();
        if (useTokens) {
            // As interceptor it sees every request. As OkHttp authenticator it is asked for a
            // retry request after a 401.
            tokenManager = new DefaultTokenRefresher(agent);
            httpClientBuilder.addInterceptor(tokenManager);
            httpClientBuilder.authenticator(tokenManager);
        } else {
            UserAgentInterceptor agentInterceptor = new UserAgentInterceptor(agent.getUserAgent());
            httpClientBuilder.addInterceptor(agentInterceptor);
        }
        // An empty server URL from the agent falls back to defaultUrl inside createApi.
        api = createApi(httpClientBuilder.build(), agent.getServerUrl());
    }

    static ServerApiContract createApi(OkHttpClient client, String serverUrl) {
        if (TextUtils.isEmpty(serverUrl)){
            serverUrl = defaultUrl;
        }
        // Make sure the base url ends with a slash.
        serverUrl = serverUrl.charAt(serverUrl.length() - 1) != '/' ? serverUrl+"/" : serverUrl;
        
        Retrofit retrofit = new Retrofit.Builder()
            .baseUrl(serverUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .client(client)
            .build();
        return retrofit.create(ServerApiContract.class);
    }

    public void clearSession() {
        tokenManager.clearTokens();
    }

    public UserBuilder fetchUser() throws IOException {
        Call<UserDto> call = api.getUser();
        UserBuilder result;
        try {
            // execute blocks. Retrofit gives a null body for a non-2xx status, so an error status
            // also ends in the IOException below.
            UserDto user = call.execute().body();
            if (user == null) {
                throw new IOException("ServerApi::getUser answered without a user.");
            }
            result = user.toBuilder();
        } catch (IOException e) {
            AgentLog.error("ServerApi", "Call to ServerApi::getUser threw an IOException.", e);
            // The exception is logged here and still passed on to the caller.
            throw e;
        }
        return result;
    }

    public boolean createAppUser(String appKey, String deviceId, String deviceKey, String eulaVersion, Credentials credentials)
            throws IOException {
        // The app key fills the path, the device id, key and EULA version go in the query, and the
        // credentials go as a JSON body.
        Call<Void> call = api.createAppUser(appKey, deviceId, deviceKey, eulaVersion,
                RequestBody.create(MediaType.parse("application/json; charset=utf-8"), credentials.toJson()));
        return handleResponse(call);
    }

    public ClientConfig getClientConfig() throws IOException {
        Call<ClientConfigResponse> call = api.getClientConfig();
        Response<ClientConfigResponse> response = call.execute();
        ClientConfig result = null;
        // 204 means the default config. 200 with a body means the server's config. Any other case
        // returns null, which callers must handle.
        if (response.code() == 204) {
            // empty response implies default config
            result = new ClientConfig();
        } else if (response.code() == 200 && response.body() != null) {
            // non-empty response implies non-default config
            result = response.body().getConfig();
        }
        return result;
    }

    public boolean syncData(String payload, boolean gzip) throws IOException {
        // Retrofit omits a header whose value is null, so Content-Encoding is sent only when gzip
        // is true. The body built here is plain JSON.
        Call<Void> call = api.syncData(
                gzip ? "gzip" : null,
                "application/json",
                RequestBody.create(MediaType.parse("application/json; charset=utf-8"), payload));
        return handleResponse(call);
    }

    public boolean syncImpression(String adUrl, String partner, String deviceId,
                                  String deviceType, long userId, long timeStamp,
                                  String campaignId, String type, String viewabilityVersion)
            throws IOException {

        // userId and timeStamp are sent as decimal strings in the query.
        Call<Void> call = api.syncImpression(adUrl,
                partner, deviceId, deviceType,
                Long.toString(userId), Long.toString(timeStamp),
                campaignId, type, viewabilityVersion);
        return handleResponse(call);
    }

    public boolean attachDevice(Credentials credentials) throws IOException {
        Call<Void> call = api.attachDevice(
                RequestBody.create(MediaType.parse("application/json; charset=utf-8"), credentials.toJson()));
        return handleResponse(call);
    }

    public boolean syncDemographics(Demographics demo) throws IOException {
        Call<Void> call = api.syncDemographics(RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"),
                demo.toJson()));
        return handleResponse(call);
    }

    private boolean handleResponse(Call<Void> call) throws IOException {
        Response<Void> response;
        try {
            response = call.execute();
        } catch (IOException e) {
            AgentLog.error("ServerApi", "Call to ServerApi threw an IOException.", e);
            throw e;
        }

        // The request path is used only to label the log lines.
        String endpointLabel = response.raw().request().url().encodedPath();
        switch (response.code()) {
            case 200:
            case 201:
            case 204:
                AgentLog.info("PlacedAgent", "successfully posted data to the server : ", endpointLabel);
                return true;
            case 409:
                AgentLog.info("PlacedAgent", "server returned conflict for endpoint : ", endpointLabel);
                // A conflict counts as success only on the token path with an access token
                // present. Otherwise it falls through to false.
                if (tokenManager != null && tokenManager.hasAccessToken()) {
                    AgentLog.info("PlacedAgent", "ignoring server conflict user already attached to panel : ", endpointLabel);
                    return true;
                }
                break;
            case 400:
                try {
                    // Reading the error body can itself throw. That is caught, so the method still
                    // returns false.
                    AgentLog.warn("PlacedAgent", "error: ", response.errorBody().string());
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            default:
                try {
                    AgentLog.warn("PlacedAgent", "error communicating with server:  Unexpected Response:", response.errorBody().string());
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
        return false;
    }
}
