/*
 * Shows a list of themes as cards in a RecyclerView, one row per Theme, with three thumbnails, a
 * date or rank, counters, a rating and buttons for downloading, rating and marking a favourite.
 * The adapter keeps a private copy of the source list plus a filtered view of it that the
 * ValueFilter replaces after each search and that refreshList resets. Binding reads the sort mode
 * loaded once from default SharedPreferences, so numbering, highlighting and the counter text all
 * depend on it. Clicks open DetailsActivity or dialogs, or call the SearchDelegate and
 * ShowSnackBarDelegate when they have been set.
 */
package es.renlavik.telegram.themes.adapters;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.ObjectKey;

import es.renlavik.telegram.themes.Globals;
import es.renlavik.telegram.themes.R;
import es.renlavik.telegram.themes.ThemeHelper;
import es.renlavik.telegram.themes.Utility;
import es.renlavik.telegram.themes.activities.DetailsActivity;
import es.renlavik.telegram.themes.activities.ImagePagerActivity;
import es.renlavik.telegram.themes.interfaces.SearchDelegate;
import es.renlavik.telegram.themes.interfaces.ShowSnackBarDelegate;
import es.renlavik.telegram.themes.objects.DownloadTheme;
import es.renlavik.telegram.themes.objects.Favourite;
import es.renlavik.telegram.themes.objects.OnOverflowSelectedListener;
import es.renlavik.telegram.themes.objects.RateDialog;
import es.renlavik.telegram.themes.objects.ShowOkAlertDialog;
import es.renlavik.telegram.themes.objects.Theme;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Every row uses one layout and one holder type, so getItemViewType and onCreateViewHolder ignore
 * view types and onBindViewHolder can cast every holder to ItemViewHolder.
 */
public class ImageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {

    private static final String TAG = ImageAdapter.class.getSimpleName();
    private static final int TYPE_HEADER = 0;
    /**
     * ARGB colour constants set in the constructor; fav_off_color tints a non-favourite star and
     * the two label colours tint the update or new badge in MULTIPLY mode.
     */
    private final int fav_on_color;
    private final int fav_off_color;
    private final int update_label_color;
    private final int new_label_color;
    private static final int TYPE_ITEM = 1;
    /**
     * Created in the constructor and again in getFilter if null; while it exists, getFilterValue
     * reports filterString.
     */
    private ValueFilter valueFilter;
    private SearchDelegate delegate;
    private ShowSnackBarDelegate showSnackBarDelegate;
    /**
     * Lowercased query from the last performFiltering run; stays null until the first search,
     * which keeps title highlighting off.
     */
    private String filterString;
    private SharedPreferences preferences;
    private Context mContext;
    /**
     * list is the adapter's own copy of the data and filteredList is what gets displayed; with no
     * active query both refer to the same ArrayList.
     */
    private List<Theme> list;
    private List<Theme> filteredList;
    /**
     * Sort mode read from the "menuSort" preference; values 0, 1, 11, 12, 13, 2, 21, 3, 31, 4 and
     * 41 each change how a row is styled or numbered.
     */
    private int menuSort;
    private boolean mCompact;
    /**
     * Highest position already animated; starting at -1 lets position 0 be the first to animate.
     */
    private int lastAnimatedPosition = -1;
    private static final int ANIMATED_ITEMS_COUNT = 4;
    /**
     * Uses the default locale and time zone, and is touched only from binding on the main thread.
     */
    private SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yy");


    /**
     * CONSTRUCTOR
     */
    public ImageAdapter(Context mContext, List<Theme> list) {
        // The incoming list is copied so later changes by the caller do not show up in the adapter
        // until refreshList is called; a null list leaves both lists null and getItemCount returns
        // 0.
        this.valueFilter = new ValueFilter();
        this.fav_on_color = 0xffd32f2f;
        this.fav_off_color = 0xffbcbcbc;
        this.update_label_color = 0xddfb8c00;
        this.new_label_color = 0xdde53935;

        this.mContext = mContext;
        if (list != null) {
            this.list = new ArrayList<Theme>(list);
            this.filteredList = this.list;
        }else{
            this.list = null;
            this.filteredList = null;
        }
        this.preferences = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
        // The sort mode is read only here, so a changed preference takes effect only in a new
        // adapter.
        this.menuSort = preferences.getInt("menuSort", 0);
    }

    /**
     * A section starts at position 0 and wherever a theme's formatted date differs from the
     * previous theme's, but only in date order (menuSort 0 or less); for example dates "01/02"
     * then "01/02" then "03/02" start sections at positions 0 and 2.
     */
    private boolean needsSection(Theme theme, int position){
        if(menuSort > 0){
            return false;
        } else if(position == 0){
            return true;
        } else if(filteredList.size() >= position){
            Theme previousObject;
            previousObject = filteredList.get(position - 1);
            if(!theme.getDateFormatted().equals(previousObject.getDateFormatted())){
                return true;
            }
        }
        return false;
    }

    // IMAGE CLICK:
    private void openDetails(String imageSrc, int imageIndex, ImageView view, boolean hasWallpaper, String date, float rating, String downloads, String hits, String categories, boolean hasContacts) {

        // Passes the image URL, its index (0 main, 1 chat, 2 contacts) and the theme's metadata as
        // extras for DetailsActivity to read back under the same keys.
        Intent intent = new Intent(mContext, DetailsActivity.class);

        intent.putExtra("com.nostra13.example.universalimageloader.FRAGMENT_INDEX", 2);
        intent.putExtra("com.nostra13.example.universalimageloader.IMAGE_URL", imageSrc);
        intent.putExtra("com.nostra13.example.universalimageloader.IMAGE_POSITION", imageIndex);
        intent.putExtra("es.renlavik.telegram.themes.WALLPAPER", hasWallpaper);
        intent.putExtra("es.renlavik.telegram.themes.CONTACTS", hasContacts);
        intent.putExtra("es.renlavik.telegram.themes.DATE", date);
        intent.putExtra("es.renlavik.telegram.themes.DOWNLOADS", downloads);
        intent.putExtra("es.renlavik.telegram.themes.DOWNLOADS_TODAY", hits);
        intent.putExtra("es.renlavik.telegram.themes.CATEGORIES", categories);
        intent.putExtra("es.renlavik.telegram.themes.RATING", rating);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mContext.startActivity(intent);
        } else {
            mContext.startActivity(intent);
        }
    }

    /**
     * Convenience overload that sends "0" as the date extra.
     */
    private void openPager(String imageSrc, int imageIndex, ImageView view, boolean hasWallpaper) {
        openPager(imageSrc, imageIndex, view, hasWallpaper, "0");
    }

    /**
     * On Lollipop and later it starts a shared-element transition from the tapped view using its
     * transition name, which needs mContext to be an Activity because of the cast.
     */
    private void openPager(String imageSrc, int imageIndex, ImageView view, boolean hasWallpaper, String date) {

        Intent intent = new Intent(mContext, ImagePagerActivity.class);
        intent.putExtra("com.nostra13.example.universalimageloader.FRAGMENT_INDEX", 2);
        intent.putExtra("com.nostra13.example.universalimageloader.IMAGE_URL", imageSrc);
        intent.putExtra("com.nostra13.example.universalimageloader.IMAGE_POSITION", imageIndex);
        intent.putExtra("es.renlavik.telegram.themes.WALLPAPER", hasWallpaper);
        intent.putExtra("date", date);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ActivityOptionsCompat optionsCompat = ActivityOptionsCompat.makeSceneTransitionAnimation((Activity) mContext, view, ViewCompat.getTransitionName(view));
            mContext.startActivity(intent, optionsCompat.toBundle());
        } else {
            mContext.startActivity(intent);
        }
    }

    /**
     * Slides a view up from one screen height below its place to 0 over 700 ms with a strong
     * deceleration, only for positions 0, 1 and 2 and only once each, because lastAnimatedPosition
     * only grows.
     */
    private void runEnterAnimation(View view, int position) {
        if (position < (ANIMATED_ITEMS_COUNT - 1) && position > lastAnimatedPosition) {
            lastAnimatedPosition = position;
            view.setTranslationY(Utility.getScreenHeight(view.getContext()));
            view.animate()
                    .translationY(0)
                    .setInterpolator(new DecelerateInterpolator(3.f))
                    .setDuration(700)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            // When the slide ends, a Handler on the current thread's looper asks
                            // the snack-bar delegate, if set, to show the total count 5 ms later.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if(showSnackBarDelegate != null){
                                        showSnackBarDelegate.showTotalThemes();
                                    }
                                }
                            }, 5);

                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }
                    })
                    .start();
        }


    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Android's Filter runs performFiltering on a worker thread and publishResults on the main
     * thread.
     */
    @Override
    public Filter getFilter() {
        if (valueFilter == null) {
            valueFilter = new ValueFilter();
        }
        return valueFilter;

    }

    /**
     * Because the constructor always creates valueFilter, this returns filterString, which is null
     * until the first search.
     */
    public String getFilterValue() {
        if (valueFilter == null) {
            return "";
        } else {
            return filterString;
        }

    }

    @Override
    public int getItemCount() {
        // Counts the filtered list, so a search shrinks the RecyclerView without touching the
        // source list.
        return filteredList != null ? filteredList.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        // Returns the first index of an element equal to the one at position, which equals
        // position unless an equal Theme appears earlier in the list.
        return filteredList.indexOf(filteredList.get(position));
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    /**
     * GETTER
     * @return list
     */
    public List<Theme> getList() {
        // Returns the displayed list itself, not a copy, so changes made by the caller affect what
        // the adapter binds.
        return filteredList;
    }

    /**
     * Holders are recycled, so each bind first hides section, version and apply, then sets text,
     * listeners and images again from the theme at this position.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final ItemViewHolder itemHolder = (ItemViewHolder) holder;
        // Compact mode removes the card's margins, compat padding and corner radius; it is only
        // applied here and never undone when mCompact is false.
        if(mCompact){
            ((ViewGroup.MarginLayoutParams) itemHolder.cardView.getLayoutParams()).setMargins(0,0,0,0);
            itemHolder.cardView.setUseCompatPadding(false);
            itemHolder.cardView.setRadius(0);
        }
        itemHolder.section.setVisibility(View.GONE);

        final int accent =  ThemeHelper.getAccentColor();
        itemHolder.version.setVisibility(View.GONE);
        itemHolder.apply.setVisibility(View.GONE);

        // Styles the field the current sort mode depends on: the date in date order, the version
        // in modes 3 and 31, a bold counter in the ranking modes 1, 11, 12 and 13, and the title
        // in modes 2 and 21.
        if (menuSort < 1) {
            itemHolder.date.setTextColor(accent);
        } else if(menuSort == 3 || menuSort == 31){
            itemHolder.version.setTextColor(accent);
        } else if(menuSort == 1 || menuSort == 11 || menuSort == 12 || menuSort == 13){
            itemHolder.counter.setTypeface(null, Typeface.BOLD);
        }

        if(menuSort == 2 || menuSort == 21){
            itemHolder.title.setTextColor(accent);
        }


        // A zero Globals.lastTime marks every theme as new; otherwise a date string ending in "N"
        // does so further down.
        boolean isNew = (Globals.lastTime == 0);
        if (filteredList != null && filteredList.size() > 0) {
            final Theme theme = filteredList.get(position);

            final String title = theme.title;
            String displayTitle = title;
            // Ranking modes prefix a number: 1 and 12 count up from the top, while 11 and 13 count
            // down, so with 20 items position 0 shows "20. " and position 19 shows "1. ".
            if(menuSort == 1 || menuSort == 12){
                displayTitle = (position+1) + ". " + title;
            } else if(menuSort == 11 || menuSort == 13){
                displayTitle = (this.getItemCount() - position) + ". " + title;
            }

            final String version = theme.version;

            // Default counter is the total count, or "0" when absent; modes 12 and 13 show today's
            // count instead.
            String hits = theme.total != null ? theme.total : "0";
            if(menuSort == 12 || menuSort == 13){
                hits = theme.today;
            }

            final String total = theme.getTotal();
            final String today = theme.getToday();
            final String categories = theme.getCategories();
            final Float rating = theme.getRating();

            // The date is Unix seconds, optionally followed by "N" for a new theme; "1500000000N"
            // sets isNew and gives 1500000000000 ms, and an unparsable value falls back to 0, the
            // epoch.
            String date = theme.date;
            long dateLong = 0;
            try{
                if(date.contains("N")){
                    isNew = true;
                    dateLong = Long.parseLong(date.substring(0,date.length()-1)) * 1000L;
                } else{
                    dateLong = Long.parseLong(date) * 1000L;
                }
            } catch (NumberFormatException ne){
                dateLong = 0;
            }

            String formattedDate = formatter.format(new Date(dateLong));

            final String rate = theme.getRate();
            if(rate != null){
                // Rating sort modes show the rate in the counter with ":" turned into "/", so
                // "4:10" becomes "4/10".
                if(menuSort == 4 || menuSort == 41){
                    hits = rate.replace(":", "/");
                }
            }
            itemHolder.counter.setText(hits);


            // The user's value is the part of rate before ":", for example "4" from "4:10"; a rate
            // without ":" is used whole.
            String rate_user = rate != null && rate.contains(":") ? rate.substring(0, rate.indexOf(":")) : rate;
            // When the theme carries no rate, the value saved under the preference key title +
            // ".rate" is shown, defaulting to 0.
            final float rateValue = (rate_user != null && !rate_user.equals("")) ? Float.parseFloat(rate_user) : preferences.getInt(title + ".rate", 0);

            itemHolder.ratingBar.setRating(rateValue);
            // Returning true consumes every touch so the bar never changes on its own; lifting the
            // finger opens RateDialog instead.
            itemHolder.ratingBar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP)
                        new RateDialog(mContext, title, rate);
                    return true;
                }
            });

            // Copies into final locals so the anonymous listeners below can capture values from
            // this bind.
            final long dateToShow = dateLong;

            final String dateShow = date;
            final String themeTotal = theme.total;
            final String themeToday = theme.today;
            final String wallpaper = theme.wp;
            final String cat = theme.cat;
            itemHolder.date.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new ShowOkAlertDialog(view.getContext(), title, dateShow, dateToShow, wallpaper, themeTotal, themeToday, cat, rate);
                }
            });

            // Apply and download pass opposite flags to DownloadTheme: apply tap true, long press
            // false; download tap false, long press true.
            itemHolder.apply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new DownloadTheme(mContext, title, dateShow, true);
                }
            });
            itemHolder.apply.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    new DownloadTheme(mContext, title, dateShow, false);
                    return true;
                }
            });

            itemHolder.download.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new DownloadTheme(mContext, title, dateShow, false);
                }
            });
            itemHolder.download.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    new DownloadTheme(mContext, title, dateShow, true);
                    return true;
                }
            });

            // Themes dated after Globals.lastTime get a bold title and a badge; the badge reads
            // "update" unless the theme is new, in which case both tint and text are replaced.
            if (Globals.lastTime < dateLong) {
                itemHolder.title.setTypeface(null, Typeface.BOLD);
                itemHolder.label.getBackground().setColorFilter(update_label_color, PorterDuff.Mode.MULTIPLY);
                itemHolder.label.setText(R.string.update);
                if(isNew){
                    itemHolder.label.getBackground().setColorFilter(new_label_color, PorterDuff.Mode.MULTIPLY);
                    itemHolder.label.setText(R.string.label_new);
                }
                itemHolder.label.setVisibility(View.VISIBLE);
            } else {
                itemHolder.title.setTypeface(null, Typeface.NORMAL);
                itemHolder.label.setVisibility(View.INVISIBLE);
            }

            try {
                // Any NullPointerException thrown while building the overflow listener is caught
                // and printed, leaving the overflow button without a new listener.
                itemHolder.overflow.setOnClickListener(new OnOverflowSelectedListener(mContext, title, theme.date, theme.rate));
            }catch (NullPointerException e){
                e.printStackTrace();
            }

            // Highlighting applies only after a search has run; the match is found
            // case-insensitively in the raw title, so the rank prefix is dropped while a search is
            // active and matches.
            if (getFilterValue() != null) {
                String search = getFilterValue();
                // For title "Dark Blue" and search "blue", startPos is 5 and endPos 9, so "Blue"
                // is drawn bold in the accent colour.
                int startPos = title.toLowerCase(Locale.US).indexOf(search.toLowerCase(Locale.US));
                int endPos = startPos + search.length();

                if (startPos != -1) {
                    // An empty search matches at index 0 and would reach this branch, so the
                    // length checks keep the plain numbered title in that case.
                    if(search.length() > 0) itemHolder.title.setTextColor(Color.WHITE);
                    Spannable spannable = new SpannableString(title);
                    // One empty state set matches every state, so the span always uses the accent
                    // colour.
                    int states[][] = {{}};
                    int colors[] = {ThemeHelper.getAccentColor()};
                    ColorStateList colorStateList = new ColorStateList(states, colors);
                    TextAppearanceSpan highlightSpan = new TextAppearanceSpan(null, Typeface.BOLD, -1,
                            colorStateList, null);

                    spannable.setSpan(highlightSpan, startPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    if (search.length() > 0) {
                        itemHolder.title.setText(spannable);
                    } else {
                        itemHolder.title.setText(displayTitle);
                    }

                } else {
                    itemHolder.title.setText(displayTitle);
                }
            } else {
                itemHolder.title.setText(displayTitle);
            }


            itemHolder.date.setText(formattedDate);
            itemHolder.version.setText(version);

            // Each theme has three images on the server, main, chat and contacts, each with a
            // full-size file and a thumbnail derived from the title.
            final String fullUrl = Globals.SERVER + "themes/" + title + "_main.jpg";
            final String urlThumb = Globals.SERVER + "themes/thumbs/" + title + "_main_thumb.jpg";
            final boolean hasWallpaper = theme.hasWallpaper();

            // Updated by the contacts thumbnail load result
            final boolean hasContacts[] = new boolean[1];
            // A one-element array lets the final load listener change a value the click listeners
            // read later; it starts as the wallpaper flag until the contacts thumbnail succeeds or
            // fails.
            hasContacts[0] = hasWallpaper;

            // The date string is the cache signature, so a theme with a new date reloads its
            // thumbnail instead of using the cached one.
            Glide.with(mContext)
                    .load(urlThumb)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .signature(new ObjectKey(dateShow))
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            // Every thumbnail that loads is recorded once in the shared
                            // Globals.displayedImages list; returning false lets Glide still put
                            // the image into the view.
                            if (!Globals.displayedImages.contains(urlThumb)) {
                                Globals.displayedImages.add(urlThumb);
                            }
                            return false;
                        }
                    })
                    .into(itemHolder.image);
            itemHolder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openDetails(fullUrl, 0, (ImageView) view, hasWallpaper, dateShow, rating, total, today, categories, hasContacts[0]);
                }
            });

            final String url2 = Globals.SERVER + "themes/" + title + "_chat.jpg";
            final String thumb2 = Globals.SERVER + "themes/thumbs/" + title + "_chat_thumb.jpg";
            Glide.with(mContext)
                    .load(thumb2)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .signature(new ObjectKey(dateShow))
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            if (!Globals.displayedImages.contains(thumb2)) {
                                Globals.displayedImages.add(thumb2);
                            }
                            return false;
                        }
                    })
                    .into(itemHolder.image2);
            itemHolder.image2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openDetails(url2, 1, (ImageView) view, hasWallpaper, dateShow, rating, total, today, categories, hasContacts[0]);
                }
            });

            final String url3 = Globals.SERVER + "themes/" + title + "_contacts.jpg";
            final String thumb3 = Globals.SERVER + "themes/thumbs/" + title + "_contacts_thumb.jpg";
            Glide.with(mContext)
                    .load(thumb3)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .signature(new ObjectKey(dateShow))
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            hasContacts[0] = false;
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            hasContacts[0] = true;
                            if (!Globals.displayedImages.contains(thumb3)) {
                                Globals.displayedImages.add(thumb3);
                            }
                            return false;
                        }
                    })
                    .into(itemHolder.image3);
            itemHolder.image3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The contacts image opens details only after its thumbnail has loaded at
                    // least once, as recorded in Globals.displayedImages.
                    if(!Globals.displayedImages.contains(thumb3)) return;
                    openDetails(url3, 2, (ImageView) view, hasWallpaper, dateShow, rating, total, today, categories, hasContacts[0]);

                }
            });


            // The favourite state is checked by title; a null title counts as not a favourite.
            boolean isFavourite = title != null && Favourite.isFavourite(title);
            if(isFavourite){
                itemHolder.favourite.setColorFilter(ThemeHelper.getAccentColor(), android.graphics.PorterDuff.Mode.SRC_IN);
            } else {
                itemHolder.favourite.setColorFilter(fav_off_color, android.graphics.PorterDuff.Mode.SRC_IN);
            }
            // State and name live in view tags so the click handler reads the current value from
            // the view rather than the state captured when the row was bound.
            itemHolder.favourite.setTag(R.id.favourite_value, isFavourite);
            itemHolder.favourite.setTag(R.id.favourite_name, title);
            itemHolder.favourite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The tag holds a Boolean, and its "true" or "false" text is parsed back with
                    // Boolean.valueOf.
                    boolean isFavourite = Boolean.valueOf(view.getTag(R.id.favourite_value).toString());
                    String favouriteName = view.getTag(R.id.favourite_name).toString();
                    if(isFavourite){
                        ((ImageView) view).setColorFilter(fav_off_color, android.graphics.PorterDuff.Mode.SRC_IN);
                        Favourite.deleteFavourite(favouriteName);
                    } else{
                        ((ImageView) view).setColorFilter(ThemeHelper.getAccentColor(), android.graphics.PorterDuff.Mode.SRC_IN);
                        Favourite.addFavourite(favouriteName);
                    }
                    // Rebinding every row shows the change in other rows that display the same
                    // theme.
                    notifyDataSetChanged();
                    // Flips the stored tag so a second tap before rebinding toggles back
                    // correctly.
                    view.setTag(R.id.favourite_value, !isFavourite);
                    String toastMessage = view.getContext().getString(!isFavourite ? R.string.added_to_favourites : R.string.removed_from_favourites, favouriteName);
                    if(showSnackBarDelegate != null){
                        showSnackBarDelegate.showSnackBarMsg(toastMessage);
                    } else{
                        if(view.getContext() != null){
                            Toast.makeText(view.getContext(), view.getContext().getString(!isFavourite ? R.string.added_to_favourites : R.string.removed_from_favourites, favouriteName), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });

            itemHolder.title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(delegate == null) return;
                    // The title text is split on "." so a ranked title like "3. Name" can be
                    // separated from its prefix; with three or more pieces the second is used,
                    // otherwise the first, and the result is trimmed before the delegate runs the
                    // search.
                    String[] search = ((TextView) view).getText().toString().split("\\.");
                    String title = search.length > 2 ? search[1] : search[0];
                    delegate.searchComplete(title.trim());
                }
            });
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with the parent so layout params apply, but does not attach, as RecyclerView
        // requires.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item, parent, false);

        ItemViewHolder holder = new ItemViewHolder(view);
        return holder;
    }

    /**
     * ELEMENTOS QUE CONTIENE EL LIST
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder {

        /**
         * Looks up each child view once per inflated row so binding never calls findViewById
         * again.
         */
        public TextView section;
        public TextView title;
        public TextView date;
        public TextView version;
        public RatingBar ratingBar;
        public TextView counter;
        public TextView label;
        public Button download;
        public Button apply;
        public ImageView image;
        public ImageView image2;
        public ImageView image3;
        public ImageView overflow;
        public ImageView favourite;
        private CardView cardView;

        //Constructor del holder
        private ItemViewHolder(View view) {
            super(view);
            this.cardView = view.findViewById(R.id.card_view);
            this.section = view.findViewById(R.id.section);
            this.title = view.findViewById(R.id.titleTextView);
            this.apply = view.findViewById(R.id.applyButton);
            this.download = view.findViewById(R.id.downloadButton);
            this.image = view.findViewById(R.id.imageView);
            this.image2 = view.findViewById(R.id.imageView2);
            this.image3 = view.findViewById(R.id.imageView3);
            this.label = view.findViewById(R.id.updateTextView);
            this.date = view.findViewById(R.id.dateTextView);
            this.version = view.findViewById(R.id.versionTextView);
            this.ratingBar = view.findViewById(R.id.ratingBar);
            this.counter = view.findViewById(R.id.counterTextView);
            this.overflow = view.findViewById(R.id.overflowImageView);
            this.favourite = view.findViewById(R.id.favouriteImageView);
        }
    }

    /**
     * Filters the full source list by case-insensitive substring match on the title and publishes
     * the result as the new filteredList.
     */
    private class ValueFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {

            // filterString is written here on the filter's worker thread and read during binding
            // on the main thread.
            filterString = charSequence.toString().toLowerCase();

            FilterResults results = new FilterResults();
            // An empty query returns the whole source list itself, so filteredList again shares
            // the instance with list.
            if (charSequence.toString().length() > 0) {
                final List<Theme> list = ImageAdapter.this.list;
                int count = list.size();
                final List<Theme> nlist = new ArrayList<Theme>(count);

                // Each title is lowercased with the default locale to match filterString; "Blue"
                // is kept for query "lu" and dropped for query "red".
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i).title.toLowerCase().contains(filterString))
                        nlist.add(list.get(i));
                }
                results.count = nlist.size();
                results.values = nlist;
            } else {
                results.count = list.size();
                results.values = list;
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence contraint, FilterResults results) {
            // Replaces the displayed list with the filter result and redraws every row.
            filteredList = (List<Theme>) results.values;
            notifyDataSetChanged();
        }
    }

    /**
     * Replaces the data with a copy of newlist and clears any filtered view, while filterString
     * keeps the last query for highlighting.
     */
    public void refreshList(List<Theme> newlist) {

        // Skips the work when the lists hold equal elements in the same order, as List.equals
        // compares them one by one using Theme.equals.
        if (list != null) {
            if (list.equals(newlist)) return;
        }

        if (newlist != null) {
            this.list = new ArrayList<Theme>(newlist);
            this.filteredList = this.list;
        } else{
            this.list = null;
            this.filteredList = null;
        }

        // A full redraw, because a new list may differ anywhere.
        notifyDataSetChanged();
    }

    /**
     * SETTER
     */
    public void setCompactList(boolean mCompact) {
        // Takes effect on rows bound after the call; rows already on screen keep their look until
        // rebound.
        this.mCompact = mCompact;
    }

    /**
     * SETTER
     */
    public void setSearchDelegate(SearchDelegate delegate){
        // Without a delegate, tapping a title does nothing.
        this.delegate = delegate;
    }

    /**
     * SETTER
     */
    public void setShowSnackBarDelegate(ShowSnackBarDelegate showSnackBarDelegate){
        // Without this delegate, favourite changes are reported with a Toast and the total count
        // is not shown after the entry animation.
        this.showSnackBarDelegate = showSnackBarDelegate;
    }
}
