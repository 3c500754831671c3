/*
 * Filters a theme list down to one category on a background thread and hands the result to the
 * delegate. doInBackground takes the list and an int code and can first keep only themes with a
 * wallpaper. It then matches by category field, by favourite or downloaded state, or by recency.
 * The delegate gets sortingStarted from the background thread, then sortingCompleted or
 * sortingCanceled on the main thread.
 */
package es.renlavik.telegram.themes.tasks;

import android.os.AsyncTask;

import es.renlavik.telegram.themes.DownloadedTheme;
import es.renlavik.telegram.themes.interfaces.AsyncSortCategoryDelegate;
import es.renlavik.telegram.themes.objects.Favourite;
import es.renlavik.telegram.themes.objects.Theme;

import java.util.ArrayList;
import java.util.List;

public class SortCategoryAsync extends AsyncTask<Object, Void, List<Theme>>{

	private static final String TAG ="SortCategoryAsync"; 
	private AsyncSortCategoryDelegate delegate;
    /**
     * Set only through the two-argument constructor and false otherwise.
     */
    private boolean onlyWallpapers ;
	
    public SortCategoryAsync(AsyncSortCategoryDelegate delegate) {
        this.delegate = delegate;
    }

    public SortCategoryAsync(boolean onlyWallpapers, AsyncSortCategoryDelegate delegate) {
        this.onlyWallpapers = onlyWallpapers;
        this.delegate = delegate;
    }

    // do in background.
    @Override
    protected List<Theme> doInBackground(Object... params) {
        String cat;
        // params[0] must be a List<Theme> and params[1] an Integer category code.
        List<Theme> list = (List<Theme>)params[0];
        int category = (int)params[1];
        int j;
        int len = list.size();
        List<Theme> result = new ArrayList<Theme>(len);
        
        if(delegate != null)
            delegate.sortingStarted(list);

        // This filter runs first, so when it is on, every category below sees only themes with a
        // wallpaper.
        if(onlyWallpapers){
            Theme theme ;
            List<Theme> list_wall = new ArrayList<Theme>(len);
            for(j=0;j<len;j++){
                theme = list.get(j);
                if(theme.hasWallpaper())
                    list_wall.add(theme);
            }
            list = list_wall;
        }


        if(category > 0){
            len = list.size();
            result = new ArrayList<Theme>(len);
            // Codes 1 to 49 match the cat field, which holds one number or comma-separated
            // numbers, so cat "3,12" is kept for category 12. Only the first three entries are
            // compared.
            if(category < 50 ) {
                for (j = 0; j < len; j++) {
                    cat = list.get(j).cat;
                    if (cat != null) {
                        if (cat.contains(",")) {
                            String split[] = cat.split(",");
                            if (split[0].equals("" + category) || (split.length > 1 && split[1].equals("" + category)) || (split.length > 2 && split[2].equals("" + category)))
                                result.add(list.get(j));
                        } else {
                            if (cat.equals("" + category)) {
                                result.add(list.get(j));
                            }
                        }
                    }
                }
            }else  if(category == 52) {		// FAVOURITE
            	int nfav = Favourite.getCount();
            	if(nfav> 0) {
            		int count = 0;
            		for(j=0;j<list.size();j++) {
             			if(Favourite.isFavourite(list.get(j).title)) {
             				count++;
            				result.add(list.get(j));
            				// Stops once as many favourites as Favourite.getCount() reports have
            				// been found, skipping the rest of the list.
            				if(count == nfav) break;	// Finished
             			}
             		} 
            	}
            }else  if(category == 53) {		// Downloaded
            	int ndownloaded = DownloadedTheme.countDownloaded();
            	if(ndownloaded> 0) {
             		int count = 0;
             		for(j=0;j<list.size();j++) {
             			if(DownloadedTheme.isDownloaded(list.get(j).title)) {
             				count++;
            				result.add(list.get(j));
            				// The same early stop, bounded by the downloaded count.
            				if(count == ndownloaded) break;	// Finished
             			}
             		}
            	}
            } else{
                // Codes 50, 51 and any other code reaching here read the date field as seconds
                // with an optional trailing "N"; 432000000 ms is five days. The loop stops at the
                // first theme older than that, so it relies on the list being ordered newest
                // first. Code 50 keeps "N"-marked themes, 51 keeps unmarked ones, and any other
                // code ends with an empty list.
                long timeInMill = System.currentTimeMillis();
                for (j = 0; j < list.size(); j++) {
                    String date = list.get(j).date;
                    if (date != null) {
                        if(date.contains("N")){
                            if((timeInMill - (Long.parseLong(date.substring(0,date.length()-1))*1000L)) > 432000000L) break ;
                            if(category == 50)
                                result.add(list.get(j));
                        }else {
                            if ((timeInMill - (Long.parseLong(date) * 1000L)) > 432000000L) break;
                            if(category == 51)
                                result.add(list.get(j));
                        }
                    }
                }
            }
            
        }else
        	result = list;

        // A code of zero or less returns the input list object itself, possibly replaced by the
        // wallpaper-filtered list, not a copy.
        return result;
    }

    @Override
    protected void onCancelled() {
        delegate.sortingCanceled();
    }
    @Override
    protected void onPostExecute(List<Theme> list) {
    	delegate.sortingCompleted(list);
    }
}
