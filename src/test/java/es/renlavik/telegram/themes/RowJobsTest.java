/*
 * Checks what each row and card of the main screen does when tapped: favourite, like, rate, the
 * info dialog, the overflow's about, copy-link, report, share and download entries, and the author
 * filter. setUp sets this class's own device id and then starts the app. The tests check the
 * effects on the test server's files, Firestore documents keyed by that id, analytics events,
 * snackbars and toasts. The static helpers for reaching pages, rows, popup items, report options
 * and snackbars are shared with ListRulesTest.
 */
package es.renlavik.telegram.themes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;

import es.renlavik.telegram.themes.activities.MainActivity;
import es.renlavik.telegram.themes.adapters.ImageAdapter;
import es.renlavik.telegram.themes.adapters.MainPagerAdapter;
import es.renlavik.telegram.themes.adapters.SimpleImageAdapter;
import es.renlavik.telegram.themes.objects.Favourite;
import es.renlavik.telegram.themes.tasks.ReadTextFileAsync;

/**
 * The jobs of a row of the main screen's lists (ImageAdapter rows, SimpleImageAdapter cards),
 * each started from the running MainActivity against the theme server stand-in.
 */
public class RowJobsTest extends AppTest {

    static final String DEVICE = "device-rows";
    /**
     * The newest theme, shown in the first row of the Recent tab.
     */
    static final String THEME = "nightowl.MidnightBlue";

    private MainActivity main;

    @Before
    public void setUp() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
        main = startApp();
    }

    /**
     * The main screen's pager adapter, through which tests switch the category (updateCategory)
     * and the row layout (changeType).
     */
    static MainPagerAdapter pager(MainActivity main) {
        return (MainPagerAdapter) ((ViewPager) main.findViewById(R.id.pager)).getAdapter();
    }

    /**
     * The RecyclerView in the fragment that the pager adapter gives for this position. It does not
     * call page(), so callers set the page up first.
     */
    static RecyclerView list(MainActivity main, int position) {
        ViewPager pager = main.findViewById(R.id.pager);
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, position);
        return page.getView().findViewById(R.id.simpleAdapterView);
    }

    /**
     * The row (or card) a page of the main screen shows at this index.
     */
    static View row(MainActivity main, int position, int index) {
        // page() settles the tab's tasks first. waitFor then retries until the position is bound,
        // since an unbound position makes the supplier return null.
        page(main, position);
        RecyclerView list = list(main, position);
        return TestServer.waitFor(() -> {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(index);
            return holder == null ? null : holder.itemView;
        });
    }

    /**
     * Waits until a page of the main screen lists this many themes.
     */
    static void waitForCount(MainActivity main, int position, int count) {
        page(main, position);
        // list() runs on every try, so a page or adapter rebuilt in the meantime is still seen.
        TestServer.waitFor(() -> list(main, position).getAdapter().getItemCount() == count);
    }

    /**
     * Clicks the item with this id in the popup menu shown last.
     */
    static void clickMenuItem(int id) {
        // The popup's content is a ListView whose items are the MenuItems, and the one whose id
        // matches is clicked by its position.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = (ListView) popup.getContentView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == id) {
                items.performItemClick(null, i, i);
                // The condition holds at once, so waitFor returns on its first pass after the
                // click.
                TestServer.waitFor(() -> true);
                return;
            }
        }
        // Reached only when no item has the id, so a wrong id fails the test here.
        throw new AssertionError("the menu has no such item");
    }

    /**
     * The text of the snackbar shown last, or null.
     */
    static String snackbar(Activity activity) {
        TextView found = find(activity.getWindow().getDecorView());
        return found == null ? null : found.getText().toString();
    }

    private static TextView find(View view) {
        // Depth-first search. A match in a later child replaces an earlier one, so the last
        // snackbar text in tree order wins, which is the newest when two are on screen at once.
        TextView found = view.getId() == com.google.android.material.R.id.snackbar_text ? (TextView) view : null;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView inChild = find(((ViewGroup) view).getChildAt(i));
            if (inChild != null) found = inChild;
        }
        return found;
    }

    /**
     * Waits for a snackbar with this text; the clock moves on so that the one before it can leave.
     */
    static void waitForSnackbar(Activity activity, String text) {
        TestServer.waitFor(() -> {
            // Each try moves the clock 100 ms, so an earlier snackbar's time runs out and the
            // expected one can show.
            TestServer.advance(100);
            return text.equals(snackbar(activity));
        });
    }

    /**
     * Any read failure gives null. Callers put the expected string first
     * (expected.equals(serverFile(...))), so a missing file simply counts as not yet.
     */
    static String serverFile(String path) {
        try {
            return new String(Files.readAllBytes(TestServer.get().dir().resolve(path)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The path is themes/<theme>/<collection>/<device>, one document per device, so this device's
     * like or rating is a single document.
     */
    private static DocumentReference themeDoc(String collection) {
        return FirebaseFirestore.getInstance("database").collection("themes").document(THEME)
                .collection(collection).document(DEVICE);
    }

    private String lastChooserText(String extra) {
        // The share actions start a chooser, and the intent it wraps carries the shared extra.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // String.valueOf turns a missing extra into the text "null", so the assertion fails
        // instead of throwing.
        return String.valueOf(shared.getExtras().get(extra));
    }

    @Test
    public void favouriteTapStoresThemeAndFavouritesCategoryListsIt() {
        row(main, 0, 0).findViewById(R.id.favouriteImageView).performClick();
        waitForSnackbar(main, THEME + " added to favourites");
        assertNotNull(App.databaseHandler.getFavourite(THEME));

        // Category 52 lists only favourites, so the page shrinks to this one theme.
        pager(main).updateCategory(52);
        waitForCount(main, 0, 1);
        View favourite = row(main, 0, 0);
        assertEquals(THEME, ((TextView) favourite.findViewById(R.id.titleTextView)).getText().toString());

        // The same button on the favourites page removes the theme again.
        favourite.findViewById(R.id.favouriteImageView).performClick();
        waitForSnackbar(main, THEME + " removed from favourites");
        assertNull(App.databaseHandler.getFavourite(THEME));
    }

    @Test
    public void likeOnCardIsCountedOncePerDeviceByServerAndFirestore() {
        String likes = "logs/likes/" + THEME + ".likes.txt";
        // The likes file holds the count followed by a newline; before is the count at the start.
        int before = Integer.parseInt(serverFile(likes).trim());
        // changeType(4) switches to the card layout, whose like view is used here.
        pager(main).changeType(4);
        View like = row(main, 0, 0).findViewById(R.id.like);

        like.performClick();
        waitForSnackbar(main, "You like " + THEME);
        // One tap adds one to the server's count, writes this device's like document, and also
        // makes the theme a favourite.
        TestServer.waitFor(() -> ((before + 1) + "\n").equals(serverFile(likes)));
        assertTrue(themeDoc("likes").get().getResult().exists());
        assertTrue(Favourite.isFavourite(THEME));

        // A second tap from the same device undoes the like: the count returns to before, and the
        // document is gone.
        like.performClick();
        waitForSnackbar(main, "You no longer like " + THEME);
        TestServer.waitFor(() -> (before + "\n").equals(serverFile(likes)));
        assertFalse(themeDoc("likes").get().getResult().exists());
    }

    @Test
    public void cardImageTellsDetailsThatTheContactsScreenshotExists() {
        pager(main).changeType(4);
        // pixelmaria.Lavender has no wallpaper; the server has its contacts thumbnail.
        View image = row(main, 1, 1).findViewById(R.id.image);
        // The click is repeated until the started intent carries the extra as true, so a thumbnail
        // check that finishes after the first click is still caught.
        TestServer.waitFor(() -> {
            image.performClick();
            return shadowOf(main).getNextStartedActivity().getBooleanExtra("es.renlavik.telegram.themes.CONTACTS", false);
        });
    }

    private Dialog openRateDialog() {
        RatingBar bar = row(main, 0, 0).findViewById(R.id.ratingBar);
        long now = SystemClock.uptimeMillis();
        // The rating bar opens the rate dialog on a touch up, and a lone ACTION_UP is enough here.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        return ShadowDialog.getLatestDialog();
    }

    private void rate(Dialog dialog, int stars) {
        ((RatingBar) dialog.findViewById(R.id.ratingBar)).setRating(stars);
        // The rating is sent when the view with id cancel is clicked, as the snackbar and server
        // file checks in the test show.
        dialog.findViewById(R.id.cancel).performClick();
    }

    @Test
    public void rateFromRowIsFoldedIntoServerAverageAndReachesFirestoreAnalyticsAndSnackbar() {
        String ratings = "logs/ratings/" + THEME + ".rate.txt";
        String before = serverFile(ratings);
        // The ratings file reads "average:votes".
        String[] avgVotes = before.trim().split(":");
        int votes = Integer.parseInt(avgVotes[1]);
        // The expected file after a 2-star vote is the average over one more vote, to two places.
        // For example, 4.50:4 becomes (4.5 × 4 + 2) / 5 = 4.00, written "4.00:5". Locale.ROOT
        // keeps the decimal point a dot.
        String after = String.format(Locale.ROOT, "%.2f:%d\n", (Double.parseDouble(avgVotes[0]) * votes + 2) / (votes + 1), votes + 1);

        Dialog dialog = openRateDialog();
        // The dialog shows the row's rating and its vote count.
        assertEquals("4.5\n(4)", ((TextView) dialog.findViewById(R.id.textViewRating)).getText().toString());
        rate(dialog, 2);
        waitForSnackbar(main, "MidnightBlue: 2");
        TestServer.waitFor(() -> after.equals(serverFile(ratings)));
        assertEquals(2, themeDoc("rating").get().getResult().get("rate"));
        List<String> events = FirebaseAnalytics.getLoggedEvents();
        // The last analytics event carries this device's id, the theme's ".rate" name and the
        // stars as a double.
        assertEquals("Rate {id=" + DEVICE + ", name=" + THEME + ".rate, rate=2.0}", events.get(events.size() - 1));

        // The device takes its vote back (0), so the server's average is as before.
        rate(openRateDialog(), 0);
        // Getting the original text back shows that the server dropped this device's earlier vote
        // rather than counting a zero.
        TestServer.waitFor(() -> before.equals(serverFile(ratings)));
    }

    @Test
    public void infoDialogShowsDetailsAndItsButtonsOpenRatingAndDownload() {
        View date = row(main, 0, 0).findViewById(R.id.dateTextView);
        date.performClick();
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) info.findViewById(android.R.id.message)).getText().toString();
        // Only the start and the end of the message are checked: the new-theme line, then
        // wallpaper, rating, download counts and category names.
        assertTrue(message, message.startsWith("New theme\n"));
        assertTrue(message, message.endsWith("\n\nWallpaper: White\nRating: 4.50 (4 votes)\nTotal downloads: 41\n"
                + "Downloads today: 41\nCategories: Anime, Technology"));

        // The neutral button leads to the rating dialog, and the negative one leads to the
        // download dialog.
        info.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        TestServer.waitFor(() -> true);
        Dialog rate = ShadowDialog.getLatestDialog();
        assertEquals("4.5\n(4)", ((TextView) rate.findViewById(R.id.textViewRating)).getText().toString());

        date.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestServer.waitFor(() -> true);
        AlertDialog download = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(download.isShowing());
        assertEquals(THEME, ((TextView) download.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void overflowAboutOpensTheUploadersTelegramUserOrSaysThereAreNoDetails() {
        row(main, 0, 0).findViewById(R.id.overflowImageView).performClick();
        clickMenuItem(R.id.action_view_about);
        Intent open = TestServer.waitFor(() -> shadowOf(main).getNextStartedActivity());
        // The uploader's record gives the t.me address, which comes back as the started intent's
        // data.
        assertEquals("https://t.me/nightowl_tg", open.getDataString());

        // tgdesigns: a channel on the second line, the user on the third.
        row(main, 1, 0).findViewById(R.id.overflowImageView).performClick();
        clickMenuItem(R.id.action_view_about);
        open = TestServer.waitFor(() -> shadowOf(main).getNextStartedActivity());
        assertEquals("https://t.me/tgdesigns_admin", open.getDataString());

        // kirill: only a first line.
        pager(main).updateCategory(15);
        // The filter leaves a single theme, kirill's, as row 0.
        waitForCount(main, 0, 1);
        row(main, 0, 0).findViewById(R.id.overflowImageView).performClick();
        clickMenuItem(R.id.action_view_about);
        TestServer.waitFor(() -> "No details about this author".equals(ShadowToast.getTextOfLatestToast()));
        // Nothing is started when the record has no user line.
        assertNull(shadowOf(main).getNextStartedActivity());

        // A screen closed and collected before the record arrives (its reference gives null).
        new ReadTextFileAsync((Activity) null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                Globals.SERVER + "uploads/themers/kirill.txt");
        TestServer.settle();
    }

    @Test
    public void overflowCopyLinkPutsThemeLinkOnClipboard() {
        row(main, 0, 0).findViewById(R.id.overflowImageView).performClick();
        clickMenuItem(R.id.action_copy_url);
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard holds the theme's link under /attheme/.
        assertEquals("https://themes.example/attheme/" + THEME, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        waitForSnackbar(main, "Link to " + THEME + " copied");
    }

    static AlertDialog openReport(View row) {
        row.findViewById(R.id.overflowImageView).performClick();
        clickMenuItem(R.id.action_report_theme);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void choose(AlertDialog report, int option) {
        RadioGroup options = report.findViewById(R.id.reportRadioGroup);
        ((RadioButton) options.getChildAt(option)).setChecked(true);
    }

    @Test
    public void overflowReportIsStoredByServerAndItsAnswerToasted() {
        AlertDialog report = openReport(row(main, 0, 0));
        // Reason 2 needs no details, so the send button can be clicked at once.
        choose(report, 2);
        report.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestServer.waitFor(() -> "Report sent. Thank you!".equals(ShadowToast.getTextOfLatestToast()));
        String[] lines = serverFile("reports.txt").split("\n");
        String stored = lines[lines.length - 1];
        // The stored line is JSON holding the title, reason id 2 with its text, an empty message
        // and this class's device id.
        assertTrue(stored, stored.contains("\"title\":\"" + THEME + "\",\"reportId\":\"2\",\"report\":\"Offensive content\",\"msg\":\"\",\"id\":\"" + DEVICE + "\""));
    }

    @Test
    public void cardShareMenuAndOverflowShareTheLinkOrTheFileAndOverflowOffersDownload() throws Exception {
        // A file named after the full title must be in the download folder before the share-file
        // entries have anything to share.
        File file = new File(Utility.getDownloadPath(main), THEME + ".attheme");
        Files.write(file.toPath(), "windowBackgroundWhite=-1\n".getBytes(StandardCharsets.UTF_8));
        pager(main).changeType(4);
        View card = row(main, 0, 0);

        card.findViewById(R.id.share).performClick();
        clickMenuItem(R.id.action_share_link_theme);
        // The share menu's link entry sends text that ends in the theme's /attheme/ link.
        assertTrue(lastChooserText(Intent.EXTRA_TEXT).endsWith("/attheme/" + THEME));

        card.findViewById(R.id.share).performClick();
        clickMenuItem(R.id.action_share_theme);
        // The file is shared through the app's content provider, under the theme's short name.
        assertEquals("content://es.renlavik.telegram.themes.provider/app_themes/MidnightBlue.attheme",
                lastChooserText(Intent.EXTRA_STREAM));

        // Sharing renamed the file to the theme's own name; the overflow shares it anew.
        Files.write(file.toPath(), "windowBackgroundWhite=-1\n".getBytes(StandardCharsets.UTF_8));
        card.findViewById(R.id.overflow).performClick();
        clickMenuItem(R.id.action_share_theme);
        assertEquals("content://es.renlavik.telegram.themes.provider/app_themes/MidnightBlue.attheme",
                lastChooserText(Intent.EXTRA_STREAM));

        card.findViewById(R.id.overflow).performClick();
        // The overflow's download-only entry opens the same download dialog as the info dialog,
        // with the full title as its message.
        clickMenuItem(R.id.action_download_no_apply);
        AlertDialog download = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(download.isShowing());
        assertEquals(THEME, ((TextView) download.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void authorTapFiltersThePageByAuthor() {
        ((TextView) row(main, 0, 0).findViewById(R.id.titleTextView)).performClick();
        // Tapping the title filters the page to that uploader's three themes.
        waitForCount(main, 0, 3);
        // A new list while the search is kept: a row that doesn't match shows its own title.
        ((ImageAdapter) list(main, 0).getAdapter()).refreshList(Globals.THEMES.subList(0, 5));
        assertEquals("pixelmaria.CottonCandy", ((TextView) row(main, 0, 1).findViewById(R.id.titleTextView)).getText().toString());

        pager(main).changeType(4);
        // On a card the author has a view of its own, and the first card of tab 1 is tgdesigns'.
        TextView author = row(main, 1, 0).findViewById(R.id.user_title);
        assertEquals("tgdesigns", author.getText().toString());
        author.performClick();
        // tgdesigns has two themes, so the filtered page holds two cards.
        waitForCount(main, 1, 2);
        ((SimpleImageAdapter) list(main, 1).getAdapter()).refreshList(Globals.THEMES.subList(0, 5));
        View card = row(main, 1, 1);
        // A card shows the author and the short name in separate views.
        assertEquals("pixelmaria", ((TextView) card.findViewById(R.id.user_title)).getText().toString());
        assertEquals("CottonCandy", ((TextView) card.findViewById(R.id.theme_title)).getText().toString());
    }
}
