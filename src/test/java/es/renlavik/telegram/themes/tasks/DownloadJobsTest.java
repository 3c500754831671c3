package es.renlavik.telegram.themes.tasks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import es.renlavik.telegram.themes.Globals;
import es.renlavik.telegram.themes.R;
import es.renlavik.telegram.themes.AppTest;
import es.renlavik.telegram.themes.TestServer;
import es.renlavik.telegram.themes.Utility;
import es.renlavik.telegram.themes.activities.MainActivity;
import libcore.content.type.MimeMap;
import standin.TelegramClient;

/**
 * The row jobs (DownloadTheme -> DownloaderAsync) on the main screen. The signature check stops
 * every download here, so each test builds the task the app builds, sees the check refuse it, and
 * goes on behind it: the steps that follow, doInBackground and onPostExecute.
 */
public class DownloadJobsTest extends AppTest {

    static final String TITLE = "nightowl.MidnightBlue";
    static final String FILE = TITLE + ".attheme";

    /** A made-up self-signed certificate ("CN=Made-up test signer"). */
    static final String TEST_CERT = "MIIBVTCB/KADAgECAgkAmKnmPOcmp6AwCgYIKoZIzj0EAwIwHjEcMBoGA1UEAxMTTWFkZS11cCB0ZXN0IHNpZ25lcjAg"
            + "Fw0yNjEyMTgwMTEzMjlaGA8yMTI2MTEyNDAxMTMyOVowHjEcMBoGA1UEAxMTTWFkZS11cCB0ZXN0IHNpZ25lcjBZMBMG"
            + "ByqGSM49AgEGCCqGSM49AwEHA0IABBOTQuFZBEl4pDFmKjI3qUB2Mj3IBZ9RyU8Oeednlw7ro70YfcCsZXG7Z4GahsEY"
            + "EatDFJFd1lGsZs//uQo6eiqjITAfMB0GA1UdDgQWBBQN7reuh6U0R4dqH1kLPErKtPdNXDAKBggqhkjOPQQDAgNIADBF"
            + "AiEA5CJLsKZjlYbgkgYAattXQjJstGykCfKQuEmgvBfU14ACIF+6F+Yn8eUVCyhOI6co/GxEpBFsMSZhGvMnIRFuROJ4";

    MainActivity main;

    @Before
    public void setUp() throws Exception {
        main = startApp();
        device(main);
    }

    /**
     * What a device has and Robolectric lacks: mounted storage, a (non-release) signing certificate
     * for the check to refuse, a device id, the Telegram client; and ads asked for on each action
     * (ACTION_I's read default; the stand-in's remote config turns it off).
     */
    static void device(Activity activity) throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A device's media store files a type it doesn't know as application/octet-stream;
        // Robolectric's guesses the type from the name, so it is told .attheme's.
        MimeMap known = MimeMap.getDefault();
        MimeMap.setDefaultSupplier(() -> known.buildUpon().addMimeMapping("application/octet-stream", "attheme").build());
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures =
                new Signature[] {new Signature(Base64.getDecoder().decode(TEST_CERT))};
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f00d0c0ffee01");
        TelegramClient.install(activity);
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("ACTION_I", true).apply();
        // FileProvider keeps the folders it resolved in a static cache; each test has its own.
        Field folders = FileProvider.class.getDeclaredField("sCache");
        folders.setAccessible(true);
        ((Map<?, ?>) folders.get(null)).clear();
    }

    /**
     * The check has just refused the task (its toast) and cancelled it: clear the cancel, so the
     * steps after the check run as they would for a build that passes it.
     */
    static <T extends AsyncTask<?, ?, ?>> T behindCheck(T task) throws Exception {
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("FATAL ERROR\n"));
        shadowOf(Looper.getMainLooper()).idle();
        Field cancelled = AsyncTask.class.getDeclaredField("mCancelled");
        cancelled.setAccessible(true);
        ((AtomicBoolean) cancelled.get(task)).set(false);
        return task;
    }

    static byte[] serverBytes(String file) throws Exception {
        try (InputStream in = new URL(TestServer.get().url() + "themes/" + file).openStream()) {
            return in.readAllBytes();
        }
    }

    /** A log the server appends to, or "" while it has none. */
    static String serverLog(String name) {
        try {
            return Files.readString(TestServer.get().dir().resolve(name));
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Keeps the text of each snackbar added to the layout from now on (one may come and go while
     * the looper runs).
     */
    static List<String> snackbars(ViewGroup layout) {
        List<String> shown = new ArrayList<>();
        layout.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                TextView text = child.findViewById(com.google.android.material.R.id.snackbar_text);
                if (text != null) shown.add(text.getText().toString());
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
        return shown;
    }

    /** The share chooser the activity started: the file it carries, read through its Uri. */
    static byte[] shared(Activity activity, String caption) throws Exception {
        Intent chooser = TestServer.waitFor(() -> shadowOf(activity).getNextStartedActivity());
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(caption, chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Uri uri = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("es.renlavik.telegram.themes.provider", uri.getAuthority());
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void rowDownloadSavesTheServerFileCountsItAndSaysSo() throws Exception {
        assertEquals(TITLE, page(main, 0).get(0).title);
        ViewPager pager = main.findViewById(R.id.pager);
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, 0);
        RecyclerView rows = page.getView().findViewById(R.id.simpleAdapterView);
        // The row's download button, then the dialog's download: the check stops it there.
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.downloadButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.showedToast("FATAL ERROR\n" + main.getString(R.string.bad_signature)));
        File saved = new File(Utility.getDownloadPath(main), FILE);
        assertFalse(saved.exists());

        List<String> snacks = snackbars(main.findViewById(android.R.id.content));
        DownloaderAsync task = behindCheck(new DownloaderAsync(main, FILE, false));
        task.onPostExecute(task.doInBackground(Globals.SERVER + "themes/" + FILE));
        assertArrayEquals(serverBytes(FILE), Files.readAllBytes(saved.toPath()));
        TestServer.waitFor(() -> snacks.contains(main.getString(R.string.snack_message_download, "MidnightBlue")));
        TestServer.waitFor(() -> serverLog("counter.txt").contains(TITLE) && serverLog("stats.txt").contains(TITLE));
    }

    @Test
    public void downloadAndApplyHandsTheFileToTheTelegramClient() throws Exception {
        List<String> snacks = snackbars(main.findViewById(android.R.id.content));
        DownloaderAsync task = behindCheck(new DownloaderAsync(main, FILE, true));
        task.onPostExecute(task.doInBackground(Globals.SERVER + "themes/" + FILE));
        TestServer.waitFor(() -> snacks.contains(main.getString(R.string.snack_message_apply, TITLE)));
        assertTrue(TelegramClient.appliedPath, TelegramClient.appliedPath.endsWith("/Download/" + FILE));
        // A copy saved under another name is filed under the name of the path it reports.
        String[] saved = {null};
        Utility.saveFile(Utility.getDownloadPath(main) + "/" + FILE, main, "Copy.attheme", "", (path, uri) -> saved[0] = path);
        assertEquals(new File(TestServer.waitFor(() -> saved[0])).getName(), filedName(main));
    }

    /** The name the media store was last asked to file a download under. */
    static String filedName(Activity activity) {
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(activity.getContentResolver()).getInsertStatements();
        return inserts.get(inserts.size() - 1).getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
    }

    @Test
    public void shareOfAFileNotYetDownloadedDownloadsItAndOpensTheChooser() throws Exception {
        DownloaderAsync task = behindCheck(new DownloaderAsync(main, FILE, true, 0));
        task.onPostExecute(task.doInBackground(Globals.SERVER + "themes/" + FILE));
        assertArrayEquals(serverBytes(FILE), shared(main, "MidnightBlue"));
        // Outside night mode, with no Telegram client to hand it to, the file is shared the same way.
        shadowOf(main.getPackageManager()).removeActivity(new ComponentName(TelegramClient.PACKAGE, TelegramClient.PACKAGE + ".LaunchActivity"));
        shadowOf(main.getPackageManager()).removePackage(TelegramClient.PACKAGE);
        Utility.shareFile(main, "MidnightBlue", false);
        assertArrayEquals(serverBytes(FILE), shared(main, "MidnightBlue"));
    }

    @Test
    public void missingThemeEndsInItsErrorMessage() throws Exception {
        DownloaderAsync task = behindCheck(new DownloaderAsync(main, "nobody.Missing.attheme", false));
        task.onPostExecute(task.doInBackground(Globals.SERVER + "themes/nobody.Missing.attheme"));
        TestServer.waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("ERROR 2: Theme not found"));
    }
}
