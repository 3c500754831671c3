package es.renlavik.telegram.themes;

import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import es.renlavik.telegram.themes.objects.Theme;
import es.renlavik.telegram.themes.objects.ThemeItem;

/**
 * Reads the theme list with ThemeListParser and returns it as Theme rows. The same list, as
 * ThemeItems, and the server it came from (Globals.SERVER) become ThemeConfig2's state, which the
 * details screens read.
 */
public class XmlParser {

    public List<Theme> parse(InputStream in) throws XmlPullParserException, IOException {
        List<ThemeItem> items = new ThemeListParser().parse(in);
        if (items == null) return null;

        List<Theme> themes = new ArrayList<>(items.size());
        // ThemeListParser fills ThemeItem in Theme's constructor order (title, date, version, wp,
        // cat, total, today, rate), so the fields map back one to one.
        for (ThemeItem item : items) {
            themes.add(new Theme(item.key, item.name, item.categories, item.type, item.title,
                    item.wallpaper, item.downloads, item.rating));
        }

        ThemeConfig2.themes = items;
        ThemeConfig2.otherThemes = items;
        ThemeConfig2.baseDir = Globals.SERVER;
        ThemeConfig2.updating = Globals.SHOW_TELEGRAM_THEMES;
        return themes;
    }
}
