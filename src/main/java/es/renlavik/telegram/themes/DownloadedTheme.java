/*
 * Wraps a theme title id and offers static helpers that record, count and look up downloaded
 * themes through App.databaseHandler. Lookup errors are logged and reported as not downloaded.
 */
package es.renlavik.telegram.themes;

import android.util.Log;

public class DownloadedTheme {

    String titleId;

    public DownloadedTheme(String titleId) {
        this.titleId=titleId;
    }

    public static void saveDownloaded(String titleId)
    {
        DownloadedTheme dt = new DownloadedTheme(titleId);
        App.databaseHandler.addDownloaded(dt);
    }

    public static int countDownloaded()
    {
        return App.databaseHandler.countDownloaded();
    }

    public static boolean isDownloaded(String titleId)
    {
        try
        {
            DownloadedTheme dt = App.databaseHandler.getDownloaded(titleId);
            // Any non-null object from the handler counts as downloaded, whatever it holds.
            return (dt!=null);
        }catch(Exception e)
        {
            Log.e("Downloaded", e.toString());
        }
        // Reached only when the lookup threw, so an error is treated the same as a missing record.
        return false;
    }

    public static void deleteDownloaded(String titleId)
    {
        try
        {
            App.databaseHandler.touchDownloaded(titleId);
        }catch(Exception e)
        {
            Log.e("Downloaded", e.toString());
        }
    }

    public String getTitleId() {
        return titleId;
    }
}
