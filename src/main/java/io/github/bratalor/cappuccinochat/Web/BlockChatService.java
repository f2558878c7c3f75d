/*
 * Retrofit endpoint that posts a BlockChatRequest as JSON to the blockChat path.
 */
package io.github.bratalor.cappuccinochat.Web;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface BlockChatService {

    @POST("blockChat")
    Call<BlockChatResponse> blockChatResponseCall(@Body BlockChatRequest body);
}
