/*
 * Stand-in for the app's backend server (it can't be had here): a small HTTP server on loopback
 * that serves the POST paths the app calls (getTime, enqueue, dequeue, acceptChat, rejectChat,
 * blockChat), reading and writing the same in-memory Firestore store that the app reads, so its
 * changes reach the app through the snapshot listeners. start() points the app's setting
 * "cappuccino.backend.url" at it.
 */
package backend;

import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.MemoryStore;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import io.github.bratalor.cappuccinochat.Web.AcceptChatRequest;
import io.github.bratalor.cappuccinochat.Web.BlockChatRequest;
import io.github.bratalor.cappuccinochat.Web.DequeueRequest;
import io.github.bratalor.cappuccinochat.Web.EnqueueRequest;
import io.github.bratalor.cappuccinochat.Web.RejectChatRequest;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

public final class Backend {
    static final Duration CHAT_LENGTH = Duration.ofHours(24);
    static final Duration QUEUE_LENGTH = Duration.ofHours(1);
    private static final DateTimeFormatter TIME =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static final Gson GSON = new Gson();
    /** The enqueue requests of the users waiting for a match, by UID. */
    private static final Map<String, EnqueueRequest> QUEUE = new LinkedHashMap<>();
    private static HttpServer server;

    private Backend() {
    }

    /** Starts the server on a free loopback port, once, and returns its base URL. */
    public static synchronized String start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.setExecutor(Executors.newCachedThreadPool());
            route("/getTime", new Route() {
                public Object answer(String body) {
                    return Collections.singletonMap("time", TIME.format(Instant.now()));
                }
            });
            route("/enqueue", new Route() {
                public Object answer(String body) throws FirebaseFirestoreException {
                    return enqueue(GSON.fromJson(body, EnqueueRequest.class));
                }
            });
            route("/dequeue", new Route() {
                public Object answer(String body) throws FirebaseFirestoreException {
                    return dequeue(GSON.fromJson(body, DequeueRequest.class));
                }
            });
            route("/acceptChat", new Route() {
                public Object answer(String body) throws FirebaseFirestoreException {
                    AcceptChatRequest request = GSON.fromJson(body, AcceptChatRequest.class);
                    return acceptChat(request.getUID(), request.getMatchID());
                }
            });
            route("/rejectChat", new Route() {
                public Object answer(String body) throws FirebaseFirestoreException {
                    RejectChatRequest request = GSON.fromJson(body, RejectChatRequest.class);
                    return rejectChat(request.getUID(), request.getMatchID());
                }
            });
            route("/blockChat", new Route() {
                public Object answer(String body) throws FirebaseFirestoreException {
                    BlockChatRequest request = GSON.fromJson(body, BlockChatRequest.class);
                    return blockChat(request.getUID(), request.getMatchID());
                }
            });
            server.start();
            System.setProperty("cappuccino.backend.url",
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        }
        return System.getProperty("cappuccino.backend.url");
    }

    private interface Route {
        Object answer(String body) throws Exception;
    }

    private static void route(String path, final Route route) {
        server.createContext(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                int status = 200;
                Object answer;
                try (InputStreamReader in = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
                    StringBuilder body = new StringBuilder();
                    char[] buffer = new char[4096];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        body.append(buffer, 0, n);
                    }
                    synchronized (MemoryStore.class) {
                        answer = route.answer(body.toString());
                    }
                } catch (Exception e) {
                    status = 500;
                    answer = result(1, String.valueOf(e));
                }
                byte[] bytes = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(status, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            }
        });
    }

    private static Map<String, Object> result(int error, String message) {
        Map<String, Object> result = new HashMap<>();
        result.put("error", error);
        result.put("message", message);
        return result;
    }

    private static String user(String uid) {
        return "users/" + uid;
    }

    /** Whether a wants to chat with b: b's gender is one a asked for, b's age inside a's range. */
    private static boolean accepts(EnqueueRequest a, EnqueueRequest b) {
        boolean gender = ("male".equals(b.getUserGender()) && "true".equals(a.getChatMalePref()))
                || ("female".equals(b.getUserGender()) && "true".equals(a.getChatFemalePref()));
        return gender && b.getAge() >= a.getLowerAgeRange()
                && (a.getUpperAgeRange() >= 60 || b.getAge() <= a.getUpperAgeRange());
    }

    private static boolean chatsWith(Map<String, Object> user, String uid) {
        return find((List<Map<String, Object>>) user.get("currentChats"), uid) >= 0;
    }

    private static int find(List<Map<String, Object>> chats, String uid) {
        for (int i = 0; chats != null && i < chats.size(); i++) {
            if (uid.equals(chats.get(i).get("ID"))) {
                return i;
            }
        }
        return -1;
    }

    static Map<String, Object> enqueue(EnqueueRequest request) throws FirebaseFirestoreException {
        String uid = request.getUID();
        Map<String, Object> user = MemoryStore.read(user(uid));
        if (user == null) {
            return result(1, "Unknown user");
        }
        QUEUE.remove(uid);
        for (EnqueueRequest other : new ArrayList<>(QUEUE.values())) {
            Map<String, Object> otherUser = MemoryStore.read(user(other.getUID()));
            if (otherUser == null || !Boolean.TRUE.equals(otherUser.get("QUEUED"))) {
                QUEUE.remove(other.getUID());
            } else if (!chatsWith(user, other.getUID()) && accepts(request, other) && accepts(other, request)) {
                QUEUE.remove(other.getUID());
                pair(request, user, other, otherUser);
                return result(0, "We found you a match");
            }
        }
        Map<String, Object> update = new HashMap<>();
        update.put("QUEUED", true);
        update.put("QUEUEID", UUID.randomUUID().toString());
        update.put("queueExpiration", TIME.format(Instant.now().plus(QUEUE_LENGTH)));
        MemoryStore.update(user(uid), update);
        QUEUE.put(uid, request);
        return result(0, "You are in the queue");
    }

    private static void pair(EnqueueRequest a, Map<String, Object> userA, EnqueueRequest b, Map<String, Object> userB)
            throws FirebaseFirestoreException {
        String finish = TIME.format(Instant.now().plus(CHAT_LENGTH));
        joinChat(a.getUID(), userA, b, finish);
        joinChat(b.getUID(), userB, a, finish);
        Map<String, Object> keys = new HashMap<>();
        keys.put(a.getUID(), a.getFirebaseToken());
        keys.put(b.getUID(), b.getFirebaseToken());
        Map<String, Object> room = new HashMap<>();
        room.put("users", Arrays.asList(a.getUID(), b.getUID()));
        room.put("messages", new ArrayList<>());
        room.put("expiration", finish);
        room.put("keys", keys);
        MemoryStore.write("chatrooms/" + roomID(a.getUID(), b.getUID()), room);
    }

    /** Leaves the queue and takes the match into currentChats, with the chat's finish time. */
    private static void joinChat(String uid, Map<String, Object> user, EnqueueRequest match, String finish)
            throws FirebaseFirestoreException {
        List<Object> chats = new ArrayList<>((List<?>) user.get("currentChats"));
        Map<String, Object> chat = new HashMap<>();
        chat.put("ID", match.getUID());
        chat.put("first_name", match.getFirst_name());
        chat.put("age", match.getAge());
        chat.put("fbID", match.getFbID());
        chats.add(chat);
        Map<String, Object> update = leaveQueue();
        update.put("currentChats", chats);
        update.put(match.getUID(), finish);
        MemoryStore.update(user(uid), update);
    }

    /** The fields of a user who is no longer queued. */
    private static Map<String, Object> leaveQueue() {
        Map<String, Object> update = new HashMap<>();
        update.put("QUEUED", false);
        update.put("QUEUEID", "NONE");
        update.put("queueExpiration", FieldValue.delete());
        return update;
    }

    static String roomID(String uid, String matchID) {
        return uid.compareTo(matchID) < 0 ? uid + matchID : matchID + uid;
    }

    static Map<String, Object> dequeue(DequeueRequest request) throws FirebaseFirestoreException {
        Map<String, Object> user = MemoryStore.read(user(request.getUID()));
        if (user == null || !Boolean.TRUE.equals(user.get("QUEUED"))
                || !String.valueOf(user.get("QUEUEID")).equals(request.getQUEUEID())) {
            return result(1, "You are not in the queue");
        }
        MemoryStore.update(user(request.getUID()), leaveQueue());
        QUEUE.remove(request.getUID());
        return result(0, "You left the queue");
    }

    /** Records the acceptance; once both have accepted, the chat moves to both successfulChats. */
    static Map<String, Object> acceptChat(String uid, String matchID) throws FirebaseFirestoreException {
        Map<String, Object> user = MemoryStore.read(user(uid));
        if (user == null || find((List<Map<String, Object>>) user.get("pendingChats"), matchID) < 0) {
            return result(1, "Chat not found");
        }
        String roomPath = "chatrooms/" + roomID(uid, matchID);
        Map<String, Object> room = MemoryStore.read(roomPath);
        List<Object> accepted = room == null || room.get("accepted") == null
                ? new ArrayList<>() : (List<Object>) room.get("accepted");
        if (!accepted.contains(uid)) {
            accepted.add(uid);
        }
        MemoryStore.update(roomPath, Collections.singletonMap("accepted", accepted));
        Map<String, Object> match = MemoryStore.read(user(matchID));
        if (accepted.contains(matchID) && match != null) {
            becomeMatch(uid, user, matchID, match);
            becomeMatch(matchID, match, uid, user);
            return result(-1, "It's a match");
        }
        return result(-1, "Chat accepted");
    }

    private static void becomeMatch(String uid, Map<String, Object> user, String matchID, Map<String, Object> match)
            throws FirebaseFirestoreException {
        List<Map<String, Object>> pending = (List<Map<String, Object>>) user.get("pendingChats");
        int index = find(pending, matchID);
        if (index >= 0) {
            pending.remove(index);
        }
        List<Object> successful = (List<Object>) user.get("successfulChats");
        Map<String, Object> chat = new HashMap<>();
        chat.put("ID", matchID);
        chat.put("first_name", match.get("first_name"));
        chat.put("last_name", match.get("last_name"));
        chat.put("fbID", match.get("fbID"));
        successful.add(chat);
        Map<String, Object> update = new HashMap<>();
        update.put("pendingChats", pending);
        update.put("successfulChats", successful);
        MemoryStore.update(user(uid), update);
    }

    static Map<String, Object> rejectChat(String uid, String matchID) throws FirebaseFirestoreException {
        Map<String, Object> user = MemoryStore.read(user(uid));
        List<Map<String, Object>> pending = user == null ? null : (List<Map<String, Object>>) user.get("pendingChats");
        int index = find(pending, matchID);
        if (index < 0) {
            return result(1, "Chat not found");
        }
        pending.remove(index);
        MemoryStore.update(user(uid), Collections.singletonMap("pendingChats", pending));
        return result(0, "Chat rejected");
    }

    static Map<String, Object> blockChat(String uid, String matchID) throws FirebaseFirestoreException {
        Map<String, Object> user = MemoryStore.read(user(uid));
        List<Map<String, Object>> chats = user == null ? null : (List<Map<String, Object>>) user.get("currentChats");
        int index = find(chats, matchID);
        if (index < 0) {
            return result(1, "Chat not found");
        }
        chats.get(index).put("blocked", "true");
        MemoryStore.update(user(uid), Collections.singletonMap("currentChats", chats));
        return result(0, "Chat blocked");
    }
}
