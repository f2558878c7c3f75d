/*
 * Result of the handleSuccessfulChats call: an error code and a message plus three lists of chats.
 * No field carries @SerializedName, so the JSON keys must equal the field names exactly. Those
 * keys are error, message, currentChats, pendingChats and successfulChats.
 */
package io.github.bratalor.cappuccinochat.Web;

import java.util.List;
import java.util.Map;

public class HandleSuccessfulChatsResponse {

    private int error;

    private String message;

    private List<Map<String, String>> currentChats;

    /**
     * Unlike the other two lists, these maps hold Integer values, so each value in the JSON must
     * be a number that fits in an int.
     */
    private List<Map<String, Integer>> pendingChats;

    private List<Map<String, String>> successfulChats;



    /**
     * Builds the object through setters that only assign; the three lists are kept by reference,
     * not copied.
     */
    public HandleSuccessfulChatsResponse(int error, String message, List<Map<String, String>> currentChats, List<Map<String, Integer>> pendingChats, List<Map<String, String>> successfulChats) {
        this.setError(error);
        this.setMessage(message);
        this.setCurrentChats(currentChats);
        this.setPendingChats(pendingChats);
        this.setSuccessfulChats(successfulChats);
    }



    public int getError() {
        return error;
    }

    public void setError(int error) {
        this.error = error;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<Map<String, String>> getCurrentChats() {
        return currentChats;
    }

    public void setCurrentChats(List<Map<String, String>> currentChats) {
        this.currentChats = currentChats;
    }

    public List<Map<String, Integer>> getPendingChats() {
        return pendingChats;
    }

    public void setPendingChats(List<Map<String, Integer>> pendingChats) {
        this.pendingChats = pendingChats;
    }

    public List<Map<String, String>> getSuccessfulChats() {
        return successfulChats;
    }

    public void setSuccessfulChats(List<Map<String, String>> successfulChats) {
        this.successfulChats = successfulChats;
    }
}
