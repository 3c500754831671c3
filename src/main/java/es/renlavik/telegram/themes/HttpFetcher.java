/*
 * Downloads a URL and returns the response body as one string. The body is kept in a static field
 * shared by all instances. On a non-200 status, a bad URL or an I/O error, that field is not
 * reassigned. The method then returns whatever an earlier call stored, or null if none has
 * succeeded.
 */
package es.renlavik.telegram.themes;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HttpFetcher {

    static String result;

    public String fetchContent(String urlString) {
        URL url;
        HttpURLConnection urlConnection = null;
        try {
            url = new URL(urlString);
            urlConnection = (HttpURLConnection) url
                    .openConnection();

            // Connecting may take up to 5000 ms, and each read may block up to 3000 ms before an
            // IOException ends the fetch.
            urlConnection.setReadTimeout(3000);
            urlConnection.setConnectTimeout(5000);

            if(urlConnection.getResponseCode()==200)
            {
                BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());

                // Bytes are decoded with the platform default charset, since no charset is given.
                BufferedReader r = new BufferedReader(new InputStreamReader(in));
                StringBuilder total = new StringBuilder();
                String line;
                while ((line = r.readLine()) != null) {
                    // readLine drops line terminators and none are added back, so a body "a\nb"
                    // comes out as "ab".
                    total.append(line);
                }
                result = total.toString();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            // Runs on success and on failure, so the connection is released even when the body was
            // never read.
            if (urlConnection != null)
                urlConnection.disconnect();
        }
        return result;
    }


}
