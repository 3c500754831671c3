/*
 * Shows the themes from Globals.THEMES for the category in catID, sorted with sortBy, which
 * onCreateView always sets to 4. Loading waits until the page is visible: onCreateView or
 * setUserVisibleHint calls initiateList once, and _hasLoadedOnce guards it. initiateList first
 * shows the unfiltered themes. It then passes a copy to SortCategoryAsync, whose completed list
 * goes to SortListAsync, whose result reaches loadAdapter(true). The list is kept in the static
 * ratingList and the count snackbar is limited by the static totalShown, so every instance of the
 * class shares both.
 */
package es.renlavik.telegram.themes.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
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

public class RatingListFragment extends BaseFragment implements SearchDelegate, ShowSnackBarDelegate {

    public static final String TAG = "RatingListFragment";
    /**
     * Static, so the last loaded list outlives this instance and is what a newly created
     * fragment's adapter is built with until initiateList replaces it. It is null before the first
     * load.
     */
    private static List<Theme> ratingList = null;
    /**
     * Shared by all instances. showTotalThemes sets it after posting the count, and only
     * onCreateView with a non-zero catID clears it. So the category 0 count posts again only after
     * some category page has been created in between.
     */
    private static boolean totalShown = false;
    /**
     * Pager position of this page. showTotalThemes posts only while the delegate reports this
     * position, and uses it as the target page of the message.
     */
    public static final int INDEX = 2;

    /**
     * Per instance, unlike the static list. It makes initiateList run only once, whichever of
     * onCreateView or setUserVisibleHint sees the page as visible first.
     */
    private boolean _hasLoadedOnce = false;

    /**
     * Linear layout manager that reports no support for predictive item animations, so
     * RecyclerView runs no predictive pass when refreshList replaces the rows.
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

    /**
     * Puts the unfiltered Globals.THEMES into the adapter at once, so the page has content while
     * the category and sort tasks run. It also saves sortBy as the menuSort preference. It relies
     * on initiateList having checked Globals.THEMES for null.
     */
    private void initialAdapterLoad() {

        hideProgressBar();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Writes only when the stored value differs. For example, stored 0 with sortBy 4 writes 4,
        // and a later call with 4 already stored writes nothing.
        if (prefs.getInt("menuSort",0) != sortBy) {
            prefs.edit().putInt("menuSort", sortBy).apply();
        }

        // The same viewType test picks the adapter in onCreateView, so this refreshes the adapter
        // that was created there: SimpleImageAdapter for 4, ImageAdapter otherwise.
        if (viewType == 4)
            simpleAdapter.refreshList(Globals.THEMES);
        else
            adapter.refreshList(Globals.THEMES);

        // Both branches set both views, so the list and emptyView never stay in a state left over
        // from an earlier load.
        if (Globals.THEMES.size() > 0) {
            recyclerList.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            recyclerList.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Chains two tasks. SortCategoryAsync gets a copy of Globals.THEMES and catID, and the list it
     * completes with goes to SortListAsync with sortBy. While Globals.THEMES is null nothing
     * happens, so neither the progress bar nor a list is shown.
     */
    private void initiateList() {

        if (Globals.THEMES != null) {
            showProgressBar();
            initialAdapterLoad();

            new SortCategoryAsync(false, new AsyncSortCategoryDelegate() {
                @Override
                public void sortingStarted(List<Theme> listThemes) {
                        // A list from this callback is loaded with showNum false, so an interim
                        // result posts no count snackbar. The list is copied so that the task's
                        // own list and ratingList are separate objects.
                        ratingList = new ArrayList<>(listThemes);
                        loadAdapter(false);
                }

                @Override
                public void sortingCompleted(List<Theme> listThemes) {

                    // The second stage gets its own copy of the category result. Only its
                    // completion passes true to loadAdapter, which is what lets showTotalThemes
                    // run.
                    new SortListAsync(activity, new AsyncSortListDelegate() {
                        @Override
                        public void sortingCompleted(List<Theme> listThemes) {
                            ratingList = new ArrayList<>(listThemes);
                            loadAdapter(true);
                        }

                        @Override
                        public void processCanceled() {
                            // A cancelled sort only hides the progress bar, and whatever list was
                            // loaded last stays on screen.
                            hideProgressBar();
                        }
                    }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ArrayList<>(listThemes), sortBy);
                }

                @Override
                public void sortingCanceled() {
                    // Same as the inner cancel: the interim or unfiltered list already shown is
                    // kept.
                    hideProgressBar();
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ArrayList<>(Globals.THEMES), catID);
        }
    }

    /**
     * Loads ratingList into the adapter chosen by viewType and switches between the list and
     * emptyView. showNum true asks for the count snackbar. checkQuery runs last, once the adapter
     * holds the new list.
     */
    private void loadAdapter(boolean showNum) {
        hideProgressBar();

        // Saves sortBy as menuSort again, with the same write-only-on-change test as
        // initialAdapterLoad.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        if (prefs.getInt("menuSort",0) != sortBy) {
            prefs.edit().putInt("menuSort", sortBy).apply();
        }


        if (viewType == 4)
            simpleAdapter.refreshList(ratingList);
        else
            adapter.refreshList(ratingList);

        // Both callers assign ratingList just before calling, so it is not null here.
        if (ratingList.size() > 0) {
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
     * Stores catID under "cat" in the given Bundle, creating one when extras is null. The caller's
     * Bundle is changed in place and becomes the fragment's arguments.
     */
    public static RatingListFragment newInstance(int catID, Bundle extras) {
        RatingListFragment fragment = new RatingListFragment();
        if (extras == null)
            extras = new Bundle();
        extras.putInt("cat", catID);
        fragment.setArguments(extras);
        return fragment;
    }

    /**
     * Also stores the given sortBy under "sortBy". onCreateView still sets the sortBy field to 4.
     */
    public static RatingListFragment newInstance(int catID, Bundle extras, int sortBy) {
        RatingListFragment fragment = new RatingListFragment();
        if (extras == null)
            extras = new Bundle();
        extras.putInt("cat", catID);
        extras.putInt("sortBy", sortBy);
        fragment.setArguments(extras);
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {

        // Creating any category page clears the shared totalShown, so its own count can post. The
        // catID 0 page leaves the flag as it is.
        if (catID != 0)
            totalShown = false;
        // This order is passed to setListType and to SortListAsync, and is saved as menuSort.
        sortBy = 4;

        rootView = inflater.inflate(R.layout.fragment_page, container, false);


        loadingBar = rootView.findViewById(R.id.loadingMain);
        recyclerList = rootView.findViewById(R.id.simpleAdapterView);
        setOnListScroll();
        emptyView = rootView.findViewById(R.id.emptyView);

        NpaLinearLayoutManager layoutManager =
                new NpaLinearLayoutManager(activity);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        recyclerList.setLayoutManager(layoutManager);

        // A divider between rows goes with the compact look. Each adapter gets the same flag
        // through setCompactList.
        if (showListDivider) {

            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerList.getContext(), layoutManager.getOrientation());
            recyclerList.addItemDecoration(dividerItemDecoration);
        }

        //fixed size
        recyclerList.setHasFixedSize(true);

        // ratingList may still be null on the first creation. initiateList later fills the adapter
        // through refreshList.
        if (viewType == 4) {
            simpleAdapter = new SimpleImageAdapter(this.activity, ratingList);
            simpleAdapter.setCompactList(showListDivider);
            simpleAdapter.setListType(sortBy);
            simpleAdapter.setShowSnackBarDelegate(this);
            recyclerList.setAdapter(simpleAdapter);
            simpleAdapter.setSearchDelegate(this);

        } else {
            adapter = new ImageAdapter(this.activity, ratingList);
            adapter.setCompactList(showListDivider);
            adapter.setShowSnackBarDelegate(this);
            recyclerList.setAdapter(adapter);
            adapter.setSearchDelegate(this);
        }

        // Hides the flSnack container while the soft keyboard takes up the screen. Example: a root
        // height of 2000 px and a visible-frame bottom of 1500 px give 500, which is above 2000 ×
        // 0.15 = 300, so flSnack is hidden; a bottom of 1900 gives 100 and shows it.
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

        // A tab tap can make this the current page before its view exists; it loads here then.
        if (getUserVisibleHint() && !_hasLoadedOnce) {
            initiateList();
            _hasLoadedOnce = true;
        }

        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // isVisible() is false until the view exists and is attached, and initiateList needs the
        // adapter and list views that onCreateView creates. That earlier case is covered by the
        // getUserVisibleHint check in onCreateView.
        if (isVisible() && isVisibleToUser && !_hasLoadedOnce) {
            initiateList();
            _hasLoadedOnce = true;
        }
    }

    @Override
    public void showSnackBarMsg(String msg) {
        // Sends an adapter message to whichever pager page is current, not to INDEX. Nothing
        // happens when no delegate is set.
        if (delegate != null) {
            delegate.showSnackMsg(delegate.getPagerPosition(), msg);
        }
    }

    @Override
    public void showTotalThemes() {
        // Nothing is posted when ratingList is empty or the pager is on another page. totalShown
        // is set only after a post, so a skipped call leaves the message free for a later one.
        if (!totalShown && ratingList != null) {
            int totalThemes = ratingList.size();
            if (totalThemes > 0 && delegate.getPagerPosition() == INDEX) {
                // catID 0 takes the ratings title and any other category takes Utility's title.
                // The count string is singular only for exactly 1, e.g. 3 themes use themes_found
                // formatted with 3.
                String rateMsg = (catID == 0 ? activity.getResources().getString(R.string.action_ratings) : Utility.getCatTitle(activity, catID)) + ": " +
                        activity.getResources().getString((totalThemes==1 ? R.string.theme_found : R.string.themes_found), totalThemes);

                delegate.showSnackMsg(INDEX, rateMsg);

                totalShown = true;
            }
        }
    }
}
