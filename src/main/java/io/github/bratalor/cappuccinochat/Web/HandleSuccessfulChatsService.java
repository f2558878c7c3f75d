/*
 * Retrofit endpoint posting a HandleSuccessfulChatsRequest to handleSuccessfulChats and returning
 * the chat lists with an error code.
 */
package io.github.bratalor.cappuccinochat.Web;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface HandleSuccessfulChatsService {

    @POST("handleSuccessfulChats")
    Call<HandleSuccessfulChatsResponse> handleSuccessfulChatsResponseCall(@Body HandleSuccessfulChatsRequest body);
}
