/*
 * Keeps one process-wide user profile: Init builds it from the given fields, and getInstance hands
 * that same object to any caller afterwards. Init must run before getInstance, or the read fails.
 * The profile holds the queued flag, personal details, a token, the friend list and the chat
 * lists.
 */
package io.github.bratalor.cappuccinochat.utilities;

import java.util.ArrayList;
import java.util.Map;

public class UserUtilities {
    /**
     * The single shared instance. It stays null until Init runs, and each Init call replaces it.
     */
    private static UserUtilities ins;
    private int ageGroup;
    private String chatFemalePref;
    private String chatMalePref;
    private String fbImgURL;
    private boolean QUEUED;
    private String birthday;
    private ArrayList<Map<String,String>> currentChats;
    private String fbToken;
    private String first_name;
    private String last_name;
    private ArrayList<String> friends;
    private ArrayList<Map<String,Integer>> friends_summary;
    private String gender;
    private ArrayList<Map<String,Integer>> pendingChats;
    private ArrayList<Map<String,String>> successfulChats;
    private String UID;

    /**
     * Stores every argument reference as given. The lists passed in stay the same objects the
     * caller holds, so later changes by either side are seen by both.
     */
    protected UserUtilities(boolean QUEUED, String birthday, ArrayList<Map<String,String>> currentChats,
                            String fbToken, String first_name, String last_name, ArrayList<String> friends,
                            ArrayList<Map<String,Integer>> friends_summary, String gender,
                            ArrayList<Map<String,Integer>> pendingChats,
                            ArrayList<Map<String,String>> successfulChats, String UID ) {
        this.QUEUED = QUEUED;
        this.birthday = birthday;
        this.currentChats = currentChats;
        this.fbToken = fbToken;
        this.first_name = first_name;
        this.last_name = last_name;
        this.friends = friends;
        this.friends_summary = friends_summary;
        this.gender = gender;
        this.pendingChats = pendingChats;
        this.successfulChats = successfulChats;
        this.UID = UID;
    }

    /**
     * Throws instead of returning null, so any read before Init fails at once with a
     * RuntimeException.
     */
    public static UserUtilities getInstance(){
        if(ins == null){
            throw new RuntimeException("UserUtilities has not been initialized");
        }
        return ins;
    }
    
    public static void Init(boolean QUEUED, String birthday, ArrayList<Map<String,String>> currentChats,
                            String fbToken, String first_name, String last_name, ArrayList<String> friends,
                            ArrayList<Map<String,Integer>> friends_summary, String gender,
                            ArrayList<Map<String,Integer>> pendingChats,
                            ArrayList<Map<String,String>> successfulChats, String UID){
        // Builds a fresh instance on each call. A second Init discards the earlier profile, while
        // callers that already hold the old reference keep using it.
        ins = new UserUtilities(QUEUED, birthday, currentChats, fbToken, first_name, last_name, friends,
                friends_summary, gender, pendingChats, successfulChats, UID);
    }
}
