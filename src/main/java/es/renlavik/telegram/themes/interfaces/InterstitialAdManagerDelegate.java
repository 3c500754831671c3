/*
 * Interstitial ad lifecycle callbacks: load success, load failure with a fallback flag, shown,
 * dismissed, and show failure with an error code.
 */
package es.renlavik.telegram.themes.interfaces;

public interface InterstitialAdManagerDelegate {

    void onAdFailedToLoad(String msg, boolean fallback);
    void onAdLoaded();
    void onAdShowed();
    void onAdDismissed();
    void onAdFailedToShow(int errorCode, String msg);

}
