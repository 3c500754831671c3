/*
 * Fetches a web page on a worker thread with jsoup and collects its Open Graph title, description
 * and image URL, plus the own text of the first div with class tgme_page_extra. doInBackground
 * stores these in fields, and onPostExecute passes them to the callback on the UI thread as one
 * array. Every failure is only printed, so the callback still runs with whatever was filled in
 * before the throw.
 */
package es.renlavik.telegram.themes.tasks;

import android.os.AsyncTask;

import java.io.IOException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class LinkPreviewTask extends AsyncTask<String, Void, Void> {

    private String title;
    private String description;
    private String imageUrl;
    private String extra;

    private LinkPreviewTask.Callback callback = null;

    public LinkPreviewTask(LinkPreviewTask.Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(String... urls) {
        try {
            // Connect to the web site
            Document document = Jsoup
                    .connect(urls[0])
                    .userAgent("Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/47.0.2526.106 Safari/537.36")
                    .get();

            // Elements.attr returns the value from the first matching tag, or an empty string when
            // there is none, so a missing title or description becomes "" rather than null.
            Elements metaTags = document.select("meta[property=og:title]");

            if (metaTags != null) {
                title = metaTags.attr("content");
            }
            metaTags = document.select("meta[property=og:description]");
            if (metaTags != null) {
                description = metaTags.attr("content");
            }

            metaTags = document.select("meta[property=og:image]");
            if (metaTags != null) {
                // Only the first og:image tag is used; with none, imageUrl stays null.
                Element elementImg = metaTags.first();
                if (elementImg != null) imageUrl = elementImg.attr("content");
            }

            Element div = document.select("div.tgme_page_extra").first();
            if (div != null) {
                extra = div.ownText();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (java.lang.Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    @Override
    protected void onPostExecute(Void result) {
        // The order is fixed: index 0 is the title, 1 the description, 2 the image URL and 3 the
        // extra text.
        String[] linkMetadata = {title, description, imageUrl, extra};
        if (callback != null) {
            callback.onResult(linkMetadata);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }

    public interface Callback {
        void onResult(String[] metadata);
    }
}
