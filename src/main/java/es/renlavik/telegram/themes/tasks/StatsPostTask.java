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
 * Posts a "json" form field holding keys T, ID and L, built from tvKey[0], tvKey[1] and
 * reportFlag.
 */
public class StatsPostTask extends AsyncTask<String, Integer, Void> {
    private boolean reportFlag;

    public StatsPostTask(boolean reportFlag) {
        this.reportFlag = reportFlag;
    }

    protected Void doInBackground(String... tvKey) {
        try {
            JSONObject statistics = new JSONObject();
            String repositoryId = tvKey[0];
            String resourceId = tvKey[1];
            statistics.put("T", repositoryId);
            statistics.put("ID", resourceId);
            statistics.put("L", reportFlag);
            HttpClient httpClient = new DefaultHttpClient();
            // Relies on ThemeConfig2.baseDir, which ThemeListLoader.parseThemes sets.
            String con = ThemeConfig2.baseDir + Security.getLikes2Url();
            try {
                HttpPost request = new HttpPost(con);
                List<NameValuePair> parameters = new ArrayList<NameValuePair>(3);
                parameters.add(new BasicNameValuePair("json", statistics.toString()));
                // For example, "abc.xml" with "42" gives "abc:42". A repositoryId without '.'
                // throws here and the post is skipped.
                String referer = repositoryId.substring(0, repositoryId.lastIndexOf('.')) + ":" + resourceId;
                request.addHeader("Referer", referer);
                request.setEntity(new UrlEncodedFormEntity(parameters));
                HttpResponse response = httpClient.execute(request);
                if (response != null) {
                    // Reading the body consumes the entity; its content is not used.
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
