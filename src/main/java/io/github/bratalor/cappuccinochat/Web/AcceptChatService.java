/*
 * Retrofit endpoint that posts an AcceptChatRequest as JSON to the acceptChat path.
 */
package io.github.bratalor.cappuccinochat.Web;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface AcceptChatService {

    @POST("acceptChat")
    Call<AcceptChatResponse> acceptChatResponseCall(@Body AcceptChatRequest body);
}
