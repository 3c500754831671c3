/*
 * Shows the themes of one category on the pager's second page, sorted by downloads. onCreateView
 * builds the views and picks the card or row adapter by viewType, then starts initiateList. That
 * method filters a copy of Globals.THEMES by catID on a background task, sorts the result on a
 * second task and hands it to loadAdapter. loadAdapter fills the adapter, switches between the
 * list and the empty view, announces the total once and reapplies the author filter.
 */
package es.renlavik.telegram.themes.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;

import es.renlavik.telegram.themes.Globals;
import es.renlavik.telegram.themes.R;
import es.renlavik.telegram.themes.Utility;
import es.renlavik.telegram.themes.adapters.ImageAdapter;
import es.renlavik.telegram.themes.adapters.SimpleImageAdapter;
import es.renlavik.telegram.themes.interfaces.AsyncSortCategoryDelegate;
import es.renlavik.telegram.themes.interfaces.AsyncSortListDelegate;
import es.renlavik.telegram.themes.interfaces.ShowSnackBarDelegate;
import es.renlavik.telegram.themes.objects.Theme;
import es.renlavik.telegram.themes.tasks.SortCategoryAsync;
import es.renlavik.telegram.themes.tasks.SortListAsync;

import java.util.ArrayList;
import java.util.List;

/**
 * Theme page at pager position 1: the themes of the category, most downloaded first.
 */
public class PopularListFragment extends BaseFragment implements ShowSnackBarDelegate {

    public static final String TAG = "PopularListFragment";
    public static final int INDEX = 1;
    /**
     * Sort code of SortListAsync: total downloads, highest first.
     */
    private static final int SORT_DOWNLOADS = 1;

    private List<Theme> popularList = null;
    private boolean totalShown = false;

    public static PopularListFragment newInstance(int catID, Bundle extras) {
        // The "cat" key is written into the caller's own bundle, so a bundle shared by several
        // pages ends up holding the last category put into it.
        PopularListFragment fragment = new PopularListFragment();
        if (extras == null)
            extras = new Bundle();
        extras.putInt("cat", catID);
        fragment.setArguments(extras);
        return fragment;
    }

    private void initiateList() {
        // With no loaded list, nothing starts: no progress bar is shown and popularList stays
        // null.
        if (Globals.THEMES == null) return;
        showProgressBar();

        new SortCategoryAsync(false, new AsyncSortCategoryDelegate() {
            @Override
            public void sortingCompleted(List<Theme> listThemes) {
                // The second task starts only after the category filter finishes, so it sorts the
                // filtered list with the page's sortBy.
                new SortListAsync(activity, new AsyncSortListDelegate() {
                    @Override
                    public void sortingCompleted(List<Theme> listThemes) {
                        popularList = new ArrayList<>(listThemes);
                        loadAdapter();
                    }

                    @Override
                    public void processCanceled() {
                        // On a cancel, only the bar is hidden, and the adapter keeps the list it
                        // had.
                        hideProgressBar();
                    }
                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ArrayList<>(listThemes), sortBy);
            }

            @Override
            public void sortingCanceled() {
                hideProgressBar();
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ArrayList<>(Globals.THEMES), catID);
    }

    private void loadAdapter() {
        hideProgressBar();

        if (viewType == 4)
            simpleAdapter.refreshList(popularList);
        else
            adapter.refreshList(popularList);

        boolean empty = popularList.isEmpty();
        recyclerList.setVisibility(empty ? View.GONE : View.VISIBLE);
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        // showTotalThemes does nothing unless this page is the current one; setUserVisibleHint
        // calls it again when the tab is selected.
        if (!empty) showTotalThemes();
        // The adapter's list was just replaced, so the author filter in use is applied to it
        // again.
        checkQuery();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // This overrides any "sortBy" argument, so this page always sorts by downloads.
        sortBy = SORT_DOWNLOADS;

        rootView = inflater.inflate(R.layout.fragment_page, container, false);
        loadingBar = rootView.findViewById(R.id.loadingMain);
        recyclerList = rootView.findViewById(R.id.simpleAdapterView);
        setOnListScroll();
        emptyView = rootView.findViewById(R.id.emptyView);

        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        recyclerList.setLayoutManager(layoutManager);
        if (showListDivider) {
            recyclerList.addItemDecoration(new DividerItemDecoration(recyclerList.getContext(), layoutManager.getOrientation()));
        }
        recyclerList.setHasFixedSize(true);

        if (viewType == 4) {
            // popularList is still null here and is filled later through refreshList in
            // loadAdapter.
            simpleAdapter = new SimpleImageAdapter(activity, popularList);
            simpleAdapter.setCompactList(showListDivider);
            simpleAdapter.setListType(sortBy);
            simpleAdapter.setShowSnackBarDelegate(this);
            simpleAdapter.setSearchDelegate(this);
            recyclerList.setAdapter(simpleAdapter);
        } else {
            adapter = new ImageAdapter(activity, popularList);
            adapter.setCompactList(showListDivider);
            adapter.setShowSnackBarDelegate(this);
            adapter.setSearchDelegate(this);
            recyclerList.setAdapter(adapter);
        }

        initiateList();
        return rootView;
    }

    /**
     * A page loaded while beside the current one shows its total when its tab becomes current.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) showTotalThemes();
    }

    @Override
    public void showSnackBarMsg(String msg) {
        if (delegate != null) {
            // The current position is passed, so MainActivity's check that the sender is on screen
            // passes whichever page is current.
            delegate.showSnackMsg(delegate.getPagerPosition(), msg);
        }
    }

    @Override
    public void showTotalThemes() {
        // totalShown is never reset, so each page instance announces its total once, and only
        // while it is the current page.
        if (totalShown || popularList == null || popularList.isEmpty() || delegate == null
                || delegate.getPagerPosition() != INDEX) return;
        int totalThemes = popularList.size();
        // With catID 0 the label is the "popular" title, otherwise the category title. A count of
        // 1 uses theme_found and any larger count uses themes_found. The count cannot be 0 because
        // of the empty-list check above.
        String msg = (catID == 0 ? activity.getString(R.string.action_popular) : Utility.getCatTitle(activity, catID)) + ": " +
                activity.getString((totalThemes == 1 ? R.string.theme_found : R.string.themes_found), totalThemes);
        delegate.showSnackMsg(INDEX, msg);
        totalShown = true;
    }
}
