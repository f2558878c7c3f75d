/*
 * Displays one chat room and keeps it current. The room is chosen from the signed-in user's uid
 * and the match ID passed in the Intent. Each snapshot of that Firestore document rebuilds the
 * on-screen list from its "messages" array. For a match that has not succeeded, each snapshot also
 * asks a time server for the current time to show how long is left before "expiration". Sending
 * appends to the latest snapshot's list and writes it with sendMessage, and the result comes back
 * through the same listener. The toolbar's block action confirms in a dialog, calls a block
 * service through Retrofit and closes the screen on success.
 */
package io.github.bratalor.cappuccinochat.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;

import io.github.bratalor.cappuccinochat.R;
import io.github.bratalor.cappuccinochat.Web.AddMessageService;
import io.github.bratalor.cappuccinochat.Web.BlockChatRequest;
import io.github.bratalor.cappuccinochat.Web.BlockChatResponse;
import io.github.bratalor.cappuccinochat.Web.BlockChatService;
import io.github.bratalor.cappuccinochat.Web.GetTimeRequest;
import io.github.bratalor.cappuccinochat.Web.GetTimeResponse;
import io.github.bratalor.cappuccinochat.Web.GetTimeService;
import io.github.bratalor.cappuccinochat.adapters.ChatMessagesAdapter;
import io.github.bratalor.cappuccinochat.models.ChatMessage;
import io.github.bratalor.cappuccinochat.utilities.FireStoreUtilities;
import io.github.bratalor.cappuccinochat.utilities.ImageUtilities;
import io.github.bratalor.cappuccinochat.utilities.RetrofitClientInstance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;
import org.joda.time.Seconds;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Shows one chat room between the signed-in user and a match. The room document is kept live
 * through a snapshot listener while the screen exists, and sending adds to the room's "messages"
 * array.
 */
public class ChatActivity extends AppCompatActivity {
    /**
     * Shows the time left before expiration; it is hidden once the match has succeeded.
     */
    TextView timeText;
    ListView chatListView;
    DocumentReference chatReference;
    ListenerRegistration chatRegistration;
    DocumentSnapshot userSnapshot;
    String matchID;
    /**
     * Read from the "success" extra and false if absent; it picks the blurred or clear photo and
     * decides whether the countdown is shown.
     */
    Boolean success;
    String matchName;
    String UID;
    String myToken;
    Button sendBtn;
    EditText inputMessage;
    /**
     * Raw entries of the room's "messages" array from the latest snapshot, each with "sender",
     * "time" and "messageTxt"; it is null until the first existing snapshot arrives, which keeps
     * sending disabled.
     */
    List<Map<String,String>>messages;
    private FirebaseUser firebaseUser;
    FirebaseFirestore db;
    Retrofit retrofit;
    AddMessageService addMessageService;
    String roomID;
    ChatMessagesAdapter chatMessagesAdapter;
    /**
     * Latest room snapshot, which sendMessage reads for "keys" and "users"; it is null before the
     * first one.
     */
    DocumentSnapshot chatSnapshot;
    /**
     * Expiration string from the room, parsed in UpdateTime with the same pattern as the server
     * time.
     */
    String expiration;
     String matchFBID;
    SharedPreferences pref;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        firebaseUser= FirebaseAuth.getInstance().getCurrentUser();
        setContentView(R.layout.activity_chat);

        timeText = (TextView) findViewById(R.id.timeText);
        Intent i  = getIntent();
        matchID = i.getStringExtra("matchID");
        success = i.getBooleanExtra("success", false);
        matchName = i.getStringExtra("matchName");
        matchFBID = i.getStringExtra("matchFBID");
        // The photo is cached under the match's Facebook ID plus a suffix: "blur" until the chat
        // succeeds and "clear" after. matchFBID must be present, because concat is called on it.
        String imageName = (!success) ? matchFBID.concat("blur"):matchFBID.concat("clear");
        Bitmap bitmap = ImageUtilities.loadBitmap(getApplicationContext(), imageName);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.chat_menu);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // With no cached image the default icon stays; a found image is scaled to 120 by 120
        // pixels.
        if(bitmap != null){
            getSupportActionBar().setIcon(new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, 120, 120, true)));
        }
        // The user document must already be loaded by FireStoreUtilities. uid and the
        // FIREBASE_TOKEN_KEY field are read from it once, here.
        userSnapshot = FireStoreUtilities.getInstance(getApplicationContext()).getUserDocument();
        UID=(String)userSnapshot.get("uid");
        myToken = (String)userSnapshot.get("FIREBASE_TOKEN_KEY");
        ArrayList<ChatMessage> chatMessages = new ArrayList<>();
        chatListView = (ListView) findViewById(R.id.chatMessagesListView);
        chatMessagesAdapter = new ChatMessagesAdapter(this, chatMessages,UID);
        chatListView.setAdapter(chatMessagesAdapter);
        chatListView.setDivider(null);
        chatListView.setDividerHeight(0);
        if(matchName!=null)getSupportActionBar().setTitle(" "+matchName);

        // Putting the smaller ID first gives both members the same room. For example, UID "b" with
        // matchID "a" gives "ab", and the other user, with UID "a" and matchID "b", also gets
        // "ab".
        if(UID.compareTo(matchID)<0){
            roomID = UID.concat(matchID);
        }else{
            roomID = matchID.concat(UID);
        }
        db = FirebaseFirestore.getInstance();
        chatReference = db.collection("chatrooms").document(roomID);
        // Every change to the room, including this user's own sends, arrives here and rebuilds the
        // whole list. A missing document shows nothing and leaves messages null.
        chatRegistration = chatReference.addSnapshotListener(new EventListener<DocumentSnapshot>() {
            @Override
            public void onEvent(@Nullable DocumentSnapshot snapshot, @Nullable FirebaseFirestoreException e) {

                if (e != null) {
                    Log.e("Firestore: ", "Realtime Listen failed" + e);
                    return;
                }

                if (snapshot != null && snapshot.exists()) {
                    chatSnapshot = snapshot;
                    messages=(List<Map<String,String>>)snapshot.get("messages");
                    updateMessages();
                    // While unmatched, each snapshot re-reads expiration and starts a new server
                    // time request; after success the countdown is hidden instead.
                    if(!success) {
                        expiration = (String) snapshot.get("expiration");
                        UpdateTime();
                    }else timeText.setVisibility(View.GONE);
                }
            }
        });
        retrofit = RetrofitClientInstance.getRetrofitInstance();
        addMessageService= retrofit.create(AddMessageService.class);
        inputMessage = (EditText)findViewById(R.id.editText);
        sendBtn=(Button)findViewById(R.id.sendBtn);
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Only an empty field is skipped; whitespace-only text is still sent. Before the
                // first room snapshot there is no list to add to, so the text stays in the field.
                if(messages != null && !inputMessage.getText().toString().equals("")){
                    Map<String,String> chat = new HashMap<>();
                    chat.put("sender",UID);
                    // Joda's local date-time without zone is stored as text and reaches
                    // ChatMessage unchanged through updateMessages.
                    chat.put("time",new LocalDateTime().toString());
                    chat.put("messageTxt", inputMessage.getText().toString());
                    // The message is appended to the list from the latest snapshot, and
                    // sendMessage adds that list's messages to the room's. The next snapshot then
                    // replaces the list again.
                    messages.add(chat);
                    // The field is cleared at once without waiting for the write; a failed write
                    // is only reported by sendMessage's toast.
                    inputMessage.setText("");

                    hideKeyboard();
                    sendMessage();
                }

            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the room listener, so no snapshot callback updates views after the screen is
        // destroyed.
        chatRegistration.remove();
    }

    /***Back navigation***/
    @Override
    public boolean onSupportNavigateUp(){
        onBackPressed();
        return true;
    }

    /***Menu(block action)***/

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.chat_menu, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch (item.getItemId()){
            case R.id.block_action:
                // Blocking goes through two dialogs: this confirmation, then a progress dialog
                // that cannot be cancelled and stays until the block request answers.
                final SweetAlertDialog dialog=new SweetAlertDialog(ChatActivity.this, SweetAlertDialog.WARNING_TYPE)
                        .setTitleText(getString(R.string.are_you_sure_id))
                        .setContentText(getString(R.string.block_message).concat(" ".concat(matchName)))
                        .setCancelText(getString(R.string.no_id))
                        .setConfirmText(getString(R.string.yes_id))
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismissWithAnimation();
                                final SweetAlertDialog pDialog = new SweetAlertDialog(ChatActivity.this, SweetAlertDialog.PROGRESS_TYPE);
                                pDialog.getProgressHelper().setBarColor(Color.parseColor("#854836"));
                                pDialog.setTitleText("Loading");
                                pDialog.setCancelable(false);
                                pDialog.show();
                                // The server receives both IDs. Retrofit's enqueue runs the call
                                // off the main thread and delivers callbacks on it on Android, so
                                // they can touch dialogs and finish the screen.
                                BlockChatRequest blockChatRequest=new BlockChatRequest(UID,matchID);
                                BlockChatService service= RetrofitClientInstance.getRetrofitInstance().create(BlockChatService.class);
                                Call<BlockChatResponse> resp = service.blockChatResponseCall(blockChatRequest);
                                resp.enqueue(new Callback<BlockChatResponse>() {
                                    @Override
                                    public void onResponse(Call<BlockChatResponse> call, Response<BlockChatResponse> response) {
                                        // A nonzero error code shows the server's message and
                                        // keeps the chat open. Zero closes this screen. An HTTP
                                        // error status has no body and counts as a failure.
                                        if(response.body() == null){
                                            // onFailure here gets a null Throwable and does not
                                            // read it, so the user sees the same generic message
                                            // as for a network error.
                                            onFailure(call, null);
                                        }else if(response.body().getError()!=0){
                                            pDialog.dismissWithAnimation();
                                            ShowToast(response.body().getMessage());
                                        }else{
                                            pDialog.dismissWithAnimation();
                                            ShowToast("Chat blocked successfully");
                                            finish();
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<BlockChatResponse> call, Throwable t) {
                                        pDialog.dismissWithAnimation();
                                        ShowToast("Something bad happened, try again later :(");
                                    }
                                });
                            }
                        });
                dialog.show();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }
    /**
     * Clears the adapter and refills it from messages in array order, each map becoming a
     * ChatMessage of text, sender and time. The list jumps to the last row only when there are
     * more than five; for example, 6 messages select row 5, while 5 or fewer leave the scroll
     * position alone.
     */
    private void updateMessages(){
        chatMessagesAdapter.clear();
        ArrayList<ChatMessage>chatMessages = new ArrayList<>();
        for(int i = 0; i < messages.size();i++){
            String message = messages.get(i).get("messageTxt");
            String sender = messages.get(i).get("sender");
            String time = messages.get(i).get("time");
            chatMessages.add(new ChatMessage(message,sender,time));
        }
        chatMessagesAdapter.addAll(chatMessages);
        chatMessagesAdapter.notifyDataSetChanged();
        int count = chatMessagesAdapter.getCount();
        if (count>5){
            chatListView.setSelection(count-1);
        }
    }
    /**
     * Inflates custom_toast without a parent, sets its text, and uses it as the view of a short
     * toast.
     */
    private void ShowToast(CharSequence text){
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.custom_toast,
                null);
        TextView toastText = (TextView) layout.findViewById(R.id.CustomToastText);
        toastText.setText(text);

        Toast toast = Toast.makeText(ChatActivity.this, text, Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();
    }

    /**
     * Uses the server's current time rather than the device clock. Both it and expiration must
     * match the pattern yyyy-MM-dd'T'HH:mm:ss.SSS'Z' to parse.
     */
    private void UpdateTime(){
        GetTimeService getTimeService = RetrofitClientInstance.getRetrofitInstance().create(GetTimeService.class);
        Call <GetTimeResponse> resp = getTimeService.getTimeResponseCall(new GetTimeRequest());
        resp.enqueue(new Callback<GetTimeResponse>() {
            @Override
            public void onResponse(Call<GetTimeResponse> call, Response<GetTimeResponse> response) {
                // An HTTP error status has no body and leaves the time as it was, like a failure.
                if(response.body() == null){
                    return;
                }
                String currentTime = response.body().getTime();
                DateTimeFormatter dtf = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                DateTime start = dtf.parseDateTime(currentTime);
                DateTime end=dtf.parseDateTime(expiration);
                Seconds seconds = Seconds.secondsBetween(start, end);
                int timeInSeconds = seconds.getSeconds();
                int timeInFormat ;
                String format = "";
                // More than an hour shows whole hours, otherwise whole minutes, both rounded down:
                // 5400 s gives 1 hour, exactly 3600 s gives 60 minutes, and 119 s gives 1 minute.
                if(timeInSeconds>3600){
                    timeInFormat = timeInSeconds/3600;
                    format = " "+getString(R.string.rate_hours);
                }else{
                    timeInFormat = timeInSeconds/60;
                    format =" "+getString(R.string.rate_minutes);
                }
                String timeString = getString(R.string.you_have)+" "+
                        timeInFormat+format+" "+
                        getString(R.string.left);
                timeText.setText(timeString);
            }

            @Override
            public void onFailure(Call<GetTimeResponse> call, Throwable t) {

            }
        });
    }
    /**
     * Closes the soft keyboard using the focused view's window token. When nothing has focus, a
     * new unattached View is used so there is still a view to ask.
     */
    public void hideKeyboard(){
        InputMethodManager inputMethodManager=(InputMethodManager)ChatActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);

        View view = ChatActivity.this.getCurrentFocus();

        if (view == null) {
            view = new View(ChatActivity.this);
        }

        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Adds the messages that the room lacks, so a message that the other user sent meanwhile is
     * kept. It also writes "keys" when the stored token for this user differs from myToken, but
     * only if this user appears in "users".
     */
    private void sendMessage(){
        // keys starts as an empty map when the room has none, so a first token creates it.
        Map<String,String> keys = new HashMap<>();
        boolean addKey = false;
        if(chatSnapshot != null){
            if(chatSnapshot.get("keys") != null){
                keys = (HashMap<String,String>) chatSnapshot.get("keys");
            }
            // When a snapshot exists, its "users" field is iterated directly, so it must be
            // present.
            for(String user:(ArrayList<String>) chatSnapshot.get("users")){
                String storedKey = keys.get(UID);
                // A null stored token counts as different only when myToken is non-null, so two
                // nulls cause no write. For example, stored "a" with myToken "b" puts "b".
                if(UID.equals(user) && (storedKey == null ? myToken != null : !storedKey.equals(myToken))){
                    keys.put(UID,myToken);
                    addKey=true;
                }
            }

        }
        if(messages != null){
            Map<String,Object> docUpdate = new HashMap<>();
            // arrayUnion compares whole maps, so entries copied from the snapshot match existing
            // ones and only the new map is appended.
            docUpdate.put("messages",FieldValue.arrayUnion(messages.toArray()));
            if(addKey) {
                docUpdate.put("keys", keys);
            }
            // One update writes messages and, when needed, keys together; only failure is handled,
            // with a toast.
            chatReference.update(docUpdate).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    ShowToast("Couldn't send message, try again later :(");
                }
            });
        }
    }

}
