/*
 * Pulls the signed-in user's Facebook profile and friends through Graph API "me" requests and
 * copies them into local preferences and the user's Firestore document. UpdateUserProfileInfo
 * drives the end of login: it checks that the user is at least 18, resets the user document's
 * queue and chat fields and saves name, gender and birthday locally. After a successful write it
 * starts TabMenuActivity and finishes the login activity. On the under-age, bad-response and
 * failed-write paths it closes the progress dialog and re-enables the login button so the user can
 * retry. UpdateUserFriendsList runs on its own and only logs its failures.
 */
package io.github.bratalor.cappuccinochat.utilities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.util.Log;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import io.github.bratalor.cappuccinochat.MainActivity;
import io.github.bratalor.cappuccinochat.activities.TabMenuActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.Years;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONException;
import org.json.JSONObject;

public class FbUtils {

    /**
     * Call this once a Facebook access token exists. The result arrives asynchronously, and the
     * caller's dialog stays open until one of the paths below closes it.
     */
    public static void UpdateUserProfileInfo(Context context, final MainActivity activity, final SweetAlertDialog sweetAlertDialog) {

        GraphRequest request = GraphRequest.newMeRequest(
                AccessToken.getCurrentAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        try {
                            // Reads response.getJSONObject(), not the object parameter. A failed
                            // request or a missing field throws JSONException: nothing is written,
                            // the dialog closes and login can be tried again.
                            JSONObject json = response.getJSONObject();
                            if (json == null) {
                                throw new JSONException("No profile in the response");
                            }
                            String birthday = (String) json.get(Strings.BIRTHDAY_KEY);

                            // The birthday must be slash separated as two-digit month, two-digit
                            // day and four-digit year.
                            DateTime dt = DateTimeFormat.forPattern("MM/dd/yyyy").parseDateTime(birthday);
                            Years years = Years.yearsBetween(dt, DateTime.now());

                            // yearsBetween counts whole years only. A birthday one day short of
                            // its 18th anniversary gives 17, so the user becomes eligible on the
                            // birthday itself. Under 18, the dialog is closed, the toast is shown,
                            // login is enabled again and nothing is stored.
                            if (years.getYears() < 18) {
                                sweetAlertDialog.dismissWithAnimation();
                                activity.getLoginButton().setEnabled(true);
                                Toast.makeText(activity, "You don't have the age to use Cappuccino :(", Toast.LENGTH_LONG).show();
                                return;
                            }

                            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

                            String first_name = json.getString(Strings.FIRST_NAME_KEY);
                            String last_name = json.getString("last_name");

                            // The fbID comes from the access token, not from the id field
                            // requested below.
                            String fbID = AccessToken.getCurrentAccessToken().getUserId();

                            // Each login resets these fields: the user leaves any queue, and the
                            // current, pending and successful chat lists and the rejected and
                            // blocked maps start empty.
                            Map<String, Object> update = new HashMap<>();

                            update.put(Strings.QUEUED_KEY, false);
                            update.put(Strings.BIRTHDAY_KEY, birthday);
                            update.put(Strings.CURRENT_CHATS_KEY, new ArrayList<>());
                            update.put(Strings.FIRST_NAME_KEY, json.get(Strings.FIRST_NAME_KEY));
                            update.put("last_name", json.get("last_name"));
                            update.put(Strings.FIREBASE_GENDER_KEY, json.get(Strings.FIREBASE_GENDER_KEY));
                            update.put(Strings.PENDING_CHATS_KEY, new ArrayList<>());
                            update.put(Strings.SUCCESSFUL_CHATS_KEY, new ArrayList<>());
                            update.put("rejectedChats", new HashMap<>());
                            update.put("blockedChats", new HashMap<>());
                            update.put("blockedCount", 0);
                            update.put(Strings.QUEUEID, "None");
                            update.put(Strings.FB_ID_KEY, fbID);


                            // commit() writes synchronously, so name, gender and birthday are
                            // saved before the Firestore write is sent. The stored name joins
                            // first and last name with one space.
                            pref.edit().putString(Strings.USERNAMEPREF, first_name + " " + last_name).putString(Strings.USER_GENDER, (String) json.get(Strings.FIREBASE_GENDER_KEY)).putString(Strings.USER_BIRTHDAY, json.getString(Strings.BIRTHDAY_KEY)).commit();

                            FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
                            // Firestore update() only changes an existing document, so users/UID
                            // must already exist; otherwise the failure listener runs.
                            FirebaseFirestore.getInstance().collection("users")
                                    .document(firebaseAuth.getUid())
                                    .update(update)
                                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                                        @Override
                                        public void onSuccess(Void aVoid) {
                                            Log.d("FireStoreUtilities", "User info updated successfully");

                                            sweetAlertDialog.dismissWithAnimation();

                                            Intent intent = new Intent(activity, TabMenuActivity.class);
                                            // The tab menu starts in a task with activities above
                                            // it cleared, and finishing the login activity removes
                                            // it from the back stack.
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            activity.startActivity(intent);
                                            activity.finish();
                                        }
                                    })
                                    .addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(@NonNull Exception e) {
                                            Log.d("FireStoreUtilities", "Failed to update user info");

                                            sweetAlertDialog.dismissWithAnimation();
                                            activity.getLoginButton().setEnabled(true);
                                            activity.ShowToast("Error, try again later :(");
                                        }
                                    });

                        } catch (JSONException e) {
                            e.printStackTrace();
                            sweetAlertDialog.dismissWithAnimation();
                            activity.getLoginButton().setEnabled(true);
                            activity.ShowToast("Error, try again later :(");
                        }
                    }
                });
        Bundle parameters = new Bundle();
        // The list must name every field the callback reads: birthday, first_name, last_name and
        // gender are all read from it.
        parameters.putString("fields", "id,first_name,last_name,birthday,gender");
        request.setParameters(parameters);
        // Returns at once; the callback above runs when the Graph response arrives.
        request.executeAsync();

    }

    /**
     * Independent of the login flow: no dialog or activity is touched, and failures are only
     * logged or printed.
     */
    public static void UpdateUserFriendsList(Context context) {

        GraphRequest request = GraphRequest.newMeRequest(
                AccessToken.getCurrentAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        try {
                            JSONObject json = response.getJSONObject();
                            Map<String, Object> update = new HashMap<>();
                            // Entries come from friends.data and the summary from friends.summary.
                            // Without a "friends" field, or without JSON when the request failed, a
                            // JSONException ends the callback before anything is stored.
                            if (json == null) {
                                throw new JSONException("No friends in the response");
                            }
                            // friends.data becomes the Firestore friends field and friends.summary
                            // becomes friends_summary.
                            update.put("friends", JSONUtils.toMap(json.getJSONObject("friends").getJSONArray("data")));
                            update.put("friends_summary", JSONUtils.jsonToMap(json.getJSONObject("friends").getJSONObject("summary")));

                            int friendCount = json.getJSONObject("friends").getJSONObject("summary").getInt("total_count");

                            // The count goes to the MY_PREFERENCES file, not the default
                            // preferences that hold the other login data.
                            context.getSharedPreferences("MY_PREFERENCES", Context.MODE_PRIVATE).edit().putInt(Strings.FRIENDCOUNTPREF, friendCount).apply();

                            FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();

                            FirebaseFirestore.getInstance().collection(Strings.USERS_KEY)
                                    .document(firebaseAuth.getUid())
                                    .update(update)
                                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                                        @Override
                                        public void onSuccess(Void aVoid) {
                                            Log.d("FireStoreUtilities", "User Friends info updated successfully");
                                        }
                                    })
                                    .addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(@NonNull Exception e) {
                                            Log.d("FireStoreUtilities", "Failed to update user friends");
                                        }
                                    });

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
        Bundle parameters = new Bundle();
        // Only the friends edge is requested, which carries both the data and summary read above.
        parameters.putString("fields", "friends");
        request.setParameters(parameters);
        request.executeAsync();
    }

}
