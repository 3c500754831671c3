/*
 * Pairs a database row id with a theme title and offers static helpers that pass straight to
 * App.databaseHandler to add, delete, count and look up favourites by title. addFavourite wraps
 * the title in a FavouriteTheme rather than in this class. isFavourite turns any exception from
 * the lookup into false, so an error reads as "not a favourite".
 */
package es.renlavik.telegram.themes.objects;

import es.renlavik.telegram.themes.App;

public class Favourite {

    /**
     * Package-private, so code in the same package can set these without the setters.
     */
    long id;
    String title_id;

    public Favourite() {
    }

    public Favourite(long id, String title_id) {
        this.id = id;
        this.title_id = title_id;
    }

    public Favourite(String title_id) {
        this.title_id = title_id;
    }

    public static void addFavourite(String sTitle) {
        App.databaseHandler.addFavourite(new FavouriteTheme(sTitle));
    }

    public static void deleteFavourite(String sTitle) {
        App.databaseHandler.deleteFavourite(sTitle);
    }

    public static int getCount() {
        return App.databaseHandler.countFavourites();
    }

    public static boolean isFavourite(String sTitle) {

        try {
            return App.databaseHandler.getFavourite(sTitle) != null;
        } catch (Exception e) {
            return false;
        }
    }

    public long getID() {
        return id;
    }

    public String getTitleID() {
        return title_id;
    }

    public void setID(long id) {
        this.id = id;
    }

    public void setTitleID(String title_id) {
        this.title_id = title_id;
    }

}
