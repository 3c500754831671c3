/*
 * Builds and shows a download confirmation dialog for a named theme as a side effect of
 * construction, then hands the chosen action to DownloaderAsync on the thread-pool executor. Both
 * constructors derive the apply flag from the caller's request and the key_msg_apply preference
 * before choosing a dialog. showDialog2 is a plain yes/no download of an .attheme file.
 * showDialog1 compares the server timestamp in sDate with the local file's modification time, and
 * its neutral button can download and apply, run a four-argument DownloaderAsync, or share the
 * file. Every download path requests Globals.SERVER plus "themes/" plus the file name.
 */
package es.renlavik.telegram.themes.objects;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;

import es.renlavik.telegram.themes.Globals;
import es.renlavik.telegram.themes.R;
import es.renlavik.telegram.themes.Utility;
import es.renlavik.telegram.themes.tasks.DownloaderAsync;

import java.io.File;

public class DownloadTheme {

    /**
     * Set by the constructors and read later by the click handlers; sDate is set only by the
     * constructor that takes a date.
     */
    private Context mContext;
    private String sDate, sTheme;
    /**
     * True only when the caller asked to apply and the key_msg_apply preference is on; the
     * preference defaults to false.
     */
    private boolean apply;

    public DownloadTheme(Context context, String theme_name, String theme_date, boolean apply) {
        mContext = context;
        sTheme = theme_name;
        sDate = theme_date;

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        this.apply = apply && sharedPref.getBoolean(mContext.getString(R.string.key_msg_apply), false);
        // Creating the object shows the dialog at once, so mContext has to be able to host an
        // AlertDialog.
        showDialog1();
    }

    /**
     * Date-less variant that leaves sDate null and goes to showDialog2, which never reads it.
     */
    public DownloadTheme(Context context, String theme_name, boolean apply) {
        mContext = context;
        sTheme = theme_name;

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        this.apply = apply && sharedPref.getBoolean(mContext.getString(R.string.key_msg_apply), false);
        showDialog2();
    }

    private void showDialog2() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        // The title switches to download_apply only when apply survived the preference check.
        builder.setTitle(apply ? R.string.download_apply : R.string.download);
        builder.setMessage(sTheme);

        // Always the .attheme extension here; showDialog1 picks the extension from
        // SHOW_TELEGRAM_THEMES instead.
        final String file = sTheme + ".attheme";

        DialogInterface.OnClickListener buttonPositive = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                // If external storage is not mounted, the button only closes the dialog and
                // nothing is downloaded.
                if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

                    File themeFile = new File(Utility.getDownloadPath(mContext), file);
                    // Removes any old copy first so the task writes a fresh file; the result of
                    // delete is ignored.
                    if(themeFile.exists()) themeFile.delete();

                    DownloaderAsync downloadAsync = new DownloaderAsync(mContext, file, apply);
                    // Uses the shared thread pool rather than AsyncTask's serial default, so the
                    // download does not queue behind other tasks.
                    downloadAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR
                            , Globals.SERVER + "themes/" + file);
                }
            }
        };

        DialogInterface.OnClickListener buttonNegative = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        };

        builder.setPositiveButton(android.R.string.yes, buttonPositive);
        builder.setNegativeButton(android.R.string.no, buttonNegative);

        builder.show();
    }

    /**
     * Reads sDate, so it relies on the date-taking constructor; with sDate null the contains call
     * throws.
     */
    public void showDialog1() {

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);

        // apply already requires the preference, so this is true exactly when the preference is on
        // and the caller passed apply as false.
        boolean share_msg = !apply && sharedPref.getBoolean(mContext.getString(R.string.key_msg_apply), false);

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(apply ? R.string.download_apply : R.string.download);
        builder.setMessage(sTheme);

        final String file = sTheme + (Globals.SHOW_TELEGRAM_THEMES ? ".attheme" : ".xml");
        final File themeFile = new File(Utility.getDownloadPath(mContext), file);
        // The server time is in seconds, optionally ending in N. When sDate contains N its last
        // character is dropped, and the value is scaled to milliseconds to match lastModified.
        // Example: "120N" becomes "120" and then 120000. A remainder that is not a plain long
        // throws NumberFormatException out of the constructor.
        Long date_server = Long.parseLong((sDate.contains("N") ? sDate.substring(0, sDate.length() - 1) : sDate)) * 1000L;

        if (themeFile.exists()) {
            long date_file = themeFile.lastModified();
            // Only a strictly newer local file replaces the message; an equal timestamp keeps the
            // plain theme name.
            if(date_file > date_server) {
                builder.setMessage(mContext.getString(R.string.newer_file, sTheme));
            }
        }

        DialogInterface.OnClickListener buttonPositive = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

                    // themeFile is the final File captured above, so the same path that was
                    // checked is the one deleted.
                    if (themeFile.exists()) themeFile.delete();

                    DownloaderAsync downloadAsync = new DownloaderAsync(mContext, file, apply);
                    downloadAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR
                            , Globals.SERVER + "themes/" + file);
                }
            }
        };

        // The positive button deletes any local copy and downloads with the current apply flag.
        builder.setPositiveButton(R.string.download_no_apply, buttonPositive);

        // Needs apply, an existing local file and a modification time strictly later than the
        // server time.
        boolean show_newer = apply && themeFile.exists() && themeFile.lastModified() > date_server;
        if(show_newer) {
            builder.setNeutralButton(R.string.download_apply, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // This path neither checks the storage state nor deletes the local file before
                    // starting the task.
                    DownloaderAsync downloadAsync = new DownloaderAsync(mContext, file, 2, true);
                    downloadAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR
                            , Globals.SERVER + "themes/" + file);
                }
            });
        } else {
            // Reached when no newer local copy qualifies. If apply is true here, neither branch
            // matches and the dialog has no neutral button.
            if (share_msg) {
                builder.setNeutralButton(R.string.download_apply, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

                            if (themeFile.exists()) themeFile.delete();

                            // Downloads with apply forced to true, even though this object's apply
                            // flag is false on this branch.
                            DownloaderAsync downloadAsync = new DownloaderAsync(mContext, file, true);
                            downloadAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR
                                    , Globals.SERVER + "themes/" + file);
                        }
                    }
                });
            } else if(!sharedPref.getBoolean(mContext.getString(R.string.key_msg_apply), false)) {
                // Reached only when the preference is off; the first space in the label becomes a
                // newline so the button text spans two lines.
                builder.setNeutralButton(mContext.getString(R.string.share_file).replaceFirst(" ", "\n")
                        , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                            // Only ".attheme" is stripped, so "Dark.attheme" is shared as "Dark",
                            // while "Dark.xml" is passed unchanged.
                            Utility.shareFile(mContext, file.replace(".attheme", ""), true);
                        }
                    }
                });
            }
        }

        DialogInterface.OnClickListener buttonNegative = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        };

        builder.setNegativeButton(R.string.cancel, buttonNegative);

        builder.show();
    }
}
