/*
 * Shows a swipeable, full-screen preview of one theme's screenshots, all derived from a single
 * image URL passed in the launching intent. onCreate reads the URL, wallpaper flag and date
 * extras, builds the adapter, and splits the theme file name into title and subtitle. The options
 * menu parses the same URL again to look up the author, copy a share link or open a report dialog.
 * The adapter maps each page index to a sibling URL, loads it with Glide, and lets every image tap
 * toggle the toolbar and system bars through the shared systemUiHidden field.
 */
package es.renlavik.telegram.themes.activities;

import android.content.ClipData;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.ObjectKey;

import es.renlavik.telegram.themes.R;
import es.renlavik.telegram.themes.TouchImageView;
import es.renlavik.telegram.themes.ThemeConfig2;
import es.renlavik.telegram.themes.ReportDialog;
import es.renlavik.telegram.themes.tasks.UrlResolveTask;

public class ImagePagerActivity extends AppCompatActivity {
    private ImagePagerAdapter adapter;
    private ViewPager pager;
    private int position;
    private boolean wallpaper;
    private boolean systemUiHidden;
    /**
     * Static, so it is shared by every instance and overwritten by each onCreate.
     */
    private static String fileName;
    private Toolbar toolbar;

    /**
     * Immersive flags hide both status and navigation bars; below API 19 only the field changes
     * and the bars stay visible.
     */
    private void hideSystemUi() {
        systemUiHidden = true;
        if (Build.VERSION.SDK_INT >= 19) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            );
        }
    }

    /**
     * The layout flags stay set so content keeps drawing behind the bars and does not jump;
     * dropping FULLSCREEN and HIDE_NAVIGATION brings the bars back. On API 21 and up the
     * navigation bar gets a semi-transparent black tint.
     */
    private void showSystemUi() {
        systemUiHidden = false;
        if (Build.VERSION.SDK_INT >= 19) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);

            if (Build.VERSION.SDK_INT >= 21) {
                this.getWindow().setNavigationBarColor(0x5f000000);
                this.getWindow().setStatusBarColor(Color.TRANSPARENT);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_pager);
        pager = (ViewPager) findViewById(R.id.pager);
        // The pager does not restore its own page; the starting page always comes from the intent
        // extra, which matches the adapter's empty saveState.
        pager.setSaveEnabled(false);

        String imageUrl = getIntent().getStringExtra("com.nostra13.example.universalimageloader.IMAGE_URL");
        wallpaper = getIntent().getBooleanExtra("es.renlavik.telegram.themes.WALLPAPER", false);
        // The date extra becomes the Glide cache signature, so a new date makes cached images of
        // the same URL load again.
        adapter = new ImagePagerAdapter(this, imageUrl, getIntent().getStringExtra("date"));
        pager.setAdapter(adapter);
        position = getIntent().getIntExtra("com.nostra13.example.universalimageloader.IMAGE_POSITION", 0);
        pager.setCurrentItem(position);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setVisibility(View.GONE);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Theme file name without directory and page suffix
        String theme = imageUrl.substring(0, imageUrl.lastIndexOf("_"));
        // Example: ".../Dark.Night_main.png" gives theme ".../Dark.Night" and fileName
        // "Dark.Night". A URL without "_" makes substring throw.
        fileName = theme.substring(theme.lastIndexOf("/") + 1, theme.length());
        // split takes a regex, hence the escaped dot. "Dark.Night" gives title "Night" and
        // subtitle "Dark"; a name with no dot throws at index 1.
        setTitle(fileName.split("\\.")[1]);
        getSupportActionBar().setSubtitle(fileName.split("\\.")[0]);
        toolbar.setVisibility(View.VISIBLE);
        // Starts with bars shown so systemUiHidden is false, matching the visible toolbar.
        showSystemUi();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_pager, menu);
        MenuItem rate = menu.findItem(R.id.item_rate);
        // The null check covers a menu that has no rate item.
        if (rate != null) {
            rate.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Repeats the parse from onCreate; clickedTheme is the text before the first dot, e.g.
        // "Dark" for "Dark.Night".
        String imageUrl = getIntent().getStringExtra("com.nostra13.example.universalimageloader.IMAGE_URL");
        String theme = imageUrl.substring(0, imageUrl.lastIndexOf("_"));
        String shortName = theme.substring(theme.lastIndexOf("/") + 1, theme.length());
        String clickedTheme = shortName.substring(0, shortName.indexOf("."));

        switch (item.getItemId()) {

            case android.R.id.home:
                supportFinishAfterTransition();
                return true;
            case R.id.item_contact:

                // Runs on the shared thread pool, so it can run alongside other AsyncTasks; the
                // path points to a per-name text file under ThemeConfig2.baseDir.
                new UrlResolveTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ThemeConfig2.baseDir
                        + "uploads/themers/" + clickedTheme + ".txt");
                return true;
            case R.id.item_copy_link:
                try {
                    // Only spaces are escaped: "My Theme.Night" becomes "My%20Theme.Night". While
                    // ThemeConfig2.updating is set, the link uses the attheme path instead.
                    String link = "http://themes.example/theme/" + shortName.replace(" ", "%20");
                    if (ThemeConfig2.updating)
                        link = "http://themes.example/attheme/" + shortName.replace(" ", "%20");
                    // Before Honeycomb only the old text clipboard exists; later versions take a
                    // ClipData. A failure is only logged, and the item still counts as handled.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                        ClipboardManager ClipMan = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        ClipMan.setText(link);
                    } else {
                        android.content.ClipboardManager clipMan = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        clipMan.setPrimaryClip(ClipData.newPlainText("label", link));
                    }
                   Toast.makeText(this, getString(R.string.Copied, shortName), Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Log.e("Copying: ", e.toString());
                }
                return true;
            case R.id.item_report:
                new ReportDialog(this, shortName);
                return true;
        }

        // Any item not matched above goes to the default handling.
        return super.onOptionsItemSelected(item);
    }

    private class ImagePagerAdapter extends PagerAdapter {
        private String imageUrl;
        private String date;
        private LayoutInflater inflater;
        private Context context;

        ImagePagerAdapter(Context context, String imageUrl, String date) {
            this.context = context;
            this.imageUrl = imageUrl;
            this.date = date;
        }

        /**
         * The extension comes from the incoming URL, so pages 0 to 2 keep it while page 3 is
         * always .jpg. Example: "x/Dark.Night_chat.png" gives "x/Dark.Night_main.png" for page 0
         * and "x/Dark.Night_wallpaper.jpg" for page 3. Any other index returns the original URL.
         */
        private String getPageUrl(int page) {
            String imageExt = imageUrl.substring(imageUrl.lastIndexOf("."), imageUrl.length());
            String theme = imageUrl.substring(0, imageUrl.lastIndexOf("_"));

            if (page == 0) {
                return theme + "_main" + imageExt;
            } else if (page == 1) {
                return theme + "_chat" + imageExt;
            } else if (page == 2) {
                return theme + "_contacts" + imageExt;
            } else if (page == 3) {
                return theme + "_wallpaper.jpg";
            }

            return imageUrl;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The page object is the inflated layout itself, which is what lets it be removed
            // directly.
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            // The wallpaper page exists only when the wallpaper extra is true and
            // ThemeConfig2.updating is false; otherwise only three pages show.
            return wallpaper && !ThemeConfig2.updating? 4 : 3;
        }

        @Override
        public Object instantiateItem(ViewGroup view, int position) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final String pageUrl = getPageUrl(position);

            final View imageLayout = inflater.inflate(R.layout.item_pager_image, view, false);
            final TouchImageView image = (TouchImageView) imageLayout.findViewById(R.id.image);
            // Names thumbnail1 to thumbnail4 line up with pages 0 to 3 for shared-element
            // transitions, which need API 21.
            if (Build.VERSION.SDK_INT >= 21) {
                if (position == 0)
                    image.setTransitionName("thumbnail1");
                else if (position == 1)
                    image.setTransitionName("thumbnail2");
                else if (position == 2)
                    image.setTransitionName("thumbnail3");
                else if (position == 3)
                    image.setTransitionName("thumbnail4");
            }
            final ProgressBar loading = (ProgressBar) imageLayout
                    .findViewById(R.id.loading);

            imageLayout.setTag(pageUrl);
           loading.setVisibility(View.VISIBLE);
             try {
                 // Glide keys the cache on the URL plus the date signature. The spinner is shown
                 // before the request starts and hidden only by the success callback.
                 Glide.with(image.getContext())
                         .load(pageUrl)
                         .transition(DrawableTransitionOptions.withCrossFade())
                         .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                         .signature(new ObjectKey(date))
                         .listener(new RequestListener<Drawable>() {
                             @Override
                             public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                 // Resets zoom so each newly loaded image starts unscaled.
                                 // Returning false lets Glide still set the drawable with the
                                 // cross-fade.
                                 loading.setVisibility(View.GONE);
                                 image.setZoom(1);
                                 return false;
                             }

                             @Override
                             public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                 // Returning false leaves failure handling to Glide; the spinner
                                 // stays visible.
                                 return false;
                             }
                         })
                         .into(image);
             } catch (Exception e) {
                 Log.e("ImagePagerActivity", e.getMessage());
             }
            image.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        // The toolbar and system bars are switched together, so both follow the
                        // single systemUiHidden flag.
                        if (!systemUiHidden) {
                            ImagePagerActivity.this.toolbar.setVisibility(View.GONE);
                            hideSystemUi();
                        } else {
                            ImagePagerActivity.this.toolbar.setVisibility(View.VISIBLE);
                            showSystemUi();
                        }
                    } catch (NullPointerException e) {
                        Log.e("imagePager", e.toString());
                    }
                }
            });

            // The returned layout doubles as the page key used by isViewFromObject and
            // destroyItem.
            view.addView(imageLayout, 0);
            return imageLayout;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity of page and view holds because instantiateItem returns the view itself.
            return view.equals(object);
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            return null;
        }

    }
}
