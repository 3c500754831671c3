/*
 * Checks the launch path and two failure paths. In the first test, startApp goes from the splash
 * screen to the main screen, and its three tab pages each hold the same 10 themes, each in its own
 * order. In the other two, the splash screen cannot get the list, shows a snackbar, and finishes
 * once the looper clock moves past its delay. The helpers keys and descending turn a page into a
 * list of longs and check its order under any key.
 */
package es.renlavik.telegram.themes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import es.renlavik.telegram.themes.activities.MainActivity;
import es.renlavik.telegram.themes.activities.SplashActivity;
import es.renlavik.telegram.themes.objects.Theme;
import es.renlavik.telegram.themes.tasks.LoadTelegramXmlAsync;

public class StartTest extends AppTest {

    /**
     * Keeps the themes' order, so descending can check a page sorted by date, download total or
     * rating with one routine.
     */
    private static List<Long> keys(List<Theme> themes, java.util.function.ToLongFunction<Theme> key) {
        List<Long> out = new ArrayList<>();
        for (Theme t : themes) out.add(key.applyAsLong(t));
        return out;
    }

    private static boolean descending(List<Long> values) {
        // Only a strict rise fails, so ties pass and an empty or one-item list is true. For
        // example, [5, 5, 3] passes, while [3, 5] fails at i = 1.
        for (int i = 1; i < values.size(); i++) if (values.get(i) > values.get(i - 1)) return false;
        return true;
    }

    @Test
    public void launcherLoadsServerListAndMainScreenShowsItOnThreeTabsInTheirOwnOrder() throws Exception {
        // An older, smaller list left in the cache gives way to the server's.
        Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "Themes-D.xml").toPath(), "<themes/>".getBytes());
        MainActivity main = startApp();
        // Globals.THEMES is process-wide, so later tests see this list unless they set it to null
        // first.
        assertEquals(10, Globals.THEMES.size());

        List<Theme> recent = page(main, 0);
        List<Theme> popular = page(main, 1);
        // Popular loads beside Recent; its total shows once its tab is current.
        RowJobsTest.waitForSnackbar(main, "Popular: 10 themes found");
        // The rating page is read only after the Popular total has shown.
        List<Theme> rating = page(main, 2);
        assertEquals(10, recent.size());
        assertEquals(10, popular.size());
        assertEquals(10, rating.size());
        assertEquals("nightowl.MidnightBlue", recent.get(0).title);
        assertEquals("tgdesigns.AmoledBlack", popular.get(0).title);
        // Popular and Rating start with the same theme, while Recent starts with a different one.
        assertEquals("tgdesigns.AmoledBlack", rating.get(0).title);
        assertTrue(descending(keys(recent, t -> t.getDateLong())));
        // total is a string, and a non-numeric value would throw NumberFormatException and fail
        // the test.
        assertTrue(descending(keys(popular, t -> Long.parseLong(t.total))));
        // Scaling by 100 and truncating makes 4.57 and 4.571 both 457, so ratings that differ
        // below two decimals count as ties.
        assertTrue(descending(keys(rating, t -> (long) (t.getRating() * 100))));
    }

    @Test
    public void listMissingAtEveryAddressEndsInAnErrorAndSplashFinishes() throws Exception {
        // With the list deleted at all three server paths, no fallback address can serve it.
        for (String list : new String[] {"Themes-D.xml", "backups/Themes-D.xml", "Themes.xml"}) {
            Files.delete(TestServer.get().dir().resolve(list));
        }
        try {
            SplashActivity splash = open(SplashActivity.class, null);
            TextView message = TestServer.waitFor(() ->
                    (TextView) splash.findViewById(com.google.android.material.R.id.snackbar_text));
            assertEquals("Too many attempts", message.getText().toString());
            // Moving the main looper clock 2.5 s runs the delayed work that finishes the splash
            // screen.
            TestServer.advance(2500);
            assertTrue(splash.isFinishing());
        } finally {
            // The loader's failure count lasts as long as the process: the next tests start at 0.
            Field failures = LoadTelegramXmlAsync.class.getDeclaredField("error");
            // setAccessible lets the test write the field whatever its access, and setInt(null,
            // ...) works only because the field is static.
            failures.setAccessible(true);
            failures.setInt(null, 0);
        }
    }

    @Test
    public void unreachableServerShowsErrorAndSplashFinishes() {
        // In finally, TestServer.get() starts the server again on the same address, because the
        // themes.server property still holds its URL.
        TestServer.stop();
        try {
            SplashActivity splash = open(SplashActivity.class, null);
            TextView message = TestServer.waitFor(() ->
                    (TextView) splash.findViewById(com.google.android.material.R.id.snackbar_text));
            assertTrue(message.getText().toString().contains("try again later"));
            TestServer.advance(2500);
            assertTrue(splash.isFinishing());
            // No next activity means the splash screen finished without moving on to the main
            // screen.
            assertEquals(null, shadowOf(splash).getNextStartedActivity());
        } finally {
            TestServer.get();
        }
    }
}
