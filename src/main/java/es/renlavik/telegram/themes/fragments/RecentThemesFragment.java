/*
 * Shows the theme catalogue filtered by the page's category and sorted with mode 0, as a grid or a
 * list depending on viewType. Each time the view is created, loadThemes filters and then sorts
 * copies of ThemeConfig2.themes, keeps the result in the class-wide cachedThemes and passes it to
 * applyThemes. applyThemes fills the active adapter, switches the empty view and may post a count
 * subtitle to the host. cachedThemes and countSubtitleShown are static and shared by every
 * instance. A layout listener hides the ad holder while the soft keyboard is up.
 */
package es.renlavik.telegram.themes.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import es.renlavik.telegram.themes.R;
import es.renlavik.telegram.themes.ThemeConfig2;
import es.renlavik.telegram.themes.ThemeUtils;
import es.renlavik.telegram.themes.adapters.ThemeListAdapter;
import es.renlavik.telegram.themes.adapters.ThemesAdapter;
import es.renlavik.telegram.themes.callbacks.MessageCallback;
import es.renlavik.telegram.themes.callbacks.StringCallback;
import es.renlavik.telegram.themes.callbacks.ThemeListCallback;
import es.renlavik.telegram.themes.callbacks.ThemeSyncCallback;
import es.renlavik.telegram.themes.objects.ThemeItem;
import es.renlavik.telegram.themes.tasks.FilterTask;
import es.renlavik.telegram.themes.tasks.SortTask;

import java.util.ArrayList;
import java.util.List;

public class RecentThemesFragment extends BaseListFragment implements StringCallback, MessageCallback {

    /**
     * Shared across instances, so a freshly created view first shows the last list any instance
     * stored; null before the first successful load.
     */
    private static List<ThemeItem> cachedThemes;
    /**
     * Once set, the subtitle is not posted again until onCreateView runs for a non-zero category
     * and clears it.
     */
    private static boolean countSubtitleShown;
    /**
     * The page's global layout listener. Attaching the page's view moves it to the window's
     * observer, where it is removed again when the view is destroyed.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    /**
     * Does nothing, and shows no progress, while ThemeConfig2.themes is null. An empty result from
     * either task only restores the list view, so the previous cache and adapter content stay
     * visible.
     */
    private void loadThemes() {
        // Filter the loaded themes by category, then sort them
        if (ThemeConfig2.themes != null) {
            showProgress();
            FilterTask filterTask = new FilterTask(false, new ThemeListCallback() {
                @Override
                public void onThemesReady(List<ThemeItem> themes) {
                    SortTask sortTask = new SortTask(activity, new ThemeSyncCallback() {
                        @Override
                        public void onThemesReady(List<ThemeItem> themes) {
                            cachedThemes = new ArrayList<>(themes);
                            applyThemes(true);
                        }

                        @Override
                        public void onEmpty() {
                            showList();
                        }
                    });
                    // The sort mode is fixed at 0 here, whatever sortBy holds.
                    sortTask.execute(new ArrayList<>(themes), 0);
                }

                @Override
                public void onEmpty() {
                    showList();
                }
            });
            filterTask.execute(new ArrayList<>(ThemeConfig2.themes), category);
        }
    }

    /**
     * No sort preference is saved here. The search query runs after the adapter has the new items,
     * so it filters the fresh list.
     */
    private void applyThemes(boolean showCount) {
        showList();
        // Must match onCreateView's choice: viewType 4 created gridAdapter, and anything else
        // created listAdapter.
        if (viewType == 4)
            gridAdapter.setItems(cachedThemes);
        else
            listAdapter.setThemes(cachedThemes);

        if (cachedThemes.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            if (showCount)
                showCountSubtitle();
        } else {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
        applySearchQuery();
    }

    /**
     * Writes "cat", a sortBy of -2 and the view type into the given Bundle, or into a new one when
     * args is null; loadThemes still passes 0 to SortTask.
     */
    public static RecentThemesFragment newInstance(int category, Bundle args, int viewType) {
        RecentThemesFragment fragment = new RecentThemesFragment();
        if (args == null)
            args = new Bundle();
        args.putInt("cat", category);
        args.putInt("sortBy", -2);
        args.putInt("viewType", viewType);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Only runs while the host reports version 0 and the cache holds at least one theme; otherwise
     * the latch stays clear for a later try. For example, category 0 with 3 themes yields the
     * Recent title, ": " and xThemes formatted with 3; a single theme uses xTheme.
     */
    public void showCountSubtitle() {
        if (!countSubtitleShown && cachedThemes != null) {
            int count = cachedThemes.size();
            if (count > 0 && host.getVersion() == 0) {
                //Lets show category and the theme count
                String title;
                if (category == 0) {
                    title = activity.getResources().getString(R.string.Recent);
                } else
                    title = ThemeUtils.getCategoryName(activity, category);
                host.notifyStatus(0, title + ": "
                        + activity.getResources().getString(count == 1 ? R.string.xTheme : R.string.xThemes, count));
                countSubtitleShown = true;
            }
        }
    }

    @Override
    public void onMessage(String s) {
        // Forwards adapter messages under whatever version the host currently reports; ignored
        // when there is no host.
        if (host != null)
            host.notifyStatus(host.getVersion(), s);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        if (category != 0)
            countSubtitleShown = false;

        rootView = inflater.inflate(R.layout.newlist_layout, container, false);
        progressBar = rootView.findViewById(R.id.loadingBar);
        recyclerView = rootView.findViewById(R.id.recyclerList);
        attachScrollListener();
        emptyView = rootView.findViewById(R.id.empty_list_item);
        LockedLinearLayoutManager linearLayoutManager = new LockedLinearLayoutManager(activity);
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        if (compactMenu) {
            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(),
                    linearLayoutManager.getOrientation());
            recyclerView.addItemDecoration(dividerItemDecoration);
        }
        recyclerView.setHasFixedSize(true);

        // setDateMode receives sortBy as this fragment found it, since nothing here assigns it.
        if (viewType == 4) {
            gridAdapter = new ThemeListAdapter(activity, cachedThemes);
            gridAdapter.setFlatCards(compactMenu);
            gridAdapter.setDateMode(sortBy);
            gridAdapter.setTagListener(this);
            recyclerView.setAdapter(gridAdapter);
            gridAdapter.setMessageListener(this);
        } else {
            listAdapter = new ThemesAdapter(activity, cachedThemes);
            listAdapter.setCompactMode(compactMenu);
            listAdapter.setMessageListener(this);
            recyclerView.setAdapter(listAdapter);
            listAdapter.setTagListener(this);
        }

        // Loading here runs on every view creation rather than waiting for visibility, so a
        // recreated view filters and sorts again; the adapter starts from the cached list.
        loadThemes();

        rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Skips the check when the activity is gone or has no ad holder.
                Activity a = activity;
                if (a == null)
                    return;
                FrameLayout v = a.findViewById(R.id.ad_holder);
                if (v == null)
                    return;
                Rect r = new Rect();
                //r will be populated with the coordinates of your view that area still visible.
                rootView.getWindowVisibleDisplayFrame(r);

                int screenHeight = rootView.getRootView().getHeight();

                int keypadHeight = screenHeight - r.bottom;

                // Example: root height 2400 and visible bottom 1500 give 900, more than 360, so
                // the holder is hidden; a bottom of 2300 gives 100 and it is shown.
                if (keypadHeight > screenHeight * 0.15) { // keyboard taken as open above 15% of the screen
                    // keyboard is opened, hide the ad holder
                    v.setVisibility(View.GONE);

                } else {
                    // keyboard is closed
                    v.setVisibility(View.VISIBLE);
                }
            }
        });

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        activity.getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
    }

    /**
     * Turning off predictive item animations makes RecyclerView skip its pre-layout pass when the
     * themes are replaced.
     */
    private static class LockedLinearLayoutManager extends LinearLayoutManager {
        private LockedLinearLayoutManager(Context context) {
            super(context);
        }

        @Override
        public boolean supportsPredictiveItemAnimations() {
            return false;
        }
    }

}
