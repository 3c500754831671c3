package es.renlavik.telegram.themes.tasks;

import android.os.AsyncTask;

import es.renlavik.telegram.themes.Globals;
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
 * Posts a like or unlike for one theme. params[0] is the theme file name and params[1] is the
 * device id. Errors are only printed, and nothing is reported back.
 */
public class SendLikesAsync extends
        AsyncTask<String, Integer, Void> {

    public static final String TAG = "SendLikesAsync" ;
    private boolean likeVal ;

    public SendLikesAsync(boolean likeVal) {
        this.likeVal = likeVal;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(String... params) {

        try {
            JSONObject jsonObj = new JSONObject();
            String theme = params[0];
            String deviceId = params[1];
            jsonObj.put("T",theme);
            jsonObj.put("ID",deviceId);
            jsonObj.put("L",likeVal);

            HttpClient client = new DefaultHttpClient();
            String server = Globals.SERVER;
            String url = Security.getLikes2Url();

            try {
                HttpPost request = new HttpPost(server+url);

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
                nameValuePairs.add(new BasicNameValuePair("json", jsonObj.toString()));
                // The Referer is the file name up to its last '.', then ":" and the device id, so
                // "dark.likes" with "42" gives "dark:42". A name without '.' throws here
                // and nothing is sent.
                String ref = theme.substring(0,theme.lastIndexOf('.'))+":"+deviceId;
                request.addHeader("Referer", ref);
                request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                HttpResponse response = client.execute(request);
                // The body is read so the response is consumed; its content is not used.
                if(response != null)
                    EntityUtils.toString(response.getEntity());
            } catch( Exception ex ) {
                ex.printStackTrace();
            }
        }catch(Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {

    }
}
