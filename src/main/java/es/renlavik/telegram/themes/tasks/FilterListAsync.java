/*
 * Filters a list of themes on a background thread and hands the matches to a listener on the UI
 * thread. The mode is fixed when the task is built: by name keeps one user's themes except a given
 * theme name, and by categories keeps themes whose first category equals a given one except a
 * given title. doInBackground expects the list in params[0] and two strings in params[1] and
 * params[2]. A null list ends in nullList, otherwise completed receives the result, which may be
 * empty, and cancellation is reported through cancelled.
 */
package es.renlavik.telegram.themes.tasks;

import android.os.AsyncTask;
import android.text.TextUtils;

import es.renlavik.telegram.themes.objects.Theme;

import java.util.ArrayList;
import java.util.List;

public class FilterListAsync extends AsyncTask<Object, Void, List<Theme>> {
    private static String TAG = "FilterListAsync";

    private FilterListListener delegate;

    /**
     * Compared with == against BY_NAME and BY_CATEGORIES, so any other value matches neither
     * branch and yields an empty result.
     */
    private int filterType;

    public static int BY_CATEGORIES = 5;
    public static int BY_NAME = 0;
    /**
     * Written only by doInBackground from params[1] and params[2]; which pair is used depends on
     * filterType.
     */
    private String user;
    private String theme;
    private String title;
    private String category;

    /**
     * Without a type the task filters by name.
     */
    public FilterListAsync(FilterListListener delegate){

        this.delegate = delegate;
        filterType = BY_NAME;

    }

    public FilterListAsync(FilterListListener delegate, int type){

        this.delegate = delegate;
        this.filterType = type;

    }

    @Override
    protected List<Theme> doInBackground(Object... params) {

        // A null list returns null, so onPostExecute reports nullList on the UI thread.
        if (params[0] == null)
            return null;

        // When an item throws part-way, the catch reports cancelled, but the items matched so far
        // are still returned and reach completed.
        List<Theme> result= new ArrayList<>();

        if (filterType == BY_NAME) {

            try {
                user = (String) params[1];
                theme = (String) params[2];

                for (Theme item : (List<Theme>)params[0]){

                    // With user "ann" and theme "Dark", ann's "Light" is kept, ann's "Dark" is
                    // dropped and every other user's theme is dropped.
                    if ((item.getThemeUser().equals(user)) && (!item.getThemeName().equals(theme)))
                        result.add(item);

                    }
            } catch (Exception e) {
                if (delegate != null)
                    delegate.cancelled(e.getMessage());
                e.printStackTrace();
            }
        } else if (filterType == BY_CATEGORIES){

            try {
                title = (String) params[1];
                category = (String) params[2];

                for (Theme item : (List<Theme>)params[0]){

                    String cat = item.getCategories();

                    // Themes with null or empty categories never match.
                    if (!TextUtils.isEmpty(cat)) {
                        // only the first listed category counts
                        if (cat.contains(",")) {
                            String parts[] = cat.split(",");
                            cat= parts[0];
                        }

                        // With category "Dark" and title "Night", an item with categories
                        // "Dark,Blue" and title "Day" is kept.
                        if ((cat.equals(category)) && (!item.getTitle().equals(title)))
                            result.add(item);
                    }
                }

            } catch (Exception e) {
                if (delegate != null)
                    delegate.cancelled(e.getMessage());
                e.printStackTrace();
            }
        }
        return result;
    }

    @Override
    protected void onCancelled() {
        try {
            if (delegate!= null)
                delegate.cancelled("Cancelled");
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    @Override
    protected void onPostExecute(List<Theme> result) {

            if (result == null) {
                if (delegate != null)
                    delegate.nullList();
            } else {
                if (delegate != null) {
                    delegate.completed(result);
                }
            }

    }

    /**
     * completed gets the filtered list, nullList fires when the input list was null, and cancelled
     * gets an exception message or "Cancelled".
     */
    public interface FilterListListener{
        void completed(List<Theme> result);
        void nullList();
        void cancelled(String msg);
    }
}
