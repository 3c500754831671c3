/*
 * Handles Firebase Cloud Messaging for the app. onMessageReceived reads the data payload, logs an
 * analytics event, then picks one branch: app or Plus update messages post a store-link
 * notification when the pushed version code beats the installed one, load messages reset config
 * timestamps and notify a visible UI, and the remaining messages clear cached theme data,
 * broadcast new and updated theme counts to a visible app, and otherwise hand off to
 * sendNotification. onNewToken registers a changed token with the server over an async HTTP post
 * and subscribes to the topics. Shared state lives in default SharedPreferences under keys such as
 * TOKEN, SENT_TOKEN_TO_SERVER, lastMsg and token_subscribed.
 */
package es.renlavik.telegram.themes.firebase;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import es.renlavik.telegram.themes.App;
import es.renlavik.telegram.themes.Globals;
import es.renlavik.telegram.themes.R;
import es.renlavik.telegram.themes.ThemeHelper;
import es.renlavik.telegram.themes.Utility;
import es.renlavik.telegram.themes.activities.SplashActivity;
import es.renlavik.telegram.themes.util.Security;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    /**
     * Payload keys for the optional message and link of an app update notification; updatePlus
     * reads the same two keys as literals.
     */
    private static final String UPDATE_MSG = "msg";
    private static final String UPDATE_URL = "url";

    /**
     * Fixed ID for theme notifications, so each new one replaces the previous one instead of
     * stacking.
     */
    public static final int notifyTGID = 9002;
    /**
     * Action of the local broadcast sent to a visible app; it carries either the N and U counts or
     * LOAD_DATA_NOTIFICATION.
     */
    public static final String NOTIFICATION_RECEIVED="notificationReceived";
    /**
     * Channel shared by theme notifications and Plus update notifications.
     */
    private static final String CHANNEL_ID = "my_channel_01";
    private static final String CHANNEL_NAME = "my_channel_name";

    /**
     * Payload key holding the version code that is compared with the installed one when msg equals
     * UPDATE.
     */
    private static final String N_KEY="n";


    /**
     * Preference flag written by the registration callbacks; TOKEN is stored only after the server
     * reports success, and onNewToken re-registers any token that differs from it.
     */
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    public static final String TOKEN = "token";
    public static final String LOAD_DATA_NOTIFICATION="loadDataNotification";

    /**
     * Subscribed in subscribeTopics, which runs at most once per install once the themes
     * subscription succeeds.
     */
    private static final String[] TOPICS = {"themes", "update", "load", "test"};

    /**
     * Key for the notification text, a semicolon-separated list such as "N:Dark;U:Blue"; t0 and t1
     * hold the new and updated theme counts as integer strings.
     */
    private static final String TG_MSG = "t";
    private static final String TG_NEW_THEMES = "t0";
    private static final String TG_UPDATED_THEMES = "t1";

    /**
     * Payload keys whose presence selects a branch in onMessageReceived; UPDATE is also matched as
     * a value of the t key.
     */
    private static final String APP_UPDATE="UPDATE";
    private static final String APP_LOAD="LOAD";
    private static final String TEST_MSG="TEST";
    private static final String PLUS_APP_UPDATE = "PLUSUPDATE";

    /**
     * While false, a visible app gets only the broadcast and no system notification.
     */
    private boolean showNotificationIfAppIsOpen=false;

    /**
     * One client per service instance; posts are issued from the UI thread in
     * sendRegistrationToServer.
     */
    private final AsyncHttpClient aClient=new AsyncHttpClient();

    /**
     * Returns this app's versionCode, the value pushed version numbers are compared against. The
     * package is this app's own, so a missing-package error is turned into an unchecked exception.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Returns 0 when org.telegram.plus is not installed, so any positive pushed version then
     * counts as newer and triggers updatePlus.
     */
    private static int getPlusVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo("org.telegram.plus", 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * Returns the value from Utility.getID, which is sent as deviceID during registration.
     */
    private String getDeviceID() {
        String deviceId = Utility.getID(this);
        new UUID(deviceId.hashCode(), 32).toString();
        return deviceId;
    }

    /**
     * Counts posted theme notifications in the UserDetails preferences; commit writes
     * synchronously before sendNotification goes on.
     */
    private void incrementCounter() {
        SharedPreferences pref = getSharedPreferences("UserDetails", MODE_PRIVATE);
        int nCounter=pref.getInt("nCounter",0);

        nCounter++;

        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("nCounter", nCounter);
        editor.commit();
    }

    /**
     * Level 21 and up uses icon_notif, older releases icon_grey.
     */
    private int getNotificationIcon() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            return R.drawable.icon_notif; // Level 21+
        else return R.drawable.icon_grey;
    }
    /**
     * Builds and posts the theme notification. msg is the raw t value, n and u the counts of new
     * and updated themes; the counts decide the text and whether an expanded list is shown.
     */
    private void sendNotification(String msg, int n, int u) {

        // Nothing to show when there is no text and both counts are zero.
        if ((msg==null || msg.isEmpty()) && n==0 && u==0) return;

        Intent intent = new Intent(this, SplashActivity.class);
        intent.putExtra("tg","1");
        int flag;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // FLAG_ONE_SHOT lets the pending intent fire once; FLAG_IMMUTABLE is added from
            // Android M.
            flag = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE;
        } else {
            flag=PendingIntent.FLAG_ONE_SHOT;
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, flag);

        NotificationManager notificationManager = (NotificationManager)
                getSystemService(this.NOTIFICATION_SERVICE);

        String title=getString(R.string.app_name);

        NotificationCompat.Builder notificationBuilder=new NotificationCompat.Builder(this,CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(msg)
                .setSmallIcon(getNotificationIcon())
                .setPriority(NotificationCompat.PRIORITY_MAX);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
        }

        // On Android O and later a notification needs its channel; creating a channel whose ID
        // already exists does not change its importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel=new NotificationChannel(CHANNEL_ID,
                    CHANNEL_NAME,NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
        }

        notificationBuilder.setContentIntent(pendingIntent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setColor(ThemeHelper.getPrimaryColor());
        }
        SharedPreferences mySharedPref=PreferenceManager.getDefaultSharedPreferences(this);

        // Uses the ringtone chosen in settings, falling back to the system default notification
        // sound.
        String soundUri=mySharedPref.getString(this.getString(R.string.pref_notification_ringtone_key),Settings.System.DEFAULT_NOTIFICATION_URI.toString());

        notificationBuilder.setSound(Uri.parse(soundUri));

        // Vibration and lights are added only when their preferences are on; sound is set
        // separately, so DEFAULT_SOUND is left out of these defaults.
        int defaultOptions=0;

        if (mySharedPref.getBoolean(this.getString(R.string.pref_notification_vibrate_key),false))
            defaultOptions |=NotificationCompat.DEFAULT_VIBRATE;
        if (mySharedPref.getBoolean(this.getString(R.string.pref_notification_light_key),false))
            defaultOptions |=NotificationCompat.DEFAULT_LIGHTS;

        notificationBuilder.setDefaults(defaultOptions);

        //title
        String msgN;
        // Picks singular or plural wording by count; for example n=1 uses notification_n with "1"
        // and n=3 uses notification_ns with "3". The same holds for u below.
        if (n==1)
            msgN = getString(R.string.notification_n, n+"");
        else
            msgN = getString(R.string.notification_ns, n+"");

        String msgU;
        if (u==1)
            msgU=getString(R.string.notification_u,u+"");
        else
            msgU=getString(R.string.notification_us,u+"");

        if (n>0 || u>0) {
            //N: nombre
            //U:nombre
            String[] splitted=null;
            // The expanded list is built only when msg contains a semicolon. Example:
            // "N:Dark;U:Blue" splits into "N:Dark" and "U:Blue", giving listN as the new header, a
            // colon and "Dark", and listU as the updated header and "Blue".
            if (msg != null && msg.contains(";")) {

                String listN=msgN+":\n";
                String listU=msgU+":\n";
                splitted=msg.split(";");

                for (int i = 0; i < splitted.length; i++) {
                    String str = splitted[i];
                    // Drops the two-character prefix; every entry must be at least two characters
                    // long for substring(2) to work.
                    splitted[i] = str.substring(2, str.length());


                    // The prefix is searched anywhere in the entry and N is tested first; an entry
                    // with neither tag goes into neither list but stays in splitted.
                    if (str.contains("N:")) {
                        listN = listN + splitted[i] + "\n";
                    } else if (str.contains("U:")) {
                        listU = listU + splitted[i] + "\n";
                    }

                }

                // Removes the trailing newline; each list starts with a non-empty header, so the
                // length is at least one.
                listN = listN.substring(0, listN.length() - 1);
                listU = listU.substring(0, listU.length() - 1);
                // The big text style needs two or more entries. "N:Dark;" splits into one element
                // because split drops trailing empty strings, so it gets no big style, but
                // splitted stays non-null for the single-name text below.
                if (splitted.length>1) {
            try {


                NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();

                bigTextStyle.setBigContentTitle(title);

                String bigText=listN+ "\n"+listU;
                String summaryText=msgN+ " "+msgU;

                // When one count is zero, only the other list and its summary are shown.
                if (n==0) { bigText=listU;summaryText=msgU;}
                if (u==0) { bigText=listN; summaryText=msgN;}


                bigTextStyle.bigText(bigText);
                bigTextStyle.setSummaryText(summaryText);
                notificationBuilder.setStyle(bigTextStyle);
            } catch (Exception e) {
            }
                }
            }

            // These overwrite the plain msg text. For example n=1, u=0 and msg "N:Dark;" give the
            // new header followed by ": Dark".
            if (n>0 && u==0) {
                if (n==1 && splitted!=null){
                    notificationBuilder.setContentText(msgN+ ": "+splitted[0]);
                } else
                    notificationBuilder.setContentText(msgN);
            }

            if (u>0 && n==0){
                if (u==1 && splitted!=null){
                    notificationBuilder.setContentText(msgU+ ": "+splitted[0]);
                } else
                    notificationBuilder.setContentText(msgU);
            }

            // With both counts set, the text is the two headers joined by a space.
            if (n>0 && u>0){
                notificationBuilder.setContentText(msgN+ " "+msgU);
            }
        }

        // Counted right before posting, after every return in this method.
        incrementCounter();

        notificationBuilder.setAutoCancel(true);
        notificationManager.notify(notifyTGID, notificationBuilder.build());

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        //resetear la ordenacion para que se actualice
        editor.putInt("menuSort",0);
        editor.apply();
    }




    /**
     * Registers the token with the backend: builds device details, optionally mirrors them to
     * Firestore, then posts them asynchronously and records the outcome in preferences.
     */
    private void sendRegistrationToServer(final String token) {

        RequestParams params = new RequestParams();
        PackageManager manager;
        PackageInfo info;
        int hash=-1;
        params.put("deviceID", getDeviceID());
        params.put("token", token);
        params.put("version", Utility.getVersionInfo(this));
        params.put("pkg", this.getPackageName());
        params.put("model", Build.BRAND + " " + Build.MODEL + " " + Build.VERSION.RELEASE);

        try {
            manager = this.getPackageManager();
            info = manager.getPackageInfo(this.getPackageName(), PackageManager.GET_SIGNATURES);
            // Uses the hashCode of the first signing signature; if the lookup fails or the
            // signatures are missing, "-1" is sent and hash stays -1 for the Firestore copy.
            hash=info.signatures[0].hashCode();
            params.put("hash",hash);
        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
            params.put("hash","-1");
            e.printStackTrace();
        }

        if (FirebaseController.SEND_TOKEN_TO_FIREBASE) {

            Map<String, Object> data = new HashMap<>();
            data.put("token", token);
            data.put("version", Utility.getVersionInfo(this));
            data.put("model", Build.BRAND + " " + Build.MODEL + " " + Build.VERSION.RELEASE);
            data.put("hash", hash);

            // The Firestore document is keyed by Utility.getID, the same value sent as deviceID.
            FirebaseController.getInstance().setFirestoreUsersData(Utility.getID(this), data);
        }

         try {

             // The handler is created inside run on the UI thread and is not synchronous, so its
             // callbacks are delivered on that thread, where the Toasts below can be shown.
             Utility.runOnUIThread(
                     new Runnable() {
                         @Override
                         public void run() {
                             aClient.post(MyFirebaseMessagingService.this,
                                     Security.getRegisterUrl(), params,
                                     new AsyncHttpResponseHandler() {

                                         @Override
                                         public boolean getUseSynchronousMode() {
                                             return false;
                                         }

                                         @Override
                                         public void onFailure(int statusCode,
                                                               Header[] headers,
                                                               byte[] responseBody,
                                                               Throwable error) {

                                             // On failure the flag is cleared and TOKEN is left as
                                             // it was, so a later onNewToken with this token
                                             // registers again.
                                             PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean(SENT_TOKEN_TO_SERVER, false).apply();
                                             // When Http response code is '404'
                                             if (statusCode == 404) {
                                                 Toast.makeText(getApplicationContext(),
                                                         "Requested resource not found", Toast.LENGTH_SHORT)
                                                         .show();
                                             }
                                             // When Http response code is '500'
                                             else if (statusCode == 500) {
                                                 Toast.makeText(getApplicationContext(),
                                                         "Something went wrong at server end", Toast.LENGTH_SHORT)
                                                         .show();
                                             }
                                             // When Http response code other than 404, 500
                                             else {
                                                 Toast.makeText(
                                                         getApplicationContext(),
                                                         "Unexpected Error occcured! [Most common Error: Device might not be connected to Internet or remote server is not up and running], check for other errors as well",
                                                         Toast.LENGTH_SHORT).show();
                                             }


                                         }

                                         @Override
                                         public void onSuccess(int statusCode,
                                                               Header[] headers, byte[] responseBody) {
                                             SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

                                             // The flag is raised on any success callback, even
                                             // when the body reports an error; TOKEN is saved only
                                             // when error is false and success is above zero, as
                                             // with
                                             // {"error":"false","success":"1","message":"..."}.
                                             sharedPreferences.edit().putBoolean(MyFirebaseMessagingService.SENT_TOKEN_TO_SERVER, true).apply();

                                             try {
                                                 // JSON Object
                                                 String res = new String(responseBody, "UTF-8");

                                                 JSONObject obj = null;
                                                 try {
                                                     // A body that is not JSON, or lacks one of the three
                                                     // keys, throws JSONException here, so TOKEN stays
                                                     // unsaved.
                                                     obj = new JSONObject(res);
                                                     String message = obj.getString("message");
                                                     boolean error = Boolean.parseBoolean(obj
                                                             .getString("error"));
                                                     if (!error && Integer.parseInt(obj.getString("success")) > 0) {
                                                         sharedPreferences.edit().putString(TOKEN, token).apply();

                                                     }

                                                 } catch (JSONException e1) {

                                                     e1.printStackTrace();
                                                 }

                                             } catch (UnsupportedEncodingException e1) {

                                                 e1.printStackTrace();
                                             }

                                         }
                                     });
                         }
                     }
             );
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    public static void subscribeTopics(final Context context, final String token) throws IOException {

        // Subscribe to topic channels
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Subscription runs once per install. The flag is raised only when the "themes"
        // subscription succeeds, so a failed one is tried again next time.
        if (!TextUtils.isEmpty(token) && !sharedPreferences.getBoolean("token_subscribed", false)) {
            // Each subscription completes asynchronously; only the themes result is checked, so
            // failures of the other topics don't block the flag.
            for (final String topic : TOPICS) {

                FirebaseMessaging.getInstance().subscribeToTopic(topic).addOnCompleteListener(
                        new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                if (topic.equals("themes") && task.isSuccessful()) {
                                    sharedPreferences.edit().putBoolean("token_subscribed", true).apply();
                                }
                            }
                        });

            }
        }
    }

    /**
     * Posts an app update notification that opens url, or the store page of this app when url is
     * null; msg falls back to notification_beta_update.
     */
    private void update(Context context, String msg, String url) {
        try {
            // A beta build links to the store listing of its base package. For example,
            // es.renlavik.telegram.themes.beta becomes es.renlavik.telegram.themes.
            String appPackageName = context.getPackageName().replace(".beta", "");
            String applicationUrl = "https://play.google.com/store/apps/details?id=" + appPackageName;

            if (url == null) url = applicationUrl;
            if (msg == null) msg = context.getString(R.string.notification_beta_update);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            int flag=0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flag = PendingIntent.FLAG_IMMUTABLE;
            }
                    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                    flag);

            // The channel ID string from resources also serves as its name; the channel is created
            // before notify is called.
            String channelID = this.getString(R.string.beta_update_channel);
            String title = context.getString(R.string.app_name);
            // Posted to channelID, the channel created below.
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), channelID)
                            .setContentTitle(title)
                            .setContentText(msg)
                            .setWhen(System.currentTimeMillis())
                            .setContentIntent(pendingIntent)
                            .setDefaults(Notification.DEFAULT_SOUND)
                            .setAutoCancel(true)
                            .setColor(ThemeHelper.getAccentColor())
                            .setSmallIcon(getNotificationIcon());

            NotificationManager mNotificationManager =
                    (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel mChannel = new NotificationChannel(channelID,
                        channelID, NotificationManager.IMPORTANCE_DEFAULT);
                mNotificationManager.createNotificationChannel(mChannel);
            }

            // Fixed ID 1, so a newer update notification replaces an older one.
            mNotificationManager.notify(1, mBuilder.build());

        } catch (Exception e) {
        }

    }

    /**
     * Posts a notification with ID 2 linking to the org.telegram.plus store page unless url is
     * given; msg falls back to plus_new_update.
     */
    private void updatePlus(Context context, String msg, String url) {
        try {

            String applicationUrl = "https://play.google.com/store/apps/details?id=org.telegram.plus";


            if (url == null) url = applicationUrl;
            if (msg == null) msg = context.getString(R.string.plus_new_update);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            int flag=0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flag = PendingIntent.FLAG_IMMUTABLE;
            }

            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                    flag);
            String title = context.getString(R.string.app_name);
            // The builder takes no channel in its constructor, so the channel is set with
            // setChannelId instead.
            Notification notification = new NotificationCompat.Builder(context)
                    .setContentTitle(title)
                    .setContentText(msg)
                    .setChannelId(CHANNEL_ID)
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(pendingIntent)
                    .setDefaults(Notification.DEFAULT_SOUND)
                    .setAutoCancel(true)
                    .setSmallIcon(android.R.drawable.ic_dialog_info)
                    .build();

            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
            // This creates CHANNEL_ID with default importance while sendNotification uses high;
            // whichever creates the channel first fixes its importance.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT));
            }
            notificationManager.notify(2, notification);
        } catch (Exception e){}
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Reads every payload key, logs them, then picks exactly one branch: msg first, then
        // UPDATE, TEST, PLUSUPDATE and LOAD, otherwise the theme path.
        Map<String, String> data = remoteMessage.getData();
        String msg=null;
        // These defaults hold only for an empty payload; once data is present, absent keys read as
        // null and are handled below.
        String nStr="0";
        String uStr="0";
        String versionStr="0";

        String gcmTG_Update=null;
        String gcmTest=null;
        String gcmPlusUpdate=null;
        String gcmLoad=null;

        Bundle params = new Bundle();


        if (data.size() > 0) {

            msg= remoteMessage.getData().get(TG_MSG);
            nStr= remoteMessage.getData().get(TG_NEW_THEMES);
            uStr=remoteMessage.getData().get(TG_UPDATED_THEMES);
            versionStr=remoteMessage.getData().get(N_KEY);

            gcmTG_Update=remoteMessage.getData().get(APP_UPDATE);
            gcmTest=remoteMessage.getData().get(TEST_MSG);
            gcmPlusUpdate=remoteMessage.getData().get(PLUS_APP_UPDATE);
            gcmLoad=remoteMessage.getData().get(APP_LOAD);

            // Logs the raw payload plus each branch key present, with the app version, as one
            // analytics event.
            params.putString("data", remoteMessage.getData().toString());
            if (gcmTG_Update != null) params.putString("appUpdate", gcmTG_Update);
            if (gcmTest != null) params.putString("testMsg", gcmTest);
            if (msg != null) params.putString("msg", msg);
            if (gcmPlusUpdate != null) params.putString("plusAppUpdate", gcmPlusUpdate);
            if (gcmLoad != null) params.putString("loadSettings", gcmLoad);
            params.putString("version", Utility.getVersionInfo(App.applicationContext));
            FirebaseAnalytics.getInstance(App.applicationContext).logEvent("onMessageReceived", params);

        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (msg != null) {
            if (msg.equals(APP_UPDATE)) {
                if (versionStr != null) {
                    // versionStr must be numeric; parseInt throws otherwise. For example n="120"
                    // with installed version 118 posts the update notification.
                    if (Integer.parseInt(versionStr) > getAppVersion(getApplicationContext())) {
                        update(getApplicationContext(), null, null);
                    }
                }
                return;
            } else if (msg.equals(TEST_MSG) || msg.equals(sharedPreferences.getString("lastMsg", ""))) {
                //ignorar mensajes de tipo test y repetidos
                return;
            } else {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                //guardar el ultimo mensaje para ignorar los repetidos
                editor.putString("lastMsg", msg);
                editor.apply();
            }
        } else if (gcmTG_Update != null) {
            //noti nueva version de la app recibida
            int newVersion = Integer.parseInt(gcmTG_Update);
            String mensaje = null;
            try {
                mensaje = remoteMessage.getData().get(UPDATE_MSG);
            } catch (Exception ignore) {
            }
            String url = null;
            try {
                url = remoteMessage.getData().get(UPDATE_URL);
            } catch (Exception ignore) {
            }

            if (newVersion > getAppVersion(getApplicationContext())) {
                update(getApplicationContext(), mensaje, url);
            }
            return;
        } else if (gcmTest !=null) {
            return;
        } else if (gcmPlusUpdate !=null) {
            //noti nueva version + - recibida
            int newVersion = Integer.parseInt(gcmPlusUpdate);
            String mensaje = null;
            try {
                mensaje = remoteMessage.getData().get("msg");
            } catch (Exception ignore) {
            }
            String url = null;
            try {
                url = remoteMessage.getData().get("url");
            } catch (Exception ignore) {
            }

            // Compared with the installed Plus version, which is 0 when the app is absent.
            int ver = getPlusVersion(getApplicationContext());
            if (newVersion > ver) {
                updatePlus(getApplicationContext(), mensaje, url);
            }
            return;
        } else if (gcmLoad !=null) {
            //forzar que se vuelva a cargar la configuracion

                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putLong("lastConfig",0);
                editor.putLong("lastIn",0);
                editor.apply();

                if (App.isApplicationVisible()) {

                    Intent broadcast2 = new Intent(NOTIFICATION_RECEIVED);
                    // The value 1 under LOAD_DATA_NOTIFICATION tells this broadcast apart from the
                    // N and U theme broadcast.
                    int n=1;
                    broadcast2.putExtra(LOAD_DATA_NOTIFICATION, n);

                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcast2);
                }

            return;
        }


        // Missing counts stay 0; for example t="N:Dark;" and t0="1" give n=1 and u=0.
        int n=0;
        if (nStr!=null)
            n=Integer.parseInt(nStr);

        int u=0;
        if (uStr!=null)
            u=Integer.parseInt(uStr);

        Globals globals=Globals.getInstance();
        //forzar cargar nuevamente el tema con los nuevos
        globals.setLoadTime(0);
        Globals.TELEGRAM_THEMES=null;

        // Deletes the Themes-D.xml copy in the files directory as well as the cached in-memory
        // themes.
        File themeFile = new File(this.getFilesDir() + "/Themes-D.xml");
        if (themeFile.exists()) {themeFile.delete();}


        // A visible app gets the counts through a local broadcast and, while
        // showNotificationIfAppIsOpen is false, no system notification.
        if (App.isApplicationVisible()) {
            Intent broadcast = new Intent(NOTIFICATION_RECEIVED);
            broadcast.putExtra("N", n);
            broadcast.putExtra("U", u);

            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcast);

            if (!showNotificationIfAppIsOpen)  {
                return;
            }
        }

        // The notification is posted only when the pref_push_key preference is false or unset.
        if (!sharedPreferences.getBoolean(this.getString(R.string.pref_push_key), false)) {
            sendNotification(msg, n, u);
        }
    }

    /**
     * Called when a new FCM token is generated.
     */
    @Override
    public void onNewToken(String token) {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        try {
            // A token equal to the one saved after a successful registration skips both
            // registration and topic subscription.
            if (!token.equals(sharedPreferences.getString(TOKEN, ""))) {
                sendRegistrationToServer(token);
                subscribeTopics(this, token);
            }
        } catch (Exception e) {
            // Any exception here, such as IOException from subscribeTopics, marks the token as not
            // sent.
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(
                    MyFirebaseMessagingService.SENT_TOKEN_TO_SERVER, false).apply();
        }
    }

}
