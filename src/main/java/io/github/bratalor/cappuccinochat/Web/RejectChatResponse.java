package io.github.bratalor.cappuccinochat.Web;

/**
 * The server's answer: an error code and a message.
 */
public class RejectChatResponse {

    private int error;

    private String message;

    public int getError() {
        return error;
    }

    public String getMessage() {
        return message;
    }
}
