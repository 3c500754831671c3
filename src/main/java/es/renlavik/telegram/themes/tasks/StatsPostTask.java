/*
 * Sends one like or unlike record for a theme to a statistics endpoint on a worker thread, using
 * the Apache HTTP client. The target URL is ThemeConfig2.baseDir, which
 * ThemeListLoader.parseThemes assigns, joined with a path from Security. The response body is read
 * and discarded, failures are only printed, and nothing is reported back to the caller.
 */
package es.renlavik.telegram.themes.tasks;

import android.os.AsyncTask;

import es.renlavik.telegram.themes.ThemeConfig2;
import es.renlavik.telegram.themes.util.Security;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Posts a "json" form field holding keys T, ID and L, built from params[0], params[1] and
 * like.
 */
public class StatsPostTask extends AsyncTask<String, Integer, Void> {
    private boolean like;

    public StatsPostTask(boolean like) {
        this.like = like;
    }

    protected Void doInBackground(String... params) {
        try {
            JSONObject statistics = new JSONObject();
            String theme = params[0];
            // params must hold at least two values; with fewer, the task throws before any request
            // is made and lands in the outer catch.
            String deviceId = params[1];
            statistics.put("T", theme);
            statistics.put("ID", deviceId);
            // L is written as a JSON boolean, so the field reads true or false.
            statistics.put("L", like);
            HttpClient httpClient = new DefaultHttpClient();
            String url = ThemeConfig2.baseDir + Security.getLikes2Url();
            try {
                HttpPost request = new HttpPost(url);
                List<NameValuePair> parameters = new ArrayList<NameValuePair>(3);
                parameters.add(new BasicNameValuePair("json", statistics.toString()));
                // For example, "abc.xml" with "42" gives "abc:42". A theme without '.'
                // throws here and the post is skipped.
                String referer = theme.substring(0, theme.lastIndexOf('.')) + ":" + deviceId;
                request.addHeader("Referer", referer);
                request.setEntity(new UrlEncodedFormEntity(parameters));
                HttpResponse response = httpClient.execute(request);
                if (response != null) {
                    // Reading the entity into a string consumes the body; the text itself is not
                    // kept.
                    EntityUtils.toString(response.getEntity());
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    protected void onPreExecute() {
        super.onPreExecute();
    }

    protected void onPostExecute(Void result) {
    }
}
