/*
 * Loads the theme list from an HTTP or HTTPS URL in the background, caches the XML in the app's
 * files directory, parses it, and publishes it to Globals and the delegate on the UI thread.
 * doInBackground calls parseXmlFromUrl. That records the previous load time, picks Globals.SERVER,
 * and gets a stream from downloadXMLFileFromUrl, which either reuses the cached file or downloads
 * it while reporting progress. doInBackground catches failures and sets the shared static msg and,
 * for most types, raises error. onPostExecute then reports the themes, the message, or "STOP" once
 * error exceeds four. The delegate must also be a Context.
 */
package es.renlavik.telegram.themes.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import es.renlavik.telegram.themes.App;
import es.renlavik.telegram.themes.Constants;
import es.renlavik.telegram.themes.Globals;
import es.renlavik.telegram.themes.R;
import es.renlavik.telegram.themes.XmlParser;
import es.renlavik.telegram.themes.interfaces.AsyncLoadDelegate;
import es.renlavik.telegram.themes.objects.Theme;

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

public class LoadTelegramXmlAsync extends AsyncTask<String, Void, List<Theme>> {

private static final String TAG = "LoadTelegramXmlAsync";
/**
 * While this is false, log() writes nothing.
 */
private static final boolean LOG = false;

private AsyncLoadDelegate delegate;
private long time;
private String loading = "";

/**
 * Static, so the message and failure count persist across task instances.
 */
private static String msg;
private static int error;

public LoadTelegramXmlAsync(AsyncLoadDelegate delegate) {
    this.delegate = delegate;

    // Only counts above six are cleared, so five or six still yields STOP on the next failure.
    if (error > 6)
        error = 0;
}

private List<Theme> parseXmlFromUrl(String url) throws XmlPullParserException, IOException {
    // Set before anything can throw, so onPostExecute always has this URL to report.
    Globals.FULL_SERVER_URL = url;
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getInstance().getApplicationContext());
    Globals.lastTime = prefs.getLong("lastTime", 0L);
    log("parseXmlFromUrl lastTime:" + Globals.lastTime);
    SharedPreferences.Editor edit = prefs.edit();
    edit.putLong("lastTime", System.currentTimeMillis());
    edit.apply();

    Globals.SERVER = (url.contains("http://")) ? Constants.PATHS.TELEGRAM_PATH_NOT_SECURE : Constants.PATHS.TELEGRAM_PATH;

    XmlParser xmlParser = new XmlParser();

    loading = (url.contains("Themes.xml")) ? ((Context) delegate).getString(R.string.text_bd) : ((Context) delegate).getString(R.string.text_app);

    List<Theme> themes = null;
    InputStream stream = null;
    try {
        stream = downloadXMLFileFromUrl(url);
        delegate.updateDataTv(loading);
        if (stream != null) {
            themes = xmlParser.parse(stream);
            if (themes == null)
                msg = "entries null";
        } else {
            // A message left by the download, or by an earlier run since msg is static, is kept;
            // "stream null" is only a fallback.
            if (TextUtils.isEmpty(msg))
                msg = "stream null";
        }
    } finally {
        if (stream != null) {
            stream.close();
        }
    }

    return themes;
}

@Override
protected List<Theme> doInBackground(String... urls) {
    // Start time, used only in the download log line.
    time = System.currentTimeMillis();
    try {
        log("url:" + urls[0]);
        return parseXmlFromUrl(urls[0]);
    } catch (FileNotFoundException e) {
        error++;
        log("FileNotFoundException error " + error + " urls[0] " + urls[0] + " getMessage " + e.getMessage() + " hashCode " + e.hashCode());
        msg = e.toString();
        // HttpURLConnection raises FileNotFoundException for a missing resource. For the themes
        // path, error jumps to 5, so onPostExecute reports STOP at once.
        if (urls[0].contains(Constants.PATHS.TELEGRAM_PATH_THEMES))
            error = 5;
    } catch (SocketTimeoutException e){
        error ++;
        log("SocketTimeoutException error " + error + " urls[0] " + urls[0] + " getMessage " + e.getMessage() + " hashCode " + e.hashCode());
        msg = e.toString();
    } catch (ConnectException e){
        error ++;
        log("ConnectException error " + error + " urls[0] " + urls[0] + " getMessage " + e.getMessage() + " hashCode " + e.hashCode());
        msg = e.toString();
    } catch (IOException e){
        error++;
        log("IOException error " + error + " urls[0] " + urls[0] + " getMessage " + e.getMessage() + " hashCode " + e.hashCode());
        msg = e.toString();
    } catch (XmlPullParserException e){
        log("XmlPullParserException error " + error + " urls[0] " + urls[0] + " getMessage " + e.getMessage() + " hashCode " + e.hashCode());
        error ++;
        msg = e.getMessage();
    } catch (RuntimeException e){
        log("RuntimeException error " + error + " urls[0] " + urls[0] + " getMessage " + e.getMessage() + " hashCode " + e.hashCode());
        msg = e.getMessage();
    } catch (Exception e){
        log("Exception error " + error + " urls[0] " + urls[0] + " getMessage " + e.getMessage() + " hashCode " + e.hashCode());
        msg = e.getMessage();
    }

    // A null result makes onPostExecute report failure.
    return null;
}

@Override
protected void onPostExecute(List<Theme> result) {
    // Both globals are overwritten, with null when loading failed.
    Globals.TELEGRAM_THEMES = result;
    Globals.THEMES = result;

    log("onPostExecute result:" + result + "/error:" + error);

    if (result != null) {
        log("onPostExecute " + Globals.THEMES.size());
        delegate.asyncComplete(Globals.FULL_SERVER_URL);
    } else {

        // With error at 5 the delegate receives STOP, and with 1 to 4 it receives the last
        // message.
        if (error > 4)
            delegate.asyncIncomplete("STOP", Globals.FULL_SERVER_URL);
        else
            delegate.asyncIncomplete(msg, Globals.FULL_SERVER_URL);
    }
    // Set after both success and failure.
    App.timeOut = System.currentTimeMillis();
}

private void log(String text) {
    if (LOG)
        Log.i(TAG, text);
}

private InputStream downloadXMLFileFromUrl(String url) throws IOException {

    delegate.updateDataTv(R.string.loading_file);

    FileInputStream localFileStream = null;
    HttpURLConnection urlConnection = null;
    InputStream input = null;
    OutputStream output = null;
    File file = null;

    try {

        Context mContext = (Context) delegate;
            File storage = mContext.getFilesDir();
            if (!storage.exists()) {
                storage.mkdirs();
        }

        String dirPath = storage + "/";
        // The cache file is named by the URL's last path segment, so URLs sharing that segment
        // share one cached file.
        String fileName = url.substring(url.lastIndexOf('/') + 1, url.length());
        file = new File(dirPath + fileName);

        // A system-wide property, so it affects every later HttpURLConnection in the process, not
        // only this one.
        System.setProperty("http.keepAlive", "false");
        URL urll = new URL(url);
        urlConnection = (HttpURLConnection) urll.openConnection();
        // Identity encoding keeps the reported content length equal to the bytes written to disk,
        // which the cache check compares against.
        urlConnection.setRequestProperty("Accept-Encoding", "identity");
        urlConnection.setRequestProperty("connection", "close");
        // Reads wait up to 7 seconds and connects up to 10 seconds, after which
        // SocketTimeoutException is raised.
        urlConnection.setReadTimeout(7000);
        urlConnection.setConnectTimeout(10000 /* milliseconds */);
        urlConnection.setRequestMethod("GET");
        urlConnection.setDoInput(true);
        urlConnection.connect();
        int serverResponse = urlConnection.getResponseCode();

        // Any other status is only logged; the download below is still attempted.
        if (serverResponse == HttpURLConnection.HTTP_OK)
            delegate.updateDataTv(R.string.downloading_file);
        else
            log("server response:" + serverResponse);

        // This is -1 when the server sends no length, which is below 100000. An existing cached
        // file of at least 100000 bytes is then reused.
        int lengthOfFile = urlConnection.getContentLength();
        int offset = 0;
        log("file.exists:" + file.exists() + "/length:" + file.length() + "/server response:" + serverResponse + "/lengthOfFile:" + lengthOfFile);
        if (file.exists()) {
            file.lastModified();
            // offset is used only in the log line after the download.
            offset = (int) (lengthOfFile - file.length());
            // reuse the cached copy when it matches the server size, or when the server's file is
            // small while the cached copy is not
            if ((file.length() == lengthOfFile) || (lengthOfFile < 100000 && file.length() >= 100000)) {
                // With a server length of 250000 and a cache of 250000, or a server length of -1
                // and a cache of 120000, the cache is returned. With -1 and a cache of 50000, the
                // file is downloaded again.
                log("RETURN LOCAL FILE");
                localFileStream = new FileInputStream(file);
                return localFileStream;
            }
        }

        // openStream makes a second request, separate from urlConnection, which served only for
        // the status and length.
        input = new BufferedInputStream(urll.openStream(), 8192);

        // Overwrites any existing cached file of the same name.
        output = new FileOutputStream(dirPath + fileName);

        byte data[] = new byte[1024];
        long total = 0;
        int count;

        while ((count = input.read(data)) != -1) {
            total += count;
            // Progress runs only up to 50 percent: 100000 of 200000 bytes gives 50*100000/200000 =
            // 25%. An unknown length (-1) shows no percentage.
            if (lengthOfFile > 0)
                delegate.updateDataTv((50 * total / lengthOfFile) + "%\n" + loading);
            output.write(data, 0, count);
        }

        output.flush();
        output.close();
        // Clearing output marks the download as complete, so the finally block keeps the file.
        output = null;
        // The caller parses this stream and closes it in parseXmlFromUrl's finally block.
        localFileStream = new FileInputStream(file);
        log("Downloaded at: " + dirPath + fileName + "/time:" + (System.currentTimeMillis() - time) + "ms" + "/dif:" + offset);

    } catch (final SocketTimeoutException e) {
        log("Socket Timeout: " + e.getMessage());
        msg = e.toString();
        throw e;
    } catch (final ConnectTimeoutException e) {
        log("Connection Timeout: " + e.getMessage());
        msg = e.toString();
        throw e;
    } catch (final Exception e) {
        log("downloadXMLFileFromUrl exception:" + e.toString());
        // The "0:" prefix marks failures other than the two timeout types.
        msg = "0:" + e.toString();
        throw e;
    } finally {
        if (urlConnection != null) {
            urlConnection.disconnect();
        }
        if (input != null)
            try {
                input.close();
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
    // Every exception goes on to doInBackground, which counts it and keeps its message.
    return localFileStream;
}
}
