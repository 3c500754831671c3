/*
 * Downloads a theme XML file from Firebase Storage into the app's files directory, parses it into
 * themes and publishes them through Globals and the delegate. The delegate must also be a Context,
 * because it is cast to one for strings and the files directory. The constructor shows a loading
 * label, and start() begins the download. On success, parseFile reads the file and stores the load
 * time in preferences. On a failed download or a null parse result, loadError raises an error
 * counter shared by all instances and reports "STOP" once it passes four.
 */
package es.renlavik.telegram.themes.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import es.renlavik.telegram.themes.App;
import es.renlavik.telegram.themes.Globals;
import es.renlavik.telegram.themes.R;
import es.renlavik.telegram.themes.XmlParser;
import es.renlavik.telegram.themes.firebase.FirebaseController;
import es.renlavik.telegram.themes.interfaces.AsyncLoadDelegate;
import es.renlavik.telegram.themes.objects.Theme;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class FirebaseStorageTask {

    private static final String TAG = "FirebaseStorageTask";
    private AsyncLoadDelegate delegate;
    private String location;
    private String loading = "";
    private Context mContext;

    /**
     * Static, so messages and the error count carry over from one task to the next.
     */
    private static String msg;
    private static int error;

    public FirebaseStorageTask(AsyncLoadDelegate delegate, String location) {
        this.delegate = delegate;
        this.mContext = (Context) delegate;
        this.location = location;
        // The database label is chosen when the location names Themes.xml, and the app label
        // otherwise.
        loading = (location.contains("Themes.xml")) ? ((Context) delegate).getString(R.string.text_bd) : ((Context) delegate).getString(R.string.text_app);
        delegate.updateDataTv(loading);
        // Only a count above six is reset, so a count of five or six survives and the next failure
        // still reports STOP.
        if (error > 6)
            error = 0;
    }

    private File getLocalFile() {
        File storage = mContext.getFilesDir();
            if (!storage.exists())
                storage.mkdirs();

        String dirPath = storage + "/";
        // Only the part after the last slash is kept: "a/b/Themes.xml" becomes "Themes.xml", and a
        // location without a slash is used whole.
        String fileName = location.substring(location.lastIndexOf('/') + 1);
        return new File(dirPath + fileName);
    }

    private void loadError() {
        // The first four failures pass msg to the delegate, and the fifth (error 5) sends STOP. A
        // parse exception already raised the count in parseFile, so it advances by two here.
        error++;
        if (error > 4)
            delegate.asyncIncomplete("STOP", "firebase");
         else
            delegate.asyncIncomplete(msg, "firebase");

        Bundle bundle = new Bundle();
        bundle.putString("errorMsg", msg + " " + error);
        bundle.putInt("errors", error);
        FirebaseController.getInstance().sendAnalytics("FirebaseStorageTaskOnFailure", bundle);

    }

    private List<Theme> parseFile(File file) {
        // The previous load time goes into Globals.lastTime (0 if none was saved) before the
        // current time replaces it. The new time is saved even when parsing then fails.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getInstance().getApplicationContext());
        Globals.lastTime = prefs.getLong("lastTime", 0L);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putLong("lastTime", System.currentTimeMillis());
        edit.apply();

        List<Theme> themes = null;

        XmlParser xmlParser = new XmlParser();
        InputStream stream = null;
        try {
            stream = new FileInputStream(file);
            themes = xmlParser.parse(stream);
            if (themes == null) {
                msg = "entries null";
            }
        } catch (IOException | XmlPullParserException e) {
            msg = e.toString();
            error++;
            e.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return themes;
    }

    public void start()
    {
            // Resolves location against the root of the default storage bucket.
            StorageReference httpsReference = FirebaseStorage.getInstance().getReference().child(location);

            final File file = getLocalFile();

            // Play services Task listeners added without an executor run on the main thread, so
            // the delegate is called there.
            httpsReference.getFile(file).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                    List<Theme> themes = parseFile(file);

                    // Both globals get the same list, and get null when parsing failed.
                    Globals.TELEGRAM_THEMES = themes;
                    Globals.THEMES = themes;
                    if (themes != null) {
                        delegate.asyncComplete("firebase");
                        Bundle bundle = new Bundle();
                        bundle.putString("file", file.getAbsolutePath());
                        bundle.putInt("size", themes.size());
                        FirebaseController.getInstance().sendAnalytics("FirebaseStorageTaskonSuccess", bundle);
                    } else {
                        msg = "result null";
                        loadError();
                        Bundle bundle = new Bundle();
                        bundle.putString("file", file.getAbsolutePath());
                        FirebaseController.getInstance().sendAnalytics("FirebaseStorageTaskonSuccessError", bundle);
                    }
                    // Set on both success paths but not when the download fails.
                    App.timeOut = System.currentTimeMillis();
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    msg = e.getMessage();
                    loadError();

                }
            });

    }

}
