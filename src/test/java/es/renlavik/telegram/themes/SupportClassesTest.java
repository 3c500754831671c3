/*
 * Each test drives one helper class directly, mostly on a plain AppCompatActivity opened before
 * every test. The helpers are the HTTP fetcher, ObserverList's iteration over a snapshot,
 * PermissionHelper's callbacks, SnackBarBehavior's lift of a floating menu,
 * WrapContentLinearLayoutManager on a faulty adapter, MoreLinesSwitchPreference's line limits, the
 * update image list page, and zao's receiver registration.
 */
package es.renlavik.telegram.themes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import net.i2p.android.ext.floatingactionbutton.FloatingActionsMenu;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import es.renlavik.telegram.themes.activities.MainActivity;
import es.renlavik.telegram.themes.adapters.ImageAdapter;
import es.renlavik.telegram.themes.fragments.UpdateImageListFragment;
import es.renlavik.telegram.themes.objects.MoreLinesSwitchPreference;
import es.renlavik.telegram.themes.objects.Theme;
import es.renlavik.telegram.themes.objects.WrapContentLinearLayoutManager;

/**
 * The small helper classes of the first commit that no screen uses yet, each doing its one job.
 */
public class SupportClassesTest extends AppTest {

    /**
     * A new activity for each test, so requested permissions and content views do not carry over
     * between tests.
     */
    private Activity activity;

    @Before
    public void setUp() {
        activity = open(AppCompatActivity.class, null);
    }

    @Test
    public void httpFetcherReturnsTheBodyWithoutLineBreaks() {
        String body = new HttpFetcher().fetchContent(TestServer.get().url() + "uploads/themers/nightowl.txt");
        // The expected value has no separator where line breaks were, so "Night Owl" runs straight
        // into "user:".
        assertEquals("Night Owluser:nightowl_tgchannel:nightowlthemes", body);
    }

    @Test
    public void observerListVisitsTheItemsPresentWhenTheLoopStarts() {
        ObserverList<String> list = new ObserverList<>();
        list.addItem("a");
        list.addItem("b");
        List<String> seen = new ArrayList<>();
        // The callback adds "a+" and "b+" while the loop runs, yet only "a" and "b" are seen, so
        // items added during a pass are not visited in it.
        list.forEachItem(item -> {
            seen.add(item);
            list.addItem(item + "+");
        });
        assertEquals(List.of("a", "b"), seen);
    }

    /**
     * result keeps the last callback made, and null means neither callback has run since it was
     * last cleared.
     */
    static class Answer implements PermissionHelper.PermissionCallback {
        String result;
        public void onGranted() { result = "granted"; }
        public void onFailed() { result = "failed"; }
    }

    @Test
    public void permissionHelperAsksForMissingPermissionsAndOnlyAStorageDenialFails() {
        String write = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        String camera = Manifest.permission.CAMERA;
        PermissionHelper helper = new PermissionHelper();
        Answer answer = new Answer();

        // Robolectric grants neither permission by default, so both are requested under code 7 and
        // no callback runs until results arrive.
        helper.checkPermissions(activity, new String[]{write, camera}, 7, answer);
        assertEquals(7, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(null, answer.result);

        // With write denied and camera granted the result is failed, and with the reverse it is
        // granted, so only the storage result decides.
        helper.onRequestPermissionsResult(7, new String[]{write, camera},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertEquals("failed", answer.result);
        helper.onRequestPermissionsResult(7, new String[]{write, camera},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals("granted", answer.result);
        answer.result = null;
        helper.onRequestPermissionsResult(8, new String[]{write}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(null, answer.result);

        // Once both permissions are held, checkPermissions reports granted at once, with no
        // request and no result step.
        shadowOf(activity.getApplication()).grantPermissions(write, camera);
        helper.checkPermissions(activity, new String[]{write, camera}, 9, answer);
        assertEquals("granted", answer.result);
    }

    @Test
    public void snackBarBehaviorLiftsTheMenuAboveTheVisiblePartOfTheSnackbar() {
        CoordinatorLayout parent = new CoordinatorLayout(activity);
        FloatingActionsMenu menu = new FloatingActionsMenu(activity);
        View snackbar = Snackbar.make(parent, "text", Snackbar.LENGTH_SHORT).getView();
        SnackBarBehavior behavior = new SnackBarBehavior();

        // The behavior reacts to the snackbar's view but not to an ordinary TextView.
        assertTrue(behavior.layoutDependsOn(parent, menu, snackbar));
        assertTrue(!behavior.layoutDependsOn(parent, menu, new TextView(activity)));

        // The asserts fit a lift of translationY minus height, capped at 0, for a snackbar 120 px
        // tall: 0 gives -120, 50 gives -70, and 200 gives 80, which is capped to 0 once the
        // snackbar is out of sight.
        snackbar.layout(0, 0, 300, 120);
        behavior.onDependentViewChanged(parent, menu, snackbar);
        assertEquals(-120f, menu.getTranslationY(), 0f);
        snackbar.setTranslationY(50);
        behavior.onDependentViewChanged(parent, menu, snackbar);
        assertEquals(-70f, menu.getTranslationY(), 0f);
        snackbar.setTranslationY(200);
        behavior.onDependentViewChanged(parent, menu, snackbar);
        assertEquals(0f, menu.getTranslationY(), 0f);
    }

    @Test
    public void wrapContentLayoutManagerOutlivesAnAdapterThatThrowsOutOfBounds() {
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new WrapContentLinearLayoutManager(activity, null, 0, 0));
        final List<String> rows = List.of("a", "b");
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup p, int type) {
                return new RecyclerView.ViewHolder(new TextView(p.getContext())) { };
            }
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText(rows.get(position));
            }
            // The adapter claims 3 rows but holds 2, so binding position 2 throws
            // IndexOutOfBoundsException. The test expects the layout to survive with the 2 rows it
            // already has.
            public int getItemCount() {
                return 3;
            }
        });
        activity.setContentView(list);
        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 400, 800);
        assertEquals(2, list.getChildCount());
    }

    @Test
    public void moreLinesSwitchPreferenceWrapsItsTitleAndShowsThreeSummaryLines() {
        MoreLinesSwitchPreference preference = new MoreLinesSwitchPreference(activity, null);
        preference.setTitle("A long title");
        preference.setSummary("A summary");
        // A null convertView makes the preference inflate a new row inside the given parent.
        View view = preference.getView(null, new FrameLayout(activity));
        TextView title = view.findViewById(android.R.id.title);
        TextView summary = view.findViewById(android.R.id.summary);
        // The title only has to allow more than one line, while the summary must allow exactly 3.
        assertTrue(title.getMaxLines() > 1);
        assertEquals(3, summary.getMaxLines());
    }

    @Test
    public void updateImageListPageShowsTheThemesNewestFirst() {
        // Clearing both lists makes the page load themes from the server instead of reusing lists
        // left by earlier tests.
        Globals.THEMES = null;
        Globals.TELEGRAM_THEMES = null;
        MainActivity main = startApp();
        UpdateImageListFragment page = UpdateImageListFragment.newInstance();
        // commitNow attaches the fragment at once, so getView() below is not null.
        main.getSupportFragmentManager().beginTransaction().add(R.id.flSnack, page).commitNow();

        RecyclerView list = page.getView().findViewById(R.id.simpleAdapterView);
        // The supplier returns null until an adapter is set, which keeps the looper running while
        // the load finishes.
        List<Theme> shown = TestServer.waitFor(() -> list.getAdapter() == null ? null : ((ImageAdapter) list.getAdapter()).getList());
        assertEquals(10, shown.size());
        assertEquals("nightowl.MidnightBlue", shown.get(0).title);
        assertEquals("kirill.RetroWave", shown.get(9).title);
    }

    @Test
    public void zaoRegistersTheReceiverThatThenGetsTheBroadcast() {
        final List<String> received = new ArrayList<>();
        // The receiver is registered through zao.zaa with a filter for the test action, and the
        // assertions check that exactly one matching broadcast reaches it.
        com.google.android.gms.internal.base.zao.zaa(activity, new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, android.content.Intent intent) {
                received.add(intent.getAction());
            }
        }, new android.content.IntentFilter("es.renlavik.telegram.themes.TEST"));
        activity.sendBroadcast(new android.content.Intent("es.renlavik.telegram.themes.TEST"));
        // Delivery is posted to the main looper, so the test runs it until the receiver has seen
        // the broadcast.
        TestServer.waitFor(() -> !received.isEmpty());
        assertEquals(List.of("es.renlavik.telegram.themes.TEST"), received);
    }
}
