/*
 * Supplies the three pages of a tabbed pager, building each page as a new fragment from the shared
 * category id and argument bundle. Only the first page also receives the selected tab. Because
 * every existing page is reported as gone, each notifyDataSetChanged from the two setters makes
 * the pager drop its fragments and call getItem again, so changed values reach newly built pages.
 */
package es.renlavik.telegram.themes.adapters;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import es.renlavik.telegram.themes.R;
import es.renlavik.telegram.themes.fragments.RatingThemesFragment;
import es.renlavik.telegram.themes.fragments.RecentThemesFragment;
import es.renlavik.telegram.themes.fragments.ThemeListFragment;

public class SortTabsAdapter  extends FragmentStatePagerAdapter {
    private Context context;
    /**
     * Fixed at three, matching the positions 0 to 2 that getPageTitle and getItem handle; any
     * other position gets a "#n" title and a null fragment.
     */
    private int pageCount = 3;
    private Bundle args;
    private int categoryId = 0;
    private int selectedTab;

    public SortTabsAdapter(FragmentManager fm, Context context, Bundle args, int selectedTab) {
        super(fm);
        this.context = context;
        this.args = args;
        this.selectedTab = selectedTab;
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public int getItemPosition(Object object) {
        // Returning POSITION_NONE for every object makes the pager recreate all pages on each data
        // change instead of keeping fragments built with an old category or tab.
        return POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return context.getString(R.string.Recent);
            case 1:
                return context.getString(R.string.Popular);
            case 2:
                return context.getString(R.string.action_sort_by_rating);
        }
        // Fallback title for positions outside 0 to 2, e.g. position 3 reads "#3".
        return "#" + position;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position)
        {
            case 0:
                return RecentThemesFragment.newInstance(categoryId, args, selectedTab);
            case 1:
                return ThemeListFragment.newInstance(categoryId, args);
            case 2:
                return RatingThemesFragment.newInstance(categoryId, args);
        }
        return null;
    }

    public void setSelectedTab(int selectedTab){
        // The equality check avoids rebuilding every page when the same value is set again.
        if(this.selectedTab != selectedTab)
        {
            this.selectedTab = selectedTab;
            notifyDataSetChanged();
        }
    }

    public int getSelectedTab(){
        return selectedTab;
    }


    public void setCategoryId(int categoryId){
        // Same guard as setSelectedTab: an unchanged id keeps the current fragments.
        if(this.categoryId != categoryId)
        {
            this.categoryId = categoryId;
            notifyDataSetChanged();
        }
    }
}
