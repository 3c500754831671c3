/*
 * Filters a list of ThemeItem on a background thread in two optional stages and passes the result
 * to a ThemeListCallback. doInBackground first keeps only flagged items when activeOnly is set. It
 * then narrows the list by a filter id: a category number matched in the title, favourites,
 * downloaded themes, or an age test on the name. A cancelled run calls onEmpty instead of
 * delivering a list.
 */
package es.renlavik.telegram.themes.tasks;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import es.renlavik.telegram.themes.DownloadedTheme;
import es.renlavik.telegram.themes.callbacks.ThemeListCallback;
import es.renlavik.telegram.themes.objects.FavouriteTheme;
import es.renlavik.telegram.themes.objects.ThemeItem;

public class FilterTask extends AsyncTask<Object, Void, List<ThemeItem>> {

    private boolean activeOnly;
    private ThemeListCallback callback=null;

    public FilterTask( boolean activeOnly, ThemeListCallback callback){
        this.activeOnly=activeOnly;
        this.callback = callback;
    }

    @Override
    protected List<ThemeItem> doInBackground(Object... params) {
        // params[0] must be the List<ThemeItem> and params[1] an Integer filter id; an id of zero
        // or below skips the second stage.
        List<ThemeItem> log = (List<ThemeItem>) params[0];
        int postFilterID = (int) params[1];
        List<ThemeItem> active =null;
        List<ThemeItem> postFilter =null;
        int tamLog = log.size();

        if(activeOnly){
            active = new ArrayList<>(tamLog);

            for(int i=0;i<tamLog;i++){
                if(log.get(i).isFlagged())
                    active.add(log.get(i));
            }
            // The flagged subset replaces the input from here, and tamLog is refreshed so the
            // loops below stay within its bounds.
            log=active;
            tamLog = log.size();
        }

        if(postFilterID>0){
            postFilter = new ArrayList<>(tamLog);

            // Ids 1 to 49 are category numbers compared with the comma-separated parts of title.
            // Only the first three parts are checked, so for the title "3,12,7,20" the ids 3, 12
            // and 7 match but 20 does not.
            if(postFilterID<50){

                for (int i=0;i<tamLog;i++){
                    String cats = log.get(i).title;
                    if (cats != null) {
                        if(cats.contains(",")){
                            String[] direcs=cats.split(",");
                            if(direcs[0].equals(""+postFilterID) || (direcs.length>1 && direcs[1].equals(""+postFilterID)) || (direcs.length>2 && direcs[2].equals(""+postFilterID))){
                                postFilter.add(log.get(i));
                            }
                        }else if(cats.equals(""+postFilterID)){
                            postFilter.add(log.get(i));
                        }
                    }
                }

            }else if(postFilterID==52){ //Favourites

                // Keeps items whose key FavouriteTheme.exists reports, and stops scanning once the
                // matches found equal FavouriteTheme.count(); with no favourites the result is
                // empty.
                int numFavs = FavouriteTheme.count();
                if(numFavs>0){
                    int found = 0;
                    for (int i=0;i<log.size();i++){
                        boolean existe = FavouriteTheme.exists(log.get(i).key);
                        if(existe){
                            found++;
                            postFilter.add(log.get(i));
                        }
                        if(found==numFavs)
                            break;
                    }
                }

            }else if(postFilterID==53){ //Downloaded
                int numDownloaded = DownloadedTheme.countDownloaded();
                if(numDownloaded>0){
                    int found = 0;
                    for (int i=0;i<log.size();i++){
                        String themeId=log.get(i).key;
                        if(DownloadedTheme.isDownloaded(themeId)){
                            found++;
                            postFilter.add(log.get(i));
                        }
                        if(found==numDownloaded)
                            break;
                    }
                }
            }else{
                // Every other id, including 50, 51 and anything above 53, is an age filter on
                // name, a time in seconds that may end in "N". The scan stops at the first item
                // more than five days old (432,000,000 ms), so only items before it can be kept.
                // Id 50 keeps recent items with "N", id 51 keeps those without it, and other ids
                // keep none.
                long millis = System.currentTimeMillis();

                for (int i=0;i<tamLog;i++){
                    String timestamp = log.get(i).name;
                    if (timestamp != null) {
                        if(timestamp.contains("N")){
                            // Drops the trailing "N", so "12345N" parses as 12345 and becomes
                            // 12,345,000 ms.
                            timestamp = timestamp.substring(0,timestamp.length()-1);
                            long time_theme = Long.parseLong(timestamp) * 1000;
                            if((millis-time_theme)> 60 * 60 * 1000 * 24 * 5){
                                break;
                            }else{
                                if(postFilterID==50) {
                                    postFilter.add(log.get(i));
                                }
                            }
                        }else{
                            long time_theme = Long.parseLong(timestamp) * 1000;
                            if((millis-time_theme)> 60 * 60 * 1000 * 24 * 5){
                                break;
                            }else {
                                if(postFilterID==51) {
                                    postFilter.add(log.get(i));
                                }
                            }
                        }
                    }
                }
            }
            // When either stage runs, a new list is returned and the caller's list is untouched;
            // with neither stage, the same list comes back.
            log = postFilter;
        }

        return log;
    }

    @Override
    protected void onPostExecute(List<ThemeItem> result) {
        callback.onThemesReady(result);
    }

    @Override
    protected void onCancelled() {
        callback.onEmpty();
    }
}
