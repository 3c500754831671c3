/*
 * Builds the download or apply confirmation for one theme and shows it from the constructor. The
 * four-argument constructor opens showThemeDialog, which compares the local copy's lastModified
 * with the server time in modified and offers apply or share as a neutral button. The
 * three-argument constructor opens the plain showDownloadDialog. Downloads run a ThemeDownloader
 * on the thread pool against ThemeConfig2.baseDir + "themes/" + file name. plusInstalled is true
 * only when the caller asks for it and the IS_PLUS_INSTALLED preference is set.
 */
package es.renlavik.telegram.themes.objects;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;

import es.renlavik.telegram.themes.R;
import es.renlavik.telegram.themes.ThemeUtils;
import es.renlavik.telegram.themes.ThemeConfig2;
import es.renlavik.telegram.themes.tasks.ThemeDownloader;

import java.io.File;

public class ThemeActionDialog {

    private Context context;
    private String themeName;
    /**
     * Server modification time in seconds, optionally ending in "N"; set only by the four-argument
     * constructor, and showThemeDialog needs it to be non-null.
     */
    private String modified;
    private boolean plusInstalled;

    public ThemeActionDialog(Context context, String themeName, String modified, boolean plusInstalled) {
        this.context = context;
        this.themeName = themeName;
        this.modified = modified;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The caller's request is honoured only when the preference also says the plus client is
        // installed.
        this.plusInstalled = plusInstalled && preferences.getBoolean(this.context.getString(R.string.IS_PLUS_INSTALLED), false);

        showThemeDialog();
    }

    private void showDownloadDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this.context);

        alertDialog.setTitle(plusInstalled ? R.string.menu_item_apply : R.string.menu_item_download);
        alertDialog.setMessage(this.themeName);

        // This dialog always uses .attheme, whereas showThemeDialog picks the extension by
        // ThemeConfig2.updating.
        final String fileName = this.themeName + ".attheme";

        alertDialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Does nothing, silently, when external storage is not mounted.
                if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                    return;
                }
                File file = new File(ThemeUtils.getThemesDirectory(context), fileName);
                // Removes any existing copy so the downloader writes a fresh file.
                if(file.exists()) {
                    file.delete();
                }
                ThemeDownloader downloader = new ThemeDownloader(context, fileName, plusInstalled);
                downloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ThemeConfig2.baseDir + "themes/" + fileName);
            }
        });
        alertDialog.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alertDialog.show();
    }

    public void showThemeDialog() {
        boolean showShare = false;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Because plusInstalled already requires the preference, this is true exactly when the
        // plus client is installed but the caller passed false, so apply is offered as an extra
        // action.
        if (!this.plusInstalled && preferences.getBoolean(this.context.getString(R.string.IS_PLUS_INSTALLED), false)) {
            showShare = true;
        }

        AlertDialog.Builder dialog = new AlertDialog.Builder(context);

        dialog.setTitle(this.plusInstalled ? R.string.menu_item_apply : R.string.menu_item_download);
        dialog.setMessage(this.themeName);

        // The local file and the download URL both follow this extension choice.
        String extension = ThemeConfig2.updating ? ".attheme" : ".xml";
        final String fileName = this.themeName + extension;

        final File file = new File(ThemeUtils.getThemesDirectory(context), fileName);

        // Drop the trailing "N" marker before parsing the timestamp
        String timeText = this.modified;
        if(timeText.contains("N")) {
            timeText = timeText.substring(0, timeText.length() - 1);
        }

        // Converts seconds to milliseconds for comparison with File.lastModified: "1700N" becomes
        // "1700" and then 1700000. Non-numeric text throws NumberFormatException.
        Long timeStamp = Long.parseLong(timeText) * 1000;

        if(file.exists()) {
            // A local file newer than the server time switches the message to the themeExists
            // text.
            if((file.lastModified() > timeStamp)){
                dialog.setMessage(context.getString(R.string.themeExists, themeName));
            }
        }

        dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                    return;
                }

                if(file.exists()) {
                    file.delete();
                }

                ThemeDownloader downloader = new ThemeDownloader(context, fileName, plusInstalled);
                downloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ThemeConfig2.baseDir + "themes/" + fileName);
            }
        });

        // With plus active and an up-to-date local file, apply keeps the file and calls the
        // ThemeDownloader constructor that takes an int and a flag, on the same URL.
        if(this.plusInstalled && file.exists() && (file.lastModified() > timeStamp)) {
            dialog.setNeutralButton(R.string.menu_item_apply, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    ThemeDownloader downloader = new ThemeDownloader(context, fileName, 2, true);
                    downloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ThemeConfig2.baseDir + "themes/" + fileName);
                }
            });
        } else if(showShare) {
            // Deletes the local copy and downloads again with the apply flag set.
            dialog.setNeutralButton(R.string.menu_item_apply, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                        return;
                    }

                    if(file.exists()) {
                        file.delete();
                    }

                    ThemeDownloader downloader = new ThemeDownloader(context, fileName, true);
                    downloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ThemeConfig2.baseDir + "themes/" + fileName);
                }
            });
        } else if(!preferences.getBoolean(this.context.getString(R.string.IS_PLUS_INSTALLED), false)) {
            // Breaks the label at its first space so that it spans two lines.
            String button = context.getString(R.string.menu_item_share_file).replaceFirst(" ", "\n");

            dialog.setNeutralButton(button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                        return;
                    }

                    // When the extension is .attheme, removing it passes the bare theme name.
                    ThemeUtils.shareTheme(context, fileName.replace(".attheme",""), true);
                }
            });
        }

        dialog.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        dialog.show();
    }

    /**
     * Leaves modified null and shows the simpler dialog, which does not read it.
     */
    public ThemeActionDialog(Context context, String themeName, boolean plusInstalled) {
        this.context = context;
        this.themeName = themeName;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.plusInstalled = plusInstalled && preferences.getBoolean(this.context.getString(R.string.IS_PLUS_INSTALLED), false);

        showDownloadDialog();
    }
}
