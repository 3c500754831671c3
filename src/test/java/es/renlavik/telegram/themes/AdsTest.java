package es.renlavik.telegram.themes;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.PreferenceManager;

import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

import es.renlavik.telegram.themes.activities.MainActivity;

/**
 * The ad SDK stand-in answers every load with "no fill"; the start goes on to the main screen.
 */
public class AdsTest extends AppTest {

    private static boolean logged(String event) {
        for (String e : FirebaseAnalytics.getLoggedEvents()) if (e.startsWith(event + " ")) return true;
        return false;
    }

    @Test
    public void dueInterstitialAndAppOpenAdAnswerNoFillAndTheAppGoesOnToTheMainScreen() {
        // A fresh config keeps LOAD_I at its default (on), and no interstitial was shown yet.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putLong("lastConfig", System.currentTimeMillis()).putLong("lastIn", 0).apply();

        MainActivity main = startApp();

        assertTrue(logged("SplashOnAdFailedToLoad"));
        assertTrue(main.findViewById(R.id.pager) != null);
        assertFalse(App.getAppOpenManager().isAdAvailable());
    }

    @Test
    public void appOpenAdShowsOnTheActivityInFrontAfterAnotherIsDestroyed() throws Exception {
        ActivityController<Activity> back = Robolectric.buildActivity(Activity.class).setup();
        Activity front = open(Activity.class, null);
        back.pause().stop().destroy();
        AppOpenManager manager = App.getAppOpenManager();
        manager.fetchAd();
        // An ad arrives, as the ad SDK's fill would hand it to the load callback.
        Field callback = AppOpenManager.class.getDeclaredField("loadCallback");
        callback.setAccessible(true);
        Activity[] shownOn = {null};
        ((AppOpenAd.AppOpenAdLoadCallback) callback.get(manager)).onAdLoaded(new AppOpenAd() {
            public String getAdUnitId() { return "unit"; }
            public void setFullScreenContentCallback(FullScreenContentCallback c) { }
            public void show(Activity activity) { shownOn[0] = activity; }
        });
        manager.showAdIfAvailable();
        assertSame(front, shownOn[0]);
    }
}
