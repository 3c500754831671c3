/*
 * Receives status resource ids, progress text, a finished flag and error messages.
 */
package es.renlavik.telegram.themes.callbacks;

public interface DownloadCallback {
    void showStatus(int res);
    void onFinished(boolean value);
    void onProgress(String value);

    void onError(String errorMessage);
}
