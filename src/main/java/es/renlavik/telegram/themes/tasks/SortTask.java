/*
 * Sorts a list of ThemeItem in place on a background thread and passes it to a ThemeSyncCallback.
 * doInBackground hands the list and an int mode to sortList, which maps the mode to one of the
 * nested comparators or to a plain reversal. Mode -2 means the value stored under "menuSort" in
 * the default SharedPreferences, or 0 if it is unset. The comparators parse numbers held as text
 * in ThemeItem fields, and several treat a null or empty field as 0. A cancelled run calls onEmpty
 * instead.
 */
package es.renlavik.telegram.themes.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import es.renlavik.telegram.themes.ThemeConfig2;
import es.renlavik.telegram.themes.callbacks.ThemeSyncCallback;
import es.renlavik.telegram.themes.objects.ThemeItem;

public class SortTask extends AsyncTask<Object, Void, List<ThemeItem>> {

    private SharedPreferences preferences;
    /**
     * Set to false in the constructor and not changed in this class, so modes 2 and 21 order by
     * key through ByIdAsc and ByIdDesc.
     */
    private boolean byTitle;
    private ThemeSyncCallback callback=null;

    public SortTask(Context context, ThemeSyncCallback callback) {
        this.callback = callback;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        byTitle = false;
    }

    /**
     * Reorders input in place and returns that same list. A null input is replaced by the shared
     * ThemeConfig2.themes, which is then the list reordered. A mode with no matching case leaves
     * the order unchanged.
     */
    private List<ThemeItem> sortList(List<ThemeItem> input, int forcedMode) {
        try {
            if(input ==null){
                input = ThemeConfig2.themes;
            }
            int sort_type;
            if(forcedMode==-2){
                sort_type = preferences.getInt("menuSort", 0);
            }else{
                sort_type= forcedMode;
            }

            // Modes 11, 21, 31 and 41 are the opposite directions of 1, 2, 3 and 4; modes 12 and
            // 13 use the downloads field.
            switch (sort_type) {
                // Flips the current order and looks at no field.
                case -1: // Reverse
                    Collections.reverse(input);
                    break;
                case 0: // date desc
                    Collections.sort(input, new ByTimestampDesc());
                    break;
                case 1:
                    Collections.sort(input, new ByDownloadsDesc());
                    break;
                case 11:
                    Collections.sort(input, new ByDownloadsAsc());
                    break;
                case 2:
                    Collections.sort(input, byTitle ? new ByTitleAsc() : new ByIdAsc());
                    break;
                case 21:
                    Collections.sort(input, byTitle ? new ByTitleDesc() : new ByIdDesc());
                    break;
                case 3:
                    Collections.sort(input, new ByDottedDesc());
                    break;
                case 31:
                    Collections.sort(input, new ByDottedAsc());
                    break;
                case 4:
                    Collections.sort(input, new ByFloatDesc());
                    break;
                case 41:
                    Collections.sort(input, new ByFloatAsc());
                    break;
                case 12:
                    Collections.sort(input, new ByDownloadsTodayDesc());
                    break;
                case 13:
                    Collections.sort(input, new ByDownloadsTodayAsc());
                    break;
            }

        }catch (NullPointerException e){
            // Only a NullPointerException is caught, for example from a null name under mode 0; it
            // is logged and input is still returned. A NumberFormatException from unparsable text
            // propagates.
            Log.e("",e.toString());
        }
        return input;
    }

    @Override
    protected List<ThemeItem> doInBackground(Object... params) {
        // params[1] must be an Integer mode. A null list skips sorting and reaches onPostExecute
        // as null.
        List<ThemeItem> themes = (List<ThemeItem>) params[0];
        if(themes!=null) {
            if(themes.size()!=0) {
                String cadbusq = themes.get(0).key;
            }
            // The return value can be ignored because sortList sorts themes in place. A null list
            // never reaches sortList from here.
            sortList(themes,(int)params[1]);
        }
        return themes;
    }

    @Override
    protected void onPostExecute(List<ThemeItem> result) {
        callback.onThemesReady(result);
    }

    @Override
    protected void onCancelled() {
        // Catches the exception that onEmpty throws when callback is null.
        try {
            callback.onEmpty();
        }catch (NullPointerException e){
            e.printStackTrace();
        }

    }

    /**
     * Newest first by name, parsed as an int after a trailing "N" is dropped. For example, "150N"
     * against "200" gives 200 - 150 = 50, so the 200 item sorts first.
     */
    @SuppressWarnings("rawtypes")
    private static class ByTimestampDesc implements Comparator {
        public int compare(Object o1, Object o2) {

            int t2 = Integer.parseInt(((ThemeItem) o2).name.contains("N") ? ((ThemeItem) o2).name.substring(0, ((ThemeItem) o2).name.length()-1) : ((ThemeItem) o2).name);
            int t1 = Integer.parseInt(((ThemeItem) o1).name.contains("N") ? ((ThemeItem) o1).name.substring(0, ((ThemeItem) o1).name.length()-1) : ((ThemeItem) o1).name);
            return t2 - t1;
        }
    }

    /**
     * Case-insensitive order of key: "b" against "A" compares "b" with "a", so "A" sorts first.
     */
    @SuppressWarnings("rawtypes")
    private static class ByIdAsc implements Comparator {
        public int compare(Object o1, Object o2) {
            String t1 = ((ThemeItem) o1).key;
            String t2 = ((ThemeItem) o2).key;
            int comp = t1.toLowerCase().compareTo(t2.toLowerCase());
            return comp;
        }
    }

    /**
     * ByIdAsc with the operands swapped, giving the reverse order.
     */
    @SuppressWarnings("rawtypes")
    private static class ByIdDesc implements Comparator {
        public int compare(Object o1, Object o2) {
            String t1 = ((ThemeItem) o1).key;
            String t2 = ((ThemeItem) o2).key;
            int comp = t2.toLowerCase().compareTo(t1.toLowerCase());
            return comp;
        }
    }

    /**
     * Case-insensitive order of each item's secondKeyPart(); ByTitleDesc swaps the items to get
     * the reverse order.
     */
    @SuppressWarnings("rawtypes")
    private static class ByTitleAsc implements Comparator {
        public int compare(Object o1, Object o2) {
            String t1 = ((ThemeItem) o1).secondKeyPart();
            String t2 = ((ThemeItem) o2).secondKeyPart();
            int comp = t1.toLowerCase().compareTo(t2.toLowerCase());
            return comp;
        }
    }

    @SuppressWarnings("rawtypes")
    private static class ByTitleDesc implements Comparator {
        public int compare(Object o1, Object o2) {
            String t1 = ((ThemeItem) o2).secondKeyPart();
            String t2 = ((ThemeItem) o1).secondKeyPart();
            int comp = t1.toLowerCase().compareTo(t2.toLowerCase());
            return comp;
        }
    }

    /**
     * Ascending by wallpaper parsed as an int, with null or empty counted as 0: "" against "5"
     * gives 0 - 5 = -5, so the empty one sorts first.
     */
    @SuppressWarnings("rawtypes")
    private static class ByDownloadsAsc implements Comparator {
        public int compare(Object o1, Object o2) {
            String s1 = ((ThemeItem) o1).wallpaper;
            String s2 = ((ThemeItem) o2).wallpaper;
            int t1 = s1 == null || s1.equals("") ? 0 : Integer.parseInt(s1);
            int t2 = s2 == null || s2.equals("") ? 0 : Integer.parseInt(s2);
            return t1 - t2;
        }
    }

    /**
     * Same parsing as ByDownloadsAsc, with the result negated so the largest comes first.
     */
    @SuppressWarnings("rawtypes")
    private static class ByDownloadsDesc implements Comparator {
        public int compare(Object o1, Object o2) {
            String s1 = ((ThemeItem) o1).wallpaper;
            String s2 = ((ThemeItem) o2).wallpaper;
            int t1 = s1 == null || s1.equals("") ? 0 : Integer.parseInt(s1);
            int t2 = s2 == null || s2.equals("") ? 0 : Integer.parseInt(s2);
            return t2 - t1;
        }
    }

    /**
     * Same scheme as ByDownloadsAsc, applied to the downloads field; ByDownloadsTodayDesc reverses
     * it.
     */
    @SuppressWarnings("rawtypes")
    private static class ByDownloadsTodayAsc implements Comparator {
        public int compare(Object o1, Object o2) {
            String s1 = ((ThemeItem) o1).downloads;
            String s2 = ((ThemeItem) o2).downloads;
            int t1 = s1 == null || s1.equals("") ? 0 : Integer.parseInt(s1);
            int t2 = s2 == null || s2.equals("") ? 0 : Integer.parseInt(s2);
            return t1 - t2;
        }
    }

    @SuppressWarnings("rawtypes")
    private static class ByDownloadsTodayDesc implements Comparator {
        public int compare(Object o1, Object o2) {
            String s1 = ((ThemeItem) o1).downloads;
            String s2 = ((ThemeItem) o2).downloads;
            int t1 = s1 == null || s1.equals("") ? 0 : Integer.parseInt(s1);
            int t2 = s2 == null || s2.equals("") ? 0 : Integer.parseInt(s2);
            return t2 - t1;
        }
    }

    /**
     * Ascending by the part of rating before the first ":", parsed as a float, multiplied by 100
     * and truncated: "4.25:12" gives 425. Ratings closer than 0.01 can tie, since "4.251" and
     * "4.259" both give 425. Null or empty counts as 0.
     */
    @SuppressWarnings("rawtypes")
    private static class ByFloatAsc implements Comparator {
        public int compare(Object o1, Object o2) {
            int t2,t1;
            String s1 = ((ThemeItem) o1).rating;
            if(s1!=null && s1.contains(":")){
                s1=s1.substring(0,s1.indexOf(":"));
            }

            String s2 = ((ThemeItem) o2).rating;
            if(s2!=null && s2.contains(":")){
                s2=s2.substring(0,s2.indexOf(":"));
            }

            t1 = (s1 == null || s1.equals("")) ? 0 : (int)(Float.parseFloat(s1)*100);
            t2 = (s2 == null || s2.equals("")) ? 0 : (int)(Float.parseFloat(s2)*100);
            return t1 - t2;
        }
    }

    /**
     * ByFloatAsc with the two items swapped, so the highest rating comes first.
     */
    @SuppressWarnings("rawtypes")
    private static class ByFloatDesc implements Comparator {
        public int compare(Object o1, Object o2) {
            int t2,t1;
            String s1 = ((ThemeItem) o2).rating;
            if(s1!=null && s1.contains(":")){
                s1=s1.substring(0,s1.indexOf(":"));
            }

            String s2 = ((ThemeItem) o1).rating;
            if(s2!=null && s2.contains(":")){
                s2=s2.substring(0,s2.indexOf(":"));
            }

            t1 = (s1 == null || s1.equals("")) ? 0 : (int)(Float.parseFloat(s1)*100);
            t2 = (s2 == null || s2.equals("")) ? 0 : (int)(Float.parseFloat(s2)*100);
            return t1 - t2;
        }
    }

    /**
     * Orders categories as dot-separated numbers compared part by part. For example, "1.9" sorts
     * before "1.10" because 9 < 10, and "1.2" sorts before "1.2.1". A null value sorts before
     * every other value.
     */
    @SuppressWarnings("rawtypes")
    private static class ByDottedAsc implements Comparator {
        public int compare(Object o1, Object o2) {
            String s1 = ((ThemeItem) o1).categories;
            String s2 = ((ThemeItem) o2).categories;
            if(s1!=null && s2!=null){

                // split drops trailing empty parts, so "1.2." compares as equal to "1.2".
                String[] t1 = s1.split("\\.");
                String[] t2 = s2.split("\\.");

                int z=0;
                // Skip equal leading parts; if one is a prefix of the other, the shorter sorts first.
                while(z<t1.length && z<t2.length && t1[z].equals(t2[z])) {
                    z++;
                }

                if(z<t1.length && z<t2.length){
                    // Only the first differing parts are parsed, and a non-numeric one throws
                    // NumberFormatException. "01" against "1" parses to equal values and returns 0
                    // without looking at later parts.
                    return Integer.signum(Integer.valueOf(t1[z]).compareTo(Integer.valueOf(t2[z])));
                }else{
                    // Also reached when both splits are identical, which gives 0.
                    return Integer.signum(t1.length-t2.length);
                }
            }else{
                // Two null values compare as equal.
                return s1 == s2 ? 0 : s1 == null ? -1 : 1;
            }
        }
    }

    /**
     * ByDottedAsc with the items swapped: larger parts come first, a longer value comes before its
     * prefix, and nulls sort last.
     */
    @SuppressWarnings("rawtypes")
    private static class ByDottedDesc implements Comparator {
        public int compare(Object o1, Object o2) {
            String s1 = ((ThemeItem) o2).categories;
            String s2 = ((ThemeItem) o1).categories;
            if(s1!=null && s2!=null){

                String[] t1 = s1.split("\\.");
                String[] t2 = s2.split("\\.");

                int z=0;
                // Skip equal leading parts; if one is a prefix of the other, the shorter sorts first.
                while(z<t1.length && z<t2.length && t1[z].equals(t2[z])) {
                    z++;
                }

                if(z<t1.length && z<t2.length){
                    return Integer.signum(Integer.valueOf(t1[z]).compareTo(Integer.valueOf(t2[z])));
                }else{
                    return Integer.signum(t1.length-t2.length);
                }
            }else{
                return s1 == s2 ? 0 : s1 == null ? -1 : 1;
            }

        }
    }
}
