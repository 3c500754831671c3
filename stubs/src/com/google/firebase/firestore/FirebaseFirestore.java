// Stand-in for Cloud Firestore: an in-memory store of documents per database, keyed by full document path.
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseFirestore {

    private static final String DEFAULT_DATABASE = "(default)";

    private static final Map<String, FirebaseFirestore> instances = new ConcurrentHashMap<String, FirebaseFirestore>();

    private final String databaseId;
    final Map<String, Map<String, Object>> documents = new ConcurrentHashMap<String, Map<String, Object>>();

    private FirebaseFirestore(String databaseId) {
        this.databaseId = databaseId;
    }

    public static FirebaseFirestore getInstance() {
        return getInstance(DEFAULT_DATABASE);
    }

    public static FirebaseFirestore getInstance(String database) {
        synchronized (instances) {
            FirebaseFirestore instance = instances.get(database);
            if (instance == null) {
                instance = new FirebaseFirestore(database);
                instances.put(database, instance);
            }
            return instance;
        }
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, trim(collectionPath));
    }

    /**
     * Empty segments are dropped, so "a//b/" becomes "a/b"; real Firestore rejects a path that
     * contains "//".
     */
    static String trim(String path) {
        StringBuilder sb = new StringBuilder();
        for (String part : path.split("/")) {
            if (part.isEmpty()) continue;
            if (sb.length() > 0) sb.append('/');
            sb.append(part);
        }
        return sb.toString();
    }

    /** Deep copy in which server-timestamp markers become the current time. */
    static Object resolve(Object value, Timestamp now) {
        if (FieldValue.isServerTimestamp(value)) {
            // The writer's local clock is used here, while real Firestore sets server timestamps
            // on its backend.
            return now;
        }
        if (value instanceof Map) {
            Map<String, Object> copy = new LinkedHashMap<String, Object>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                copy.put(String.valueOf(entry.getKey()), resolve(entry.getValue(), now));
            }
            return copy;
        }
        if (value instanceof List) {
            List<Object> copy = new ArrayList<Object>();
            for (Object item : (List<?>) value) {
                copy.add(resolve(item, now));
            }
            return copy;
        }
        return value;
    }

    @Override
    public String toString() {
        return "FirebaseFirestore(" + databaseId + ")";
    }
}
