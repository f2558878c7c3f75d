/*
 * Drives app code that runs outside the screens on a Robolectric application: the messaging
 * service turning a new token into an upload and a data message into a notification, the
 * friends-list update writing both the user document and the preferences, and the preference,
 * toast and singleton helpers. setUp calls reset() and rebuilds the account JSON before every
 * test, and each test signs in and writes a user document only where the code under test reads
 * one.
 */
package io.github.bratalor.cappuccinochat;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.messaging.RemoteMessage;

import io.github.bratalor.cappuccinochat.Web.EnqueueRequest;
import io.github.bratalor.cappuccinochat.notifications.CappuccinoFirebaseMessagingService;
import io.github.bratalor.cappuccinochat.utilities.FbUtils;
import io.github.bratalor.cappuccinochat.utilities.PrefUtilities;
import io.github.bratalor.cappuccinochat.utilities.SharedPreferencesUtilities;
import io.github.bratalor.cappuccinochat.utilities.ToastUtilities;
import io.github.bratalor.cappuccinochat.utilities.UserUtilities;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static io.github.bratalor.cappuccinochat.AppHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Push messages and tokens, the friends list and the public helpers. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private JSONObject account;
    private String uid;

    @Before
    public void setUp() throws Exception {
        reset();
        account = account("1001", "Ana", "Lopez", "05/20/1995", "female");
    }

    @Test
    public void newPushTokenIsUploadedOnTheNextSnapshot() throws Exception {
        uid = signIn(account);
        userDocument(uid, account);
        CappuccinoFirebaseMessagingService service = Robolectric.setupService(CappuccinoFirebaseMessagingService.class);
        service.onNewToken("push-token-1");
        SharedPreferences pref = prefs(uid);
        loadUser();
        waitFor("the upload", () -> "push-token-1".equals(read("users/" + uid).get("FIREBASE_TOKEN_KEY")));
        // The default of true makes this fail both when the flag stays set and when it was never
        // written, so the upload path must have written false.
        assertFalse(pref.getBoolean("UPDATE_FIREBASE_FLAG", true));
    }

    @Test
    public void pushMessageShowsANotification() {
        CappuccinoFirebaseMessagingService service = Robolectric.setupService(CappuccinoFirebaseMessagingService.class);
        Map<String, String> data = new HashMap<>();
        data.put("title", "New match");
        data.put("message", "Ana wants to chat");
        // A RemoteMessage built from a data map only, with no notification part; its title and
        // message keys must come back as the notification's title and text extras.
        service.onMessageReceived(new RemoteMessage(data));
        List<Notification> shown = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("New match", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ana wants to chat", shown.get(0).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void friendsListIsStoredWithItsSummaryAndCount() throws Exception {
        // One entry in data against a total_count of 42 in summary, so the test can tell the
        // summary's count apart from a count of the list.
        JSONObject friends = new JSONObject()
                .put("data", new JSONArray().put(new JSONObject().put("id", "7").put("name", "Eva Sol")))
                .put("summary", new JSONObject().put("total_count", 42));
        // JSONObject.put returns the same object, so account itself now carries the friends and
        // userDocument below is given them too.
        uid = signIn(account.put("friends", friends));
        userDocument(uid, account);
        FbUtils.UpdateUserFriendsList(context);
        waitFor("the friends", () -> read("users/" + uid).get("friends") != null);
        Map<String, Object> user = read("users/" + uid);
        assertEquals("Eva Sol", ((Map) ((List) user.get("friends")).get(0)).get("name"));
        // The stored number comes back from the document as a Long, while the preference holds it
        // as an int, hence 42L here and 42 below.
        assertEquals(42L, ((Map) user.get("friends_summary")).get("total_count"));
        assertEquals(42, context.getSharedPreferences("MY_PREFERENCES", Context.MODE_PRIVATE).getInt("FRIENDCOUNTPREF", 0));
    }

    @Test
    public void publicHelpersWorkAsWritten() throws Exception {
        uid = signIn(account);
        userDocument(uid, account);
        loadUser();
        // Only the male preference is set; the female one stays unset, so the request is expected
        // to carry NONE for it.
        prefs(uid).edit().putString("CHATMALEPREF", "true").commit();
        EnqueueRequest request = PrefUtilities.PreferencesToEnqueueRequest("id-token", context, 1.5, 2.5, 29, "Ana",
                null, "1001");
        assertEquals(uid, request.getUID());
        assertEquals("female", request.getUserGender());
        assertEquals("true", request.getChatMalePref());
        assertEquals("NONE", request.getChatFemalePref());
        // Neither bound is an argument of the call, so 18 and 60 reach the request from the stored
        // preferences or from the helper itself.
        assertEquals(18, request.getLowerAgeRange());
        assertEquals(60, request.getUpperAgeRange());
        assertEquals(29, request.getAge());
        assertEquals("1001", request.getFbID());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ToastUtilities.ShowToast(activity, "Saved");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        // fail throws an AssertionError, which is not a RuntimeException, so it escapes the catch
        // and the test fails if getInstance returns before Init.
        try {
            SharedPreferencesUtilities.getInstance();
            fail("used before Init");
        } catch (RuntimeException expected) {
            // Init with the context is the order the singleton needs; once it has run, getInstance
            // returns without throwing.
            SharedPreferencesUtilities.Init(context);
            SharedPreferencesUtilities.getInstance();
        }
        try {
            UserUtilities.getInstance();
            fail("used before Init");
        } catch (RuntimeException expected) {
            // Only the message is checked; nothing in this test initialises UserUtilities.
            assertEquals("UserUtilities has not been initialized", expected.getMessage());
        }
    }
}
