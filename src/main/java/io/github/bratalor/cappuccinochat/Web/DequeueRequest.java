/*
 * Body of the dequeue POST: the user's UID plus a queue identifier, written under the upper-case
 * JSON key QUEUEID.
 */
package io.github.bratalor.cappuccinochat.Web;

import com.google.gson.annotations.SerializedName;

public class DequeueRequest {

    @SerializedName("UID")
    private String UID;

    /**
     * JSON keys are case-sensitive, so the server must read exactly QUEUEID, not the Java naming
     * style.
     */
    @SerializedName("QUEUEID")
    private String QUEUEID;

    public String getUID() {
        return UID;
    }

    public void setUID(String UID) {
        this.UID = UID;
    }

    public String getQUEUEID() {
        return QUEUEID;
    }

    public void setQUEUEID(String QUEUEID) {
        this.QUEUEID = QUEUEID;
    }

    /**
     * Assigns both fields directly; the setters are not needed to build a request.
     */
    public DequeueRequest(String UID, String QUEUEID) {
        this.UID = UID;
        this.QUEUEID = QUEUEID;
    }

}
