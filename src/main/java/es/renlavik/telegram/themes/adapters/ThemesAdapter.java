/*
 * Shows a list of themes as cards in a RecyclerView and wires each card's rating bar, buttons,
 * screenshots, favourite icon and title to dialogs, tracking events and the details screen. Two
 * lists are kept: allThemes is the full source and shownThemes is what is drawn. The inner filter
 * narrows allThemes by a case-insensitive name match and publishes both the result and the
 * lowercased query, which binding then uses to highlight the match in each title. A sort code read
 * once from preferences decides which field is coloured, how titles are numbered and what the
 * counter shows. Thumbnail loads record each URL that succeeds in ThemeConfig2.installed, and the
 * contacts image only opens details after its URL is there.
 */
package es.renlavik.telegram.themes.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.ObjectKey;

import es.renlavik.telegram.themes.App;
import es.renlavik.telegram.themes.R;
import es.renlavik.telegram.themes.ThemeConfig2;
import es.renlavik.telegram.themes.ThemeHelper;
import es.renlavik.telegram.themes.activities.DetailsActivity;
import es.renlavik.telegram.themes.callbacks.MessageCallback;
import es.renlavik.telegram.themes.callbacks.StringCallback;
import es.renlavik.telegram.themes.objects.FavouriteTheme;
import es.renlavik.telegram.themes.objects.RatingDialog;
import es.renlavik.telegram.themes.objects.ThemeActionDialog;
import es.renlavik.telegram.themes.objects.ThemeDetails;
import es.renlavik.telegram.themes.objects.ThemeItem;
import es.renlavik.telegram.themes.objects.ThemePopupMenu;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ThemesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {

    private Context context;
    private List<ThemeItem> allThemes;
    /**
     * Starts as the same list object as allThemes; only publishResults points it at a filtered
     * list, and setThemes resets both lists together.
     */
    private List<ThemeItem> shownThemes;
    /**
     * Read once from "menuSort" in the constructor, so a later change of that preference reaches
     * rows only through a new adapter.
     */
    private int sortMode;
    private int selectedPosition = -1;
    /**
     * Lowercased text of the last published filter; it stays null until the filter has run once,
     * and binding then skips highlighting.
     */
    private String query;
    private final int highlightColor = 0xFFD32F2F;
    private final int favoriteOffColor = 0xFFBCBCBC;
    private final int updateColor = 0xDDFB8C00;
    private final int newThemeColor = 0xDDE53935;
    private StringCallback tagListener;
    private boolean compactMode;
    private ThemeFilter themeFilter = new ThemeFilter();
    private SharedPreferences prefs;
    /**
     * Turns the parsed theme time in milliseconds into a day/month/two-digit-year label for the
     * date text.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy");
    private MessageCallback messageListener;

    public ThemesAdapter(Context context, List<ThemeItem> themes){
        this.context = context;
        this.allThemes = themes;
        // Both fields refer to one list object until a filter result replaces shownThemes.
        this.shownThemes = themes;
        prefs = PreferenceManager.getDefaultSharedPreferences(
                context.getApplicationContext());
        // Codes handled during binding: below 1 colours the date, 1, 11, 12 and 13 number the
        // titles and bold the counter, 2 and 21 colour the title, 3 and 31 colour the version, 4
        // and 41 show rating info in the counter.
        sortMode = prefs.getInt("menuSort", 0);
    }

    /**
     * The keys must match what DetailsActivity reads.
     */
    private void openDetails(String imageUrl, int imagePosition, ImageView image, boolean wallpaper, String date, float rating, String downloads, String downloadsToday, String categories, boolean contacts){
        // imagePosition records which screenshot was tapped: 0 for main, 1 for chat, 2 for
        // contacts.
        Intent intent = new Intent(context, DetailsActivity.class);
        intent.putExtra("com.nostra13.example.universalimageloader.FRAGMENT_INDEX", 2);
        intent.putExtra("com.nostra13.example.universalimageloader.IMAGE_URL", imageUrl);
        intent.putExtra("com.nostra13.example.universalimageloader.IMAGE_POSITION", imagePosition);
        intent.putExtra("es.renlavik.telegram.themes.WALLPAPER", wallpaper);
        intent.putExtra("es.renlavik.telegram.themes.CONTACTS", contacts);
        intent.putExtra("es.renlavik.telegram.themes.DATE", date);
        intent.putExtra("es.renlavik.telegram.themes.DOWNLOADS", downloads);
        intent.putExtra("es.renlavik.telegram.themes.DOWNLOADS_TODAY", downloadsToday);
        intent.putExtra("es.renlavik.telegram.themes.CATEGORIES", categories);
        intent.putExtra("es.renlavik.telegram.themes.RATING", rating);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            (context).startActivity(intent);
        } else {
            (context).startActivity(intent);
        }
    }

    @Override
    public Filter getFilter() {
        // The field is set when the adapter is built, so normally this returns that same instance
        // and its stored query stays linked to it.
        if(themeFilter == null)
            themeFilter = new ThemeFilter();
        return themeFilter;
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows instead of an exception.
        return (shownThemes != null)?shownThemes.size():0;
    }

    @Override
    public long getItemId(int i) {
        // Returns the first index whose item equals the one at i, so the id equals i unless an
        // earlier item is equal to it.
        return shownThemes.indexOf(shownThemes.get(i));
    }

    @Override
    public int getItemViewType(int i) {
        super.getItemViewType(i);
        return 0;
    }

    public String getQuery(){
        // Gives "" only when the filter is null; otherwise it returns the stored query, which is
        // null before the first filter result.
        return themeFilter == null? "" : query;
    }

    public void setThemes(List<ThemeItem> themes){
        // The lists are compared by contents, so passing an equal list does nothing and any
        // filtered view stays in place. A different list replaces both lists, which drops the
        // filtered view, and then redraws.
        if(allThemes == null || !allThemes.equals(themes)) {
            this.allThemes = themes;
            this.shownThemes = themes;
            notifyDataSetChanged();
        }
    }

    public void setCompactMode(boolean compactMode){
        // Applies only to rows bound afterwards; no redraw is requested here.
        this.compactMode = compactMode;
    }

    public void setTagListener(StringCallback tagListener){
        this.tagListener = tagListener;
    }

    public void setMessageListener(MessageCallback messageListener){
        this.messageListener = messageListener;
    }

    /**
     * Filter runs performFiltering on a worker thread and then publishResults on the UI thread, so
     * shownThemes and query change only on the UI thread.
     */
    private class ThemeFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Lowercased; publishResults stores it with the list so binding highlights the same
            // text.
            String query = constraint.toString().toLowerCase();
            FilterResults result = new FilterResults();
            // An empty constraint returns allThemes itself, not a copy, so the shown list becomes
            // the full list again.
            if(constraint.toString().length() > 0)
            {
                // Sized to the full list because at most every item matches. For example, the
                // query "dark" keeps both "Dark Blue" and "Midnight DARK" because names are
                // lowercased before contains.
                List<ThemeItem> filteredItems = new ArrayList<>(allThemes.size());

                for (int i=0, l=allThemes.size(); i<l; i++){
                    ThemeItem item = allThemes.get(i);
                    if(item.name.toLowerCase().contains(query))
                        filteredItems.add(allThemes.get(i));
                }
                result.count = filteredItems.size();
                result.values = filteredItems;
            }
            else
            {
                result.count = allThemes.size();
                result.values = allThemes;
            }
            return result;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            query = constraint.toString().toLowerCase();
            // The unchecked cast holds because performFiltering only stores a List<ThemeItem> in
            // values.
            shownThemes = (List<ThemeItem>)results.values;
            notifyDataSetChanged();
        }
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // There is one row layout, matching the single view type 0.
        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_theme_0, viewGroup, false);
        return new ThemeViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        ThemeViewHolder holder = (ThemeViewHolder)viewHolder;
        // Compact rows lose their card margins, compat padding and corner radius so cards sit edge
        // to edge.
        if(compactMode) {
            ((ViewGroup.MarginLayoutParams) holder.cardView.getLayoutParams()).setMargins(0, 0, 0, 0);
            holder.cardView.setUseCompatPadding(false);
            holder.cardView.setRadius(0);
        }
        // The section header, version text and apply button are hidden on every bind.
        holder.sectionText.setVisibility(View.GONE);

        int color = ThemeHelper.getAccentColor();

        holder.versionText.setVisibility(View.GONE);
        holder.applyButton.setVisibility(View.GONE);
        // Only the field that matches the sort code is emphasised, e.g. code 0 tints the date with
        // the accent colour.
        if(sortMode < 1)
            holder.dateText.setTextColor(color);
        else if(sortMode == 3 || sortMode == 31)
            holder.versionText.setTextColor(color);
        else if (sortMode == 1 || sortMode == 11 || sortMode == 12 || sortMode == 13)
            holder.counterText.setTypeface(null, Typeface.BOLD);
        if(sortMode == 2 || sortMode == 21)
            holder.titleText.setTextColor(color);

        // When no last update is recorded (0), isNew starts true, so any theme dated after it gets
        // the new-theme label rather than the update label.
        boolean isNew = ThemeConfig2.lastUpdate == 0L;

        // An empty list binds nothing.
        if(shownThemes != null && shownThemes.size() > 0) {
            final ThemeItem item = shownThemes.get(position);
            final String title = item.name;
            String themeTitle = title;
            final String date = item.date;
            String version = item.version;
            String counter = item.downloads;
            if(counter == null) counter = "0";

            // In modes 1 and 12, position 0 reads "1. Name"; in modes 11 and 13 with 20 rows,
            // position 0 reads "20. Name" and the count runs down.
            if (sortMode == 1 || sortMode == 12)
                themeTitle = (position + 1) + ". " + themeTitle;
            else if (sortMode == 11 || sortMode == 13)
                themeTitle = (getItemCount() - position) + ". " + themeTitle;

            // Modes 12 and 13 show today's downloads in the counter instead of the total.
            if (sortMode == 12 || sortMode == 13)
                counter = item.downloadsToday;

            final String downloads = item.getDownloadsLabel();
            final String downloadsToday = item.getDownloadsTodayLabel();
            final String categories = item.getCategories();
            final Float rating = item.getRating();

            // A trailing "N" marks a new theme; the rest is the timestamp in seconds
            Long parsedDate;
            try {
                if (date.contains("N")) {
                    isNew = true;
                    // Example: "123N" marks the theme new and gives 123000 ms; "123" gives the
                    // same time without the mark.
                    parsedDate = Long.parseLong(date.substring(0, date.length() - 1)) * 1000;
                } else
                    parsedDate = Long.parseLong(date) * 1000;
            } catch (NumberFormatException e) {
                // An unparseable date falls back to 0, which formats as the epoch day and is not
                // newer than a last-update value of 0 or more, so no label is shown.
                parsedDate = 0L;
            }
            final Long dateMillis = parsedDate;

            final String dateStr = sdf.format(new Date(dateMillis));
            final String ratingInfo = item.getRatingInfo();
            // Rating modes show the whole rating info with ":" turned into "/", e.g. "4.5:12"
            // shows as "4.5/12".
            if (ratingInfo != null && (sortMode == 4 || sortMode == 41))
                counter = ratingInfo.replace(":", "/");

            holder.counterText.setText(counter);
            String ratingStr = ratingInfo;
            int idx;
            // Keeps the text before the first colon as the rating, e.g. "4.5:12" gives 4.5.
            // Without rating info, the user's saved value under "<title>.rate" is used, or 0.
            if (ratingStr != null && ratingStr.contains(":")) {
                idx = ratingStr.indexOf(":");
                ratingStr = ratingStr.substring(0, idx);
            }

            Float realRating;
            if (ratingStr != null && !ratingStr.equals(""))
                realRating = Float.parseFloat(ratingStr);
            else
                realRating = (float) prefs.getInt(title + ".rate", 0);
            holder.ratingBar.setRating(realRating);
            // Returning true consumes every touch, so dragging never changes the bar itself; only
            // a release opens the rating dialog.
            holder.ratingBar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        new RatingDialog(context, title, ratingInfo);
                    }

                    return true;
                }
            });

            // Holds isNew after the "N" check, for the label choice below.
            boolean finalIsNew = isNew;
            holder.dateText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Passes both the raw date string and the parsed milliseconds, plus the item's
                    // download, detail and rating data.
                    new ThemeDetails(view.getContext(), title, date, dateMillis, item.detailsInfo, item.downloads, item.downloadsToday, item.detailsExtra, ratingInfo);
                }
            });
            // Apply and download mirror each other: a tap on apply and a long press on download
            // pass true to ThemeActionDialog, and the other two gestures pass false. Each gesture
            // also records a tracking event that names it.
            holder.applyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new ThemeActionDialog(context, title, date, true);
                    App.getInstance().trackEvent("TG " + App.flavor, "Button Click Apply", title);
                }
            });
            holder.applyButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    new ThemeActionDialog(context, title, date, false);
                    App.getInstance().trackEvent("TG " + App.flavor, "Button LongClick Apply", title);
                    return true;
                }
            });

            holder.downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new ThemeActionDialog(context, title, date, false);
                    App.getInstance().trackEvent("TG " + App.flavor, "Button Click Download", title);
                }
            });

            holder.downloadButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    new ThemeActionDialog(context, title, date, true);
                    App.getInstance().trackEvent("TG " + App.flavor, "Button LongClick Download", title);
                    return true;
                }
            });
            // A theme dated after the last update gets a bold title and a tinted label. The
            // new-theme tint and text overwrite the update ones when the theme is new. The else
            // branch resets the typeface and hides the label because a recycled holder would
            // otherwise keep the previous row's look.
            if (ThemeConfig2.lastUpdate < dateMillis) {
                holder.titleText.setTypeface(null, Typeface.BOLD);

                holder.updateLabel.getBackground().setColorFilter(updateColor, PorterDuff.Mode.MULTIPLY);
                holder.updateLabel.setText(R.string.update);
                if (finalIsNew) {
                    holder.updateLabel.getBackground().setColorFilter(newThemeColor, PorterDuff.Mode.MULTIPLY);
                    holder.updateLabel.setText(R.string.newTheme);
                }
                holder.updateLabel.setVisibility(View.VISIBLE);
            } else {
                holder.titleText.setTypeface(null, Typeface.NORMAL);
                holder.updateLabel.setVisibility(View.INVISIBLE);
            }

            try {
                // A NullPointerException from building the popup menu is printed, and binding goes
                // on with the rest of the row.
                holder.overflowButton.setOnClickListener(new ThemePopupMenu(context, title, date, item.menuInfo));
            } catch (NullPointerException n) {
                n.printStackTrace();
            }

            if (getQuery() != null) {
                String query = getQuery();
                // Example: the query "blue" on "Deep Blue" gives start 5 and end 9, and those
                // letters are drawn bold in the accent colour. The spanned text is the bare title,
                // so a numbered row shows no "n. " prefix while it matches.
                int start = title.toLowerCase(Locale.US).indexOf(query.toLowerCase(Locale.US));
                int end = start + query.length();

                if (start != -1) {
                    if (query.length() > 0)
                        holder.titleText.setTextColor(Color.WHITE);

                    Spannable spanText = new SpannableString(title);


                    // A single empty state set matches every view state, so the span keeps the
                    // accent colour when the title is pressed or disabled.
                    int[][] states = new int[][]{
                            new int[]{}, // any state
                    };

                    int[] colors = new int[]{
                            ThemeHelper.getAccentColor(), // same color for every state
                    };

                    ColorStateList colorStateList = new ColorStateList(states, colors);
                    spanText.setSpan(new TextAppearanceSpan(null, Typeface.BOLD, -1,
                            colorStateList, null), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    // An empty query matches at index 0, so it reaches this branch; the plain
                    // numbered title is shown then.
                    if (query.length() > 0)
                        holder.titleText.setText(spanText);
                    else
                        holder.titleText.setText(themeTitle);
                } else
                    holder.titleText.setText(themeTitle);
            } else
                holder.titleText.setText(themeTitle);

            holder.dateText.setText(dateStr);
            holder.versionText.setText(version);

            // Full images live under themes/ and thumbnails under themes/thumbs/, both named from
            // the theme title plus a fixed suffix.
            final String mainUrl = ThemeConfig2.baseDir + "themes/" + title + "_main.jpg";
            final String mainThumbUrl = ThemeConfig2.baseDir + "themes/thumbs/" + title + "_main_thumb.jpg";
            final boolean finalIsWallpaper = item.hasWallpaper();
            // A one-element array lets the contacts load listener change the flag that the click
            // handlers read later. It starts as the wallpaper flag and is replaced once the
            // contacts thumbnail succeeds or fails.
            final boolean[] finalIsContacts = {finalIsWallpaper};

            // Keying the cache signature on the date string means a changed date loads fresh
            // thumbnails instead of cached ones. Returning false from both callbacks lets Glide go
            // on to show the image or the error state.
            Glide.with(context)
                    .load(mainThumbUrl)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .signature(new ObjectKey(date))
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            // Each thumbnail URL is added to the shared installed list once,
                            // however many times the row is bound.
                            if (!ThemeConfig2.installed.contains(mainThumbUrl))
                                ThemeConfig2.installed.add(mainThumbUrl);
                            return false;
                        }
                    })
                    .into(holder.mainImage);
            holder.mainImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openDetails(mainUrl, 0, (ImageView) v, finalIsWallpaper, date, rating, downloads, downloadsToday, categories, finalIsContacts[0]);
                }
            });
            final String chatUrl = ThemeConfig2.baseDir + "themes/" + title + "_chat.jpg";
            final String chatThumbUrl = ThemeConfig2.baseDir + "themes/thumbs/" + title + "_chat_thumb.jpg";

            Glide.with(context)
                    .load(chatThumbUrl)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .signature(new ObjectKey(date))
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            if (!ThemeConfig2.installed.contains(chatThumbUrl))
                                ThemeConfig2.installed.add(chatThumbUrl);
                            return false;
                        }
                    })
                    .into(holder.chatImage);
            holder.chatImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openDetails(chatUrl, 1, (ImageView) v, finalIsWallpaper, date, rating, downloads, downloadsToday, categories, finalIsContacts[0]);
                }
            });

            final String contactsUrl = ThemeConfig2.baseDir + "themes/" + title + "_contacts.jpg";
            final String contactsThumbUrl = ThemeConfig2.baseDir + "themes/thumbs/" + title + "_contacts_thumb.jpg";
            Glide.with(context)
                    .load(contactsThumbUrl)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .signature(new ObjectKey(date))
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            // A failed contacts thumbnail clears the flag that is passed on to the
                            // details screen.
                            finalIsContacts[0] = false;
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            finalIsContacts[0] = true;
                            if (!ThemeConfig2.installed.contains(contactsThumbUrl))
                                ThemeConfig2.installed.add(contactsThumbUrl);
                            return false;
                        }
                    })
                    .into(holder.contactsImage);
            holder.contactsImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A contacts tap does nothing until that thumbnail has loaded at least once
                    // and been recorded in installed.
                    if (!ThemeConfig2.installed.contains(contactsThumbUrl))
                        return;
                    openDetails(contactsUrl, 2, (ImageView) v, finalIsWallpaper, date, rating, downloads, downloadsToday, categories, finalIsContacts[0]);
                }
            });


            // A null title counts as not favourite, without calling FavouriteTheme.
            boolean fav = title != null && FavouriteTheme.exists(title);
            if (fav)
                holder.favoriteIcon.setColorFilter(ThemeHelper.getAccentColor(), PorterDuff.Mode.SRC_IN);
            else
                holder.favoriteIcon.setColorFilter(favoriteOffColor, PorterDuff.Mode.SRC_IN);

            // Storing the state and name on the view lets the click handler toggle from the icon's
            // current tag instead of the values captured at bind time.
            holder.favoriteIcon.setTag(R.string.tag_0, fav); // favorite check
            holder.favoriteIcon.setTag(R.string.tag_1, title); // themeName
            holder.favoriteIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean fav = Boolean.valueOf(v.getTag(R.string.tag_0).toString());
                    String theme = v.getTag(R.string.tag_1).toString();

                    if (fav) {
                        ((ImageView) v).setColorFilter(favoriteOffColor, PorterDuff.Mode.SRC_IN);
                        FavouriteTheme.remove(theme);
                    } else {
                        ((ImageView) v).setColorFilter(ThemeHelper.getAccentColor(), PorterDuff.Mode.SRC_IN);
                        FavouriteTheme.add(theme);
                    }
                    // Every row is redrawn to show the favourite change. The tag is then flipped
                    // so the next tap reverses it.
                    notifyDataSetChanged();
                    v.setTag(R.string.tag_0, !fav);
                    // The message goes to the listener when one is set; otherwise it is shown as a
                    // toast with the same wording.
                    String msg = v.getContext().getString(!fav ? R.string.AddedToFavorites : R.string.RemovedFromFavorites, theme);
                    if (messageListener != null)
                        messageListener.onMessage(msg);
                    else if (v.getContext() != null)
                        Toast.makeText(v.getContext(), v.getContext().getString(fav ? R.string.RemovedFromFavorites : R.string.AddedToFavorites, theme), Toast.LENGTH_SHORT).show();
                }
            });

            holder.titleText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (tagListener != null) {
                        // The title is split on dots, and the second part is taken when there are
                        // three or more. For example, "3. Dark.Blue" gives "Dark", "Dark.Blue"
                        // gives "Dark", and "3. Dark Blue" gives "3".
                        String[] tags = ((TextView) v).getText().toString().split("\\.");
                        String text = tags.length > 2 ? tags[1] : tags[0];
                        tagListener.onResult(text.trim());
                    }
                }
            });
        }
    }

    /**
     * Looks up each child view once per inflated card, so later binds reuse these references.
     */
    private class ThemeViewHolder extends RecyclerView.ViewHolder {
        private CardView cardView;
        public TextView sectionText;
        public TextView titleText;
        public Button applyButton;
        public Button downloadButton;
        public ImageView mainImage;
        public ImageView chatImage;
        public ImageView contactsImage;
        public TextView updateLabel;
        public TextView dateText;
        public TextView versionText;
        public RatingBar ratingBar;
        public TextView counterText;
        public ImageView overflowButton;
        public ImageView favoriteIcon;

        private ThemeViewHolder(View v) {
            super(v);
            cardView = (CardView) v.findViewById(R.id.card_view);
            sectionText = (TextView) v.findViewById(R.id.sectionTv);
            titleText = (TextView) v.findViewById(R.id.title);
            applyButton = (Button) v.findViewById(R.id.apply_btn);
            downloadButton = (Button)v.findViewById(R.id.download_btn);

            mainImage = (ImageView) v.findViewById(R.id.image);
            chatImage = (ImageView) v.findViewById(R.id.image2);
            contactsImage = (ImageView) v.findViewById(R.id.image3);

            updateLabel = (TextView) v.findViewById(R.id.label);
            dateText = (TextView) v.findViewById(R.id.date);
            versionText = (TextView) v.findViewById(R.id.version);

            ratingBar = (RatingBar) v.findViewById(R.id.ratingBar);
            counterText = (TextView) v.findViewById(R.id.counter);

            overflowButton = (ImageView) v.findViewById(R.id.item_overflow);
            favoriteIcon = (ImageView) v.findViewById(R.id.fav_icon);
        }
    }
}
