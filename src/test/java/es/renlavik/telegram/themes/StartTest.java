package es.renlavik.telegram.themes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import es.renlavik.telegram.themes.activities.MainActivity;
import es.renlavik.telegram.themes.activities.SplashActivity;
import es.renlavik.telegram.themes.objects.Theme;

public class StartTest extends AppTest {

    private static List<Long> keys(List<Theme> themes, java.util.function.ToLongFunction<Theme> key) {
        List<Long> out = new ArrayList<>();
        for (Theme t : themes) out.add(key.applyAsLong(t));
        return out;
    }

    private static boolean descending(List<Long> values) {
        for (int i = 1; i < values.size(); i++) if (values.get(i) > values.get(i - 1)) return false;
        return true;
    }

    @Test
    public void launcherLoadsServerListAndMainScreenShowsItOnThreeTabsInTheirOwnOrder() {
        MainActivity main = startApp();
        assertEquals(10, Globals.THEMES.size());

        List<Theme> recent = page(main, 0);
        List<Theme> popular = page(main, 1);
        // Popular loads beside Recent; its total shows once its tab is current.
        RowJobsTest.waitForSnackbar(main, "Popular: 10 themes found");
        List<Theme> rating = page(main, 2);
        assertEquals(10, recent.size());
        assertEquals(10, popular.size());
        assertEquals(10, rating.size());
        assertEquals("nightowl.MidnightBlue", recent.get(0).title);
        assertEquals("tgdesigns.AmoledBlack", popular.get(0).title);
        assertEquals("tgdesigns.AmoledBlack", rating.get(0).title);
        assertTrue(descending(keys(recent, t -> t.getDateLong())));
        assertTrue(descending(keys(popular, t -> Long.parseLong(t.total))));
        assertTrue(descending(keys(rating, t -> (long) (t.getRating() * 100))));
    }

    @Test
    public void unreachableServerShowsErrorAndSplashFinishes() {
        TestServer.stop();
        try {
            SplashActivity splash = open(SplashActivity.class, null);
            TextView message = TestServer.waitFor(() ->
                    (TextView) splash.findViewById(com.google.android.material.R.id.snackbar_text));
            assertTrue(message.getText().toString().contains("try again later"));
            TestServer.advance(2500);
            assertTrue(splash.isFinishing());
            assertEquals(null, shadowOf(splash).getNextStartedActivity());
        } finally {
            TestServer.get();
        }
    }
}
