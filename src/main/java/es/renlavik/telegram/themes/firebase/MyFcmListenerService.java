/*
 * Handles incoming FCM data messages and sends each one down one of several paths based on which
 * keys it carries. A "t" key is either an app-update check ("UPDATE"), a test message that is
 * dropped ("TEST"), or theme text that is filtered for repeats through the "lastMsg" preference.
 * Without "t", the first present key among UPDATE, TEST, PLUSUPDATE and LOAD selects the action.
 * Theme notices use the counts in t0 and t1. They go out as a local "notificationReceived"
 * broadcast while the app is in the foreground, and otherwise as a system notification. Posting
 * that notification also resets the theme cache and the "menuSort" preference.
 */
package es.renlavik.telegram.themes.firebase;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import es.renlavik.telegram.themes.App;
import es.renlavik.telegram.themes.R;
import es.renlavik.telegram.themes.ThemeCache;
import es.renlavik.telegram.themes.ThemeColors;
import es.renlavik.telegram.themes.activities.SplashActivity;

public class MyFcmListenerService extends FirebaseMessagingService {

    /**
     * Read but never assigned in the shown code, so it is always true. It adds the extra tg=1 to
     * the tap intent and selects notification id 9002 instead of 9001.
     */
    private boolean tgIntentEnabled = true;
    /**
     * While false, a foreground broadcast ends handling, so no system notification is posted while
     * the app is visible.
     */
    private boolean stopAfterBroadcast = false;

    @Override
    public void onMessageReceived(RemoteMessage message) {

        // These defaults survive only when the data map is empty. A non-empty map that lacks a key
        // yields null from get(), which is why the later code checks each value for null.
        String threadId = null;

        String countNewThemes="0";
        String countUpdateThemes="0", countText="0", msg, url;

        String appUpdate=null, plusUpdate=null, reloadConfig=null, doNothing=null;

        if (message.getData().size() > 0) {
            threadId = message.getData().get("t");
            countNewThemes = message.getData().get("t0");
            countUpdateThemes = message.getData().get("t1");

            countText = message.getData().get("n");

            appUpdate = message.getData().get("UPDATE");
            doNothing = message.getData().get("TEST");
            plusUpdate = message.getData().get("PLUSUPDATE");
            reloadConfig = message.getData().get("LOAD");

        }

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

        // With a "t" key, only the value "UPDATE" and the theme-text case continue. "TEST" returns
        // at once, and "UPDATE" returns after its version check.
        if (threadId != null) {

            if (threadId.equals("UPDATE")) {

                if (countText != null) {
                    // parseInt throws NumberFormatException when "n" is not a decimal integer, and
                    // the exception leaves onMessageReceived.
                    int versionCode = Integer.parseInt(countText);
                    // Example: n="120" with installed versionCode 118 posts the update notice with
                    // default text and link. With n="118" or lower, nothing is shown.
                    if (versionCode > getAppVersionCode(getApplicationContext())) {
                        showUpdateNotification(getApplicationContext(),null, null);
                    }
                }
                return;

            } else if (!threadId.equals("TEST")) {

                //Skip duplicate messages
                    if (!threadId.equals(settings.getString("lastMsg",""))) {
                        // Only the most recent id is remembered. The sequence A,A shows A once,
                        // but A,B,A shows A twice.
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString("lastMsg", threadId);
                        editor.apply();
                    } else
                        return;

            } else return;
        } else {

            // Checked in the fixed order UPDATE, TEST, PLUSUPDATE, LOAD, and each branch returns.
            // If none is present, control falls through to the theme path with t0/t1 counts and
            // empty text.
            if (appUpdate != null) {

                int versionCode = Integer.parseInt(appUpdate);

                try {
                    msg = message.getData().get("msg");
                } catch (Exception e) { Log.e("MyFcmListenerService", e.toString()); msg=null;}

                try {
                    url = message.getData().get("url");
                } catch (Exception e) { Log.e("MyFcmListenerService", e.toString()); url=null;}

                // Compares against this app's own versionCode. getAppVersionCode throws rather
                // than returning a default.
                if (versionCode > getAppVersionCode(getApplicationContext())) {
                    showUpdateNotification(getApplicationContext(),msg, url);
                }
                return;

            } else if (doNothing != null) {
                App.getInstance().sendEvent("TG " + App.appTag, "TEST", MyFcmListenerService.class.getSimpleName());
                return;

            } else if (plusUpdate != null) {

                int versionCode = Integer.parseInt(plusUpdate);

                try {
                    msg = message.getData().get("msg");
                } catch (Exception e) { Log.e("MyFcmListenerService", e.toString()); msg=null;}

                try {
                    url = message.getData().get("url");
                } catch (Exception e) { Log.e("MyFcmListenerService", e.toString()); url=null;}

                // getPlusVersionCode returns 0 when that package is not installed, so any positive
                // sent code shows the notice.
                if (versionCode > getPlusVersionCode(getApplicationContext())) {
                    showPlusUpdateNotification(getApplicationContext(), msg, url);
                }
                return;

            } else if (reloadConfig != null) {
                // Reload config
                SharedPreferences.Editor editor = settings.edit();
                // Writes 0 to "lastConfig" for code that reads it elsewhere. In the foreground,
                // the broadcast below also carries loadDataNotification=1 to
                // "notificationReceived" receivers.
                editor.putLong("lastConfig", 0);
                editor.apply();
                if (App.isInForeground()) {
                    Intent intent = new Intent("notificationReceived");
                    intent.putExtra("loadDataNotification", 1); //Load data
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                }
                App.getInstance().sendEvent("TG " + App.appTag, "LOAD", MyFcmListenerService.class.getSimpleName());
                return;
            }

        }

        // An absent key gives 0, and t0="3" gives 3. A non-numeric value throws
        // NumberFormatException.
        int numNewThemes = countNewThemes != null ? Integer.parseInt(countNewThemes) : 0;
        int numUperThemes = countUpdateThemes != null ? Integer.parseInt(countUpdateThemes) : 0;

        // Receivers of "notificationReceived" get the counts as int extras N and U. Theme text is
        // not included.
        if (App.isInForeground()) {
            Intent intent = new Intent("notificationReceived");
            intent.putExtra("N", numNewThemes);
            intent.putExtra("U", numUperThemes);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

            //App in foreground: the broadcast is enough
            if (!stopAfterBroadcast)
                return;
        }

        // An unset preference counts as false, so notifications are on by default.
        boolean showNotifications = !settings.getBoolean(getString(R.string.DISABLE_TG_NOTIFICATIONS), false);

        // With no "t", the text is "", and showNotification then posts nothing if both counts are
        // 0.
        if (showNotifications)
            showNotification(threadId != null ? threadId : "", numNewThemes, numUperThemes);
    }

    /**
     * Posts nothing only when the text is empty and both counts are 0. Otherwise it builds the
     * notification, bumps the counter, logs an event, posts it, and then clears the theme cache.
     */
    private void showNotification(String msg, int countNew, int countUper) {

        if (!(msg.equals("") && countNew==0 && countUper==0))
        {

            Intent intent = new Intent(this, SplashActivity.class);

            if (tgIntentEnabled)
                intent.putExtra("tg", "1");

            // Request code 0 together with FLAG_ONE_SHOT means the tap intent can be sent only
            // once.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent, PendingIntent.FLAG_ONE_SHOT);

            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            String title = getString(R.string.app_name);

            // The content text starts as the raw message and is replaced further down whenever
            // either count is positive.
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                    .setContentTitle(title)
                    .setChannelId("my_channel_01")
                    .setContentText(msg)
                    .setSmallIcon(getNotificationIcon());

            // Priority and category are set only on API levels 16 and 21 and up, where those
            // builder fields take effect.
            if (Build.VERSION.SDK_INT >= 16)
                mBuilder.setPriority(Notification.PRIORITY_MAX);

            if (Build.VERSION.SDK_INT >= 21)
                mBuilder.setCategory(Notification.CATEGORY_MESSAGE);

            mBuilder.setContentIntent(pendingIntent);

            if (Build.VERSION.SDK_INT >= 21)
                mBuilder.setColor(ThemeColors.getPrimaryColor());

            int defaults = 0;

            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            // The ringtone preference holds a URI string, and the default notification sound is
            // used when it is unset.
            mBuilder.setSound(Uri.parse(settings.getString(getString(R.string.NOTIFICATION_TG_RINGTONE), Settings.System.DEFAULT_NOTIFICATION_URI.toString())));
            // Vibration and lights are opt-in, each defaulting to false. Sound is set separately
            // above, so the defaults mask holds only these two bits.
            if (settings.getBoolean(getString(R.string.NOTIFICATION_TG_VIBRATE), false))
                defaults |= Notification.DEFAULT_VIBRATE;
            if (settings.getBoolean(getString(R.string.NOTIFICATION_TG_LIGHT), false))
                defaults |= Notification.DEFAULT_LIGHTS;
            mBuilder.setDefaults(defaults);

            // A count of exactly 1 picks the singular resource. Every other count, 0 included,
            // uses the plural one, with the number passed as a string format argument.
            String themes_set = ""+countNew;
            String themes_updated = ""+countUper;

            String newMsg = countNew==1 ? getString(R.string.OneNewTheme, themes_set) :
                    getString(R.string.NewThemes, themes_set);

            String updateMsg = countUper==1 ? getString(R.string.OneUpdatedTheme, themes_updated) :
                    getString(R.string.UpdatedThemes, themes_updated);

            String [] themeMsgs = null;

            if (countNew>0 || countUper>0) {

                // Entries are separated by ';' and start with a two-character tag that
                // substring(2) removes. The tag is matched anywhere in the entry by contains().
                // Example: "N:Dark;U:Blue" gives themeMsgs ["Dark","Blue"], newList
                // "<newMsg>:\nDark" and updateList "<updateMsg>:\nBlue". An entry with neither tag
                // is stripped but added to neither list.
                if (msg.contains(";")) {

                    String newList = newMsg + ":\n";
                    String updateList = updateMsg + ":\n";
                    themeMsgs = msg.split(";");

                    for (int i = 0; i < themeMsgs.length; i++) {
                        String entry = themeMsgs[i];
                        themeMsgs[i] = entry.substring(2, entry.length());

                        if (entry.contains("N:"))
                            newList += themeMsgs[i] + "\n";
                        else if (entry.contains("U:"))
                            updateList += themeMsgs[i] + "\n";
                    }

                    // Drops the final newline. A list that got no entries keeps only "<header>:".
                    newList = newList.substring(0,newList.length()-1);
                    updateList = updateList.substring(0,updateList.length()-1);

                    // The expanded style is used only with two or more entries. "N:Dark;" splits
                    // to a single entry and stays collapsed.
                    if (themeMsgs.length>1) {

                        try {

                            NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();

                            bigStyle.setBigContentTitle(title);

                            String txt_msg = newList + "\n" + updateList;
                            String smry_msg = newMsg + " " + updateMsg;

                            // When one count is 0, only the other list and summary are shown. The
                            // outer check means both cannot be 0 here.
                            if (countNew==0) {
                                txt_msg = updateList;
                                smry_msg = updateMsg;
                            }

                            if (countUper==0) {
                                txt_msg = newList;
                                smry_msg = newMsg;
                            }

                            bigStyle.bigText(txt_msg);

                            bigStyle.setSummaryText(smry_msg);

                            mBuilder.setStyle(bigStyle);
                        }
                        catch (Exception ex) {
                            Log.e("GcmIntentService", ""+ex.getMessage());
                        }
                    }

                }

                // A single kind with a count of 1 appends the first parsed entry. For example,
                // countNew=1 with msg "N:Dark;" gives "<OneNewTheme>: Dark". When both kinds are
                // present, the two summaries are joined.
                if (countNew>0 && countUper==0) {
                    if (countNew==1 && themeMsgs!=null)
                        mBuilder.setContentText(newMsg + ": " + themeMsgs[0]);
                    else mBuilder.setContentText(newMsg);
                }

                if (countUper>0 && countNew==0) {
                    if (countUper==1 && themeMsgs!=null)
                        mBuilder.setContentText(updateMsg + ": " + themeMsgs[0]);
                    else mBuilder.setContentText(updateMsg);
                }

                if (countNew>0 && countUper>0) {
                    mBuilder.setContentText(newMsg + " "  + updateMsg);
                }

            }

            // Counts notifications in the separate "UserDetails" preferences file.
            incrementNotificationCounter();

            mBuilder.setAutoCancel(true);

            App.getInstance().sendEvent("TG " + App.appTag, "FcmNotification", countNew+" "+countUper+" "+msg);

            // The fixed id means each theme notice replaces the previous one. Update notices use
            // ids 1 and 2, so they never collide with it.
            mNotificationManager.notify(tgIntentEnabled ? 9002 : 9001 /* ID of notification */, mBuilder.build());

            //Clear cache
            ThemeCache.getInstance().setLastUpdate(0L);
            ThemeCache.themes = null;

            SharedPreferences settSort = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = settSort.edit();
            editor.putInt("menuSort", 0);
            editor.apply();

        }

    }

    /**
     * Uses the dedicated notification drawable on Lollipop (API 21) and later, and the launcher
     * icon on earlier versions.
     */
    private int getNotificationIcon() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.drawable.notification : R.drawable.ic_launcher;
    }

    //Increments a counter each time a notification is shown
    private void incrementNotificationCounter() {

        SharedPreferences sharedpreferences = getSharedPreferences("UserDetails", Context.MODE_PRIVATE);

        int counter = sharedpreferences.getInt("nCounter", 0);

        counter++;

        SharedPreferences.Editor editor = sharedpreferences.edit();

        editor.putInt("nCounter", counter);

        // commit() writes synchronously, unlike the apply() calls used elsewhere in this file.
        editor.commit();
    }


    /**
     * A null url becomes the store listing for this package with ".beta" removed, so "x.y.beta"
     * links to "x.y". A null text uses the AppUpdate string. Any exception is logged and
     * swallowed.
     */
    private void showUpdateNotification(Context context, String texto, String url) {

        try
        {

            if (url==null) {
                url = "https://play.google.com/store/apps/details?id=" +
                        context.getPackageName().replace(".beta", "");
            }

            if (texto==null)
                texto = context.getString(R.string.AppUpdate);

            App.getInstance().sendEvent("TG " + App.appTag, "FCM Update", url);

            // FLAG_CANCEL_CURRENT replaces any earlier pending intent, so the tap opens the latest
            // url with ACTION_VIEW.
            PendingIntent contentIntent = PendingIntent.getActivity(context,
                    0, new Intent(android.content.Intent.ACTION_VIEW,
                            Uri.parse(url)), PendingIntent.FLAG_CANCEL_CURRENT);

            String title = context.getString(R.string.app_name);

            Notification notif = new NotificationCompat.Builder(context)
                    .setContentTitle(title)
                    .setContentText(texto)
                    .setChannelId("my_channel_01")
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(contentIntent)
                    .setDefaults(Notification.DEFAULT_SOUND)
                    .setAutoCancel(true)
                    .setSmallIcon(getNotificationIcon())
                    .build();

            NotificationManager mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            mNotificationManager.notify(1, notif);
        }
        catch (Exception ex) {
            Log.e("MyFcmListenerService", ex.toString());
        }

    }

    /**
     * NameNotFoundException for the app's own package is rethrown as a RuntimeException, which
     * ends the message handling.
     */
    private static int getAppVersionCode(Context context) {
        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pinfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Returns 0 when the queried package is absent, and logs the exception.
     */
    private static int getPlusVersionCode(Context context) {

        int version = 0;

        try {

            PackageInfo pinfo = context.getPackageManager().getPackageInfo("org.telegram.plus", 0);
            version = pinfo.versionCode;

        } catch (PackageManager.NameNotFoundException e) {
            Log.e("MyFcmListenerService", "Could not get package name: " + e);
        }

        return version;
    }

    /**
     * Mirrors showUpdateNotification but for the package queried by getPlusVersionCode. It uses
     * the PlusUpdate default text, the system info icon and id 2, and sends no analytics event.
     */
    private void showPlusUpdateNotification(Context context, String texto, String url) {

        try
        {
            if (url==null)
                url = "https://play.google.com/store/apps/details?id=org.telegram.plus";

            if (texto==null)
                texto = context.getString(R.string.PlusUpdate);

            PendingIntent contentIntent = PendingIntent.getActivity(context,
                    0, new Intent(android.content.Intent.ACTION_VIEW,
                            Uri.parse(url)), PendingIntent.FLAG_CANCEL_CURRENT);

            String title = context.getString(R.string.app_name);

            Notification notif = new NotificationCompat.Builder(context)
                    .setContentTitle(title)
                    .setContentText(texto)
                    .setChannelId("my_channel_01")
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(contentIntent)
                    .setDefaults(Notification.DEFAULT_SOUND)
                    .setAutoCancel(true)
                    .setSmallIcon(android.R.drawable.ic_dialog_info)
                    .build();

            NotificationManager mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            mNotificationManager.notify(2, notif);
        }
        catch (Exception ex) {
            Log.e("MyFcmListenerService", ex.toString());
        }

    }
}
