/*
 * Loads and shows an AdMob app-open ad. The constructor registers for activity callbacks, to
 * remember the current activity, and for process lifecycle events. Each ON_START of the process
 * triggers fetchAd, which loads only when no ad younger than four hours is cached.
 * showAdIfAvailable shows the cached ad on the current activity when no ad is showing and the
 * OPEN_I preference allows it; if no ad is ready it fetches one instead. Dismissing an ad clears
 * it and fetches the next one. The showing, shown and enabled flags are static, so every instance
 * shares them.
 */
package es.renlavik.telegram.themes;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Date;


public class AppOpenManager
        implements LifecycleObserver, Application.ActivityLifecycleCallbacks {

  private static final String LOG_TAG = "AppOpenManager";
  private static final String AD_UNIT_ID = "AlEXnoQ";
  /**
   * One bundle is reused for every analytics event, so keys accumulate. A failure's adError value
   * is still present in later "showed" events.
   */
  private Bundle analyticsBundle = new Bundle();
  private AppOpenAd appOpenAd = null;
  private AppOpenAd.AppOpenAdLoadCallback loadCallback;
  private final App myApplication;
  private Activity currentActivity;
  private static boolean isShowingAd = false;
  private static boolean adShown = false;
  private static boolean enabled = false;
  /**
   * Stays 0 until the first load succeeds; isAdAvailable also needs a non-null ad, so 0 never
   * counts as fresh on its own.
   */
  private long loadTime = 0;

  /** Listener to the changes of the app foreground and background state. */
  @OnLifecycleEvent(Lifecycle.Event.ON_START)
  public void onStart() {
    logD("onStart");
    // Reached through AppOpenManager_LifecycleAdapter on the process ON_START event. It only loads
    // an ad; showing happens through showAdIfAvailable.
    fetchAd();
  }

  /**
   * Constructor.
   *
   * @param myApplication the application class.
   */
  public AppOpenManager(App myApplication) {
    this.myApplication = myApplication;
    this.myApplication.registerActivityLifecycleCallbacks(this);
    ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
  }

  /** Request an ad. */
  public void fetchAd() {
    logD("fetchAd");

    // Have unused ad, no need to fetch another.
    if (isAdAvailable()) {
      return;
    }

    try {
      // A new callback is created for each load; on success it replaces the cached ad and stamps
      // the load time used by the four-hour check.
      loadCallback =
              new AppOpenAd.AppOpenAdLoadCallback() {
                /**
                 * Called when an app open ad has loaded.
                 *
                 * @param ad the loaded app open ad.
                 */
                @Override
                public void onAdLoaded(AppOpenAd ad) {
                  appOpenAd = ad;
                  loadTime = (new Date()).getTime();

                  logD("onAppOpenAdLoaded ad.getAdUnitId:" + ad.getAdUnitId());
                }

                /**
                 * Called when an app open ad has failed to load.
                 *
                 * @param loadAdError the error.
                 */
                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                  logD("onAppOpenAdFailedToLoad loadAdError:" + loadAdError.toString());
                }
              };
      // Any exception thrown while building the request or starting the load is printed, and no ad
      // is cached.
      AppOpenAd.load(myApplication, AD_UNIT_ID, getAdRequest(), loadCallback);
    }catch (Exception exception){
      exception.printStackTrace();
    }
  }


  /** Check if ad is available. And if time is less than n hours ago */
  public boolean isAdAvailable() {
    logD("isAdAvailable:" + (appOpenAd != null));
    // A cached ad counts only while it is under 4 hours old; an older ad is treated as absent, so
    // fetchAd loads a new one.
    return appOpenAd != null && wasLoadTimeLessThanNHoursAgo(4);
  }

  /** Utility method to check if ad was loaded more than n hours ago. */
  private boolean wasLoadTimeLessThanNHoursAgo(long numHours) {
    // For an ad loaded 3 hours ago the difference is 10,800,000 ms, which is below 3,600,000 × 4 =
    // 14,400,000, so the ad is still fresh.
    long dateDifference = (new Date()).getTime() - loadTime;
    long numMilliSecondsPerHour = 3600000;
    logD("wasLoadTimeLessThanNHoursAgo numHours:" + numHours);
    return (dateDifference < (numMilliSecondsPerHour * numHours));
  }

  /** Utility method that checks if ad exists and can be shown. */
  public void showAdIfAvailable() {
    logD("showAdIfAvailable");
    // If an ad is already showing, or none is fresh, the else branch fetches one instead.
    if (!isShowingAd && isAdAvailable()) {
      logD("Will show ad.");

      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(myApplication.getApplicationContext());
      // The preference is read again on each attempt, defaulting to true. When it is false nothing
      // is shown and no fetch is started.
      enabled = prefs.getBoolean("OPEN_I", true);

      if(enabled){
        try {
          FullScreenContentCallback fullScreenContentCallback =
                  new FullScreenContentCallback() {
                    /**
                     * Called when fullscreen content is dismissed.
                     */
                    @Override
                    public void onAdDismissedFullScreenContent() {
                      // Set the reference to null so isAdAvailable() returns false.
                      logD("onAdDismissedFullScreenContent");
                      // Clearing the ad makes isAdAvailable false, so the fetchAd below actually
                      // loads a new ad instead of returning early.
                      appOpenAd = null;
                      isShowingAd = false;
                      fetchAd();
                    }

                    /**
                     * Called when fullscreen content failed to show.
                     *
                     * @param adError the error.
                     */
                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                      // On a show failure the ad stays cached and isShowingAd is left unchanged;
                      // only analytics and the log record it.
                      analyticsBundle.putString("adError",adError.getMessage());
                      FirebaseAnalytics.getInstance(currentActivity).logEvent("AppOpenManagerOnAdFailed", analyticsBundle);
                      logD("onAdFailedToShowFullScreenContent:" + adError.toString());
                    }

                    /** Called when fullscreen content is shown. */
                    @Override
                    public void onAdShowedFullScreenContent() {
                      logD("onAdShowedFullScreenContent:");

                      analyticsBundle.putString("onAdShowedFullScreenContent", "addOpen");
                      FirebaseAnalytics.getInstance(currentActivity).logEvent("AppOpenManagerOnAdShowed", analyticsBundle);

                      // adShown is set here and never cleared in this class, so once any ad has
                      // shown, isAdShown keeps returning true.
                      isShowingAd = true;
                      adShown=true;
                    }
                  };
          // The callback is attached before show so that the dismiss, fail and shown events reach
          // it.
          appOpenAd.setFullScreenContentCallback(fullScreenContentCallback);
          appOpenAd.show(currentActivity);
        }catch (Exception e){
          e.printStackTrace();
        }
      }
    } else {
      logD("Can not show ad.");
      fetchAd();
    }
  }

  /** Creates and returns ad request. */
  private AdRequest getAdRequest() {
    logD("getAdRequest");

    Bundle extras = new Bundle();
    ConsentInformation consentInformation =
            UserMessagingPlatform.getConsentInformation(currentActivity);
    // When consent information says ads cannot be requested, the AdMob extras carry "npa" = "1"
    // for non-personalized ads.
    if (consentInformation.canRequestAds() == false) {
      extras.putString("npa", "1");
    }

    AdRequest request =
            new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();

    return request;
  }

  /** ActivityLifecycleCallback methods. */
  @Override
  public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

  }

  @Override
  public void onActivityStarted(@NonNull Activity activity) {
    // Set on both start and resume, so it holds the activity that most recently came forward; show
    // and analytics use it.
    currentActivity=activity;
  }

  @Override
  public void onActivityResumed(@NonNull Activity activity) {
    currentActivity=activity;
  }

  @Override
  public void onActivityStopped(Activity activity) {

  }

  @Override
  public void onActivityPaused(Activity activity) {

  }

  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
  }

  @Override
  public void onActivityDestroyed(@NonNull Activity activity) {
    // Cleared only when the current activity itself is destroyed.
    if (currentActivity == activity) currentActivity=null;
  }

  public boolean isShowingAd() {
    logD("isShowingAd:" + isShowingAd);
    return isShowingAd;
  }

  public boolean isAdShown() {
    logD("adShown:" + adShown);
    return adShown;
  }

  public boolean isEnabled() {
    logD("enabled:" + enabled);
    return enabled;
  }



  /**
   * Empty body, so logD calls produce no output, though their message strings are still built.
   */
  private void logD(String message) {
  }

  private void logE(String message) {
  }

}
