// Stand-in for Firebase Realtime Database's DataSnapshot: a key and a value parsed from JSON (Map, List, Long, Double, Boolean, String or null).
package com.google.firebase.database;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * This stub has only key, value, child and exists, while Firebase's DataSnapshot also offers
 * getChildren, hasChild, getChildrenCount and getRef.
 */
public class DataSnapshot {

    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    /** Converts org.json values to the types Firebase hands out. */
    static Object toJava(Object json) throws JSONException {
        if (json == null || json == JSONObject.NULL) {
            return null;
        }
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                Object v = toJava(object.get(k));
                if (v != null) map.put(k, v);
            }
            return map.isEmpty() ? null : map;
        }
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            List<Object> list = new ArrayList<Object>();
            for (int i = 0; i < array.length(); i++) {
                list.add(toJava(array.get(i)));
            }
            return list.isEmpty() ? null : list;
        }
        if (json instanceof Integer || json instanceof Long || json instanceof Short || json instanceof Byte) {
            return Long.valueOf(((Number) json).longValue());
        }
        if (json instanceof Number) {
            double d = ((Number) json).doubleValue();
            if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 9.0e15) {
                return Long.valueOf((long) d);
            }
            return Double.valueOf(d);
        }
        return json; // Boolean or String
    }

    /** Snapshot of a child (the path may hold several '/'-separated keys); its value is null when missing. */
    public DataSnapshot child(String path) {
        Object current = value;
        String lastKey = key;
        // Segments are split on '/' with no check here, while Firebase throws DatabaseException
        // for paths holding '.', '#', '$', '[' or ']'.
        for (String part : path.split("/")) {
            if (part.isEmpty()) continue;
            lastKey = part;
            if (current instanceof Map) {
                current = ((Map<?, ?>) current).get(part);
            } else if (current instanceof List) {
                List<?> list = (List<?>) current;
                try {
                    int index = Integer.parseInt(part);
                    current = (index >= 0 && index < list.size()) ? list.get(index) : null;
                } catch (NumberFormatException e) {
                    current = null;
                }
            } else {
                current = null;
            }
        }
        return new DataSnapshot(lastKey, current);
    }

    public boolean exists() {
        return value != null;
    }

    public String getKey() {
        return key;
    }

    /**
     * This stub has only the untyped getValue, while Firebase also has getValue(Class) and
     * GenericTypeIndicator overloads that map values onto objects.
     */
    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + key + ", value = " + value + " }";
    }
}
