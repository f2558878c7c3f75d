/*
 * Retrofit endpoint posting an AddMessageRequest as JSON; the path is case-sensitive and must
 * match the server route addmessage exactly.
 */
package io.github.bratalor.cappuccinochat.Web;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface AddMessageService {

    @POST("addmessage")
    Call<AddMessageResponse> addMessageResponseCall(@Body AddMessageRequest body);
}
