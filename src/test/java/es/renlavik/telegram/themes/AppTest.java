package es.renlavik.telegram.themes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Settings;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import es.renlavik.telegram.themes.activities.MainActivity;
import es.renlavik.telegram.themes.activities.SplashActivity;
import es.renlavik.telegram.themes.adapters.ImageAdapter;
import es.renlavik.telegram.themes.adapters.MainPagerAdapter;
import es.renlavik.telegram.themes.adapters.SimpleImageAdapter;
import es.renlavik.telegram.themes.objects.Theme;

/**
 * Base of the app's tests: each test starts with the theme server stand-in in its shipped state,
 * no theme list loaded, an empty database and a device id, and ends with the activities it opened
 * destroyed.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static final String DEVICE = "device-test";

    @Before
    public void resetApp() {
        TestServer.fresh();
        Globals.THEMES = null;
        Globals.TELEGRAM_THEMES = null;
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
        // App.databaseHandler is one helper for the whole JVM: no favourite or download of an
        // earlier test is left.
        SQLiteDatabase db = App.databaseHandler.getWritableDatabase();
        db.delete("tbl_favs", null, null);
        db.delete("tbl_downloaded", null, null);
    }

    @After
    public void tearDown() {
        closeApp();
    }

    private static final List<ActivityController<?>> opened = new ArrayList<>();

    /**
     * Builds, starts and resumes an activity that closeApp() destroys after the test.
     */
    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /**
     * Destroys the activities the test opened, so that no view of theirs is laid out while the
     * next test starts.
     */
    public static void closeApp() {
        for (ActivityController<?> controller : opened) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException e) {
                // already finished or destroyed
            }
        }
        opened.clear();
    }

    /**
     * Starts the app at its launcher and returns the main screen it opens.
     */
    public static MainActivity startApp() {
        SplashActivity splash = open(SplashActivity.class, null);
        Intent next = TestServer.waitFor(() -> shadowOf(splash).getNextStartedActivity());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        return open(MainActivity.class, next);
    }

    /**
     * The themes a page of the main screen lists, once its filter and sort tasks have finished.
     */
    public static List<Theme> page(MainActivity main, int position) {
        ViewPager pager = main.findViewById(R.id.pager);
        pager.setCurrentItem(position);
        MainPagerAdapter adapter = (MainPagerAdapter) pager.getAdapter();
        Fragment page = (Fragment) adapter.instantiateItem(pager, position);
        adapter.finishUpdate(pager);
        TestServer.settle();
        RecyclerView list = page.getView().findViewById(R.id.simpleAdapterView);
        return list.getAdapter() instanceof SimpleImageAdapter
                ? ((SimpleImageAdapter) list.getAdapter()).getList() : ((ImageAdapter) list.getAdapter()).getList();
    }

}
