/*
 * Retrofit endpoint posting a DequeueRequest as JSON to the dequeue path.
 */
package io.github.bratalor.cappuccinochat.Web;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface DequeueService {

    @POST("dequeue")
    Call<DequeueResponse> callDequeue(@Body DequeueRequest body);
}
