/*
 * Drives the chat tab of TabMenuActivity against the local Backend and the in-memory store. It
 * checks queueing, dequeueing, server failures, the location permission and location fixes, and
 * the limits that stop a queue request. Each test starts from reset with a signed-in male account
 * and a female chat preference. openChatTab then writes the user document with any extra fields
 * and opens the tabs on page 1. The store is read back or updated directly to check both
 * directions between the document and the buttons.
 */
package io.github.bratalor.cappuccinochat;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.view.ViewPager;
import android.view.View;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.firebase.firestore.MemoryStore;

import io.github.bratalor.cappuccinochat.activities.TabMenuActivity;
import io.github.bratalor.cappuccinochat.utilities.Strings;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static io.github.bratalor.cappuccinochat.AppHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The chat tab's queue button, the queued state and the location permission. */
@RunWith(RobolectricTestRunner.class)
public class ChatTabTest {
    private JSONObject account;
    private String uid;
    private SharedPreferences pref;
    private TabMenuActivity activity;

    @Before
    public void setUp() throws Exception {
        reset();
        account = account("2002", "Bruno", "Diaz", "01/02/1990", "male");
        uid = signIn(account);
        pref = prefs(uid);
        // Without a chat gender preference the queue button only shows a toast, as
        // queueNeedsAGenderPreference shows, so every other test sets one.
        pref.edit().putString("CHATFEMALEPREF", "true").commit();
    }

    /**
     * The fields go to userDocument as key-value pairs before the activity is built, so the tab
     * sees them on its first load.
     */
    private void openChatTab(Object... fields) throws Exception {
        userDocument(uid, account, fields);
        activity = openTabs(1);
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    /**
     * Gives the tab both the fine location permission and a last known GPS fix to read; it needs
     * the activity, so it must be called after openChatTab.
     */
    private void giveLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(19.43);
        fix.setLongitude(-99.13);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    /** n current chats, each with its finish time, as the backend writes them. */
    private Object[] currentChats(int n) {
        // Example for n = 2: fields is {"currentChats", [two chats], "match0", t, "match1", t},
        // where each t lies five hours ahead; n = 0 gives just an empty currentChats list.
        List<Object> chats = new ArrayList<>();
        Object[] fields = new Object[2 + 2 * n];
        for (int i = 0; i < n; i++) {
            chats.add(chat("match" + i, "Name" + i, 30, "fb" + i));
            fields[2 + 2 * i] = "match" + i;
            fields[3 + 2 * i] = time(3600 * 5);
        }
        fields[0] = "currentChats";
        fields[1] = chats;
        return fields;
    }

    @Test
    public void queueingReachesTheBackendAndDequeueLeavesIt() throws Exception {
        openChatTab();
        giveLocation();
        // Before queueing, only the queue button is shown.
        assertEquals(View.GONE, view(R.id.dequeueFloatingActionButton).getVisibility());
        view(R.id.queueFloatingActionButton).performClick();
        // The store flag proves the Backend handled the enqueue; the toast, QUEUE_PREF and the
        // dequeue button are then checked in that order.
        waitFor("queued", () -> Boolean.TRUE.equals(read("users/" + uid).get("QUEUED")));
        waitFor("the toast", () -> activity.getString(R.string.finding_match_alert).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(pref.getBoolean("QUEUE_PREF", false));
        waitFor("the queued state", () -> view(R.id.dequeueFloatingActionButton).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, view(R.id.queue_text_textview).getVisibility());

        view(R.id.dequeueFloatingActionButton).performClick();
        // The dequeue shows in the store as QUEUED false and QUEUEID "NONE", alongside the success
        // toast and the hidden queue text.
        waitFor("dequeued", () -> view(R.id.dequeueFloatingActionButton).getVisibility() == View.GONE);
        assertEquals("User removed from queue successfully", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, view(R.id.queue_text_textview).getVisibility());
        assertEquals(false, read("users/" + uid).get("QUEUED"));
        assertEquals("NONE", read("users/" + uid).get("QUEUEID"));
    }

    @Test
    public void queuedStateFollowsTheDocument() throws Exception {
        openChatTab("QUEUED", true, "QUEUEID", "q1", "queueExpiration", time(600));
        assertEquals(View.VISIBLE, view(R.id.dequeueFloatingActionButton).getVisibility());
        // An update made directly in the store, with no request at all, must be enough for the tab
        // to hide the queued controls.
        MemoryStore.update("users/" + uid,
                Collections.singletonMap("QUEUED", false));
        waitFor("the queue left", () -> view(R.id.dequeueFloatingActionButton).getVisibility() == View.GONE);
        assertEquals(View.GONE, view(R.id.queue_text_textview).getVisibility());
    }

    @Test
    public void failedDequeueKeepsTheUserQueued() throws Exception {
        openChatTab("QUEUED", true, "QUEUEID", "q1", "queueExpiration", time(600));
        // The server no longer has this queue entry.
        MemoryStore.update("users/" + uid,
                Collections.singletonMap("QUEUEID", "q2"));
        // The button is disabled while the request runs and comes back enabled with the error
        // toast, and the user is still shown as queued.
        view(R.id.dequeueFloatingActionButton).performClick();
        assertFalse(view(R.id.dequeueFloatingActionButton).isEnabled());
        waitFor("the answer", () -> "Something went wrong, try again later :(".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(view(R.id.dequeueFloatingActionButton).isEnabled());
        assertEquals(View.VISIBLE, view(R.id.dequeueFloatingActionButton).getVisibility());

        // With the inline failing server the 500 is handled before performClick returns, so one
        // idle is enough; two toasts in all show that this failure was reported too.
        failingServer();
        view(R.id.dequeueFloatingActionButton).performClick();
        idle();
        assertEquals(2, ShadowToast.shownToastCount());
        assertTrue(view(R.id.dequeueFloatingActionButton).isEnabled());
    }

    @Test
    public void enqueueServerErrorIsReported() throws Exception {
        openChatTab();
        giveLocation();
        // Only Retrofit is replaced; the permission, the fix and the user document are normal, so
        // the 500 is what the tab reports, and the latest dialog must be closed afterwards.
        failingServer();
        view(R.id.queueFloatingActionButton).performClick();
        waitFor("the error", () -> "Error, try again later :(".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void queueBeforeTheUserDocumentArrivesStillSendsARequest() throws Exception {
        // No user document is written, so the tab has no loaded user; the expected toast joins
        // error 1 with "Unknown user" from the Backend, which shows that a request was still sent.
        activity = Robolectric.buildActivity(TabMenuActivity.class).setup().get();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        giveLocation();
        view(R.id.queueFloatingActionButton).performClick();
        waitFor("the answer", () -> "Error :(1Unknown user".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void withGpsOffOneNetworkFixQueues() throws Exception {
        openChatTab();
        // With only coarse permission and only the network provider, the tab has to ask for
        // updates; idle lets it register its listener before the single fix is simulated.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        view(R.id.queueFloatingActionButton).performClick();
        idle();
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(19.43);
        fix.setLongitude(-99.13);
        shadowOf(manager).simulateLocation(fix);
        waitFor("queued", () -> Boolean.TRUE.equals(read("users/" + uid).get("QUEUED")));
        // No listeners remain after the fix, so the tab stops listening after one location.
        assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void queueWhileQueuedOffersToShare() throws Exception {
        openChatTab("QUEUED", true, "QUEUEID", "q1", "queueExpiration", time(600));
        // When the user is already queued, the button offers to share instead of queueing;
        // confirming opens an alert whose message begins with the share text.
        view(R.id.queueFloatingActionButton).performClick();
        SweetAlertDialog offer = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.shareFbMessage), offer.getContentText());
        offer.getButton(SweetAlertDialog.BUTTON_CONFIRM).performClick();
        idle();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .startsWith("Check out Cappuccino Chat"));
    }

    @Test
    public void queueNeedsAGenderPreference() throws Exception {
        // Set before the tabs open so that the button reads "false"; the result is the gender
        // toast and no dialog at all.
        pref.edit().putString("CHATFEMALEPREF", "false").commit();
        openChatTab();
        view(R.id.queueFloatingActionButton).performClick();
        assertEquals(activity.getString(R.string.gender_alert), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void chatLimitIsFiveOrFifteenForWomen() throws Exception {
        // Five current chats reach the limit for a male user, so the button shows the max chats
        // dialog instead of queueing.
        openChatTab(currentChats(5));
        view(R.id.queueFloatingActionButton).performClick();
        SweetAlertDialog limit = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.maxChatsDialogMessage), limit.getContentText());

        MemoryStore.update("users/" + uid,
                Collections.singletonMap("gender", "female"));
        // The wait idles the looper so that the gender change reaches the tab, and checks that no
        // new dialog has replaced the limit dialog; as female, five chats stay under fifteen, so
        // the next tap opens a different dialog.
        waitFor("the new gender", () -> ShadowDialog.getLatestDialog() == limit);
        limit.dismiss();
        view(R.id.queueFloatingActionButton).performClick();
        assertFalse(activity.getString(R.string.maxChatsDialogMessage)
                .equals(((SweetAlertDialog) ShadowDialog.getLatestDialog()).getContentText()));
    }

    @Test
    public void locationPermissionAnswerContinuesOrToasts() throws Exception {
        openChatTab();
        // Location permission has not been granted yet, so the first tap asks for fine location.
        view(R.id.queueFloatingActionButton).performClick();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked[0]);

        // A denial shows a toast and closes the dialog; an empty result array, as when the request
        // is interrupted, also closes it.
        activity.onRequestPermissionsResult(Strings.PERMISSIONS_ID, asked, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Without knowing location"));
        waitFor("the dialog closed", () -> !ShadowDialog.getLatestDialog().isShowing());
        view(R.id.queueFloatingActionButton).performClick();
        activity.onRequestPermissionsResult(Strings.PERMISSIONS_ID, asked, new int[0]);
        waitFor("the dialog closed", () -> !ShadowDialog.getLatestDialog().isShowing());

        // With permission granted and a fix in place, the grant answer goes on to queueing, which
        // leaves queueExpiration as a string in the document.
        view(R.id.queueFloatingActionButton).performClick();
        giveLocation();
        activity.onRequestPermissionsResult(Strings.PERMISSIONS_ID, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor("queued", () -> Boolean.TRUE.equals(read("users/" + uid).get("QUEUED")));
        Map<String, Object> user = read("users/" + uid);
        assertTrue(user.get("queueExpiration") instanceof String);
    }
}
