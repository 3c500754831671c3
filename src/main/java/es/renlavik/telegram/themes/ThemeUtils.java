/*
 * Static helpers for a theme app. They copy files and streams, turn numeric category codes into
 * labels, and build device and app identity strings. They also work out the theme download folder,
 * export a local file into the public Downloads area on a background thread, register a push token
 * with a server, and share a theme file or link through a chooser. getThemesDirectory and
 * saveDownloadPath share the "downloadPath" preference key and work out the same default folder.
 * shareTheme finds its file through getThemesDirectory and hands off to ThemeDownloader when the
 * file is missing.
 */
package es.renlavik.telegram.themes;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import es.renlavik.telegram.themes.util.Security;
import es.renlavik.telegram.themes.tasks.ThemeDownloader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.channels.FileChannel;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.json.JSONException;
import org.json.JSONObject;

public class ThemeUtils {

    /**
     * Called on downloadTheme's worker thread, not the main thread, and only after a successful
     * export. contentUri is the MediaStore entry on Android 10 and later, and null on earlier
     * versions.
     */
    public interface DownloadCallback {
        void onDownloaded(String path, Uri contentUri);
    }

    /**
     * Copies in 1 KB chunks, creating or truncating dst. The output is closed before the input,
     * and both are closed even when a read or write throws.
     */
    public static void copyFile(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Closes output but leaves input open, so the caller owns the input. Returns true whenever no
     * exception escapes, and errors arrive as IOException. The loop ends when read returns -1, or
     * 0.
     */
    public static boolean copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[4096];
        int len;
        try {
            while ((len = input.read(buffer)) > 0) {
                Thread.yield();
                output.write(buffer, 0, len);
            }
        } finally {
            output.close();
        }
        return true;
    }

    /**
     * Codes 1 to 24 are content categories and codes 50 to 53 are list kinds. Any other value,
     * including 0 and negative numbers, falls through to the generic themes label. Code 14 is a
     * fixed string and is not localized.
     */
    public static String getCategoryName(Context c, int cat) {
        Resources lang = c.getResources();

        String cat_name;
        switch (cat) {
            case 1:
                cat_name = lang.getString(R.string.cat_abstract);
                break;
            case 2:
                cat_name = lang.getString(R.string.cat_animals);
                break;
            case 3:
                cat_name = lang.getString(R.string.cat_anime);
                break;
            case 4:
                cat_name = lang.getString(R.string.cat_cartoons);
                break;
            case 5:
                cat_name = lang.getString(R.string.cat_games);
                break;
            case 6:
                cat_name = lang.getString(R.string.cat_love);
                break;
            case 7:
                cat_name = lang.getString(R.string.cat_movies);
                break;
            case 8:
                cat_name = lang.getString(R.string.cat_music);
                break;
            case 9:
                cat_name = lang.getString(R.string.cat_nature);
                break;
            case 10:
                cat_name = lang.getString(R.string.cat_people);
                break;
            case 11:
                cat_name = lang.getString(R.string.cat_sport);
                break;
            case 12:
                cat_name = lang.getString(R.string.cat_tech);
                break;
            case 13:
                cat_name = lang.getString(R.string.cat_others);
                break;
            case 14:
                cat_name = "Halloween";
                break;
            case 15:
                cat_name = lang.getString(R.string.cat_sexy);
                break;
            case 16:
                cat_name = lang.getString(R.string.cat_dark);
                break;
            case 17:
                cat_name = lang.getString(R.string.cat_world);
                break;
            case 18:
                cat_name = lang.getString(R.string.cat_fashion);
                break;
            case 19:
                cat_name = lang.getString(R.string.cat_terror);
                break;
            case 20:
                cat_name = lang.getString(R.string.cat_winter);
                break;
            case 21:
                cat_name = lang.getString(R.string.cat_kids);
                break;
            case 22:
                cat_name = lang.getString(R.string.cat_motor);
                break;
            case 23:
                cat_name = lang.getString(R.string.cat_summer);
                break;
            case 24:
                cat_name = lang.getString(R.string.cat_christmas);
                break;
            case 50:
                cat_name = lang.getString(R.string.newTheme).toLowerCase();
                // Lowercases the whole label and then capitalizes its first character, so "NEW
                // THEMES" becomes "new themes" and then "New themes".
                cat_name = cat_name.substring(0, 1).toUpperCase() + cat_name.substring(1);
                break;
            case 51:
                cat_name = lang.getString(R.string.update).toLowerCase();
                cat_name = cat_name.substring(0, 1).toUpperCase() + cat_name.substring(1);
                break;
            case 52:
                cat_name = lang.getString(R.string.Favorites);
                break;
            case 53:
                cat_name = lang.getString(R.string.Downloaded);
                break;
            default:
                cat_name = lang.getString(R.string.themes);
                break;
        }
        return cat_name;
    }

    /**
     * Builds "subject DN/issuer DN" from the first signing certificate and returns "" if the
     * certificate cannot be parsed.
     */
    public static String getSignatureInfo(Context context) {
        String signature = "";
        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();
        PackageInfo packageInfo = null;
        try {
            packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        byte[] signatureBytes = packageInfo.signatures[0].toByteArray();
        InputStream input = new ByteArrayInputStream(signatureBytes);
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X509");
            X509Certificate cert = (X509Certificate) cf.generateCertificate(input);
            signature = cert.getSubjectDN() + "/" + cert.getIssuerDN();
        } catch (CertificateException e) {
            e.printStackTrace();
        }
        return signature;
    }

    /**
     * The default folder is Telegram/Themes under the external storage root, or under the app's
     * own external files folder on Android 11 (R) and later, and it is created if missing. The
     * stored "downloadPath" replaces the default only if it names an existing, writable directory.
     * Otherwise, or if reading it throws, the default path is returned.
     */
    public static String getThemesDirectory(Context c) {
        String path = Environment.getExternalStorageDirectory().getPath();
        File telegramPath = new File(path, "Telegram/Themes/");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            telegramPath = new File(c.getExternalFilesDir(null), "Telegram/Themes/");

        if (!telegramPath.exists()) {
            telegramPath.mkdirs();
        }

        String downloadPath = telegramPath.getAbsolutePath();
        try {
            String dirPath = PreferenceManager.getDefaultSharedPreferences(c
                    .getApplicationContext())
                    .getString("downloadPath", telegramPath.getAbsolutePath());
            File directory = new File(dirPath);
            if (directory.exists() && directory.isDirectory() && directory.canWrite()) {
                downloadPath = directory.getAbsolutePath();
            }
        } catch (Exception e){
            Log.e(e.toString(), e.getMessage());
        }
        return downloadPath;
    }

    public static String getAndroidId(Context c) {
        return android.provider.Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Returns "versionName-versionCode", for example "2.1-35", or "" if the package lookup fails.
     */
    public static String getAppVersion(Context c) {
        String version_info = "";
        try {
            PackageInfo info = c.getPackageManager()
                    .getPackageInfo(c.getPackageName(), 0);
            version_info = info.versionName + "-" + info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version_info;
    }

    /**
     * Works out the same default folder as getThemesDirectory and stores it when the saved path
     * does not contain it as a substring. A subfolder of the default is kept. A path elsewhere is
     * replaced. When nothing is stored, getString returns the default itself, so nothing is
     * written.
     */
    public static void saveDownloadPath(Context mContext){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        String path = Environment.getExternalStorageDirectory().getPath();
        File telegramPath = new File(path, "Telegram/Themes/");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            telegramPath = new File(mContext.getExternalFilesDir(null), "Telegram/Themes/");

        if (!prefs.getString("downloadPath", telegramPath.getAbsolutePath()).contains(telegramPath.getAbsolutePath())) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("downloadPath", telegramPath.getAbsolutePath());
            editor.apply();
        }
    }

    /**
     * Returns at once and does the copy on a new thread. It does nothing when mFile or context is
     * null, or when mFile is empty or names no existing file. name becomes the exported file's
     * name, and extension is only used as the MIME type given to DownloadManager on versions
     * before Android 10.
     */
    public static void downloadTheme(String mFile, Context context, String name, String extension, DownloadCallback cb) {

        if (mFile == null || context == null) return;

        final File toDownload;

        if (!TextUtils.isEmpty(mFile) && new File(mFile).exists()) {
            toDownload = new File(mFile);
        } else {
            return;
        }

        // A one-element array so the lambda can read a flag through an effectively final
        // reference. When it is true, the copy loop stops, the partial file is deleted and no
        // callback fires.
        final boolean[] isCanceled = {false};

        if (toDownload.exists()) {

            new Thread(() -> {
                boolean success = true;
                String path = "";
                Uri savedUri = null;
                try {
                    FileChannel source = null;
                    FileChannel dest = null;
                    // Android 10 and later insert a row into the MediaStore Downloads collection
                    // and write through the resolver. Older versions write the file directly into
                    // the public Downloads folder.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        ContentValues values = new ContentValues();
                        // The MIME type comes from the source file's extension, not from name. If
                        // the extension is unknown, null is stored as the MIME type.
                        String extensionToCheck = MimeTypeMap.getFileExtensionFromUrl(toDownload.getAbsolutePath());
                        String mimeType = (extensionToCheck != null) ?
                                MimeTypeMap.getSingleton().getMimeTypeFromExtension(extensionToCheck) : null;
                        File f = new File(Environment.DIRECTORY_DOWNLOADS, "");
                        values.put(MediaStore.MediaColumns.RELATIVE_PATH, f + File.separator);
                        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);

                        // Create the entry in the shared Downloads collection
                        Uri contentUri = context.getContentResolver()
                                .insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);

                        // Copy the file's content into the new entry
                        try {
                            if (contentUri != null) {
                                // copyStream closes the MediaStore output stream; the input is
                                // closed when this block ends.
                                try (FileInputStream sourceToExport = new FileInputStream(toDownload)) {
                                    copyStream(sourceToExport,
                                            context.getContentResolver().openOutputStream(contentUri));
                                }
                            } else {
                                success = false;
                            }
                        } catch (Exception e) {
                            success = false;
                            Log.e("Utility", e.toString());
                        }
                        // The path given to the callback is put together from the storage root, f
                        // and name. It is not read back from the inserted entry.
                        path = new File(Environment.getExternalStorageDirectory().getPath(), f.getAbsolutePath() + "/" + name).getAbsolutePath();
                        savedUri = contentUri;
                    } else {
                        File output = new File(Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_DOWNLOADS), "");
                        output.mkdirs();
                        File out = new File(output, name);
                        // If the name exists, add a (1), (2) suffix to it!
                        if (out.exists()) {
                            // Tries name(1) up to name(10), placing the number before the last
                            // dot. For example, "blue.attheme" becomes "blue(1).attheme", and a
                            // name with no dot becomes "blue(1)". If all ten names are taken, out
                            // is left on the tenth and that file is overwritten.
                            int dotIndex = name.lastIndexOf('.');
                            String prependedText = "(";
                            for (int i = 0; i < 10; i++) {
                                String suffix;
                                if (dotIndex != -1) {
                                    suffix = name.substring(0, dotIndex) + prependedText + (i + 1) + ")" + name.substring(dotIndex);
                                } else {
                                    suffix = name + prependedText + (i + 1) + ")";
                                }
                                out = new File(output, suffix);
                                if (!out.exists()) {
                                    break;
                                }
                            }
                        }
                        path = out.getAbsolutePath();
                        if (!out.exists())
                            out.createNewFile();

                        System.currentTimeMillis();
                        try {
                            source = new FileInputStream(toDownload).getChannel();
                            dest = new FileOutputStream(out).getChannel();
                            long size = source.size();
                            // Copies in 4096-byte windows. transferFrom writes at destination
                            // offset a and reads from the source's current position, which
                            // advances each time. A 10000-byte file goes as 4096, 4096 and 1808
                            // bytes.
                            for (long a = 0; a < size; a += 4096) {
                                if (isCanceled[0]) {
                                    break;
                                }
                                dest.transferFrom(source, a, Math.min(4096, size - a));
                            }
                        } catch (Exception e) {
                            success = false;
                            Log.e("Utility", e.toString());
                        } finally {
                            if (source != null) {
                                source.close();
                            }
                            if (dest != null) {
                                dest.close();
                            }
                        }
                        if (isCanceled[0]) {
                            out.delete();
                            success = false;
                        }
                        if (success) {
                            // Registers the finished file with the system DownloadManager, with a
                            // notification, through App.applicationContext rather than the passed
                            // context.
                            DownloadManager dm = (DownloadManager) App.applicationContext.getSystemService(Context.DOWNLOAD_SERVICE);
                            dm.addCompletedDownload(out.getName(), out.getName(),
                                    false, extension, out.getAbsolutePath(),
                                    out.length(), true);
                        }
                    }
                } catch (Exception e) {
                    success = false;
                    Log.e("Utility", e.toString());
                }
                // Exceptions thrown by the callback are logged here, so they do not escape the
                // worker thread.
                try {
                    if (success && cb != null) {
                        cb.onDownloaded(path, savedUri);
                    }
                } catch (Exception e) {
                    Log.e("Utility", e.toString());
                }
            }).start();

        }

    }

    /**
     * Sends the device ID, token, app version, a "brand model release" string and a signature hash
     * to the register URL without blocking. The token is saved under "token" in the default
     * preferences only when the reply has error false and a positive success value. Every other
     * outcome, including HTTP failure, is only logged.
     */
    public static void sendDeviceToken(final Context c, final String token) {

        RequestParams params = new RequestParams();
        params.put("deviceID", getAndroidId(c));
        params.put("token", token);
        params.put("version", getAppVersion(c));
        params.put("model", Build.BRAND + " " + Build.MODEL + " " + Build.VERSION.RELEASE);
        try {
            Signature sig = c.getPackageManager()
                    .getPackageInfo(c.getPackageName(), PackageManager.GET_SIGNATURES)
                    .signatures[0];
            // The hash is the first signature's hashCode, or "-1" when the package lookup fails or
            // signatures is null.
            params.put("hash", sig.hashCode());
        } catch (PackageManager.NameNotFoundException| NullPointerException e) {
            params.put("hash", "-1");
            e.printStackTrace();
        }

        try {
            AsyncHttpClient client = new AsyncHttpClient();
            client.post(c, Security.getRegisterUrl(), params, new AsyncHttpResponseHandler() {

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            String response = null;
                            try {
                                response = new String(responseBody, "UTF-8");
                                try {
                                    JSONObject json = new JSONObject(response);

                                    String message = json.getString("message");
                                    // error comes as a string and is parsed with
                                    // Boolean.parseBoolean, so only "true" (in any case) counts as
                                    // an error. Missing message or error keys raise JSONException,
                                    // which is caught below.
                                    boolean error = Boolean.parseBoolean(json.getString("error"));
                                    if (error) {
                                        Log.i("Utility", message);
                                    } else {
                                        int success = Integer.parseInt(json.getString("success"));
                                        if (success > 0) {
                                            final SharedPreferences prefs = PreferenceManager
                                                    .getDefaultSharedPreferences(c);
                                            prefs.edit().putString("token", token).apply();
                                        } else {
                                            Log.i("Utility", message);
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers,
                                              byte[] responseBody, Throwable error) {
                            Log.i("Utility", "Token error: " + statusCode);
                        }

                        @Override
                        public boolean getUseSynchronousMode() {
                            return false;
                        }
                    }
            );
        } catch (Exception err) {
            Log.e("Utility", err.getMessage());
            err.printStackTrace();
        }
    }

    /**
     * Looks for "<url>.attheme" in the themes folder. If it is found, the file may be renamed and
     * then offered through a chooser. If not, ThemeDownloader is started for ThemeConfig2.baseDir
     * + "themes/" + that file name. USE_ONLY_THEME_NAME defaults to true.
     */
    public static void shareTheme(Context c, String url, boolean appForResult) {
        String activityName = "";
        if (c instanceof Activity) {
            activityName = ((Activity) c).getClass().getSimpleName();
        }
        boolean onlyThemeName = PreferenceManager.getDefaultSharedPreferences(c.getApplicationContext())
                .getBoolean(c.getString(R.string.USE_ONLY_THEME_NAME), true);
        String downloadPath = getThemesDirectory(c);

        File fileShare = new File(downloadPath, url + ".attheme");
        Log.e(activityName, fileShare.getAbsolutePath() + "/exists:" + fileShare.exists() + "/send:" + appForResult);
        if (fileShare.exists()) {
            if (onlyThemeName) {
                try {
                    // Splits on dots: "123.Blue.attheme" gives ["123","Blue","attheme"] and then
                    // "Blue.attheme". Inside this branch onlyThemeName is true, so the middle
                    // ternary always yields "". A name with fewer than three dot-separated parts
                    // throws ArrayIndexOutOfBoundsException, which is logged, and the original
                    // file is shared.
                    String[] data = fileShare.getName().split("\\.");
                    String newName = data[1] + "" + (onlyThemeName ? "" : ("." + data[0])) + "." + data[2];

                    File newFile = new File(getThemesDirectory(c),
                            newName);
                    copyFile(fileShare, newFile);
                    if (newFile.exists()) {
                        // The original is deleted only after the copy exists, and the copy is
                        // shared only if that delete succeeds. Otherwise the original is shared
                        // and both files stay.
                        if (fileShare.delete()) {
                            fileShare = newFile;
                        }
                    }
                } catch (IOException e) {
                    Log.e(activityName, e.toString() + "");
                } catch (Exception e) {
                    Log.e(activityName, e.toString() + "");
                }
            }

            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("*/attheme");

            // From Android 7 on, a FileProvider content Uri with the app's authority is used, and
            // read permission is granted through the flag. If getUriForFile throws, for example
            // for a path outside the provider's roots, a file Uri is used as on older versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                try {
                    Uri urifile = FileProvider.getUriForFile(c, "es.renlavik.telegram.themes.provider", fileShare);
                    // This branch, taken when the client is installed, casts c to Activity, so
                    // callers passing false must pass an Activity.
                    if (!appForResult && c.getPackageManager().getLaunchIntentForPackage("org.telegram.plus") != null) {
                        // When the named client is installed and appForResult is false, the send
                        // intent is replaced by that client's launch intent. It carries the Uri as
                        // data and the file path as "themePath", and it also becomes the
                        // activity's result before the chooser opens.
                        share = c.getPackageManager().getLaunchIntentForPackage("org.telegram.plus");
                        share.setData(urifile);
                        ((Activity) c).setResult(Activity.RESULT_OK, share);
                        share.putExtra("themePath", fileShare.getAbsolutePath());

                    }
                    share.putExtra(Intent.EXTRA_STREAM, urifile);
                    share.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } catch (Exception ex) {
                    share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(fileShare));
                }
            } else {
                share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(fileShare));
            }

            c.startActivity(Intent
                    .createChooser(share,
                            fileShare.getName().replace(".attheme", "")));
        } else {
            // The file is not stored locally, so it is downloaded by its file name instead.
            new ThemeDownloader(c, fileShare.getName(), true, 0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ThemeConfig2.baseDir + "themes/" + fileShare.getName());
        }
    }

    /**
     * Shares a plain-text link. Only spaces are encoded, as %20, and all other characters are left
     * as they are. The chooser title is url with dots turned into spaces, so "Blue.Night" becomes
     * "Blue Night".
     */
    public static void shareThemeLink(Context c, String url) {
        String link = "http://theme-share.example/attheme/" + url.replace(" ", "%20");
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, link);
        c.startActivity(Intent.createChooser(share, url.replace('.', ' ')));
    }

}
