/*
 * Shows the themes from Globals.THEMES for the category in catID, sorted by SortListAsync with
 * order 0. Loading starts in every onCreateView rather than waiting for the page to be visible.
 * initiateList first shows the unfiltered themes, then chains SortCategoryAsync and SortListAsync,
 * each result going through loadAdapter. The static recentList and totalShown are shared by every
 * instance, so the last list and the once-only count snackbar carry over between fragments.
 */
package es.renlavik.telegram.themes.fragments;

import android.content.Context;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;

import es.renlavik.telegram.themes.Globals;
import es.renlavik.telegram.themes.R;
import es.renlavik.telegram.themes.Utility;
import es.renlavik.telegram.themes.adapters.ImageAdapter;
import es.renlavik.telegram.themes.adapters.SimpleImageAdapter;
import es.renlavik.telegram.themes.interfaces.AsyncSortCategoryDelegate;
import es.renlavik.telegram.themes.interfaces.AsyncSortListDelegate;
import es.renlavik.telegram.themes.interfaces.SearchDelegate;
import es.renlavik.telegram.themes.interfaces.ShowSnackBarDelegate;
import es.renlavik.telegram.themes.objects.Theme;
import es.renlavik.telegram.themes.tasks.SortCategoryAsync;
import es.renlavik.telegram.themes.tasks.SortListAsync;

import java.util.ArrayList;
import java.util.List;

public class RecentListFragment extends BaseFragment implements
        SearchDelegate, ShowSnackBarDelegate {


    public static final String TAG = "RecentListFragment";
    /**
     * Static, so a new fragment's adapter starts with the previous instance's list until
     * initiateList replaces it. It is null before the first load.
     */
    private static List<Theme> recentList = null;
    /**
     * Shared by all instances. It is set after the count posts and cleared only when onCreateView
     * runs with a non-zero catID.
     */
    private static boolean totalShown = false;
    /**
     * Pager position 0. showTotalThemes posts only while the delegate reports this position.
     */
    public static final int INDEX = 0;

    /**
     * Shows the unfiltered Globals.THEMES at once while the tasks run. Unlike the rating page, it
     * saves no sort preference. It relies on initiateList's null check of Globals.THEMES.
     */
    private void initialAdapterLoad() {

        hideProgressBar();

        // Refreshes the adapter that onCreateView created with the same viewType test:
        // SimpleImageAdapter for 4, ImageAdapter otherwise.
        if (viewType == 4)
            simpleAdapter.refreshList(Globals.THEMES);
        else
            adapter.refreshList(Globals.THEMES);

        if (Globals.THEMES.size() > 0) {
            recyclerList.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            recyclerList.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * SortCategoryAsync gets a copy of Globals.THEMES and catID. The list it completes with goes
     * to SortListAsync, whose result is loaded with the count snackbar. Nothing runs while
     * Globals.THEMES is null.
     */
    private void initiateList() {

        if (Globals.THEMES != null) {
            showProgressBar();
            initialAdapterLoad();

            new SortCategoryAsync(false, new AsyncSortCategoryDelegate() {
                @Override
                public void sortingStarted(List<Theme> listThemes) {
                    // Loaded with showNum false, so an interim list posts no count. The copy keeps
                    // recentList separate from the task's list.
                    recentList = new ArrayList<>(listThemes);
                    loadAdapter(false);
                }

                @Override
                public void sortingCompleted(List<Theme> listThemes) {

                    // The order passed here is the literal 0, not the sortBy field that the
                    // factories store as -2 and that only setListType receives.
                    new SortListAsync(activity, new AsyncSortListDelegate() {
                        @Override
                        public void sortingCompleted(List<Theme> listThemes) {
                            recentList = new ArrayList<>(listThemes);
                            loadAdapter(true);
                        }

                        @Override
                        public void processCanceled() {
                            // Cancelling hides the progress bar and keeps whatever list was loaded
                            // last.
                            hideProgressBar();
                        }
                    }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ArrayList<>(listThemes), 0);
                }

                @Override
                public void sortingCanceled() {
                    // Cancelling the first stage also leaves the unfiltered list on screen.
                    hideProgressBar();
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ArrayList<>(Globals.THEMES), catID);
        }
    }

    /**
     * Loads recentList into the viewType's adapter and switches between the list and emptyView.
     * Only showNum true tries the count snackbar. checkQuery runs after the new list is in place.
     */
    private void loadAdapter(boolean showNum) {
        hideProgressBar();

        if (viewType == 4)
            simpleAdapter.refreshList(recentList);
        else
            adapter.refreshList(recentList);

        // Each caller assigns recentList just before this call, so it is not null here.
        if (recentList.size() > 0) {
            recyclerList.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            if (showNum)
                showTotalThemes();
        } else {
            recyclerList.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
        checkQuery();
    }


    /**
     * Stores catID, sortBy -2 and viewType 0 in the given Bundle, creating one when extras is
     * null. The caller's Bundle is changed in place and becomes the arguments.
     */
    public static RecentListFragment newInstance(int catID, Bundle extras) {
        RecentListFragment fragment = new RecentListFragment();
        if (extras == null)
            extras = new Bundle();
        extras.putInt("cat", catID);
        extras.putInt("sortBy", -2);
        extras.putInt("viewType", 0);
        fragment.setArguments(extras);
        return fragment;
    }

    /**
     * Same as the other factory, but the caller picks the viewType. A value of 4 is what makes
     * onCreateView build SimpleImageAdapter.
     */
    public static RecentListFragment newInstance(int catID, Bundle extras, int viewType) {
        RecentListFragment fragment = new RecentListFragment();
        if (extras == null)
            extras = new Bundle();
        extras.putInt("cat", catID);
        extras.putInt("sortBy", -2);
        extras.putInt("viewType", viewType);
        fragment.setArguments(extras);
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {

        // Creating a category page clears the shared totalShown so its count can post. The catID 0
        // page keeps the flag.
        if (catID != 0)
            totalShown = false;

        rootView = inflater.inflate(R.layout.fragment_page, container, false);


        loadingBar = rootView.findViewById(R.id.loadingMain);
        recyclerList = rootView.findViewById(R.id.simpleAdapterView);
        setOnListScroll();
        emptyView = rootView.findViewById(R.id.emptyView);


        // Uses this class's own manager, which turns off predictive item animations for the
        // refreshList swaps.
        NpaLinearLayoutManager layoutManager =
                new NpaLinearLayoutManager(activity);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        recyclerList.setLayoutManager(layoutManager);

        // The divider and the adapters' compact mode follow the same showListDivider flag.
        if (showListDivider) {

            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerList.getContext(), layoutManager.getOrientation());
            recyclerList.addItemDecoration(dividerItemDecoration);
        }

        //fixed size
        recyclerList.setHasFixedSize(true);

        if (viewType == 4) {
            // recentList may be null on the first creation. refreshList fills the adapter once
            // initiateList runs.
            simpleAdapter = new SimpleImageAdapter(this.activity, recentList);
            simpleAdapter.setCompactList(showListDivider);
            simpleAdapter.setListType(sortBy);
            simpleAdapter.setShowSnackBarDelegate(this);
            recyclerList.setAdapter(simpleAdapter);
            simpleAdapter.setSearchDelegate(this);

        } else {
            adapter = new ImageAdapter(this.activity, recentList);
            adapter.setCompactList(showListDivider);
            adapter.setShowSnackBarDelegate(this);
            recyclerList.setAdapter(adapter);
            adapter.setSearchDelegate(this);
        }

        // Runs on every view creation, even for an off-screen page, and before the keyboard
        // listener is added.
        initiateList();

        // Hides flSnack while the keyboard is open. Example: a height of 1600 px with a frame
        // bottom of 1000 gives 600, which is over 240 (1600 × 0.15), so flSnack is hidden; a
        // bottom of 1500 gives 100 and shows it.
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

    @Override
    public void showSnackBarMsg(String msg) {
        // Sends the message to the current pager page. Without a delegate it is dropped.
        if (delegate != null) {
            delegate.showSnackMsg(delegate.getPagerPosition(), msg);
        }
    }

    @Override
    public void showTotalThemes() {
        // Posts only when the list is non-empty and the pager is on position 0. The flag is set
        // after a post, so a skipped call can still post later.
        if (!totalShown && recentList != null) {
            int totalThemes = recentList.size();
            if (totalThemes > 0 && delegate.getPagerPosition() == INDEX) {
                // catID 0 uses the recent title and other categories use Utility's title. Exactly
                // 1 theme picks theme_found, e.g. 7 themes give themes_found with 7.
                String newMsg = (catID == 0 ? activity.getResources().getString(R.string.action_recent) : Utility.getCatTitle(activity, catID)) + ": " +
                        activity.getResources().getString((totalThemes==1 ? R.string.theme_found : R.string.themes_found), totalThemes);

                delegate.showSnackMsg(INDEX, newMsg);

                totalShown = true;
            }
        }
    }

    /**
     * Reports no support for predictive item animations, so RecyclerView runs no predictive pass
     * when the whole list is replaced.
     */
    private static class NpaLinearLayoutManager extends LinearLayoutManager {
        private NpaLinearLayoutManager(Context context) {
            super(context);
        }

        @Override
        public boolean supportsPredictiveItemAnimations() {
            return false;
        }
    }


}
