/*
 * Shows a star-rating dialog for one theme and records the user's choice. The constructor splits
 * the theme key, then builds and shows the dialog at once. The rating bar listener keeps the
 * picked value in a static field, and the cancel button passes it to sendRating. sendRating stores
 * the rounded stars in default shared preferences under the key plus ".rate". Only when that
 * number changes does it post it through PostRating on the thread pool, log an analytics event and
 * write it to Firestore.
 */
package es.renlavik.telegram.themes.objects;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import es.renlavik.telegram.themes.Globals;
import es.renlavik.telegram.themes.R;
import es.renlavik.telegram.themes.Utility;
import es.renlavik.telegram.themes.activities.DetailsActivity;
import es.renlavik.telegram.themes.activities.MainActivity;
import es.renlavik.telegram.themes.firebase.FirebaseController;
import es.renlavik.telegram.themes.util.Security;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class RateDialog {

	/**
	 * Static, so every RateDialog shares it: it starts at the stored local rating, the bar
	 * listener overwrites it and the cancel handler sends it.
	 */
	private static float ratingValue;
	private static final String TAG = "RateDialog";
	private Context mContext;
	private String title, rating, fullName;

	public RateDialog(Context ctx, String fullName, String rating) {
		super();
		this.mContext = ctx;
		this.fullName = fullName;
		// fullName must contain a dot, and the part after the first dot becomes the shown title:
		// "user.dark" gives "dark", while a name with no dot makes sp[1] throw.
		String[] sp = fullName.split("\\.");
		this.title = sp[1];
		this.rating = rating;
		// The dialog is built and shown from the constructor, so creating the object is all a
		// caller needs.
		showDialog();
	}

	private static void sendRating(Context ctx, final String title, float value) {

		// Out-of-range values are dropped before anything is stored.
		if (value < 0 || value > 5)
			return;

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);

		String theme_title = title + ".rate";

		// Read before the write below so a change can be detected; 0 also stands for never rated.
		int old = sp.getInt(theme_title, 0);

		SharedPreferences.Editor editor = sp.edit();
		editor.putInt(theme_title, Math.round(value));
		editor.commit();

		// The remote steps run only when the rounded stars differ from the stored ones: stored 3
		// and picked 4.6 rounds to 5 and is sent, picking 3.0 again sends nothing, and a first
		// rating of 0 is never sent.
		if (old != Math.round(value)) {

			String id = Utility.getID(ctx);
			new PostRating(id).executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, theme_title,
					"" + Math.round(value));

			Bundle params = new Bundle();
			params.putString("id", id);
			params.putString("name", theme_title);
			// Unlike the server and Firestore, analytics receives the unrounded value.
			params.putString("rate", String.valueOf(value));

			// Obtain the FirebaseAnalytics instance.
			FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(ctx);
			mFirebaseAnalytics.logEvent("Rate", params);

			Map<String, Object> setting = new HashMap<>();
			setting.put("rate", Math.round(value));
			FirebaseController.getInstance().setFirestoreThemesRatingData(title, id, setting);

		}

	}

	private void showDialog() {

		final Dialog rankDialog = new Dialog(mContext);
		rankDialog.setContentView(R.layout.rating_dialog_details);
		rankDialog.setCancelable(true);
		// Back still closes the dialog, but only the cancel button calls sendRating, so backing
		// out leaves the rating unsent.
		rankDialog.setCanceledOnTouchOutside(false);

		final TextView title_text = rankDialog.findViewById(R.id.alertTitle);
		title_text.setText(title);
		TextView title_background = rankDialog.findViewById(android.R.id.title);
		// Hides the platform title view when the window has one, leaving alertTitle as the only
		// title.
		if (title_background != null)
			title_background.setVisibility(View.GONE);

		final RatingBar ratingBar = rankDialog.findViewById(R.id.ratingBar);

		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());

		final TextView textView = rankDialog.findViewById(R.id.textView);
		final TextView textViewRating = rankDialog.findViewById(R.id.textViewRating);

		// rating is either "average" or "average:votes"
		String rate = rating;
		String votes = "";
		// "4.256:17" splits into rate "4.256" and votes "17"; without a colon the whole string is
		// the average.
		if (rating != null && rating.contains(":")) {
			rate = rating.substring(0, rating.indexOf(":"));
			votes = rating.substring(rating.indexOf(":") + 1, rating.length());
		}
		// Same key that sendRating writes, since the cancel handler passes fullName to it.
		int local = sp.getInt(fullName + ".rate", 0);
		textView.setText(local + "");

		float value = 0;
		if (rate != null && !rate.equals("")) {
			// Throws NumberFormatException if the average part is not a number.
			value = Float.parseFloat(rate);
		}
		else
			value = local;

		// Keeps two decimals: 4.256 becomes 425.6, rounds to 426, then 4.26.
		value = Math.round(value * 100) / (float) 100;

		String txt = value + "";

		if (votes.equals("")) {
			textViewRating.setText(txt);
		} else {
			txt += "\n(" + votes + ")";
			textViewRating.setText(txt);
		}

		ratingValue = local;
		// The bar starts at the user's own stored stars, not at the average.
		ratingBar.setRating(Math.round(ratingValue));

		ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating,
					boolean fromUser) {

				ratingValue = rating;

				textView.setText(rating + "");
			}
		});

		Button cancel = rankDialog.findViewById(R.id.cancel);

		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// This button is the one that submits: it sends the current value, closes the
				// dialog, then reports the title and rounded stars.
				sendRating(mContext, fullName, ratingValue);

				rankDialog.dismiss();

				String msg_info = title+": "+Math.round(ratingValue);

				// Uses the host activity's snackbar when it is one of the two known activities,
				// otherwise a toast.
				if (mContext instanceof MainActivity) {
					((MainActivity) mContext)
							.showSnackMsg(((MainActivity) mContext)
									.getPagerPosition(), msg_info);
				} else if (mContext instanceof DetailsActivity) {
					((DetailsActivity) mContext).showSnackbar(msg_info);
				}
				else
					Toast.makeText(mContext, msg_info, Toast.LENGTH_SHORT).show();

			}
		});

		rankDialog.show();

		// Looked up by name at runtime; the null check covers windows that have no such divider.
		int dividerId = rankDialog.getContext()
				.getResources()
				.getIdentifier("android:id/titleDivider", null, null);

		View divider = rankDialog.findViewById(dividerId);
		if (divider != null) {
			divider.setBackgroundColor(Color.WHITE);
		}

	}

	/**
	 * Sends one rating to the server off the main thread, taking the ".rate" key and the rating
	 * string as its two parameters.
	 */
	public static class PostRating extends AsyncTask<String, Integer, Void> {

		String id;

		PostRating(String id) {
			this.id = id;
		}

		protected Void doInBackground(String... params) {

			try {
				HttpClient httpclient = new DefaultHttpClient();
				JSONObject json = new JSONObject();

				// The body is a JSON object with T for the key, ID for the device id when known
				// and R for the rating, sent as the single form field json.
				json.put("T", params[0]);
				if (id != null)
					json.put("ID", id);
				json.put("R", params[1]);

				String url = Globals.SERVER + Security.getRatingUrl();

				try {

					HttpPost httppost = new HttpPost(url);

					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
							3);
					nameValuePairs.add(new BasicNameValuePair("json", json.toString()));

					// Drops the last dot segment, so "user.dark.rate" becomes "user.dark", for the
					// Referer value site:id; with no id no header is sent.
					String site = params[0].substring(0, params[0].lastIndexOf('.'));
					if (id != null)
						httppost.addHeader("Referer", site+":"+id);

					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

					// Execute HTTP Post Request

					HttpResponse response = httpclient.execute(httppost);
					// The response body is never read; its stream is only closed.
					InputStream inputStream = null;
					if (response != null) {
						HttpEntity entity = response.getEntity();
						inputStream = entity.getContent();
					}

					if (inputStream != null) inputStream.close();

				} catch (Exception e) {
					// Any failure is printed and swallowed, so the caller gets neither a result
					// nor an error.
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

		/**
		 * Nothing runs on completion.
		 */
		@Override
		protected void onPostExecute(Void result) {
		}
	}

}
