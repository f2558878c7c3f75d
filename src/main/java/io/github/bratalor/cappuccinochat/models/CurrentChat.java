/*
 * Holds one chat's ID, first name and fbID as mutable strings. The constructor sets all three and
 * each can be replaced through its setter. No value is checked, so any of them may be null.
 */
package io.github.bratalor.cappuccinochat.models;

public class CurrentChat {

    private String ID;
    private String first_name;
    private String fbID;

    public String getID() {
        return ID;
    }

    public void setID(String ID) {
        this.ID = ID;
    }

    public String getFirst_name() {
        return first_name;
    }

    public void setFirst_name(String first_name) {
        this.first_name = first_name;
    }

    public CurrentChat(String ID, String first_name, String fbID) {
        this.ID = ID;
        this.first_name = first_name;
        this.fbID = fbID;
    }

    public String getFbID() {
        return fbID;
    }

    public void setFbID(String fbID) {
        this.fbID = fbID;
    }

}
