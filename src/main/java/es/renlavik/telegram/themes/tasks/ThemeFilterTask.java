/*
 * Filters a list of theme items on a worker thread and hands the matches to a Listener on the UI
 * thread. MODE_AUTHOR keeps items whose first key part equals params[1] and whose second key part
 * differs from params[2]. MODE_CATEGORY keeps items whose title equals params[2] and whose key
 * differs from params[1]. Any other mode value returns an empty list, which is delivered through
 * onThemesLoaded.
 */
package es.renlavik.telegram.themes.tasks;

import android.os.AsyncTask;
import android.text.TextUtils;

import es.renlavik.telegram.themes.objects.ThemeItem;

import java.util.ArrayList;
import java.util.List;

public class ThemeFilterTask extends AsyncTask<Object, Void, List<ThemeItem>> {
    /**
     * Modes are compared by value, and the constructor without a mode uses MODE_AUTHOR.
     */
    public static int MODE_AUTHOR = 0;
    public static int MODE_CATEGORY = 5;
    private Listener listener = null;
    private int mode;
    private String authorQuery, excludeQuery, nameQuery, categoryQuery;

    public ThemeFilterTask(Listener listener) {
        this.listener = listener;
        mode = MODE_AUTHOR;
    }

    public ThemeFilterTask(Listener listener, int mode) {
        this.listener = listener;
        this.mode = mode;
    }

    @Override
    protected List<ThemeItem> doInBackground(Object... params) {
        // This runs on the worker thread. A null list returns null, so onPostExecute reports
        // onEmpty on the UI thread.
        if (params[0] == null) {
            return null;
        }
        List<ThemeItem> resultList = new ArrayList<>();
        if (mode == MODE_AUTHOR) {
            try {
                authorQuery = (String) params[1];
                excludeQuery = (String) params[2];
                List<ThemeItem> localthemes = (List<ThemeItem>) params[0];
                for (int i = 0; i < localthemes.size(); i++) {
                    ThemeItem item = localthemes.get(i);
                    String key = item.firstKeyPart();
                    if (key.equals(authorQuery)) {
                        if (!item.secondKeyPart().equals(excludeQuery)) {
                            resultList.add(item);
                        }
                    }
                }
            } catch (Exception e) {

                if (listener != null) {
                    listener.onError(e.getMessage());
                }
                e.printStackTrace();
            }
        } else if (mode == MODE_CATEGORY) {
            try {
                nameQuery = (String) params[1];
                categoryQuery = (String) params[2];
                List<ThemeItem> localthemes = (List<ThemeItem>) params[0];
                for (int i = 0; i < localthemes.size(); i++) {
                    ThemeItem item = localthemes.get(i);
                    String title = item.getTitle();
                    if (!TextUtils.isEmpty(title)) {
                        // Only the first comma-separated part is compared
                        if (title.contains(",")) {
                            // For example, "Dark,Night" is compared as "Dark". A title made only
                            // of commas splits to an empty array and throws, which reaches the
                            // catch below.
                            title = title.split(",")[0];
                        }
                        if (title.equals(categoryQuery)) {
                            if (!item.getKey().equals(nameQuery)) {
                                resultList.add(item);
                            }
                        }
                    }
                }
            } catch (Exception e) {

                if (listener != null) {
                    listener.onError(e.getMessage());
                }
                e.printStackTrace();
            }
        }
        // An empty list does not lead to onEmpty; only a null input list does.
        return resultList;
    }

    @Override
    protected void onPostExecute(List<ThemeItem> result) {
        if (result == null) {
            if (listener != null) {
                listener.onEmpty();
            }
        } else {
            if (listener != null) {
                listener.onThemesLoaded(result);
            }
        }
    }

    @Override
    protected void onCancelled() {
        try {
            if (listener != null) {
                listener.onError("Cancelled");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public interface Listener {
        void onThemesLoaded(List<ThemeItem> themes);

        void onEmpty();

        void onError(String error);
    }
}
