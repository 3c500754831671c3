/*
 * Registers the refreshed FCM token with the app's server whenever it differs from the last token
 * stored under "token". The request carries a device id, the token, the app version, the package
 * name, the device model and a signature hash. On success, "sentTokenToServer" becomes true, and
 * the token is stored only if the JSON reply has no error and a positive success count; a
 * "registrationComplete" broadcast follows. Any failure sets the flag to false and shows a Toast
 * chosen by HTTP status. Because "token" is updated only after a confirmed reply, a later refresh
 * sends again.
 */
package es.renlavik.telegram.themes.firebase;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;

import es.renlavik.telegram.themes.App;
import es.renlavik.telegram.themes.DeviceInfo;
import es.renlavik.telegram.themes.server.ServerUrls;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class MyInstanceIDListenerService extends FirebaseInstanceIdService {

    private static final String[] topics = {"global"};
    /**
     * SyncHttpClient runs the request and its handler callbacks on the calling thread, so
     * sendTokenToServer blocks until the reply arrives.
     */
    private final AsyncHttpClient httpClient = new SyncHttpClient();

    @Override
    public void onTokenRefresh() {

        String token = FirebaseInstanceId.getInstance().getToken();
        Log.d("MyInstanceIDLS", "Refreshed token: " + token);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

        //If the token changed, also renew it in the server
        try {
            // The default "" means the first refresh always sends. A null token makes equals()
            // throw, and the catch block below then clears "sentTokenToServer".
            String oldToken = pref.getString("token","");

            if (!token.equals(oldToken))
                sendTokenToServer(token);

        } catch (Exception e) {
            Log.d("MyInstanceIDLS", "Failed to complete token refresh", e);
            pref.edit().putBoolean("sentTokenToServer", false).apply();
        }
    }

    /**
     * Sends the FCM token to the app's server.
     */
    private void sendTokenToServer(final String token) {

        RequestParams params = new RequestParams();

        params.put("deviceID", getDeviceId());
        params.put("token", token);
        params.put("version", DeviceInfo.getAppVersion(this));
        params.put("pkg", getPackageName());
        params.put("model", Build.BRAND+ " " + Build.MODEL + " " + Build.VERSION.RELEASE);

        try {

            // Uses hashCode() of the first signing certificate. If the package lookup fails or the
            // value is null, "-1" is sent instead.
            params.put("hash", getPackageManager().getPackageInfo(
                    getPackageName(),
                    PackageManager.GET_SIGNATURES).signatures[0].hashCode());
        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
            params.put("hash", "-1");
            e.printStackTrace();
        }

        try {

            httpClient.post(this,ServerUrls.getRegisterUrl(), params, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    prefs.edit().putBoolean("sentTokenToServer", true).apply();

                    try {

                        String strResponse = new String(response, "UTF-8");

                        App.getInstance().sendEvent("TG " + App.appTag, "RegID Sent to server", "Success: " + strResponse);

                        try {
                            JSONObject json = new JSONObject(strResponse);
                            String jsonMessage = json.getString("message");
                            // Any value other than "true" in any letter case parses as false.
                            // Example: {"error":"false","success":"1","message":"ok"} stores the
                            // token, and success "0" does not.
                            boolean error = Boolean.parseBoolean(json.getString("error"));

                            if (!(error) && Integer.parseInt(json.getString("success")) > 0) {
                                prefs.edit().putString("token", token).apply();
                            }

                            App.getInstance().sendEvent("TG " + App.appTag, "RegID Sent to server", "Msg: " + jsonMessage);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    //Notify that registration is complete
                    Intent registrationComplete = new Intent("registrationComplete");
                    // Sent after every successful HTTP reply, even when decoding or JSON parsing
                    // failed or the token was not stored.
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(registrationComplete);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {

                    App.getInstance().sendEvent("TG " + App.appTag, "RegID Store Server", "Failure "+ statusCode);

                    // Clearing the flag leaves "token" unchanged, so the next refresh with this
                    // token posts it again.
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("sentTokenToServer", false).apply();

                    // This callback runs on the service's worker thread, which has no Looper, so
                    // the Toasts are shown from the main thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // When Http response code is '404'
                            if(statusCode == 404){
                                Toast.makeText(getApplicationContext(), "Requested resource not found", Toast.LENGTH_SHORT).show();
                            }
                            // When Http response code is '500'
                            else if(statusCode == 500){
                                Toast.makeText(getApplicationContext(), "Something went wrong at server end", Toast.LENGTH_SHORT).show();
                            }
                            // When Http response code other than 404, 500
                            else{
                                Toast.makeText(getApplicationContext(), "Unexpected Error occcured! [Most common Error: Device might not be connected to Internet or remote server is not up and running], check for other errors as well",
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            });
        } catch (Exception ex) {
            Log.e("MyInstanceIDLS", ""+ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * The id sent to the server is the string from DeviceInfo.getAndroidId, returned unchanged.
     */
    private String getDeviceId() {

        String s = DeviceInfo.getAndroidId(this);

        new UUID(s.hashCode(), 32).toString();

        return s;
    }

}
