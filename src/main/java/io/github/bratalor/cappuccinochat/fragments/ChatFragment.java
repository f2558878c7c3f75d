/*
 * Shows the signed-in user's current chats and lets them join or leave a matching queue. Joining
 * runs from the queue button through getLastKnownLocation, which finds a location fix, to
 * RequestChat, which gets a fresh Firebase ID token and posts an EnqueueRequest through Retrofit.
 * Leaving posts a DequeueRequest built from the UID and QUEUEID that updateUI last read. updateUI
 * copies the cached user document into fields that the click handlers and RequestChat read later,
 * so it must have run with a document before either request can be built. The one queueAlertDialog
 * is shared by the asynchronous location, token and network callbacks, and whichever path ends the
 * attempt dismisses it.
 */
package io.github.bratalor.cappuccinochat.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.facebook.AccessToken;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.firestore.DocumentSnapshot;

import io.github.bratalor.cappuccinochat.R;
import io.github.bratalor.cappuccinochat.Web.DequeueRequest;
import io.github.bratalor.cappuccinochat.Web.DequeueResponse;
import io.github.bratalor.cappuccinochat.Web.DequeueService;
import io.github.bratalor.cappuccinochat.Web.EnqueueRequest;
import io.github.bratalor.cappuccinochat.Web.EnqueueResponse;
import io.github.bratalor.cappuccinochat.Web.EnqueueService;
import io.github.bratalor.cappuccinochat.adapters.ChatListAdapter;
import io.github.bratalor.cappuccinochat.models.CurrentChat;
import io.github.bratalor.cappuccinochat.utilities.FireStoreUtilities;
import io.github.bratalor.cappuccinochat.utilities.PrefUtilities;
import io.github.bratalor.cappuccinochat.utilities.RetrofitClientInstance;
import io.github.bratalor.cappuccinochat.utilities.Strings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.Years;
import org.joda.time.format.DateTimeFormat;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChatFragment extends Fragment {
    /**
     * Set to true only just before live location updates are requested, and cleared by the
     * listener at the first fix it acts on, so one queue attempt makes at most one chat request.
     */
    private Boolean toggleGetChat = false;
    private LocationManager mLocationManager;
    private FusedLocationProviderClient mFusedLocationClient;
    /**
     * Default shared preferences, holding the gender filter strings read by validateMaleFemale and
     * the QUEUE_PREF flag written after a successful enqueue.
     */
    SharedPreferences pref;
    private FloatingActionButton shareButton;
    private FloatingActionButton dequeueButton;
    private FloatingActionButton queueButton;
    private TextView queueTextView;
    FireStoreUtilities fireStoreUtilities;
    DocumentSnapshot userDocument;
    private ListView chatListView;
    /**
     * Set by updateUI only while the document says the user is queued; a later unqueued document
     * leaves the old value in place.
     */
    private String QUEUEID;
    private String UID;
    private SweetAlertDialog dequeueAlertDialog;
    /**
     * A new instance is made on each queue attempt; later callbacks dismiss whichever instance the
     * field holds when they run.
     */
    public SweetAlertDialog queueAlertDialog;
    private ChatListAdapter chatAdapter;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Step counter for the queued-label animation, running 0, 1, 2, 3 and then back to 0.
     */
    private int queueTextStatus = 0;
    /**
     * Built with no looper argument, so it posts to the looper of the thread that constructed the
     * fragment.
     */
    private final Handler loadingTextHandler = new Handler();
    /**
     * The raw currentChats list from the user document; its size is checked against userChatLimit
     * and it is sent with each enqueue request.
     */
    private ArrayList<Map<String,String>> currentChats;
    /**
     * Defaults to 5 and is raised to 15 by updateUI for a document whose gender is "female";
     * nothing here sets it back to 5.
     */
    private int userChatLimit = 5;
    private String first_name;
    /**
     * Whole years derived from the document's birthday in updateUI; stays 0 until a document has
     * been read.
     */
    int age;

    /**
     * Stops the updates at the first fix after the toggleGetChat flag is armed, and that fix calls
     * RequestChat. getLastKnownLocation asks for updates and arms it again.
     */
    private final LocationListener mLocationListener = new LocationListener() {
        // The flag check drops any extra fix that arrives after the first one, before
        // removeUpdates has taken effect, so RequestChat is not called twice.
        @Override
        public void onLocationChanged(final Location location) {
            if(location != null){
                if(toggleGetChat){
                    toggleGetChat = false;
                    // Updates are removed before the request is made, so the provider stops
                    // delivering fixes for this attempt.
                    mLocationManager.removeUpdates(this);
                    RequestChat(location);
                }
            }
            else{
                // The progress dialog must be dismissed here, because it is not cancelable and no
                // request will follow.
                ShowToast("Couldn't retrieve your location, please enable location settings");
                queueAlertDialog.dismissWithAnimation();
            }
        }

        // Left empty; provider status, enable and disable events do not change the queue attempt.
        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {

        }

        @Override
        public void onProviderEnabled(String s) {

        }

        @Override
        public void onProviderDisabled(String s) {

        }
    };
    /**
     * The framework recreates fragments through this no-argument constructor, so it must stay
     * public and take no arguments.
     */
    public ChatFragment() {
        // Required empty public constructor
    }

    /**
     * Runs after the fragment is attached, so getActivity() is available here; the preferences,
     * analytics and location manager set up here are used by every later step.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
        mLocationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
    }


    /**
     * Wires both buttons and the chat list, then calls updateUI last, because updateUI touches
     * dequeueButton, queueTextView and chatAdapter and all of them must exist first.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_chat, container, false);

        dequeueButton = (FloatingActionButton) v.findViewById(R.id.dequeueFloatingActionButton);
        dequeueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both IDs come from updateUI, and QUEUEID is only filled in while the document
                // says the user is queued.
                if(UID != null && QUEUEID != null){
                    // Disabled so a second tap cannot send a duplicate dequeue while this one is
                    // in flight; each error path enables it again.
                    dequeueButton.setEnabled(false);
                    dequeueAlertDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.PROGRESS_TYPE);
                    dequeueAlertDialog.getProgressHelper().setBarColor(Color.parseColor("#854836"));
                    dequeueAlertDialog.setTitle(getString(R.string.dequeing_message));
                    dequeueAlertDialog.setCancelable(false);
                    dequeueAlertDialog.show();
                    // Retrofit's enqueue runs the call in the background and, on Android, delivers
                    // onResponse or onFailure on the main thread, so the callbacks can touch views
                    // directly.
                    DequeueRequest request = new DequeueRequest(UID, QUEUEID);
                    DequeueService service = RetrofitClientInstance.getRetrofitInstance().create(DequeueService.class);
                    Call<DequeueResponse> call = service.callDequeue(request);
                    call.enqueue(new Callback<DequeueResponse>() {
                        @Override
                        public void onResponse(Call<DequeueResponse> call, Response<DequeueResponse> response) {
                            // Retrofit gives a null body for a non-2xx status.
                            final DequeueResponse dequeueResponse = response.body();
                            dequeueAlertDialog.dismissWithAnimation();
                            // An error code of 0 means the server removed the user. Hiding the
                            // button and label returns the screen to the not-queued state. An
                            // HTTP error status has no body and is treated as an error code.
                            if(dequeueResponse != null && dequeueResponse.getError() == 0){
                                ShowToast("User removed from queue successfully");
                                dequeueButton.setVisibility(View.GONE);
                                queueTextView.setVisibility(View.GONE);
                            }
                            else{
                                ShowToast("Something went wrong, try again later :(");
                                dequeueButton.setEnabled(true);
                            }
                        }

                        // Reached on a network or conversion failure rather than an error status;
                        // the button comes back so the user can retry.
                        @Override
                        public void onFailure(Call<DequeueResponse> call, Throwable t) {
                            System.out.println("ERROR");
                            System.out.println(t);
                            ShowToast("Error, try again later :(");
                            dequeueButton.setEnabled(true);
                            dequeueAlertDialog.dismissWithAnimation();
                        }
                    });

                }
                else{
                    // Reached when updateUI has not yet supplied both IDs, so no request is sent.
                    ShowToast("Dequeue error");
                    dequeueButton.setEnabled(true);
                    dequeueAlertDialog.dismissWithAnimation();
                }
            }
        });


        // The list starts empty; updateUI fills the adapter from the user document.
        chatListView = (ListView) v.findViewById(R.id.chatList);
        ArrayList<CurrentChat> chatList = new ArrayList<>();
        chatAdapter = new ChatListAdapter(getContext(), chatList);
        // The same adapter supplies the rows and handles taps on them.
        chatListView.setOnItemClickListener(chatAdapter);
        chatListView.setAdapter(chatAdapter);
        queueButton = (FloatingActionButton) v.findViewById(R.id.queueFloatingActionButton);
        queueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checked first. For example, with the default limit of 5, a user who already has
                // 5 chats only sees the limit dialog; for a female user the limit is 15.
                if(currentChats != null && currentChats.size() >= userChatLimit ){
                    SweetAlertDialog dialog = new SweetAlertDialog(getContext(), SweetAlertDialog.NORMAL_TYPE);
                    dialog.setTitle(getString(R.string.maxChatsDialogTitle));
                    dialog.setContentText(getString(R.string.maxChatsDialogMessage));
                    dialog.showCancelButton(false);
                    dialog.setConfirmText("Ok");
                    dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismissWithAnimation();
                        }
                    });
                    dialog.show();
                    return;
                }
                // A visible dequeue button means updateUI saw the user as already queued, so
                // instead of enqueueing again the button offers a share and logs the offer as an
                // analytics share event.
                if(dequeueButton.getVisibility() == View.VISIBLE){
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "fbShareShowDialog");
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "fbShareShowDialog");
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "dialog");
                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SHARE, bundle);
                    SweetAlertDialog dialog = new SweetAlertDialog(getContext(), SweetAlertDialog.NORMAL_TYPE);
                    dialog.setTitle(getString(R.string.shareFbTitle));
                    dialog.setContentText(getString(R.string.shareFbMessage));
                    dialog.setCancelText(getString(R.string.no_id));
                    dialog.setConfirmText(getString(R.string.yes_id));
                    dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismissWithAnimation();
                            showShareWithFacebookDialog();
                        }
                    });
                    dialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismissWithAnimation();
                        }
                    });
                    dialog.show();
                    return;
                }

                // At least one of the two gender preferences must be the string "true" before any
                // location or network work starts.
                if(!validateMaleFemale()){
                    String message = getString(R.string.gender_alert);
                    ShowToast(message);
                    return;
                }

                // Not cancelable, so it stays up until a location, permission, token or network path
                // dismisses it.
                queueAlertDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.PROGRESS_TYPE);
                queueAlertDialog.getProgressHelper().setBarColor(Color.parseColor("#854836"));
                queueAlertDialog.setTitle(getString(R.string.queueing_message));
                queueAlertDialog.setCancelable(false);
                queueAlertDialog.show();
                // Returns at once; the attempt continues in location callbacks, and one of them
                // must dismiss queueAlertDialog.
                getLastKnownLocation();
            }

        });
        // Looked up before updateUI runs, because updateUI changes its visibility and starts its
        // animation.
        queueTextView = (TextView) v.findViewById(R.id.queue_text_textview) ;

        updateUI();
        return v;
    }


    /**
     * Tries the cached fix first. If there is none, it waits for a live GPS fix, or a network one
     * while GPS is off, through mLocationListener, or asks the user to turn location on.
     */
    public void getLastKnownLocation() {
        // A grant of either fine or coarse location is enough to go on; permissions are requested
        // only when both are denied.
        int GPSPermissionState = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
        int NetworkPermissionState = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION);

        if (GPSPermissionState != PackageManager.PERMISSION_GRANTED && NetworkPermissionState != PackageManager.PERMISSION_GRANTED) {
            // Permission has not been granted and must be requested.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                    || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)) {
                ShowToast("We use location services to ensure that all your chats are with people from your area");
            }

            // Both are asked for together; the result goes to the activity's permission callback
            // under Strings.PERMISSIONS_ID, and this path does not reach RequestChat.
            String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
            ActivityCompat.requestPermissions(getActivity(), permissions, Strings.PERMISSIONS_ID);

        }
        else{
            // The cached fix is used when present, which avoids waiting for a live one. The
            // listeners are scoped to the activity, so they are dropped when it stops.
            mFusedLocationClient.getLastLocation().addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
                // The permission check happens in the enclosing method, which lint cannot see from
                // inside this callback, so the warning for requestLocationUpdates is suppressed.
                @SuppressLint("MissingPermission")
                @Override
                public void onSuccess(Location location) {
                    if(location != null){
                        RequestChat(location);
                    }
                    else{
                        // Each provider is queried in its own try block, so a failure on one
                        // leaves only that flag false and the other is still checked.
                        LocationManager lm = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
                        boolean gps_enabled = false;
                        boolean network_enabled = false;
                        try {
                            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
                        } catch (Exception ex) {
                            //do nothing...
                        }
                        try {
                            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                        } catch (Exception ex) {
                            //do nothing...
                        }

                        Log.d("getLastLocation", "checking location");
                        // With both providers off, no live fix can come, so the user is sent
                        // toward the system location settings instead.
                        if(!gps_enabled && !network_enabled) {
                            Log.d("getLastLocation", "prompt location");
                            // notify user
                            AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
                            dialog.setMessage(getString(R.string.enable_location_message));
                            dialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                                    // Opens the system location settings screen. The queue dialog
                                    // is dismissed, so the user must tap the queue button again
                                    // after turning location on.
                                    Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    getActivity().startActivity(myIntent);
                                    paramDialogInterface.dismiss();
                                    queueAlertDialog.dismissWithAnimation();
                                }
                            });
                            dialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                                    // Cancel dismisses both dialogs and sends no request.
                                    paramDialogInterface.cancel();
                                    queueAlertDialog.dismissWithAnimation();
                                }
                            });
                            dialog.show();
                        }
                        else{
                            Log.d("getLastLocation", "fetching location");

                            // Armed before updates start, so the first fix the listener receives
                            // is the one that makes the request. Updates are asked for every 1000
                            // ms or 100 m, from GPS unless only the network provider is on.
                            toggleGetChat = true;
                            mLocationManager.requestLocationUpdates(gps_enabled ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER, 1000, 100, mLocationListener);
                        }
                    }
                }
            }).addOnFailureListener(getActivity(), new OnFailureListener() {
                // Failure to read the cached fix ends the attempt; without this dismissal the
                // non-cancelable progress dialog would stay on screen.
                @Override
                public void onFailure(@NonNull Exception e) {
                    ShowToast("Something bad happened");
                    queueAlertDialog.dismissWithAnimation();
                }
            });
        }
    }

    /**
     * The preferences are stored as strings, not booleans, and a missing key reads as "false". For
     * example, CHATMALEPREF "false" with CHATFEMALEPREF "true" passes, and two missing keys fail.
     */
    private boolean validateMaleFemale(){
        return (pref.getString("CHATMALEPREF", "false").equals("true") || pref.getString("CHATFEMALEPREF","false").equals("true"));
    }

    /**
     * Coordinates are copied into final locals so the token callback can use them.
     * getIdToken(true) forces a token refresh rather than reusing a cached one.
     */
    protected void RequestChat(final Location location){
        Log.d("REQUESTCHAT", "YEI");
        final double lat = location.getLatitude();
        final double lon = location.getLongitude();
        PrefUtilities.PrintProperties(getActivity().getApplicationContext());
        FirebaseAuth.getInstance().getCurrentUser().getIdToken(true)
                .addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                    // Runs on both success and failure of the token task, so both branches dismiss
                    // queueAlertDialog.
                    public void onComplete(@NonNull Task<GetTokenResult> task) {
                        if (task.isSuccessful()) {
                            String token = task.getResult().getToken();
                            // Combines the stored preferences with the values updateUI derived
                            // (age, first_name, currentChats), the fresh token, the coordinates
                            // and the Facebook user id of the current access token.
                            EnqueueRequest enqueueRequest = PrefUtilities.PreferencesToEnqueueRequest(token, getActivity().getApplicationContext(), lat, lon, age, first_name, currentChats, AccessToken.getCurrentAccessToken().getUserId());
                            EnqueueService service = RetrofitClientInstance.getRetrofitInstance().create(EnqueueService.class);
                            Call<EnqueueResponse> call = service.callEnqueue(enqueueRequest);
                            call.enqueue(new Callback<EnqueueResponse>() {
                                @Override
                                public void onResponse(Call<EnqueueResponse> call, Response<EnqueueResponse> response) {
                                    queueAlertDialog.dismissWithAnimation();
                                    final EnqueueResponse enqueueResponse = response.body();
                                    // An HTTP error status has no body and is reported as a failure.
                                    if(enqueueResponse == null){
                                        ShowToast("Error, try again later :(");
                                        return;
                                    }
                                    System.out.println("EnqueueResponse: " + enqueueResponse.getMessage());
                                    // On success this only records QUEUE_PREF; the dequeue button
                                    // and queued label appear only when updateUI next sees QUEUED
                                    // in the user document.
                                    if(enqueueResponse.getError() == 0){
                                        ShowToast(getString(R.string.finding_match_alert));
                                        pref.edit().putBoolean("QUEUE_PREF", true).apply();
                                    }
                                    else{
                                        // The code and message are joined with no separator; for
                                        // example, error 2 with message "x" shows "Error :(2x".
                                        ShowToast("Error :(" + enqueueResponse.getError() +enqueueResponse.getMessage());
                                    }
                                }

                                // Covers network and conversion failures; the progress dialog is
                                // dismissed first, as on every other ending path.
                                @Override
                                public void onFailure(Call<EnqueueResponse> call, Throwable t) {
                                    queueAlertDialog.dismissWithAnimation();
                                    System.out.println("ERROR");
                                    System.out.println(t);
                                    ShowToast("Error, try again later :(");
                                }
                            });
                        } else {
                            ShowToast("Couldn't retrieve your login tokens, try again later");
                            queueAlertDialog.dismissWithAnimation();
                        }
                    }
                });
    }

    /**
     * The Toast's own view is replaced with the custom layout, so the text shown comes from
     * CustomToastText. Every message is also written to the debug log under one tag.
     */
    public void ShowToast(CharSequence text)
    {
        View layout = getLayoutInflater().inflate(
                R.layout.custom_toast, null);

        TextView toastText=(TextView)layout.findViewById(R.id.CustomToastText);
        toastText.setText(text);
        Log.d("NOTIFICATION TOKEN", text.toString());
        Toast toast = Toast.makeText(getContext(),text, Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();
    }

    /**
     * Public so it can be called again when the cached document changes. If the fragment is not
     * attached it returns early, and if the cached document is null it leaves the screen
     * unchanged.
     */
    public void updateUI(){
        if(getActivity() == null){
            return;
        }
        fireStoreUtilities = FireStoreUtilities.getInstance(getActivity().getApplicationContext());
        userDocument = fireStoreUtilities.getUserDocument();
        if (userDocument != null) {
            // The adapter is cleared first, so repeated calls rebuild the list instead of
            // appending duplicate rows.
            chatAdapter.clear();

            System.out.println("FIRESTRING" + userDocument.get("currentChats"));
            List<Map> chats = (List<Map>)userDocument.get("currentChats");
            if("female".equals(userDocument.get("gender"))){
                userChatLimit = 15;
            }
            for(Map chat : chats){
                // Chats with any value under "blocked" are hidden from the list, but they stay in
                // currentChats and still count toward userChatLimit.
                if(chat.get("blocked") == null){
                    // Builds the row label from the name and age; for example, first_name "Ana"
                    // with age 24 gives "Ana, 24".
                    String name = ((String)chat.get("first_name")).concat(", ").concat(String.valueOf(chat.get("age")));
                    chatAdapter.add(new CurrentChat((String)chat.get("ID"), name, (String)chat.get("fbID")));
                }
            }
            UID = (String) userDocument.get("uid");
            Boolean queued = (Boolean) userDocument.get("QUEUED");
            // Both views are made visible before the animation starts, because
            // kickOffLoadingTextAnimation only runs while the label is visible.
            if(queued){
                dequeueButton.setVisibility(View.VISIBLE);
                queueTextView.setVisibility(View.VISIBLE);
                kickOffLoadingTextAnimation();
                dequeueButton.setEnabled(true);

                QUEUEID = (String)userDocument.get("QUEUEID");
            }
            else{
                // A match, a dequeue or an expiry ends the queued state shown above.
                dequeueButton.setVisibility(View.GONE);
                queueTextView.setVisibility(View.GONE);
            }
            // The birthday is parsed as MM/dd/yyyy. Years.yearsBetween counts only completed
            // years, so "03/15/2000" read on any day in 2024 before March 15 gives an age of 23.
            String birthday = (String) userDocument.get("birthday");
            DateTime dt = DateTimeFormat.forPattern("MM/dd/yyyy").parseDateTime(birthday);
            Years yearsBetween = Years.yearsBetween(dt, DateTime.now());
            age = yearsBetween.getYears();
            first_name = (String) userDocument.get("first_name");
            // The same list read earlier for the rows is kept as string maps for the limit check
            // and the enqueue request.
            currentChats = (ArrayList<Map<String, String>>) userDocument.get("currentChats");

        }
    }



    /**
     * Only forwards to the superclass; nothing here depends on the attach step.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }
    /**
     * Cycles the queued label through no dots, ".", ".." and "..." with a one second step. After
     * "...", queueTextStatus goes back to 0. One loop runs at a time, while the fragment is added.
     */
    private void kickOffLoadingTextAnimation() {
        // This check is the loop's exit: when the label is null, hidden or the fragment is
        // detached, nothing is posted and the cycle ends.
        if(queueTextView != null){
            if(queueTextView.getVisibility() == View.VISIBLE && isAdded()){

                final Runnable loadingTextRunnable = new Runnable() {
                    @Override
                    public void run() {

                        try{
                            // Each run shows the text for the current step and advances it. For
                            // example, status 2 shows the label with two dots and sets status to
                            // 3, and the next run shows three dots and resets to 0.
                            switch(queueTextStatus){
                                case 0:
                                    queueTextStatus++;
                                    queueTextView.setText(getString(R.string.queued_id));
                                    break;
                                case 1:
                                    queueTextStatus++;
                                    queueTextView.setText(getString(R.string.queued_id).concat("."));
                                    break;
                                case 2:
                                    queueTextStatus++;
                                    queueTextView.setText(getString(R.string.queued_id).concat(".."));
                                    break;
                                default:
                                    queueTextView.setText(getString(R.string.queued_id).concat("..."));
                                    queueTextStatus = 0;
                                    break;
                            }
                        }
                        catch (IllegalStateException ise)
                        {
                            ise.printStackTrace();
                        }

                        // Reschedules itself. The check at the top ends the loop once the label is
                        // hidden or gone, or the fragment is no longer added.
                        kickOffLoadingTextAnimation();
                    }
                };

                // Removing every pending post before adding the new one means calls from updateUI
                // and from the runnable replace each other instead of starting a second loop.
                loadingTextHandler.removeCallbacksAndMessages(null);
                loadingTextHandler.postDelayed(loadingTextRunnable, 1000);

            }

        }

    }

    /**
     * Does nothing when the share dialog cannot show link content. Otherwise it logs an acceptance
     * event under the same ITEM_ID as the offer event, so both group together in analytics.
     */
    public void showShareWithFacebookDialog(){
        if(ShareDialog.canShow(ShareLinkContent.class)){
            //Logging Facebook share accepted
            Bundle b = new Bundle();
            b.putString(FirebaseAnalytics.Param.ITEM_ID, "fbShareShowDialog");
            b.putString(FirebaseAnalytics.Param.ITEM_NAME, "fbShareAccepted");
            b.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "dialog");
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SHARE, b);

            // The shared post carries a fixed quote and a store listing link as its content URL.
            ShareLinkContent content = new ShareLinkContent.Builder()
                    .setQuote("Check out Cappuccino Chat")
                    .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=com.example.cappuccinochat"))
                    .build();
            // The dialog is bound to the host activity, which shows it.
            ShareDialog shareDialog = new ShareDialog(getActivity());
            shareDialog.show(content);
        }


    }
}
