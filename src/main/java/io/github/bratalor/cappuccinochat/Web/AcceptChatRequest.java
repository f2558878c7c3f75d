/*
 * Body of the acceptChat POST: the user's UID and the match ID, written under the JSON keys UID
 * and matchID given by @SerializedName.
 */
package io.github.bratalor.cappuccinochat.Web;

import com.google.gson.annotations.SerializedName;

public class AcceptChatRequest {
    @SerializedName("UID")
    private String UID;

    @SerializedName("matchID")
    private String matchID;

    /**
     * Goes through setters that only assign, so the effect is plain field assignment.
     */
    public AcceptChatRequest (String UID, String matchID){
        this.setUID(UID);
        this.setMatchID(matchID);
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
}
