/*
 * Shows Globals.THEMES under the fixed category 51, sorted by SortListAsync with order 0 and with
 * no category filtering stage. onCreateView starts the single sort, whose result replaces the
 * static updateList; loadAdapter then builds a new ImageAdapter for it. showSnackToast posts the
 * count and is called both from that load and from setMenuVisibility. The static snackShown lets
 * it appear once across all instances, since nothing in this class clears it.
 */
package es.renlavik.telegram.themes.fragments;

import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;

import es.renlavik.telegram.themes.Globals;
import es.renlavik.telegram.themes.R;
import es.renlavik.telegram.themes.Utility;
import es.renlavik.telegram.themes.adapters.ImageAdapter;
import es.renlavik.telegram.themes.interfaces.AsyncSortListDelegate;
import es.renlavik.telegram.themes.interfaces.SearchDelegate;
import es.renlavik.telegram.themes.objects.Theme;
import es.renlavik.telegram.themes.tasks.SortListAsync;

import java.util.ArrayList;
import java.util.List;

public class UpdateImageListFragment extends BaseFragment implements SearchDelegate {

    private static final String TAG = "UpdateImageListFragment";
    /**
     * Static, so it outlives the fragment. setMenuVisibility may read a list left by an earlier
     * instance before this one's sort finishes.
     */
    private static List<Theme> updateList = null;
    /**
     * Set after the first post and never cleared in this class, so the count shows once for all
     * instances.
     */
    private static boolean snackShown = false;
    /**
     * Same position value, 2, as RatingListFragment.INDEX. showSnackToast posts only while the
     * pager is there.
     */
    private static final int INDEX = 2;

    /**
     * Sorts a copy of Globals.THEMES and then loads the result. Nothing happens while
     * Globals.THEMES is null, and no unfiltered list is shown first.
     */
    private void initiateList() {

        if (Globals.THEMES != null) {

            showProgressBar();
            // The copy is published before sorting, and this same list object is handed to the
            // task.
            updateList = new ArrayList<>(Globals.THEMES);

            SortListAsync sorter = new SortListAsync(activity, new AsyncSortListDelegate() {
                @Override
                public void processCanceled() {
                    // A cancelled sort hides the progress bar and builds no adapter, so the view
                    // keeps whatever adapter it had.
                    hideProgressBar();
                }

                @Override
                public void sortingCompleted(List<Theme> listThemes) {
                    // Copied, so updateList and the task's result are separate lists.
                    updateList = new ArrayList<>(listThemes);
                    loadAdapter(true);
                }
            });

            sorter.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, updateList, 0);
        }
    }

    /**
     * Builds a new ImageAdapter on each load instead of refreshing one. The search delegate is set
     * on that new adapter after it is attached.
     */
    private void loadAdapter(boolean showSnack) {

        hideProgressBar();

        adapter = new ImageAdapter(activity, updateList);

        recyclerList.setAdapter(adapter);

        // With an empty list, emptyView replaces the list and no snackbar is tried.
        if (updateList.size() > 0) {
            recyclerList.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            if (showSnack)
                showSnackToast();
        }
        else {
            recyclerList.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
        adapter.setSearchDelegate(this);
        checkQuery();
    }

    /**
     * Every instance uses category 51, the catID that showSnackToast uses for its title.
     */
    public static UpdateImageListFragment newInstance() {
        UpdateImageListFragment fragment = new UpdateImageListFragment();
        Bundle extras = new Bundle();
        extras.putInt("cat", 51);
        fragment.setArguments(extras);
        return fragment;
    }

    /**
     * Writes "cat" into the caller's Bundle, creating one when extras is null.
     */
    public static UpdateImageListFragment newInstance(Bundle extras) {
        UpdateImageListFragment fragment = new UpdateImageListFragment();
        if (extras == null)
            extras = new Bundle();
        extras.putInt("cat", 51);
        fragment.setArguments(extras);
        return fragment;
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        // Fires whenever the page becomes the menu-visible one and no count has posted yet.
        // showSnackToast still checks the list and the pager position itself.
        if (menuVisible && !snackShown) {
            showSnackToast();
        }

    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_page, container, false);

        loadingBar = rootView.findViewById(R.id.loadingMain);
        recyclerList = rootView.findViewById(R.id.simpleAdapterView);
        setOnListScroll();
        emptyView = rootView.findViewById(R.id.emptyView);


        LinearLayoutManager layoutManager =
                new LinearLayoutManager(activity);

        recyclerList.setLayoutManager(layoutManager);

        // Uses a plain LinearLayoutManager with the default animator, unlike the other pages'
        // managers without predictive animations.
        recyclerList.setItemAnimator(new DefaultItemAnimator());

        //fixed size
        recyclerList.setHasFixedSize(true);

        // Starts the sort on every view creation, before the keyboard listener is added.
        initiateList();

        // Hides flSnack while the keyboard is up. Example: a height of 2400 px and a frame bottom
        // of 1600 give 800, above 360 (2400 × 0.15), so flSnack is hidden.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(
                layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (activity!=null) {
                            FrameLayout flSnack =
                                    activity.findViewById(R.id.flSnack);
                            if (flSnack != null) {
                                Rect r = new Rect();
                                rootView.getWindowVisibleDisplayFrame(r);
                                int screenHeight =
                                        rootView.getRootView().getHeight();

                                // r.bottom is the position above soft keypad or device
                                // button.
                                // If keypad is shown, the r.bottom is smaller than that
                                // before.
                                int keypadHeight = screenHeight - r.bottom;

                                if (keypadHeight > screenHeight * 0.15) {
                                    // 0.15 ratio is perhaps enough to determine keypad
                                    // height.
                                    // keyboard is opened
                                    flSnack.setVisibility(View.GONE);

                                } else {
                                    // keyboard is closed
                                    flSnack.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }
                });

        return rootView;
    }

    /**
     * snackShown is checked again here because loadAdapter calls this without the
     * setMenuVisibility test.
     */
    private void showSnackToast() {

        if (updateList != null) {
            int totalThemes = updateList.size();
            // Example: 4 themes with the pager on position 2 post the category 51 title followed
            // by themes_found with 4, then mark the flag.
            if (totalThemes > 0 && delegate.getPagerPosition() == INDEX && !snackShown) {
                String newMsg = Utility.getCatTitle(activity, catID) + ": " +
                        activity.getResources().getString((totalThemes == 1 ? R.string.theme_found : R.string.themes_found), totalThemes);

                delegate.showSnackMsg(INDEX, newMsg);

                snackShown = true;
            }
        }
    }
}
