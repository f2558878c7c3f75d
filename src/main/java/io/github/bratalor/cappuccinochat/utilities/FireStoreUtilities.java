/*
 * Keeps one process-wide live view of the signed-in user's Firestore document and tidies it
 * whenever it changes. The constructor, run once through getInstance, registers a snapshot
 * listener. That listener caches each snapshot, copies name and gender into default preferences
 * and asks a time service for the server's current time. Using that time, it either clears an
 * expired queue entry or moves expired current chats to pending and deletes their finish-time
 * fields. Only a pass with nothing expired refreshes whichever chat, successful-chats and profile
 * fragments were registered through the setters. The same pass pushes the messaging service's
 * stored Firebase token when its update flag is set.
 */
package io.github.bratalor.cappuccinochat.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;

import io.github.bratalor.cappuccinochat.Web.GetTimeRequest;
import io.github.bratalor.cappuccinochat.Web.GetTimeResponse;
import io.github.bratalor.cappuccinochat.Web.GetTimeService;
import io.github.bratalor.cappuccinochat.fragments.ChatFragment;
import io.github.bratalor.cappuccinochat.fragments.ProfileFragment;
import io.github.bratalor.cappuccinochat.fragments.SuccessfulChatsFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FireStoreUtilities {

    /**
     * Created lazily by getInstance and kept for the life of the process, so the listener below is
     * registered only once.
     */
    private static FireStoreUtilities instance;
    private FirebaseUser firebaseUser;
    private FirebaseFirestore db;
    private DocumentReference userReference;
    /**
     * Latest snapshot seen by the listener; it stays null until the first snapshot arrives, which
     * PrefUtilities checks for.
     */
    private DocumentSnapshot userDocument;
    String UID;

    SharedPreferences pref;
    private ChatFragment chatFragment;

    public void setSuccessfulChatsFragment(SuccessfulChatsFragment successfulChatsFragment) {
        this.successfulChatsFragment = successfulChatsFragment;
    }

    private SuccessfulChatsFragment successfulChatsFragment;

    public void setProfileFragment(ProfileFragment profileFragment) {
        this.profileFragment = profileFragment;
    }

    private ProfileFragment profileFragment;

    /**
     * A user must already be signed in, because getCurrentUser() is dereferenced here. The UID
     * fixes which document is watched for the rest of the process.
     */
    protected FireStoreUtilities(Context context) {
        this.pref = PreferenceManager.getDefaultSharedPreferences(context);
        this.firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        this.db = FirebaseFirestore.getInstance();
        this.UID = FirebaseAuth.getInstance().getCurrentUser().getUid();

        if (UID == "") {
            throw new RuntimeException("UID can't be empty");
        }
        this.userReference = db.collection("users").document(UID);

        // Runs for every change to users/UID, including the writes this listener makes below, so
        // each cleanup write triggers another pass.
        userReference.addSnapshotListener(new EventListener<DocumentSnapshot>() {
            @Override
            public void onEvent(@Nullable DocumentSnapshot documentSnapshot, @Nullable FirebaseFirestoreException e) {
                if (e != null) {
                    Log.e("Firestore: ", "Realtime Listen failed" + e);
                    return;
                }

                if (documentSnapshot != null && documentSnapshot.exists()) {
                    Log.d("FireStoreUtilities", "called");

                    // Cached first, so getUserDocument reflects this snapshot even when the method
                    // returns early below.
                    userDocument = documentSnapshot;

                    String first_name = userDocument.getString("first_name");
                    String last_name = userDocument.getString("last_name");
                    pref.edit().putString(Strings.USERNAMEPREF, first_name + " " + last_name).apply();
                    pref.edit().putString(Strings.USER_GENDER, userDocument.getString("gender")).apply();
                    Log.d("FireStoreUtilities", "User updated");
                    // Without a currentChats field the pass ends here, with no time request,
                    // expiry check, fragment refresh or token push.
                    ArrayList<Map<String, String>> currentChats = (ArrayList<Map<String, String>>) userDocument.get(Strings.CURRENT_CHATS_KEY);

                    if (currentChats == null) {
                        return;
                    }

                    // Expiration checks use the server's time rather than the device clock
                    RetrofitClientInstance.getRetrofitInstance().create(GetTimeService.class).getTimeResponseCall(new GetTimeRequest()).enqueue(new Callback<GetTimeResponse>() {
                        @Override
                        public void onResponse(Call<GetTimeResponse> call, Response<GetTimeResponse> response) {
                            // An HTTP error status has no body and is dropped like a failure. An
                            // answer for an older snapshot is dropped too: the newer snapshot has
                            // sent its own request.
                            if (response.body() == null || userDocument != documentSnapshot) {
                                return;
                            }

                            ArrayList<Map<String, String>> runningChats = new ArrayList<>();
                            boolean expired = false;

                            ArrayList<Map<String, String>> pendingChats = (ArrayList<Map<String, String>>) userDocument.get(Strings.PENDING_CHATS_KEY);

                            Map<String, Object> updates = new HashMap<>();

                            String stringNow = response.body().getTime();
                            // hasExpired reads stored times with this same pattern. Because 'Z' is
                            // a quoted literal, both are parsed in the device's default zone, so
                            // comparisons between them stay consistent.
                            DateTimeFormatter responseDateFormat = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

                            DateTime now = responseDateFormat.parseDateTime(stringNow);

                            if (userDocument.get("queueExpiration") != null) {
                                if (hasExpired(userDocument.getString("queueExpiration"), now)) {
                                    HashMap<String, Object> queueExpiredUpdates = new HashMap<>();
                                    queueExpiredUpdates.put(Strings.QUEUED_KEY, false);
                                    queueExpiredUpdates.put(Strings.QUEUEID, "NONE");
                                    queueExpiredUpdates.put("queueExpiration", FieldValue.delete());
                                    userReference.update(queueExpiredUpdates);
                                    // Returning here leaves chat expiry and the token push to the
                                    // next pass, which the write just made triggers.
                                    return;
                                }
                            }

                            for (Map<String, String> chat : currentChats) {

                                String chatID = chat.get("ID");

                                // Each current chat's finish time is stored under its ID in the user document
                                String finishTime = (String) userDocument.get(chatID);

                                // Example: chat A is past its finish time and chat B is not. A
                                // goes to pendingChats unless it has a blocked entry, A's
                                // finish-time field is deleted, and B stays in runningChats.
                                if (hasExpired(finishTime, now)) {
                                    expired = true;

                                    if (chat.get("blocked") == null) {
                                        pendingChats.add(chat);
                                    }

                                    updates.put(chatID, FieldValue.delete());
                                } else {
                                    runningChats.add(chat);
                                }

                            }

                            if (expired) {
                                updates.put(Strings.CURRENT_CHATS_KEY, runningChats);
                                updates.put(Strings.PENDING_CHATS_KEY, pendingChats);
                                // One write replaces currentChats with the running chats and
                                // pendingChats with the grown list. The snapshot it triggers finds
                                // nothing expired and then refreshes the fragments.
                                userReference.update(updates);
                            } else {

                                if (successfulChatsFragment != null) {
                                    successfulChatsFragment.updateUI();
                                }

                                if (chatFragment != null) {
                                    chatFragment.updateUI();
                                }

                                if (profileFragment != null) {
                                    profileFragment.updateUI();
                                }

                            }

                            // The flag is cleared as soon as the write is issued, whether or not
                            // that write succeeds.
                            if (pref.getBoolean(Strings.UPDATE_FIREBASE_FLAG, false)) {
                                userReference.update(Strings.FIREBASE_TOKEN_KEY, pref.getString(Strings.FIREBASE_TOKEN_KEY, "NONE"));
                                pref.edit().putBoolean(Strings.UPDATE_FIREBASE_FLAG, false).apply();
                            }

                        }

                        @Override
                        public void onFailure(Call<GetTimeResponse> call, Throwable t) {

                        }
                    });
                }
            }
        });
    }

    /**
     * The context is used only on the first call, to reach default preferences; later calls ignore
     * it.
     */
    public static FireStoreUtilities getInstance(Context context) {

        if (instance == null) {
            instance = new FireStoreUtilities(context);
        }
        return instance;
    }

    public DocumentReference getUserReference() {
        return userReference;
    }

    public DocumentSnapshot getUserDocument() {
        return userDocument;
    }

    public void setChatFragment(ChatFragment chatFragment) {
        this.chatFragment = chatFragment;
    }

    /**
     * True only when now is strictly after finishTime. A chat whose finish time equals the server
     * time still counts as running.
     */
    private boolean hasExpired(String finishTime, DateTime now) {
        DateTimeFormatter responseDateFormat = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        DateTime chatFinishDateTime = responseDateFormat.parseDateTime(finishTime);
        return now.compareTo(chatFinishDateTime) > 0;
    }

    public static String FirebaseToken;
}
