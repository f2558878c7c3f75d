package io.github.bratalor.cappuccinochat.models;

/**
 * One row of the matches list. Type 0 is a pending chat, type 1 a match.
 */
public class SuccessfulChatElement {

    private String ID;
    private String name;
    private int type;
    private String fbID;

    public SuccessfulChatElement(String ID, String name, int type, String fbID) {
        this.ID = ID;
        this.name = name;
        this.type = type;
        this.fbID = fbID;
    }

    public String getID() {
        return ID;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public String getFbID() {
        return fbID;
    }
}
