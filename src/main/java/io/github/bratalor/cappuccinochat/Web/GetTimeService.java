/*
 * Retrofit endpoint that posts an empty GetTimeRequest to getTime and reads back a
 * GetTimeResponse.
 */
package io.github.bratalor.cappuccinochat.Web;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface GetTimeService {

    @POST("getTime")
    Call<GetTimeResponse> getTimeResponseCall(@Body GetTimeRequest body);
}
