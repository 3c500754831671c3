/*
 * Holds one theme entry's raw string fields and derives display values from them. The key is split
 * on dots to give its parts, the rating string is parsed to a number, and the type string sets the
 * flag.
 */
package es.renlavik.telegram.themes.objects;

import java.text.SimpleDateFormat;

public class ThemeItem {

    public final String name;
    public final String key;
    public final String type;
    public final String wallpaper;
    public final String downloads;
    public final String rating;
    public final String categories;
    /**
     * The only mutable field; it stays null unless a caller assigns it.
     */
    public String ratingInfo = null;
    private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy");
    public final String title;

    public ThemeItem(String key, String id, String categories, String type, String title, String wp, String downloads, String rating) {
        this.key = key;
        // The id argument is stored as name.
        this.name = id;
        this.categories = categories;
        this.type = type;
        this.wallpaper = wp;
        this.downloads = downloads;
        this.rating = rating;
        this.title=title;
    }

    public String getTitle() {
        return title;
    }

    public String getName() {
        return name;
    }

    public String getRatingText()
    {
        // A null rating is shown as "0".
        return rating==null?"0":rating;
    }

    // Rating may be stored as "rating:votes"; only the rating part is parsed
    public Float getRating()
    {
        float value=0.0f;
        String ratingstr=rating;
        if (rating==null)
            return value;
        else {
            if (rating.contains(":")) {
                // "4.5:12" becomes "4.5" and then 4.5f; an empty string gives 0, and non-numeric
                // text throws NumberFormatException.
                ratingstr = ratingstr.substring(0, ratingstr.indexOf(":"));
            }
            if (!ratingstr.equals("")) {
                value = Float.parseFloat(ratingstr);
            }
        }
        return value;
    }

    public String secondKeyPart()
    {
        // The dot is escaped because split takes a regex; for "abc.def" this returns "def", and a
        // key with no dot throws ArrayIndexOutOfBoundsException.
        String[] parts=key.split("\\.");
        return parts[1];
    }

    public String firstKeyPart()
    {
        String[] parts=key.split("\\.");
        return parts[0];
    }

    public String getKey()
    {
        return key;
    }

    public String getDownloads()
    {
        return downloads;
    }

    public String getWallpaper()
    {
        return wallpaper;
    }

    public boolean isFlagged()
    {
        // Any "1" anywhere in type sets the flag, so "01" and "10" are both flagged.
        if (type.contains("1"))
            return true;
        return false;
    }
}
