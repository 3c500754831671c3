/*
 * Opens ImagePagerActivity on a theme's chat screenshot and exercises it: the page count and
 * titles, double-tap zoom, a single tap that hides and shows the toolbar, and the contact,
 * copy-link and report menu items. setUp starts the app before each test, so Theme.getItem can
 * find the titles the tests pass in. Every pager comes from openPager, which builds the same
 * extras for any title and registers the activity with AppTest.open, so it is destroyed
 * afterwards.
 */
package es.renlavik.telegram.themes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;

import es.renlavik.telegram.themes.activities.ImagePagerActivity;
import es.renlavik.telegram.themes.activities.MainActivity;
import es.renlavik.telegram.themes.objects.Theme;
import es.renlavik.telegram.themes.tasks.UrlResolveTask;

public class ImagePagerTest extends AppTest {

    private MainActivity main;

    @Before
    public void setUp() {
        main = startApp();
    }

    /**
     * The pager on a theme's chat screenshot, with the extras the adapters' openPager methods put
     * (nothing in the app calls them).
     */
    private ImagePagerActivity openPager(String title) {
        // The theme supplies the wallpaper flag and the date. Position 1, together with the chat
        // image URL, makes the chat screenshot the first page shown.
        Theme theme = Theme.getItem(title);
        Intent intent = new Intent(main, ImagePagerActivity.class)
                .putExtra("com.nostra13.example.universalimageloader.IMAGE_URL", Globals.SERVER + "themes/" + title + "_chat.jpg")
                .putExtra("com.nostra13.example.universalimageloader.IMAGE_POSITION", 1)
                .putExtra("es.renlavik.telegram.themes.WALLPAPER", theme.hasWallpaper())
                .putExtra("date", theme.date);
        return open(ImagePagerActivity.class, intent);
    }

    /**
     * waitFor retries findItem until the toolbar's menu holds the item, then hands it to
     * onOptionsItemSelected as a menu tap would.
     */
    private static void menu(ImagePagerActivity a, int id) {
        Toolbar toolbar = a.findViewById(R.id.toolbar);
        a.onOptionsItemSelected(TestServer.waitFor(() -> toolbar.getMenu().findItem(id)));
    }

    /**
     * A down and an up at the same point, ten milliseconds apart and without movement, which the
     * image view reads as one tap.
     */
    private static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 50, 50, 0));
    }

    /**
     * MSCALE_X of the image matrix is the horizontal zoom, so comparing it before and after shows
     * whether a double tap zoomed.
     */
    private static float scale(TouchImageView image) {
        float[] values = new float[9];
        image.getImageMatrix().getValues(values);
        return values[Matrix.MSCALE_X];
    }

    @Test
    public void pagerShowsThemesPagesDoubleTapZoomsAndTapTogglesToolbar() {
        ImagePagerActivity a = openPager("nightowl.MidnightBlue");
        ViewPager pager = a.findViewById(R.id.pager);
        Toolbar toolbar = a.findViewById(R.id.toolbar);
        // The pager opens on the position passed in the intent extra.
        assertEquals(1, pager.getCurrentItem());
        // The list load set ThemeConfig2.updating, which drops the wallpaper page.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("MidnightBlue", toolbar.getTitle().toString());
        assertEquals("nightowl", toolbar.getSubtitle().toString());
        View page = pager.findViewWithTag(Globals.SERVER + "themes/nightowl.MidnightBlue_chat.jpg");
        TouchImageView image = page.findViewById(R.id.image);
        // A set drawable and a GONE loading view together mean the image has finished loading, so
        // the fit scale read next is final.
        TestServer.waitFor(() -> image.getDrawable() != null && page.findViewById(R.id.loading).getVisibility() == View.GONE);

        float fit = scale(image);
        tap(image);
        // The two taps are 100 ms apart, which counts as a double tap, so the image zooms to twice
        // its fit scale.
        TestServer.advance(100);
        tap(image);
        assertEquals(2 * fit, scale(image), 0.001f);

        // Half a second between steps lets each later tap count on its own rather than as part of
        // a double tap. It also gives the toolbar time to change before its visibility is checked.
        TestServer.advance(500);
        tap(image);
        TestServer.advance(500);
        assertEquals(View.GONE, toolbar.getVisibility());
        tap(image);
        TestServer.advance(500);
        assertEquals(View.VISIBLE, toolbar.getVisibility());
    }

    @Test
    public void contactOpensUploadersTelegramPageOrSaysNoDetails() {
        ImagePagerActivity a = openPager("nightowl.MidnightBlue");
        menu(a, R.id.item_contact);
        Intent view = TestServer.waitFor(() -> shadowOf(a).getNextStartedActivity());
        // The uploader's record yields a t.me address, which is opened with ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://t.me/nightowl_tg", view.getDataString());

        ImagePagerActivity b = openPager("kirill.RetroWave"); // kirill's record has no Telegram line
        menu(b, R.id.item_contact);
        // Without a Telegram line the screen shows a toast and starts nothing, as the null
        // next-activity check confirms.
        assertEquals("No details available", TestServer.waitFor(ShadowToast::getTextOfLatestToast));
        assertEquals(null, shadowOf(b).getNextStartedActivity());

        // A screen closed and collected before the record arrives (its reference gives null).
        new UrlResolveTask((Activity) null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                ThemeConfig2.baseDir + "uploads/themers/kirill.txt");
        // settle lets the task finish before the test ends, so its null screen reference is met
        // within this test.
        TestServer.settle();
    }

    @Test
    public void copyLinkCopiesThemesLink() {
        ImagePagerActivity a = openPager("nightowl.MidnightBlue");
        menu(a, R.id.item_copy_link);
        ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied link is the theme's web address, built from its full title.
        assertEquals("http://themes.example/attheme/nightowl.MidnightBlue",
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Link to nightowl.MidnightBlue copied", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reportNeedsReasonAndDetailsThenPostsAndToastsServerAnswer() throws Exception {
        ImagePagerActivity a = openPager("nightowl.MidnightBlue");
        menu(a, R.id.item_report);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // No reason is chosen yet, so the send button starts disabled.
        assertFalse(ok.isEnabled());
        RadioGroup reasons = dialog.findViewById(R.id.radio_group);
        EditText details = dialog.findViewById(R.id.editTextDialogUserInput);
        reasons.getChildAt(4).performClick(); // "Copy of another theme" needs the other theme's name
        assertEquals(View.VISIBLE, details.getVisibility());
        // Four characters of details are too few for the chosen reason; the seven of "Bluesky" are
        // accepted.
        details.setText("Blue");
        assertFalse(ok.isEnabled());
        details.setText("Bluesky");
        assertTrue(ok.isEnabled());

        ok.performClick();
        assertEquals("Report sent. Thank you!", TestServer.waitFor(ShadowToast::getTextOfLatestToast));
        // The server keeps reports in reports.txt in its directory, so the file must hold both the
        // title and the details text that were sent.
        String reports = new String(Files.readAllBytes(TestServer.get().dir().resolve("reports.txt")), "UTF-8");
        assertTrue(reports, reports.contains("nightowl.MidnightBlue") && reports.contains("Bluesky"));
    }
}
