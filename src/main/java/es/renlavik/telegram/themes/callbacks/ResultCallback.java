/*
 * Supplies a version number and receives a status code with a message.
 */
package es.renlavik.telegram.themes.callbacks;

public interface ResultCallback {

    int getVersion();

    void notifyStatus(int result, String message);
}
