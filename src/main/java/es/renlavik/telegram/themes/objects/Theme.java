/*
 * Holds one theme's metadata as strings and derives display values and image URLs from them. All
 * fields except current_url are final, and lookups by index or title search the shared
 * Globals.THEMES list. The title is a dotted key whose first part is the user and second part the
 * name, and it is also the base of every image URL. Dates are seconds with an optional N marking a
 * new theme.
 */
package es.renlavik.telegram.themes.objects;

import es.renlavik.telegram.themes.Globals;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

public class Theme {

    private final static String IP_URL = "https://203.0.113.10/plus/themes/";

    /**
     * Shared by all instances and used only by getDateFormatted.
     */
    private static final SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yy");

    public final String title, date, version, wp, total, today, rate, cat;
    /**
     * The only mutable field, set through setUrl.
     */
    public String current_url = null;

    public Theme(String title, String date, String version, String wp, String category, String total, String today,
            String rate) {
        super();
        this.title = title;
        this.date = date;
        this.version = version;
        this.wp = wp;
        this.total = total;
        this.today = today;
        this.rate = rate;
        this.cat = category;
    }

    public static Theme getItem(int id){

        for (Theme item : Globals.THEMES) {
            // Each getId call scans the list again, so this lookup is quadratic in the list's
            // size.
            if (item.getId() == id)
                return item;
        }

        return null;
    }

    public static Theme getItem(String title){

        for (Theme item : Globals.THEMES) {
            // Exact title match; Objects.equals also lets a null title match a theme whose title
            // is null.
            if (Objects.equals(item.getIdTheme(), title))
                return item;
        }

        return null;
    }

    public String getCategories(){return cat;}

    public String getDate() {
        return date;
    }

    public String getDateFormatted() {
        // Formats as dd/MM/yy; a date that fails to parse shows as the epoch start.
        return formatter.format(new Date(getDateLong()));
    }

    // date is in seconds, optionally suffixed with "N" for new themes
    public long getDateLong() {
        try {
            // "120N" drops the N and gives 120000 ms, the same as a plain "120"; anything
            // unparsable returns 0.
            if (date.contains("N"))
                return Long.parseLong(date.substring(0, date.length() - 1)) * 1000L;
            else
                return Long.parseLong(date) * 1000L;
        } catch (NumberFormatException nfe) {
            return 0L;
        }
    }

    public int getId() {
        // Index of the first theme with this title, or -1 when none is in the list.
        return Globals.THEMES.indexOf(getItem(title));
    }

    public String getIdTheme() {
        return title;
    }

    public String getChatThumbnailUrl() {
        // Thumbnails sit in a thumbs folder under the base URL, while the full-size images below
        // do not.
        return IP_URL+"thumbs/"+this.getTitle()+"_chat_thumb.jpg";
    }

    public String getWallpaperThumbnailUrl() {
        return IP_URL+"thumbs/"+this.getTitle()+"_wallpaper_thumb.jpg";
    }

    public String getMainThumbnailUrl() {
        return IP_URL+"thumbs/"+this.getTitle()+"_main_thumb.jpg";
    }
    public String getContactsThumbnailUrl() {
        return IP_URL+"thumbs/"+this.getTitle()+"_contacts_thumb.jpg";
    }

    public String getChatUrl() {
        return IP_URL+this.getTitle()+"_chat.jpg";
    }

    public String getMainUrl() {
        return IP_URL+this.getTitle()+"_main.jpg";
    }

    public String getContactsUrl() {
        return IP_URL+this.getTitle()+"_contacts.jpg";
    }

    public String getWallpaperUrl() {
        return IP_URL+this.getTitle()+"_wallpaper.jpg";
    }

    public String getRate() {
        if (rate == null)
            return "0";

        return rate;
    }

    /**
     * "4.5:20" gives 4.5; null or an empty average gives 0, and a non-numeric one throws.
     */
    public Float getRating() {
        if (rate == null)
            return (float)0;
        String r = rate;
        if (rate.contains(":"))
            r = rate.substring(0, rate.indexOf(":"));

        if (!r.equals(""))
            return Float.parseFloat(r);

        return (float)0;

    }

    public String getThemeName() {

        String[] data = title.split("\\.");

        // "user.dark" gives "dark", and a title with no dot gives "empty".
        if (data.length > 1)
            return data[1];
        else
            return "empty";
    }

    public String getThemeUser() {
        // The text before the first dot, or the whole title when it has none.
        return title.split("\\.")[0];
    }

    public String getTitle() {
        return title;
    }

    public String getToday() {
        return today;
    }

    public String getTotal() {
        return total;
    }

    public String getUrl() {

        return current_url;
    }

    public String getVersion() {
        return version;
    }

    public String getWP() {
        return wp;
    }

    public boolean hasWallpaper() {

        // A 1 anywhere in wp counts as having a wallpaper.
        return wp.contains("1");
    }

    public void setUrl(String url) {
        current_url = url;
    }

    public boolean isNewTheme() {

        return date.contains("N");
    }

}
