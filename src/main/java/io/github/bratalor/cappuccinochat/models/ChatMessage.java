package io.github.bratalor.cappuccinochat.models;

/**
 * One message of a chat room: its text, the UID of its sender and when it was sent.
 */
public class ChatMessage {

    private String message;
    private String sender;
    private String time;

    public ChatMessage(String message, String sender, String time) {
        this.message = message;
        this.sender = sender;
        this.time = time;
    }

    public String getMessage() {
        return message;
    }

    public String getSender() {
        return sender;
    }
}
