/*
 * Retrofit call fetching schedule policies with uid, password and eda_id as query parameters,
 * returning the raw body as a String.
 */
package com.ericsson.android.eda.edalib.rest.schedule;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Retrofit endpoints for schedule policies
 */

public interface ScheduleEndpoints {

    @GET("policies")
    Call<String> policies(@Query("uid") String uid, @Query("password") String password, @Query("eda_id") String edaId);
}
