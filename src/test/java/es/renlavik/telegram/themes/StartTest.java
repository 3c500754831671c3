package es.renlavik.telegram.themes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import es.renlavik.telegram.themes.activities.MainActivity;
import es.renlavik.telegram.themes.activities.SplashActivity;
import es.renlavik.telegram.themes.adapters.ImageAdapter;
import es.renlavik.telegram.themes.adapters.MainPagerAdapter;
import es.renlavik.telegram.themes.objects.Theme;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        TestServer.get();
        Globals.THEMES = null;
        Globals.TELEGRAM_THEMES = null;
    }

    /**
     * Starts the app at its launcher and returns the main screen it opens.
     */
    public static MainActivity startApp() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = TestServer.waitFor(() -> shadowOf(splash).getNextStartedActivity());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    /**
     * The themes a page of the main screen lists, once it has sorted them.
     */
    public static List<Theme> page(MainActivity main, int position) {
        ViewPager pager = main.findViewById(R.id.pager);
        pager.setCurrentItem(position);
        MainPagerAdapter adapter = (MainPagerAdapter) pager.getAdapter();
        Fragment page = (Fragment) adapter.instantiateItem(pager, position);
        adapter.finishUpdate(pager);
        return TestServer.waitFor(() -> {
            if (page.getView() == null) return null;
            RecyclerView list = page.getView().findViewById(R.id.simpleAdapterView);
            List<Theme> shown = ((ImageAdapter) list.getAdapter()).getList();
            // The page first shows the list as loaded, then as sorted: wait for its own order.
            return shown != null && page.getView().findViewById(R.id.loadingMain).getVisibility() != android.view.View.VISIBLE
                    ? shown : null;
        });
    }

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
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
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
