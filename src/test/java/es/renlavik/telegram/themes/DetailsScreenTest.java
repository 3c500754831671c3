/*
 * Drives the app from its launcher to a theme's details screen and checks what that screen builds
 * from the test server: the screenshot pager, the rating and likes, the uploader's and channel's
 * pages, the related rows, and the download dialog behind the floating button. Both tests begin
 * with openFirstRow. Every screen it opens goes through AppTest.open, so the base class destroys
 * it after the test.
 */
package es.renlavik.telegram.themes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import es.renlavik.telegram.themes.activities.DetailsActivity;
import es.renlavik.telegram.themes.activities.MainActivity;

public class DetailsScreenTest extends AppTest {

    /**
     * Starts the app and taps the main screenshot of the first row of the Recent tab (the newest
     * theme, nightowl.MidnightBlue); returns the details screen that the tap opens.
     */
    static DetailsActivity openFirstRow() {
        MainActivity main = startApp();
        // page() makes the Recent tab's fragment and lets its filter and sort tasks finish, so the
        // list read next already holds the sorted themes.
        page(main, 0);
        RecyclerView list = ((ViewPager) main.findViewById(R.id.pager)).findViewById(R.id.simpleAdapterView);
        // findViewHolderForAdapterPosition gives null until the RecyclerView has bound position 0,
        // and waitFor keeps trying until then.
        RecyclerView.ViewHolder row = TestServer.waitFor(() -> list.findViewHolderForAdapterPosition(0));
        row.itemView.findViewById(R.id.imageView).performClick();
        // getNextStartedActivity takes the intent that the tap started. Robolectric does not
        // launch it, so the details screen is built from that intent here.
        Intent intent = shadowOf(main).getNextStartedActivity();
        return open(DetailsActivity.class, intent);
    }

    /**
     * The cast makes a wrong id fail at once instead of returning some other view's text.
     */
    private static String text(DetailsActivity d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    @Test
    public void rowOpensDetailsWithServerInfoAndRelatedRowsAndRelatedTapOpensItsDetails() {
        DetailsActivity d = openFirstRow();
        ViewPager pager = d.findViewById(R.id.pager);
        // The screenshot page is found by its tag, which is the image URL built on
        // ThemeConfig2.baseDir. Its drawable is then awaited, so the image itself has loaded and
        // not just the page.
        View screenshot = TestServer.waitFor(() -> pager.findViewWithTag(ThemeConfig2.baseDir + "themes/nightowl.MidnightBlue_main.jpg"));
        TestServer.waitFor(() -> ((ImageView) screenshot.findViewById(R.id.image)).getDrawable() != null);
        // The second category row turns visible only once its related themes are in, so the
        // category assertions below do not race it.
        TestServer.waitFor(() -> d.findViewById(R.id.layoutCategory2).getVisibility() == View.VISIBLE);
        // The uploader's and channel's pages arrive on their own.
        TestServer.waitFor(() -> text(d, R.id.tvUser).equals("Night Owl") && text(d, R.id.tvChannelInfo).length() > 0);

        assertEquals("MidnightBlue", text(d, R.id.tvName));
        assertEquals("4.50", text(d, R.id.tvRating)); // the server's file; the row gave 4.5
        assertEquals("6", text(d, R.id.tvLikes));
        assertEquals("Night Owl", text(d, R.id.tvUser)); // og:title of the uploader's page
        assertEquals("@nightowl_tg", text(d, R.id.tvUserName));
        assertEquals("Dark themes for late readers.", text(d, R.id.tvBio));
        assertEquals("Night Owl Themes", text(d, R.id.tvChannelName));
        assertEquals("@nightowlthemes", text(d, R.id.tvChannelAlias));
        assertEquals("1234 subscribers", text(d, R.id.tvChannelInfo));
        // Related rows: nightowl's other two themes, and the themes whose first category is 3
        // (Anime) or 12 (Technology), without the theme itself.
        assertEquals("More from nightowl (2)", text(d, R.id.tvMore));
        // Both related rows come from the theme's own categories. The theme has no third one, so
        // that row stays GONE.
        assertEquals("#Anime (2)", text(d, R.id.tvCategory));
        assertEquals("#Technology (1)", text(d, R.id.tvCategory2));
        assertEquals(View.GONE, d.findViewById(R.id.layoutCategory3).getVisibility());

        LinearLayout more = d.findViewById(R.id.linearScrollMore);
        assertEquals(2, more.getChildCount());
        // Tapping a related row finishes this screen rather than stacking a second one on it,
        // hence the isFinishing check before the new intent is opened.
        more.getChildAt(0).performClick();
        assertTrue(d.isFinishing());
        Intent related = shadowOf(d).getNextStartedActivity();
        DetailsActivity next = open(DetailsActivity.class, related);
        assertEquals("DeepForest", text(next, R.id.tvName));
    }

    @Test
    public void fabOpensDownloadDialogForTheTheme() {
        DetailsActivity d = openFirstRow();
        d.findViewById(R.id.fab).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The download dialog's message is the full title, with the uploader and the name joined
        // by the dot.
        assertEquals("nightowl.MidnightBlue", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }
}
