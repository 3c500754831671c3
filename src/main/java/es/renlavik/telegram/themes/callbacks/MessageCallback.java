/*
 * Listener that receives one string message through onMessage.
 */
package es.renlavik.telegram.themes.callbacks;

public interface MessageCallback {
    void onMessage(String value);
}
