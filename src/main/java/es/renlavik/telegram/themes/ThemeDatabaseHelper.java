/*
 * Keeps two SQLite tables behind a single process-wide helper. tbl_favs holds favourite theme ids,
 * and tbl_downloaded holds downloaded theme ids with a timestamp in seconds. Each writer opens the
 * writable database, performs one insert, update or delete, and closes it again. Readers query the
 * readable database and leave it open. Lookups build a fresh object from the first matching row or
 * return null, counts return row totals, and read errors yield null or zero.
 */
package es.renlavik.telegram.themes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import es.renlavik.telegram.themes.objects.FavouriteTheme;

public class ThemeDatabaseHelper extends SQLiteOpenHelper {

    private static ThemeDatabaseHelper instance;
    private boolean debug = false;

    private ThemeDatabaseHelper(Context context) {
        // With version 2 and an empty onUpgrade, a file created at version 1 keeps its existing
        // tables unchanged.
        super(context, "themesdb", null, 2);
    }

    /**
     * Only the application context is kept, so the singleton does not hold onto the caller's
     * Activity.
     */
    public static ThemeDatabaseHelper getInstance(Context context) {
        if (instance == null)
            instance = new ThemeDatabaseHelper(context.getApplicationContext());
        return instance;
    }

    /**
     * Sets time to now for every row with this id and returns how many rows changed. It returns 0
     * and inserts nothing when no row matches.
     */
    public int touchDownloaded(String titleId){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("title_id", titleId);
        // Milliseconds are turned into whole seconds, for example 1700000000123 ms becomes
        // 1700000000.
        values.put("time", (int)((System.currentTimeMillis() / 1000L)));

        int result = db.update("tbl_downloaded", values, "title_id=?", new String[]{ titleId });

        db.close();

        return result;
    }

    /**
     * Inserts without checking for an existing row, so saving the same id twice leaves two rows,
     * and both are counted by countDownloaded.
     */
    public void addDownloaded(DownloadedTheme downloaded) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        if(debug)
            Log.e("DatabaseHandler", "addDownloaded " + downloaded.getTitleId());
        values.put("title_id", downloaded.getTitleId());
        values.put("time", (int)((System.currentTimeMillis() / 1000L)));
        db.insert("tbl_downloaded", null, values);
        db.close(); // Closing database connection
    }

    public void addFavourite(FavouriteTheme favourite) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        if(debug)
            Log.e("DatabaseHandler", "addFavourite " + favourite.getName());
        // The favourite's name is stored in the title_id column, and lookups and deletes match on
        // it.
        values.put("title_id", favourite.getName());
        db.insert("tbl_favs", null, values);
        db.close(); // Closing database connection
    }

    public void deleteFavourite(String favourite) {
        SQLiteDatabase db = this.getWritableDatabase();
        if(debug)
            Log.e("DatabaseHandler", "deleteFavourite " + favourite);
        // Removes every row with this id, so duplicate favourites all go at once.
        db.delete("tbl_favs", "title_id = ?", new String[] { favourite });
        db.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file is first created. Neither table has a unique constraint
        // on title_id.
        db.execSQL("CREATE TABLE tbl_favs(id INTEGER PRIMARY KEY AUTOINCREMENT,title_id VARCHAR(32))");
        db.execSQL("CREATE TABLE tbl_downloaded(id INTEGER PRIMARY KEY AUTOINCREMENT,title_id VARCHAR(32),time INTEGER)");
    }

    /**
     * Returns an object built from the first row matching the id, null when none matches, and null
     * when the query throws.
     */
    public DownloadedTheme getDownloaded(String title_id) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try{
            cursor = db.query("tbl_downloaded", new String[] { "id","title_id","time" }, "title_id=?",
                    new String[] { title_id }, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                // Index 1 is title_id because of the column order in the projection above, not its
                // order in the table.
                return new DownloadedTheme(cursor.getString(1));
            }
            return null;
        }catch(Exception e){
            if(cursor!=null)
                cursor.close();
            if(debug)
                Log.e("DatabaseHandler", e.toString());
        }finally {
            if(cursor!=null)
                cursor.close();
        }

        return null;
    }

    public int countDownloaded() {
        // Counts by loading every row and asking the cursor for its size, and returns 0 if the
        // query fails.
        String countQuery = "SELECT  * FROM tbl_downloaded";
        Cursor cursor = null;
        int count = 0;
        try{
            cursor = this.getReadableDatabase().rawQuery(countQuery, null);
            count = cursor.getCount();
            cursor.close();
        }catch(Exception e){
            if(cursor!=null)
                cursor.close();
        }finally{
            if(cursor!=null)
                cursor.close();
        }
        return count;
    }

    /**
     * Works the same way as countDownloaded, but on the favourites table.
     */
    public int countFavourites() {
        String countQuery = "SELECT  * FROM tbl_favs";
        Cursor cursor = null;
        int count = 0;
        try{
            cursor = this.getReadableDatabase().rawQuery(countQuery, null);
            count = cursor.getCount();
            cursor.close();
        }catch(Exception e){
            if(cursor!=null)
                cursor.close();
        }finally{
            if(cursor!=null)
                cursor.close();
        }
        return count;
    }

    /**
     * Mirrors getDownloaded for tbl_favs and returns null when nothing matches or an error occurs.
     */
    public FavouriteTheme getFavourite(String title_id) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try{
            cursor = db.query("tbl_favs", new String[] { "id","title_id" }, "title_id=?",
                    new String[] { title_id }, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                return new FavouriteTheme(cursor.getString(1));
            }
            return null;
        }catch(Exception e){
            if(cursor!=null)
                cursor.close();
            if(debug)
                Log.e("DatabaseHandler", e.toString());
        }finally {
            if(cursor!=null)
                cursor.close();
        }

        return null;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
