/*
 * Gathers what the enqueue endpoint receives about a user: identity and tokens, location, gender
 * fields, age with an age range, name and a list of current chats. Gson writes each field under
 * the key in its @SerializedName, so the JSON shape follows these annotations rather than the
 * accessor names. The constructor fills all fourteen fields at once, and the accessors only read
 * or replace single values.
 */
package io.github.bratalor.cappuccinochat.Web;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Map;

public class EnqueueRequest {
    @SerializedName("idToken")
    private String idToken;

    @SerializedName("UID")
    private String UID;

    /**
     * Sent as JSON numbers at full double precision; nothing here checks that they fall within -90
     * to 90 and -180 to 180.
     */
    @SerializedName("latitude")
    private double latitude;

    @SerializedName("longitude")
    private double longitude;

    @SerializedName("userGender")
    private String userGender;

    /**
     * Both chat preferences are strings rather than booleans, so they reach the server as JSON
     * strings in whatever form the caller passes.
     */
    @SerializedName("chatMalePref")
    private String chatMalePref;

    @SerializedName("chatFemalePref")
    private String chatFemalePref;

    @SerializedName("age")
    private int age;

    /**
     * The range is sent unchanged, with no check that lower does not exceed upper; for example,
     * age 25 with range 20 to 30 becomes "age":25,"lowerAgeRange":20,"upperAgeRange":30.
     */
    @SerializedName("lowerAgeRange")
    private int lowerAgeRange;

    @SerializedName("upperAgeRange")
    private int upperAgeRange;

    @SerializedName("first_name")
    private String first_name;

    /**
     * Serialized as a JSON array with one object per map, each object holding only string values.
     */
    @SerializedName("currentChats")
    private ArrayList<Map<String, String>> currentChats;

    @SerializedName("fbID")
    private String fbID;

    @SerializedName("firebaseToken")
    private String firebaseToken;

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

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getUserGender() {
        return userGender;
    }

    public void setUserGender(String userGender) {
        this.userGender = userGender;
    }

    public String getChatMalePref() {
        return chatMalePref;
    }

    public void setChatMalePref(String chatMalePref) {
        this.chatMalePref = chatMalePref;
    }

    public String getChatFemalePref() {
        return chatFemalePref;
    }

    public void setChatFemalePref(String chatFemalePref) {
        this.chatFemalePref = chatFemalePref;
    }

    /**
     * Assigns every field directly; the currentChats list is kept by reference, so the caller and
     * getCurrentChats share the same list.
     */
    public EnqueueRequest(String idToken, String UID, double latitude, double longitude, String userGender, String chatMalePref, String chatFemalePref, int age, int lowerAgeRange, int upperAgeRange, String first_name, ArrayList<Map<String, String>> currentChats, String fbID, String firebaseToken) {
        this.idToken = idToken;
        this.UID = UID;
        this.latitude = latitude;
        this.longitude = longitude;
        this.userGender = userGender;
        this.chatMalePref = chatMalePref;
        this.chatFemalePref = chatFemalePref;
        this.age = age;
        this.lowerAgeRange = lowerAgeRange;
        this.upperAgeRange = upperAgeRange;
        this.first_name = first_name;
        this.currentChats = currentChats;
        this.fbID = fbID;
        this.firebaseToken = firebaseToken;
    }

    public int getAge() {
        return this.age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public int getLowerAgeRange() {
        return this.lowerAgeRange;
    }

    public void setLowerAgeRange(int lowerAgeRange) {
        this.lowerAgeRange = lowerAgeRange;
    }

    public int getUpperAgeRange() {
        return this.upperAgeRange;
    }

    public void setUpperAgeRange(int upperAgeRange) {
        this.upperAgeRange = upperAgeRange;
    }

    public String getFirst_name() {
        return first_name;
    }

    public void setFirst_name(String first_name) {
        this.first_name = first_name;
    }

    public ArrayList<Map<String, String>> getCurrentChats() {
        return currentChats;
    }

    public void setCurrentChats(ArrayList<Map<String, String>> currentChats) {
        this.currentChats = currentChats;
    }

    public String getFbID() {
        return fbID;
    }

    public void setFbID(String fbID) {
        this.fbID = fbID;
    }

    public String getFirebaseToken() {
        return firebaseToken;
    }

    public void setFirebaseToken(String firebaseToken) {
        this.firebaseToken = firebaseToken;
    }
}
