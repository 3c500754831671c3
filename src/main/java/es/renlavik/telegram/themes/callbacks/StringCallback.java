/*
 * Listener that receives one string result through onResult.
 */
package es.renlavik.telegram.themes.callbacks;

public interface StringCallback {

    void onResult(String result);
}
