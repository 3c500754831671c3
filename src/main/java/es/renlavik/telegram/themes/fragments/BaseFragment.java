package es.renlavik.telegram.themes.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import es.renlavik.telegram.themes.adapters.ImageAdapter;
import es.renlavik.telegram.themes.adapters.SimpleImageAdapter;
import es.renlavik.telegram.themes.interfaces.AsyncDelegate;
import es.renlavik.telegram.themes.interfaces.SearchDelegate;

/**
 * Common part of the theme list pages: the arguments (category, sort and view type), the views
 * and adapters of the page, its host and the search by author.
 */
public abstract class BaseFragment extends Fragment implements SearchDelegate {

    protected Activity activity;
    protected AsyncDelegate delegate;

    protected int catID;
    protected int sortBy;
    /**
     * 4 shows the themes as cards (SimpleImageAdapter), any other value as rows (ImageAdapter).
     */
    protected int viewType;
    protected boolean showListDivider;

    protected View rootView;
    protected View loadingBar;
    protected View emptyView;
    protected RecyclerView recyclerList;
    protected ImageAdapter adapter;
    protected SimpleImageAdapter simpleAdapter;
    /**
     * The page's global layout listener. Attaching the page's view moves it to the window's
     * observer, where it is removed again when the view is destroyed.
     */
    protected ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    /**
     * Author the page is filtered by; empty shows every theme.
     */
    private String query = "";

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        activity = (Activity) context;
        if (context instanceof AsyncDelegate) delegate = (AsyncDelegate) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            catID = args.getInt("cat", 0);
            sortBy = args.getInt("sortBy", -2);
            viewType = args.getInt("viewType", 0);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (layoutListener != null)
            activity.getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
    }

    public void showProgressBar() {
        if (loadingBar != null) loadingBar.setVisibility(View.VISIBLE);
    }

    public void hideProgressBar() {
        if (loadingBar != null) loadingBar.setVisibility(View.GONE);
    }

    /**
     * Hides the soft keyboard as soon as the user starts scrolling the list.
     */
    public void setOnListScroll() {
        recyclerList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING && activity != null) {
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) imm.hideSoftInputFromWindow(recyclerView.getWindowToken(), 0);
                }
            }
        });
    }

    /**
     * Filters the page by the author tapped in a row, or shows every theme again for an empty
     * query.
     */
    @Override
    public void searchComplete(String query) {
        this.query = query == null ? "" : query;
        checkQuery();
    }

    /**
     * Applies the current author filter to the adapter the page shows, for instance after its
     * list was replaced.
     */
    public void checkQuery() {
        if (viewType == 4) {
            if (simpleAdapter != null && (!TextUtils.isEmpty(query) || simpleAdapter.getFilterValue() != null))
                simpleAdapter.getFilter().filter(query);
        } else if (adapter != null && (!TextUtils.isEmpty(query) || adapter.getFilterValue() != null)) {
            adapter.getFilter().filter(query);
        }
    }
}
