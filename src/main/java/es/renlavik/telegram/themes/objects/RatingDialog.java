/*
 * Shows a rating dialog for one theme, pre-filled from the user's stored rating and a server
 * summary. On OK it stores the rounded choice in the default preferences and, when the choice
 * differs from the stored value, posts it in the background with RatingSubmitTask. Construction
 * alone shows the dialog. The bar listener and the OK handler share the static pendingRating, so
 * the value saved is whatever the bar last reported. Confirmation goes to a snackbar on
 * MainActivity or DetailsActivity, and otherwise to a toast.
 */
package es.renlavik.telegram.themes.objects;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import es.renlavik.telegram.themes.R;
import es.renlavik.telegram.themes.ThemeConfig2;
import es.renlavik.telegram.themes.ThemeUtils;
import es.renlavik.telegram.themes.activities.DetailsActivity;
import es.renlavik.telegram.themes.activities.MainActivity;
import es.renlavik.telegram.themes.util.Security;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class RatingDialog {

    private Context context;
    private String themeName;
    private String title;
    private String ratingSummary;

    /**
     * Opens the dialog at once. themeName also forms the preference key themeName + ".rate", which
     * is read here and written by saveRating.
     */
    public RatingDialog(Context context, String themeName, String ratingSummary) {
        this.context = context;
        this.themeName = themeName;
        // The title is the second dot segment, e.g. "a.b.c" gives "b". The name must contain a
        // dot.
        this.title = themeName.split("\\.")[1];
        this.ratingSummary = ratingSummary;

        showRatingDialog();
    }

    /**
     * Static, so it is shared by every RatingDialog instance; each new dialog resets it to the
     * stored rating, and each bar change overwrites it.
     */
    private static float pendingRating;

    /**
     * Ignores values outside 0..5. The rounded rating is written synchronously with commit before
     * the comparison, so the preference is updated even when nothing is sent.
     */
    private static void saveRating(Context context, String themeName, float rating) {

        if(rating < 0 || rating > 5) {
            return;
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String ratingName = themeName + ".rate";

        int ratingValue = preferences.getInt(ratingName, 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(ratingName, Math.round(rating));
        editor.commit();
        // A new value equal to the previous one skips the network call; for example, stored 4 and
        // new 4.0 returns here, while stored 3 and new 4.0 goes on to submit "4".
        if(ratingValue == rating) {
            return;
        }

        String androidId = ThemeUtils.getAndroidId(context);

        // The task receives the preference key (theme name + ".rate") and the rounded value as
        // text.
        new RatingSubmitTask(androidId).execute(ratingName, Math.round(rating) + "");
    }

    private void showRatingDialog() {
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.rating_dialog);
        dialog.setCancelable(true);
        // The back button cancels the dialog; touches outside it do not.
        dialog.setCanceledOnTouchOutside(false);

        TextView titleView = dialog.findViewById(R.id.rating_dialog_title);
        titleView.setText(title);

        // Hides the window's default title when one exists, since the custom title view already
        // shows the name.
        TextView ratingTitleView = dialog.findViewById(android.R.id.title);
        if(ratingTitleView != null) {
            ratingTitleView.setVisibility(View.GONE);
        }


        final RatingBar ratingBar = dialog.findViewById(R.id.rating_dialog_bar);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

        final TextView ratingText = dialog.findViewById(R.id.rating_dialog_text);
        TextView averageView = dialog.findViewById(R.id.rating_dialog_count);

        // Summary is either "rate" or "rate:votes"
        String rate = ratingSummary;
        String votes = "";

        // For example, "4.25:12" gives rate "4.25" and votes "12"; a summary without a colon is
        // used whole as the rate.
        if (ratingSummary != null && ratingSummary.contains(":")) {
            rate = ratingSummary.substring(0, ratingSummary.indexOf(":"));
            votes = ratingSummary.substring(ratingSummary.indexOf(":") + 1, ratingSummary.length());
        }

        // 0 when the user has never rated this theme.
        int rating = preferences.getInt(themeName + ".rate", 0);

        ratingText.setText(rating + "");

        // With no server summary, the user's own rating stands in as the average; a non-numeric
        // rate throws NumberFormatException out of the constructor.
        float average = rate == null || rate.equals("") ? rating : Float.parseFloat(rate);

        // Rounds to two decimals: 3.456 becomes 345.6, rounds to 346, and divides back to 3.46.
        String averageText = ((float) Math.round(average * 100) / 100) + "";

        // A vote count, when present, goes on a second line in parentheses.
        if(votes.equals("")) {
            averageView.setText(averageText);
        } else {
            averageView.setText(averageText + "\n(" + votes + ")");
        }

        // Resetting here keeps a value left by an earlier dialog from being saved if the user
        // presses OK without touching the bar.
        pendingRating = rating;
        ratingBar.setRating(Math.round(pendingRating));
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                pendingRating = rating;
                ratingText.setText(rating + "");
            }
        });

        Button ok = dialog.findViewById(R.id.rating_dialog_button);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves before dismissing; the message shows the same rounded value that was
                // stored.
                saveRating(context, themeName, pendingRating);
                dialog.dismiss();
                String message = title + ": " + (Math.round(pendingRating));

                if(context instanceof MainActivity) {
                    ((MainActivity)context).showSnackMsg(((MainActivity)context).getPagerPosition(), message);
                } else if(context instanceof DetailsActivity) {
                    ((DetailsActivity)context).showSnackbar(message);
                } else {
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                }
            }
        });

        dialog.show();

        Resources resources = dialog.getContext().getResources();
        // The divider is looked up by name at run time and recoloured only when a view is actually
        // found.
        int dividerId = resources.getIdentifier("android:id/titleDivider", null, null);
        View divider = dialog.findViewById(dividerId);
        if(divider != null) {
            divider.setBackgroundColor(Color.WHITE);
        }

    }

    /**
     * Posts one rating: params[0] is the preference key ending in ".rate", and params[1] is the
     * rating text. It builds JSON with T (key), ID (user id when non-null) and R (rating), then
     * sends it as the single form field "json" to ThemeConfig2.baseDir plus the path from
     * Security.getRatingUrl(). Every failure is printed and swallowed, and nothing is reported
     * back to the UI.
     */
    public static class RatingSubmitTask extends AsyncTask<String, Integer, Void> {

        String userId;

        RatingSubmitTask (String userId) {
            super();

            this.userId = userId;
        }

        @Override
        protected Void doInBackground(String... params) {
            try {
                JSONObject jsonObject = new JSONObject();

                jsonObject.put("T", params[0]);
                if(this.userId != null) {
                    jsonObject.put("ID", this.userId);
                }
                jsonObject.put("R", params[1]);

                HttpClient httpClient = new DefaultHttpClient();

                String url = ThemeConfig2.baseDir + Security.getRatingUrl();

                try {
                    HttpPost httpPost = new HttpPost(url);

                    List<NameValuePair> pairs = new ArrayList<>(3);

                    pairs.add(new BasicNameValuePair("json", jsonObject.toString()));

                    // Strips the ".rate" suffix from the key, so "a.b.rate" yields "a.b" for the
                    // Referer header; a key without a dot throws and is caught below.
                    String theme = params[0].substring(0, params[0].lastIndexOf('.'));
                    if(this.userId != null) {
                        httpPost.addHeader("Referer", theme + ":" + this.userId);
                    }

                    httpPost.setEntity(new UrlEncodedFormEntity(pairs));
                    InputStream is = null;
                    // The response stream is opened only to be closed; the body is never read.
                    HttpResponse httpResponse = httpClient.execute(httpPost);
                    if(httpResponse != null) {
                        HttpEntity entity = httpResponse.getEntity();
                        is = entity.getContent();
                    }

                    if(is != null) {
                        is.close();
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void s) {
        }
    }
}
