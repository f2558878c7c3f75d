/*
 * Retrofit endpoint that posts a RejectChatRequest as JSON to the rejectChat path.
 */
package io.github.bratalor.cappuccinochat.Web;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface RejectChatService {

    @POST("rejectChat")
    Call<RejectChatResponse> rejectChatResponseCall(@Body RejectChatRequest body);
}
