/*
 * Stand-in for the Cloud Firestore service (hosted, can't be had here): an in-memory document
 * store, one per JVM, thread-safe. Documents are kept as copies made the way Firestore reads data
 * back (lists as ArrayList, maps as HashMap, whole numbers as Long, POJOs through their getters),
 * and every change posts a fresh snapshot to each listener of that document on the main looper.
 * The backend stand-in reads and writes it directly.
 */
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class MemoryStore {
    private static final Map<String, Map<String, Object>> DOCUMENTS = new HashMap<>();
    private static final Map<String, List<EventListener<DocumentSnapshot>>> LISTENERS = new HashMap<>();

    private MemoryStore() {
    }

    /** A copy of the document at this path ("collection/id"), or null when there is none. */
    public static synchronized Map<String, Object> read(String path) {
        Map<String, Object> data = DOCUMENTS.get(path);
        return data == null ? null : copyMap(data);
    }

    /** Replaces the whole document. */
    public static synchronized void write(String path, Object data) {
        DOCUMENTS.put(path, copyMap(toMap(data)));
        notifyListeners(path);
    }

    /**
     * Sets the given fields; FieldValue.delete() removes one and FieldValue.arrayUnion adds to one.
     * Fails on a missing document.
     */
    @SuppressWarnings("unchecked")
    public static synchronized void update(String path, Map<String, ?> fields) throws FirebaseFirestoreException {
        Map<String, Object> data = DOCUMENTS.get(path);
        if (data == null) {
            throw new FirebaseFirestoreException("NOT_FOUND: No document to update: " + path);
        }
        for (Map.Entry<String, ?> field : fields.entrySet()) {
            if (field.getValue() == FieldValue.DELETE) {
                data.remove(field.getKey());
            } else if (field.getValue() instanceof FieldValue) {
                Object old = data.get(field.getKey());
                List<Object> list = old instanceof List ? (List<Object>) old : new ArrayList<>();
                for (Object element : ((FieldValue) field.getValue()).union) {
                    Object item = copy(element);
                    if (!list.contains(item)) {
                        list.add(item);
                    }
                }
                data.put(field.getKey(), list);
            } else {
                data.put(field.getKey(), copy(field.getValue()));
            }
        }
        notifyListeners(path);
    }

    static synchronized ListenerRegistration listen(final String path, final EventListener<DocumentSnapshot> listener) {
        List<EventListener<DocumentSnapshot>> listeners = LISTENERS.get(path);
        if (listeners == null) {
            listeners = new ArrayList<>();
            LISTENERS.put(path, listeners);
        }
        listeners.add(listener);
        post(path, listener, snapshot(path));
        return new ListenerRegistration() {
            @Override
            public void remove() {
                synchronized (MemoryStore.class) {
                    if (LISTENERS.containsKey(path)) {
                        LISTENERS.get(path).remove(listener);
                    }
                }
            }
        };
    }

    static synchronized DocumentSnapshot snapshot(String path) {
        return new DocumentSnapshot(read(path));
    }

    private static void notifyListeners(String path) {
        List<EventListener<DocumentSnapshot>> listeners = LISTENERS.get(path);
        if (listeners != null) {
            for (EventListener<DocumentSnapshot> listener : listeners) {
                post(path, listener, snapshot(path));
            }
        }
    }

    /** Delivers the snapshot unless the listener has been removed by then. */
    private static void post(final String path, final EventListener<DocumentSnapshot> listener,
                             final DocumentSnapshot snapshot) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (MemoryStore.class) {
                    if (!LISTENERS.containsKey(path) || !LISTENERS.get(path).contains(listener)) {
                        return;
                    }
                }
                listener.onEvent(snapshot, null);
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> toMap(Object data) {
        if (data instanceof Map) {
            return (Map<String, Object>) data;
        }
        // A POJO is stored through its getters, named as Firestore names them: the prefix goes
        // and the leading capitals are lowered, so getUID is "uid" and getFbToken "fbToken".
        Map<String, Object> map = new HashMap<>();
        for (Method method : data.getClass().getMethods()) {
            String name = method.getName();
            if (method.getParameterTypes().length == 0 && !Modifier.isStatic(method.getModifiers())
                    && name.startsWith("get") && name.length() > 3 && !name.equals("getClass")) {
                char[] chars = name.substring(3).toCharArray();
                for (int i = 0; i < chars.length && Character.isUpperCase(chars[i]); i++) {
                    chars[i] = Character.toLowerCase(chars[i]);
                }
                try {
                    map.put(new String(chars), method.invoke(data));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalArgumentException(e);
                }
            }
        }
        return map;
    }

    private static HashMap<String, Object> copyMap(Map<?, ?> map) {
        HashMap<String, Object> copy = new HashMap<>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            copy.put(String.valueOf(entry.getKey()), copy(entry.getValue()));
        }
        return copy;
    }

    private static Object copy(Object value) {
        if (value instanceof Map) {
            return copyMap((Map<?, ?>) value);
        }
        if (value instanceof List) {
            ArrayList<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) {
                list.add(copy(item));
            }
            return list;
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float) {
            return ((Float) value).doubleValue();
        }
        return value;
    }
}
