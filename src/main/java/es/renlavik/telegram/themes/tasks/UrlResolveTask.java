/*
 * Reads up to three lines of text from a URL on a worker thread and acts on them on the UI thread,
 * either through a Listener or, when built with an Activity, with toasts and a t.me link. A second
 * line is handled as a user or channel entry; without one, the first line is passed on as details,
 * and with no lines at all an error is reported. A third line is then handled as another entry.
 * Each constructor sets only one of activityRef and listener, and the code checks listener first.
 */
package es.renlavik.telegram.themes.tasks;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import es.renlavik.telegram.themes.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.URL;

public class UrlResolveTask extends AsyncTask<String, Integer, String[]> {
    /**
     * Held weakly so that a pending request does not keep a closed activity in memory.
     */
    private WeakReference<Activity> activityRef;
    private UrlResolveTask.Listener listener = null;

    public UrlResolveTask(Activity activity) {
        this.activityRef = new WeakReference<Activity>(activity);
    }

    public UrlResolveTask(UrlResolveTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... params) {
        URL url = null;
        // There are only three slots: a fourth line throws, the empty catch swallows it, and the
        // first three lines are kept.
        String[] lines = new String[3];
        int i = 0;
        BufferedReader in = null;
        try {
            url = new URL(params[0]);
            in = new BufferedReader(
                    new InputStreamReader(url.openStream()));

            String inputLine;

            while ((inputLine = in.readLine()) != null) {
                lines[i] = inputLine;
                i++;
            }
            in.close();
        } catch (Exception e) {
        } finally {
            // A fourth line or a failed read skips the close above.
            if (in != null) try {
                in.close();
            } catch (IOException e) {
            }
        }

        return lines;
    }

    @Override
    protected void onPostExecute(String[] lines) {
        // An activity closed and collected while the request ran has nothing left to show.
        if (listener == null && activityRef.get() == null) return;
        boolean hasThirdLine = lines[2] != null;
        if (lines[1] != null) {
            handleResult(lines[1], 1);
        } else if (lines[0] != null) {
            if (listener != null) {
                listener.onDetails(lines[0]);
            } else {
                Toast.makeText(activityRef.get(), R.string.no_details, Toast.LENGTH_SHORT).show();
            }
        } else {
            if (listener != null) {
                listener.onError("result null");
            } else {
                Toast.makeText(activityRef.get(), "Unknown error", Toast.LENGTH_SHORT).show();
            }
        }
        if (hasThirdLine) {
            handleResult(lines[2], 2);
        }
    }

    private void handleResult(String line, int index) {
        if (line.contains("user:")) {
            String name = line.replace("user:", "");
            if (!TextUtils.isEmpty(name)) {
                if (listener != null) {
                    listener.onUser(name);
                } else {
                    String openUrl = "https://t.me/" + name;
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(openUrl));
                    activityRef.get().startActivity(intent);
                }
            }
        } else if (line.contains("channel:")) {
            String name = line.replace("channel:", "");
            if (!TextUtils.isEmpty(name)) {
                if (listener != null) {
                    listener.onChannel(name);
                    // A channel on the second line also calls onError with null, while one on the
                    // third line does not. Without a listener, a channel entry does nothing.
                    if (index == 1) {
                        listener.onError(null);
                    }
                    return;
                }
            }
        } else {
            // In listener mode activityRef is null, so a line that is neither a user nor a channel
            // produces nothing.
            if (activityRef != null) Toast.makeText(activityRef.get(), R.string.no_details, Toast.LENGTH_SHORT).show();
        }
    }

    public interface Listener {
        void onUser(String value);

        void onError(String error);

        void onDetails(String details);

        void onChannel(String channel);
    }
}
