/*
 * Holds a favourite theme's name and offers static helpers that add, remove, count and look up
 * favourites through the shared App.databaseHandler, so callers need no instance. A lookup that
 * throws is logged and treated as not present, the same as a null result.
 */
package es.renlavik.telegram.themes.objects;

import android.util.Log;

import es.renlavik.telegram.themes.App;

public class FavouriteTheme{

    String name;

    public FavouriteTheme(String name) {
        this.name = name;
    }

    public static void add(String name) {
        FavouriteTheme theme = new FavouriteTheme(name);
        App.databaseHandler.addFavourite(theme);
    }

    public static void remove(String name) {
        App.databaseHandler.deleteFavourite(name);
    }

    public static int count() {
        return App.databaseHandler.countFavourites();
    }

    public static boolean exists(String name) {
        FavouriteTheme theme = null;
        try {
            theme = App.databaseHandler.getFavourite(name);
        } catch (Exception e) {
            Log.e("Favourite", e.toString());
            return false;
        }

        return theme != null;
    }

    public String getName() {
        return name;
    }
}
