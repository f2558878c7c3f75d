/*
 * Pairs a UID with an FbToken string. The constructor sets both and setters can replace them, with
 * no check on either value.
 */
package io.github.bratalor.cappuccinochat.models;

public class User {

    private String UID;
    private String FbToken;

    public String getUID() {
        return UID;
    }

    public void setUID(String UID) {
        this.UID = UID;
    }

    public String getFbToken() {
        return FbToken;
    }

    public void setFbToken(String fbToken) {
        FbToken = fbToken;
    }

    public User(String UID, String fbToken) {
        this.UID = UID;
        FbToken = fbToken;
    }
}
