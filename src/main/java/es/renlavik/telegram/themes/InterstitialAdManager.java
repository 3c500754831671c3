/*
 * Requests an interstitial as soon as an instance is made, asking for non-personalized ads when
 * consent does not allow ad requests. The loaded ad goes into a static field shared by every
 * instance. The load callback stores the ad and hooks its full-screen callback before telling the
 * delegate, so a delegate that shows it from onAdLoaded finds it in getInterstitialAdNoReset. The
 * field goes back to null after a failed load or a dismissal, which isInterstitialNull reports,
 * while a failed show leaves it set.
 */
package es.renlavik.telegram.themes;

import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.ump.UserMessagingPlatform;

import es.renlavik.telegram.themes.interfaces.InterstitialAdManagerDelegate;

/**
 * Loads one interstitial and reports its load, show and dismissal to the delegate. The loaded ad
 * is static, so the caller shows it with getInterstitialAdNoReset().
 */
public class InterstitialAdManager {

    /**
     * Because this is static, a later instance's load replaces the ad an earlier instance stored.
     */
    private static InterstitialAd interstitialAd;

    public InterstitialAdManager(Activity activity, String adUnitId, final InterstitialAdManagerDelegate delegate) {
        Bundle extras = new Bundle();
        // "npa" asks for non-personalized ads while consent does not allow ad requests.
        if (!UserMessagingPlatform.getConsentInformation(activity).canRequestAds()) {
            extras.putString("npa", "1");
        }
        AdRequest adRequest = new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                .build();

        InterstitialAd.load(activity, adUnitId, adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd ad) {
                interstitialAd = ad;
                ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdShowedFullScreenContent() {
                        delegate.onAdShowed();
                    }

                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // This is cleared before the delegate is called, so isInterstitialNull
                        // already returns true inside onAdDismissed.
                        interstitialAd = null;
                        delegate.onAdDismissed();
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                        // Unlike a dismissal, a failed show keeps the ad stored, so
                        // isInterstitialNull stays false.
                        delegate.onAdFailedToShow(adError.getCode(), adError.getMessage());
                    }
                });
                delegate.onAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                interstitialAd = null;
                delegate.onAdFailedToLoad(loadAdError.getMessage(), true);
            }
        });
    }

    public static InterstitialAd getInterstitialAdNoReset() {
        return interstitialAd;
    }

    public static boolean isInterstitialNull() {
        return interstitialAd == null;
    }
}
