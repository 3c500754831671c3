/*
 * Builds a text summary of one theme and shows it in a dialog as soon as the object is
 * constructed, so callers only need to create it. The constructor stores the fields, then
 * buildDetails turns them into display lines and passes the text to showThemeDialog. The dialog's
 * buttons open a download dialog or a rating dialog for the same title, and an analytics event is
 * logged each time the dialog is shown.
 */
package es.renlavik.telegram.themes.objects;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import es.renlavik.telegram.themes.App;
import es.renlavik.telegram.themes.R;
import es.renlavik.telegram.themes.ThemeUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ThemeDetails {
    private Context context;
    private String title;
    private String dateText;
    private long date;
    private String wallpaper;
    private String downloads;
    private String downloadsToday;
    private String categories;
    private String ratingInfo;

    /**
     * Creating the object is enough to show the dialog; the instance itself need not be kept.
     */
    public ThemeDetails(Context c, String title, String dateText , long date, String wallpaper, String downloads, String downloadsToday, String categories, String ratingInfo)
    {
        context=c;
        this.ratingInfo=ratingInfo;
        this.date=date;
        this.wallpaper=wallpaper;
        this.downloads=downloads;
        this.downloadsToday=downloadsToday;
        this.categories=categories;
        this.dateText=dateText;
        this.title=title;

        buildDetails();
    }

    private void buildDetails()
    {
        // With a null context nothing is shown, not even the error toast.
        if (context!=null) {
                // The date field is taken as epoch milliseconds and formatted in the device's
                // default time zone.
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                // Any failure below, such as a null wallpaper or dateText or a non-numeric category
                // id, ends in a toast and no dialog.
                try {
                    String details = "";
                    String wp;
                    // Only the exact value "1" counts as having a wallpaper; any other non-null
                    // value shows "no".
                    if (wallpaper.equals("1"))
                        wp = context.getString(R.string.yes);
                    else
                        wp = context.getString(R.string.no);

                    // Rating info has the form "rating:votes"
                    String rating = "";
                    if(ratingInfo != null) {
                        // For "4.5:12" the line reads "4.5" followed by the votes string built
                        // from "12"; for "4.5" it reads just "4.5".
                        String[] ratingparts = ratingInfo.split(":");
                        if(ratingparts.length > 0)
                            rating = ratingparts[0];
                        if(ratingparts.length > 1)
                            rating = ratingparts[0] + " (" + context.getString(R.string.votes, ratingparts[1]) + ")";
                    }
                    // Any dateText containing "N" is labelled as a new theme; every other one is
                    // labelled as an update.
                    details = (dateText.contains("N") ? context.getString(R.string.newTheme) : context.getString(R.string.update))  + "\n" + sdf.format(new Date(date)) + "\n\n"
                            + context.getString(R.string.wallpaper) + ":" + " " + wp + "\n"
                            + context.getString(R.string.action_sort_by_rating) + ": " + rating + "\n"
                            + context.getString(R.string.action_sort_by_downloads) + ": " + downloads + "\n"
                            + context.getString(R.string.action_sort_by_downloads_today) + ": " + downloadsToday;

                    String ctstr;
                    if(categories != null) {
                        // Comma-separated ids are looked up one by one and at most three are
                        // shown: "3,7,9,11" shows the names for 3, 7 and 9, while "5" shows one
                        // name.
                        if(categories.contains(","))
                        {
                            String[] ctskeys = categories.split(",");
                            String ct0 = ThemeUtils.getCategoryName(context,Integer.parseInt(ctskeys[0]));
                            String ct1 = ThemeUtils.getCategoryName(context,Integer.parseInt(ctskeys[1]));
                            ctstr = ct0 + ", " + ct1;
                            if(ctskeys.length > 2)
                            {
                                String ct2 = ThemeUtils.getCategoryName(context,Integer.parseInt(ctskeys[2]));
                                ctstr = ctstr + ", " + ct2;
                            }
                        } else {
                            ctstr= ThemeUtils.getCategoryName(context,Integer.parseInt(categories));
                        }

                        // The categories line is added only when categories is non-null, so it is
                        // always the last line.
                        details = details +"\n" + context.getString(R.string.categories) + ": " + ctstr;
                    }
                    showThemeDialog(details);
                } catch (Exception e) {
                    Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
    }

    private void showThemeDialog(String description)
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle(title);
        dialog.setMessage(description);
        dialog.setCancelable(true);
        // The empty listener means "OK" only closes the dialog.
        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        dialog.setNegativeButton(R.string.menu_item_download, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The title is what identifies the theme to the download dialog.
                new ThemeActionDialog(context, title, false);
            }
        });
        dialog.setNeutralButton(R.string.menu_item_rate, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The raw "rating:votes" string is handed on unchanged.
                new RatingDialog(context, title, ratingInfo);
            }
        });

        dialog.create().show();

        // Logged after show(), so it runs only if the dialog was built without throwing.
        App.getInstance().trackEvent("Date Click", "Details", title);
    }
}
