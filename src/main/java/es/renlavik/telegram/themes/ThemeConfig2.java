/*
 * Holds process-wide theme state in static fields, plus a lazily created singleton that stores the
 * last refresh time and a fixed refresh timeout. The queued and installed lists are synchronized
 * wrappers shared across threads.
 */
package es.renlavik.telegram.themes;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import es.renlavik.telegram.themes.objects.ThemeItem;

public class ThemeConfig2 {

    public static String baseDir = Constants.PATHS.TELEGRAM_PATH;

    public static List<ThemeItem> themes;

    public static List<ThemeItem> otherThemes;

    public static String currentTheme;
    public static long lastUpdate;
    public static boolean updating;
    public static boolean loading;

    /**
     * Single calls are synchronized, but iterating over this list still needs a synchronized block
     * on the list itself.
     */
    public static final List<String> queued = Collections.synchronizedList(new LinkedList<String>());

    /**
     * Computed once when the class loads, so a later reassignment of baseDir does not change this
     * path.
     */
    public static String themesDir = ThemeConfig2.baseDir + "themes/";

    public static final List<String> installed = Collections.synchronizedList(new LinkedList<String>());

    private long lastRefresh;
    /**
     * 10 * 60 * 1000 = 600000 ms, which is ten minutes.
     */
    private final int timeoutMs = 10*60*1000;

    private static ThemeConfig2 instance;
    private ThemeConfig2() { }

    public static synchronized ThemeConfig2 getInstance() {
        if (instance == null) {
            instance = new ThemeConfig2();
        }
        return instance;
    }

    public long getLastRefresh() {
        return lastRefresh;
    }

    public void setLastRefresh(long lastRefresh) {
        this.lastRefresh = lastRefresh;
    }

    public int getTimeoutMs() {
        return timeoutMs;
    }
}
