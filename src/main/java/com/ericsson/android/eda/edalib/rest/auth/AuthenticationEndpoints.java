/*
 * Retrofit interface for the authentication service. The session and iotsession calls send uid,
 * password and eda_id as query parameters and return the raw body as a String. checkForUpdates
 * maps its reply to AppVersion, and remoteActivation posts a body and maps the reply to
 * AutoActivation.
 */
package com.ericsson.android.eda.edalib.rest.auth;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface AuthenticationEndpoints {

    @GET("session")
    Call<String> session(@Query("uid") String uid, @Query("password") String password, @Query("eda_id") String edaId);

    @GET("sessionplusiothub")
    Call<String> iotsession(@Query("uid") String uid, @Query("password") String password, @Query("eda_id") String edaId);

    @GET("getandroidversion")
    Call<AppVersion> checkForUpdates();

    @POST("activate")
    Call<String> activate(@Query("activationcode") String actCode, @Query("password") String uid);

    @POST("getimsi")
    Call<AutoActivation> remoteActivation(@Body RequestBody imsi);
}
