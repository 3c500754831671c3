// Stand-in for Firestore's DocumentSnapshot: a copy of a stored document (or a missing one) with typed field getters.
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import java.util.Map;

public class DocumentSnapshot {

    private final String id;
    private final Map<String, Object> data; // null when the document does not exist

    @SuppressWarnings("unchecked")
    DocumentSnapshot(String id, Map<String, Object> data) {
        this.id = id;
        this.data = data == null ? null : (Map<String, Object>) FirebaseFirestore.resolve(data, null);
    }

    public String getId() {
        return id;
    }

    public boolean exists() {
        return data != null;
    }

    /** A copy of the fields, null when the document does not exist. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> getData() {
        return data == null ? null : (Map<String, Object>) FirebaseFirestore.resolve(data, null);
    }

    public Object get(String field) {
        if (data == null) return null;
        Object current = data;
        for (String part : field.split("\\.")) {
            if (!(current instanceof Map)) return null;
            current = ((Map<?, ?>) current).get(part);
        }
        return current;
    }

    public String getString(String field) {
        Object value = get(field);
        return value == null ? null : (String) value;
    }

    public Long getLong(String field) {
        Object value = get(field);
        return value == null ? null : Long.valueOf(((Number) value).longValue());
    }

    public Timestamp getTimestamp(String field) {
        Object value = get(field);
        return value == null ? null : (Timestamp) value;
    }

    @Override
    public String toString() {
        return "DocumentSnapshot{id=" + id + ", data=" + data + "}";
    }
}
