/*
 * Downloads a theme list XML from a URL on a worker thread, caches it in the app's files directory
 * and parses it into ThemeItem objects. doInBackground calls parseThemes, which records timestamps
 * in shared preferences and ThemeConfig2, opens a stream through openThemeStream (the cached file
 * or a fresh download) and hands it to ThemeListParser. onPostExecute publishes the result to
 * ThemeConfig2 and calls the callback: onFinished(true) on success, otherwise onError with the
 * last error text, or "STOP" once more than four failures have been counted. failureCount and
 * lastError are static, so they carry over from one loader to the next.
 */
package es.renlavik.telegram.themes.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import es.renlavik.telegram.themes.App;
import es.renlavik.telegram.themes.R;
import es.renlavik.telegram.themes.ThemeConfig2;
import es.renlavik.telegram.themes.ThemeListParser;
import es.renlavik.telegram.themes.callbacks.DownloadCallback;
import es.renlavik.telegram.themes.Constants;
import es.renlavik.telegram.themes.objects.ThemeItem;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.List;

import org.apache.http.conn.ConnectTimeoutException;
import org.xmlpull.v1.XmlPullParserException;

public class ThemeListLoader extends AsyncTask<String, Void, List<ThemeItem>> {
    private String statusText = "";
    private DownloadCallback callback;
    /**
     * Counts failed loads across all instances. The constructor resets it once it passes 6, and
     * onPostExecute reports "STOP" once it passes 4. For example, a fifth counted failure gives 5
     * > 4, so the caller gets "STOP" instead of the error text.
     */
    private static int failureCount;
    private long startTime;
    /**
     * Holds the last error text across instances and is written by openThemeStream and
     * doInBackground. It is not cleared between runs, so parseThemes sets "stream null" only when
     * nothing was stored before.
     */
    private static String lastError;

    public ThemeListLoader(DownloadCallback callback) {
        this.callback = callback;
        if (failureCount > 6) {
            failureCount = 0;
        }
    }

    /**
     * Given a string representation of a URL, sets up a connection and gets an input stream.
     */

    private InputStream openThemeStream(String urlString) throws IOException {
        HttpURLConnection urlConnection = null;
        InputStream is = null;
        FileInputStream fis = null;
        OutputStream output = null;
        File file = null;
        int lenghtOfFile = 0;
        int differenceBytes = 0;
        callback.showStatus(R.string.ConnectingToServer);
        try {
            // The callback also serves as the Context for files and strings, so it must be an
            // Android Context, or this cast and the ones in parseThemes throw ClassCastException.
            File tgthemesFile = ((Context) callback).getFilesDir();
            if (!tgthemesFile.exists()) {
                tgthemesFile.mkdirs();
            }
            String destinationFile = tgthemesFile + "/";
            // The cache name is the text after the last '/', so ".../Themes.xml" is kept as
            // Themes.xml, and URLs that end in the same file name share one cache entry.
            String filename = urlString.substring(urlString.lastIndexOf('/') + 1, urlString.length());
            file = new File(destinationFile + filename);
            // This system property applies to the whole process, not only to this connection.
            System.setProperty("http.keepAlive", "false");
            URL url = new URL(urlString);
            urlConnection = (HttpURLConnection) url.openConnection();
            // Asking for an uncompressed body keeps the reported content length comparable with
            // the size in bytes of the cached file.
            urlConnection.setRequestProperty("Accept-Encoding", "identity");
            urlConnection.setRequestProperty("connection", "close");
            urlConnection.setReadTimeout(7000);
            urlConnection.setConnectTimeout(10000);
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoInput(true);
            urlConnection.connect();
            int serverResponse = urlConnection.getResponseCode();
            if (serverResponse == HttpURLConnection.HTTP_OK) {
                callback.showStatus(R.string.Connected);

            } else {
                // A reply other than 200 is only logged; the code goes on and may still reuse the
                // cache or read the body.
                log("server response:" + serverResponse);
            }
            // getContentLength returns -1 when the server sends no length.
            lenghtOfFile = urlConnection.getContentLength();
            log("file.exists:" + file.exists() + "/length:" + file.length() + "/server response:" + serverResponse + "/lengthOfFile:" + lenghtOfFile);
            if (file.exists()) {
                file.lastModified();
                differenceBytes = (int) (lenghtOfFile - file.length());
                // Reuse the cached copy when it matches the server size, or when the server's file
                // is small (or has no length) while the cached copy is not
                if (file.length() == lenghtOfFile || (lenghtOfFile < 100000 && file.length() >= 100000)) {
                    // For example, a server length of 52000 against 52000 cached bytes, or a
                    // length of -1 against 150000 cached bytes, both return the cached file
                    // without reading the body.
                    log("RETURN LOCAL FILE");
                    fis = new FileInputStream(file);
                    return fis;
                } else {
                    is = new BufferedInputStream(url.openStream(), 8192);
                }
            } else {
                is = new BufferedInputStream(url.openStream(), 8192);
            }
            // Writing to the same path replaces the old cached copy.
            output = new FileOutputStream(destinationFile + filename);
            byte data[] = new byte[1024];
            long total = 0;
            int count;

            while ((count = is.read(data)) != -1) {
                total += count;
                if (lenghtOfFile > 0) {
                    // Progress is scaled to 50, so the download alone reaches at most 50%. For
                    // example, 25000 of 100000 bytes gives 50*25000/100000 = 12 after integer
                    // division, shown as "12%" above the status text that parseThemes set.
                    callback.onProgress("" + ((50 * total) / lenghtOfFile) + "%\n" + statusText);
                }
                output.write(data, 0, count);
            }
            output.flush();
            output.close();
            // Clearing output tells the finally block that the write finished, so the completed
            // file is kept rather than deleted.
            output = null;
            // The caller must close this stream; parseThemes does so in its finally block.
            fis = new FileInputStream(file);
            log("Downloaded at: " + destinationFile + filename + "/time:" + (System.currentTimeMillis() - startTime) + "ms" + "/dif:" + differenceBytes);
        } catch (SocketTimeoutException e) {
            // Every exception goes on to doInBackground, which counts it and keeps its own
            // message. Only the generic case gets the "0:" prefix here.
            log("Socket Timeout: " + e.getMessage());
            lastError = e.toString();
            throw e;
        } catch (ConnectTimeoutException e) {
            log("Connection Timeout: " + e.getMessage());
            lastError = e.toString();
            throw e;
        } catch (Exception e) {
            log("downloadXMLFileFromUrl exception:" + e.toString());
            lastError = "0:" + e.toString();
            throw e;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // A download cut short closes and removes its partial copy, so no later run reuses it.
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                file.delete();
            }
        }
        return fis;
    }


    private void log(String text) {
    }


    private List<ThemeItem> parseThemes(String baseUrl) throws XmlPullParserException, IOException {
        // This shared state is written before the download starts, so it changes even when the
        // load then fails.
        ThemeConfig2.currentTheme = baseUrl;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(App.getInstance().getApplicationContext());
        // lastUpdate takes the time stored by the previous run, or 0 on the first run, before the
        // stored value is replaced with the current time.
        ThemeConfig2.lastUpdate = settings.getLong("lastTime", 0);
        log("parseXmlFromUrl lastTime:" + ThemeConfig2.lastUpdate);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("lastTime", System.currentTimeMillis());
        editor.apply();
        // StatsPostTask puts the baseDir set here in front of its request URL.
        ThemeConfig2.baseDir = Constants.PATHS.TELEGRAM_PATH;
        InputStream stream = null;

        ThemeListParser themeListParser = new ThemeListParser();
        List<ThemeItem> items = null;
        // A URL containing "Themes.xml" shows the backup loading text and any other URL the normal
        // one. openThemeStream adds statusText to its progress lines, so it must be set before
        // that call.
        statusText = baseUrl.contains("Themes.xml") ? ((Context) callback).getString(R.string.LoadingDataBackup) : ((Context) callback).getString(R.string.LoadingData);
        try {
            stream = openThemeStream(baseUrl);
            callback.onProgress(statusText);
            if (stream != null) {
                items = themeListParser.parse(stream);
                // A null parse result is recorded as an error but still returned, so onPostExecute
                // treats it as a failure.
                if (items == null) {
                    lastError = "entries null";
                }
            } else {
                if (TextUtils.isEmpty(lastError)) {
                    lastError = "stream null";
                }
            }
        } finally {
            // Exceptions from opening or parsing go on to doInBackground after the stream is
            // closed here.
            if (stream != null) {
                stream.close();
            }
        }

        return items;
    }

    @Override
    protected List<ThemeItem> doInBackground(String... urls) {
        startTime = System.currentTimeMillis();
        try {
            log("url:" + urls[0]);
            return parseThemes(urls[0]);
        } catch (FileNotFoundException e) {
            failureCount++;
            log("FileNotFoundException error " + failureCount + " urls[0] " + urls[0] + " getMessage " + e.getMessage() + " hashCode " + e.hashCode());
            lastError = e.toString();
            // A miss on the themes path sets the count to 5, so this same run ends with "STOP" in
            // onPostExecute.
            if (urls[0].contains(Constants.PATHS.TELEGRAM_PATH_THEMES)) {
                failureCount = 5;
            }
        } catch (SocketTimeoutException e) {
            // SocketTimeoutException and ConnectException are IOException subclasses, so their
            // catches must stay above the IOException catch, since Java rejects a subclass catch
            // placed after its superclass.
            failureCount++;
            log("SocketTimeoutException error " + failureCount + " urls[0] " + urls[0] + " getMessage " + e.getMessage() + " hashCode " + e.hashCode());
            lastError = e.toString();
            App.getInstance().trackEvent("TG " + App.versionCode, "SocketTimeoutException", "SERVER: " + ThemeConfig2.baseDir + "\n" + e.toString());
            App.getInstance().trackException(e);
        } catch (ConnectException e) {
            failureCount++;
            log("ConnectException error " + failureCount + " urls[0] " + urls[0] + " getMessage " + e.getMessage() + " hashCode " + e.hashCode());
            lastError = e.toString();
            App.getInstance().trackEvent("TG " + App.versionCode, "ConnectException", "SERVER: " + ThemeConfig2.baseDir + "\n" + e.toString());
            App.getInstance().trackException(e);
        } catch (IOException e) {
            // This catch also takes the Apache ConnectTimeoutException rethrown by
            // openThemeStream, since that class is an IOException subclass.
            failureCount++;
            log("IOException error " + failureCount + " urls[0] " + urls[0] + " getMessage " + e.getMessage() + " hashCode " + e.hashCode());
            lastError = e.toString();
            App.getInstance().trackEvent("TG " + App.versionCode, "IOException", "SERVER: " + ThemeConfig2.baseDir + "\n" + e.toString());
            App.getInstance().trackException(e);
        } catch (XmlPullParserException e) {
            log("XmlPullParserException error " + failureCount + " urls[0] " + urls[0] + " getMessage " + e.getMessage() + " hashCode " + e.hashCode());
            failureCount++;
            lastError = e.getMessage();
            App.getInstance().trackEvent("TG " + App.versionCode, "XmlPullParserException", "SERVER: " + ThemeConfig2.baseDir + "\n" + e.toString());
        } catch (RuntimeException e) {
            // Runtime and other exceptions are tracked but do not add to failureCount.
            log("RuntimeException error " + failureCount + " urls[0] " + urls[0] + " getMessage " + e.getMessage() + " hashCode " + e.hashCode());
            lastError = e.getMessage();
            App.getInstance().trackEvent("TG " + App.versionCode, "RuntimeException", e.toString());
            App.getInstance().trackException(e);
        } catch (Exception e) {
            log("Exception error " + failureCount + " urls[0] " + urls[0] + " getMessage " + e.getMessage() + " hashCode " + e.hashCode());
            lastError = e.getMessage();
            App.getInstance().trackEvent("TG " + App.versionCode, "Exception", e.toString());
            App.getInstance().trackException(e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(List<ThemeItem> result) {
        // Both shared lists take the result even when it is null, so a failed load clears any list
        // published earlier.
        ThemeConfig2.otherThemes = result;
        ThemeConfig2.themes = result;
        log("onPostExecute result:" + result + "/error:" + failureCount);
        if (result != null) {
            log("onPostExecute " + ThemeConfig2.themes.size());
            callback.onFinished(true);
        } else {
            if (failureCount > 4) {
                callback.onError("STOP");
            } else {
                callback.onError(lastError);
            }
        }
        // App.timeOut records when this load finished, whether it succeeded or not.
        App.timeOut = System.currentTimeMillis();
    }
}
