/*
 * Drives the theme dialogs and menus from an AppCompatActivity against the test server: the rating
 * dialog, the details dialog, the overflow list and the share popup. setUp points
 * ThemeConfig2.baseDir at the server and fixes a device id before any test runs. Each test builds
 * one component and takes the dialog or popup it shows from Robolectric's shadows. It then clicks
 * inside it and checks what follows: the server's rating file, the clipboard, the latest toast, a
 * stored preference or the intent the activity started.
 */
package es.renlavik.telegram.themes.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;

import es.renlavik.telegram.themes.R;
import es.renlavik.telegram.themes.AppTest;
import es.renlavik.telegram.themes.TestServer;
import es.renlavik.telegram.themes.ThemeConfig2;

/**
 * The ThemeItem-side dialogs and menus: rating, info, the overflow list and the share menu.
 */
public class VersionBDialogsTest extends AppTest {

    private Activity activity;

    @Before
    public void setUp() {
        // Every test reads the server's files, so the base address must be that server's before
        // any dialog is built.
        ThemeConfig2.baseDir = TestServer.get().url();
        // ThemeConfig2 holds this as a static field, which keeps its value across tests in the
        // same JVM, so it is reset here.
        ThemeConfig2.updating = false;
        activity = open(AppCompatActivity.class, null);
        // Fixes the device id, so any code that reads ANDROID_ID gets the same value in every run.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "device-b");
    }

    @Test
    public void ratingDialogSendsTheVoteThatTheServerFoldsIntoTheRating() throws Exception {
        // The rating string is average:count, and the count label shows "3.90:10" as "3.9\n(10)".
        // The constructor shows the dialog itself, so the newest dialog is this one.
        new RatingDialog(activity, "ferrum.SteelGrey", "3.90:10");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("3.9\n(10)", ((TextView) dialog.findViewById(R.id.rating_dialog_count)).getText().toString());

        ((RatingBar) dialog.findViewById(R.id.rating_dialog_bar)).setRating(5);
        dialog.findViewById(R.id.rating_dialog_button).performClick();

        // The server keeps one rate file per theme key, under its own directory.
        Path rate = TestServer.get().dir().resolve("logs/ratings/ferrum.SteelGrey.rate.txt");
        // Worked example: 3.90 × 10 = 39, plus the vote of 5 is 44, and 44 / 11 = 4.00 over 11
        // votes. The vote is posted asynchronously, so the test polls until the file shows it.
        TestServer.waitFor(() -> read(rate).startsWith("4.00:11"));
        // The toast names the theme by the part of its key after the dot.
        assertEquals("SteelGrey: 5", ShadowToast.getTextOfLatestToast());
        // The vote is also kept locally, under the theme key followed by ".rate".
        assertEquals(5, PreferenceManager.getDefaultSharedPreferences(activity).getInt("ferrum.SteelGrey.rate", 0));
    }

    /**
     * Gives "" while the file is missing or unreadable, so a waitFor predicate stays false instead
     * of throwing.
     */
    private static String read(Path file) {
        try {
            return new String(Files.readAllBytes(file)).trim();
        } catch (Exception e) {
            return "";
        }
    }

    @Test
    public void themeDetailsShowsTheFactsAndItsButtonsOpenRatingAndDownload() {
        // The categories field "1,24" comes back in the message as two category names joined by ",
        // ", as checked below.
        new ThemeDetails(activity, "ferrum.SteelGrey", "1700000000", 1700000000000L, "0", "2045", "2", "1,24", "3.90:10");
        AlertDialog details = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) details.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message.contains("2045"));
        assertTrue(message, message.contains("Rating: 3.90 (10 votes)"));
        assertTrue(message.contains(activity.getString(R.string.cat_abstract) + ", " + activity.getString(R.string.cat_christmas)));

        // The neutral button opens a rating dialog that is given the same "3.90:10" rating.
        details.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertNotNull(TestServer.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.rating_dialog_bar)));
        assertEquals("3.9\n(10)", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.rating_dialog_count)).getText().toString());

        details.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The negative button leads to a new AlertDialog. The test waits for one that is not the
        // details dialog.
        TestServer.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog() != details);
    }

    @Test
    public void themePopupMenuListCopiesTheThemeLink() {
        // With this preference false, the menu opens as a list dialog, which the next lines take
        // from ShadowDialog.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("SHOW_POPUP_MENU", false).apply();
        new ThemePopupMenu(activity, "ferrum.SteelGrey", "1700000000", "3.90:10", false, true).onClick(new View(activity));

        ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // share file, download, rate, copy link, contact, report
        assertEquals(6, items.getAdapter().getCount());
        // Index 3 is "copy link" in the order shown above.
        items.performItemClick(null, 3, 3);

        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied link ends in the full theme key.
        assertEquals("http://themes.example/theme/ferrum.SteelGrey", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(activity.getString(R.string.Copied, "ferrum.SteelGrey"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharePopupMenuSharesTheThemeLink() {
        // The content view serves as the popup's anchor.
        new SharePopupMenu(activity, "ferrum.SteelGrey").onClick(activity.findViewById(android.R.id.content));

        // The popup's content view is the ListView of menu items.
        ListView menu = (ListView) shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
        // The disabled theme name heads the menu; then share file and share link.
        menu.performItemClick(null, 2, 2);

        // Sharing goes through a chooser, with the share intent inside it carrying text that names
        // the theme.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("ferrum.SteelGrey"));
    }
}
