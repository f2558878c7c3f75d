/*
 * Reads the values the app keeps in default shared preferences, either to log them or to build an
 * EnqueueRequest. PreferencesToEnqueueRequest combines values the caller passes (ID token,
 * location, age, name, chats, fbID) with stored preferences. It takes the gender from
 * FireStoreUtilities' cached snapshot when one exists.
 */
package io.github.bratalor.cappuccinochat.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.firestore.DocumentSnapshot;

import io.github.bratalor.cappuccinochat.Web.EnqueueRequest;

import java.util.ArrayList;
import java.util.Map;

public class PrefUtilities {


    /**
     * Default for any string preference that was never written, so logs and requests show NONE
     * instead of null.
     */
    private static String NONE = "NONE";
    private static String TAG = "PrefUtilities";

    public static void PrintProperties(Context context) {

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        Log.d(TAG, "UID: " + pref.getString(Strings.UID, NONE));
        Log.d(TAG, "FB_ID: " + pref.getString(Strings.FB_ID, NONE));
        Log.d(TAG, "USERNAMEPREF: " + pref.getString(Strings.USERNAMEPREF, NONE));
        Log.d(TAG, "USER_GENDER: " + pref.getString(Strings.USER_GENDER, NONE));
        Log.d(TAG, "USER_BIRTHDAY: " + pref.getString(Strings.USER_BIRTHDAY, NONE));
        Log.d(TAG, "CHATMALEPREF: " + pref.getString(Strings.CHATMALEPREF, NONE));
        Log.d(TAG, "CHATFEMALEPREF: " + pref.getString(Strings.CHATFEMALEPREF, NONE));

    }

    /**
     * Gender comes from the cached user document, which is null until FireStoreUtilities receives
     * its first snapshot; until then it comes from the gender saved at login. When unset, the age
     * range defaults to 18..60 and both chat preferences default to "NONE".
     */
    public static EnqueueRequest PreferencesToEnqueueRequest(
            String idToken,
            Context context,
            double lat, double lon,
            int age,
            String first_name,
            ArrayList<Map<String,String>> currentChats,
            String fbID
    ) {

        // getInstance creates the singleton if needed, which requires a signed-in user and
        // registers its document listener.
        DocumentSnapshot userDocument = FireStoreUtilities.getInstance(context).getUserDocument();

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        // Arguments follow EnqueueRequest's constructor order. The Firebase token is NONE until
        // the messaging service has stored one.
        EnqueueRequest request = new EnqueueRequest(
                idToken,
                pref.getString(Strings.UID, NONE),
                lat,
                lon,
                userDocument == null ? pref.getString(Strings.USER_GENDER, NONE) : (String) userDocument.get(Strings.FIREBASE_GENDER_KEY),
                pref.getString(Strings.CHATMALEPREF, NONE),
                pref.getString(Strings.CHATFEMALEPREF, NONE),
                age,
                pref.getInt(Strings.LOWER_RANGE_KEY, 18),
                pref.getInt(Strings.UPPER_RANGE_KEY, 60),
                first_name,
                currentChats,
                fbID,
                pref.getString(Strings.FIREBASE_TOKEN_KEY, NONE));

        return request;

    }

}
