/*
 * Body of the blockChat POST, pairing the user's UID with the match ID under the JSON keys UID and
 * matchID.
 */
package io.github.bratalor.cappuccinochat.Web;

import com.google.gson.annotations.SerializedName;

public class BlockChatRequest {

    @SerializedName("UID")
    private String UID;

    @SerializedName("matchID")
    private String matchID;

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

    /**
     * Assigns the fields directly, so the setters are not needed to build a request.
     */
    public BlockChatRequest(String UID, String matchID) {
        this.UID = UID;
        this.matchID = matchID;
    }
}
