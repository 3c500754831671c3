/*
 * Runs the launch screen. It refreshes remote configuration from Firebase Realtime Database into
 * shared preferences and App statics, decides whether an interstitial ad is due, and loads the
 * theme XML while that ad loads. Theme loading reports back through asyncComplete and
 * asyncIncomplete. Failures walk a chain of backup URLs, then Firebase Storage, and end in an
 * on-screen error after which the activity finishes. The ad callbacks and load callbacks share
 * flags (loadedMain, asyncComplete, asyncIncomplete, needToShowInterstitial, adShown), so that an
 * ad dismissal, an ad failure, a fallback timer or a finished load can each open MainActivity, and
 * loadMain's guard limits that to once.
 */
package es.renlavik.telegram.themes.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import es.renlavik.telegram.themes.App;
import es.renlavik.telegram.themes.Constants;
import es.renlavik.telegram.themes.Globals;
import es.renlavik.telegram.themes.InterstitialAdManager;
import es.renlavik.telegram.themes.R;
import es.renlavik.telegram.themes.ThemeHelper;
import es.renlavik.telegram.themes.firebase.FirebaseController;
import es.renlavik.telegram.themes.interfaces.AsyncLoadDelegate;
import es.renlavik.telegram.themes.interfaces.InterstitialAdManagerDelegate;
import es.renlavik.telegram.themes.tasks.FirebaseStorageTask;
import es.renlavik.telegram.themes.tasks.LoadTelegramXmlAsync;

import java.io.File;


/**
 * LoadTelegramXmlAsync and FirebaseStorageTask both receive this activity, so their results and
 * progress text arrive in the delegate methods near the end of the class.
 */
public class SplashActivity extends AppCompatActivity implements AsyncLoadDelegate {

    private static String TAG = "SplashActivity";
    public static final boolean forceGoogleAdFailedToLoad = false;
    private static final boolean forceJSON = false;

    /**
     * Holds the address last tried; loadTelegramAsyncTask overwrites it on every attempt and
     * asyncIncomplete compares it with URL_BACKUP_D to choose the next fallback. Being static, it
     * keeps that address across launches within the same process.
     */
    private static String URL = Constants.PATHS.TELEGRAM_PATH_THEMES_D;
    private static String URL_BACKUP_D = Constants.PATHS.TELEGRAM_PATH_THEMES_D_BACKUP;
    private static String URL_BACKUP = Constants.PATHS.TELEGRAM_PATH_THEMES;
    /**
     * When true, every load goes to Firebase Storage, and loadThemesFromFireStorage picks the
     * not-secure server path.
     */
    public static boolean FORCE_FIREBASE = false;
    /**
     * When true, checkIfShowInterstitial requests an ad regardless of elapsed time, and
     * showInterstitialAd skips the real show and goes to processFailedToShow, which clears the
     * flag again.
     */
    public static boolean forceGoogleAdFailedToShow = false;

    private ImageView logoIv;
    private TextView titleTv;
    private TextView dataTv;
    private Bundle analyticsBundle = new Bundle();


    private AlphaAnimation fadeIn;
    /**
     * Ad unit identifier handed unchanged to InterstitialAdManager.
     */
    private String G_AD_UNIT_ID = "AlEXnoQ";
    /**
     * Test switch that requests an interstitial regardless of when one was last shown.
     */
    private boolean TEST_LOAD_INTERSTITIAL = false;

    /**
     * Set once in loadMain; every path that could open MainActivity checks it first.
     */
    private boolean loadedMain;
    /**
     * Holds the fallback timer so onDestroy can cancel it; loadMain clears the reference.
     */
    private Handler iHandler;

    private boolean forceMainLoad = false;
    /**
     * Ad failures counted by onGoogleAdFailed; once it exceeds 4, the next loadNextInterstitial
     * call resets it to 0 and requests nothing.
     */
    private int errors;
    /**
     * Created in onCreate on the UI thread, so text updates posted through it run there even when
     * a background task calls them.
     */
    private Handler mHandler;
    /**
     * Test switch: loadTelegramThemes runs forceServerErrorList instead of a real download, using
     * serverErrorNumber to pick the simulated exception and serverErrorDelay as the wait in
     * milliseconds.
     */
    private boolean forceServerError = false;
    private int serverErrorNumber = -1;
    private long serverErrorDelay = 1000;
    /**
     * True after a successful theme load; onGoogleAdFailed then opens the main screen itself.
     */
    private boolean asyncComplete;
    int asyncErrors = 0;
    /**
     * Allows exactly one retry after a SocketException before error 4 is shown.
     */
    int notSecureError = 0;
    /**
     * True from a failed theme load until asyncComplete or a Firebase Storage attempt resets it;
     * ad callbacks use it to show the pending error rather than open the main screen.
     */
    private boolean asyncIncomplete;

    /**
     * Firebase Storage attempts so far; showServerError only falls back to storage while this is
     * below 2.
     */
    private int firebaseCount;
    /**
     * Error code saved while an interstitial covers the screen, replayed by onAdDismissed.
     */
    private int fromError = -1;
    /**
     * Set when an ad is due; asyncComplete then waits for the ad instead of opening the main
     * screen, and ad load or show failures clear it.
     */
    private boolean needToShowInterstitial = false;
    /**
     * Set when an ad appears; stops the fallback timer from opening the main screen and stops
     * showServerError from waiting for another ad.
     */
    private boolean adShown = false;
    /**
     * 600000 ms, i.e. ten minutes, within which themes already in memory are reused without
     * downloading.
     */
    private static final int REFRESH_TIME = 600000;
    private long time;
    private boolean timerRunning;
    /**
     * Set by processFailedToShow; switches showInterstitialAd to the thread path and keeps a
     * second NO_FILL failure from retrying again.
     */
    boolean showUsingThread = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // One alpha animation from 0 to 1 drives both the logo and the title.
        fadeIn = new AlphaAnimation(0,1);

        EdgeToEdge.enable(this);
        logD("onCreate");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lays content out behind the status bar, which the transparent colour then reveals.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

        // Colours must be loaded before the primary colour is read and before the layout inflates.
        ThemeHelper.loadColors(this);
        getWindow().getDecorView().setBackgroundColor(ThemeHelper.getPrimaryColor());
        setContentView(R.layout.activity_splash);

        logoIv = findViewById(R.id.logoiv);
        titleTv = findViewById(R.id.titleTV);
        dataTv = findViewById(R.id.tv_data_download);

        ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) dataTv.getLayoutParams();
        // Captured once so each insets pass adds the bar height to the original margin rather than
        // to an already enlarged one; with a 24 px margin and a 48 px navigation bar the result
        // stays 72 on every pass.
        final int bottomMargin = margin.bottomMargin;

        // Keep the data text above the system bars
        ViewCompat.setOnApplyWindowInsetsListener(dataTv, new OnApplyWindowInsetsListener() {
            @NonNull
            @Override
            public WindowInsetsCompat onApplyWindowInsets(@NonNull View v, @NonNull WindowInsetsCompat insets) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                params.bottomMargin = bottomMargin + insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom;
                v.requestLayout();
                return insets;
            }
        });

        logoIv.startAnimation(fadeIn);
        titleTv.startAnimation(fadeIn);
        fadeIn.setDuration(1200);
        fadeIn.setFillAfter(true);

        // Bound to the main looper because onCreate runs on the UI thread.
        mHandler = new Handler();

        Globals.SHOW_TELEGRAM_THEMES = true;
        // Starts the chain: configuration, then ad decision, then theme loading.
        setADS();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the pending fallback so it cannot start MainActivity after this activity is
        // destroyed; once loadMain has nulled the reference, a queued timer instead returns
        // because loadedMain is true.
        if (iHandler != null) {
            iHandler.removeCallbacksAndMessages(null);
            iHandler = null;
        }
    }

    //LOAD & CHECK ADS

    private void setADS() {
        logD("setADS");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        long now = System.currentTimeMillis();
        // lastConfig is written by saveDatabaseLocally; 0 means configuration was never stored,
        // which always triggers a fetch.
        long lastConfig = prefs.getLong("lastConfig", 0);
        int refresh = prefs.getInt("R", 360);
        // R is in hours, defaulting to 360, and zero or negative becomes 48. With R = 360 the
        // window is 360 × 3,600,000 = 1,296,000,000 ms, about 15 days, so a configuration fetched
        // 10 days ago is kept. HOUR_IN_MILLIS is a long, so the product does not overflow int.
        if (lastConfig != 0 && (now - lastConfig) <= ((refresh <= 0 ? 48 : refresh) * DateUtils.HOUR_IN_MILLIS)) {
            checkIfShowInterstitial();
            return;
        }
        // Stale or missing configuration: fetch the "newconfig" node; success and failure both end
        // in checkIfShowInterstitial.
        readDatabaseConfig("newconfig");
    }

    private void readDatabaseConfig(String configName) {
        logD("readDatabaseConfig " + configName);
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference reference = database.getReference("data").child("config").child(configName);
        reference.get().addOnCompleteListener(new OnCompleteListener<DataSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DataSnapshot> task) {
                // A failed read or an empty node continues with whatever values are already stored
                // in preferences.
                if (!task.isSuccessful() || task.getResult().getValue() == null) {
                    checkIfShowInterstitial();
                    return;
                }

                logD("database config:" + task.getResult().toString());

                int tempVersion = getDatabaseInt(task.getResult(),"TEMP_VERSION");
                logD("temp_version:" + tempVersion + " " + getAppVersionCode());

                // When TEMP_VERSION equals the installed version code, newconfig is discarded and
                // the "default" node is read instead; e.g. TEMP_VERSION 42 with versionCode 42. A
                // missing TEMP_VERSION reads as 0, which differs from any positive version code,
                // so the values are saved.
                if (tempVersion == getAppVersionCode())
                {
                    readDatabaseConfig("default");
                 return;
                }

                saveDatabaseLocally(task.getResult());
            }
        });

    }

    private void showInterstitials() {
        logD("showInterstitials loadedMain:" + loadedMain);
        // Always begins with x = 0; loadNextInterstitial only logs that argument.
        loadNextInterstitial(0);
    }

    private void loadNextInterstitial(int x) {

        if (errors > 4) {
            logD("loadNextInterstitial errors " + errors);
            errors = 0;
            return;
        }
        logD("loadNextInterstitial x: " + x);

        // Re-read from preferences because saveDatabaseLocally may not have run during this
        // launch.
        App.SHOW_AD_IN_MAIN = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("SHOW_AD_IN_MAIN",false);
        App.SHOW_AD_ONLY_FOREGROUND = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("SHOW_AD_ONLY_FOREGROUND",false);

            // The manager instance is not kept; its callbacks act only on this activity's fields.
            new InterstitialAdManager(this, G_AD_UNIT_ID, new InterstitialAdManagerDelegate() {


                @Override
                public void onAdShowed() {
                    logD("onAdShowed");
                    adShown = true;
                }

                @Override
                public void onAdDismissed() {
                    logD("onAdDismissed loadedMain " + loadedMain + " asyncIncomplete " + asyncIncomplete);
                    // After dismissal a pending load error is shown now; otherwise the main screen
                    // opens, even if the theme load has not finished yet.
                    if (loadedMain || asyncIncomplete)
                    {
                        if (asyncIncomplete) showServerError(fromError);
                        return;
                    }
                    loadMain();
                }

                @Override
                public void onAdLoaded() {
                    logD("onAdLoaded loadedMain " + loadedMain + " asyncIncomplete " + asyncIncomplete + " SHOW_AD_IN_MAIN " + App.SHOW_AD_IN_MAIN);

                    // With SHOW_AD_IN_MAIN off, the ad is shown here as soon as it loads, whatever
                    // the load state.
                    if (!App.SHOW_AD_IN_MAIN) {
                        showInterstitialAd();
                        return;
                    }
                    // With SHOW_AD_IN_MAIN on, the ad is shown here only when the load has failed,
                    // so the error follows its dismissal; otherwise the main screen opens directly
                    // without showing the ad here.
                    if (loadedMain || asyncIncomplete)
                    {
                        if (asyncIncomplete) showInterstitialAd();
                        return;
                    }
                    loadMain();
                }

                @Override
                public void onAdFailedToShow(int errorCode, String errorMsg) {
                    // A first NO_FILL show failure retries through the thread path; once
                    // showUsingThread is set, the same failure falls through to the general
                    // failure handling.
                    if (errorCode == com.google.android.gms.ads.AdRequest.ERROR_CODE_NO_FILL && showUsingThread == false)
                    {
                        processFailedToShow();
                        return;
                    }
                    // Clearing the flag lets a later asyncComplete open the main screen directly
                    // instead of waiting for the 5 second timer.
                    needToShowInterstitial = false;
                    onGoogleAdFailed("SplashOnAdFailedToShow",errorMsg, true);
                }

                @Override
                public void onAdFailedToLoad(String errorMsg, boolean googleError)
                {
                    logD("onAdFailedToLoad errorMsg " + errorMsg + " google " + googleError + " needToShowInterstitial " + needToShowInterstitial);
                    needToShowInterstitial = false;
                    onGoogleAdFailed("SplashOnAdFailedToLoad",errorMsg, googleError);
                }
            });
    }

    private void onGoogleAdFailed(String eventName, String errorMsg, boolean google) {
        Bundle bundle = new Bundle();
        bundle.putString("errorMsg", " " + errorMsg);
        // Records the failure count before this failure is added.
        bundle.putInt("errors", errors);
        bundle.putBoolean("forceMainLoad", forceMainLoad);
        FirebaseController.getInstance().sendAnalytics(eventName, bundle);
        adShown = false;
        errors++;
        logD("onGoogleAdFailed " + errorMsg + " errors " + errors + " asyncComplete " + asyncComplete + " asyncIncomplete " + asyncIncomplete + " google " + google);

        // If themes already loaded, asyncComplete is waiting on the ad and only the timer remains,
        // so open the main screen now; otherwise the callers have cleared needToShowInterstitial
        // and asyncComplete will open it.
        if (asyncComplete) loadMain();
    }



    private void runTimerIfInterstitialFails(int delay) {
        timerRunning = true;
        iHandler = new Handler();
        iHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                logD("runTimerIfInterstitialFails adShown " + adShown + " loadedMain " + loadedMain + " errors " + errors);
                // An ad on screen hands control to onAdDismissed, so the timer does nothing.
                if (adShown || loadedMain) return;
                loadMain();
            }
        }, delay);
    }

    private void showServerError(int error) {

        logD("showServerError " + error + " firebaseCount " + firebaseCount + " adShown " + adShown);
        // Codes 1 to 3 go straight to the message; 0, -1 and 4 upward retry through Firebase
        // Storage while firebaseCount < 2. A repeated code 0 thus tries storage with count 0 and
        // then 1, and shows the message on the third failure.
        if (firebaseCount < 2 && (error <= 0 || error >= 4))
        {
            loadThemesFromFireStorage();
            return;
        }

        // The error waits for an interstitial only when one is loaded to be shown.
        if (adShown == false && !InterstitialAdManager.isInterstitialNull()) {
            // Saved so onAdDismissed can replay this error; adShown is then true, so the replay
            // reaches the message.
            fromError = error;
            showInterstitialAd();
            return;
        }

        View view = findViewById(android.R.id.content);

        String text = "Failed to connect. Please check your internet connection";

        // Codes 0 and 3 keep the default text; -1 and any unlisted code get the generic "Error
        // loading data" text.
        if (error == 1) {
            text = "Failed to connect";
        } else if (error == 2) {
            text = "Too many attempts";
        } else if (error == 4) {
            text = "Connection refused by server. Please try again\n(SocketException: Connection reset by peer)";
        } else if (error == 5) {
            text = "Failed to connect. Please try again later\nConnection Timeout";
        } else if (error == 6) {
            text = "Failed to connect. Please try again later\nRead Timeout";
        } else if (error == 7) {
            text = "Failed to connect. Please try again later\nUnable to resolve host themes-server.example";
        } else if (error != 0 && error != 3) {
            text = "Error loading data\nPlease try again later";
        }

        // The shared bundle still carries keys added by earlier asyncComplete or asyncIncomplete
        // calls.
        analyticsBundle.putString("error", error + " " + text);
        analyticsBundle.putString("url", URL);
        analyticsBundle.putString("firebaseCount", "" + firebaseCount);
        analyticsBundle.putString("errors", "" + errors);

        FirebaseController.getInstance().sendAnalytics("serverError", analyticsBundle);

        // Without the content view there is nothing to anchor a Snackbar, so a Toast is used.
        if (view != null) {
            Snackbar snackbar = Snackbar.make(view, text, Snackbar.LENGTH_LONG);
            snackbar.setAction("Action", null);
            View snackbarView = snackbar.getView();
            snackbarView.setBackgroundColor(ThemeHelper.getPrimaryDarkColor());
            TextView textView = (TextView) snackbarView.findViewById(com.google.android.material.R.id.snackbar_text);
            if (textView != null)
            {
                textView.setGravity(Gravity.CENTER);
                textView.setTextSize(16);
            }
            snackbar.show();
        } else {
            Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
        }
        // The activity finishes two seconds later so the message can be seen; MainActivity is not
        // opened on this path.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 2000);
    }

    private void forceServerErrorList() {
        String errorLink = Globals.FULL_SERVER_URL;
        logD("forceServerErrorList serverErrorNumber " + serverErrorNumber + " fromError " + fromError + " serverErrorDelay " + serverErrorDelay);
        // Test path that also requests an ad, as though one were due.
        needToShowInterstitial = true;
        showInterstitials();
        // A count of 3 disables the Firebase Storage fallback in showServerError, so the simulated
        // code reaches the message.
        firebaseCount = 3;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                // Each number maps to the exception text asyncIncomplete matches on; -1 becomes
                // null (generic error) and unlisted numbers keep "ConnectException".
                String en = "ConnectException";
                if (serverErrorNumber == 0) {
                    en = "ConnectException";
                } else if (serverErrorNumber == 1) {
                    en = "IOException";
                } else if (serverErrorNumber == 2) {
                    en = "STOP";
                } else if (serverErrorNumber == 3) {
                    en = "InputStreamReader";
                } else if (serverErrorNumber == 4) {
                    en = "SocketException";
                    // Marks the single SocketException retry as used, so the simulation lands on
                    // error 4.
                    notSecureError = 1;
                } else if (serverErrorNumber == 5) {
                    en = "SocketTimeoutException: failed to connect";
                } else if (serverErrorNumber == 6) {
                    en = "SocketTimeoutException: timeout";
                } else if (serverErrorNumber == -1) {
                    en = null;
                } else if (serverErrorNumber == 7) {
                    en = "FileNotFoundException";
                } else if (serverErrorNumber == 8) {
                    en = "UnknownHostException";
                }
                asyncIncomplete(en,errorLink);
            }
        }, serverErrorDelay);
    }

    public void isPlusAvailable()
    {
        PackageManager pm = getPackageManager();
        boolean isInstalled =false;
        try {

            // A non-null launch intent means the package is installed with a launchable activity;
            // any exception leaves the result false.
            isInstalled = pm.getLaunchIntentForPackage("org.telegram.plus")!=null;

        }
        catch(Exception e)
        {
        }
        // Stored under a string-resource key and refreshed on every theme load attempt.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(getString(R.string.preference_telegramplus),isInstalled).apply();
    }



    private void checkIfShowInterstitial() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // LOAD_I defaults to true, so ads are considered until configuration turns them off.
        boolean loadI = prefs.getBoolean("LOAD_I",true);
        logD("checkIfShowInterstitial loadI:" + loadI);

        if (loadI) {
            long lastIn = prefs.getLong("lastIn",0);
            // RI is the minimum gap in hours between interstitials, default 2; zero or negative
            // becomes 6.
            int i = prefs.getInt("RI",2);
            long now = System.currentTimeMillis();

            if (i <= 0) i = 6;
            logD("checkIfShowInterstitial lastIn " + lastIn + " i " + i);
            // lastIn is written by loadMain. With RI = 2 the gap is 7,200,000 ms, so a last visit
            // three hours ago (10,800,000 ms) makes an ad due. Since && binds tighter than ||, the
            // two test flags request an ad regardless of time.
            if ((lastIn == 0 || (now - lastIn) > (i*DateUtils.HOUR_IN_MILLIS)) && loadI || TEST_LOAD_INTERSTITIAL || forceGoogleAdFailedToShow)
            {
                needToShowInterstitial = true;
                showInterstitials();
            }
        }

        // Theme loading runs whether or not an ad was requested, in parallel with it.
        loadTelegramThemes();
    }

    private void loadTelegramThemes()
    {
        time = System.currentTimeMillis();
        if (forceServerError) {
            forceServerErrorList();
            return;
        }

        File f = new File(getFilesDir() + "/Themes-D.xml");
        logD("loadTelegramThemes " + f.getAbsoluteFile() + " " + f.exists());
        // Without Themes-D.xml in the app files directory, the first attempt uses the backup D
        // address.
        if (!f.exists()) URL = URL_BACKUP_D;

        SharedPreferences prfs = PreferenceManager.getDefaultSharedPreferences(this);
        // LOAD_THEMES selects Firebase Storage as the first source; LOAD_THEMES_BACKUP does the
        // same for the retries in asyncIncomplete.
        App.LOAD_THEMES = prfs.getBoolean("LOAD_THEMES",false);
        App.LOAD_THEMES_BACKUP = prfs.getBoolean("LOAD_THEMES_BACKUP",false);

        if (Globals.TELEGRAM_THEMES != null && Globals.TELEGRAM_THEMES.size() > 0) {
            long time = Globals.getInstance().getLoadTime();
            long diff = System.currentTimeMillis() - time;

            // Themes in memory are reused when loaded within ten minutes; loaded 240,000 ms ago is
            // under 600,000, so the main screen opens at once.
            if (diff > REFRESH_TIME) {
                loadTelegramAsyncTask(URL,App.LOAD_THEMES);
                return;
            }

            loadMain();
            return;
        }

        loadTelegramAsyncTask(URL,App.LOAD_THEMES);
    }

    private void loadTelegramAsyncTask(String url)
    {
        // Passes false, so the direct download runs unless FORCE_FIREBASE is set.
        loadTelegramAsyncTask(url,false);
    }

    private void loadTelegramAsyncTask(String url, boolean fromFirebase) {
        logD("loadTelegramAsyncTask "+ url + " fromFirebase " + fromFirebase);
        // Recorded before starting so asyncIncomplete and loadThemesFromFireStorage see the
        // address just tried.
        URL = url;
        if (fromFirebase || FORCE_FIREBASE) {
            loadThemesFromFireStorage();
        } else {
            // The thread-pool executor keeps this task from queueing behind other AsyncTasks on
            // the default serial executor.
            new LoadTelegramXmlAsync(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        }

        isPlusAvailable();
    }

    private void loadThemesFromFireStorage() {
        logD("loadThemesFromFireStorage");
        // Reset so that ad callbacks do not treat this storage attempt as a failed load.
        asyncIncomplete = false;
        // Records the last direct URL; forceServerErrorList reads it back as the simulated host.
        Globals.FULL_SERVER_URL = URL;

        // A plain http address, or forced Firebase, selects the not-secure server path.
        if (!URL.contains("http://") && FORCE_FIREBASE == false)
            Globals.SERVER = Constants.PATHS.TELEGRAM_PATH;
        else Globals.SERVER = Constants.PATHS.TELEGRAM_PATH_NOT_SECURE;

        FirebaseStorageTask firebaseStorageTask = new FirebaseStorageTask(this, "/backups/Themes-D.xml");
        firebaseStorageTask.start();
        // Counted per attempt; showServerError stops using storage once this reaches 2.
        firebaseCount++;
    }

    //DATABASE

    private void saveDatabaseLocally(DataSnapshot dataSnapshot) {
        logD("saveDatabaseLocally");
        SharedPreferences prfs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = prfs.edit();
        // Each key goes into its static and the editor in turn. An exception stops the remaining
        // keys, but apply below still saves those already put; failing at UPLOADER_BOT saves only
        // TEMP_VERSION, and since lastConfig is then unwritten the next launch fetches again.
        try {

            App.TEMP_VERSION = getDatabaseInt(dataSnapshot,"TEMP_VERSION");
            editor.putInt("TEMP_VERSION", App.TEMP_VERSION);
            App.UPLOADER_BOT = getDatabaseString(dataSnapshot, "UPLOADER_BOT");
            editor.putString("UPLOADER_BOT", App.UPLOADER_BOT);
            App.SHOW_USER_INFO = getDatabaseBoolean(dataSnapshot, "SHOW_USER_INFO");
            editor.putBoolean("SHOW_USER_INFO", App.SHOW_USER_INFO);
            App.SHOW_CHANNEL_INFO = getDatabaseBoolean(dataSnapshot, "SHOW_CHANNEL_INFO");
            editor.putBoolean("SHOW_CHANNEL_INFO", App.SHOW_CHANNEL_INFO);
            App.SHOW_POPUP_MENU = getDatabaseBoolean(dataSnapshot,"SHOW_POPUP_MENU");
            editor.putBoolean("SHOW_POPUP_MENU", App.SHOW_POPUP_MENU);
            App.SHOW_GDPR = getDatabaseBoolean(dataSnapshot,"SHOW_GDPR");
            editor.putBoolean("SHOW_GDPR", App.SHOW_GDPR);
            // This timestamp is what setADS compares against the R window.
            App.LAST_CONFIG = System.currentTimeMillis();
            editor.putLong("lastConfig", App.LAST_CONFIG);

            // A missing R or RI reads as 0, which setADS and checkIfShowInterstitial turn into 48
            // and 6 hours.
            App.Refresh = getDatabaseInt(dataSnapshot,"R");
            editor.putInt("R", App.Refresh);
            App.RefreshI = getDatabaseInt(dataSnapshot,"RI");
            editor.putInt("RI", App.RefreshI);
            App.OPEN_I = getDatabaseBoolean(dataSnapshot,"OPEN_I");
            editor.putBoolean("OPEN_I", App.OPEN_I);
            App.LOAD_I = getDatabaseBoolean(dataSnapshot,"LOAD_I");
            editor.putBoolean("LOAD_I", App.LOAD_I);

            App.ACTION_I = getDatabaseBoolean(dataSnapshot,"ACTION_I");
            editor.putBoolean("ACTION_I", App.ACTION_I);
            App.ACTION_K = getDatabaseInt(dataSnapshot,"ACTION_K");
            editor.putInt("ACTION_K", App.ACTION_K);


            App.LOAD_THEMES = getDatabaseBoolean(dataSnapshot,"LOAD_THEMES");
            editor.putBoolean("LOAD_THEMES", App.LOAD_THEMES);
            App.LOAD_THEMES_BACKUP = getDatabaseBoolean(dataSnapshot,"LOAD_THEMES_BACKUP");
            editor.putBoolean("LOAD_THEMES_BACKUP", App.LOAD_THEMES_BACKUP);

            FirebaseController.SEND_TOKEN_TO_FIREBASE = getDatabaseBoolean(dataSnapshot, "SEND_TOKEN_TO_FIREBASE");
            editor.putBoolean("SEND_TOKEN_TO_FIREBASE", FirebaseController.SEND_TOKEN_TO_FIREBASE);
            FirebaseController.SEND_DOWNLOADS_TO_FIREBASE = getDatabaseBoolean(dataSnapshot, "SEND_DOWNLOADS_TO_FIREBASE");
            editor.putBoolean("SEND_DOWNLOADS_TO_FIREBASE", FirebaseController.SEND_DOWNLOADS_TO_FIREBASE);
            FirebaseController.SEND_RATING_TO_FIREBASE = getDatabaseBoolean(dataSnapshot, "SEND_RATING_TO_FIREBASE");
            editor.putBoolean("SEND_RATING_TO_FIREBASE", FirebaseController.SEND_RATING_TO_FIREBASE);
            FirebaseController.SEND_LIKES_TO_FIREBASE = getDatabaseBoolean(dataSnapshot, "SEND_LIKES_TO_FIREBASE");
            editor.putBoolean("SEND_LIKES_TO_FIREBASE", FirebaseController.SEND_LIKES_TO_FIREBASE);

            App.STARTAPP_ADS = getDatabaseBoolean(dataSnapshot, "STARTAPP_ADS");
            editor.putBoolean("STARTAPP_ADS", App.STARTAPP_ADS);
            App.SHOW_BACK_AD = getDatabaseBoolean(dataSnapshot, "SHOW_BACK_AD");
            editor.putBoolean("SHOW_BACK_AD", App.SHOW_BACK_AD);
            App.SHOW_AD_IN_MAIN = getDatabaseBoolean(dataSnapshot, "SHOW_AD_IN_MAIN");
            editor.putBoolean("SHOW_AD_IN_MAIN", App.SHOW_AD_IN_MAIN);
            App.AD_BANNER_SIZE = getDatabaseInt(dataSnapshot,"AD_BANNER_SIZE");
            editor.putInt("AD_BANNER_SIZE", App.AD_BANNER_SIZE);
            App.SHOW_AD_ONLY_FOREGROUND = getDatabaseBoolean(dataSnapshot, "SHOW_AD_ONLY_FOREGROUND");
            editor.putBoolean("SHOW_AD_ONLY_FOREGROUND", App.SHOW_AD_ONLY_FOREGROUND);

            // Unlike the other flags, a missing COLLAPSIBLE_BANNER defaults to true.
            App.COLLAPSIBLE_BANNER = getDatabaseBoolean(dataSnapshot, "COLLAPSIBLE_BANNER", true);
            editor.putBoolean("COLLAPSIBLE_BANNER", App.COLLAPSIBLE_BANNER);

        } catch (Exception e) {

        }

        editor.apply();
        // Continues the chain with the values just applied.
        checkIfShowInterstitial();
    }

    private int getDatabaseInt(DataSnapshot dataSnapshot, String key) {
        Object object = dataSnapshot.child(key).getValue();
        // Firebase delivers whole numbers as Long, narrowed here with intValue; a missing or
        // non-numeric value gives 0.
        if (object instanceof Long || object instanceof Integer) {
            return ((Long) object).intValue();
        }
        return 0;
    }

    private String getDatabaseString(DataSnapshot dataSnapshot, String key) {
        Object object = dataSnapshot.child(key).getValue();
        // A missing child gives null; a non-String value throws ClassCastException, which the
        // catch in saveDatabaseLocally absorbs, leaving the remaining keys unread.
        return (String) object;
    }

    private boolean getDatabaseBoolean(DataSnapshot dataSnapshot, String key, boolean defaultValue) {
        Object object = dataSnapshot.child(key).getValue();
        if (object instanceof Boolean) {
            logD("getDatabaseBoolean tag:" + key + " " + object);
            return ((Boolean)object).booleanValue();
        }
        return defaultValue;
    }

    /**
     * Gives false when the key is missing or not a Boolean.
     */
    private boolean getDatabaseBoolean(DataSnapshot dataSnapshot, String key) {
        Object object = dataSnapshot.child(key).getValue();
        if (object instanceof Boolean) {
            logD("getDatabaseBoolean tag:" + key + " " + object);
            return getDatabaseBoolean(dataSnapshot, key, false);
        }
        return false;
    }

    //INTERSTITIAL

    private void showInterstitialAd()
    {
        InterstitialAd interstitialAd = InterstitialAdManager.getInterstitialAdNoReset();
        logD("showInterstitialAd interstitialAd " + interstitialAd + " fromError " + fromError + " showUsingThread " + showUsingThread);

        // The ad is shown only when one is loaded, when foreground-only mode is off or the app is
        // in the foreground, and when no forced failure is set.
        if (interstitialAd != null && (!App.SHOW_AD_ONLY_FOREGROUND || App.isApplicationInForeground()) && forceGoogleAdFailedToShow == false)
        {
            if (showUsingThread)
            {
                // The extra thread only posts the show back to the UI thread, so it runs on a
                // later pass of the UI loop rather than inside the current callback.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                interstitialAd.show(SplashActivity.this);
                            }
                        });
                    }
                }).start();
            }
            else interstitialAd.show(this);
        }


        // Analytics are sent whether or not the ad was shown.
        Bundle bundle = new Bundle();
        bundle.putString("interstitialAd", interstitialAd != null ? "ok" : "null");
        bundle.putBoolean("asyncIncomplete", asyncIncomplete);
        bundle.putBoolean("appInForeground", App.isApplicationInForeground());
        bundle.putInt("errors", errors);
        bundle.putBoolean("forceMainLoad", forceMainLoad);
        FirebaseController.getInstance().sendAnalytics("showInterstitialAd", bundle);

        // A forced failure on the direct path is handled as a real show failure.
        if (forceGoogleAdFailedToShow && !showUsingThread) processFailedToShow();
    }

    private void processFailedToShow()
    {
        logD("processFailedToShow showUsingThread " + showUsingThread + " isInterstitialNull " + InterstitialAdManager.isInterstitialNull());
        // Set first so any following show takes the thread path and a repeat NO_FILL does not loop
        // back here.
        showUsingThread = true;

        // With no ad held, a new one is requested; with one held, the forced failure is cleared
        // and the show is retried.
        if (InterstitialAdManager.isInterstitialNull()) loadNextInterstitial(1);
        else
        {
            forceGoogleAdFailedToShow = false;
            showInterstitialAd();
        }
    }

    //LOAD
    @Override
    public void asyncComplete(String result) {
        analyticsBundle.putString("host", result);
        analyticsBundle.putString("needToShowInterstitial", "" + needToShowInterstitial);
        analyticsBundle.putString("asyncErrors", "" + asyncErrors);
        FirebaseController.getInstance().sendAnalytics("asyncComplete", analyticsBundle);
        logD("asyncComplete host " + result + " needToShowInterstitial " + needToShowInterstitial);
        // Both reset on success so a later failure starts the fallback sequence from the
        // beginning.
        asyncErrors = 0;
        asyncIncomplete = false;

        if (Globals.THEMES != null) {
            updateDataTv(R.string.xml_loaded);
            Globals.updatedImages.clear();
            // This load time is what loadTelegramThemes compares with REFRESH_TIME.
            Globals.getInstance().setLoadTime(System.currentTimeMillis());
        }
        asyncComplete = true;
        if (needToShowInterstitial)
        {
            updateDataTv(getString(R.string.data_loaded) + "\n" + getString(R.string.Loading));
            // The due ad gets 5 seconds to appear; after that the timer opens the main screen
            // unless the ad is showing.
            runTimerIfInterstitialFails(5000);
            return;
        }
        loadMain();
    }

    private void loadMain() {
        logD("loadMain needToShowInterstitial " + needToShowInterstitial + " loadedMain " + loadedMain);
        // Guard that keeps MainActivity to one start, since ad callbacks, the timer and load
        // completion can all arrive here.
        if (loadedMain) return;
        asyncErrors = 0;
        loadedMain = true;
        // The timer may still fire; it returns because loadedMain is now true.
        iHandler = null;
        Intent intent = new Intent(this, MainActivity.class);

        // Forwards the launch URI so MainActivity receives any link this screen was opened with.
        if (getIntent().getData() != null) {
            logD("loadMain getData " + getIntent().getData());
            intent.setData(getIntent().getData());
        }

        startActivity(intent);
        logD("loadMain START");
        finish();
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();

        // Marks this visit for the interstitial interval in checkIfShowInterstitial.
        editor.putLong("lastIn", System.currentTimeMillis());

        editor.apply();

        analyticsBundle = new Bundle();
        analyticsBundle.putString("adShown", " " + adShown);
        analyticsBundle.putString("errors", " " + errors);
        analyticsBundle.putString("forceMainLoad", " " + forceMainLoad);
        analyticsBundle.putString("versionCode", " " + getAppVersionCode());
        FirebaseController.getInstance().sendAnalytics("loadMain", analyticsBundle);
    }

    @Override
    public void asyncIncomplete(String result, String host) {
        // Lets ad callbacks know a failure is pending so they show the error instead of opening
        // the main screen.
        asyncIncomplete = true;

        logD("asyncIncomplete result " + result + " asyncErrors " + asyncErrors + " notSecureError " + notSecureError);
        asyncErrors++;
        analyticsBundle.putString("result", result);
        analyticsBundle.putString("asyncErrors", "" + asyncErrors);

        if (host != null) analyticsBundle.putString("host", host);
        FirebaseController.getInstance().sendAnalytics("asyncIncomplete", analyticsBundle);

        if (result != null) {
            String url = URL_BACKUP;
            // The first two failures alternate between the primary and backup D addresses; from
            // the third on, URL_BACKUP is used. Starting on primary D: failure 1 tries backup D,
            // failure 2 goes back to primary D, failure 3 tries URL_BACKUP.
            if (asyncErrors <= 2) {
                if (URL.equals(URL_BACKUP_D)) url = Constants.PATHS.TELEGRAM_PATH_THEMES_D;
                else url = URL_BACKUP_D;
            }

            // Exception names are matched as substrings of the task's result text; each retry
            // honours LOAD_THEMES_BACKUP as the Firebase switch.
            if (result.contains("InputStreamReader")) {
                loadTelegramAsyncTask(url, App.LOAD_THEMES_BACKUP);
                updateDataTv(R.string.xml_loaded);
            } else if (result.contains("FileNotFoundException")) {
                loadTelegramAsyncTask(url, App.LOAD_THEMES_BACKUP);
            } else if (result.contains("UnknownHostException")) {
                // A host lookup failure retries on the TELEGRAM_PATH server instead of the
                // rotating URLs.
                loadTelegramAsyncTask(Constants.PATHS.TELEGRAM_PATH + "telegram/backups/Themes-D.xml", App.LOAD_THEMES_BACKUP);
            } else if (result.contains("ConnectException")) {
                showServerError(0);
            } else if (result.contains("IOException")) {
                showServerError(1);
            } else if (result.equals("STOP")) {
                showServerError(2);
            } else if (result.contains("SocketException")) {
                // The first SocketException retries once on the TELEGRAM_PATH logs address; a
                // second shows error 4.
                if (notSecureError < 1) {
                    notSecureError += 1;
                    loadTelegramAsyncTask(Constants.PATHS.TELEGRAM_PATH + "logs/Themes-D.xml",App.LOAD_THEMES_BACKUP);
                } else {
                    showServerError(4);
                }
            } else if (result.contains("SocketTimeoutException: failed to connect")) {
                showServerError(5);
            } else if (result.contains("SocketTimeoutException: timeout")) {
                showServerError(6);
            } else {
                showServerError(-1);
            }
        } else {
            showServerError(-1);
        }


    }

    @Override
    public void updateDataTv(int text) {

        // Posting through mHandler makes these setters callable from background tasks; dataTv is
        // checked in case the view is gone.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (dataTv != null) dataTv.setText(text);
            }
        });
    }

    @Override
    public void updateDataTv(String text) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (dataTv != null) dataTv.setText(text);
            }
        });
    }

    @Override
    public void updateLoading(String text)
    {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (dataTv != null) dataTv.setText("Loading..." + "\n" + text);
            }
        });

    }

    /**
     * Logging bodies are empty, so these calls have no effect beyond building their strings.
     */
    private void logD(String text) {
    }

    @Override
    public void onStart() {
        super.onStart();
        // Firebase authentication is requested on every start, before any of the database or
        // storage work above completes.
        FirebaseController.getInstance().auth(this);
    }

    private void logE(String text) {
    }

    private int getAppVersionCode()
    {
        // -1 is returned when the package lookup fails, which never equals a stored TEMP_VERSION
        // of 0 or more.
        int versionCode = -1;
        try {
            PackageInfo packageInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }
}
