// Stand-in for Firebase Realtime Database's DatabaseReference: get() does an HTTP GET of <server><path>.json on a background thread.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import org.json.JSONException;
import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DatabaseReference {

    private final String path; // segments joined by '/', no leading or trailing '/'

    DatabaseReference(String path) {
        this.path = path;
    }

    static String normalize(String path) {
        StringBuilder sb = new StringBuilder();
        if (path != null) {
            for (String part : path.split("/")) {
                if (part.isEmpty()) continue;
                if (sb.length() > 0) sb.append('/');
                sb.append(part);
            }
        }
        return sb.toString();
    }

    public DatabaseReference child(String pathString) {
        // A null path yields this same reference here, whereas Firebase throws for null and
        // rejects paths holding '.', '#', '$', '[' or ']' with a DatabaseException, which this
        // stub never checks.
        String sub = normalize(pathString);
        if (sub.isEmpty()) return this;
        return new DatabaseReference(path.isEmpty() ? sub : path + "/" + sub);
    }

    /** Last path segment, null for the root. */
    public String getKey() {
        if (path.isEmpty()) return null;
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * Completes from a background thread: 404 gives a snapshot whose value is null, any other
     * HTTP or network error fails the task.
     */
    public Task<DataSnapshot> get() {
        final TaskCompletionSource<DataSnapshot> source = new TaskCompletionSource<DataSnapshot>();
        final String url = System.getProperty("themes.server", "http://203.0.113.10/plus/") + path + ".json";
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String body = fetch(url);
                    Object value = null;
                    if (body != null && !body.trim().isEmpty()) {
                        value = DataSnapshot.toJava(new JSONTokener(body).nextValue());
                    }
                    source.setResult(new DataSnapshot(getKey(), value));
                } catch (IOException | JSONException | RuntimeException e) {
                    source.setException(e);
                }
            }
        }, "database-get " + path);
        thread.setDaemon(true);
        thread.start();
        return source.getTask();
    }

    /** Body of a 2xx answer, null for 404; throws for anything else. */
    private static String fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_NOT_FOUND) {
                return null;
            }
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                return new String(out.toByteArray(), "UTF-8");
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    @Override
    public String toString() {
        // Path segments are appended as they are, whereas the Firebase class URL-encodes each
        // segment in its toString.
        return System.getProperty("themes.server", "http://203.0.113.10/plus/") + path;
    }
}
