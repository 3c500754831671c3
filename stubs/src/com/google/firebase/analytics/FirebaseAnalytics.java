// Stand-in for Firebase Analytics: logEvent keeps the last events in a bounded in-memory list, nothing is sent.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;

public final class FirebaseAnalytics {

    private static final int MAX_EVENTS = 200;
    private static final LinkedList<String> events = new LinkedList<String>();
    private static final FirebaseAnalytics instance = new FirebaseAnalytics();

    private FirebaseAnalytics() {
    }

    public static FirebaseAnalytics getInstance(Context context) {
        return instance;
    }

    /** Records the event as "name {key=value, ...}" (params copied at call time). */
    public void logEvent(String name, Bundle params) {
        StringBuilder sb = new StringBuilder(String.valueOf(name));
        if (params != null) {
            sb.append(" {");
            boolean first = true;
            for (String key : new TreeSet<String>(params.keySet())) {
                if (!first) sb.append(", ");
                first = false;
                sb.append(key).append('=').append(params.get(key));
            }
            sb.append('}');
        }
        synchronized (events) {
            events.add(sb.toString());
            while (events.size() > MAX_EVENTS) {
                events.removeFirst();
            }
        }
    }

    /** The most recent logged events, oldest first (at most 200). */
    public static List<String> getLoggedEvents() {
        synchronized (events) {
            return new ArrayList<String>(events);
        }
    }
}
