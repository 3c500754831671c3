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
        App.dataStore.addDownloaded(dt);
    }

    public static int countDownloaded()
    {
        return App.dataStore.countDownloaded();
    }

    /**
     * Exceptions from the lookup are logged and reported as not downloaded.
     */
    public static boolean isDownloaded(String titleId)
    {
        try
        {
            DownloadedTheme dt = App.dataStore.getDownloaded(titleId);
            return (dt!=null);
        }catch(Exception e)
        {
            Log.e("Downloaded", e.toString());
        }
        return false;
    }

    public static void deleteDownloaded(String titleId)
    {
        try
        {
            App.dataStore.touchDownloaded(titleId);
        }catch(Exception e)
        {
            Log.e("Downloaded", e.toString());
        }
    }

    public String getTitleId() {
        return titleId;
    }
}
