/*
 * Body of the handleSuccessfulChats POST: the user's ID token and UID, written under the JSON keys
 * idToken and UID.
 */
package io.github.bratalor.cappuccinochat.Web;

import com.google.gson.annotations.SerializedName;

public class HandleSuccessfulChatsRequest {
    @SerializedName("idToken")
    private String idToken;

    @SerializedName("UID")
    private String UID;

    /**
     * Fills both fields through setters that only assign.
     */
    public HandleSuccessfulChatsRequest (String idToken, String UID){
        this.setIdToken(idToken);
        this.setUID(UID);
    }

    public String getIdToken() {
        return idToken;
    }

    public void setIdToken(String idToken) {
        this.idToken = idToken;
    }

    public String getUID() {
        return UID;
    }

    public void setUID(String UID) {
        this.UID = UID;
    }
}
