/*
 * Checks the chat lifecycle around tab 2 of TabMenuActivity. Its list shows pending chats with
 * accept and delete buttons and, once both sides accept, matches named in full. Each test writes
 * bruno's document in the state it needs, opens the tab through openMatches, then changes the
 * document with MemoryStore.update or answers a row's dialog through confirm. Expiry is judged
 * against a time fetched from a server, so one test holds back that server's first answer to check
 * that a late reply does not undo a newer snapshot.
 */
package io.github.bratalor.cappuccinochat;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.firestore.MemoryStore;

import io.github.bratalor.cappuccinochat.Web.AcceptChatRequest;
import io.github.bratalor.cappuccinochat.Web.AcceptChatService;
import io.github.bratalor.cappuccinochat.activities.ChatActivity;
import io.github.bratalor.cappuccinochat.activities.TabMenuActivity;
import io.github.bratalor.cappuccinochat.utilities.RetrofitClientInstance;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import okhttp3.OkHttpClient;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import static io.github.bratalor.cappuccinochat.AppHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Expiry of chats and of the queue, and the matches tab. */
@RunWith(RobolectricTestRunner.class)
public class MatchesTabTest {
    private final JSONObject bruno = account("2002", "Bruno", "Diaz", "01/02/1990", "male");
    private final JSONObject ana = account("1001", "Ana", "Lopez", "05/20/1995", "female");
    private String brunoUid;
    private String anaUid;
    /**
     * Set by openMatches and read by row, name and the tests; both stay null until it runs.
     */
    private TabMenuActivity tabs;
    private ListView rows;

    public MatchesTabTest() throws Exception {
    }

    @Before
    public void setUp() throws Exception {
        reset();
        anaUid = signIn(ana);
        brunoUid = signIn(bruno);
        // No documents are written here; each test writes them with exactly the fields it checks.
        prefs(brunoUid);
    }

    private void openMatches() throws Exception {
        tabs = openTabs(2);
        rows = tabs.findViewById(R.id.successfulChatsListView);
    }

    private View row(int position) {
        // Row views come straight from the adapter, so a row can be read without the list laying
        // it out.
        return rows.getAdapter().getView(position, null, rows);
    }

    private String name(int position) {
        return ((TextView) row(position).findViewById(R.id.successfulChatName)).getText().toString();
    }

    private void pending(String uid, JSONObject account, String matchID, String matchName) throws Exception {
        // The trailing arguments of userDocument go in as key and value pairs, here pendingChats
        // holding one chat.
        userDocument(uid, account, "pendingChats", Collections.singletonList(chat(matchID, matchName, 30, "x")));
    }

    @Test
    public void expiredChatsMoveToPendingAndAnExpiredQueueIsCleared() throws Exception {
        Map<String, Object> blocked = chat("carla", "Carla", 25, "3003");
        blocked.put("blocked", "true");
        // bruno has three current chats. ana's expiry is a minute past; carla's is too, but she is
        // blocked; dani's is an hour ahead. The queue expired a second ago. Expected: ana moves to
        // pendingChats, carla is dropped, dani stays, both past expiry keys are removed and the
        // queue fields are reset.
        userDocument(brunoUid, bruno, "currentChats",
                Arrays.asList(chat(anaUid, "Ana", 30, "1001"), blocked, chat("dani", "Dani", 28, "3004")),
                anaUid, time(-60), "carla", time(-60), "dani", time(3600),
                "QUEUED", true, "QUEUEID", "q1", "queueExpiration", time(-1));
        openMatches();
        waitFor("the chats expired", () -> rows.getAdapter().getCount() == 1);
        Map<String, Object> user = read("users/" + brunoUid);
        assertEquals(false, user.get("QUEUED"));
        assertEquals("NONE", user.get("QUEUEID"));
        assertFalse(user.containsKey("queueExpiration"));
        assertEquals("dani", ((Map) ((List) user.get("currentChats")).get(0)).get("ID"));
        assertEquals(1, ((List) user.get("currentChats")).size());
        assertEquals(anaUid, ((Map) ((List) user.get("pendingChats")).get(0)).get("ID"));
        assertNull(user.get(anaUid));
        assertNull(user.get("carla"));
        assertEquals("Ana", name(0));
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.acceptChatButton).getVisibility());
    }

    @Test
    public void expiryWorksOnTheNewestSnapshotAndSurvivesATimeError() throws Exception {
        userDocument(brunoUid, bruno);
        loadUser();
        // A time server that answers its first request only when the test lets it.
        final CountDownLatch late = new CountDownLatch(1);
        final AtomicInteger requests = new AtomicInteger();
        // serve returns the client that makes the time requests, and its dispatcher lets the test
        // wait until the held call has finished.
        OkHttpClient client = serve(exchange -> {
            try {
                // Every request is counted, but only the first waits on the latch; an interrupt
                // there becomes an IOException, so that exchange fails instead of answering.
                if (requests.incrementAndGet() == 1) {
                    late.await();
                }
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            byte[] body = ("{\"time\":\"" + time(0) + "\"}").getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        }, false);
        String user = "users/" + brunoUid;
        MemoryStore.update(user, new HashMap<String, Object>() {{
            put("currentChats", Arrays.asList(chat(anaUid, "Ana", 30, "1001")));
            put(anaUid, time(-60));
        }});
        waitFor("the first request", () -> requests.get() == 1);
        // This write lands while the first time request is still held, and adds dani with an
        // expiry an hour ahead.
        MemoryStore.update(user, new HashMap<String, Object>() {{
            put("currentChats", Arrays.asList(chat(anaUid, "Ana", 30, "1001"), chat("dani", "Dani", 28, "3004")));
            put("dani", time(3600));
        }});
        waitFor("the chat expired", () -> ((List) read(user).get("pendingChats")).size() == 1);
        // Releasing the first answer lets the work built on the older snapshot, which lacked dani,
        // go on; the asserts below require dani to survive it.
        late.countDown();
        waitFor("the late answer", () -> client.dispatcher().runningCallsCount() == 0);
        idle();
        assertEquals("dani", ((Map) ((List) read(user).get("currentChats")).get(0)).get("ID"));
        assertEquals(1, ((List) read(user).get("currentChats")).size());

        // No assertion follows: the update has to run through idle with a failing time server
        // without throwing.
        failingServer();
        MemoryStore.update(user, Collections.singletonMap("QUEUED", false));
        idle();
    }

    @Test
    public void acceptedOnBothSidesBecomesAMatchThatOpensWithoutTimer() throws Exception {
        // Each user has the other pending, and the room has no expiration key.
        pending(anaUid, ana, brunoUid, "Bruno");
        pending(brunoUid, bruno, anaUid, "Ana");
        Map<String, Object> room = new HashMap<>();
        room.put("users", Arrays.asList(anaUid, brunoUid));
        room.put("messages", Collections.emptyList());
        MemoryStore.write(room(brunoUid, anaUid), room);
        openMatches();
        waitFor("the pending chat", () -> rows.getAdapter().getCount() == 1);
        confirm(R.id.acceptChatButton);
        waitFor("the acceptance", () -> read(room(brunoUid, anaUid)).get("accepted") != null);
        // After only bruno has accepted, the row is still a pending one, shown by first name.
        assertEquals("Ana", name(0));

        // Ana accepts from her phone.
        assertEquals(-1, RetrofitClientInstance.getRetrofitInstance().create(AcceptChatService.class)
                .acceptChatResponseCall(new AcceptChatRequest(anaUid, brunoUid)).execute().body().getError());
        // Once ana has accepted too, the row turns into a match shown by full name, and the accept
        // button goes away.
        waitFor("the match", () -> rows.getAdapter().getCount() == 1 && name(0).equals("Ana Lopez"));
        assertEquals(View.GONE, row(0).findViewById(R.id.acceptChatButton).getVisibility());
        assertEquals("Bruno Diaz", ((Map) ((List) read("users/" + anaUid).get("successfulChats")).get(0)).get("first_name")
                + " " + ((Map) ((List) read("users/" + anaUid).get("successfulChats")).get(0)).get("last_name"));

        rows.performItemClick(null, 0, 0);
        Intent open = shadowOf(tabs).getNextStartedActivity();
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
        idle();
        // A chat opened from a match hides the countdown.
        assertEquals(View.GONE, chat.findViewById(R.id.timeText).getVisibility());
    }

    @Test
    public void failedAcceptShowsAToastAndKeepsTheChat() throws Exception {
        pending(brunoUid, bruno, anaUid, "Ana");
        openMatches();
        waitFor("the pending chat", () -> rows.getAdapter().getCount() == 1);
        failingServer();
        confirm(R.id.acceptChatButton);
        idle();
        assertEquals("Error accepting chat, try again later", ShadowToast.getTextOfLatestToast());
        assertEquals(1, rows.getAdapter().getCount());
    }

    /** Taps a button of the first row and answers yes in its dialog. */
    private void confirm(int button) {
        // idle lets the dialog appear before the positive button of the latest alert dialog is
        // clicked.
        row(0).findViewById(button).performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void deleteRemovesThePendingChat() throws Exception {
        pending(brunoUid, bruno, anaUid, "Ana");
        openMatches();
        waitFor("the pending chat", () -> rows.getAdapter().getCount() == 1);

        // A server that drops the connection once the dialog has closed.
        final ServerSocket dropping = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        pointAt(dropping.getLocalPort(), new OkHttpClient());
        confirm(R.id.deleteChatButton);
        idle();
        // Each accepted connection is closed at once, so the delete request fails with an I/O
        // error; accept throws once the socket is closed below, which ends the thread.
        new Thread(() -> {
            try {
                while (true) {
                    dropping.accept().close();
                }
            } catch (IOException e) {
                // closed by the test
            }
        }).start();
        waitFor("the error", () -> "Error deleting chat, try again later".equals(ShadowToast.getTextOfLatestToast()));
        dropping.close();
        assertEquals(1, rows.getAdapter().getCount());

        set(RetrofitClientInstance.class, null, "retrofit", null);
        confirm(R.id.deleteChatButton);
        waitFor("the row removed", () -> rows.getAdapter().getCount() == 0);
        assertEquals(0, ((List) read("users/" + brunoUid).get("pendingChats")).size());
    }

    @Test
    public void emptyTabSaysThereIsNoMatch() throws Exception {
        pending(brunoUid, bruno, anaUid, "Ana");
        openMatches();
        final TextView info = tabs.findViewById(R.id.textNoChats);
        waitFor("the pending chat", () -> rows.getAdapter().getCount() == 1);
        assertEquals(View.GONE, info.getVisibility());

        // pendingChats is emptied through the store and not the UI, so the tab must react to the
        // new snapshot alone.
        MemoryStore.update("users/" + brunoUid, Collections.singletonMap("pendingChats", new ArrayList<>()));
        waitFor("the message", () -> info.getText().length() > 0);
        assertEquals("You don't have a match yet", info.getText().toString());
        assertEquals(View.VISIBLE, info.getVisibility());
    }
}
