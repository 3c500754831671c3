/*
 * Sets up process-wide state when the application starts. That state is the static context and
 * main-thread handler, the ad SDK, the app-open ad manager, the notification channel, night mode
 * and the theme database. It also tracks whether any activity is visible or in the foreground by
 * counting lifecycle callbacks. A stored version code detects upgrades: on an upgrade the saved
 * config timestamps are reset and the push token is sent again. The many public static fields are
 * shared settings written elsewhere.
 */
package es.renlavik.telegram.themes;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.UiModeManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDex;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import es.renlavik.telegram.themes.firebase.FirebaseController;

import java.util.Arrays;
import java.util.List;

public class App extends Application implements Application.ActivityLifecycleCallbacks{
    /**
     * Assigned near the end of onCreate, so getInstance returns null before that point.
     */
    private static App mInstance;
    public static volatile Context applicationContext;
    public static volatile Handler applicationHandler;
    public static ThemeDatabaseHelper databaseHandler;
    public static volatile NetworkInfo currentNetworkInfo;
    public static final String TAG = "App";
    public static int versionCode, TEMP_VERSION, AD_BANNER_SIZE;
    public static long timeIn, timeOut, LAST_CONFIG;
    public static int Refresh, RefreshI, ACTION_K;
    public static boolean DEBUG_B, DEBUG_I, ACTION_I, LOAD_I;
    public static boolean SHOW_CHANNEL_INFO, SHOW_USER_INFO, SHOW_GDPR, OPEN_I;
    public static boolean LOAD_THEMES, SHOW_BACK_AD, SHOW_AD_IN_MAIN;
    public static boolean LOAD_THEMES_BACKUP, SHOW_AD_ONLY_FOREGROUND, COLLAPSIBLE_BANNER=true;
    public static boolean STARTAPP_ADS, SHOW_POPUP_MENU;
    public static String UPLOADER_BOT;
    /**
     * Order of the ad networks in the downloader's interstitial chain; 0 leaves a slot unused.
     */
    public static int settingA, settingB, settingC, settingI, settingJ, settingK, settingL, settingM, settingP, settingY, settingZ;
    /**
     * The four counters below only ever increase, each in its matching lifecycle callback;
     * visibility and foreground state come from comparing pairs of them.
     */
    private static int resumed;
    private static int paused;
    private static int started;
    private static int stopped;
    private static AppOpenManager appOpenManager;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs after super.attachBaseContext because MultiDex needs the base context that call
        // attaches.
        MultiDex.install(this);
    }
    @Override
    public void onCreate() {
        // Read before super.onCreate inside a try; if that yields null it is read again after
        // super.onCreate, so the handler below has a context.
        try {applicationContext = getApplicationContext();} catch (Throwable ignore) {}
        super.onCreate();
        if (applicationContext == null) {applicationContext = getApplicationContext();}
        applicationHandler = new Handler(applicationContext.getMainLooper());

        // The ads SDK is initialized on a separate thread, and its completion listener does
        // nothing.
        new Thread(new Runnable() {
            public void run() {
                // Initialize the Google Mobile Ads SDK
                MobileAds.initialize(App.this, new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(@NonNull InitializationStatus initializationStatus) {}
                });
            }
        }).start();

        // Marks the devices listed in Constants.GOOGLE_TEST_ID as test devices for every later ad
        // request.
        List<String> testDeviceIds = Arrays.asList(Constants.GOOGLE_TEST_ID);
        RequestConfiguration configuration =
                new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
        MobileAds.setRequestConfiguration(configuration);

        // The constructor registers the manager for activity callbacks and process lifecycle
        // events, so it starts tracking activities from here on.
        appOpenManager=new AppOpenManager(this);

        createNotificationChannel();

        // Enable vector drawable
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        registerActivityLifecycleCallbacks(this);

        UiModeManager uimode = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        int themeMode = ThemeHelper.getNightMode(this);

        // The same mode goes to the system UiModeManager and to AppCompat's default, so platform
        // and AppCompat views agree.
        uimode.setNightMode(themeMode);
        setNightMode(themeMode);

        databaseHandler=ThemeDatabaseHelper.getInstance(getApplicationContext());
        mInstance = this;

        // Stays -1 if the package lookup throws, and in that case no preferences are touched.
        versionCode=-1;
        try {
            versionCode=getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            final SharedPreferences firebaseVersionPreference = PreferenceManager.getDefaultSharedPreferences(
                    getApplicationContext());
            int oldVersionCode = firebaseVersionPreference.getInt("versionCode", -1);
            // On a first install the stored value is -1, so timestamps are reset but no token is
            // sent. On an upgrade from 5 to 6, oldVersionCode is 5 > -1, so a stored token is sent
            // again.
            if (versionCode!=oldVersionCode)
            {
                SharedPreferences.Editor editor = firebaseVersionPreference.edit();
                editor.putInt("versionCode", versionCode);
                editor.putLong("lastConfig",0);
                editor.putLong("lastIn",0);
                editor.apply();

                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
                String token = sp.getString("token", null);
                if (oldVersionCode>-1 && !TextUtils.isEmpty(token))
                {
                    Utility.sendRegistrationToServer(this, token);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
    public static synchronized App getInstance() {
        return mInstance;
    }
    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.channel_name);
            String description = getString(R.string.channel_name);
            // The channel id is fixed, and the description reuses the channel_name string.
            final NotificationChannel channel = new NotificationChannel("my_channel_01", name, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(description);
            // Posted through Utility.runOnUIThread, so the channel is created on the main thread
            // rather than synchronously here.
            Utility.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    NotificationManager notificationManager = getSystemService(NotificationManager.class);
                    notificationManager.createNotificationChannel(channel);
                }
            });
        }
    }

    /**
     * Analytics event: the category names the event, action and label go in its parameters.
     */
    public void trackEvent(String category, String action, String label) {
        Bundle params = new Bundle();
        params.putString("action", action);
        params.putString("label", label);
        // Spaces in the category become underscores before sending, so "Theme Download" is sent as
        // "Theme_Download".
        FirebaseController.getInstance().sendAnalytics(category.replace(' ', '_'), params);
    }

    public void trackException(Exception e) {
        Bundle params = new Bundle();
        params.putString("exception", e.toString());
        FirebaseController.getInstance().sendAnalytics("exception", params);
    }

    public static AppOpenManager getAppOpenManager() { return appOpenManager; }
    /**
     * True while more resumes than pauses have been counted. For example, after one resume and one
     * pause, 1 > 1 is false.
     */
    public static boolean isApplicationInForeground() { return resumed > paused;}
    public static boolean isApplicationVisible() {
        // Same comparison as above, using started and stopped counts instead.
        return started > stopped;
    }
    /**
     * Sets AppCompat's process-wide default night mode; activities created afterwards follow it.
     */
    public static void setNightMode(int theme){AppCompatDelegate.setDefaultNightMode(theme);}
    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        paused++;
    }
    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        resumed++;
    }
    @Override
    public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {}
    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {}
    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {}
    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        started++;
    }
    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        stopped++;
    }
}
