/*
 * Plays a match from bruno's side against ana, who is queued directly through EnqueueService. The
 * queue button enqueues bruno once he has location permission and a fix, and the match row then
 * opens ChatActivity on the room document that MemoryStore keeps under room(brunoUid, anaUid).
 * chatIntent, writeRoom and openChat build that screen with or without a stored room, and block
 * drives the block menu and its confirm dialog. Other tests cover the countdown text, sends made
 * before the room loads or after it changed, server errors, and the removal of the room listener
 * on destroy.
 */
package io.github.bratalor.cappuccinochat;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.firebase.firestore.MemoryStore;

import io.github.bratalor.cappuccinochat.Web.EnqueueRequest;
import io.github.bratalor.cappuccinochat.Web.EnqueueService;
import io.github.bratalor.cappuccinochat.activities.ChatActivity;
import io.github.bratalor.cappuccinochat.activities.TabMenuActivity;
import io.github.bratalor.cappuccinochat.utilities.RetrofitClientInstance;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static io.github.bratalor.cappuccinochat.AppHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Being matched, the chat room, its countdown and blocking. */
@RunWith(RobolectricTestRunner.class)
public class MatchTest {
    private final JSONObject bruno = account("2002", "Bruno", "Diaz", "01/02/1990", "male");
    private final JSONObject ana = account("1001", "Ana", "Lopez", "05/20/1995", "female");
    private String brunoUid;
    private String anaUid;

    /**
     * Java requires every constructor to declare the checked exceptions that the field
     * initialisers can throw, and account can throw one; the body is empty.
     */
    public MatchTest() throws Exception {
    }

    @Before
    public void setUp() throws Exception {
        reset();
        // Both users get a document. bruno signs in last, and the screens built afterwards show
        // ana as the match, so they run as bruno.
        anaUid = signIn(ana);
        userDocument(anaUid, ana);
        brunoUid = signIn(bruno);
        userDocument(brunoUid, bruno);
        prefs(brunoUid).edit().putString("CHATFEMALEPREF", "true").commit();
    }

    private String firstRow(ListView list) {
        // The row is built straight from the adapter, without a layout pass, and its chatName text
        // is read.
        return ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.chatName)).getText().toString();
    }

    private Intent chatIntent(String matchID) throws Exception {
        loadUser();
        return new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra("matchID", matchID).putExtra("success", false)
                .putExtra("matchName", "Ana, 30").putExtra("matchFBID", "1001");
    }

    private void writeRoom(String finish) {
        Map<String, Object> room = new HashMap<>();
        room.put("users", Arrays.asList(brunoUid, anaUid));
        room.put("messages", new ArrayList<>());
        room.put("expiration", finish);
        MemoryStore.write(room(brunoUid, anaUid), room);
    }

    private ChatActivity openChat(String matchID, String finish) throws Exception {
        Intent intent = chatIntent(matchID);
        // The room is stored before the screen is built, so it is already there when the screen
        // starts.
        writeRoom(finish);
        return Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
    }

    @Test
    public void fittingUsersAreMatchedAndChat() throws Exception {
        // Ana is already waiting in the queue.
        EnqueueRequest anaQueues = new EnqueueRequest("token", anaUid, 19.4, -99.1, "female", "true", "false",
                30, 25, 60, "Ana", new ArrayList<Map<String, String>>(), "1001", "NONE");
        // ana's request goes straight to the enqueue service, and an error of 0 must come back
        // before bruno queues.
        assertEquals(0, RetrofitClientInstance.getRetrofitInstance().create(EnqueueService.class)
                .callEnqueue(anaQueues).execute().body().getError());

        TabMenuActivity tabs = openTabs(1);
        // Coarse location permission and a last known network fix are what let the queue button go
        // ahead.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        shadowOf((LocationManager) tabs.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
        tabs.findViewById(R.id.queueFloatingActionButton).performClick();

        final ListView chats = tabs.findViewById(R.id.chatList);
        waitFor("the match", () -> chats.getAdapter().getCount() == 1);
        // The age is matched as digits because it depends on today's date.
        assertTrue(firstRow(chats).matches("Ana, \\d+"));
        String room = room(brunoUid, anaUid);
        assertTrue(((List) read(room).get("users")).containsAll(Arrays.asList(anaUid, brunoUid)));
        assertEquals(brunoUid, ((Map) ((List) read("users/" + anaUid).get("currentChats")).get(0)).get("ID"));

        chats.performItemClick(null, 0, 0);
        Intent open = shadowOf(tabs).getNextStartedActivity();
        assertEquals(anaUid, open.getStringExtra("matchID"));
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
        final TextView timeText = chat.findViewById(R.id.timeText);
        waitFor("the countdown", () -> timeText.getText().length() > 0);
        // Remaining time is shown in whole hours, cut down as in the countdown test below, so the
        // just-created room reads 23.
        assertEquals("You have 23 hours left", timeText.getText().toString());

        EditText input = chat.findViewById(R.id.editText);
        // This first click has an empty input; the count reaching 1 and not 2 shows that an empty
        // send stores nothing.
        chat.findViewById(R.id.sendBtn).performClick();
        input.setText("Hola Ana");
        chat.findViewById(R.id.sendBtn).performClick();
        final ListView messages = chat.findViewById(R.id.chatMessagesListView);
        waitFor("the message", () -> messages.getAdapter().getCount() == 1);
        assertEquals("Hola Ana", ((Map) ((List) read(room).get("messages")).get(0)).get("messageTxt"));

        // Ana sees Bruno in her chat tab and his message in the room.
        signIn(ana);
        // ana is now the signed-in user, so the tabs and chat below run from her side of the same
        // room.
        prefs(anaUid);
        final ListView anaChats = openTabs(1).findViewById(R.id.chatList);
        waitFor("Ana's chat", () -> anaChats.getAdapter().getCount() == 1);
        assertTrue(firstRow(anaChats).matches("Bruno, \\d+"));
        anaChats.performItemClick(null, 0, 0);
        // The chat tab's activity is not kept, so the started intent is taken from the
        // application's shadow.
        ChatActivity anaChat = Robolectric.buildActivity(ChatActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        final ListView anaMessages = anaChat.findViewById(R.id.chatMessagesListView);
        waitFor("Bruno's message", () -> anaMessages.getAdapter().getCount() == 1);
    }

    @Test
    public void countdownShowsHoursAboveAnHourElseMinutes() throws Exception {
        // 2 * 3600 + 30 is 7230 seconds, more than an hour, so the text is in hours: 7230 / 3600
        // cut down gives 2.
        final TextView hours = openChat(anaUid, time(2 * 3600 + 30)).findViewById(R.id.timeText);
        waitFor("hours", () -> hours.getText().length() > 0);
        assertEquals("You have 2 hours left", hours.getText().toString());
        // At exactly 3600 seconds, the time that passes before the screen reads the expiration
        // leaves under an hour, so minutes are shown, cut down to 59.
        final TextView minutes = openChat(anaUid, time(3600)).findViewById(R.id.timeText);
        waitFor("minutes", () -> minutes.getText().length() > 0);
        assertEquals("You have 59 minutes left", minutes.getText().toString());
    }

    @Test
    public void sendingWaitsForTheRoomKeepsTheOthersMessageAndLeavingStopsListening() throws Exception {
        // chatIntent writes no room, so the screen starts with no room loaded.
        ActivityController<ChatActivity> screen = Robolectric.buildActivity(ChatActivity.class, chatIntent(anaUid)).setup();
        EditText input = screen.get().findViewById(R.id.editText);
        input.setText("Hola Ana");
        // The room has not reached the screen yet.
        screen.get().findViewById(R.id.sendBtn).performClick();
        // A send made before the room arrives must leave the typed text in the input.
        assertEquals("Hola Ana", input.getText().toString());

        writeRoom(time(3600));
        idle();
        // Ana's message is stored before Bruno's screen has seen it.
        Map<String, Object> hers = new HashMap<>();
        hers.put("sender", anaUid);
        hers.put("time", "2026-12-17T10:00:00.000");
        hers.put("messageTxt", "Hola Bruno");
        // The store now holds ana's message while the screen's last view of the room has none; the
        // send must add to the stored list rather than write over it, as the order of the two
        // messages asserted below shows.
        MemoryStore.update(room(brunoUid, anaUid), Collections.singletonMap("messages", Collections.singletonList(hers)));
        screen.get().findViewById(R.id.sendBtn).performClick();
        List<Map> messages = (List<Map>) read(room(brunoUid, anaUid)).get("messages");
        assertEquals("Hola Bruno", messages.get(0).get("messageTxt"));
        assertEquals("Hola Ana", messages.get(1).get("messageTxt"));

        screen.destroy();
        // LISTENERS is a private static map in MemoryStore from document key to listener list,
        // read by reflection; after destroy the room's list must be empty.
        Field listeners = MemoryStore.class.getDeclaredField("LISTENERS");
        listeners.setAccessible(true);
        assertEquals(Collections.emptyList(), ((Map) listeners.get(null)).get(room(brunoUid, anaUid)));
    }

    @Test
    public void serverErrorsLeaveTheChatOpen() throws Exception {
        Intent intent = chatIntent(anaUid);
        writeRoom(time(3600 * 5));
        failingServer();
        // failingServer is set before the screen is built, so the block request fails; the toast
        // is its error and the chat stays open.
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        idle();
        block(chat);
        idle();
        assertEquals("Something bad happened, try again later :(", ShadowToast.getTextOfLatestToast());
        assertFalse(chat.isFinishing());
    }

    private void block(ChatActivity chat) {
        // The confirm button is taken from the latest dialog, so no other dialog may open between
        // the menu click and this line.
        shadowOf(chat).clickMenuItem(R.id.block_action);
        ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getButton(SweetAlertDialog.BUTTON_CONFIRM).performClick();
    }

    @Test
    public void blockingClosesTheChatAndHidesItOrShowsTheServersMessage() throws Exception {
        // ana is not yet in bruno's currentChats, so the server answers Chat not found and the
        // screen stays open.
        ChatActivity unknown = openChat(anaUid, time(3600 * 5));
        block(unknown);
        waitFor("the answer", () -> "Chat not found".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(unknown.isFinishing());

        Map<String, Object> chat = chat(anaUid, "Ana", 30, "1001");
        // A double-brace HashMap subclass whose initialiser fills the map given to update: the
        // chat entry plus its expiry stored under ana's uid.
        MemoryStore.update("users/" + brunoUid, new HashMap<String, Object>() {{
            put("currentChats", Arrays.asList(chat));
            put(anaUid, time(3600 * 5));
        }});
        final ListView chats = openTabs(1).findViewById(R.id.chatList);
        waitFor("the chat", () -> chats.getAdapter().getCount() == 1);
        final ChatActivity known = openChat(anaUid, time(3600 * 5));
        block(known);
        waitFor("the screen closed", known::isFinishing);
        assertEquals("Chat blocked successfully", ShadowToast.getTextOfLatestToast());
        // The tab opened earlier stays alive and must drop the blocked chat from its list.
        waitFor("the chat left out", () -> chats.getAdapter().getCount() == 0);
    }
}
