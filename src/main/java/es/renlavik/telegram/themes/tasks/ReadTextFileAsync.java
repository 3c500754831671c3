/*
 * Downloads a text file of up to three lines in the background and acts on them on the main
 * thread. The second and third lines go through readAlias, and the first line is used only when
 * the second is missing. Each result goes to the listener when one was given; otherwise it goes to
 * the held Activity as a Toast or a view intent. Each constructor sets only one of the two
 * targets.
 */
package es.renlavik.telegram.themes.tasks;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import es.renlavik.telegram.themes.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.URL;

public class ReadTextFileAsync  extends
        AsyncTask<String, Integer, String[]> {

    /**
     * readNull has two uses: it gets "result null" when no line was read, and null after a channel
     * found on the second line.
     */
    public interface AsyncReadTextFileListener {
        void readAlias(String result);
        void readChannel(String result);
        void readFirstLine(String result);
        void readNull(String result);
    }

    private AsyncReadTextFileListener delegate = null;
    /**
     * Set only by the Activity constructor; with a listener it stays null.
     */
    private WeakReference<Activity> activityReference;

    public ReadTextFileAsync(Activity activity) {
        delegate = null;
        // Use a WeakReference to ensure the Activity can be garbage collected
        activityReference = new WeakReference<>(activity);
    }

    public ReadTextFileAsync(AsyncReadTextFileListener listener) {

        this.delegate = listener;
    }


    /**
     * Removes every "user:" or "channel:" marker, so "user:themes" yields "themes". A user name
     * goes to the listener or, without one, opens that name's Telegram page. A channel name
     * reaches only the listener. A line with neither marker shows the congratulation Toast when an
     * Activity is held.
     */
    private void readAlias(String line, int fromLine){
        String name;

        if(line.contains("user:")) {
            name = line.replace("user:","");
            if (!TextUtils.isEmpty(name)) {
                if(this.delegate != null) delegate.readAlias(name);
                else {
                    // A failure to start the viewer, including an Activity that has already been
                    // collected, is only printed.
                    try {
                        String url = "https://t.me/" + name ;
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        activityReference.get().startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }else
        if(line.contains("channel:")) {
            name = line.replace("channel:","");
            if (!TextUtils.isEmpty(name)) {
                if(this.delegate != null) {
                    delegate.readChannel(name);
                    if(fromLine == 1 )
                        delegate.readNull(null);
                }
            }
        }else {
            if(activityReference != null)
                Toast.makeText(activityReference.get(), R.string.congratulation, Toast.LENGTH_SHORT).show();
        }
    }

    // Reads up to three lines of the text file at the given URL.
    @Override
    protected String[] doInBackground(String... params) {
        // Slot i holds line i, and lines the file lacks stay null, which is how onPostExecute
        // tells them apart.
        String[] data = new String[3];
        BufferedReader in = null;
        try {
            URL url = new URL(params[0]);
            String inputLine;
            in = new BufferedReader(
                    new InputStreamReader(url.openStream()));

            int i=0;
            while ((inputLine = in.readLine()) != null){
                data[i] = inputLine;
                i++;
            }
            in.close();
            return data;
            } catch (Exception e) {
            // Lines read before the failure are still returned.
            return data;
        } finally {
            // A fourth line or a failed read skips the close above.
            if (in != null) try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    @Override
    protected void onPostExecute(String[] result) {
        // An activity closed and collected while the download ran has nothing left to show.
        if (delegate == null && activityReference.get() == null) return;

        boolean thirdLine = false;

        if(result[2] != null) thirdLine = true;

        // Second line holds an alias; otherwise fall back to the first line
        if(result[1] != null){
           // The 1 marks the second line, so a channel found here is followed by readNull(null).
           readAlias(result[1],1);
        }else if(result[0] != null){
            if(this.delegate != null)
                delegate.readFirstLine(result[0]);
            else
                Toast.makeText(activityReference.get(), R.string.congratulation, Toast.LENGTH_SHORT).show();
        }else{
            if(this.delegate != null)
                delegate.readNull("result null");
            else
                Toast.makeText(activityReference.get(), "Unknown error", Toast.LENGTH_SHORT).show();
        }

        // Third line holds a second alias
        if(thirdLine){
           // Passed 2, so a channel on this line gets no trailing readNull.
           readAlias(result[2],2);
        }
    }
}
