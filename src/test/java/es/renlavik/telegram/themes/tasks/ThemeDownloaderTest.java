/*
 * Tests ThemeDownloader's download, apply and share jobs from a DetailsActivity that is opened the
 * way a tap on the first row opens it. setUp starts the app, applies DownloadJobsTest's device
 * setup and clicks the first row's image. It then opens DetailsActivity with the intent that click
 * started. Each test lets the signature check refuse a task, clears the cancel through
 * behindCheck, and calls doInBackground and onPostExecute directly on the test thread. It then
 * checks the saved bytes, snackbars, server logs, the path TelegramClient was handed, the
 * apply-error dialog, the share chooser or the error toast.
 */
package es.renlavik.telegram.themes.tasks;

import static es.renlavik.telegram.themes.tasks.DownloadJobsTest.FILE;
import static es.renlavik.telegram.themes.tasks.DownloadJobsTest.TITLE;
import static es.renlavik.telegram.themes.tasks.DownloadJobsTest.behindCheck;
import static es.renlavik.telegram.themes.tasks.DownloadJobsTest.serverBytes;
import static es.renlavik.telegram.themes.tasks.DownloadJobsTest.serverLog;
import static es.renlavik.telegram.themes.tasks.DownloadJobsTest.shared;
import static es.renlavik.telegram.themes.tasks.DownloadJobsTest.snackbars;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import es.renlavik.telegram.themes.Globals;
import es.renlavik.telegram.themes.R;
import es.renlavik.telegram.themes.AppTest;
import es.renlavik.telegram.themes.TestServer;
import es.renlavik.telegram.themes.ThemeConfig2;
import es.renlavik.telegram.themes.ThemeUtils;
import es.renlavik.telegram.themes.activities.DetailsActivity;
import es.renlavik.telegram.themes.activities.MainActivity;
import standin.TelegramClient;

/**
 * The details screen's jobs (ThemeActionDialog -> ThemeDownloader), on the details screen a row
 * opens, behind the signature check as in DownloadJobsTest.
 */
public class ThemeDownloaderTest extends AppTest {

    /**
     * Opened fresh in each setUp from the intent the row click started.
     */
    DetailsActivity details;

    @Before
    public void setUp() throws Exception {
        // The first row must hold TITLE, because the click below opens whatever theme is at
        // position 0.
        MainActivity main = startApp();
        assertEquals(TITLE, page(main, 0).get(0).title);
        // Runs after the app is up, because it changes the activity's package manager, resolver
        // and preferences.
        DownloadJobsTest.device(main);
        ViewPager pager = main.findViewById(R.id.pager);
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, 0);
        RecyclerView rows = page.getView().findViewById(R.id.simpleAdapterView);
        // Robolectric records the started activity instead of launching it. The intent is taken
        // back here and opened explicitly.
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imageView).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        details = open(DetailsActivity.class, open);
    }

    @Test
    public void downloadSavesTheServerFileCountsItAndSaysSo() throws Exception {
        // The FAB's dialog, then its download: the check stops it there.
        details.findViewById(R.id.fab).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the queued main-thread work, so the refusal toast exists before the assertion.
        shadowOf(Looper.getMainLooper()).idle();
        // On this screen the refusal shows the badServerResponse text after the "FATAL ERROR"
        // line.
        assertTrue(ShadowToast.showedToast("FATAL ERROR\n" + details.getString(R.string.badServerResponse)));
        // The check stopped the job, so nothing is in the themes directory yet.
        File saved = new File(ThemeUtils.getThemesDirectory(details), FILE);
        assertFalse(saved.exists());

        // The listener must be attached before the task runs, or a snackbar added and removed
        // during onPostExecute goes unseen.
        List<String> snacks = snackbars(details.findViewById(R.id.coordinator));
        // The constructor runs the check again. behindCheck confirms its toast and clears the
        // cancel, so the later steps run.
        ThemeDownloader task = behindCheck(new ThemeDownloader(details, FILE, false));
        // Both steps run on the test thread, with a URL built from the server's base address.
        task.onPostExecute(task.doInBackground(ThemeConfig2.baseDir + "themes/" + FILE));
        assertArrayEquals(serverBytes(FILE), Files.readAllBytes(saved.toPath()));
        // The download snackbar names the theme by the part after the dot.
        TestServer.waitFor(() -> snacks.contains(details.getString(R.string.themeDownloaded, "MidnightBlue")));
        // Both server logs are appended asynchronously, so the test polls until each names the
        // theme.
        TestServer.waitFor(() -> serverLog("counter.txt").contains(TITLE) && serverLog("stats.txt").contains(TITLE));
    }

    @Test
    public void downloadAndApplyHandsTheFileToTheTelegramClient() throws Exception {
        List<String> snacks = snackbars(details.findViewById(R.id.coordinator));
        ThemeDownloader task = behindCheck(new ThemeDownloader(details, FILE, true));
        task.onPostExecute(task.doInBackground(ThemeConfig2.baseDir + "themes/" + FILE));
        // The apply snackbar uses the full key, unlike the download snackbar.
        TestServer.waitFor(() -> snacks.contains(details.getString(R.string.themeApplied, TITLE)));
        // TelegramClient records the path it was handed. The file sits under a Download folder.
        assertTrue(TelegramClient.appliedPath, TelegramClient.appliedPath.endsWith("/Download/" + FILE));
        // A copy saved under another name is filed under the name of the path it reports.
        String[] saved = {null};
        // Saves a second copy under a different name. The callback reports the path it ended at.
        ThemeUtils.downloadTheme(ThemeUtils.getThemesDirectory(details) + "/" + FILE, details, "Copy.attheme", "", (path, uri) -> saved[0] = path);
        // The name the media store was asked for must match the reported file name, whatever name
        // was requested.
        assertEquals(new File(TestServer.waitFor(() -> saved[0])).getName(), DownloadJobsTest.filedName(details));
    }

    /** A Telegram client that does not find the theme it is handed (its answer 20). */
    public static class NotFoundClient extends TelegramClient {
        /**
         * Answers every update with 20, which the apply step receives as the client's result.
         */
        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 20;
        }
    }

    @Test
    public void applyTheClientCannotFindEndsInTheApplyErrorDialog() throws Exception {
        // Registers this provider under the client's authority, so the apply call in this test
        // reaches it.
        Robolectric.buildContentProvider(NotFoundClient.class).create(TelegramClient.AUTHORITY);
        ThemeDownloader task = behindCheck(new ThemeDownloader(details, FILE, true));
        task.onPostExecute(task.doInBackground(ThemeConfig2.baseDir + "themes/" + FILE));
        // The apply error appears as an AlertDialog after onPostExecute. The test polls until one
        // is showing.
        TestServer.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(details.getString(R.string.ErrorApplyingTheme), message.getText().toString());
        // The error text is also stored under "applyError", trailing space included.
        assertEquals("ERROR 5: theme not found ",
                PreferenceManager.getDefaultSharedPreferences(details).getString("applyError", null));
    }

    @Test
    public void shareOfAFileNotYetDownloadedDownloadsItAndOpensTheChooser() throws Exception {
        // The extra 0 argument makes the task end in sharing instead of applying, as the chooser
        // check below shows.
        ThemeDownloader task = behindCheck(new ThemeDownloader(details, FILE, true, 0));
        task.onPostExecute(task.doInBackground(ThemeConfig2.baseDir + "themes/" + FILE));
        assertArrayEquals(serverBytes(FILE), shared(details, "MidnightBlue"));
        // Outside night mode, with no Telegram client to hand it to, the file is shared the same way.
        shadowOf(details.getPackageManager()).removeActivity(new ComponentName(TelegramClient.PACKAGE, TelegramClient.PACKAGE + ".LaunchActivity"));
        // Removes the client's package as well as its activity, so no Telegram client is found.
        shadowOf(details.getPackageManager()).removePackage(TelegramClient.PACKAGE);
        // The false argument is the night-mode flag from the comment above.
        ThemeUtils.shareTheme(details, "MidnightBlue", false);
        assertArrayEquals(serverBytes(FILE), shared(details, "MidnightBlue"));
    }

    @Test
    public void missingThemeEndsInItsErrorMessage() throws Exception {
        ThemeDownloader task = behindCheck(new ThemeDownloader(details, "nobody.Missing.attheme", false));
        task.onPostExecute(task.doInBackground(ThemeConfig2.baseDir + "themes/nobody.Missing.attheme"));
        // The server is asked off the UI thread, so onPostExecute returns before its answer.
        assertFalse(ShadowToast.getTextOfLatestToast().startsWith("ERROR 2"));
        // The answer comes later, so the test polls for the toast instead of asserting at once.
        TestServer.waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("ERROR 2: Theme not found"));
    }
}
