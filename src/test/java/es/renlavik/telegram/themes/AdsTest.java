package es.renlavik.telegram.themes;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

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
}
