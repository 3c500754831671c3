/*
 * Builds and shows an information dialog for one theme from string fields handed in by the caller.
 * The constructor stores them and shows the dialog at once. showDialog turns the fields into a
 * multi-line message, and showOkAlertDialog wraps it in an AlertDialog titled with the theme. That
 * dialog's neutral and negative buttons open the rating dialog or create a DownloadTheme for the
 * same title. Any exception while building the message is shown as a toast instead.
 */
package es.renlavik.telegram.themes.objects;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import es.renlavik.telegram.themes.R;
import es.renlavik.telegram.themes.Utility;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ShowOkAlertDialog {

    private Context mContext;
    private String sDate, themeTitle, rate, cat, wallp, dTotal, dToday;
    private long dateMillis;

    /**
     * dateMillis goes to new Date, so it is epoch milliseconds. date only matters for whether it
     * contains "N".
     */
    public ShowOkAlertDialog(Context ctx, String title, String date, long dateMillis, String wallp, String downloads, String today, String cat, String rate) {
        super();
        this.mContext = ctx;
        this.rate = rate;
        this.dateMillis = dateMillis;
        this.wallp = wallp;
        this.dTotal = downloads;
        this.dToday = today;
        this.cat = cat;
        this.sDate = date;
        this.themeTitle = title;

        showDialog();
    }

    private void showDialog() {

        // With no context nothing is shown at all.
        if (this.mContext != null) {

            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

            try {

                // wallpaper
                String wallpText = "";
                // Only the exact string "1" counts as white; a null wallp throws and ends in the
                // toast below.
                if (wallp.equals("1")) {
                    wallpText = mContext.getString(R.string.white);
                } else {
                    wallpText = mContext.getString(R.string.black);
                }

                //Rate
                String formattedRate = "";
                if (rate != null) {
                    // "4.5:12" gives 4.5 followed by the votes string filled with 12; without a
                    // colon only the average is shown.
                    String[] sr = rate.split(":");
                    if (sr.length > 0) formattedRate = sr[0];
                    if (sr.length > 1)
                        formattedRate += " (" + mContext.getString(R.string.votes, sr[1]) + ")";

                }

                // A date string containing N marks a new theme, otherwise updated; the shown time
                // comes from dateMillis, not from that string.
                String message = (sDate.contains("N") ? mContext.getString(R.string.new_theme) : mContext.getString(R.string.updated)) + "\n" + sdf.format(new Date(dateMillis)) +
                        "\n\n" + mContext.getString(R.string.wallpaper) + ": " + wallpText + "\n" +
                        mContext.getString(R.string.rank_value) + ": " + formattedRate + "\n" +
                        mContext.getString(R.string.total_downloads) + ": " + dTotal + "\n" +
                        mContext.getString(R.string.today_downloads) + ": " + dToday;

                if (cat != null) {

                    String cats = "";

                    // At most three category ids are shown, so "2,5,7,9" lists 2, 5 and 7. Each id
                    // must parse as an int or the whole dialog becomes a toast, and "3," also
                    // fails on scats[1].
                    if(cat.contains(",")) {
                        String[] scats = cat.split(",");
                        cats = Utility.getCatTitle(mContext, Integer.parseInt(scats[0])) + ", " + Utility.getCatTitle(mContext, Integer.parseInt(scats[1]));
                        if (scats.length > 2)
                            cats += ", " + Utility.getCatTitle(mContext, Integer.parseInt(scats[2]));
                    }
                    else
                        cats = Utility.getCatTitle(mContext, Integer.parseInt(cat));

                    message += "\n" + mContext.getString(R.string.categories) + ": " + cats;
                }

                showOkAlertDialog(message);

            } catch (Exception e) {
                // The user sees the exception text instead of the dialog.
                Toast.makeText(mContext, e.toString(), Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        }
    }

    private void showOkAlertDialog(String body) {

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        builder.setTitle(themeTitle);
        builder.setMessage(body);
        builder.setCancelable(true);

        // OK has no work of its own; the dialog just closes.
        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                }
        );

        builder.setNegativeButton(R.string.install_manual,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        new DownloadTheme(mContext, themeTitle, false);
                    }
                }
        );

        builder.setNeutralButton(R.string.rate,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // RateDialog needs a dotted title and gets the raw rate string, which it
                        // parses as average:votes.
                        new RateDialog(mContext, themeTitle, rate);
                    }
                }
        );

        AlertDialog alertDialog = builder.create();
        alertDialog.show();

    }
}
