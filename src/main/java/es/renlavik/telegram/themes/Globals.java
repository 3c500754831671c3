package es.renlavik.telegram.themes;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import es.renlavik.telegram.themes.objects.Theme;

/**
 * Shared state of the theme list: the loaded themes, the server they came from and the images
 * already shown.
 */
public class Globals {

    public static List<Theme> THEMES;
    public static List<Theme> TELEGRAM_THEMES;

    /**
     * Base URL of the theme server, ending in "/".
     */
    public static String SERVER = Constants.PATHS.TELEGRAM_PATH;
    public static String FULL_SERVER_URL;

    /**
     * Time of the previous list load; themes dated after it are new to the user.
     */
    public static long lastTime;

    /**
     * True: theme files are ".attheme", false: ".xml".
     */
    public static boolean SHOW_TELEGRAM_THEMES;

    public static final List<String> updatedImages = Collections.synchronizedList(new LinkedList<String>());
    public static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

    private long loadTime;

    private static Globals instance;

    private Globals() { }

    public static synchronized Globals getInstance() {
        if (instance == null) {
            instance = new Globals();
        }
        return instance;
    }

    public long getLoadTime() {
        return loadTime;
    }

    public void setLoadTime(long loadTime) {
        this.loadTime = loadTime;
    }
}
