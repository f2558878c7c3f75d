/*
 * Static helpers that each test uses to wipe process-wide state, seed the in-memory store and
 * preferences as a login would, point Retrofit at local servers and wait for asynchronous work.
 * reset must run first in every test. After it, signIn, userDocument and prefs build the signed-in
 * user before openTabs or loadUser run. Those two poll the main looper through waitFor until the
 * user document has arrived.
 */
package io.github.bratalor.cappuccinochat;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.login.widget.LoginButton;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.firebase.firestore.MemoryStore;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import net.danlew.android.joda.JodaTimeAndroid;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import backend.Backend;
import io.github.bratalor.cappuccinochat.activities.TabMenuActivity;
import io.github.bratalor.cappuccinochat.utilities.FireStoreUtilities;
import io.github.bratalor.cappuccinochat.utilities.RetrofitClientInstance;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The host's part for the tests: a fresh process state, the backend stand-in and waiting. */
public final class AppHost {

    private AppHost() {
    }

    public static void reset() throws Exception {
        Backend.start();
        // The launcher's MainActivity does this in the app; tests may open later screens first.
        JodaTimeAndroid.init(RuntimeEnvironment.getApplication());
        // These static stores of the in-memory Firestore, the Backend's queue and the token
        // trackers outlive a single test in one JVM, so they are emptied by reflection; the nulled
        // singletons below are built anew on their next use.
        clear(MemoryStore.class, "DOCUMENTS");
        clear(MemoryStore.class, "LISTENERS");
        clear(Backend.class, "QUEUE");
        clear(AccessToken.class, "TRACKERS");
        set(AccessToken.class, null, "current", null);
        set(FireStoreUtilities.class, null, "instance", null);
        set(RetrofitClientInstance.class, null, "retrofit", null);
        set(FirebaseAuth.class, FirebaseAuth.getInstance(), "currentUser", null);
        LoginButton.setDeviceAccount(null);
        // The network that Picasso would fetch profile pictures from: one plain picture.
        set(Picasso.class, null, "singleton", null);
        // Picasso refuses a second setSingletonInstance, which is why the singleton field is
        // nulled just above.
        Picasso.setSingletonInstance(new Picasso.Builder(RuntimeEnvironment.getApplication())
                .addRequestHandler(new RequestHandler() {
                    @Override
                    public boolean canHandleRequest(Request data) {
                        // Only requests for graph.facebook.com are handled here; each one gets a
                        // blank 120 by 160 bitmap, reported as loaded from the network.
                        return "graph.facebook.com".equals(data.uri.getHost());
                    }

                    @Override
                    public Result load(Request request, int networkPolicy) {
                        return new Result(Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888), Picasso.LoadedFrom.NETWORK);
                    }
                }).build());
    }

    /**
     * Empties a static Map or Collection field by name; a field of any other type fails the cast
     * to Collection with a ClassCastException.
     */
    private static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        Object value = field.get(null);
        if (value instanceof Map) {
            ((Map<?, ?>) value).clear();
        } else {
            ((Collection<?>) value).clear();
        }
    }

    /**
     * Writes a field by reflection even when it is private; target is null for static fields and
     * an instance otherwise, as for FirebaseAuth's currentUser.
     */
    static void set(Class<?> type, Object target, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /**
     * Points the app's requests at a loopback server with this handler. Inline requests run on
     * the calling thread, so their answers are already posted when the call returns.
     */
    static OkHttpClient serve(HttpHandler handler, boolean inline) throws Exception {
        // Port 0 lets the system pick a free loopback port, which is read back below; a cached
        // pool serves each exchange so that one slow handler doesn't block the others.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", handler);
        server.start();
        OkHttpClient.Builder client = new OkHttpClient.Builder();
        if (inline) {
            // A direct executor makes OkHttp's enqueue run the call and its callback on the
            // calling thread instead of on the dispatcher's background threads.
            client.dispatcher(new Dispatcher(MoreExecutors.newDirectExecutorService()));
        }
        OkHttpClient built = client.build();
        pointAt(server.getAddress().getPort(), built);
        return built;
    }

    /** Points the app's requests at this loopback port through this client. */
    static void pointAt(int port, OkHttpClient client) throws Exception {
        set(RetrofitClientInstance.class, null, "retrofit", new Retrofit.Builder().client(client)
                .baseUrl("http://127.0.0.1:" + port + "/")
                .addConverterFactory(GsonConverterFactory.create()).build());
    }

    /** A server that answers every request at once with HTTP 500 and no body. */
    static void failingServer() throws Exception {
        // Length -1 sends the 500 with no body, so the app's callback has nothing to parse; it is
        // served inline, so the failure is handled before the tapping call returns.
        serve(exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        }, true);
    }

    public static JSONObject account(String id, String firstName, String lastName, String birthday, String gender)
            throws Exception {
        // The keys are the same Graph API field names that userDocument copies back out.
        return new JSONObject().put("id", id).put("first_name", firstName).put("last_name", lastName)
                .put("birthday", birthday).put("gender", gender);
    }

    /** Signs an account in as a login in a new process would and returns its Firebase uid. */
    public static String signIn(JSONObject account) throws Exception {
        set(FireStoreUtilities.class, null, "instance", null);
        // The FireStoreUtilities singleton is dropped first so that its next getInstance starts
        // from this account's sign-in and not from a previous user's.
        AccessToken token = AccessToken.issue(account);
        AccessToken.setCurrentAccessToken(token);
        FirebaseAuth.getInstance().signInWithCredential(FacebookAuthProvider.getCredential(token.getToken()));
        return FirebaseAuth.getInstance().getUid();
    }

    /** A user document as a first login writes it, then the given fields. */
    public static void userDocument(String uid, JSONObject account, Object... fields) throws Exception {
        // fields alternate names and values and are applied after the defaults, so they override
        // them; an odd count ends in an ArrayIndexOutOfBoundsException.
        Map<String, Object> user = new HashMap<>();
        user.put("uid", uid);
        user.put("fbID", account.getString("id"));
        for (String key : Arrays.asList("first_name", "last_name", "birthday", "gender")) {
            user.put(key, account.getString(key));
        }
        user.put("QUEUED", false);
        user.put("QUEUEID", "None");
        user.put("currentChats", new ArrayList<>());
        user.put("pendingChats", new ArrayList<>());
        user.put("successfulChats", new ArrayList<>());
        for (int i = 0; i < fields.length; i += 2) {
            user.put((String) fields[i], fields[i + 1]);
        }
        // Stored under "users/" plus the uid, the same path the tests later read back.
        MemoryStore.write("users/" + uid, user);
    }

    /** The preferences a login leaves, with both tutorials already accepted. */
    public static SharedPreferences prefs(String uid) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // commit writes synchronously, so the values are already in place before any activity is
        // built.
        pref.edit().putString("UID", uid).putBoolean("profile_tutorial", false)
                .putBoolean("chats_tutorial", false).commit();
        return pref;
    }

    /**
     * Formats now plus the offset as a UTC timestamp with milliseconds and a literal Z; for
     * example, 600 gives the moment ten minutes ahead and 3600 * 5 gives five hours ahead.
     */
    public static String time(long secondsFromNow) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(System.currentTimeMillis() + secondsFromNow * 1000));
    }

    /**
     * One entry of a user's chat lists, with the keys ID, first_name, age and fbID.
     */
    public static Map<String, Object> chat(String id, String firstName, int age, String fbID) {
        Map<String, Object> chat = new HashMap<>();
        chat.put("ID", id);
        chat.put("first_name", firstName);
        chat.put("age", age);
        chat.put("fbID", fbID);
        return chat;
    }

    /** Opens the tabs on a page and waits until the user document has reached them. */
    public static TabMenuActivity openTabs(int page) throws InterruptedException {
        // setup runs create, start and resume before the page is chosen; the wait then takes a
        // non-empty UsernameTextView as the sign that the user document has been bound.
        TabMenuActivity tabs = Robolectric.buildActivity(TabMenuActivity.class).setup().get();
        ((ViewPager) tabs.findViewById(R.id.pager)).setCurrentItem(page);
        final TextView name = tabs.findViewById(R.id.UsernameTextView);
        waitFor("the user document", () -> name.getText().length() > 0);
        return tabs;
    }

    public static String room(String uid, String matchID) {
        // The two ids are ordered by compareTo so that both users get the same room; ("b", "a")
        // and ("a", "b") both give "chatrooms/ab".
        return "chatrooms/" + (uid.compareTo(matchID) < 0 ? uid + matchID : matchID + uid);
    }

    /** The signed-in user's document, loaded as the tabs load it. */
    public static void loadUser() throws InterruptedException {
        // Uses the same singleton the app uses, so a non-null document here is the one the screens
        // see.
        final FireStoreUtilities utilities = FireStoreUtilities.getInstance(RuntimeEnvironment.getApplication());
        waitFor("the user document", () -> utilities.getUserDocument() != null);
    }

    /**
     * Reads a stored document by path, for example "users/" plus a uid.
     */
    public static Map<String, Object> read(String path) {
        return MemoryStore.read(path);
    }

    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls for up to ten seconds. Each pass first runs the main looper's pending tasks so
        // that posted callbacks can change state, then checks the condition, then sleeps 10 ms to
        // give background threads time. On timeout the test fails with the given description.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("Timed out waiting for " + what);
    }

    /**
     * Runs every task posted to the main looper so far, for steps whose answer has already been
     * posted.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

}
