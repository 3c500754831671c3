/*
 * Binds a list of theme entries to cards in a RecyclerView. Each card shows two thumbnails, a
 * title and user split from the entry's key, a date, detail or rating line, a status label, and
 * favourite, share, rate and menu buttons. The adapter keeps the full list and a visible list; the
 * inner filter builds a narrowed list off the main thread and publishes it with the lowered query,
 * which binding then uses to highlight the match inside the key. Image URLs are built from
 * ThemeConfig.baseDir and the key, and each thumbnail that loads is recorded in the shared
 * ThemeConfig.installed list. Tapping a thumbnail opens DetailsActivity with extras gathered
 * during binding, and toggling the heart updates FavouriteTheme, shows a message and posts a like
 * statistic.
 */
package es.renlavik.telegram.themes.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;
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

import es.renlavik.telegram.themes.R;
import es.renlavik.telegram.themes.ThemeConfig;
import es.renlavik.telegram.themes.ThemeHelper;
import es.renlavik.telegram.themes.ThemeUtils;
import es.renlavik.telegram.themes.activities.DetailsActivity;
import es.renlavik.telegram.themes.callbacks.MessageCallback;
import es.renlavik.telegram.themes.callbacks.StringCallback;
import es.renlavik.telegram.themes.objects.FavouriteTheme;
import es.renlavik.telegram.themes.objects.RatingDialog;
import es.renlavik.telegram.themes.objects.SharePopupMenu;
import es.renlavik.telegram.themes.objects.ThemeItem;
import es.renlavik.telegram.themes.objects.ThemePopupMenu;
import es.renlavik.telegram.themes.tasks.StatsPostTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The generic holder type is RecyclerView.ViewHolder, but onCreateViewHolder only ever returns
 * ThemeViewHolder, so the cast in onBindViewHolder holds.
 */
public class ThemeListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable
{
    /**
     * Created with the adapter and never set to null in this class, so the lazy creation in
     * getFilter and the empty-string branch of getSearchQuery are not reached here.
     */
    private ThemeFilter filter = new ThemeFilter();

    /**
     * ARGB colours: darkTextColor is the title colour in day mode and neutralTint is the heart
     * tint when the theme is not a favourite.
     */
    private final int darkTextColor = 0xFF555555;
    private final int favoriteTint = 0xFFD32F2F;
    private final int neutralTint = 0xFFBCBCBC;
    /**
     * Label backgrounds use alpha 0xDD and are applied with MULTIPLY over the label's own
     * drawable, orange for an update and red for a new theme.
     */
    private final int updateBackground = 0xDDFB8C00; // Update
    private final int newThemeBackground = 0xDDE53935; // New

    private Context context;
    private StringCallback clickListener;
    private MessageCallback favoriteListener;
    /**
     * Chooses the bottom line: zero or below shows the decoded date, 1 shows the item's detail and
     * 4 shows the rating; any other value leaves dateView untouched.
     */
    private int dateMode;
    /**
     * Null until the filter first publishes, then the lowered constraint, which is an empty string
     * when the filter is cleared.
     */
    private String searchQuery;
    /**
     * When true, binding strips card margins, compat padding and corner radius.
     */
    private boolean flatCards;
    /**
     * Formats the millisecond timestamp decoded from each item's name as day/month/two-digit year
     * in the device's default locale.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yy", Locale.getDefault());

    /**
     * Object that contains the items in the grid
     */
    private List<ThemeItem> items;

    /**
     * List to be displayed in the grid, that potentially contains less
     * items than items
     */
    private List<ThemeItem> visibleItems;

    public ThemeListAdapter(Context context, List<ThemeItem> items)
    {
        // RecyclerView rejects setHasStableIds once the adapter has observers, so it has to be set
        // here, before the adapter is attached.
        setHasStableIds(true);
        this.context = context;
        // visibleItems starts as the very same list object as items, so with no filter applied the
        // grid shows every item.
        this.items = items;
        // Just by default
        this.visibleItems = items;
    }

    @Override
    public int getItemCount()
    {
        // A null visible list gives zero rows instead of throwing.
        return (visibleItems != null) ? visibleItems.size() : 0;
    }

    @Override
    public long getItemId(int position)
    {
        // Returns the index of the first element equal, per ThemeItem.equals, to the one at
        // position; without equal duplicates this is the position itself, so ids stay stable while
        // the visible list is unchanged.
        return visibleItems.indexOf(visibleItems.get(position));
    }

    /**
     * Packs everything the details screen needs into intent extras; position is 0 from the main
     * thumbnail and 1 from the chat thumbnail, and lastUpdate receives the item's raw name string.
     */
    private void startDetails(String url, int position, ImageView imageView, boolean shareWallpaper,
                              String lastUpdate, float rating, String downloads, String downloadsToday, String categories, boolean shareContacts)
    {
        Intent detailIntent = new Intent(context, DetailsActivity.class);
        detailIntent.putExtra("com.nostra13.example.universalimageloader.FRAGMENT_INDEX", 2);
        detailIntent.putExtra("com.nostra13.example.universalimageloader.IMAGE_URL", url);
        detailIntent.putExtra("com.nostra13.example.universalimageloader.IMAGE_POSITION", position);
        detailIntent.putExtra("es.renlavik.telegram.themes.WALLPAPER", shareWallpaper);
        detailIntent.putExtra("es.renlavik.telegram.themes.CONTACTS", shareContacts);
        detailIntent.putExtra("es.renlavik.telegram.themes.DATE", lastUpdate);
        detailIntent.putExtra("es.renlavik.telegram.themes.DOWNLOADS", downloads);
        detailIntent.putExtra("es.renlavik.telegram.themes.DOWNLOADS_TODAY", downloadsToday);
        detailIntent.putExtra("es.renlavik.telegram.themes.CATEGORIES", categories);
        detailIntent.putExtra("es.renlavik.telegram.themes.RATING", rating);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            context.startActivity(detailIntent);
        }
        else
        {
            context.startActivity(detailIntent);
        }

    }

    private void sendLike(String theme, boolean like)
    {
        // The stat key is the theme key plus ".likes", posted with the device's Android id; the
        // like flag passed to StatsPostTask tells it whether the like is added or taken back.
        String themeWithDot = theme +".likes";
        new StatsPostTask(like).execute(themeWithDot,
                ThemeUtils.getAndroidId(context));
    }

    @Override
    public Filter getFilter()
    {
        if (filter == null)
        {
            filter = new ThemeFilter();
        }
        return filter;
    }

    /**
     * Returns null before the first publish, which onBindViewHolder checks before highlighting.
     */
    public String getSearchQuery()
    {
        if (filter == null)
        {
            return "";
        }
        else return searchQuery;
    }

    public void setItems(List<ThemeItem> items)
    {
        // The lists are replaced only when the new list differs by equals, so passing an equal
        // list leaves any active filter in place; a different list resets visibleItems to the full
        // list and redraws.
        if (this.items == null || this.items.equals(items) == false)
        {
            this.items = items;
            this.visibleItems = items;
            this.notifyDataSetChanged();
        }
    }

    public void setFlatCards(boolean flatCards)
    {
        this.flatCards = flatCards;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        ThemeViewHolder viewHolder = (ThemeViewHolder)holder;
        // There is no matching else, so these settings are only ever applied here, never undone.
        if (flatCards)
        {
            ((ViewGroup.MarginLayoutParams) viewHolder.cardView.getLayoutParams()).setMargins(0, 0, 0, 0);
            viewHolder.cardView.setUseCompatPadding(false);
            viewHolder.cardView.setRadius(0);
        }

        // Only explicit night or day modes set the title colour; any other mode leaves the
        // layout's colour.
        if (ThemeHelper.getNightMode(context) == AppCompatDelegate.MODE_NIGHT_YES)
            viewHolder.titleView.setTextColor(Color.WHITE);
        else if (ThemeHelper.getNightMode(context) == AppCompatDelegate.MODE_NIGHT_NO)
            viewHolder.titleView.setTextColor(darkTextColor);

        // With lastUpdate at 0 every item starts out counted as new; otherwise only names
        // containing "N" become new below.
        boolean newTheme = ThemeConfig.lastUpdate == 0;

        // Guards against binding an empty or null list.
        if (visibleItems != null && visibleItems.size() > 0)
        {
            ThemeItem theme = visibleItems.get(position);
            final String snickName = theme.name;
            final String title = theme.getTitle();
            final String username = theme.getUsername();
            final String themeName = theme.key;
            final String downloads = theme.getDownloads();
            final String downloadsToday = theme.getDownloadsToday();
            final String categories = theme.getCategories();
            final Float rating = theme.getRating();

            // The same name string is passed to startDetails as the DATE extra.
            final String temaChat = theme.name; // es el que tiene el ¿¿N?? gordo
            // le quitamos la N y lo convertomos a long

            Long posibleNuevo;
            try
            {
                // The name holds a seconds timestamp, optionally with a marker letter; the last
                // character is dropped and the rest is scaled to milliseconds, so "12N" gives 12
                // and then 12000 ms and marks the theme new.
                if(snickName.contains("N"))
                {
                    newTheme = true;
                    posibleNuevo = Long.parseLong(snickName.substring(0,snickName.length() - 1)) * 1000L;
                }
                else
                {
                    posibleNuevo = Long.parseLong(snickName) * 1000L;
                }

            }
            catch (NumberFormatException n)
            {
                // A name that doesn't parse yields 0, so the formatted date is the epoch and the
                // label test below compares against 0.
                posibleNuevo = 0L;
            }

            String dateString = dateFormat.format(new Date(posibleNuevo));

            //aquí gestionamos el update y los nuevos
            if(ThemeConfig.lastUpdate < posibleNuevo )
            {
                // Shown only when the item's timestamp is newer than ThemeConfig.lastUpdate; the
                // orange update look is then overwritten by the red new look when newTheme is set.
                viewHolder.labelView.getBackground().setColorFilter(updateBackground, PorterDuff.Mode.MULTIPLY);
                viewHolder.labelView.setText(R.string.update);

                if (newTheme)
                {
                    viewHolder.labelView.getBackground().setColorFilter(newThemeBackground, PorterDuff.Mode.MULTIPLY);
                    viewHolder.labelView.setText(R.string.newTheme);
                }

                viewHolder.labelView.setVisibility(View.VISIBLE);
            }
            else
            {
                // INVISIBLE keeps the label's space in the layout and hides any label left over
                // from a recycled card.
                viewHolder.labelView.setVisibility(View.INVISIBLE);
            }

            // searchQuery stays null until the filter first publishes, and so does the value
            // returned here, since filter is never null after construction.
            if(getSearchQuery() != null)
            {
                // Worked example: key "user.night" with query "ni" gives indice 5, indicePunto 4
                // and indiceFin 7, so the match covers "ni".
                int indice = themeName.toLowerCase(Locale.US).indexOf(getSearchQuery().toLowerCase(Locale.US));
                int indicePunto = themeName.toLowerCase(Locale.US).indexOf('.');
                final int indiceFin = indice + getSearchQuery().length();

                // When the key doesn't contain the query, the plain title and username are shown.
                if (indice != -1)
                {

                    if (getSearchQuery().length() > 0)
                    {
                        if(ThemeHelper.getNightMode(context) == AppCompatDelegate.MODE_NIGHT_YES)
                           viewHolder.titleView.setTextColor(Color.WHITE);
                        else if(ThemeHelper.getNightMode(context) == AppCompatDelegate.MODE_NIGHT_NO)
                            viewHolder.titleView.setTextColor(darkTextColor);
                    }
                    Spannable spanText = new SpannableString(themeName);
                    // A state list with a single empty state set matches every view state, so the
                    // highlight always uses the current accent colour.
                    ColorStateList csl = new ColorStateList(new int[][]{new int[]{}},
                            new int[]{ThemeHelper.getAccentColor()});
                    // Bolds and colours the matched range over the whole key, before the key is
                    // split into title and user.
                    spanText.setSpan(new TextAppearanceSpan(null, Typeface.BOLD, -1, csl, null), indice, indiceFin, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    if (getSearchQuery().length() > 0)
                    {
                        // Text after the first dot becomes the title and text before it the user,
                        // so "user.night" shows "night" with "ni" highlighted and "user".
                        viewHolder.titleView.setText(spanText.subSequence(indicePunto + 1, themeName.length()));
                        viewHolder.userView.setText(spanText.subSequence(0, indicePunto));
                    }
                    else
                    {
                        // An empty query makes indexOf return 0, so this branch is how a cleared
                        // search shows plain text.
                        viewHolder.titleView.setText(title);
                        viewHolder.userView.setText(username);
                    }
                }
                else
                {
                    viewHolder.titleView.setText(title);
                    viewHolder.userView.setText(username);
                }
            }
            else
            {
                viewHolder.titleView.setText(title);
                viewHolder.userView.setText(username);
            }

            if (dateMode <= 0)
            {
                // Date
                viewHolder.dateView.setText(dateString);
            }
            else if (dateMode == 1)
            {
                viewHolder.dateView.setText(theme.detail);
            }
            else if(dateMode == 4) // rating
            {
                // Concatenation turns the boxed Float into text, for example 4.5 into "4.5".
                viewHolder.dateView.setText("" + rating);
            }

            // Full images and thumbnails share a naming scheme, e.g. key "user.night" gives
            // baseDir + "themes/user.night_main.jpg" and baseDir +
            // "themes/thumbs/user.night_main_thumb.jpg".
            final String imageUrl = ThemeConfig.baseDir + "themes/" + themeName + "_main.jpg";
            final String thumbUrlMain = ThemeConfig.baseDir + "themes/thumbs/" +themeName + "_main_thumb.jpg";
            final boolean shareWallpaperFinal = theme.hasWallpaper();
            // A one-element array lets the Glide listener below change the value that the click
            // handlers read later; it starts as the wallpaper flag until the preload finishes.
            final boolean[] shareContacts = { shareWallpaperFinal };

            final String contactUrlThumb = ThemeConfig.baseDir + "themes/thumbs/" +themeName + "_contacts_thumb.jpg";

            // Preloads the contacts thumbnail only to learn whether it exists; signing with the
            // item's name makes a changed timestamp bypass the cached copy.
            Glide.with(context).
                    load(contactUrlThumb).
                    transition(DrawableTransitionOptions.withCrossFade()).
                    diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).
                    signature(new ObjectKey(snickName)).
                    listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object o, Target<Drawable> target, boolean b) {
                            // Returning false lets Glide go on with its normal failure handling.
                            shareContacts[0] = false;
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable drawable, Object o, Target<Drawable> target, DataSource dataSource, boolean b) {
                            // Returning false lets Glide deliver the resource as usual.
                            shareContacts[0] = true;
                            return false;
                        }
                    }).
                    preload();
                    // Load theme ¿main? image
                    Glide.with(viewHolder.mainImage.getContext())
                            .load(thumbUrlMain)
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .signature(new ObjectKey(snickName))
                            .listener(new RequestListener<Drawable>() {
                                        @Override
                                        public boolean onLoadFailed(@Nullable GlideException e, Object o, Target<Drawable> target, boolean b) {
                                            return false;
                                        }

                                        @Override
                                        public boolean onResourceReady(Drawable drawable, Object o, Target<Drawable> target, DataSource dataSource, boolean b) {
                                            // The contains check keeps each URL in the shared list
                                            // at most once.
                                            if (ThemeConfig.installed.contains(thumbUrlMain) == false)
                                                ThemeConfig.installed.add(thumbUrlMain);
                                            return false;
                                        }
                                    }
                            )
                            .into(viewHolder.mainImage);

                    // The click reads shareContacts[0] at tap time, so it reflects the preload
                    // result if that has finished by then.
                    viewHolder.mainImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            startDetails(imageUrl, 0, (ImageView)view, shareWallpaperFinal,temaChat, rating, downloads, downloadsToday, categories, shareContacts[0]);
                        }
                    });

                    final String imageUrl2 = ThemeConfig.baseDir + "themes/" + themeName + "_chat.jpg";
                    final String thumbUrlChat = ThemeConfig.baseDir +"themes/thumbs/" +themeName + "_chat_thumb.jpg";

                    Glide
                            .with(viewHolder.chatImage.getContext())
                            .load(thumbUrlChat)
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .signature(new ObjectKey(snickName))
                            .listener(new RequestListener<Drawable>() {
                                @Override
                                public boolean onLoadFailed(@Nullable GlideException e, Object o, Target<Drawable> target, boolean b) {
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Drawable drawable, Object o, Target<Drawable> target, DataSource dataSource, boolean b) {
                                    if (ThemeConfig.installed.contains(thumbUrlChat) == false)
                                        ThemeConfig.installed.add(thumbUrlChat);
                                    return false;
                                }
                            })
                            .into(viewHolder.chatImage);

                    viewHolder.chatImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            startDetails(imageUrl2, 1, (ImageView)view, shareWallpaperFinal ,temaChat, rating, downloads, downloadsToday, categories, shareContacts[0]);
                        }
                    });

                    // The two true flags are passed through unchanged to ThemePopupMenu, together
                    // with the key, name and author.
                    viewHolder.overflowButton.setOnClickListener(new ThemePopupMenu(context,
                            themeName,snickName, theme.author, true, true));

                    // A null key is never treated as a favourite.
                    boolean isFavourite = themeName != null && FavouriteTheme.exists(themeName) == true;

                    if (isFavourite == true)
                        viewHolder.likeButton.setColorFilter(ThemeHelper.getAccentColor(), PorterDuff.Mode.MULTIPLY);
                    else
                    viewHolder.likeButton.setColorFilter(neutralTint, PorterDuff.Mode.MULTIPLY);

                    // The tag holds the live favourite state, so each tap reads what the last tap
                    // stored, not the value captured at bind time.
                    viewHolder.likeButton.setTag(R.string.tag_0, isFavourite);
                    viewHolder.likeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Almacena favoritos
                            boolean isFavourite = Boolean.valueOf(view.getTag(R.string.tag_0).toString());

                            // Toggles the tint and the stored favourite together so the icon and
                            // the stored set agree.
                            if (isFavourite) {
                                ((ImageView) view).setColorFilter(neutralTint, PorterDuff.Mode.MULTIPLY);
                                FavouriteTheme.remove(themeName);
                            } else {
                                ((ImageView) view).setColorFilter(ThemeHelper.getAccentColor(), PorterDuff.Mode.MULTIPLY);
                                FavouriteTheme.add(themeName);
                            }

                            // Stores the flipped state for the next tap.
                            view.setTag(R.string.tag_0, !isFavourite);

                            // The message is chosen by the new state, and the theme key fills the
                            // placeholder in the string.
                            int stringId = !isFavourite ? R.string.AddedToFavorites : R.string.RemovedFromFavorites;

                            String ourText = view.getContext().getString(stringId, themeName);

                            // A registered listener takes the message instead of a Toast, and the
                            // Toast also needs a context.
                            if (favoriteListener != null)
                                favoriteListener.onMessage(ourText);
                            else if (view.getContext() != null)
                                Toast.makeText(view.getContext(), ourText, Toast.LENGTH_SHORT).show();

                            // Reports the new state, so adding a favourite sends a like and
                            // removing it takes one back.
                            sendLike(themeName, !isFavourite);
                        }
                    });

                    viewHolder.shareButton.setOnClickListener(new SharePopupMenu(context, themeName));
                    // Returning true consumes the long press, so the share popup from the plain
                    // click does not open as well.
                    viewHolder.shareButton.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            ThemeUtils.shareThemeLink(context, themeName);
                            return true;
                        }
                    });

                    final String votes = theme.getVotes();
                    viewHolder.rateButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Constructing the dialog is all this handler does, with the key and
                            // the vote count read at bind time.
                            new RatingDialog(context, themeName, votes);
                        }
                    });

                    viewHolder.userView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Passes on the text shown in the user field, which during a search is
                            // the part of the key before the dot.
                            if (clickListener != null)
                                clickListener.onResult(((TextView) view).getText().toString());
                        }
                    });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // attachToRoot is false because RecyclerView attaches item views itself.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_theme_simple, parent, false);
        return new ThemeViewHolder(itemView);
    }

    /**
     * Keeps the items whose key contains the query
     */
    private class ThemeFilter extends Filter
    {
        @Override
        protected FilterResults performFiltering(CharSequence constraint)
        {
            // This runs on a worker thread; publishResults stores the lowercased query that binding
            // uses for highlighting, together with the list it gives.
            String searchQuery = constraint.toString().toLowerCase();
            FilterResults results = new FilterResults();
            // An empty constraint skips the scan and returns the full list itself.
            if (constraint.toString().length() > 0)
            {
                List<ThemeItem> items = ThemeListAdapter.this.items;
                List<ThemeItem> themeNames = new ArrayList<>(items.size());

                for (int i = 0; i < items.size(); i++)
                {
                    // Matching lowercases in the default locale, while binding lowercases with
                    // Locale.US for the highlight position.
                    if (items.get(i).key.toLowerCase().contains(searchQuery))
                    {
                        themeNames.add(items.get(i));
                    }
                }
                results.count = themeNames.size();
                results.values = themeNames;
            }
            else
            {
                results.count = items.size();
                results.values = items;
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results)
        {
            // Runs on the main thread, so replacing visibleItems and redrawing cannot race with
            // binding.
            searchQuery = constraint.toString().toLowerCase();
            visibleItems = (List)results.values;
            notifyDataSetChanged();
        }
    }

    /**
     * Looks up the card's views once per holder so binding doesn't repeat findViewById.
     */
    private class ThemeViewHolder extends RecyclerView.ViewHolder
    {
        private ImageView mainImage, chatImage;
        private ImageView overflowButton, likeButton, shareButton, rateButton;
        private TextView titleView, labelView, userView, dateView;

        private CardView cardView;
        private ThemeViewHolder(View v)
        {
            super(v);
            // put everything in the variables
            cardView = (CardView) v.findViewById(R.id.card_view);
            labelView= (TextView) v.findViewById(R.id.label);
            titleView= (TextView) v.findViewById(R.id.theme_title);
            userView = (TextView) v.findViewById(R.id.user_title);
            dateView= (TextView) v.findViewById(R.id.data);

            overflowButton= (ImageView) v.findViewById(R.id.item_overflow);
            shareButton = (ImageView) v.findViewById(R.id.ivShare);
            likeButton = (ImageView) v.findViewById(R.id.ivLike);
            rateButton = (ImageView) v.findViewById(R.id.ivRate);
            mainImage = (ImageView) v.findViewById(R.id.image);
            chatImage = (ImageView) v.findViewById(R.id.image2);

        }
    }

    /**
     * Selects what the data label shows
     * @param dateMode
     */
    public void setDateMode(int dateMode)
    {
        // Takes effect on the next bind; nothing is redrawn here.
        this.dateMode = dateMode;
    }

    public void setClickListener(StringCallback clickListener)
    {
        // May be null, in which case taps on the user field do nothing.
        this.clickListener = clickListener;
    }

    public void setFavoriteListener(MessageCallback favoriteListener)
    {
        // When null, favourite changes are reported with a Toast instead.
        this.favoriteListener = favoriteListener;
    }
}
