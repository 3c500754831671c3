/*
 * Static helpers for a theme app. They copy files and streams, find or reset the download folder
 * stored under the preference key "downloadPath", and post Runnables to App.applicationHandler.
 * They also save a file into the public Downloads area on a worker thread, register a push token
 * with a server, and share theme files or links through chooser intents. getDownloadPath and
 * resetPath build the same default folder, and shareFile reads getDownloadPath; when the theme
 * file is absent, shareFile starts a DownloaderAsync instead. sendRegistrationToServer combines
 * getID, getVersionInfo and runOnUIThread, and getScreenHeight caches its first measurement in a
 * static field.
 */
package es.renlavik.telegram.themes;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import es.renlavik.telegram.themes.firebase.FirebaseController;
import es.renlavik.telegram.themes.tasks.DownloaderAsync;
import es.renlavik.telegram.themes.util.Security;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.channels.FileChannel;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Utility {

	public static final String TAG = "Utility";
	private static final String EMAIL_PATTERN =
			"^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@" +
					"[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";


	/**
	 * Zero means not measured yet; getScreenHeight fills it on first use and returns the cached
	 * value afterwards.
	 */
	private static int screenHeight;
	private static int screenWidth;
	/**
	 * Relative folder, appended either to the external storage root or to the app-specific
	 * external files directory, depending on the API level.
	 */
	public static final String downloadPath_TG_THEMES = "Telegram/Themes/";

	/**
	 * Removes pending posts of this exact Runnable instance; it does nothing when the handler is
	 * not set yet.
	 */
	public static void cancelRunOnUIThread(Runnable runnable) {
		if (App.applicationHandler == null) {
			return;
		}
		App.applicationHandler.removeCallbacks(runnable);
	}
	
	/**
	 * Streams are closed in nested finally blocks, so the input is closed even if opening or
	 * writing the output fails; the loop ends when read returns 0 or -1.
	 */
	public static void copy(File src, File dst) throws IOException {
	    InputStream in = new FileInputStream(src);
	    try {
	        OutputStream out = new FileOutputStream(dst);
	        try {
	            // Transfer bytes from in to out
	            byte[] buf = new byte[1024];
	            int len;
	            while ((len = in.read(buf)) > 0) {
	                out.write(buf, 0, len);
	            }
	        } finally {
	            out.close();
	        }
	    } finally {
	        in.close();
	    }
	}

	public static boolean copyFile(File src, File dst) throws IOException {
        // Copying a file onto itself would truncate it when the output stream opens, so this case
        // returns true without touching the file.
        if(src.equals(dst)){
            return true;
        }

        if(!dst.exists()){
            dst.createNewFile();
        }

        try (FileInputStream inStream = new FileInputStream(src);
                FileOutputStream outStream = new FileOutputStream(dst)) {
            // The whole source size is requested in one transferFrom call at position 0; any
            // exception here is reported as false rather than thrown.
            outStream.getChannel().transferFrom(inStream.getChannel(), 0,
                    inStream.getChannel().size());
        } catch (Exception e) {
            return false;
        }


        return true;
	}

	/**
	 * Opens the output stream, which the stream-to-stream overload closes; the caller keeps
	 * ownership of src.
	 */
	public static boolean copyFile(InputStream src, File dst) throws IOException {
		return copyFile(src, new FileOutputStream(dst));
	}

	/**
	 * Closes _out, also on an error, but never _in, so the caller owns the input. Stops when read
	 * returns 0 or -1. Thread.yield after each 4 KB read lets other threads run during long copies.
	 */
	public static boolean copyFile(InputStream _in, OutputStream _out)
			throws IOException {

		byte[] iobuf = new byte[1024 * 4];
		int bytes_read;
		try {
			while ((bytes_read = _in.read(iobuf)) > 0) {
				Thread.yield();
				_out.write(iobuf, 0, bytes_read);
			}
		} finally {
			_out.close();
		}
		return true;
	}
	public static int dpToPx(int dp) {
		// Truncates toward zero, so 10 dp at density 2.75 gives 27 px.
		return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
	}
	/**
	 * Maps a category number to its display title: 1 to 24 and 50 to 53 are the listed cases, and
	 * every other value, including 0, gives the Themes string.
	 */
	public static String getCatTitle(Context context, int cat) {
		String item = "";
		Resources res = context.getResources();
		switch (cat) {
			case 1:
				item = res.getString(R.string.Ame);
				break;
			case 2:
				item = res.getString(R.string.Blue);
				break;
			case 3:
				item = res.getString(R.string.Christmas);
				break;
			case 4:
				item = res.getString(R.string.City);
				break;
			case 5:
				item = res.getString(R.string.Fairev2);
				break;
			case 6:
				item = res.getString(R.string.Iron);
				break;
			case 7:
				item = res.getString(R.string.Magnet);
				break;
			case 8:
				item = res.getString(R.string.Matrix);
				break;
			case 9:
				item = res.getString(R.string.Nightv2);
				break;
			case 10:
				item = res.getString(R.string.Pulse);
				break;
			case 11:
				item = res.getString(R.string.Rafa);
				break;
			case 12:
				item = res.getString(R.string.Tar);
				break;
			case 13:
				item = res.getString(R.string.Newyear);
				break;
			case 14:
				// The only case that uses a literal instead of a string resource, so it is not
				// localized.
				item = "Halloween";
				break;
			case 15:
				item = res.getString(R.string.Space);
				break;
			case 16:
				item = res.getString(R.string.Binary);
				break;
			case 17:
				item = res.getString(R.string.Ystrada);
				break;
			case 18:
				item = res.getString(R.string.Bitc);
				break;
			case 19:
				item = res.getString(R.string.Silver);
				break;
			case 20:
				item = res.getString(R.string.Future);
				break;
			case 21:
				item = res.getString(R.string.Esencial);
				break;
			case 22:
				item = res.getString(R.string.Witchav2);
				break;
			case 23:
				item = res.getString(R.string.Mobius);
				break;
			case 24:
				item = res.getString(R.string.Avitircat);
				break;
			case 50:
				item = res.getString(R.string.Minimal);
				// Recases to an initial capital and lower case elsewhere, so "MINIMAL" becomes
				// "Minimal"; case 51 does the same.
				item = item.toLowerCase();
				item = item.substring(0, 1).toUpperCase() + item.substring(1);
				break;
			case 51:
				item = res.getString(R.string.Nighttime);
				item = item.toLowerCase();
				item = item.substring(0, 1).toUpperCase() + item.substring(1);
				break;
			case 52:
				item = res.getString(R.string.Newest);
				break;
			case 53:
				item = res.getString(R.string.Latest);
				break;
			default:
				item = res.getString(R.string.Themes);
				break;
		}
		return item;
	}

	/**
	 * Parses the first signing certificate as X.509 and returns its subject DN, "/", then its
	 * issuer DN; a parse failure returns "".
	 */
	public static String getCertificateDetails(Context context){
		final PackageManager pm = context.getPackageManager();
		final String packageName = context.getPackageName();
		int flags = PackageManager.GET_SIGNATURES;
		PackageInfo packageInfo = null;

		try {
			packageInfo = pm.getPackageInfo(packageName, flags);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		byte[] cert = packageInfo.signatures[0].toByteArray();
		InputStream input = new ByteArrayInputStream(cert);
		CertificateFactory cf = null;
		try {
			cf = CertificateFactory.getInstance("X509");
			X509Certificate c = (X509Certificate) cf.generateCertificate(input);
			return c.getSubjectDN() + "/" + c.getIssuerDN();
		} catch (CertificateException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * The default is Telegram/Themes/ under the external storage root, or under the app-specific
	 * external files directory from API R on, and it is created if missing. A stored
	 * "downloadPath" wins only when it is an existing, writable directory; otherwise, or on any
	 * exception, the default is returned.
	 */
	public static String getDownloadPath(Context context) {
		//Download path
		String extStorage = Environment.getExternalStorageDirectory().getPath();
		File downloadFolder = new File(extStorage, downloadPath_TG_THEMES);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			downloadFolder = new File(context.getExternalFilesDir(null), downloadPath_TG_THEMES);
		}

		if (!downloadFolder.exists()) {
			downloadFolder.mkdirs();
		}

		String zipFolder = downloadFolder.getAbsolutePath();
		try {
			String prefPath = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
					.getString("downloadPath", downloadFolder.getAbsolutePath());
			File f = new File(prefPath);
			if(f.exists() && f.isDirectory() && f.canWrite()){
				return f.getAbsolutePath();
			}
		} catch (Exception ignored) {
		}

		return zipFolder;
	}

	public static String getID(Context context) {
		// Also serves as the device key in sendRegistrationToServer, both as the "deviceID" field
		// and as the Firestore document id.
		String deviceID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return deviceID;
	}

	public static int getScreenHeight(Context context) {
		// Only the first call measures the display; later calls return that cached height even if
		// the orientation has changed since.
		if (screenHeight == 0) {
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			screenHeight = size.y;
		}
		return screenHeight;
	}


	public static String getVersionInfo(Context context) {
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			String appName = pInfo.versionName;
			int versionCode = pInfo.versionCode;
			// Formats versionName, "-", versionCode, e.g. "2.1-35"; "" when the package lookup
			// fails.
			return appName + "-" + versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Grants read access on the Uri to every package with a home-screen activity, so a launcher
	 * hosting a widget can open it.
	 */
	public static void grantUriAccessToWidget(Context context, Uri intentData) {
		// all activities that handle the home intent
		Intent mainIntent = new Intent(Intent.ACTION_MAIN);
		mainIntent.addCategory(Intent.CATEGORY_HOME);

		PackageManager pkg = context.getPackageManager();
		List<ResolveInfo> list = pkg.queryIntentActivities(mainIntent,PackageManager.MATCH_DEFAULT_ONLY);

	    // grant read access to the Uri to each of them
	    for (ResolveInfo resolveInfo : list) {
	        context.grantUriPermission(resolveInfo.activityInfo.packageName ,
	        		intentData, Intent.FLAG_GRANT_READ_URI_PERMISSION);
	    }
	}

	/**
	 * Rebuilds the same default folder as getDownloadPath and overwrites the stored path only when
	 * it does not contain the default as a substring. A subfolder such as
	 * ".../Telegram/Themes/custom" is kept, while "/sdcard/Other" is replaced.
	 */
	public static void resetPath(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String extStorage = Environment.getExternalStorageDirectory().getPath();
		File downloadFolder = new File(extStorage, downloadPath_TG_THEMES);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			downloadFolder = new File(context.getExternalFilesDir(null), downloadPath_TG_THEMES);
		}

		String p = prefs.getString("downloadPath", downloadFolder.getAbsolutePath());
		if(!p.contains(downloadFolder.getAbsolutePath())){
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("downloadPath", downloadFolder.getAbsolutePath());
			editor.apply();

		}
	}

	public static void runOnUIThread(Runnable runnable) {
		runOnUIThread(runnable, 0);
	}

	/**
	 * A delay of 0 posts at once, any other value is passed to postDelayed in milliseconds, and
	 * without a handler the Runnable is silently dropped.
	 */
	public static void runOnUIThread(Runnable runnable, long delay) {
		if (App.applicationHandler == null) {
			return;
		}
		if (delay == 0) {
			App.applicationHandler.post(runnable);
		} else {
			App.applicationHandler.postDelayed(runnable, delay);
		}
	}

	/**
	 * Returns at once for a null name or context, or a missing source file. Otherwise the copy
	 * runs on a new thread, and the delegate is called on that thread and only on success.
	 */
	public static void saveFile(final String fileName, final Context context, final String name, final String mimeType, SaveFileDelegate delegate) {
		if (fileName == null || context == null) {
			return;
		}
		File file = null;
		if (!TextUtils.isEmpty(fileName)) {
			file = new File(fileName);
			if (!file.exists()) {
				file = null;
			}
		}
		if (file == null) {
			return;
		}
		// Single-element arrays let the lambda change these flags, because captured locals must be
		// effectively final.
		final boolean isCancelled[] = new boolean[]{false};

		final File sourceFile = file;

		final boolean[] finalSuccess = {true};

		if (sourceFile.exists()) {


			new Thread(() -> {
				String finalPath = "";
				Uri uri = null;

				try {
					// From API Q on, a row is inserted into MediaStore Downloads under the
					// relative path "Download/" with the given display name and a MIME type
					// guessed from the source extension; the resolver's output stream is closed by
					// copyFile.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
						ContentValues values = new ContentValues();

						String extension = MimeTypeMap.getFileExtensionFromUrl(sourceFile.getAbsolutePath());
						String type = null;
						if (extension != null) {
							type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
						}

						File folder = new File(Environment.DIRECTORY_DOWNLOADS, "");

						values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder + File.separator);
						values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
						values.put(MediaStore.MediaColumns.MIME_TYPE, type);
						uri = context.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
						if (uri != null) {
							try (FileInputStream src = new FileInputStream(sourceFile)) {
								copyFile(src, context.getContentResolver().openOutputStream(uri));
							}
						} else {
							// A null insert result marks failure, but finalPath is still built and
							// the delegate is skipped.
							finalSuccess[0] = false;
						}
						finalPath = new File(Environment.getExternalStorageDirectory().getPath(), folder.getAbsolutePath() + "/" + name).getAbsolutePath();
					} else {
						// Below Q the file is written straight into the public Downloads
						// directory.
						File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
						File targetDir = new File(folder, "");
						targetDir.mkdirs();

						File targetFile = new File(targetDir, name);
						// On a name clash this tries name(1) through name(10) before the last dot,
						// so "blue.attheme" becomes "blue(1).attheme". If all ten exist, the loop
						// ends on the (10) name, which is then overwritten.
						if (targetFile.exists()) {
							int idx = name.lastIndexOf('.');
							for (int a = 0; a < 10; a++) {
								String newName;
								if (idx != -1) {
									newName = name.substring(0, idx) + "(" + (a + 1) + ")" + name.substring(idx);
								} else {
									newName = name + "(" + (a + 1) + ")";
								}
								targetFile = new File(targetDir, newName);
								if (!targetFile.exists()) {
									break;
								}
							}
						}

						finalPath = targetFile.getAbsolutePath();

						if (!targetFile.exists()) {
							targetFile.createNewFile();
						}
						long lastProgressUpdateTime = System.currentTimeMillis();

						// Copies in 4 KB chunks so the cancel flag is checked between chunks.
						try (FileInputStream in = new FileInputStream(sourceFile); FileChannel inChannel = in.getChannel(); FileChannel outChannel = new FileOutputStream(targetFile).getChannel()) {
							long offset = 0;
							long size = inChannel.size();
							long maxCount = 1024 * 4;
							while (offset < size) {
								if (isCancelled[0]) {
									break;
								}
								// Takes the smaller of 4096 and the bytes left; a 10000-byte file
								// goes as 4096, 4096 and then 1808.
								long count = offset + maxCount < size ? maxCount : size - offset;
								outChannel.transferFrom(inChannel, offset, count);
								offset += count;
							}
						} catch (Exception e) {
							finalSuccess[0] = false;
						}
						// A cancelled copy leaves a partial file, which is deleted and counted as
						// a failure.
						if (isCancelled[0]) {
							targetFile.delete();
							finalSuccess[0] = false;
						}
						if(finalSuccess[0]){
							// Registers the finished file with DownloadManager so it shows in the
							// system downloads list, with a notification.
							DownloadManager dm = (DownloadManager) App.applicationContext.getSystemService(Context.DOWNLOAD_SERVICE);
							dm.addCompletedDownload(targetFile.getName(), targetFile.getName(), false, mimeType, targetFile.getAbsolutePath(), targetFile.length(), true);
						}
					}
				} catch (Exception e) {
					finalSuccess[0] = false;
				}

				// Delegate exceptions are swallowed so they cannot escape the worker thread; below
				// Q the uri passed is null.
				try {
					if(finalSuccess[0] && delegate !=null) {
						delegate.onFileSaved(finalPath, uri);
					}
				} catch (Exception ignored) {
				}

			}).start();
		}
	}

	/**
	 * Sends deviceID, token, version, model and a hash to the register URL. The hash is the
	 * hashCode of the first signature, or "-1" when it cannot be read. When SEND_TOKEN_TO_FIREBASE
	 * is set, the same data minus deviceID is also stored by FirebaseController under the device
	 * id.
	 */
	public static void sendRegistrationToServer(final Context context, final String token) {
		RequestParams params = new RequestParams();
		params.put("deviceID", Utility.getID(context));
		params.put("token", token);
		params.put("version", Utility.getVersionInfo(context));
		params.put("model", (Build.BRAND + " " + Build.MODEL + " " + Build.VERSION.RELEASE));
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			params.put("hash", packageInfo.signatures[0].hashCode());
		} catch (PackageManager.NameNotFoundException | NullPointerException e) {
			params.put("hash", "-1");
			e.printStackTrace();
		}
		if (FirebaseController.SEND_TOKEN_TO_FIREBASE) {
			Map<String, Object> user_data = new HashMap<>();
			user_data.put("token", token);
			user_data.put("version", Utility.getVersionInfo(context));
			user_data.put("model", (Build.BRAND + " " + Build.MODEL + " " + Build.VERSION.RELEASE));
			try {
				PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
				user_data.put("hash", packageInfo.signatures[0].hashCode());
			} catch (PackageManager.NameNotFoundException | NullPointerException e) {
				user_data.put("hash", "-1");
				e.printStackTrace();
			}
			FirebaseController.getInstance().setFirestoreUsersData(getID(context),user_data );
		}
		try {
			final AsyncHttpClient client = new AsyncHttpClient();
			// The post is issued from the UI thread, whose Looper the asynchronous response
			// handler needs; if App.applicationHandler is null, nothing is sent.
			Utility.runOnUIThread(new Runnable() {
				@Override
				public void run() {
					client.post(context, Security.getRegisterUrl(), params, new AsyncHttpResponseHandler() {

						@Override
						public boolean getUseSynchronousMode() {
							return false;
						}
						@Override
						public void onSuccess(int statusCode, Header[] headers, byte[] response) {
							try {
								// Expects a JSON body with string fields "message", "error" and
								// "success".
								String jsonString = new String(response, "UTF-8");
								try {
									JSONObject jObj = new JSONObject(jsonString);
									String resp = jObj.getString("message");
									boolean error = Boolean.parseBoolean(jObj.getString("error"));
									// The token is stored locally only when error parses as false
									// and success is a positive integer, e.g.
									// {"error":"false","success":"1"}.
									if (!error && Integer.parseInt(jObj.getString("success")) > 0) {
										SharedPreferences preferences =  PreferenceManager.getDefaultSharedPreferences(context);
										preferences.edit().putString("token", token).apply();
									}
								} catch (JSONException e) {
									// JSON error
									e.printStackTrace();
								}
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {

						}
					});
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Looks for theme_name plus ".attheme" in the download folder and shares it, or, when absent,
	 * starts a DownloaderAsync for that name under Globals.SERVER plus "themes/". The FilePref
	 * preference defaults to true.
	 */
	public static void shareFile(Context context, String theme_name, boolean isNight) {
		if (context instanceof Activity) {
			String className = ((Activity) context).getClass().getSimpleName();
		}
		
		boolean renameFile = PreferenceManager.getDefaultSharedPreferences(context
				.getApplicationContext()).getBoolean(context.getString(R.string.FilePref), true);


		String filePath = getDownloadPath(context);
		File file = new File(filePath, theme_name + ".attheme");
		if (file.exists()) {
			if(renameFile) {
				try {
					// Splits on dots, keeps the second and third parts, so "night.blue.attheme"
					// becomes "blue.attheme"; a theme name without a dot gives two parts, arr[2]
					// throws and the original file is kept.
					String arr[] = file.getName().split("\\.");
					String name = arr[1] + ((renameFile) ? "" : "." + arr[0]) + "." + arr[2];
					File f2 = new File(getDownloadPath(context), name);
					copy(file, f2);
					// The original is deleted only after the copy exists, and the shared file
					// switches to the copy only if that delete succeeds.
					if(f2.exists() && file.delete()){
						file = f2;
					}
				} catch (Exception ignored) {
				}
			}


			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("*/attheme");
			Uri intentData;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				try {
					// From API N on, a content Uri from this FileProvider authority is used; if
					// the provider throws, a file Uri is used instead.
					intentData = FileProvider.getUriForFile(context, "es.renlavik.telegram.themes.provider", file);
					// Outside night mode the send intent is replaced by the launch intent of a
					// fixed package, when that package is installed. context must then be an
					// Activity, since the result is set on it.
					String pkg = "org.telegram.plus";
					// Outside night mode, when a fixed package is installed, its launch intent
					// replaces the send intent and is set as the Activity result, so context must
					// then be an Activity.
					if(!isNight && context.getPackageManager().getLaunchIntentForPackage(pkg) != null){
						shareIntent = context.getPackageManager().getLaunchIntentForPackage(pkg);
						shareIntent.setData(intentData);
						((Activity)context).setResult(Activity.RESULT_OK, shareIntent);
						shareIntent.putExtra("themePath", file.getAbsolutePath());
					}
					shareIntent.putExtra(Intent.EXTRA_STREAM, intentData);
					// setFlags replaces any flags already on the intent, leaving only the read
					// grant.
					shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

				} catch (Exception e){
					intentData = Uri.fromFile(file);
					shareIntent.putExtra(Intent.EXTRA_STREAM, intentData);
				}
			} else {
				intentData = Uri.fromFile(file);
				shareIntent.putExtra(Intent.EXTRA_STREAM, intentData);
			}


			// The chooser title is the file name without its extension.
			String caption = file.getName().replace(".attheme", "");
			context.startActivity(Intent.createChooser(shareIntent, caption));
		} else {
			DownloaderAsync downloadTask = new DownloaderAsync(context, file.getName(), true, 0);
			downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Globals.SERVER + "themes/" + file.getName());
		}		
	}

	public static void shareLink(Context context, String theme_name) {
			
			// Only spaces are encoded, so "Dark Blue" becomes "Dark%20Blue"; other reserved
			// characters pass through unchanged.
			String mylink = "https://plusmessenger.org/attheme/" + theme_name.replace(" ", "%20");
			
			 Intent shareIntent = new Intent(Intent.ACTION_SEND);
			 shareIntent.setType("text/plain");
			 shareIntent.putExtra(Intent.EXTRA_TEXT, mylink);
			 // Dots in the name become spaces in the chooser title.
			 String caption = theme_name.replace('.', ' ');
			 context.startActivity(Intent.createChooser(shareIntent, caption));    
	   }


	/**
	 * Called from saveFile's worker thread, not the UI thread, with the computed path and the
	 * MediaStore Uri, which is null below API Q.
	 */
	public interface SaveFileDelegate{
		void onFileSaved(String filePath, Uri uri);
	}
}
