/*
 * Body of the addmessage POST, carrying the user's ID token and UID, the match ID and the message
 * text. Each value is written under the JSON key named in its annotation, not under the getter
 * names.
 */
package io.github.bratalor.cappuccinochat.Web;

import com.google.gson.annotations.SerializedName;

public class AddMessageRequest {

    @SerializedName("idToken")
    private String idToken;

    @SerializedName("UID")
    private String UID;

    @SerializedName("matchID")
    private String matchID;

    /**
     * Sent as given; nothing here limits its length or rejects a blank message.
     */
    @SerializedName("messageTxt")
    private String messageTxt;

    /**
     * Fills all four fields through setters that only assign, so a request is complete once
     * constructed.
     */
    public AddMessageRequest (String idToken, String UID, String matchID, String messageTxt){
        this.setIdToken(idToken);
        this.setUID(UID);
        this.setMatchID(matchID);
        this.setMessageTxt(messageTxt);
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

    public String getMatchID() {
        return matchID;
    }

    public void setMatchID(String matchID) {
        this.matchID = matchID;
    }

    public String getMessageTxt() {
        return messageTxt;
    }

    public void setMessageTxt(String messageTxt) {
        this.messageTxt = messageTxt;
    }
}
