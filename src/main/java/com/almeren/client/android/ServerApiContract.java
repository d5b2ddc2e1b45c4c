/*
 * Retrofit description of the server endpoints; relative paths resolve against the base URL passed
 * to ServerApi.createApi. The two token calls take Authorization and User-Agent as explicit
 * headers, because TokenInterceptor sends them on a client without its own interceptor.
 * syncImpression takes a full URL, so impressions can go to a host other than the base.
 */
package com.almeren.client.android;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

interface ServerApiContract {
    /**
     * The refresh token is passed as the Authorization header. The response carries the token that
     * fetchRefreshToken stores.
     */
    @POST("user/me/refresh_token")
    Call<AuthToken> getPFRESH(@Header("Authorization") String authorization, @Header("User-Agent") String userAgent);

    @POST("user/me/token")
    Call<AuthToken> getPTOK(@Header("Authorization") String authorization, @Header("User-Agent") String userAgent);

    @GET("user/client_config")
    Call<ClientConfigResponse> getClientConfig();

    @GET("user/me/info")
    Call<UserDto> getUser();

    @GET("eula")
    Call<Object> getEula(@Query("userEulaVersion") String userEulaVersion);

    /**
     * {appKey} is filled from the appKey argument as a path segment.
     */
    @POST("user/appuser/{appKey}")
    Call<Void> createAppUser(@Path("appKey") String appKey,
                             @Query("id") String deviceId,
                             @Query("key") String deviceKey,
                             @Query("eulaVersion") String eulaVersion,
                             @Body RequestBody body);

    @POST("user/me/device")
    Call<Void> attachDevice(@Body RequestBody body);

    @PUT("user/me/demographic")
    Call<Void> syncDemographics(@Body RequestBody body);

    /**
     * A null encoding leaves the Content-Encoding header out.
     */
    @POST("sync")
    Call<Void> syncData(@Header("Content-Encoding") String encoding,
                        @Header("Content-type") String contentType,
                        @Body RequestBody body);

    @GET
    Call<Void> syncImpression(@Url String url,
                              @Query("partner") String partner,
                              @Query("payload_device_identifier") String deviceIdentifier,
                              @Query("payload_device_identifier_type") String deviceIdentifierType,
                              @Query("payload_user_id") String userId,
                              @Query("payload_timestamp") String timestamp,
                              @Query("payload_campaign_identifier") String campaignIds,
                              @Query("payload_type") String payloadType,
                              @Query("version") String sdkVersion);
}
