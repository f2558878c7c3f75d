/*
 * Runs the Facebook login screen and links it to Firebase. The login button's result comes back
 * through onActivityResult to the callback manager. Its success handler swaps the Facebook token
 * for a Firebase credential. A successful sign-in leads to updateUI, which saves the ids in
 * default shared preferences and looks up the user's Firestore document. It then either opens
 * TabMenuActivity or creates the document and hands off to FbUtils. onStart skips all of this when
 * a Facebook access token already exists.
 */
package io.github.bratalor.cappuccinochat;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.synnapps.carouselview.CarouselView;
import com.synnapps.carouselview.ImageListener;

import io.github.bratalor.cappuccinochat.activities.TabMenuActivity;
import io.github.bratalor.cappuccinochat.models.User;
import io.github.bratalor.cappuccinochat.utilities.FbUtils;
import io.github.bratalor.cappuccinochat.utilities.FireStoreUtilities;

import net.danlew.android.joda.JodaTimeAndroid;

public class MainActivity extends AppCompatActivity {
    String TAG = getClass().getName();
    CallbackManager mCallbackManager;
    LoginButton loginButton;
    private FirebaseAuth firebaseAuth;
    /**
     * Token from the latest Facebook login, kept so the sign-in completion callback can pass it to
     * updateUI.
     */
    private AccessToken fbToken;
    SharedPreferences pref;
    CarouselView carouselView;
    /**
     * Drawables shown by the carousel; its length sets the page count, so positions passed to
     * imageListener run from 0 to 2.
     */
    int[] carrouselImages = {R.drawable.carrousel_1, R.drawable.carrousel_2, R.drawable.carrousel_3};

    /**
     * Called by the carousel for each page; the position indexes carrouselImages directly, so the
     * page count set in onCreate must not exceed this array's length.
     */
    ImageListener imageListener = new ImageListener() {
        @Override
        public void setImageForPosition(int position, ImageView imageView) {
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setImageResource(carrouselImages[position]);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppEventsLogger.activateApp(getApplication());

        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult) {
                        Log.d("TOKEN", "Instance ID token received");
                    }
                });

        JodaTimeAndroid.init(this);
        pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        setContentView(R.layout.activity_main);
        // Created before the callback is registered because onActivityResult forwards login
        // results to it.
        mCallbackManager = CallbackManager.Factory.create();
        loginButton = (LoginButton) findViewById(R.id.login_button);
        // Facebook read permissions requested at login; the user id from the resulting token is
        // later stored as FB_ID in updateUI.
        loginButton.setReadPermissions("email", "public_profile", "user_gender", "user_birthday");
        loginButton.registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.d(TAG, "facebook:onSuccess:" + loginResult);
                handleFacebookAccessToken(loginResult.getAccessToken());
            }

            @Override
            public void onCancel() {
                Log.d(TAG, "facebook:onCancel");
            }

            @Override
            public void onError(FacebookException error) {
                Log.d(TAG, "facebook:onError", error);
                ShowToast("An error occurred, try again later");
            }
        });
        firebaseAuth = FirebaseAuth.getInstance();

        //Make terms of use and privacy policy clickable
        TextView tv = (TextView) findViewById(R.id.termsTextView);
        // Lets the links in the terms text respond to taps.
        tv.setMovementMethod(LinkMovementMethod.getInstance());

        carouselView = (CarouselView) findViewById(R.id.carouselView);
        carouselView.setPageCount(carrouselImages.length);
        carouselView.setImageListener(imageListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("onActivityResult", "called");
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding the Facebook callback registered in onCreate never receives the
        // login result.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Exchanges the Facebook token for a Firebase credential and signs in. The button stays
     * disabled so a second login cannot start while this is pending; each failure path, here or in
     * updateUI, turns it back on.
     */
    private void handleFacebookAccessToken(AccessToken fbToken) {
        Log.d(TAG, "handleFacebookAccessToken:" + fbToken);
        this.fbToken = fbToken;
        loginButton.setEnabled(false);
        AuthCredential credential = FacebookAuthProvider.getCredential(fbToken.getToken());
        firebaseAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // Sign in success, update UI with the signed-in user's information
                            Log.d(TAG, "signInWithCredential:success");
                            FirebaseUser firebaseUser = firebaseAuth.getCurrentUser();
                            // The current user may be null here; updateUI handles that case by
                            // re-enabling the login button.
                            updateUI(firebaseUser, MainActivity.this.fbToken);
                        } else {
                            // If sign in fails, display a message to the user.
                            Log.w(TAG, "signInWithCredential:failure", task.getException());
                            ShowToast("Authentication failed, try again later...");
                            loginButton.setEnabled(true);
                        }
                    }
                });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Check if user is signed in (FACEBOOK)
        if (AccessToken.getCurrentAccessToken()!= null) {
            Intent intent = new Intent(getApplicationContext(), TabMenuActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            // Finishing this activity keeps back navigation from returning to the login screen.
            finish();
        }
        else {
            firebaseAuth.signOut();
        }
    }

    /**
     * Acts only when both a Firebase user and a Facebook token are present; otherwise it just
     * re-enables the login button. The Firestore document id is the Firebase uid. The progress
     * dialog cannot be cancelled, so each path below either dismisses it or passes it on to
     * FbUtils.
     */
    private void updateUI(FirebaseUser currentUser, AccessToken fbToken) {
        if (currentUser != null && fbToken != null) {

            final User user = new User(currentUser.getUid(), fbToken.getUserId());

            final FirebaseFirestore db = FirebaseFirestore.getInstance();
            pref.edit().putString("UID", currentUser.getUid()).apply();
            pref.edit().putString("FB_ID", fbToken.getUserId()).apply();
            final DocumentReference docRef = db.collection("users")
                    .document(user.getUID());

            final SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
            sweetAlertDialog.getProgressHelper().setBarColor(Color.parseColor("#854836"));
            sweetAlertDialog.setTitle("Creating user, please wait...");
            sweetAlertDialog.setCancelable(false);

            Task<DocumentSnapshot> task = docRef.get();
            // Kept so the nested listener can pass this activity to FbUtils.
            final MainActivity mainActivity = this;

            task.addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                @Override
                public void onSuccess(DocumentSnapshot documentSnapshot) {
                    final String uid = user.getUID();
                    pref.edit().putString("CHATMALEPREF", "false").putString("CHATMALEPREF", "false").apply();
                    // An existing document means a returning user, who goes straight to the menu.
                    // A new user first gets a document written from the User model.
                    if (documentSnapshot.exists()) {
                        sweetAlertDialog.dismissWithAnimation();
                        Log.d("FIRESTORE: ", "User exists " + documentSnapshot.getData());

                        Intent intent = new Intent(getApplicationContext(), TabMenuActivity.class);
                        startActivity(intent);
                    } else {
                        pref.edit().putString("UID", uid).apply();
                        db.collection("users").document(uid).set(user)
                                .addOnSuccessListener(new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void aVoid) {
                                        Log.d("FIRESTORE:", "User Created");
                                        // The dialog is handed on here instead of dismissed, so it
                                        // stays visible while the profile info is updated.
                                        FbUtils.UpdateUserProfileInfo(getApplicationContext(), mainActivity, sweetAlertDialog);
                                    }
                                }).addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        Log.w("FIRESTORE", "Error adding User", e);
                                        loginButton.setEnabled(true);
                                        sweetAlertDialog.dismissWithAnimation();
                                        ShowToast("Error login in, try again later :(");
                                    }
                                });
                    }
                    // Runs after every successful lookup, whether or not the document existed.
                    FireStoreUtilities.getInstance(getApplicationContext());

                }
            });
            // A failed lookup undoes the pending state by closing the dialog and enabling the
            // button.
            task.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    sweetAlertDialog.dismissWithAnimation();
                    loginButton.setEnabled(true);
                    ShowToast("Something bad happened, try again later :(");
                }
            });

            // Shown after the listeners are attached; they run later on the main thread, so the
            // dialog is on screen before any of them can dismiss it.
            sweetAlertDialog.show();

        } else {
            Log.d(TAG, "updateUI:currentUser is NULL");
            loginButton.setEnabled(true);
        }
    }

    /**
     * Builds a toast from the custom_toast layout. makeText supplies the context and duration, and
     * setView then replaces its default view with the inflated one holding msg.
     */
    public void ShowToast(CharSequence msg){
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.custom_toast,
                null);
        TextView tv = (TextView) layout.findViewById(R.id.CustomToastText);
        tv.setText(msg);
        Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();
    }

    /**
     * Exposes the login button to code that holds this activity.
     */
    public LoginButton getLoginButton() {
        return loginButton;
    }
}
