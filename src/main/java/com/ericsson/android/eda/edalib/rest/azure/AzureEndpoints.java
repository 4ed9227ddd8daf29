/*
 * Posts a raw body to the messages path of a named stream, with the Authorization header supplied
 * on each call. The leading slash makes Retrofit resolve the path from the host root, dropping any
 * path in the base URL.
 */
package com.ericsson.android.eda.edalib.rest.azure;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * Retrofit endpoints for sending events to Azure
 */

public interface AzureEndpoints {

    @Headers("Content-Type: application/atom+xml;type=entry;charset=utf-8")
    @POST("/{STREAM}/messages")
    Call<String> post(@Header("Authorization") String authString, @Path("STREAM") String stream, @Body RequestBody data);
}
