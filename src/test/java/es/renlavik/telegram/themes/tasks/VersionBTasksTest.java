/*
 * Runs the list tasks directly, with no screen, against the test server's Themes-D.xml, whose ten
 * entries feed most tests. The tests call doInBackground, and where needed onPostExecute, on the
 * test thread. They check filtering by category code and by favourite and downloaded state, and
 * sorting by different codes. They also check related-theme lookup by uploader and by category,
 * the like counter file the server keeps, and how ThemeListLoader fills ThemeConfig2 or reports
 * errors. The last test covers a download that breaks off midway. Favourites, downloads and
 * ThemeConfig2 are static state, so tests that change them restore or reset it.
 */
package es.renlavik.telegram.themes.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import es.renlavik.telegram.themes.DownloadedTheme;
import es.renlavik.telegram.themes.AppTest;
import es.renlavik.telegram.themes.Constants;
import es.renlavik.telegram.themes.TestServer;
import es.renlavik.telegram.themes.ThemeConfig2;
import es.renlavik.telegram.themes.ThemeListParser;
import es.renlavik.telegram.themes.XmlParser;
import es.renlavik.telegram.themes.callbacks.DownloadCallback;
import es.renlavik.telegram.themes.interfaces.AsyncLoadDelegate;
import es.renlavik.telegram.themes.objects.FavouriteTheme;
import es.renlavik.telegram.themes.objects.Theme;
import es.renlavik.telegram.themes.objects.ThemeItem;

/**
 * The ThemeItem-side tasks that no screen of the app starts: filter, sort, related themes, the
 * like POST and the list loader.
 */
public class VersionBTasksTest extends AppTest {

    /**
     * The test server's base URL, with a trailing slash, as the URL joins below show.
     */
    private String server;

    @Before
    public void setUp() {
        server = TestServer.get().url();
        // Tasks that read ThemeConfig2.baseDir then reach the same server as the direct requests
        // here.
        ThemeConfig2.baseDir = server;
    }

    /**
     * Downloads and parses the list on each call, so every test starts from the server's order.
     */
    private List<ThemeItem> serverItems() throws Exception {
        try (InputStream in = new URL(server + "Themes-D.xml").openStream()) {
            return new ThemeListParser().parse(in);
        }
    }

    /**
     * Reduces items to their keys, so a whole order can be compared in one assertion.
     */
    private static List<String> keys(List<ThemeItem> items) {
        List<String> out = new ArrayList<>();
        for (ThemeItem item : items) out.add(item.key);
        return out;
    }

    @Test
    public void filterTaskKeepsCategoryNewUpdatedFavouritesAndDownloaded() throws Exception {
        List<ThemeItem> items = serverItems();
        // Built with no pre-filter and no listener. Only doInBackground is called.
        FilterTask task = new FilterTask(false, null);

        // Code 3 keeps the themes whose categories include 3, in list order.
        assertEquals(List.of("nightowl.MidnightBlue", "tgdesigns.AmoledBlack", "nightowl.Charcoal"),
                keys(task.doInBackground(items, 3)));
        assertEquals(List.of("nightowl.MidnightBlue", "pixelmaria.CottonCandy", "tgdesigns.OceanBreeze"),
                keys(task.doInBackground(items, 50)));
        assertEquals(List.of("nightowl.DeepForest", "tgdesigns.AmoledBlack", "sunnyside.Sunflower"),
                keys(task.doInBackground(items, 51)));
        // Code 0 keeps all ten entries.
        assertEquals(10, task.doInBackground(items, 0).size());
        // A title that ends in a comma holds one category.
        assertEquals(0, task.doInBackground(List.of(new ThemeItem("a.B", "1", "1.0", "", "3,", "0", "0", "")), 4).size());

        // Code 52 keeps only favourites. The favourite is removed again, because the favourite
        // list is static.
        FavouriteTheme.add("pixelmaria.Lavender");
        assertEquals(List.of("pixelmaria.Lavender"), keys(task.doInBackground(items, 52)));
        FavouriteTheme.remove("pixelmaria.Lavender");
        // With no favourites left, code 52 returns an empty list rather than the full one.
        assertEquals(0, task.doInBackground(items, 52).size());

        // Code 53 keeps only themes marked as downloaded.
        DownloadedTheme.saveDownloaded("kirill.RetroWave");
        assertEquals(List.of("kirill.RetroWave"), keys(task.doInBackground(items, 53)));

        // Only themes with a wallpaper pass the "active" pre-filter.
        assertEquals(7, new FilterTask(true, null).doInBackground(items, 0).size());
    }

    @Test
    public void sortTaskOrdersByDateDownloadsRatingAndVersion() throws Exception {
        // The null listener is never reached, because onPostExecute is not called.
        SortTask task = new SortTask(RuntimeEnvironment.getApplication(), null);
        List<ThemeItem> items = serverItems();

        // Code 1 puts AmoledBlack first.
        assertEquals("tgdesigns.AmoledBlack", task.doInBackground(items, 1).get(0).key);
        // The sort reorders the list passed in: after code 1, MidnightBlue is last in items
        // itself.
        assertEquals("nightowl.MidnightBlue", items.get(items.size() - 1).key);
        // Index 9 is the last of the ten entries.
        assertEquals("pixelmaria.CottonCandy", task.doInBackground(items, 4).get(9).key);
        assertEquals("tgdesigns.AmoledBlack", task.doInBackground(items, 3).get(0).key);
        assertEquals("nightowl.MidnightBlue", task.doInBackground(items, 0).get(0).key);
        assertEquals("kirill.RetroWave", task.doInBackground(items, -1).get(0).key);

        // A theme without a version counts as the lowest version.
        List<ThemeItem> noVersion = new ArrayList<>();
        // The key is "v." plus the version, so the null version gives the key "v.null".
        for (String v : new String[] {"1.10", null, "2.0"}) noVersion.add(new ThemeItem("v." + v, "1", v, "", "1", "0", "0", ""));
        // Each sort gets a fresh copy, so both orders start from the same input. Code 3 sorts high
        // to low and code 31 low to high.
        assertEquals(List.of("v.2.0", "v.1.10", "v.null"), keys(task.doInBackground(new ArrayList<>(noVersion), 3)));
        assertEquals(List.of("v.null", "v.1.10", "v.2.0"), keys(task.doInBackground(new ArrayList<>(noVersion), 31)));
    }

    @Test
    public void filterListAsyncFindsTheUploadersOtherThemesAndTheCategorysOthers() throws Exception {
        List<Theme> themes;
        try (InputStream in = new URL(server + "Themes-D.xml").openStream()) {
            // XmlParser yields Theme objects, which the related-theme tasks take, instead of
            // ThemeItem objects.
            themes = new XmlParser().parse(in);
        }
        List<String> byUser = new ArrayList<>();
        // The default mode takes an uploader and a theme name and returns that uploader's other
        // themes, without the named one.
        for (Theme t : new FilterListAsync(null).doInBackground(themes, "nightowl", "MidnightBlue")) byUser.add(t.title);
        assertEquals(List.of("nightowl.DeepForest", "nightowl.Charcoal"), byUser);

        List<String> byCategory = new ArrayList<>();
        // In BY_CATEGORIES mode it takes a full key and a category. Category 3 holds MidnightBlue,
        // AmoledBlack and Charcoal (see the filter test), and the given key is left out.
        for (Theme t : new FilterListAsync(null, FilterListAsync.BY_CATEGORIES)
                .doInBackground(themes, "nightowl.MidnightBlue", "3")) byCategory.add(t.title);
        assertEquals(List.of("tgdesigns.AmoledBlack", "nightowl.Charcoal"), byCategory);

        // A null list is reported once, as such, by this task and by ThemeFilterTask.
        class Calls implements FilterListAsync.FilterListListener, ThemeFilterTask.Listener {
            /**
             * Each listener call appends one word, so both the kind and the number of calls can be
             * checked.
             */
            String calls = "";
            public void completed(List<Theme> result) { calls += "completed "; }
            public void nullList() { calls += "null "; }
            public void cancelled(String msg) { calls += "cancelled "; }
            /**
             * ThemeFilterTask's listener calls are routed to the same three words, so both tasks
             * log in one vocabulary.
             */
            public void onThemesLoaded(List<ThemeItem> result) { completed(null); }
            public void onEmpty() { nullList(); }
            public void onError(String error) { cancelled(error); }
        }
        Calls calls = new Calls();
        FilterListAsync task = new FilterListAsync(calls);
        task.onPostExecute(task.doInBackground(null, "nightowl", "MidnightBlue"));
        ThemeFilterTask related = new ThemeFilterTask(calls);
        related.onPostExecute(related.doInBackground(null, "nightowl", "MidnightBlue"));
        // Each task made exactly one call, nullList.
        assertEquals("null null ", calls.calls);
    }

    @Test
    public void statsPostTaskLikeIsCountedByTheServer() throws Exception {
        // The server keeps each theme's like count as a number in its own file.
        java.nio.file.Path likes = TestServer.get().dir().resolve("logs/likes/sunnyside.Sunflower.likes.txt");
        int before = Integer.parseInt(new String(Files.readAllBytes(likes)).trim());

        // The call runs synchronously here. It takes the counter key with its ".likes" suffix and
        // a device id.
        new StatsPostTask(true).doInBackground("sunnyside.Sunflower.likes", "device-stats");

        assertEquals(before + 1, Integer.parseInt(new String(Files.readAllBytes(likes)).trim()));
    }

    /**
     * ThemeListLoader reports to a DownloadCallback that is also a Context (LoadTelegramXmlAsync
     * to an AsyncLoadDelegate that is one).
     */
    private static class LoaderHost extends ContextWrapper implements DownloadCallback, AsyncLoadDelegate {
        /**
         * Stays null until onFinished is called, so a missing call is told apart from false.
         */
        Boolean finished;
        String error;

        LoaderHost(Context base) {
            super(base);
        }

        /**
         * Callbacks the test does not check are left empty.
         */
        public void showStatus(int res) { }
        public void onFinished(boolean value) { finished = value; }
        public void onProgress(String value) { }
        public void onError(String errorMessage) { error = errorMessage; }
        public void asyncIncomplete(String message, String url) { }
        public void updateLoading(String msg) { }
        public void asyncComplete(String msg) { }
        public void updateDataTv(String msg) { }
        public void updateDataTv(int type) { }
    }

    @Test
    public void themeListLoaderFillsThemeConfig2OrReportsTheError() throws Exception {
        LoaderHost host = new LoaderHost(RuntimeEnvironment.getApplication());
        // An older, smaller list left in the cache gives way to the server's.
        Files.write(new File(host.getFilesDir(), "Themes-D.xml").toPath(), "<themes/>".getBytes());
        // Reset so the assertion below sees only what this loader stored.
        ThemeConfig2.themes = null;
        ThemeListLoader loader = new ThemeListLoader(host);
        loader.onPostExecute(loader.doInBackground(server + "Themes-D.xml"));
        assertEquals(Boolean.TRUE, host.finished);
        assertEquals(10, ThemeConfig2.themes.size());
        // The loader stores one list object in both fields.
        assertTrue(ThemeConfig2.otherThemes == ThemeConfig2.themes);

        // A missing file on the server makes the loader report an error.
        ThemeListLoader missing = new ThemeListLoader(host);
        missing.onPostExecute(missing.doInBackground(server + "nothing/Missing.xml"));
        assertTrue(host.error != null);
        // Missing at the last address as well: there is nothing more to try.
        Files.delete(TestServer.get().dir().resolve("Themes.xml"));
        ThemeListLoader last = new ThemeListLoader(host);
        last.onPostExecute(last.doInBackground(Constants.PATHS.TELEGRAM_PATH_THEMES));
        assertEquals("STOP", host.error);

        // A list whose download breaks off leaves no part of it behind, with either loader.
        HttpServer cut = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Sends a 200 with length 0, which starts a chunked body. It writes 1000 bytes, then
        // throws, so the response ends partway through.
        cut.createContext("/", ex -> {
            ex.sendResponseHeaders(200, 0);
            ex.getResponseBody().write(new byte[1000]);
            ex.getResponseBody().flush();
            throw new IOException("cut off");
        });
        cut.start();
        // Port 0 at creation lets the system choose a free port. It is read back from the bound
        // address.
        String url = "http://127.0.0.1:" + cut.getAddress().getPort() + "/Cut.xml";
        // Where a cached copy of Cut.xml would be written, in the host's files directory.
        File part = new File(host.getFilesDir(), "Cut.xml");
        try {
            new ThemeListLoader(host).doInBackground(url);
            assertFalse(part.exists());
            new LoadTelegramXmlAsync(host).doInBackground(url);
            assertFalse(part.exists());
        } finally {
            // Stopped in finally, so the port is released even when an assertion fails.
            cut.stop(0);
        }
    }
}
