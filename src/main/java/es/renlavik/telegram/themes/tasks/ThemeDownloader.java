/*
 * Downloads a theme or wallpaper file over HTTP in an AsyncTask and shows progress in a dialog. It
 * then records download counts and stats, and either reports the download or applies the theme
 * through a content provider that another installed app exposes. Construction does the setup
 * before execute: it reads preferences, checks storage permission and the app signature, preloads
 * one interstitial ad picked by numbered slots, and shows the dialog. Each outcome is parked in a
 * pending flag, and countAction either runs runPendingAction at once or first shows an ad whose
 * dismissal runs it. The dialog, status, file name and apply flag are static, so they are shared
 * by every instance and the newest constructor's values win.
 */
package es.renlavik.telegram.themes.tasks;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import es.renlavik.telegram.themes.App;
import es.renlavik.telegram.themes.DownloadedTheme;
import es.renlavik.telegram.themes.R;
import es.renlavik.telegram.themes.ThemeConfig2;
import es.renlavik.telegram.themes.ThemeUtils;
import es.renlavik.telegram.themes.activities.DetailsActivity;
import es.renlavik.telegram.themes.activities.MainActivity;
import es.renlavik.telegram.themes.util.Security;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Takes the file URL as its one parameter and publishes the running byte count as progress. Its
 * result is the number of bytes written, or -2 or -3 for failed reads.
 */
public class ThemeDownloader extends AsyncTask<String, Integer, Integer> {

    /**
     * Static, so a newer instance's dialog replaces this one for every instance still running;
     * onPostExecute dismisses it and sets it to null.
     */
    private static ProgressDialog progressDialog;

    /**
     * Filled by chooseAdNetwork from getCountryCode. Every ad fallback path tests it for "ir" to
     * choose between loadIranInterstitial and loadNextInterstitial, so those paths need
     * chooseAdNetwork to have run first.
     */
    private String countryCode;

    /**
     * Last apply or download error. An empty or null value means no error, both for handleResult
     * and for saveErrorMessage.
     */
    private String errorMessage;
    private SharedPreferences preferences;

    /**
     * Taken from the response header in doInBackground, where -1 means the length is unknown. It
     * is the divisor for the percentage in onProgressUpdate and the maximum of the dialog's bar.
     */
    private int contentLength;
    private int signatureHash;
    private File downloadedFile;
    /**
     * The slot number last passed to loadIranInterstitial or loadNextInterstitial.
     * showInterstitials compares it with each network's slot to decide which loaded ad belongs to
     * the current attempt.
     */
    private int currentInterstitial;
    /**
     * Each flag is set when that network's ad finishes loading and cleared when it is shown or
     * fails, so showInterstitials only shows ads that are actually ready.
     */
    private boolean mediationLoaded;
    private boolean googleLoaded;
    private boolean faceLoaded;
    private boolean faceAltoLoaded;

    /**
     * ORed with the "ACTION_I" preference in countAction; when true, the action counter and ads
     * run even if the preference is off.
     */
    private boolean skipInterstitial = false;
    private boolean sendEnabled = true;
    private boolean cacheEnabled = true;

    /**
     * countAction shows ads only once actionCount goes above this value. Loaded from "ACTION_K";
     * the default 0 means every counted action shows an ad.
     */
    private int actionThreshold = 0;
    /**
     * Counts actions since the last ad. It is persisted under "K" so the count carries over
     * between tasks, and each show method resets it to 0.
     */
    private int actionCount;

    /**
     * Result flags read by runPendingAction in a fixed order after an ad closes or when no ad is
     * due; each show method clears its own flag.
     */
    private boolean applyPending = false;
    private boolean downloadedPending = false;
    private boolean appliedPending = false;
    private boolean errorPending = false;
    private boolean applyErrorPending = false;
    /**
     * Set when the target package has no launch intent. It makes handleResult and runPendingAction
     * show the missing-app dialog instead of the apply-error dialog.
     */
    private boolean plusNotFound = false;

    // Wallpaper is 1, theme is 0;
    private static int downloadStatus = 0;
    /**
     * Static file name under the themes directory. doInBackground writes to it and onPostExecute
     * reuses it for the retry and for the matching theme of a wallpaper.
     */
    private static String downloadName;
    /**
     * Passed to ThemeUtils.shareTheme; applyThemeUri sets it to false on the path that hands the
     * theme over for sharing.
     */
    private boolean sendStats = true;

    /**
     * Placement id for both Facebook interstitials, read from "FAN_INTER_DOWN" in loadPreferences.
     */
    private String faceUnitId;
    private String googleAdUnit = "YOUR_GOOGLE_INTERSTITIAL_UNIT_ID";
    private String mediationAdUnitId = "YOUR_MEDIATION_INTERSTITIAL_UNIT_ID";

    /**
     * Set once an ad is wanted. After that, any interstitial that finishes loading shows itself
     * from its load callback instead of waiting for showInterstitials.
     */
    private boolean readyToShow = false;
    private com.facebook.ads.InterstitialAd faceInterstitial;
    private com.facebook.ads.InterstitialAd faceAltoInterstitial;
    private InterstitialAd googleInterstitial;
    private InterstitialAd mediationInterstitial;
    /**
     * Together with interstitialDisplayed, these keep each task to one shown interstitial: every
     * show path checks them before showing.
     */
    private boolean googleShown = false;
    private boolean mediationShown = false;
    private boolean interstitialDisplayed = false;

    private Context context;
    /**
     * Slot numbers for the mediation and Google ads, read as strings from "FB_D" and "GG_D". A
     * network whose value equals the current slot is tried first.
     */
    private int facebookDelay;
    private int googleDelay;
    /**
     * Counts ad load and show failures. Once it passes 8, the next load request stops the fallback
     * chain and resets the count to 0.
     */
    private int failCount = 0;

    /**
     * Content provider authority used to build the apply URI, chosen in applyDownloadedTheme from
     * getPlusProviders.
     */
    private String authority;
    /**
     * True when the installed target version fails the check in applyDownloadedTheme;
     * applyThemeUri then reports an apply error even after a successful update.
     */
    private boolean badPlusVersion;

    /**
     * Base URL for the retry lookup in onPostExecute; it is rebuilt from ThemeConfig2.baseDir
     * right before each use.
     */
    private static String themesPath = ThemeConfig2.baseDir + "themes/";
    /**
     * Static, so the most recent constructor decides for every instance whether a finished
     * download is applied or only reported.
     */
    private static boolean applyTheme;
    private boolean debugMode;
    // Set on the one new instance a download that got nothing starts, so that it starts no other.
    private boolean retried;

    /**
     * Download-only constructor: applyTheme is forced to false and dstatus picks theme (0) or
     * wallpaper (1) handling. The applyPending argument makes runPendingAction hand the file to
     * ThemeUtils.shareTheme after the download.
     */
    public ThemeDownloader(Context context, String dest, boolean applyPending, int dstatus) {
        this.context = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        progressDialog = new ProgressDialog(context);
        downloadName = dest;
        applyTheme = false;
        downloadStatus = dstatus;
        sendStats = true;
        this.applyPending = applyPending;
        logDebug("DownloaderAsync 0 applyTheme:" + applyTheme + "*/dstatus:" + downloadStatus + "/send:" + sendStats);

        // From Android M to Q, storage permission is checked at runtime (from R on the themes
        // folder is the app's own). Without it the task is cancelled, so its result goes to
        // onCancelled and not to onPostExecute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkStoragePermission();
        } else
            startDownload();
    }

    /**
     * Theme constructor: downloadStatus is fixed at 0, and applyTheme decides whether
     * onPostExecute applies the file through applyDownloadedTheme.
     */
    public ThemeDownloader(Context context, String dest, boolean applyTheme) {
        this.context = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.progressDialog = new ProgressDialog(context);
        downloadName = dest;
        this.applyTheme = applyTheme;
        downloadStatus = 0;
        logDebug("DownloaderAsync 1 applyTheme:" + applyTheme + "*/dstatus:" + downloadStatus + "/send:" + sendStats);

       {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                checkStoragePermission();
            } else
                startDownload();
        }
    }

    /**
     * General constructor. Status 2 means the file already exists: nothing is downloaded, no
     * dialog is built, and the theme is applied at once from the themes directory.
     */
    public ThemeDownloader(Context context, String destination, int dstatus, boolean applyTheme) {
        this.context = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.downloadName = destination;
        this.applyTheme = applyTheme;
        downloadStatus = dstatus;
        logDebug("DownloaderAsync 3 applyTheme:" + applyTheme + "*/dstatus:" + downloadStatus + "/send:" + sendStats);

        // The task is cancelled before any execute, so if it is still executed its result goes to
        // onCancelled, which shows no toast for status 2. onPreExecute also returns early for this
        // status.
        if (dstatus == 2) {
            this.cancel(true);
            downloadedFile = new File(ThemeUtils.getThemesDirectory(this.context), this.downloadName);
            applyDownloadedTheme(context, downloadedFile, false);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                checkStoragePermission();
            } else
                startDownload();
        }
    }

    /**
     * Shows the loaded mediation ad on the UI thread; the runnable checks for null because a
     * failure callback can clear the ad after the show is queued.
     */
    private void showMediationInterstitial() {
        actionCount = 0;
        // No show once any interstitial has shown in this task.
        if (!googleShown && !mediationShown && !interstitialDisplayed) {
            try {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mediationInterstitial != null) {
                            mediationInterstitial.show((AppCompatActivity) context);
                            mediationShown = true;
                            mediationLoaded = false;
                            App.getInstance().trackEvent("TG " + App.versionCode, "Download Google Interstitial Show", "LAN:" + countryCode);
                            logDebug("showMediationInterstitial:" + mediationInterstitial.getResponseInfo().getMediationAdapterClassName());
                        }
                    }
                });
            } catch (Exception ex) {
                // If queuing the show fails, the next slot after the mediation slot is tried,
                // using the Iran order or the general order.
                if (countryCode.contains("ir"))
                    loadIranInterstitial(facebookDelay + 1);
                else
                    loadNextInterstitial(facebookDelay + 1);
            }
        }
    }

    /**
     * Offers to open the store page of the target package when it is missing. The flag is cleared
     * first so runPendingAction does not show the dialog twice.
     */
    private void showPlusNotFoundDialog() {
        plusNotFound = false;
        try {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // An activity that is finishing cannot host a dialog, so nothing is shown.
                    if (((Activity) context).isFinishing()) {
                        return;
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(R.string.app_name);
                    builder.setMessage(R.string.plusNotFound2);
                    builder.setPositiveButton(context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=org.telegram.plus"));
                            context.startActivity(browserIntent);
                            App.getInstance().trackEvent("TG " + App.versionCode, "Plus Not Found Dialog", "Click");
                        }
                    });
                    builder.setNegativeButton(android.R.string.no, null);
                    builder.show();
                    App.getInstance().trackEvent("TG " + App.versionCode, "Plus Not Found Dialog", "Show");
                }
            });

        } catch (Exception ex) {
            App.getInstance().trackEvent("TG " + App.versionCode, "Plus Not Found Dialog", "Error:" + ex.toString());
        }
    }

    /**
     * Blocks the calling thread until a UrlChecker HEAD request ends. Any exception from the task,
     * including interruption, counts as "does not exist".
     */
    private boolean checkUrlExists(final String urlString) {
        AsyncTask<String, Void, Boolean> r = null;
        try {
            r = new UrlChecker().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlString);
            return r.get();
        } catch (Exception s) {
            return false;
        }
    }

    /**
     * Reports whether a URL answers a HEAD request with exactly HTTP 200; anything else, or any
     * exception, gives false.
     */
    private class UrlChecker extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            boolean exists = false;
            try {
                // This static setting applies to every later HttpURLConnection in the process.
                // Here it makes a redirect answer (3xx) count as not found instead of being
                // followed.
                HttpURLConnection.setFollowRedirects(false);
                HttpURLConnection con = (HttpURLConnection) new URL(params[0]).openConnection();
                con.setRequestMethod("HEAD");
                if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    exists = true;
                }
            } catch (Exception ex) {
                Log.e("EXCEPTION", ex.toString());
                return false;
            }
            return exists;
        }
    }

    /**
     * Compares the installer package name of the given package (own package when null) with two
     * store installer ids. A sideloaded app has a null installer and gives false.
     */
    public static boolean isInstalledFromPlayStore(Context context, String packageName) {
        String[] playstoreVendors = {"com.android.vending" /* the official play store vendor id*/, "com.google.android.feedback"};
        List<String> playstoreList = new ArrayList<>(Arrays.asList(playstoreVendors));
        if(packageName == null)
            packageName = context.getPackageName();
        String vendor = context.getPackageManager().getInstallerPackageName(packageName);
        return (vendor != null && playstoreList.contains(vendor));
    }

    /**
     * Action 0 writes or clears "downloadError", any other action does the same for "applyError".
     * An empty or null message removes the key, but only when it holds a value.
     */
    private void saveErrorMessage(String errorMessage, int action) {
        String KEY_ERROR_AV;
        if (action == 0)
            KEY_ERROR_AV = "downloadError";
        else
            KEY_ERROR_AV = "applyError";
        if (!TextUtils.isEmpty(errorMessage)) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(KEY_ERROR_AV, errorMessage);
            editor.apply();
        } else {
            // "-" is only the default that marks the key as absent, so the remove call runs only
            // when something was stored.
            if (!preferences.getString(KEY_ERROR_AV, "-").equals("-"))
                preferences.edit().remove(KEY_ERROR_AV).apply();
        }
    }

    /**
     * Applies a theme file by building a content URI on the target app's provider and passing it
     * to applyThemeUri. Each early failure sets errorMessage and fin and ends in handleResult.
     * From a download, stats and counters are recorded first.
     */
    private void applyDownloadedTheme(final Context context, final File filename, final boolean fromDownload) {

        // Stats and the download counter are recorded before the checks, so a download counts even
        // if applying then fails.
        if (fromDownload) {
            handleDownloadedFile(filename);
        }

        boolean fin = false;
        // Storage state is checked before the file; an unmounted volume reports Error 12 even if
        // the file exists.
        boolean ext = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (!ext) {
            fin = true;
            errorMessage = "Error 12: Can't read SD/Internal memory";
        } else {
            if (!filename.exists()) {
                fin = true;
                errorMessage = "Error 11: Theme not found";
            } else {
                final String path = filename.getAbsolutePath();
                final String name = filename.getName();

                // No provider with the expected read permission: the launch intents decide which
                // error to report. A missing target package also sets plusNotFound for the dialog.
                if (getPlusProviders() == null || getPlusProviders().size() < 1) {
                    fin = true;
                    try {
                        PackageManager packageManager = context.getPackageManager();
                        Intent intent = packageManager.getLaunchIntentForPackage("org.telegram.plus");
                        if (intent == null) {
                            errorMessage = "Error 102: Plus Messenger app not found";
                            plusNotFound = true;
                        }
                        else {
                            // The target is installed but its provider is not visible; a second
                            // package, checked by its launch intent, selects a specific
                            // explanation text.
                            intent = packageManager.getLaunchIntentForPackage("com.oasisfeng.greenify");
                            if (intent != null)
                                errorMessage = this.context.getString(R.string.greenifyIssueDesc);
                            else
                                errorMessage = "Error 101: Plus Messenger app not found";
                        }
                    } catch (Exception e) {
                        errorMessage = e.toString();
                        Log.e("DownloaderAsync", e.toString());
                    }
                } else {
                    // Each getPlusProviders call rescans every installed package. The first
                    // provider is used, but when its authority contains "beta" and another
                    // provider exists, the second one is taken.
                    authority = getPlusProviders().get(0).get("authority");
                    try {
                        // prefer the second provider when the first one is the beta build
                        if (authority.contains("beta") && getPlusProviders().size() > 1)
                            authority = getPlusProviders().get(1).get("authority");
                    } catch (Exception ex) {
                        errorMessage = "ERROR 4: applying theme";
                    }
                    // errorMessage is a field, so any message already present at this point, and
                    // not only the one just set, stops the apply.
                    if (!TextUtils.isEmpty(errorMessage)){
                        fin = true;
                    }
                }

                if (!fin) {
                    badPlusVersion = false;
                    // From Android R on, the installed version code is tested. Example: a code
                    // ending in 7 that is at or below the limit sets badPlusVersion, which still
                    // lets the update run but later shows the apply-error dialog.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        try {
                            PackageInfo packageInfo = context.getPackageManager().getPackageInfo("org.telegram.plus", 0);
                            long appCodeVersion = packageInfo.getLongVersionCode();
                            long lastNumber = appCodeVersion % 10;
                            if ((lastNumber == 0 || lastNumber == 7) ||  isInstalledFromPlayStore(context, "org.telegram.plus")) {
                                if (appCodeVersion <= 18797) {
                                    badPlusVersion = true;
                                    errorMessage = "ERROR 6";
                                }
                            }
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    // From R on, ThemeUtils.downloadTheme is given the file and its callback
                    // supplies the string put into the URI. Earlier versions put the absolute file
                    // path straight after "theme:".
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        ThemeUtils.downloadTheme(path, context, name, "", new ThemeUtils.DownloadCallback() {
                            @Override
                            public void onDownloaded(String uri, Uri filepath) {
                                Uri data = Uri.parse("content://" + authority + "/" + "theme" + ":" + uri);
                                applyThemeUri(context, data, fromDownload, badPlusVersion);
                            }
                        });
                    } else {
                        Uri data = Uri.parse("content://" + authority + "/" + "theme" + ":" + path);
                        applyThemeUri(context, data, fromDownload, badPlusVersion);
                    }
                }
            }
        }
        // Only early failures reach handleResult here; once applyThemeUri runs, it reports the
        // outcome itself.
        if (fin) {
            handleResult(fromDownload);
        }
    }

    /**
     * Runs for early failures in applyDownloadedTheme and for a failed provider update in
     * applyThemeUri. From a download, the error or missing-app dialog waits in the pending flags
     * until countAction runs it. Outside a download, the missing-app dialog is shown at once.
     */
    private void handleResult(boolean fromDownload) {
        // Without a missing app, any error from a download is parked as an apply-error dialog, and
        // countAction decides when it shows.
        if (!plusNotFound) {
            if (fromDownload && !TextUtils.isEmpty(errorMessage))  {
                applyErrorPending = true;
            }
            countAction();
        }
        else{
            if (fromDownload)
                countAction();
            else
                showPlusNotFoundDialog();
        }
        // Runs on every path, so a successful run with an empty errorMessage also clears the
        // stored "applyError".
        saveErrorMessage(errorMessage, 1);
        if (!TextUtils.isEmpty(errorMessage))  {
            App.getInstance().trackEvent("TG " + App.versionCode, "Downloader ERROR", errorMessage);
        }
    }

    /**
     * Decides whether an ad comes before the pending result. It runs the result directly when
     * "ACTION_I" is false and skipInterstitial is unset. Otherwise the count is raised and saved.
     */
    private void countAction() {
        if (preferences.getBoolean("ACTION_I", true) || skipInterstitial) {
            // Example: with threshold 2, the first and second calls raise the count to 1 and 2 and
            // run the result. The third raises it to 3, which is above 2, so ads are shown and the
            // count goes back to 0.
            if (++actionCount > actionThreshold) {
                showInterstitials();
                actionCount = 0;
            } else
                runPendingAction();
            // Persisted so the count continues in the next task, which reads it in
            // loadPreferences.
            preferences.edit().putInt("K", actionCount).apply();
        } else
            runPendingAction();
    }


    /**
     * Loads the Facebook interstitial on the UI thread. The ad object is created once per task and
     * reused on later attempts. A load shows itself when ads are already wanted, and dismissal
     * runs the pending result.
     */
    private void loadFacebookInterstitial() {
        try {
            if (faceInterstitial == null) {
                faceInterstitial = new com.facebook.ads.InterstitialAd(context, faceUnitId);
                logDebug("InterstitialAd fInterstitialAd:" + faceInterstitial.getPlacementId());
            }
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    InterstitialAdListener mAdListener = new InterstitialAdListener() {
                        @Override
                        public void onError(Ad ad, AdError adError) {
                            // Every error is counted toward the failCount limit. Internal-error
                            // codes stop here, without falling back to another network.
                            failCount++;
                            logError("onError CODE " + adError.getErrorCode() + ": " + adError.getErrorMessage());
                            App.getInstance().trackEvent("TG " + App.versionCode, "Download Face Interstitial Error", "LAN:" + countryCode + "/ Error:" + adError.getErrorMessage() );
                            if (adError.getErrorCode() != AdError.INTERNAL_ERROR_CODE) {
                                onFacebookError(adError.getErrorMessage());
                            }
                        }

                        @Override
                        public void onAdLoaded(Ad ad) {
                            faceLoaded = true;
                            logDebug("onAdLoaded fDisplayed:" + interstitialDisplayed + "/readyToShow:" + readyToShow);
                            // Shows at once only if ads are wanted and neither Google ad has
                            // shown.
                            if (readyToShow && !googleShown && !mediationShown) {
                                showFacebookInterstitial();
                            }
                        }

                        @Override
                        public void onAdClicked(Ad ad) {
                            logDebug("onAdClicked");
                        }

                        @Override
                        public void onInterstitialDisplayed(Ad ad) {
                            interstitialDisplayed = true;
                            App.getInstance().trackEvent("TG " + App.versionCode, "Download Face Interstitial Displayed", "ID: " + ad.getPlacementId());
                            logDebug("onInterstitialDisplayed");
                        }

                        // Closing the ad is what delivers the parked result when an ad came first.
                        @Override
                        public void onInterstitialDismissed(Ad ad) {
                            logDebug("onInterstitialDismissed");
                            runPendingAction();
                        }

                        @Override
                        public void onLoggingImpression(Ad ad) {
                            // Do nothing
                        }
                    };
                    faceInterstitial.loadAd(
                            faceInterstitial.buildLoadAdConfig()
                                    .withAdListener(mAdListener)
                                    .build());
                    App.getInstance().trackEvent("TG " + App.versionCode, "Download Face Interstitial Load", "LAN: " + countryCode);
                    logDebug("loadFInterstitial");
                }
            });
        } catch (IllegalAccessError ie) {
            // Linkage errors are caught as well as exceptions, so a missing or mismatched ad
            // library ends in the same fallback as a failed load.
            onFacebookError(ie.toString());
        } catch (IncompatibleClassChangeError ii) {
            onFacebookError(ii.toString());
        } catch (ExceptionInInitializerError ei) {
            onFacebookError(ei.toString());
        } catch (NoClassDefFoundError n) {
            onFacebookError(n.toString());
        } catch (Exception e) {
            onFacebookError(e.toString());
        }
    }

    /**
     * Moves to the slot after facebookDelay, in the Iran order when the country code contains
     * "ir".
     */
    private void retryFacebookInterstitial() {
        faceLoaded = false;
        if (countryCode.contains("ir")) {
            loadIranInterstitial(facebookDelay + 1);
        } else
            loadNextInterstitial(facebookDelay + 1);
    }

    private void onFacebookError(String error) {
        App.getInstance().trackEvent("TG " + App.versionCode, "Download Discard Face Interstitial", "error: " + error);
        logError("discardFB " + error);
        retryFacebookInterstitial();
    }

    /**
     * Second Facebook interstitial with the same placement id. It differs in that its fallback
     * moves past App.settingP and always uses the general order.
     */
    private void loadFacebookAltoInterstitial() {
        try {
            if (faceAltoInterstitial == null) {
                faceAltoInterstitial = new com.facebook.ads.InterstitialAd(context, faceUnitId);
                logDebug("InterstitialAd fInterstitialAd_ALTO:" + faceAltoInterstitial.getPlacementId());
            }
            Log.i("DownloaderAsync", "initFacebookInterstitialALTO:" + faceUnitId);
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    InterstitialAdListener mAdListener = new InterstitialAdListener() {
                        @Override
                        public void onError(Ad ad, AdError adError) {
                            failCount++;
                            logError("onError CODE " + adError.getErrorCode() + ": " + adError.getErrorMessage());
                            App.getInstance().trackEvent("TG " + App.versionCode, "Download Face A Interstitial Error", "LAN:" + countryCode + "/ Error:" + adError.getErrorMessage());
                            if (adError.getErrorCode() != AdError.INTERNAL_ERROR_CODE) {
                                onFacebookAltoError(adError.getErrorMessage());
                            }
                        }

                        @Override
                        public void onAdLoaded(Ad ad) {
                            faceAltoLoaded = true;
                            logDebug("onAdLoaded fDisplayed:" + interstitialDisplayed + "/readyToShow:" + readyToShow + "/" + ad.getPlacementId());
                            if (readyToShow && !googleShown && !mediationShown) {
                                showFacebookAltoInterstitial();
                            }
                        }

                        @Override
                        public void onAdClicked(Ad ad) {
                            logDebug("onAdClicked");
                        }

                        @Override
                        public void onInterstitialDisplayed(Ad ad) {
                            interstitialDisplayed = true;
                            App.getInstance().trackEvent("TG " + App.versionCode, "Download Face A Interstitial Displayed", "ID: " + ad.getPlacementId());
                            logDebug("onInterstitialDisplayed");
                        }

                        @Override
                        public void onInterstitialDismissed(Ad ad) {
                            logDebug("onInterstitialDismissed");
                            runPendingAction();
                        }

                        @Override
                        public void onLoggingImpression(Ad ad) {
                            // Do nothing
                        }
                    };
                    faceAltoInterstitial.loadAd(
                            faceAltoInterstitial.buildLoadAdConfig()
                                    .withAdListener(mAdListener)
                                    .build());
                    App.getInstance().trackEvent("TG " + App.versionCode, "Download Face A Interstitial Load", "LAN: " + countryCode);
                    logDebug("loadFInterstitial ALTO");
                }
            });
        } catch (IllegalAccessError ie) {
            onFacebookAltoError(ie.toString());
        } catch (IncompatibleClassChangeError ii) {
            onFacebookAltoError(ii.toString());
        } catch (ExceptionInInitializerError ei) {
            onFacebookAltoError(ei.toString());
        } catch (NoClassDefFoundError n) {
            onFacebookAltoError(n.toString());
        } catch (Exception e) {
            onFacebookAltoError(e.toString());
        }
    }

    /**
     * The next slot is App.settingP + 1, the slot that selects this ad in loadNextInterstitial,
     * plus one.
     */
    private void retryFacebookAltoInterstitial() {
        faceAltoLoaded = false;
        loadNextInterstitial(App.settingP + 1);
    }

    private void onFacebookAltoError(String error) {
        App.getInstance().trackEvent("TG " + App.versionCode, "Download Discard Face Interstitial", "error: " + error);
        logError("discardFB " + error);
        retryFacebookAltoInterstitial();
    }

    /**
     * Returns one map per provider, holding "label" and "authority", for every installed provider
     * whose read permission is one of the two target names. On any exception it returns the
     * providers found so far, possibly none.
     */
    private List<Map<String, String>> getPlusProviders() {
        List<Map<String, String>> providers = new ArrayList<>();
        try {
            PackageManager pm = context.getPackageManager();
            List<PackageInfo> packages = pm.getInstalledPackages(PackageManager.GET_PROVIDERS);
            if (packages == null) {
                return providers;
            }

            for (PackageInfo packageInfo : packages) {
                ProviderInfo[] cpis = packageInfo.providers;
                if (cpis == null) {
                    continue;
                }
                for (ProviderInfo cpi : cpis) {
                    String permission = cpi.readPermission;
                    // Matching on the read permission, not the package name, also finds a beta
                    // build's provider; applyDownloadedTheme then prefers the non-beta one.
                    if (permission != null && (permission.equals("org.telegram.plus.android.provider.ACCESS")
                            || permission.equals("org.telegram.plus.beta.android.provider.ACCESS"))) {
                        String label = cpi.loadLabel(pm).toString();
                        Map<String, String> e = new HashMap<>();
                        e.put("label", label);
                        e.put("authority", cpi.authority);
                        providers.add(e);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("DownloaderAsync", e.toString());
        }
        return providers;
    }

    /**
     * Picks the help page for the apply-error dialog from the device language, tested in this
     * order. Example: "pt" gives the pt page, and "fa" gives the ir page. Any other language gets
     * the main page.
     */
    private String getChannelUrl() {
        String lang = Locale.getDefault().getLanguage().toLowerCase(Locale.US);
        String url;
        if (lang.contains("es"))
            url = "https://channel.example/es";
        else if (lang.contains("ru"))
            url = "https://channel.example/ru";
        else if (lang.contains("pt"))
            url = "https://channel.example/pt";
        else if (lang.contains("uz"))
            url = "https://channel.example/uz";
        else if (lang.contains("ir") || lang.contains("fa"))
            url = "https://channel.example/ir";
        else url = "https://channel.example/main";
        return url;
    }

    /**
     * Scales a byte count by the largest power of 1024 it exceeds, with two decimals. Example:
     * 1536 gives "1.50KB". Exactly 1024 is not larger, so it prints "1024", and any size up to
     * 1024 has no suffix.
     */
    private static String formatSize(long size) {
        String suffix = null;
        String[] k = {"", "KB", "Mb", "Gb", "Tb", "Pb", "E"};
        String string;
        // The loop stops before index 0, so the empty suffix is never used; small sizes fall
        // through to the plain number below.
        for (int i = k.length - 1; i > 0; i--) {
            double v = Math.pow(1024, i);
            if (size > v) {
                suffix = k[i];
                string = String.format("%3.2f%s", size / v, suffix);
                return string;
            }
        }
        string = Long.toString(size);
        return string;
    }

    /**
     * Returns a lowercase two-letter SIM country, else the network country when the phone is not
     * CDMA. Failing both, it returns the device language code. Example: no SIM on a
     * Spanish-language device gives "es".
     */
    private static String getCountryCode(Context context) {
        String countryCode = null;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            countryCode = tm.getSimCountryIso();
            if (countryCode != null && countryCode.length() == 2) {
                countryCode = countryCode.toLowerCase(Locale.US);
            } else {
                countryCode = null;
                // Network country is skipped on CDMA phones, whose reported value is not used
                // here.
                if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                    countryCode = tm.getNetworkCountryIso();
                    if (countryCode != null && countryCode.length() == 2) {
                        countryCode = countryCode.toLowerCase(Locale.US);
                    } else
                        countryCode = null;
                }
            }
        } catch (Exception e) {
            Log.e("GUC", e.toString());
        }
        if (countryCode == null) {
            countryCode = Locale.getDefault().getLanguage().toLowerCase(Locale.US);
        }
        return countryCode;
    }

   /**
    * Loads the Google Mobile Ads interstitial on the UI thread. A loaded ad shows itself when ads
    * are already wanted. Dismissal runs the pending result, and any load or show failure moves to
    * the next slot.
    */
   private void loadGoogleInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        Log.i("DownloaderAsync", "initGoogleInterstitial:" + googleAdUnit);
        App.getInstance().trackEvent("TG " + App.versionCode, "Download Google Interstitial Load", "LAN: " + countryCode);
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                InterstitialAd.load(context, googleAdUnit, adRequest,
                        new InterstitialAdLoadCallback() {
                            @Override
                            public void onAdLoaded(com.google.android.gms.ads.interstitial.InterstitialAd interstitialAd) {
                                googleLoaded = true;
                                googleInterstitial = interstitialAd;
                                logDebug("loadGInterstitital loadAd " + googleInterstitial.getAdUnitId() + "/" + adRequest.getContentUrl() + "/readyToShow:" + readyToShow + "/fDisplayed:" + interstitialDisplayed);
                                // The show is decided before the callback is attached below; the
                                // show itself is queued with runOnUiThread, so the callback is set
                                // by the time it runs.
                                if (readyToShow && !interstitialDisplayed && !mediationShown) {
                                    showGoogleInterstitial();
                                }
                                Log.i("DownloaderAsync", "onGoogleAdLoaded");
                                interstitialAd
                                        .setFullScreenContentCallback(
                                                new FullScreenContentCallback() {
                                                    @Override
                                                    public void onAdDismissedFullScreenContent() {
                                                        runPendingAction();
                                                    }

                                                    @Override
                                                    public void onAdFailedToShowFullScreenContent(com.google.android.gms.ads.AdError adError) {
                                                        onGoogleAdFailed(adError.getCode());
                                                    }

                                                    @Override
                                                    public void onAdShowedFullScreenContent() {
                                                        googleShown = true;
                                                    }
                                                });
                            }

                            @Override
                            public void onAdFailedToLoad(LoadAdError loadAdError) {
                                // A failed load goes through the same path as a failed show: the
                                // flags are cleared, the failure is counted, and the next slot is
                                // tried.
                                onGoogleAdFailed(loadAdError.getCode());
                            }
                        });
            }
        });
    }

    /**
     * Loads the mediation interstitial the same way as the Google one, under the other unit id.
     * Its failures move past facebookDelay, the mediation slot.
     */
    private void loadMediationInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        Log.i("DownloaderAsync", "initMediationInterstitial:" + mediationAdUnitId + "/readyToShow:" + readyToShow);
        App.getInstance().trackEvent("TG " + App.versionCode, "Download Mediation Interstitial Load", "LAN: " + countryCode);
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                InterstitialAd.load(context, mediationAdUnitId, adRequest,
                        new InterstitialAdLoadCallback() {
                            @Override
                            public void onAdLoaded(com.google.android.gms.ads.interstitial.InterstitialAd interstitialAd) {
                                Log.i("DownloaderAsync", "onMediationAdLoaded");
                                mediationLoaded = true;
                                mediationInterstitial = interstitialAd;
                                logDebug("loadMediationInterstitital loadAd " + mediationInterstitial.getAdUnitId() + "/" + adRequest.getContentUrl() + "/readyToShow:" + readyToShow + "/fDisplayed:" + interstitialDisplayed);
                                // Unlike the Google callback, this one also refuses to show once
                                // the Google ad has shown.
                                if (readyToShow && !interstitialDisplayed && !mediationShown && !googleShown) {
                                    showMediationInterstitial();
                                }
                                interstitialAd
                                        .setFullScreenContentCallback(
                                                new FullScreenContentCallback() {
                                                    @Override
                                                    public void onAdDismissedFullScreenContent() {
                                                        runPendingAction();
                                                    }

                                                    @Override
                                                    public void onAdFailedToShowFullScreenContent(com.google.android.gms.ads.AdError adError) {
                                                        onMediationAdFailed(adError.getCode());
                                                    }

                                                    @Override
                                                    public void onAdShowedFullScreenContent() {
                                                        mediationShown = true;
                                                    }
                                                });
                            }

                            @Override
                            public void onAdFailedToLoad(LoadAdError adError) {
                                Log.i("DownloaderAsync", adError.getMessage());
                                onMediationAdFailed(adError.getCode());
                            }
                        });
            }
        });
    }


    /**
     * Setup that runs before execute. It loads preferences, records the signature hash, and
     * preloads an ad. On a failed signature check it cancels the task; with no mounted storage it
     * shows only a toast. Otherwise it shows the progress dialog.
     */
    private void startDownload() {
        loadPreferences();
        logDebug("launch");
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;
            // Kept for the "hash" field sent by sendThemeStats.
            // A package without signatures gets no hash, and the check below refuses it.
            if (signatures != null && signatures.length > 0) signatureHash = signatures[0].hashCode();

            // When the check fails, readyToShow is set before chooseAdNetwork, so the ad shows as
            // soon as it loads. Cancelling sends any later result to onCancelled.
            boolean badSig = !Security.hashFine(signatures);
            if (badSig) {
                Toast.makeText(context, "FATAL ERROR\n" + context.getString(R.string.badServerResponse), Toast.LENGTH_SHORT).show();
                cancel(true);
                readyToShow = true;
                chooseAdNetwork();
                return;
            } else {
                // The ad starts loading now, so it can be ready by the time the download finishes.
                chooseAdNetwork();
                boolean ext = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
                // Without mounted storage no dialog is shown, but the task is not cancelled.
                if (!ext) {
                    Toast.makeText(context, "ERROR: " + context.getString(R.string.noMediaMessage), Toast.LENGTH_LONG).show();
                    return;
                }
            }
            // A new dialog replaces the one built by the constructor. Status 1 uses a horizontal
            // bar, whose maximum doInBackground sets to the content length.
            try {
                progressDialog = new ProgressDialog(context);
                progressDialog.setCancelable(true);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                if (downloadStatus == 1) {
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progressDialog.setMessage(context.getString(R.string.gettingWallpaper));
                }
                progressDialog.setProgress(0);
                progressDialog.show();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads ad and counter settings. A non-numeric "FB_D" or "GG_D" resets both slots to their
     * defaults, 0 and 1.
     */
    private void loadPreferences(){
        try {
            faceUnitId = preferences.getString("FAN_INTER_DOWN", "YOUR_FAN_PLACEMENT_ID");
            facebookDelay = Integer.parseInt(preferences.getString("FB_D", "0"));
            googleDelay = Integer.parseInt(preferences.getString("GG_D", "1"));
        } catch (Exception ex) {
            facebookDelay = 0;
            googleDelay = 1;
        }
        debugMode = preferences.getBoolean("DEBUG_I", false);
        // The current threshold, 0 unless set earlier, is the fallback for a missing "ACTION_K".
        actionThreshold = preferences.getInt("ACTION_K", actionThreshold);
        actionCount = preferences.getInt("K", 0);

    }

    /**
     * Starts the ad chain at slot 0 if any listed setting or delay is 0, otherwise at slot 1.
     * Example: with the default "FB_D" of 0, slot 0 is chosen and facebookDelay == 0 selects the
     * mediation ad.
     */
    private void chooseAdNetwork() {
        countryCode = getCountryCode(context).toLowerCase();
        if (countryCode.contains("ir"))
            loadIranInterstitial(App.settingL == 0 || App.settingI == 0 || App.settingJ == 0
                    || App.settingK == 0 || App.settingM == 0 || facebookDelay == 0 || googleDelay == 0 ? 0 : 1);
        else
            loadNextInterstitial(App.settingB == 0 || App.settingY == 0
                    || App.settingP == 0 || App.settingZ == 0 || App.settingA == 0 || App.settingC == 0 || facebookDelay == 0 || googleDelay == 0  ? 0 : 1);
    }

    /**
     * Loads the ad assigned to slot x in the Iran order, checked top to bottom; the first match
     * wins and Google is the fallback. After more than 8 failures it returns without loading and
     * resets the count.
     */
    private void loadIranInterstitial(int x) {
        if (failCount > 8) {
            failCount = 0;
            return;
        }
        currentInterstitial = x;
        if (facebookDelay == x)
            loadMediationInterstitial();
        else if (googleDelay == x)
            loadGoogleInterstitial();
        else if (App.settingJ == x)
            loadGoogleInterstitial();
        else if (App.settingI == x)
            loadFacebookInterstitial();
        else
            loadGoogleInterstitial();

    }

    /**
     * Same as loadIranInterstitial with the general order. Example with defaults: slot 0 loads
     * mediation; when that fails, slot 1 matches googleDelay; when that fails too, slot 2 falls to
     * whichever setting equals 2, else Google again.
     */
    private void loadNextInterstitial(int x) {
        if (failCount > 8) {
            logDebug("loadNextInterstitial errors: " + failCount);
            failCount = 0;
            return;
        }
        currentInterstitial = x;
        logDebug("loadNextInterstitial x: " + x);
        if (facebookDelay == x)
            loadMediationInterstitial();
        else if (googleDelay == x)
            loadGoogleInterstitial();
        else if (App.settingZ == x)
            loadGoogleInterstitial();
        else if (App.settingP == x)
            loadFacebookAltoInterstitial();
        else if (App.settingY == x)
            loadFacebookInterstitial();
        else
            loadGoogleInterstitial();
    }

    /**
     * Drops the failed Google ad so it cannot be shown, counts the failure, and moves to the slot
     * after googleDelay.
     */
    private void onGoogleAdFailed(int code) {
        googleLoaded = false;
        googleInterstitial = null;
        failCount++;
        App.getInstance().trackEvent("TG " + App.versionCode, "Download Google Interstitial Error", "LAN:" + countryCode + "/ Error:" + code);
        logError("onGoogleAdFailed:" + code);
        if (countryCode.contains("ir")) {
            loadIranInterstitial(googleDelay + 1);
        } else
            loadNextInterstitial(googleDelay + 1);
    }

    /**
     * Mediation failures use the same "Google" event name; the next slot is facebookDelay + 1, the
     * slot after the mediation slot.
     */
    private void onMediationAdFailed(int code) {
        mediationLoaded = false;
        mediationInterstitial = null;
        failCount++;
        App.getInstance().trackEvent("TG " + App.versionCode, "Download Google Interstitial Error", "LAN:" + countryCode + "/ Error:" + code);
        logError("onMediationAdFailed:" + code);
        if (countryCode.contains("ir")) {
            loadIranInterstitial(facebookDelay + 1);
        } else
            loadNextInterstitial(facebookDelay + 1);
    }

    /**
     * Asks the provider to apply the theme through ContentResolver.update and treats the returned
     * count as a status code. Depending on that count and on the flags, the outcome is a parked
     * result, an immediate message, or handleResult.
     */
    private void applyThemeUri(Context context, Uri data, boolean fromDownload, boolean badVersion) {
        ContentValues value = new ContentValues();
        value.putNull("");
        try {
            ContentResolver cr = context.getContentResolver();
            int rowsUpdated = cr.update(data, value, null, null);
            // Counts 10 and 11 are taken as success. A bad version still reports an apply error; a
            // download parks the applied message; a direct apply shows it at once.
            if (rowsUpdated == 10 || rowsUpdated == 11) {
               if (badVersion) {
                    applyErrorPending = true;
                    countAction();
                }
                else if (fromDownload) {
                    appliedPending = true;
                    countAction();
                } else {
                    showThemeAppliedMessage();
                }
            } else {
                // Count 20 is treated as "theme not found". Any other count clears the error; from
                // a download it then hands the file to the share path with stats off.
                if (rowsUpdated == 20) {
                    errorMessage = "ERROR 5: theme not found ";
                    handleResult(fromDownload);
                } else {
                    errorMessage = null;
                    if (fromDownload) {
                        applyPending = true;
                        sendStats = false;
                        countAction();
                    }
                }
            }

        } catch (SecurityException se) {
            // Each exception type gets its own error text, and all of them end in handleResult
            // like an early failure.
            errorMessage = "Security Exception: Permission Denial";
            handleResult(fromDownload);
        } catch (IllegalArgumentException iae) {
            errorMessage = "ERROR 8: Illegal Argument Exception";
            handleResult(fromDownload);
        } catch (Exception e) {
            errorMessage = "ERROR 9: " + e.toString();
            handleResult(fromDownload);
        }
    }

    /**
     * Cancels with a toast when write permission is missing below Android R; otherwise, or on R
     * and later, continues to startDownload.
     */
    private void checkStoragePermission() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            this.cancel(true);
            Toast.makeText(context, R.string.downloadNotAllowedMsg, Toast.LENGTH_LONG).show();
            return;
        }
        startDownload();
    }


    /**
     * Records one download of a theme file: it counts the download per theme name, toggles the
     * downloaded mark, and posts stats. Wallpaper files skip all of this. When the download is
     * being reported, the action is counted first.
     */
    private void processDownloadedFile(File filename) {
        if (downloadedPending) {
            countAction();
        }
        String attFname = filename.getName();
        if (!attFname.contains("wallpaper.jpg")) {
            // 46 is the character code of '.'. Example: "blue.attheme" gives "blue". A name
            // without a period makes substring throw StringIndexOutOfBoundsException, which
            // onPostExecute catches for status 0.
            String themeName = attFname.substring(0, attFname.lastIndexOf(46));
            int downloadNumber = preferences.getInt(themeName, 0);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(themeName, downloadNumber + 1);
            editor.apply();

            // Marks the theme as downloaded the first time and removes the mark when it was
            // already set, so the state alternates with each download.
            if (!DownloadedTheme.isDownloaded(themeName))
                DownloadedTheme.saveDownloaded(themeName);
            else
                DownloadedTheme.deleteDownloaded(themeName);
            sendThemeStats(themeName);
            // Example: downloadNumber is the count before this download, so StatsSender runs for
            // counts 0, 1 and 2 and stops from the fourth download on. sendThemeStats runs every
            // time.
            if (downloadNumber > 2)
                return;
            new StatsSender().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, attFname);
        }
    }

    /**
     * The single entry point used by onPostExecute and applyDownloadedTheme.
     */
    private void handleDownloadedFile(File file) {
        processDownloadedFile(file);
    }

    /**
     * Posts the theme name, app version and package, Android id, device model, country, signature
     * hash and certificate info to Security.getDataURL(). The response is only decoded, and a
     * failure is ignored.
     */
    private void sendThemeStats(String theme) {
        RequestParams p = new RequestParams();
        p.add("theme", theme);
        p.add("ver", ThemeUtils.getAppVersion(context));
        p.add("id", ThemeUtils.getAndroidId(context));
        p.put("pkg", context.getPackageName());
        p.put("mod", Build.BRAND + " " + Build.MODEL + " " + android.os.Build.VERSION.RELEASE);
        p.add("cc", getCountryCode(context));
        p.add("hash", signatureHash + "");
        p.add("cert", ThemeUtils.getSignatureInfo(context));

        AsyncHttpClient client = new AsyncHttpClient();
        String url = Security.getDataURL();
        client.post(url, p, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    new String(responseBody, "UTF-8");
                }
                catch (UnsupportedEncodingException UEE){
                    UEE.printStackTrace();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            }

            @Override
            public boolean getUseSynchronousMode() {
                return false;
            }

            @Override
            public void onStart() {
                // called before request is started
            }

            @Override
            public void onFinish() {
                // called when request is finished
            }
        });
    }

    /**
     * Delivers at most one parked result per call, in this order: share, downloaded, applied,
     * error message, apply error, missing app. A later flag waits until an earlier one is cleared
     * and the method runs again.
     */
    private void runPendingAction() {
        if (applyPending) {
            // The share name is the file name without ".attheme". Example: "blue.attheme" gives
            // "blue".
            ThemeUtils.shareTheme(context, downloadedFile.getName().replace(".attheme", ""), sendStats);
            applyPending = false;
        } else {
            if (downloadedPending) {
                showThemeDownloadedMessage();
            } else {
                if (appliedPending) {
                    showThemeAppliedMessage();
                }
                else if (errorPending){
                    showMessage(errorMessage);
                }
                else if (applyErrorPending){
                    applyErrorPending = false;
                    showApplyErrorDialog();
                }
                else if (plusNotFound)
                    showPlusNotFoundDialog();
            }
        }
    }

    /**
     * Shows "theme applied" with the file name without its last extension, as a snackbar in the
     * two known activities and as a toast elsewhere.
     */
    private void showThemeAppliedMessage() {
        appliedPending = false;
        String attFname = downloadedFile.getName().substring(0, downloadedFile.getName().lastIndexOf("."));
        String text = context.getString(R.string.themeApplied, attFname);
        if (context instanceof MainActivity) {
            ((MainActivity) context).showSnackMsg(((MainActivity) context).getPagerPosition(), text, null, true, false);
        } else if (context instanceof DetailsActivity) {
            ((DetailsActivity) context).showSnackbarWithAction(text, null, true, false);
        }
        else
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Does nothing while a share is pending. The name shown is the part after the first period, or
     * the whole name if there is none.
     */
    private void showThemeDownloadedMessage() {
        if (applyPending)  return;
        downloadedPending = false;
        // Example: "night.blue.attheme" becomes "night.blue", which splits to show "blue".
        // "blue_wallpaper.jpg" becomes "blue".
        String attFname = downloadedFile.getName().contains("wallpaper") ? downloadedFile.getName().replace("_wallpaper.jpg", "") : downloadedFile.getName().replace(".attheme", "");
        String[] parts = attFname.split("\\.");
        String text = context.getString(R.string.themeDownloaded, parts.length > 1 ? parts[1] : attFname);
        if (context instanceof MainActivity) {
            ((MainActivity) context).showSnackMsg(((MainActivity) context).getPagerPosition(), text, attFname, false, !applyPending);
        } else if (context instanceof DetailsActivity) {
            ((DetailsActivity) context).showSnackbarWithAction(text, attFname, false, !applyPending);
        }
        else
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }


    /**
     * Shows the apply-error dialog on the UI thread; OK opens the help page from getChannelUrl for
     * the device language.
     */
    private void showApplyErrorDialog() {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.app_name);
                builder.setMessage(context.getString(R.string.ErrorApplyingTheme));
                builder.setPositiveButton(context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String url = getChannelUrl();
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        context.startActivity(browserIntent);
                        App.getInstance().trackEvent("TG " + App.versionCode, "Error applying theme", "Click");
                    }
                });
                builder.show();
                App.getInstance().trackEvent("TG " + App.versionCode, "Error applying them", "Show");
            }
        });
    }


    /**
     * The error flag is cleared even when there is no text, so a null message does not keep the
     * flag set.
     */
    private void  showMessage(String text) {
        errorPending = false;
        if (text == null) return;
        if (context instanceof MainActivity) {
            ((MainActivity) context).showSnackMsg(((MainActivity) context).getPagerPosition(), text, null, false, false);
        } else if (context instanceof DetailsActivity) {
            ((DetailsActivity) context).showSnackbarWithAction(text, null, false, false);
        }
        else
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows the Facebook ad directly, assuming it was loaded; a show failure falls back like a
     * load failure.
     */
    private void showFacebookInterstitial() {
        actionCount = 0;
        try {
            faceInterstitial.show();
            faceLoaded = false;
            App.getInstance().trackEvent("TG " + App.versionCode, "Download Face Interstitial Show", "LAN:" + countryCode);
        } catch (Exception ex) {
            onFacebookError(ex.toString());
        }
    }

    private void showFacebookAltoInterstitial() {
        actionCount = 0;
        try {
            faceAltoInterstitial.show();
            faceAltoLoaded = false;
            App.getInstance().trackEvent("TG " + App.versionCode, "Download Face A Interstitial Show", "LAN:" + countryCode);
        } catch (Exception ex) {
            onFacebookAltoError(ex.toString());
        }
    }

    /**
     * Shows the loaded Google ad on the UI thread, unless an ad has already shown in this task. If
     * queuing the show throws, the slot after googleDelay is tried.
     */
    private void showGoogleInterstitial() {
        actionCount = 0;
        logDebug("showGoogleInterstitial");
        if (!mediationShown && !googleShown && !interstitialDisplayed) {
            try {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (googleInterstitial != null) {
                            googleInterstitial.show((AppCompatActivity) context);
                            googleShown = true;
                            googleLoaded = false;
                            App.getInstance().trackEvent("TG " + App.versionCode, "Download Google Interstitial Show", "LAN:" + countryCode);
                            logDebug("showGoogleInterstitial:" + googleInterstitial.getResponseInfo().getMediationAdapterClassName());
                        }
                    }
                });
            } catch (Exception ex) {
                logError("showGoogleInterstitial" + ex.toString());
                if (countryCode.contains("ir"))
                    loadIranInterstitial(googleDelay + 1);
                else
                    loadNextInterstitial(googleDelay + 1);
            }
        }
    }

    /**
     * Marks ads as wanted, then shows the ad for the current slot only if it has loaded. If none
     * is ready, the pending result runs at once, and an ad that loads later shows itself through
     * readyToShow.
     */
    private void showInterstitials() {
        readyToShow = true;
        logDebug("showInterstitials:" + currentInterstitial + "/mediationLoaded:" + mediationLoaded + "/mediationShown:" + mediationShown + "/googleLoaded:" + googleLoaded + "/gShown:" + googleShown);
        // The first match wins: the ad whose slot equals currentInterstitial and is loaded, or any
        // loaded Google ad if nothing has shown.
        if (facebookDelay == currentInterstitial && mediationLoaded && !mediationShown)
            showMediationInterstitial();
        else if (googleDelay == currentInterstitial && googleLoaded && !googleShown)
            showGoogleInterstitial();
        else if (App.settingZ == currentInterstitial && googleLoaded && !googleShown)
            showGoogleInterstitial();
        else if (App.settingP == currentInterstitial && faceAltoLoaded)
            showFacebookAltoInterstitial();
        else if (App.settingY == currentInterstitial && faceLoaded)
            showFacebookInterstitial();
        else if (!mediationShown && !googleShown && !interstitialDisplayed && googleLoaded)
            showGoogleInterstitial();
        else
            ((Activity) context).runOnUiThread(new Runnable() {
                // No ad is ready, so the parked result is delivered now on the UI thread.
                @Override
                public void run() {
                    runPendingAction();
                }
            });
    }


    /**
     * Streams the file at arg[0] into the themes directory in 1024-byte chunks. It returns the
     * bytes written, -2 for an IOException mentioning "timeout", and -3 for other IOExceptions.
     * The first connection gives only the response code and length; the bytes come from a second
     * stream opened on the URL.
     */
    @Override
    protected Integer doInBackground(String... arg) {
        logDebug("doInBackground");
        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection conn = null;
        int total = 0;
        try {
            URL url = new URL(arg[0]);
            conn = (HttpURLConnection) url.openConnection();
            // Identity encoding keeps the Content-Length equal to the bytes read, which the
            // progress percentage relies on.
            conn.setRequestProperty("Accept-Encoding","identity");
            conn.setReadTimeout(3000);
            conn.setConnectTimeout(7000);
            conn.connect();

            int response = conn.getResponseCode();

            contentLength = conn.getContentLength();
            progressDialog.setMax(contentLength);
            logDebug("doInBackground response:" + response + "/" + arg[0] + "/" + contentLength);

            // Creates the themes directory if needed, then points downloadedFile at downloadName
            // inside it.
            downloadedFile = new File(ThemeUtils.getThemesDirectory(context));
            downloadedFile.mkdirs();
            downloadedFile = new File(downloadedFile, downloadName);

            // download the file
            input = new BufferedInputStream(url.openStream());
            output = new FileOutputStream(downloadedFile);
            byte data[] = new byte[1024];
            long total_progress = 0;
            int count;
            // The byte count is published after every chunk. Example: a 3000-byte file publishes
            // 1024, 2048 and 3000.
            while ((count = input.read(data)) != -1) {
                total_progress += count;
                total = (int) total_progress;
                publishProgress((int) total_progress);
                output.write(data, 0, count);
                // On cancel, the partial file is deleted and the loop ends; AsyncTask then sends
                // the result to onCancelled, not to onPostExecute.
                if (isCancelled()) {
                    progressDialog.dismiss();
                    downloadedFile.delete();
                    output.close();
                    break;
                }
            }
            output.flush();
            output.close();
            output = null;
        } catch (FileNotFoundException fe) {
            Log.e("doInBackground", fe.toString());
            // A missing remote file or an unwritable target returns the bytes written so far,
            // often 0, which leads onPostExecute to the retry lookup.
            ThemeUtils.saveDownloadPath(context);
        } catch (IOException ie) {
            ie.printStackTrace();
            // Returned at once, but the finally block below still disconnects the connection.
            return ie.getMessage() != null && ie.getMessage().contains("timeout") ? -2 : -3;
        } catch (Exception e) {
            Log.e("doInBackground", e.toString());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        return total;
    }

    /**
     * Dismisses the dialog and routes the result. Negative codes show a message. Zero triggers one
     * lookup under the base themes path. A positive count records or applies the file according to
     * applyTheme and downloadStatus. At the end, the download error key is stored or cleared.
     */
    @Override
    protected void onPostExecute(Integer total) {
        super.onPostExecute(total);
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        logDebug("onPostExecute:" + total);
       String message = "";
        // -2 gives the read-timeout text and -3 the connection-timeout text. These messages are
        // also stored under "downloadError" at the end.
        if (total < 1) {
            if (total <= -2) {
                if (total == -2)
                    message = "Failed to download. Please try again later\nRead Timeout";
                else
                    message = "Failed to download. Please try again later\nConnection Timeout";
                showMessage(message);
            } else {
                // With nothing downloaded, the file is looked for under the base themes path, off
                // the UI thread. If it exists, a new instance downloads it with this task's
                // applyTheme, unless this task is already that new instance.
                themesPath = ThemeConfig2.baseDir + "themes/";
                final String themeUrl = themesPath + downloadName;
                new UrlChecker() {
                    @Override
                    protected void onPostExecute(Boolean exists) {
                        if (!exists || retried) {
                            String message = "ERROR 2: Theme not found";
                            Toast.makeText(context, message + "\n" + context.getString(R.string.badServerResponse), Toast.LENGTH_LONG).show();
                            saveErrorMessage(message, 0);
                        }
                        else {
                            ThemeDownloader.this.cancel(true);
                            ThemeDownloader d = new ThemeDownloader(context, downloadName, downloadStatus, applyTheme);
                            d.retried = true;
                            d.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, themeUrl);
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, themeUrl);
            }
        }
        // Nothing here reads the pending flags except through countAction, which
        // processDownloadedFile calls when downloadedPending is set.
        if (total > 0) {
            if (!applyTheme) {
                if (downloadStatus == 0) {
                    try {
                        downloadedPending = true;
                        handleDownloadedFile(downloadedFile);
                    } catch (StringIndexOutOfBoundsException siobe) {
                        Toast.makeText(context, context.getString(R.string.unableToFinishDownload), Toast.LENGTH_SHORT).show();
                        siobe.printStackTrace();
                    }
                }
                // Status 1 marks the download as reported only when the file name contains
                // "wallpaper", so other status-1 files are recorded without a message.
                if (downloadStatus == 1) {
                    if (downloadedFile.getName().contains("wallpaper"))
                        downloadedPending = true;
                    handleDownloadedFile(downloadedFile);
                }
            }
            // Status 0 applies the downloaded file itself. Other statuses apply the theme matching
            // a downloaded wallpaper, using ".attheme" or ".xml" depending on ThemeConfig2.updating.
            if (applyTheme) {
                if (downloadStatus == 0) {
                    try {
                        applyDownloadedTheme(context, downloadedFile, true);
                    } catch (StringIndexOutOfBoundsException siobe) {
                        message = "ERROR 3:" + context.getString(R.string.unableToFinishDownload);
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                        siobe.printStackTrace();
                    }
                } else {
                    downloadName = downloadName.replaceAll("_wallpaper.jpg", "");
                    downloadedFile = new File(ThemeUtils.getThemesDirectory(context), downloadName + (ThemeConfig2.updating ? ".attheme" : ".xml"));
                    applyDownloadedTheme(context, downloadedFile, true);
                }
            }
        }
        // Runs before the retry lookup finishes, so with nothing downloaded it first clears
        // "downloadError"; a later "ERROR 2" from that lookup then stores the new error.
        saveErrorMessage(message, 0);
    }

    /**
     * Updates the dialog text and bar. Example: 512 of 2048 bytes gives 25%. Wallpapers show the
     * formatted total size instead of a percentage.
     */
    @Override
    protected void onProgressUpdate(Integer... values) {
        if (values == null || progressDialog == null)
            return;
        try {
            super.onProgressUpdate(values);
            int percent = (100 * values[0] / contentLength);
            if (downloadStatus == 1) {
                progressDialog.setMessage(context.getString(R.string.downloadFile) + "\n" + downloadName + "\n\n" + context.getString(R.string.downloadSize) + formatSize(contentLength) + "\n\n" + context.getString(R.string.downloading));
            } else {
                progressDialog.setMessage(context.getString(R.string.downloading) + downloadName + "\n\n" + percent + "%");
            }
            progressDialog.setProgress(values[0]);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Status 2 cancels itself on purpose in its constructor, so only real cancellations get the
     * toast.
     */
    @Override
    protected void onCancelled() {
        if (downloadStatus < 2)
            Toast.makeText(context, context.getString(R.string.cancelled), Toast.LENGTH_SHORT).show();
    }

    // Called before the task is executed(invoked on the UI thread)
    // Executed on thread that called execute();
    @Override
    protected void onPreExecute() {
        // Status 2 builds no dialog, so it stops here before touching it.
        super.onPreExecute();
        if (downloadStatus == 2)
            return;
        logDebug("onPreExecute dstatus:" + downloadStatus + "/downloadFileName:" + downloadName);
        if (downloadStatus != 1)
            progressDialog.setMessage(context.getString(R.string.downloading) + downloadName);
        progressDialog.setProgress(0);
        // Cancelling the dialog cancels the task, which deletes the partial file in
        // doInBackground.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                // When canceled by user
                ThemeDownloader.this.cancel(true);
            }
        });
    }

    /**
     * Posts the theme file name and network country as one JSON form field to the log counter URL.
     * Every error is caught and printed, and nothing is returned.
     */
    public class StatsSender extends AsyncTask<String, Integer, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... arg) {
            try {
                String countryCode = "";
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null) {
                    // Uppercase network country; the value stays empty when no TelephonyManager is
                    // available.
                    String cc = tm.getNetworkCountryIso().toUpperCase();
                    if (cc != null) {
                        countryCode = cc;
                    } else {
                        countryCode = "";
                    }
                }
                JSONObject json = new JSONObject();
                json.put("CC", countryCode);
                json.put("theme", arg[0]);
                HttpClient httpClient = new DefaultHttpClient();
                String url = ThemeConfig2.baseDir + Security.getLogCounterUrl();
                try {
                    HttpPost httpPost = new HttpPost(url);
                    List<NameValuePair> params = new ArrayList<>(2);
                    params.add(new BasicNameValuePair("json", json.toString()));
                    // The Referer header is "<name without extension>:<Android id>" and is sent
                    // only when an id is available.
                    String name = arg[0].substring(0, arg[0].lastIndexOf('.'));
                    String aId = ThemeUtils.getAndroidId(context);
                    if (aId != null)
                        httpPost.addHeader("Referer", name + ":" + aId);
                    httpPost.setEntity(new UrlEncodedFormEntity(params));
                    HttpResponse response = null;
                    response = httpClient.execute(httpPost);
                    InputStream in = (response != null) ? response.getEntity().getContent() : null;
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void avoid) {
        }

    }

    /**
     * Both logging methods have empty bodies, so every logDebug and logError call writes nothing.
     */
    private void logDebug(String text){
    }

    private void logError(String text){
    }
}
