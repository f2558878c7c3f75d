/*
 * Collects the constant keys shared across the app: preference keys, Firestore field and
 * collection names, the notification channel ID and a permission request code. Each value is the
 * name data is actually stored under, so changing one leaves data saved under the old key unread.
 */
package io.github.bratalor.cappuccinochat.utilities;

public class Strings {

    /**
     * Request code used to match a permission result to its request.
     */
    public static final int PERMISSIONS_ID = 101;

    public static final String ADMIN_CHANNEL_ID = "ADMIN_CHANNEL_ID";
    public static final String FIREBASE_TOKEN_KEY = "FIREBASE_TOKEN_KEY";
    public static final String UPDATE_FIREBASE_FLAG = "UPDATE_FIREBASE_FLAG";


    //SHARED PREFERENCES
    public static final String QUEUE_PREF = "QUEUE_PREF";
    public static final String UID = "UID";
    public static final String FB_ID = "FB_ID";
    public static final String FRIENDCOUNTPREF = "FRIENDCOUNTPREF";
    public static final String FBIDPREF = "FBIDPREF";
    public static final String USERNAMEPREF = "USERNAMEPREF";
    /**
     * Also written as the Firestore user-document field QUEUED, despite its place under the
     * preferences heading.
     */
    public static final String QUEUED_KEY = "QUEUED";
    public static final String USER_GENDER = "USER_GENDER";
    public static final String USER_BIRTHDAY = "USER_BIRTHDAY";
    public static final String CHATMALEPREF = "CHATMALEPREF";
    public static final String CHATFEMALEPREF = "CHATFEMALEPREF";
    public static final String LOWER_RANGE_KEY = "LOWER_RANGE_KEY";
    public static final String UPPER_RANGE_KEY = "UPPER_RANGE_KEY";
    /**
     * Also the Firestore field holding the queue ID, which FbUtils and FireStoreUtilities write.
     */
    public static final String QUEUEID = "QUEUEID";

    /**
     * Same name that FbUtils also passes as the literal "users".
     */
    public static final String USERS_KEY = "users";
    public static final String CHATROOMS_KEY = "chatrooms";
    public static final String BIRTHDAY_KEY = "birthday";
    public static final String FIRST_NAME_KEY = "first_name";
    public static final String FIREBASE_GENDER_KEY = "gender";
    public static final String CURRENT_CHATS_KEY = "currentChats";
    public static final String UID_KEY = "uid";
    public static final String FB_ID_KEY = "fbID";
    public static final String PENDING_CHATS_KEY = "pendingChats";
    public static final String SUCCESSFUL_CHATS_KEY = "successfulChats";

}
