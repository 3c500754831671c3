/*
 * Supplies a three-page pager of theme lists: recent, popular and rating. Each page's fragment is
 * built from the shared category and argument bundle, and the recent page also gets the list view
 * type. The category and type setters call notifyDataSetChanged. Because getItemPosition answers
 * POSITION_NONE, the pager then discards its existing pages and calls getItem again with the new
 * values.
 */
package es.renlavik.telegram.themes.adapters;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import es.renlavik.telegram.themes.R;
import es.renlavik.telegram.themes.fragments.PopularListFragment;
import es.renlavik.telegram.themes.fragments.RatingListFragment;
import es.renlavik.telegram.themes.fragments.RecentListFragment;

public class MainPagerAdapter extends FragmentStatePagerAdapter {
    private static final String TAG = "MainPagerAdapter";

    private Context mContext;
    private int type=0;
    /**
     * Fixed page count, and it must match the cases handled in getItem and getPageTitle.
     */
    private int NUM_ITEMS = 3;
    private int mCategory = 0;
    private Bundle args=null;

    public MainPagerAdapter(FragmentManager fm, Context aContext, Bundle b, int listViewType) {
        super(fm);
        mContext=aContext;
        args=b;
        type=listViewType;
    }

    public MainPagerAdapter(FragmentManager fm, Context aContext, Bundle b) {
        super(fm);
        mContext=aContext;
        args=b;
        type=0;
    }

    /**
     * Notifies only on a real change, since every notify rebuilds all three pages.
     */
    public void changeType(int listViewType){
        if (type!=listViewType){
            type=listViewType;
            notifyDataSetChanged();
        }
    }

    public int getCurrentType(){
        return type;
    }

    // Returns total number of pages
    @Override
    public int getCount() {
        return NUM_ITEMS;
    }

    // Returns the fragment to display for that page
    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0: // Recent Themes
                // Only the recent page receives the list view type, so changeType only changes
                // what this page shows.
                return RecentListFragment.newInstance(this.mCategory,args,type);
            case 1: // Popular Themes
                return PopularListFragment.newInstance(this.mCategory,args);
            case 2: // Rating
                return RatingListFragment.newInstance(this.mCategory,args);
            default:
                return null;
        }
    }

    // Returns the page title for the top indicator
    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return mContext.getString(R.string.action_recent);
            case 1:
                return mContext.getString(R.string.action_popular);
            case 2:
                return mContext.getString(R.string.action_rating);
            default:
                return "#" + position;
        }
    }

    /**
     * Same pattern as changeType: an unchanged category is ignored, and a new one recreates every
     * page with it.
     */
    public void updateCategory(int cat){
        if (this.mCategory!=cat){
            this.mCategory=cat;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemPosition(Object object) {
        // Marking every fragment as stale makes FragmentStatePagerAdapter drop and recreate its
        // pages, which is how a new mCategory or type reaches fragments that already exist.
        return POSITION_NONE;
    }
}
