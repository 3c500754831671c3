/*
 * Checks the list rules behind the main screen. These cover which themes each category code keeps
 * and how each tab orders them, and what every sort code does to a fixed set of themes. They also
 * cover how the report dialog gates its send button and shows a server failure, and which entries
 * the row overflow offers as a popup or as a list dialog. Most tests start the app and reach its
 * pages through RowJobsTest's static helpers. The sort test instead runs SortListAsync directly on
 * Theme objects built in the test.
 */
package es.renlavik.telegram.themes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import es.renlavik.telegram.themes.activities.MainActivity;
import es.renlavik.telegram.themes.adapters.ImageAdapter;
import es.renlavik.telegram.themes.adapters.SimpleImageAdapter;
import es.renlavik.telegram.themes.interfaces.AsyncSortListDelegate;
import es.renlavik.telegram.themes.objects.Favourite;
import es.renlavik.telegram.themes.objects.Theme;
import es.renlavik.telegram.themes.tasks.SortListAsync;
import standin.TelegramClient;

/**
 * The rules the row jobs rest on: category codes and each tab's sort, the sort codes, the report
 * dialog's checks and answers, and the two forms of the overflow menu.
 */
public class ListRulesTest extends AppTest {

    /**
     * The titles in list order, so that a whole page can be compared as one List.
     */
    private static List<String> titles(List<Theme> themes) {
        List<String> out = new ArrayList<>();
        for (Theme t : themes) out.add(t.title);
        return out;
    }

    /**
     * waitFor retries until the page's titles match. If it times out it throws AssertionError, and
     * assertEquals then runs once more so that the failure message shows both the wanted and the
     * actual titles.
     */
    private static void assertPage(MainActivity main, int position, String... expected) {
        List<String> want = Arrays.asList(expected);
        page(main, position);
        ImageAdapter shown = (ImageAdapter) RowJobsTest.list(main, position).getAdapter();
        try {
            TestServer.waitFor(() -> want.equals(titles(shown.getList())));
        } catch (AssertionError e) {
            assertEquals(want, titles(shown.getList()));
        }
    }

    /**
     * Switches every tab to one category code and checks the Recent tab, the first page. An empty
     * list of expected titles means the code matches nothing.
     */
    private static void category(MainActivity main, int code, String... recent) {
        RowJobsTest.pager(main).updateCategory(code);
        assertPage(main, 0, recent);
    }

    /**
     * The global layout listeners of the activity's window.
     */
    private static int layoutListeners(MainActivity main) throws Exception {
        // The listener list is a private field of ViewTreeObserver, so it is read by reflection.
        // Its size method is also called reflectively because the field's runtime type is not
        // reachable from here.
        Field field = ViewTreeObserver.class.getDeclaredField("mOnGlobalLayoutListeners");
        field.setAccessible(true);
        // The decor view's observer belongs to the whole window, so listeners that any page adds
        // to it are counted here.
        Object listeners = field.get(main.getWindow().getDecorView().getViewTreeObserver());
        Method size = listeners.getClass().getDeclaredMethod("size");
        size.setAccessible(true);
        return (int) size.invoke(listeners);
    }

    @Test
    public void categoryCodesFilterEveryTabAndEachTabKeepsItsSort() throws Exception {
        MainActivity main = startApp();
        page(main, 0);
        // The count is taken once the first page is in place. The test ends by comparing against
        // it after the pages have been rebuilt for many category codes.
        int listeners = layoutListeners(main);
        // One favourite and one downloaded theme give codes 52 and 53 something to list.
        Favourite.addFavourite("sunnyside.Sunflower");
        DownloadedTheme.saveDownloaded("ferrum.SteelGrey");

        RowJobsTest.pager(main).updateCategory(3);
        // The Rating tab, left again before it has sorted, lets the Recent tab load.
        ViewPager pager = main.findViewById(R.id.pager);
        pager.setCurrentItem(2);
        pager.setCurrentItem(0);
        // The same three Anime themes appear on all three tabs, each in its own order: the filter
        // is shared, while the sort belongs to each tab.
        assertPage(main, 0, "nightowl.MidnightBlue", "tgdesigns.AmoledBlack", "nightowl.Charcoal");
        assertPage(main, 1, "tgdesigns.AmoledBlack", "nightowl.Charcoal", "nightowl.MidnightBlue");
        assertPage(main, 2, "tgdesigns.AmoledBlack", "nightowl.MidnightBlue", "nightowl.Charcoal");
        RowJobsTest.waitForSnackbar(main, "Anime: 3 themes found");
        // The second and third of a theme's categories count too.
        category(main, 6, "tgdesigns.OceanBreeze", "sunnyside.Sunflower");
        category(main, 21, "tgdesigns.OceanBreeze");
        // New and updated: the last five days only.
        category(main, 50, "nightowl.MidnightBlue", "pixelmaria.CottonCandy", "tgdesigns.OceanBreeze");
        category(main, 51, "nightowl.DeepForest", "tgdesigns.AmoledBlack", "sunnyside.Sunflower");
        category(main, 52, "sunnyside.Sunflower");
        RowJobsTest.waitForSnackbar(main, "Favourites: 1 theme found");
        category(main, 53, "ferrum.SteelGrey");
        // No theme matches code 99, so the Recent page lists nothing and its empty view shows.
        category(main, 99);
        assertEquals(View.VISIBLE, ((View) RowJobsTest.list(main, 0).getParent()).findViewById(R.id.emptyView).getVisibility());
        // Code 0 lifts the filter, so the Recent page lists all ten themes again.
        RowJobsTest.pager(main).updateCategory(0);
        page(main, 0);
        TestServer.waitFor(() -> RowJobsTest.list(main, 0).getAdapter().getItemCount() == 10);
        // The pages made again for each category leave no layout listener behind.
        assertEquals(listeners, layoutListeners(main));
    }

    @Test
    public void optionsMenuListsTheChosenCategoryAndShowsTheRatingTabAsCards() {
        MainActivity main = startApp();
        Favourite.addFavourite("sunnyside.Sunflower");
        Favourite.addFavourite("nightowl.DeepForest");
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        // Menu item ids equal category codes: id 52 carries the Favourites title, and choosing it
        // filters as updateCategory(52) does.
        assertEquals("Favourites", menu.findItem(52).getTitle().toString());
        menu.performIdentifierAction(52, 0);
        // Both favourites are listed, in the Recent tab's order.
        assertPage(main, 0, "nightowl.DeepForest", "sunnyside.Sunflower");

        page(main, 2);
        // The second menu item switches the current tab's layout. Since page(main, 2) made the
        // Rating tab current, its list uses the card adapter afterwards.
        MenuItem cards = menu.getItem(1);
        assertEquals("Cards", cards.getTitle().toString());
        menu.performIdentifierAction(cards.getItemId(), 0);
        page(main, 2);
        assertTrue(RowJobsTest.list(main, 2).getAdapter() instanceof SimpleImageAdapter);
    }

    /**
     * Runs SortListAsync on the pool with a copy, so the themes list stays as built for the next
     * code, and collects what it delivers. processCanceled does nothing, so a cancelled sort
     * leaves result empty and waitFor fails.
     */
    private static String sorted(List<Theme> themes, int code) {
        List<Theme> result = new ArrayList<>();
        new SortListAsync(RuntimeEnvironment.getApplication(), new AsyncSortListDelegate() {
            @Override
            public void sortingCompleted(List<Theme> list) {
                result.addAll(list);
            }

            @Override
            public void processCanceled() {
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ArrayList<>(themes), code);
        TestServer.waitFor(() -> !result.isEmpty());
        StringBuilder order = new StringBuilder();
        // getThemeName gives the part after the dot ("c.W" adds W), so each order reads as one
        // letter per theme.
        for (Theme t : result) order.append(t.getThemeName());
        return order.toString();
    }

    @Test
    public void sortCodesOrderTheListByTheirField() {
        // Each field orders the four themes differently. Theme(title, date, version, wp, cat, total, today, rate)
        List<Theme> themes = Arrays.asList(
                new Theme("d.Y", "200N", "1.2.1", "0", "1", "10", "9", "3.5"),
                new Theme("b.X", "300", "1.10", "0", "1", "90", "1", ""),
                new Theme("c.W", "400N", "1.2", "1", "1", "50", "3", "4.9:3"),
                new Theme("a.Z", "100", "2.0", "1", "1", "70", "7", "4.1:2"));
        // codes and orders are parallel arrays: orders[i] is the expected order for codes[i].
        int[] codes = {0, 1, 11, 12, 13, 2, 21, 3, 31, 4, 41, -1};
        String[] orders = {"WXYZ", "XZWY", "YWZX", "YZWX", "XWZY", "ZXWY", "YWXZ", "ZXYW", "WYXZ", "WZYX", "XYZW", "ZWXY"};
        // For example, code 3 gives ZXYW, the versions 2.0, 1.10, 1.2.1 and 1.2 from high to low.
        // So 1.10 ranks above 1.2.1 by number and not as text, and code 31 gives the reverse,
        // WYXZ.
        for (int i = 0; i < codes.length; i++) {
            assertEquals("sort code " + codes[i], orders[i], sorted(themes, codes[i]));
        }
        // A theme without a version counts as the lowest version.
        List<Theme> noVersion = new ArrayList<>(themes);
        noVersion.set(1, new Theme("b.X", "300", null, "0", "1", "90", "1", ""));
        // With X's version null, code 3 puts X last (ZYWX) and code 31 puts it first (XWYZ).
        assertEquals("ZYWX", sorted(noVersion, 3));
        assertEquals("XWYZ", sorted(noVersion, 31));
        // -2: the sort the user last chose.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("menuSort", 13).commit();
        // The preference holds 13, so -2 yields XWZY, the same order that code 13 gave in the
        // table.
        assertEquals("XWZY", sorted(themes, -2));
    }

    @Test
    public void reportNeedsDetailsForItsFreeTextOptionsAndToastsTheServersFailure() throws Exception {
        MainActivity main = startApp();
        // Row 0 of the Recent tab, whose overflow opens the report dialog.
        View row = RowJobsTest.row(main, 0, 0);
        AlertDialog report = RowJobsTest.openReport(row);
        View ok = report.getButton(AlertDialog.BUTTON_POSITIVE);
        EditText details = report.findViewById(R.id.reportEditText);
        // No reason is chosen yet, so the button is disabled.
        assertFalse(ok.isEnabled());
        RowJobsTest.choose(report, 1);
        // Reason 1 needs no details: the button enables, and the details field stays hidden.
        assertTrue(ok.isEnabled());
        assertEquals(View.GONE, details.getVisibility());
        RowJobsTest.choose(report, 6);
        // Reason 6 gives the details field its own hint.
        assertEquals("Describe the problem", details.getHint().toString());
        RowJobsTest.choose(report, 4);
        assertEquals(View.VISIBLE, details.getVisibility());
        assertEquals("Name of the original theme", details.getHint().toString());
        assertFalse(ok.isEnabled());
        // Five characters are enough and four are not, so the limit is five.
        details.setText("abcde");
        assertTrue(ok.isEnabled());
        details.setText("abcd");
        assertFalse(ok.isEnabled());
        // The click itself checks again: four characters are not enough.
        ok.performClick();
        TestServer.waitFor(() -> "Please add report details".equals(ShadowToast.getTextOfLatestToast()));

        // A server that cannot store the report answers 500.
        Path reports = TestServer.get().dir().resolve("reports.txt");
        Path kept = reports.resolveSibling("reports.kept");
        // With a directory at the file's path, the server cannot write the report. The finally
        // block puts the original file back whatever the outcome, so reports.txt is there again
        // for later tests.
        Files.move(reports, kept);
        Files.createDirectory(reports);
        try {
            report = RowJobsTest.openReport(row);
            RowJobsTest.choose(report, 1);
            report.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            TestServer.waitFor(() -> "Something went wrong at server end".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            Files.delete(reports);
            Files.move(kept, reports);
        }
    }

    @Test
    public void overflowIsAListDialogWhenPopupsAreOffAndOffersApplyOnlyWithTheClient() {
        MainActivity main = startApp();
        // commit writes the preference at once, so the click below already sees popups turned off.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("SHOW_POPUP_MENU", false).commit();
        RowJobsTest.row(main, 0, 0).findViewById(R.id.overflowImageView).performClick();
        android.app.AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        List<String> items = new ArrayList<>();
        for (CharSequence item : shadowOf(menu).getItems()) items.add(item.toString());
        // Without the Telegram client the list holds only these four entries, none of them to
        // download or apply.
        assertEquals(Arrays.asList("Rate", "Copy link", "About the author", "Report"), items);

        // Item 0, Rate, opens the rating dialog, titled with the theme's short name.
        shadowOf(menu).clickOnItem(0);
        Dialog rate = ShadowDialog.getLatestDialog();
        assertEquals("MidnightBlue", ((TextView) rate.findViewById(R.id.alertTitle)).getText().toString());

        // A card offers the file: shared, or, once the splash found the Telegram client, applied.
        RowJobsTest.pager(main).changeType(4);
        View overflow = RowJobsTest.row(main, 0, 0).findViewById(R.id.overflow);
        overflow.performClick();
        assertEquals("Share file", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0].toString());
        // The app starts again, with the client installed and no list loaded.
        closeApp();
        // Clearing TELEGRAM_THEMES makes the new start go through the splash's loading again,
        // which is where the client is found.
        Globals.TELEGRAM_THEMES = null;
        TelegramClient.install(RuntimeEnvironment.getApplication());
        main = startApp();
        RowJobsTest.pager(main).changeType(4);
        RowJobsTest.row(main, 0, 0).findViewById(R.id.overflow).performClick();
        items.clear();
        for (CharSequence item : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()) items.add(item.toString());
        // With the client installed, the card's menu gains the two download entries at its top.
        assertEquals(Arrays.asList("Download and apply", "Download", "Rate", "Copy link", "About the author", "Report"), items);
    }
}
