/*
 * Retrofit endpoint posting an EnqueueRequest as JSON to the enqueue path.
 */
package io.github.bratalor.cappuccinochat.Web;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface EnqueueService {

    @POST("enqueue")
    Call<EnqueueResponse> callEnqueue(@Body EnqueueRequest body);
}
