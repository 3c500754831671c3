/*
 * Sorts a theme list in place on a background thread by a numeric sort code and hands the same
 * list to the delegate. doInBackground unpacks the list and code, and sortAdapter either reverses
 * the list or sorts it with one of the nested comparators. A code of -2 is replaced by the
 * "menuSort" preference, which is the only use of the Context given to the constructors. The
 * delegate gets sortingCompleted on success and processCanceled on cancellation.
 */
package es.renlavik.telegram.themes.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import es.renlavik.telegram.themes.Globals;
import es.renlavik.telegram.themes.interfaces.AsyncSortListDelegate;
import es.renlavik.telegram.themes.objects.Theme;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SortListAsync extends AsyncTask<Object, Void, List<Theme>> {

    private static final String TAG = "SortListAsync";
    private SharedPreferences preferences;
    private AsyncSortListDelegate delegate;
    /**
     * Makes the alphabetical codes 2 and 21 compare getThemeName instead of the title field.
     */
    private boolean byThemeName;

    public SortListAsync(Context context, AsyncSortListDelegate delegate) {
        this.delegate = delegate;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        byThemeName = false;
    }

    public SortListAsync(Context context, boolean byThemeName, AsyncSortListDelegate delegate) {
        this.delegate = delegate;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.byThemeName = byThemeName;
    }

    /**
     * Codes: -1 reverses the current order, 0 sorts newest date first, 2 and 21 sort A to Z and Z
     * to A, and 4 and 41 sort by rating high and low. 1 and 11 sort by total downloads high and
     * low, 12 and 13 by today's downloads high and low, and 3 and 31 by version high and low; an
     * unknown code leaves the order alone. A null list falls back to Globals.THEMES, and a
     * NullPointerException from a missing field is swallowed, returning the list as it then
     * stands.
     */
    private List<Theme> sortAdapter(List<Theme> list, int sort) {
        try {
            if (list == null) list = Globals.THEMES;
            if (sort == -2)
                sort = preferences.getInt("menuSort", 0);

            switch (sort) {
                case -1:
                    Collections.reverse(list);
                    break;
                case 0:
                    Collections.sort(list, new CompareByDate());
                    break;
                case 2:
                    Collections.sort(list, byThemeName? new CompareByThemeName(): new CompareByTitle());
                    break;
                case 21:
                    Collections.sort(list, byThemeName? new CompareByThemeNameZA(): new CompareByTitleZA());
                    break;
                case 4:
                    Collections.sort(list, new CompareByRatingNew());
                    break;
                case 41:
                    Collections.sort(list, new CompareByRatingUp());
                    break;
                case 1:
                    Collections.sort(list, new CompareByDownloads());
                    break;
                case 11:
                    Collections.sort(list, new CompareByDownloadsUP());
                    break;
                case 12:
                    Collections.sort(list, new CompareByDownloadsToday());
                    break;
                case 13:
                    Collections.sort(list, new CompareByDownloadsTodayUP());
                    break;
                case 3:
                    Collections.sort(list, new CompareByVersionNumber());
                    break;
                case 31:
                    Collections.sort(list, new CompareByVersionNumberUp());
                    break;
            }

        } catch (NullPointerException ignored) {
        }

        return list;
    }

    /**
     * Newest first: a trailing "N" is stripped before parsing each date as an int, and rhs minus
     * lhs puts the larger value first, so "200N" sorts before "100".
     */
    private static class CompareByDate implements Comparator<Theme> {
        @Override
        public int compare(final Theme lhs, final Theme rhs) {
            int n1 = Integer.parseInt(rhs.date.contains("N") ? rhs.date.substring(0, rhs.date.length() - 1) : rhs.date);
            int n2 = Integer.parseInt(lhs.date.contains("N") ? lhs.date.substring(0, lhs.date.length() - 1) : lhs.date);
            return (n1 - n2);
        }
    }

    /**
     * Case-insensitive A to Z by getThemeName; the ZA variants below reverse this by swapping the
     * arguments.
     */
    private static class CompareByThemeName implements Comparator<Theme> {
        @Override
        public int compare(final Theme lhs, final Theme rhs) {
            return lhs.getThemeName().toLowerCase().compareTo(rhs.getThemeName().toLowerCase());
        }
    }

    private static class CompareByTitle implements Comparator<Theme> {
        @Override
        public int compare(final Theme lhs, final Theme rhs) {
            return lhs.title.toLowerCase().compareTo(rhs.title.toLowerCase());
        }
    }

    private static class CompareByThemeNameZA implements Comparator<Theme> {
        @Override
        public int compare(final Theme lhs, final Theme rhs) {
            return rhs.getThemeName().toLowerCase().compareTo(lhs.getThemeName().toLowerCase());
        }
    }

    private static class CompareByTitleZA implements Comparator<Theme> {
        @Override
        public int compare(final Theme lhs, final Theme rhs) {
            return rhs.title.toLowerCase().compareTo(lhs.title.toLowerCase());
        }
    }

    /**
     * Highest version first. Dot-separated parts are skipped while they are equal as strings, then
     * the first differing pair is compared as integers, so "1.10" comes before "1.9" because 10
     * beats 9. When one version is a prefix of the other, the longer one wins, so "1.2.1" comes
     * before "1.2".
     */
    private static class CompareByVersionNumber implements Comparator<Theme> {
        @Override
        public int compare(final Theme lhs, final Theme rhs) {
            // A missing version counts as the lowest, so it comes last.
            if(lhs.version == null || rhs.version == null ){
                return lhs.version == rhs.version ? 0 : lhs.version == null ? 1 : -1;
            }

            String[] v1 = lhs.version.split("\\.");
            String[] v2 = rhs.version.split("\\.");
            int idx = 0;
            for (; idx < v1.length && idx < v2.length && v1[idx].equals(v2[idx]); idx++) ;
            if (idx < v1.length && idx < v2.length) {
                Integer a = Integer.valueOf(v1[idx]);
                Integer b = Integer.valueOf(v2[idx]);
                return Integer.signum(b.compareTo(a));
            } else {
                return Integer.signum(v2.length - v1.length);
            }
        }
    }

    /**
     * Lowest version first, mirroring CompareByVersionNumber: "1.9" comes before "1.10", and "1.2"
     * comes before "1.2.1".
     */
    private static class CompareByVersionNumberUp implements Comparator<Theme> {
        @Override
        public int compare(final Theme lhs, final Theme rhs) {
            // A missing version counts as the lowest, so it comes first.
            if(lhs.version == null || rhs.version == null ){
                return lhs.version == rhs.version ? 0 : lhs.version == null ? -1 : 1;
            }

            String[] v1 = lhs.version.split("\\.");
            String[] v2 = rhs.version.split("\\.");
            int idx = 0;
            for (; idx < v1.length && idx < v2.length && v1[idx].equals(v2[idx]); idx++) ;
            if (idx < v1.length && idx < v2.length) {
                Integer a = Integer.valueOf(v1[idx]);
                Integer b = Integer.valueOf(v2[idx]);
                return Integer.signum(a.compareTo(b));
            } else {
                return Integer.signum(v1.length - v2.length);
            }
        }
    }

    /**
     * Most downloads first by the numeric total string; a null or empty total counts as 0.
     */
    private static class CompareByDownloads implements Comparator<Theme> {
        @Override
        public int compare(final Theme left, final Theme right) {
            // Downloads
            // Eliminar las entradas por si hay basura
            int tl = 0;
            int tr = 0;
            if (left.total != null && !left.total.equals("")) tl = Integer.parseInt(left.total);
            if (right.total != null && !right.total.equals("")) tr = Integer.parseInt(right.total);
            return tr - tl;
        }
    }

    /**
     * Ascending counterpart: fewest total downloads first.
     */
    private static class CompareByDownloadsUP implements Comparator<Theme> {
        @Override
        public int compare(final Theme left, final Theme right) {
            // Downloads
            // Eliminar las entradas por si hay basura
            int tl = 0;
            int tr = 0;
            if (left.total != null && !left.total.equals("")) tl = Integer.parseInt(left.total);
            if (right.total != null && !right.total.equals("")) tr = Integer.parseInt(right.total);
            return tl - tr;
        }
    }

    /**
     * Same as CompareByDownloads but on today's count, most first.
     */
    private static class CompareByDownloadsToday implements Comparator<Theme> {
        @Override
        public int compare(final Theme left, final Theme right) {
            // Downloads
            // Eliminar las entradas por si hay basura
            int tl = 0;
            int tr = 0;
            if (left.today != null && !left.today.equals("")) tl = Integer.parseInt(left.today);
            if (right.today != null && !right.today.equals("")) tr = Integer.parseInt(right.today);
            return tr - tl;
        }
    }

    /**
     * Fewest downloads today first.
     */
    private static class CompareByDownloadsTodayUP implements Comparator<Theme> {
        @Override
        public int compare(final Theme left, final Theme right) {
            // Downloads
            // Eliminar las entradas por si hay basura
            int tl = 0;
            int tr = 0;
            if (left.today != null && !left.today.equals("")) tl = Integer.parseInt(left.today);
            if (right.today != null && !right.today.equals("")) tr = Integer.parseInt(right.today);

            return tl - tr;
        }
    }

    private static class CompareByRating implements Comparator<Theme> {
        @Override
        public int compare(final Theme left, final Theme right) {
            // Rating, only counted with at least 5 votes
            String rl = "";
            String rr = "";
            String[] pair;
            int r1;
            // Eliminar las entradas por si hay basura
            if (right.rate != null && right.rate.contains(":")) {
                pair = right.rate.split(":");
                r1 = Integer.parseInt(pair[1]);
                if (r1 >= 5) rr = pair[0];
            }
            if (left.rate != null && left.rate.contains(":")) {
                pair = left.rate.split(":");
                r1 = Integer.parseInt(pair[1]);
                if (r1 >= 5) rl = pair[0];
            }

            int f1 = (rr.equals("") ? 0 : (int) (100 * Float.parseFloat(rr)));
            int f2 = (rl.equals("") ? 0 : (int) (100 * Float.parseFloat(rl)));

            return f1 - f2;
        }
    }

    /**
     * Lowest rating first. The rate is the number before any ':', scaled by 100 and truncated, so
     * "4.25:12" compares as 425. A null or empty rate counts as 0, and the vote count after ':' is
     * ignored.
     */
    private static class CompareByRatingUp implements Comparator<Theme> {
        @Override
        public int compare(final Theme left, final Theme right) {
            // Rating
            String rl = left.rate;
            String rr = right.rate;
            // Eliminar las entradas por si hay basura
            if (rl != null && rl.contains(":")) {
                rl = rl.substring(0, rl.indexOf(":"));
            }

            if (rr != null && rr.contains(":")) {
                rr = rr.substring(0, rr.indexOf(":"));
            }

            int f1 = (rl != null && !rl.equals("") ? (int) (100 * Float.parseFloat(rl)) : 0);
            int f2 = (rr != null && !rr.equals("") ? (int) (100 * Float.parseFloat(rr)) : 0);

            return f1 - f2;
        }
    }

    /**
     * Highest rating first, parsed like CompareByRatingUp but with the operands swapped.
     */
    private static class CompareByRatingNew implements Comparator<Theme> {
        @Override
        public int compare(final Theme left, final Theme right) {
            // Rating
            String rl = left.rate;
            String rr = right.rate;
            // Eliminar las entradas por si hay basura
            if (rl != null && rl.contains(":")) {
                rl = rl.substring(0, rl.indexOf(":"));
            }

            if (rr != null && rr.contains(":")) {
                rr = rr.substring(0, rr.indexOf(":"));
            }

            int f1 = (rr != null && !rr.equals("") ? (int) (100 * Float.parseFloat(rr)) : 0);
            int f2 = (rl != null && !rl.equals("") ? (int) (100 * Float.parseFloat(rl)) : 0);

            return f1 - f2;
        }
    }

    // do in background.
    @Override
    protected List<Theme> doInBackground(Object... params) {
        // params[0] is the List<Theme> to sort in place and params[1] the Integer sort code.
        List<Theme> list = (List<Theme>) params[0];
        int sort = (int) params[1];

        if (list != null) {
            if (list.size() != 0) {
                String str = list.get(0).title;
            }

            // The return value is not needed because the sort reorders this same list object.
            sortAdapter(list, sort);
        }

        return list;
    }

    @Override
    protected void onCancelled() {
        try {
            // A null delegate only prints the exception.
            delegate.processCanceled();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPostExecute(List<Theme> list) {
        // Gets the list object that was passed in, now reordered, or null if null was passed.
        delegate.sortingCompleted(list);
    }
}
