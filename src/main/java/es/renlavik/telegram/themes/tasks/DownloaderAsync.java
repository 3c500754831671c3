/*
 * Downloads a theme or wallpaper file into the app's download folder on a background thread, shows
 * progress in a dialog, and then either records the download or passes the file to an installed
 * content provider to apply it. Each constructor checks storage permission and calls launch, which
 * checks the app signature, starts loading an interstitial ad and shows the progress dialog; the
 * caller must then execute the task with the file URL. After the download or apply step, boolean
 * flags record which message is pending. checkIfShowInterstitial then either shows an ad first or
 * calls shareIfNeeded, which delivers the first pending message. Download counts persist in
 * default shared preferences and are reported to Firebase and to server URLs built from Globals
 * and Security.
 */
package es.renlavik.telegram.themes.tasks;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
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
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import es.renlavik.telegram.themes.App;
import es.renlavik.telegram.themes.DownloadedTheme;
import es.renlavik.telegram.themes.Globals;
import es.renlavik.telegram.themes.R;
import es.renlavik.telegram.themes.Utility;
import es.renlavik.telegram.themes.activities.DetailsActivity;
import es.renlavik.telegram.themes.activities.MainActivity;
import es.renlavik.telegram.themes.firebase.FirebaseController;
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


@SuppressWarnings("deprecation")
public class DownloaderAsync extends AsyncTask<String, Integer, Integer> {

    /**
     * Map keys that getGroupData writes for each matching provider and that applyIt reads back to
     * get the authority.
     */
    private final static String FIELD_LABEL = "label";
    private final static String FIELD_AUTHORITY = "authority";
    /**
     * Read permissions a content provider must declare for getGroupData to list it; either of the
     * two values qualifies.
     */
    private final static String PERMISSION = "org.telegram.plus.android.provider.ACCESS";
    private final static String PERMISSION_BETA = "org.telegram.plus.beta.android.provider.ACCESS";
    private final static String TAG = DownloaderAsync.class.getSimpleName();
    /**
     * Preferences key under which the download counter persists between tasks; loadDownloadsValues
     * reads it and checkIfShowInterstitial writes it.
     */
    private final static String TAG_DOWNLOAD_COUNTER = "K";
    /**
     * Base of the address used for the HEAD check in onPostExecute; it is static, so onPostExecute
     * reassigns it before use.
     */
    private static String URL = Globals.SERVER + "themes/";
    /**
     * Each instance keeps its own title, apply flag, status and progress dialog, so a second
     * download does not change those of one still running.
     */
    private String sTitle;
    /**
     * When true, a successful download is applied rather than only recorded; the third constructor
     * takes it from its send argument.
     */
    private boolean applyTheme;
    private ProgressDialog mProgressDialog;
    /**
     * 0 is a plain download, 1 switches the dialog to horizontal progress with size text, and 2
     * applies an already stored file without downloading, so onPreExecute and onCancelled skip
     * their work for it.
     */
    private int dstatus = 0;
    /**
     * File name in the download folder; it is also appended to the server path when onPostExecute
     * checks whether the theme exists.
     */
    private String downloadFileName;
    private String authority;
    /**
     * Hash of the first signing certificate, set in launch; sendDetails sends it and the failed
     * signature branch logs it. It stays 0 if launch never sets it.
     */
    private int hashcode;
    /**
     * Shared analytics bundle: keys put by launch and by the ad callbacks accumulate in it across
     * events.
     */
    private Bundle b = new Bundle();
    private Context mContext;

    /**
     * Value of getContentLength for the download; it becomes the progress maximum and the divisor
     * for the percent shown.
     */
    private int fileSizeBytes;
    /**
     * Set by doInBackground to the written file, or by the status-2 constructor and the apply
     * branch of onPostExecute to a stored file; the message methods read its name.
     */
    private File downloadedFile;

    /**
     * Set by applyIt on Android R and later when the installed target package passes the version
     * check; processApply then shows the error dialog instead of the apply message.
     */
    private boolean needUpdate;

    /**
     * Loaded interstitial, or null before a load succeeds and after dismissal or failure;
     * showGoogleInterstitial shows it only when it is non-null.
     */
    private InterstitialAd gInterstitialAd;

    /**
     * Ad unit ids; loadNextInterstitial picks the second one when the context is a DetailsActivity
     * and the first otherwise.
     */
    private String G_AD_UNIT_ID = "AlEXnoQ";
    private String MEDIATION_AD_UNIT_ID = "AlEXnoQ";
    private String currentAdUnit = G_AD_UNIT_ID;

    private SharedPreferences preferences;
    /**
     * When true, interstitial counting runs even if the ACTION_I preference is false.
     */
    private boolean LOG = false;
    private boolean themeNameFirst = true;
    private boolean onlyThemeName = true;
    /**
     * Number of counted actions shown without an ad before one is shown. With actionK 2 the
     * counter goes 1 and 2 (messages delivered directly), then 3 exceeds it, an ad is shown and
     * the counter resets to 0.
     */
    private int actionK = 0;
    /**
     * When true, shareIfNeeded shares the downloaded file and skips every other pending message.
     */
    private boolean shareFile = false;
    private String currentErrorMsg;
    /**
     * Pending-message flags; shareIfNeeded consumes them in the order download, apply, error
     * snack, error dialog, missing-app dialog.
     */
    private boolean showDownloadSnack = false;
    private boolean showApplySnack = false;
    private boolean showErrorSnack = false;
    private boolean showErrorToast = false;
    private boolean showPlusDialog = false;
    /**
     * Last argument passed to loadNextInterstitial; it is only written to the log.
     */
    private int currentX = 0;
    private boolean debugI;
    private int downloadCounter;
    /**
     * Passed to Utility.shareFile; processApply clears it when it switches an apply to a share.
     */
    private boolean SEND = true;
    /**
     * Set once a message is waiting on an ad, so the load callback shows the ad as soon as it
     * arrives.
     */
    private boolean readyToShow = false;
    private boolean gShown = false;
    /**
     * Consecutive ad failures; loadNextInterstitial stops retrying once this passes 8.
     */
    private int errors;
    // Set on the one new instance a download that got nothing starts, so that it starts no other.
    private boolean retried;

    /**
     * Starts a download with dstatus 0 that is applied when apply is true. Below Android M there
     * are no runtime permissions, so launch runs directly; on M and later
     * readAskingPermissionIfNeeded decides whether it runs at all. The caller still executes the
     * task afterwards.
     */
    public DownloaderAsync(Context context, String title, boolean apply) {
        mContext = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        mProgressDialog = new ProgressDialog(mContext);
        downloadFileName = title;
        applyTheme = apply;
        dstatus = 0;

        logD("DownloaderAsync 1 applyTheme:" + applyTheme + "*/dstatus:" + dstatus + "/send:" + SEND);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            readAskingPermissionIfNeeded();
        } else
            launch();
    }

    /**
     * Starts a download that is never applied, with the given status. When shareF is true,
     * shareIfNeeded shares the file once the ad and message flow reaches it.
     */
    public DownloaderAsync(Context context, String title, boolean shareF, int status) {
        mContext = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        mProgressDialog = new ProgressDialog(mContext);
        downloadFileName = title;
        applyTheme = false;
        dstatus = status;
        SEND = true;
        shareFile = shareF;

        logD("DownloaderAsync 0 applyTheme:" + applyTheme + "*/dstatus:" + dstatus + "/send:" + SEND);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            readAskingPermissionIfNeeded();
        } else
            launch();
    }

    /**
     * Unlike the other constructors it creates no progress dialog; launch creates one. With status
     * 2 nothing is downloaded: the stored file is applied at once with send false, and launch
     * never runs.
     */
    public DownloaderAsync(Context context, String title, int status, boolean send) {
        mContext = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        downloadFileName = title;
        applyTheme = send;
        dstatus = status;

        logD("DownloaderAsync 3 applyTheme:" + applyTheme + "*/dstatus:" + dstatus + "/send:" + SEND);

        if (status == 2) {
            // Marking the task cancelled means that, if it is still executed, AsyncTask calls
            // onCancelled instead of onPostExecute, and onCancelled shows no toast for status 2.
            cancel(true);
            downloadedFile = new File(Utility.getDownloadPath(mContext), downloadFileName);
            applyIt(mContext, downloadedFile, false);


        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            readAskingPermissionIfNeeded();
        } else
            launch();
    }

    /**
     * Tries the largest unit first and uses the first power of 1024 that bytes strictly exceeds.
     * For example, 1536 bytes passes 1024 and gives "1.50KB", while exactly 1024 bytes passes no
     * power and is returned as plain "1024".
     */
    private static String getSizeAsString(long bytes) {
        String[] s = {"", "KB", "Mb", "Gb", "Tb", "Pb", "E"};
        for (int i = s.length - 1; i > 0; i--) {
            double v = Math.pow(1024, i);
            if (bytes > v) {
                return String.format("%3.2f%s", bytes / v, s[i]);
            }
        }
        return Long.toString(bytes);
    }

    /**
     * Prefers a two-letter SIM country, then the network country unless the phone is CDMA, where
     * the network country is not dependable. Any failure or missing value falls back to the
     * default language code, for example "es", which is a language and not a country.
     */
    private static String getUserCountry(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            final String simCountry = tm.getSimCountryIso();
            if (simCountry != null && simCountry.length() == 2) { // SIM country code is available
                return simCountry.toLowerCase(Locale.US);
            } else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) { // not a CDMA device
                String networkCountry = tm.getNetworkCountryIso();
                if (networkCountry != null && networkCountry.length() == 2) { // network country code is available
                    return networkCountry.toLowerCase(Locale.US);
                }
            }
        } catch (Exception e) {
        }
        return Locale.getDefault().getLanguage().toLowerCase(Locale.US);
    }

    /**
     * Returns true only when the package installer of the given package, or of this app when
     * packageName is null, is one of the two listed stores. A null installer, as for a package
     * installed outside a store, gives false.
     */
    public static boolean verifyInstallerId(Context context, String packageName) {
        final List<String> validInstallers =
                new ArrayList<>(Arrays.asList("com.android.vending",
                        "com.google.android.feedback"));

        String p = packageName;
        if (p == null)
            p = context.getPackageName();

        final String installer = context.getPackageManager().getInstallerPackageName(p);

        return null != installer && validInstallers.contains(installer);

    }

    /**
     * Checks storage, the file and a matching provider, builds a content URI and hands it to
     * processApply, which reports its own outcome. Every other path leaves a reason in
     * currentErrorMsg and ends in applyResult. Because currentErrorMsg is instance state, an error
     * already set before this call also skips the provider step.
     */
    private void applyIt(final Context context, final File file, final boolean send) {

        if (send) {
            // Counting happens before the apply is tried, so it is recorded even if the apply then
            // fails.
            sendCount(file);
        }

        String almacenamiento = Environment.getExternalStorageState();
        if (almacenamiento.equals(Environment.MEDIA_MOUNTED)) {
            if (file.exists()) {
                final String filePath = file.getAbsolutePath();
                final String displayName = file.getName();

                // The first provider is used unless its authority contains "beta" and a second one
                // exists, in which case the second is used.
                List<Map<String, String>> providers = getGroupData();
                if (providers != null && providers.size() > 0) {
                    Map<String, String> mapa = providers.get(0);
                    authority = mapa.get(FIELD_AUTHORITY);

                    try {

                        // A provider without an authority throws here, which is recorded as error
                        // 4 and skips the apply.
                        if (authority.contains("beta") && providers.size() > 1) {
                            mapa = providers.get(1);
                            authority = mapa.get(FIELD_AUTHORITY);
                        }
                    } catch (Exception e) {
                        currentErrorMsg = "ERROR 4: applying theme";
                    }

                    if (TextUtils.isEmpty(currentErrorMsg)) {

                        needUpdate = false;
                        // From Android R on, the theme is first copied through Utility.saveFile
                        // and the content URI is built from the saved path inside the callback.
                        // The method returns early; processApply reaches applyResult itself when
                        // the provider fails.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            try {
                                // The target package is checked only on R and later. Its version
                                // code qualifies when it ends in 0 or 7 or when the package came
                                // from an accepted store; a qualifying code of at most 18797, for
                                // example 18790, sets needUpdate and error 6, while 18801 does
                                // not. An absent package leaves needUpdate false.
                                PackageInfo info = context.getPackageManager().getPackageInfo("org.telegram.plus", 0);
                                long code = info.getLongVersionCode();
                                String name = info.versionName;

                                if (code % 10 == 0 || code % 10 == 7 || verifyInstallerId(context, "org.telegram.plus")) {
                                    if (code <= 18797) {
                                        needUpdate = true;
                                        currentErrorMsg = "ERROR 6";
                                    }
                                }
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                            // The callback receives the path of the saved copy, and that path goes
                            // into the URI instead of the original file path.
                            Utility.saveFile(filePath, context, displayName, "", new Utility.SaveFileDelegate() {
                                @Override
                                public void onFileSaved(String path, Uri uri) {
                                    Uri u = Uri.parse("content://" + authority + "/theme:" + path);
                                    processApply(context, u, send, needUpdate);
                                }
                            });
                            return;
                        } else {
                            // Below R the original absolute path is placed directly after "theme:"
                            // in the URI.
                            Uri u = Uri.parse("content://" + authority + "/theme:" + filePath);
                            processApply(context, u, send, needUpdate);
                            return;
                        }
                    }
                } else {
                    try {
                        // No matching provider was found, so a launch intent is used to tell
                        // whether the target package is installed. Installed means error 101, or a
                        // string resource when a second listed package is also installed; not
                        // installed means error 102 plus the dialog offering the store page.
                        boolean plusInstalled = context.getPackageManager().getLaunchIntentForPackage("org.telegram.plus") != null;
                        if (plusInstalled) {
                            boolean greenify = context.getPackageManager().getLaunchIntentForPackage("com.oasisfeng.greenify") != null;
                            if (greenify) {
                                currentErrorMsg = mContext.getString(R.string.error_greenify);
                            } else {
                                currentErrorMsg = "Error 101: Plus Messenger app not found";

                            }
                        } else {
                            currentErrorMsg = "Error 102: Plus Messenger app not found";
                            showPlusDialog = true;
                        }
                    } catch (Exception e) {
                        currentErrorMsg = e.toString();
                    }
                }
            } else {
                // Reached when the file is missing, for example when the stored name does not
                // match the downloaded file.
                currentErrorMsg = "Error 11: Theme not found";
            }
        } else
            currentErrorMsg = "Error 12: Can't read SD/Internal memory";


        // Reached only on failure paths; the successful provider paths returned earlier.
        applyResult(send);

    }

    /**
     * Without a missing-app dialog pending, an error during a send turns into the error dialog
     * queued behind the ad flow. With the dialog pending, a send queues it behind the ad, while a
     * direct apply shows it at once. The message is then saved under applyError, or the old entry
     * is removed when it is empty.
     */
    private void applyResult(boolean send) {
        if (!showPlusDialog) {
            if (send && !TextUtils.isEmpty(currentErrorMsg)) {
                showErrorToast = true;
            }
            checkIfShowInterstitial();
        } else {
            if (send) {
                checkIfShowInterstitial();
            } else
                showPlusNotFoundDialog();
        }

        writeError(currentErrorMsg, 1);
    }

    /**
     * Counting runs only when the ACTION_I preference (default true) or LOG is set; otherwise the
     * pending message is delivered with no ad and the stored counter is left unchanged. The
     * counter is saved only after the counting branch.
     */
    private void checkIfShowInterstitial() {
        if (preferences.getBoolean("ACTION_I", true) || LOG) {
            downloadCounter++;
            if (downloadCounter > actionK) {
                showInterstitials();
                downloadCounter = 0;
            } else
                shareIfNeeded();
        } else {
            shareIfNeeded();
            return;
        }

        preferences.edit().putInt(TAG_DOWNLOAD_COUNTER, downloadCounter).apply();
    }

    /**
     * Scans every installed package together with its providers and keeps label and authority of
     * each provider whose read permission is one of the two constants. Any exception ends the
     * scan, and the entries found so far are still returned, so the result is never null. Order
     * follows getInstalledPackages.
     */
    private List<Map<String, String>> getGroupData() {
        List<Map<String, String>> groupData = new ArrayList<>();
        try {
            PackageManager m = mContext.getPackageManager();
            List<PackageInfo> packs = m.getInstalledPackages(PackageManager.GET_PROVIDERS);
            if (packs != null) {
                for (PackageInfo pack : packs) {
                    ProviderInfo[] providers = pack.providers;
                    if (providers != null) {
                        for (ProviderInfo provider : providers) {
                            String readPermission = provider.readPermission;
                            if (readPermission != null && (readPermission.equals(PERMISSION) || readPermission.equals(PERMISSION_BETA))) {
                                String label = provider.loadLabel(m).toString();
                                Map<String, String> data = new HashMap<>();
                                data.put(FIELD_LABEL, label);
                                data.put(FIELD_AUTHORITY, provider.authority);
                                groupData.add(data);
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return groupData;
    }

    /**
     * Picks a link by the default language with substring tests in the order shown; the first
     * match wins, and anything unmatched gets the last link.
     */
    private String getLangLink() {
        final String locale = Locale.getDefault().getLanguage().toLowerCase(Locale.US);
        if (locale.contains("es")) {
            return "https://t.me/plusmsgres/314";
        } else if (locale.contains("ru")) {
            return "https://t.me/plusmsgrru/160";
        } else if (locale.contains("pt")) {
            return "https://t.me/plusmsgrpt/239";
        } else if (locale.contains("uz")) {
            return "https://t.me/plusmsgr_uz/240";
        } else if (locale.contains("ir") || locale.contains("fa")) {
            return "https://t.me/plusmsgrir/135";
        }
        return "https://t.me/plusmsgr/322";
    }

    /**
     * When the consent SDK says ads cannot be requested, the AdMob "npa" extra requests
     * non-personalized ads. The load is posted to the UI thread because InterstitialAd.load must
     * be called on the main thread, which also requires the context to be an Activity.
     */
    private void initGoogleInterstitial() {
        Bundle extras = new Bundle();
        if (!UserMessagingPlatform.getConsentInformation(mContext).canRequestAds()) {
            extras.putString("npa", "1");
        }

        AdRequest adRequest = new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                .build();


        Bundle b = new Bundle();
        b.putString("version", Utility.getVersionInfo(mContext));
        b.putString("adUnit", currentAdUnit);
        FirebaseAnalytics.getInstance(mContext).logEvent("DownloaderInitGoogle", b);

        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                InterstitialAd.load(mContext, currentAdUnit, adRequest, new InterstitialAdLoadCallback() {
                            @Override
                            public void onAdLoaded(InterstitialAd interstitialAd) {
                                // If a message is already waiting (readyToShow), the ad is shown
                                // right away; otherwise it is kept until showInterstitials asks
                                // for it.
                                gInterstitialAd = interstitialAd;

                                logD("loadGInterstitital loadAd " + gInterstitialAd.getAdUnitId() + "/" + adRequest.getContentUrl() + "/readyToShow:" + readyToShow);

                                if (readyToShow) {
                                    showGoogleInterstitial();
                                }

                                interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                                    @Override
                                    public void onAdDismissedFullScreenContent() {
                                        // Called when fullscreen content is dismissed.
                                        // Make sure to set your reference to null so you don't
                                        // show it a second time.

                                        b.putString("adUnit", currentAdUnit);
                                        FirebaseAnalytics.getInstance(mContext).logEvent("DownloaderOnAdDismissed", b);
                                        // Clearing the reference prevents a second showing, and
                                        // shareIfNeeded then delivers the message that was waiting
                                        // behind the ad.
                                        gInterstitialAd = null;
                                        shareIfNeeded();
                                    }

                                    @Override
                                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                                        // Called when fullscreen content failed to show.
                                        onGoogleAdFailed(adError.getMessage());
                                    }

                                    @Override
                                    public void onAdShowedFullScreenContent() {
                                        // Called when fullscreen content is shown.
                                        gShown = true;
                                        b.putString("adUnit", currentAdUnit);
                                        FirebaseAnalytics.getInstance(mContext).logEvent("DownloaderOnAdShowed", b);
                                    }
                                });
                            }

                            @Override
                            public void onAdFailedToLoad(LoadAdError loadAdError) {
                                // Both load and show failures go to onGoogleAdFailed, which counts
                                // the failure and starts another load.
                                onGoogleAdFailed(loadAdError.getMessage());
                            }
                        });
            }
        });
    }

    /**
     * Runs from the constructor, so the dialog is already up when the caller executes the task and
     * onPreExecute adds its message. A valid signature starts the ad load and shows the dialog if
     * storage is mounted. An invalid one cancels the task, logs the hash and sets readyToShow, so
     * the ad appears as soon as it loads.
     */
    private void launch() {
        b.putString("apply", applyTheme + " theme " + downloadFileName);
        b.putString("version", Utility.getVersionInfo(mContext));
        FirebaseAnalytics.getInstance(mContext).logEvent("DownloaderLaunch", b);

        loadDownloadsValues();

        logD("launch");

        try {
            PackageManager p = mContext.getPackageManager();
            PackageInfo a = p.getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = a.signatures;
            // The hash of the first signature is kept so that sendDetails can report it.
            // A package without signatures gets no hash, and the check below refuses it.
            if (signatures != null && signatures.length > 0) hashcode = signatures[0].hashCode();

            if (Security.hashFine(signatures)) {
                loadInterstitials();
                if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    Toast.makeText(mContext, "ERROR: " + mContext.getString(R.string.sdcard_error), Toast.LENGTH_LONG).show();
                } else {
                    try {
                        // A fresh dialog replaces the one from the constructor, so onPreExecute,
                        // doInBackground and onPostExecute all use this instance.
                        mProgressDialog = new ProgressDialog(mContext);
                        mProgressDialog.setCancelable(true);
                        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        if (dstatus == 1) {
                            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                            mProgressDialog.setMessage(mContext.getString(R.string.downloading_wallpaper));
                        }

                        mProgressDialog.setProgress(0);
                        mProgressDialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                Toast.makeText(mContext, "FATAL ERROR\n" + mContext.getString(R.string.bad_signature), Toast.LENGTH_SHORT).show();
                this.cancel(true);

                b.putString("hashcode", hashcode + "");
                FirebaseAnalytics.getInstance(mContext).logEvent("DownloaderHashcode", b);

                readyToShow = true;
                loadInterstitials();
            }
        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * ACTION_K falls back to the current actionK of 0; the counter resumes from the value saved by
     * earlier tasks.
     */
    private void loadDownloadsValues() {
        debugI = preferences.getBoolean("DEBUG_I", false);
        actionK = preferences.getInt("ACTION_K", actionK);
        downloadCounter = preferences.getInt(TAG_DOWNLOAD_COUNTER, 0);
    }

    private void loadInterstitials() {
        loadNextInterstitial(0);
    }

    /**
     * errors is raised before each retry, so the ninth consecutive failure makes it 9, ends
     * retrying and resets it. That allows nine load attempts in all. The ad unit is chosen again
     * on each attempt from the context type.
     */
    private void loadNextInterstitial(int x) {
        if (errors > 8) {
            logD("loadNextInterstitial errors: " + errors);
            errors = 0;
            return;
        }
        currentX = x;
        logD("loadNextInterstitial x: " + x);
        currentAdUnit = (mContext instanceof DetailsActivity) ? MEDIATION_AD_UNIT_ID : G_AD_UNIT_ID;
        initGoogleInterstitial();
    }

    /**
     * Both logging helpers have empty bodies, so every logD and logE call produces no output.
     */
    private void logD(String text) {
    }

    private void logE(String text) {
    }

    /**
     * A new bundle is used so that the error keys do not enter the shared bundle b.
     */
    private void onGoogleAdFailed(String msg) {
        errors++;
        Bundle b = new Bundle();
        b.putString("adUnit", currentAdUnit);
        b.putString("error", msg);
        b.putString("version", Utility.getVersionInfo(mContext));
        FirebaseAnalytics.getInstance(mContext).logEvent("DownloaderOnGoogleAdFailed", b);

        gInterstitialAd = null;

        logE("onGoogleAdFailed:" + msg);
        loadNextInterstitial(1);
    }

    /**
     * Calls update on the provider URI with a single null value under an empty key and branches on
     * the returned count. A count of 10 or 11 is handled as applied, 20 as theme not found, and
     * exceptions map to error texts and applyResult. Any other count clears the error and, during
     * a send, switches to sharing the file with SEND false; without send nothing further happens.
     */
    private void processApply(Context context, Uri u, boolean send, boolean needUpdate) {
        ContentValues values = new ContentValues();
        values.putNull("");
        int count;
        try {
            count = context.getContentResolver().update(u, values, null, null);
            if (count == 10 || count == 11) {
                // When needUpdate is set, a successful count still leads to the error dialog,
                // reached through showErrorToast and shareIfNeeded.
                if (needUpdate) {
                    showErrorToast = true;
                    checkIfShowInterstitial();
                } else if (send) {
                    showApplySnack = true;
                    checkIfShowInterstitial();
                } else {
                    // A direct apply (send false) shows its message at once, with no ad step.
                    showApplySnack();
                }
            } else if (count == 20) {
                currentErrorMsg = "ERROR 5: theme not found ";
                applyResult(send);
            } else {
                currentErrorMsg = null;
                if (send) {
                    shareFile = true;
                    SEND = false;
                    checkIfShowInterstitial();
                }
            }
        } catch (SecurityException e) {
            currentErrorMsg = "Security Exception: Permission Denial";
            applyResult(send);
        } catch (IllegalArgumentException e) {
            currentErrorMsg = "ERROR 8: Illegal Argument Exception";
            applyResult(send);
        } catch (Exception e) {
            currentErrorMsg = "ERROR 9: " + e.toString();
            applyResult(send);
        }
    }

    /**
     * From R on the write permission is not checked, and launch runs anyway. Otherwise a missing
     * grant cancels the task and shows a toast, and launch never runs, so no dialog is shown.
     */
    private void readAskingPermissionIfNeeded() {
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                || Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            launch();
        } else {
            this.cancel(true);
            Toast.makeText(mContext, R.string.no_write_permissions, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The theme name is the file name up to its last dot, for example "Dark.attheme" becomes
     * "Dark". A name without a dot throws StringIndexOutOfBoundsException, which onPostExecute
     * catches for the download case. Names containing "wallpaper.jpg" are not counted at all.
     */
    private void send(File f) {
        if (showDownloadSnack) {
            checkIfShowInterstitial();
        }

        String name = f.getName();

        if (!name.contains("wallpaper.jpg")) {
            String theme = name.substring(0, name.lastIndexOf('.'));
            // Per-theme count kept in preferences under the theme name; the value before the
            // increment decides the extra report below.
            int count = preferences.getInt(theme, 0);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(theme, count + 1);
            editor.apply();

            // Each call toggles the stored downloaded state: a theme not yet recorded is saved,
            // and one already recorded is deleted.
            if (!DownloadedTheme.isDownloaded(theme)) {
                DownloadedTheme.saveDownloaded(theme);
            } else {
                DownloadedTheme.deleteDownloaded(theme);
            }
            sendDetails(theme);

            Map<String, Object> map = new HashMap<>();
            map.put("count", count + 1);
            map.put("version", Utility.getVersionInfo(mContext));
            map.put("model", Build.BRAND + " " + Build.MODEL + " " + Build.VERSION.RELEASE);
            FirebaseController.getInstance().setFirestoreThemesDownloadsData(theme, Utility.getID(mContext), map);

            // Counts 0, 1 and 2 before the increment, meaning the first three downloads of this
            // theme on the device, also post the file name to the log counter URL.
            if (count <= 2) {
                new postJsonData().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, name);
            }
        }
    }

    private void sendCount(File f) {
        send(f);
    }

    /**
     * Sends theme, version, id, package, model, country, signature hash and certificate details as
     * form parameters to the Security data URL, and logs a similar analytics event. The post is
     * started on the UI thread and its outcome does not affect the download flow.
     */
    private void sendDetails(String theme) {
        String model = Build.BRAND + " " + Build.MODEL + " " + Build.VERSION.RELEASE;
        String cc = getUserCountry(mContext);
        String vs = Utility.getVersionInfo(mContext);
        String id = Utility.getID(mContext);

        RequestParams params = new RequestParams();
        params.add("theme", theme);
        params.add("ver", vs);
        params.add("id", id);
        params.put("pkg", mContext.getPackageName());
        params.put("mod", model);
        params.add("cc", cc);
        params.add("hash", hashcode + "");
        params.add("cert", Utility.getCertificateDetails(mContext));


        Bundle b = new Bundle();
        b.putString("id", id);
        b.putString("theme", theme);
        b.putString("version", vs);
        b.putString("country", cc);
        b.putString("model", model);
        FirebaseAnalytics.getInstance(mContext).logEvent("DownloaderDetails", b);

        final AsyncHttpClient client = new AsyncHttpClient();

        Utility.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                client.post(Security.getDataURL(), params, new AsyncHttpResponseHandler() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public boolean getUseSynchronousMode() {
                        return false;
                    }

                    @Override
                    public void onFinish() {
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        try {
                            String json = new String(responseBody, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                    }
                });
            }
        });
    }

    /**
     * Delivers at most one pending message per call, in priority order; each show method clears
     * its own flag. Sharing strips ".attheme" from the file name before passing it on.
     */
    private void shareIfNeeded() {
        if (shareFile) {
            Utility.shareFile(mContext, downloadedFile.getName().replace(".attheme", ""), SEND);
            this.shareFile = false;
        } else if (showDownloadSnack) showDownloadSnack();
        else if (showApplySnack) showApplySnack();
        else if (showErrorSnack) showErrorSnack(currentErrorMsg);
        else if (showErrorToast) {
            showErrorToast = false;
            showErrorApplyingTheme();
        } else if (showPlusDialog) showPlusNotFoundDialog();
    }

    /**
     * The displayed name is the file name up to its last dot, shown in the current page snackbar,
     * the details snackbar, or a toast for any other context.
     */
    private void showApplySnack() {
        showApplySnack = false;
        String fileName = downloadedFile.getName().substring(0, downloadedFile.getName().lastIndexOf("."));
        String msg = mContext.getString(R.string.snack_message_apply, fileName);
        if (mContext instanceof MainActivity) {
            ((MainActivity) mContext).showSnackMsg(((MainActivity) mContext).getPagerPosition(), msg, null, true, false);
        } else if (mContext instanceof DetailsActivity) {
            ((DetailsActivity) mContext).showSnackbarWithAction(msg, null, true, false);
        } else {
            Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * new Handler() binds to the calling thread's looper, so this must be called on a thread that
     * has one, such as the UI thread.
     */
    private void showDelayedToast(final String msg, int delayMillis) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
            }
        };
        new Handler().postDelayed(r, delayMillis);
    }

    /**
     * Returns without clearing its flag while a share is pending. After removing "_wallpaper.jpg"
     * or ".attheme", a name with a dot shows its second part, so "author.Dark.attheme" shows
     * "Dark", while "Night" shows as it is.
     */
    private void showDownloadSnack() {
        if (shareFile) return;
        showDownloadSnack = false;
        String name = downloadedFile.getName();

        String ext = downloadedFile.getName().contains("wallpaper") ? "_wallpaper.jpg" : ".attheme";
        name = name.replace(ext, "");
        String[] split = name.split("\\.");

        String msg = mContext.getString(R.string.snack_message_download, split.length > 1 ? split[1] : name);
        if (mContext instanceof MainActivity) {
            ((MainActivity) mContext).showSnackMsg(((MainActivity) mContext).getPagerPosition(), msg, name, false, !shareFile);
        } else if (mContext instanceof DetailsActivity) {
            ((DetailsActivity) mContext).showSnackbarWithAction(msg, name, false, !shareFile);
        } else {
            Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shown on the UI thread; OK opens the link chosen for the device language.
     */
    private void showErrorApplyingTheme() {
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
                alert.setTitle(R.string.app_name);
                alert.setMessage(mContext.getString(R.string.apply_theme_msg));
                alert.setPositiveButton(mContext.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String link = getLangLink();
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                        mContext.startActivity(i);
                    }
                });

                alert.show();
            }
        });
    }

    private void showErrorSnack(String msg) {
        showErrorSnack = false;
        // The flag is cleared even when msg is null, so a null message is simply dropped.
        if (msg == null) return;
        if (mContext instanceof MainActivity) {
            ((MainActivity) mContext).showSnackMsg(((MainActivity) mContext).getPagerPosition(), msg, null, false, false);
        } else if (mContext instanceof DetailsActivity) {
            ((DetailsActivity) mContext).showSnackbarWithAction(msg, null, false, false);
        } else {
            Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
        }
    }

    private void showGoogleInterstitial() {
        errors = 0;

        logD("showGoogleInterstitial");
        // gShown keeps an interstitial from being shown more than once per task, and errors is
        // reset so that a later load starts with a full retry budget. With no ad loaded, the
        // pending message is delivered at once.
        if (!gShown) {
            try {
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (gInterstitialAd != null) {
                            AppCompatActivity activity = (AppCompatActivity) mContext;
                            gInterstitialAd.show(activity);
                            gShown = true;
                            logD("showGoogleInterstitial:" + gInterstitialAd.getResponseInfo().getMediationAdapterClassName());
                        } else
                            shareIfNeeded();
                    }
                });
            } catch (Exception e) {
                logE("showGoogleInterstitial" + e.toString());
                // A failure to post, for example when the context is not an Activity, starts
                // another load attempt.
                loadNextInterstitial(1);
            }
        }
    }

    private void showInterstitials() {
        // Setting readyToShow first means an ad that is still loading is shown when its load
        // callback arrives.
        readyToShow = true;
        logD("showInterstitials:" + currentX + "/gShown:" + gShown);
        showGoogleInterstitial();
    }

    /**
     * Skips the dialog when the activity is finishing; OK opens the store page of the target
     * package and No just closes it.
     */
    private void showPlusNotFoundDialog() {
        showPlusDialog = false;

        try {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (((Activity) mContext).isFinishing()) {
                        return;
                    }
                    AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
                    alert.setTitle(R.string.app_name);
                    alert.setMessage(R.string.download_plus_messenger_msg);
                    alert.setPositiveButton(mContext.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent iOpen = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=org.telegram.plus"));
                            mContext.startActivity(iOpen);
                        }
                    });
                    alert.setNegativeButton(android.R.string.no, null);
                    alert.show();
                }
            });

        } catch (Exception ignore) {
        }
    }

    private void showStartAppAd() {

        if (!App.STARTAPP_ADS) return;
    }

    /**
     * Runs the HEAD check on the thread pool and blocks the calling thread until it answers; any
     * exception counts as not found.
     */
    private boolean urlExists(String url) {
        boolean exists = false;

        try {
            exists = new urlExistsAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{url}).get();
        } catch (Exception e) {
        }

        return exists;
    }

    /**
     * Type 0 stores under downloadError and any other type under applyError. A non-empty text
     * overwrites the entry, and an empty or null text removes an existing one, with "-" serving as
     * the marker for a missing key.
     */
    private void writeError(String error, int type) {
        String tag = type == 0 ? "downloadError" : "applyError";
        if (!TextUtils.isEmpty(error)) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(tag, error);
            editor.apply();
        } else if (!preferences.getString(tag, "-").equals("-")) {
            preferences.edit().remove(tag).apply();
        }
    }

    /**
     * Returns the number of bytes written when it finishes normally, 0 for an empty body or a
     * FileNotFoundException (after resetting the download path), -2 for an IOException whose
     * message mentions a timeout, and -3 for any other IOException. onPostExecute routes on these
     * values.
     */
    @Override
    protected Integer doInBackground(String... params) {
        int count;
        int total = 0;
        logD("doInBackground");

        HttpURLConnection urlConnection = null;

        try {
            URL url = new URL(params[0]);

            urlConnection = (HttpURLConnection) url.openConnection();
            // Requesting identity encoding keeps Content-Length equal to the bytes actually read,
            // so the progress maximum and percent match.
            urlConnection.setRequestProperty("Accept-Encoding", "identity");
            urlConnection.setReadTimeout(3000);
            urlConnection.setConnectTimeout(7000);
            urlConnection.connect();

            int response = urlConnection.getResponseCode();
            fileSizeBytes = urlConnection.getContentLength();

            mProgressDialog.setMax(fileSizeBytes);

            logD("doInBackground response:" + response + "/" + params[0] + "/" + fileSizeBytes);

            // The folder is created first, then the file is placed inside it under
            // downloadFileName, overwriting any earlier copy.
            downloadedFile = new File(Utility.getDownloadPath(mContext));
            downloadedFile.mkdirs();

            downloadedFile = new File(downloadedFile, downloadFileName);

            InputStream input = new BufferedInputStream(url.openStream());
            OutputStream output = new FileOutputStream(downloadedFile);

            byte data[] = new byte[1024];

            while ((count = input.read(data)) != -1) {
                total += count;
                // The running total, not the chunk size, is published, so onProgressUpdate can set
                // the progress directly.
                publishProgress(total);
                output.write(data, 0, count);
                // On cancellation the partial file is deleted before the loop exits, so no
                // incomplete theme remains to be applied.
                if (isCancelled()) {
                    mProgressDialog.dismiss();
                    downloadedFile.delete();
                    output.close();
                    break;
                }
            }

            output.flush();
            output.close();

        } catch (FileNotFoundException e) {
            Utility.resetPath(mContext);
        } catch (IOException e) {
            e.printStackTrace();
            return e.getMessage() != null && e.getMessage().contains("timeout") ? -2 : -3;
        } catch (Exception e) {
            // the bytes read so far are returned
        } finally {
            // Disconnecting in finally releases the connection on every path, including the early
            // return after an IOException.
            if (urlConnection != null) urlConnection.disconnect();
        }

        return total;
    }

    /**
     * Called instead of onPostExecute for a cancelled task; status 2 tasks are cancelled on
     * purpose and get no toast.
     */
    @Override
    protected void onCancelled() {
        if (dstatus < 2)
            Toast.makeText(mContext, mContext.getString(R.string.theme_download_canceled), Toast.LENGTH_SHORT).show();
    }

    /**
     * Dismissing can throw IllegalArgumentException when the dialog's window is no longer
     * attached, which is caught so the result is still handled.
     */
    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        try {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        logD("onPostExecute:" + result);

        String downError = "";

        // Results of 0 or -1 lead to a HEAD check of the theme on the server. Only when it answers
        // 200 does a new task start, using the status-plus-send constructor with this task's apply
        // flag, and only once: a task that is itself that new task starts no other.
        if (result < 1) {
            // -2 gets the read timeout text and -3 the connection timeout text, shown through the
            // error snack.
            if (result <= -2) {
                if (result == -2) {
                    downError = "Failed to download. Please try again later\nRead Timeout";
                } else
                    downError = "Failed to download. Please try again later\nConnection Timeout";

                showErrorSnack(downError);
            } else {
                URL = Globals.SERVER + "themes/";
                final String plusURL = URL + downloadFileName;
                new urlExistsAsync() {
                    @Override
                    protected void onPostExecute(Boolean exists) {
                        if (exists != null && exists && !retried) {
                            DownloaderAsync d = new DownloaderAsync(mContext, downloadFileName, dstatus, applyTheme);
                            d.retried = true;
                            d.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, plusURL);
                        } else {
                            Toast.makeText(mContext, "ERROR 2: Theme not found\n" + mContext.getString(R.string.bad_signature), Toast.LENGTH_LONG).show();
                        }
                    }

                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, plusURL);
            }
        }

        // Without apply, status 0 counts the download and queues the download message, and status
        // 1 counts it and queues the message only for wallpaper names. With apply, status 0
        // applies the downloaded file; any other status applies the matching theme file instead,
        // so "Night_wallpaper.jpg" leads to "Night.attheme" or "Night.xml" depending on
        // Globals.SHOW_TELEGRAM_THEMES.
        if (result > 0) {

            if (!applyTheme) {
                if (dstatus == 0) {
                    try {
                        showDownloadSnack = true;
                        sendCount(downloadedFile);
                    } catch (StringIndexOutOfBoundsException e) {
                        Toast.makeText(mContext, mContext.getString(R.string.error_download), Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }

                }

                if (dstatus == 1) {
                    if (downloadedFile.getName().contains("wallpaper")) {
                        showDownloadSnack = true;
                    }
                    sendCount(downloadedFile);
                }
            }
            if (applyTheme) {
                if (dstatus == 0) {
                    try {
                        applyIt(mContext, downloadedFile, true);
                    } catch (StringIndexOutOfBoundsException e) {
                        downError = "ERROR 3:" + mContext.getString(R.string.error_download);
                        Toast.makeText(mContext, downError, Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                } else {
                    downloadFileName = downloadFileName.replaceAll("_wallpaper.jpg", "");

                    downloadedFile = new File(Utility.getDownloadPath(mContext), downloadFileName + (Globals.SHOW_TELEGRAM_THEMES ? ".attheme" : ".xml"));

                    applyIt(mContext, downloadedFile, true);
                }

            }
        }
        // Records the download error, or clears the old one when downError is still empty, as on
        // success.
        writeError(downError, 0);
    }

    /**
     * Runs after launch has set up the dialog. The cancel listener makes a dialog cancel stop the
     * task, so the download loop deletes the partial file and onCancelled shows its toast.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if (dstatus == 2) return;
        logD("onPreExecute dstatus:" + dstatus + "/downloadFileName:" + downloadFileName);
        if (dstatus != 1) {
            mProgressDialog.setMessage(mContext.getString(R.string.downloading_theme) + downloadFileName);
        }
        mProgressDialog.setProgress(0);
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                DownloaderAsync.this.cancel(true);
            }
        });
    }

    /**
     * The percent is the running total times 100 divided by the expected size; 51200 of 204800
     * bytes gives 25. Status 1 shows the total size text instead of the percent.
     */
    @Override
    protected void onProgressUpdate(Integer... values) {
        if (values == null || mProgressDialog == null) return;
        try {
            super.onProgressUpdate(values);
            int percent = values[0] * 100 / fileSizeBytes;

            if (dstatus == 1) {
                mProgressDialog.setMessage(mContext.getString(R.string.downloaded) + "\n" + downloadFileName + "\n\n" + mContext.getString(R.string.file_size) + getSizeAsString(fileSizeBytes) + "\n\n" + mContext.getString(R.string.downloading_theme));
            } else
                mProgressDialog.setMessage(mContext.getString(R.string.downloading_theme) + downloadFileName + "\n\n" + percent + "%");
            mProgressDialog.setProgress(values[0]);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a JSON object with the uppercased network country and the file name and posts it as
     * form field "json" to the log counter URL. A Referer header with the name without extension
     * and the device id is added only when an id exists. All failures are printed and the result
     * is ignored.
     */
    public class postJsonData extends AsyncTask<String, Integer, Void> {

        @Override
        protected Void doInBackground(String... params) {
            try {


                try {
                    TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
                    // A missing telephony service gives an empty country.
                    final String networkCountry = telephonyManager != null ? telephonyManager.getNetworkCountryIso().toUpperCase() : "";
                    final String theme = params[0];
                    JSONObject json = new JSONObject();
                    json.put("CC", networkCountry);
                    json.put("theme", theme);


                    String json_str = json.toString();
                    HttpClient httpclient = new DefaultHttpClient();
                    String url = Globals.SERVER + Security.getLogCounterUrl();
                    try {
                        HttpPost httppost = new HttpPost(url);
                        List<NameValuePair> nameValuePair = new ArrayList<>(2);
                        nameValuePair.add(new BasicNameValuePair("json", json_str));
                        int c = theme.lastIndexOf('.');
                        String file = theme.substring(0, c);
                        String deviceId = Utility.getID(mContext);
                        if (deviceId != null) {
                            httppost.addHeader("Referer", file + ":" + deviceId);
                        }
                        httppost.setEntity(new UrlEncodedFormEntity(nameValuePair));
                        // Execute HTTP Post Request
                        HttpResponse response = httpclient.execute(httppost);
                        InputStream in = response != null ? response.getEntity().getContent() : null;
                        in.close();
                    } catch (Exception ignored) {
                        ignored.printStackTrace();
                    }
                } catch (Exception ignored) {
                    ignored.printStackTrace();
                }
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Sends a HEAD request with redirects off and reports true only for HTTP 200; any exception
     * gives false. setFollowRedirects is static, so it also turns off redirects for later
     * HttpURLConnection instances in the process.
     */
    private class urlExistsAsync extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... urls) {
            try {
                HttpURLConnection.setFollowRedirects(false);

                HttpURLConnection con =
                        (HttpURLConnection) new URL(urls[0]).openConnection();

                con.setRequestMethod("HEAD");
                con.setConnectTimeout(10000);
                con.setReadTimeout(10000);


                return (con.getResponseCode() == HttpURLConnection.HTTP_OK);
            } catch (Exception ex) {
                return false;
            }
        }
    }
}
