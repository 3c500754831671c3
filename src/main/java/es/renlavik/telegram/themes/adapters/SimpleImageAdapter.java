/*
 * Shows themes as cards in a RecyclerView, each with two thumbnails, a new or updated badge, a
 * date, download or rating field, and buttons for favourite, share, rate, overflow and author
 * search. The adapter keeps a private copy of the full list and a displayed view of it. The
 * Filterable ValueFilter narrows that view by title substring and remembers the search text, which
 * binding uses to highlight the match. Binding loads thumbnails with Glide and wires handlers that
 * open DetailsActivity, toggle favourites (saved locally and sent through SendLikesAsync and
 * Firestore), or pass the author name to a SearchDelegate.
 */
package es.renlavik.telegram.themes.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityOptionsCompat;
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
import es.renlavik.telegram.themes.firebase.FirebaseController;
import es.renlavik.telegram.themes.interfaces.SearchDelegate;
import es.renlavik.telegram.themes.interfaces.ShowSnackBarDelegate;
import es.renlavik.telegram.themes.objects.Favourite;
import es.renlavik.telegram.themes.objects.OnOverflowSelectedListener;
import es.renlavik.telegram.themes.objects.OnShareSelectedListener;
import es.renlavik.telegram.themes.objects.RateDialog;
import es.renlavik.telegram.themes.objects.Theme;
import es.renlavik.telegram.themes.tasks.SendLikesAsync;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SimpleImageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {
    private static final String TAG = "SimpleImageAdapter";
    private Context mContext;
    /**
     * Private copy of the themes passed in, and ValueFilter always searches this full list.
     */
    private List<Theme> list;
    /**
     * The list actually displayed: either the same object as list or a filtered sublist.
     * getItemCount, getItemId and binding all read it.
     */
    private List<Theme> filteredList;
    /**
     * Selects what the data field shows: 0 or less the date, 1 the total downloads, 4 the rating.
     * Any other value leaves the field's text untouched.
     */
    private int mSortBy;
    private ValueFilter valueFilter=new ValueFilter();
    private SearchDelegate delegate;
    private ShowSnackBarDelegate showSnackBarDelegate;
    private static final int THEME_TITLE_DAY_COLOR = 0xFF555555;
    /**
     * Lowercased constraint of the last filter run, and null until a filter has run, which turns
     * off highlighting.
     */
    private String filterString;
    private final int fav_on_color = 0xFFD32F2F;
    private final int fav_off_color = 0xFFbcbcbc;
    /**
     * Set by setCompactList and read only at bind time, so it must be set before rows are bound to
     * take effect.
     */
    private boolean mCompact = false;

    private final int update_label_color = 0xDDFB8C00;
    private final int new_label_color = 0xDDE53935;

    /**
     * Theme dates are epoch seconds, shown as day/month/two-digit year.
     */
    private SimpleDateFormat formatter=new SimpleDateFormat("dd/MM/yy", Locale.getDefault());

    // Constructor
    public SimpleImageAdapter(Context mContext, List<Theme> aList) {
        // Ids come from getItemId, which yields the hash of the item's title.
        setHasStableIds(true);

        this.mContext = mContext;
        // Copying means later changes to the caller's list do not alter what is shown until
        // refreshList is called.
        list=aList != null ? new ArrayList<Theme>(aList) : null;
        filteredList=list;
    }

    /**
     * Looks up the row's views once per inflated layout so binding does not search the view tree
     * again.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder {

        private CardView cardView;
        private TextView label;
        private TextView theme_title;
        private TextView user_title;
        private TextView data;
        private ImageView overflow;
        private ImageView share;
        private ImageView like;
        private ImageView rate;
        private ImageView image;
        private ImageView image2;

        private ItemViewHolder(View v){
            super(v);

            cardView= v.findViewById(R.id.card_view);
            label = v.findViewById(R.id.new_label);
            theme_title = v.findViewById(R.id.theme_title);
            user_title = v.findViewById(R.id.user_title);
            data = v.findViewById(R.id.data);
            overflow = v.findViewById(R.id.overflow);
            share= v.findViewById(R.id.share);
            like= v.findViewById(R.id.like);
            rate= v.findViewById(R.id.rate);
            image = v.findViewById(R.id.image);
            image2 = v.findViewById(R.id.image2);

        }
    }



    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.understitials_images, parent, false);
        return new ItemViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final @NonNull RecyclerView.ViewHolder holder, int position) {
        // onCreateViewHolder creates only ItemViewHolder, so this cast always holds.
        final ItemViewHolder itemHolder = (ItemViewHolder) holder;

        // Compact mode strips card margins, compat padding and corner radius so cards sit edge to
        // edge.
        if (mCompact){
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) itemHolder.cardView.getLayoutParams();
            p.setMargins(0, 0, 0, 0);
            itemHolder.cardView.setUseCompatPadding(false);
            itemHolder.cardView.setRadius(0);
        }
        // The title color is set on every bind because a recycled row may keep the color from its
        // previous theme. Night modes other than yes and no leave it as it was.
        if (ThemeHelper.getNightMode(mContext)==AppCompatDelegate.MODE_NIGHT_YES){
            itemHolder.theme_title.setTextColor(Color.WHITE);
        }else if (ThemeHelper.getNightMode(mContext)==AppCompatDelegate.MODE_NIGHT_NO){
            itemHolder.theme_title.setTextColor(THEME_TITLE_DAY_COLOR);
        }

        // A lastTime of zero means no earlier visit is recorded, so every theme is treated as new.
        boolean isNew=Globals.lastTime==0;

        if (filteredList!=null && filteredList.size()>0){
            final Theme currentTheme=filteredList.get(position);
            final  String themeName=currentTheme.getThemeName();
            final String themeUser=currentTheme.getThemeUser();
            final String url;
            final String url2;
            final String title = currentTheme.title;
            final String total= currentTheme.getTotal();
            final String today= currentTheme.getToday();
            final String categories= currentTheme.getCategories();
            final Float rating= currentTheme.getRating();
            final String date=currentTheme.date;
            long aux=0;

            // A trailing "N" marks a new theme
            try {
                // For example "123N" sets isNew and gives aux 123000 ms, "123" gives 123000 ms
                // without forcing new, and an unparseable date gives 0.
                if (date.contains("N")){
                    isNew=true;
                    aux=Long.parseLong(date.substring(0, date.length()-1))*1000;

                }else {
                    aux=Long.parseLong(date)*1000;
                }
            } catch (NumberFormatException e) {
                aux=0;
            }

            final String formattedDate=formatter.format(new Date(aux));

            // Themes dated after lastTime get the orange update badge, which turns into the red
            // new badge when isNew. INVISIBLE rather than GONE keeps the row layout unchanged.
            if (Globals.lastTime<aux){
                itemHolder.label.getBackground().setColorFilter(update_label_color, PorterDuff.Mode.MULTIPLY);
                itemHolder.label.setText(R.string.label_update);

                if (isNew) {
                    itemHolder.label.getBackground().setColorFilter(new_label_color, PorterDuff.Mode.MULTIPLY);
                    itemHolder.label.setText(R.string.label_new);
                }
                itemHolder.label.setVisibility(View.VISIBLE);
            }else{
                itemHolder.label.setVisibility(View.INVISIBLE);
            }

            if (getFilterValue()!=null){
                String filter=getFilterValue();
                int start=title.toLowerCase(Locale.US).indexOf(filter.toLowerCase(Locale.US));
                // Titles are split at the first dot: the part before it goes to user_title and the
                // rest to theme_title, carrying the highlight span with them.
                int point=title.toLowerCase(Locale.US).indexOf('.');
                int stop=start+filter.length();
                if (start!=-1){
                    if (filter.length()>0) {
                        if (ThemeHelper.getNightMode(mContext) == AppCompatDelegate.MODE_NIGHT_YES) {
                            itemHolder.theme_title.setTextColor(Color.WHITE);
                        } else if (ThemeHelper.getNightMode(mContext) == AppCompatDelegate.MODE_NIGHT_NO) {
                            itemHolder.theme_title.setTextColor(THEME_TITLE_DAY_COLOR);
                        }
                    }
                    Spannable spanText = new SpannableString(title);
                    int[][] states = new int[][]{new int[]{}};
                    int[] colors = new int[]{ThemeHelper.getAccentColor()};
                    ColorStateList colorStateList = new ColorStateList(states, colors);
                    // Example: title "user.Dark" with filter "da" gives start 5, stop 7 and point
                    // 4, so theme_title shows "Dark" with "Da" bold in the accent color and
                    // user_title shows "user".
                    spanText.setSpan(new TextAppearanceSpan(null, Typeface.BOLD, -1, colorStateList, null), start, stop, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // An empty filter matches at index 0 but spans nothing, so the plain name
                    // fields are shown instead.
                    if (filter.length() > 0) {
                        itemHolder.theme_title.setText(spanText.subSequence(point + 1, title.length()));
                        itemHolder.user_title.setText(spanText.subSequence(0, point));
                    } else {
                        itemHolder.theme_title.setText(themeName);
                        itemHolder.user_title.setText(themeUser);
                    }
                }else {
                    itemHolder.theme_title.setText(themeName);
                    itemHolder.user_title.setText(themeUser);
                }
            }else {
                itemHolder.theme_title.setText(themeName);
                itemHolder.user_title.setText(themeUser);
            }
            if (mSortBy<=0) {
                itemHolder.data.setText(formattedDate);
            }else if(mSortBy==1){
                itemHolder.data.setText(currentTheme.total);
            }else if(mSortBy==4){
                itemHolder.data.setText(rating+"");
            }

            // Full-size images and thumbnails are all derived from the title under Globals.SERVER.
            // url and url2 go to the details screen, and the thumbnails are shown in the row.
            url=Globals.SERVER+ "themes/" + title +"_main.jpg";

            final String thumb_main=Globals.SERVER+ "themes/thumbs/" + title +"_main_thumb.jpg";
            final String thumb_chat=Globals.SERVER+ "themes/thumbs/"  + title +"_chat_thumb.jpg";
            final String thumb_contacts=
                    Globals.SERVER+ "themes/thumbs/"  + title +"_contacts_thumb.jpg";
            // One-element arrays let the anonymous listeners write a value that the click handlers
            // read later. contacts starts as the wallpaper flag and is overwritten when the
            // contacts thumbnail preload succeeds or fails.
            final boolean[] wallpaper={currentTheme.hasWallpaper()};
            final boolean[] contacts={wallpaper[0]};


            // The contacts thumbnail is only preloaded into Glide's cache, never displayed. Its
            // outcome decides the CONTACTS extra, and a tap made before it finishes passes the
            // starting value.
            Glide.with(mContext).load(thumb_contacts).transition(DrawableTransitionOptions.withCrossFade()).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).
                    signature(new ObjectKey(date)).
                    listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            contacts[0] =false;
                            return false;
                        }
                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            contacts[0] =true;
                            return false;
                        }
                    }).
                    preload();

            // Keying the cache on the theme date makes Glide fetch the thumbnail again when the
            // date changes, while an unchanged theme is served from the disk cache.
            Glide.with(itemHolder.image.getContext()).load(thumb_main).transition(DrawableTransitionOptions.withCrossFade()).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).
                    signature(new ObjectKey(date)).
                    listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            // Returning false lets Glide continue its normal failure handling for
                            // the target.
                            return false;
                        }
                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            // Records each thumbnail URL that finished loading in the shared
                            // Globals.displayedImages list, at most once per URL.
                            if (!Globals.displayedImages.contains(thumb_main)) Globals.displayedImages.add(thumb_main);
                            return false;
                        }
                    }).
                into(itemHolder.image);

            itemHolder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // Index 0 tells the details screen the main image was tapped, and the chat
                    // image below passes 1.
                    openDetails(url, 0, (ImageView) view,wallpaper[0],date,rating,total,today,categories,contacts[0]);
                }
            });

            url2=Globals.SERVER+ "themes/" + title +"_chat.jpg";

            Glide.with(itemHolder.image2.getContext()).load(thumb_chat).transition(DrawableTransitionOptions.withCrossFade()).
                    diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).
                    signature(new ObjectKey(date)).
                    listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            return false;
                        }
                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            if (!Globals.displayedImages.contains(thumb_chat))Globals.displayedImages.add(thumb_chat);
                            return false;
                        }
                    }).
                    into(itemHolder.image2);


            itemHolder.image2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {

                    openDetails(url2, 1, (ImageView) view,wallpaper[0],date,rating,total,today,categories,contacts[0]);
                }
            });

            itemHolder.overflow.setOnClickListener(new OnOverflowSelectedListener(mContext,title, date,currentTheme.rate,true,true));

            // Favourite state is read from local storage on every bind and kept in the like view's
            // tag, so the click handler toggles from the state currently shown rather than from
            // this bind's snapshot.
            final boolean isFavourite=(title!=null && Favourite.isFavourite(title));

            if (isFavourite){
                itemHolder.like.setColorFilter(ThemeHelper.getAccentColor(), android.graphics.PorterDuff.Mode.MULTIPLY);
            }else{
                itemHolder.like.setColorFilter(fav_off_color, PorterDuff.Mode.MULTIPLY);
            }

            itemHolder.like.setTag(R.string.tag_0,isFavourite);

            itemHolder.like.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // The tag holds a Boolean, and turning it into a string and back recovers the
                    // value.
                    boolean like = Boolean.valueOf(view.getTag(R.string.tag_0).toString());
                    if (like) {
                        ((ImageView) view).setColorFilter(fav_off_color, PorterDuff.Mode.MULTIPLY);
                        Favourite.deleteFavourite(title);
                    } else {
                        ((ImageView) view).setColorFilter(ThemeHelper.getAccentColor(), PorterDuff.Mode.MULTIPLY);
                        Favourite.addFavourite(title);
                    }
                    view.setTag(R.string.tag_0, !like);
                    String txt;

                    // like is the state before the click, so true selects the removal message.
                    txt = view.getContext().getString(like ? R.string.label_favorite_delete : R.string.label_favorite_add, title);
                    // Uses the host's snackbar when a delegate is set, otherwise falls back to a
                    // short toast.
                    if (showSnackBarDelegate != null) {
                        showSnackBarDelegate.showSnackBarMsg(txt);
                    } else {
                        if (view.getContext() != null) {
                            Toast.makeText(view.getContext(), like ?
                                    view.getContext().getString(R.string.label_favorite_delete, title) :
                                    view.getContext().getString(R.string.label_favorite_add, title), Toast.LENGTH_SHORT).show();
                        }
                    }

                    // The server is sent the new state, which is the opposite of the pre-click
                    // like.
                    sendLikes(title, !like);

                }
            });

            itemHolder.share.setOnClickListener(new OnShareSelectedListener(mContext,title));

            // A long press shares a link through Utility.shareLink, while a short press goes
            // through OnShareSelectedListener.
            itemHolder.share.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    Utility.shareLink(mContext, title);

                    return true;
                }
            });

            final String rate=currentTheme.getRate();

            itemHolder.rate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Constructing the RateDialog with the theme's current rate string is the
                    // handler's whole action.
                    new RateDialog(mContext, title, rate);
            }
        });

            itemHolder.user_title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Sends the author text currently shown to the search delegate, and does
                    // nothing when no delegate is set.
                    if (delegate!=null) {
                        String filter=((TextView) view).getText().toString();
                        delegate.searchComplete(filter);

                    }
                }
            });

        }
    }

    /**
     * Packs the theme's image URL, tapped image index, wallpaper and contacts flags, date,
     * download counts, categories and rating into extras for DetailsActivity. Both SDK branches
     * start it the same way, without a shared-element transition.
     */
    private void openDetails(String urlImage,int position, ImageView imageView, boolean wallpaper, String date,float rating,String total,String today,String categories,boolean contacts){
            Intent intent = new Intent(mContext, DetailsActivity.class);
            intent.putExtra("com.nostra13.example.universalimageloader.FRAGMENT_INDEX", 2);
            intent.putExtra("com.nostra13.example.universalimageloader.IMAGE_URL", urlImage);
            intent.putExtra("com.nostra13.example.universalimageloader.IMAGE_POSITION", position);
            intent.putExtra("es.renlavik.telegram.themes.WALLPAPER",wallpaper);
            intent.putExtra("es.renlavik.telegram.themes.CONTACTS",contacts);
            intent.putExtra("es.renlavik.telegram.themes.DATE",date);
            intent.putExtra("es.renlavik.telegram.themes.DOWNLOADS",total);
            intent.putExtra("es.renlavik.telegram.themes.DOWNLOADS_TODAY",today);
            intent.putExtra("es.renlavik.telegram.themes.CATEGORIES",categories);
            intent.putExtra("es.renlavik.telegram.themes.RATING",rating);
            if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.LOLLIPOP) {
            mContext.startActivity(intent);
            } else {
                mContext.startActivity(intent);
            }
    }

    /**
     * Convenience overload that passes "0" as the date.
     */
    private void openPager(String urlImage,int position, ImageView imageView,boolean wallpaper){
        openPager(urlImage,position, imageView,wallpaper,"0");
    }

    private void openPager(String urlImage,int position, ImageView imageView,boolean wallpaper,String date){
        Intent intent = new Intent(mContext, ImagePagerActivity.class);
        intent.putExtra("com.nostra13.example.universalimageloader.FRAGMENT_INDEX", 2);
        intent.putExtra("com.nostra13.example.universalimageloader.IMAGE_URL", urlImage);
        intent.putExtra("com.nostra13.example.universalimageloader.IMAGE_POSITION", position);
        intent.putExtra("es.renlavik.telegram.themes.WALLPAPER", wallpaper);
        intent.putExtra("date", date);
        // On Lollipop and later the tapped thumbnail becomes a shared element through its
        // transition name, which requires mContext to be an Activity for the cast.
        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.LOLLIPOP) {
            ActivityOptionsCompat options =
                    ActivityOptionsCompat.makeSceneTransitionAnimation((Activity) mContext, imageView,imageView.getTransitionName());
            mContext.startActivity(intent, options.toBundle());
        } else {
            mContext.startActivity(intent);
        }
    }

    @Override
    public int getItemCount() {
        // Reports zero rows when no list was supplied.
        return filteredList!=null? filteredList.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        // The id is the title's hash, and two themes with equal titles share an id.
        return filteredList.get(position).title.hashCode();
    }

    public void refreshList(List<Theme> aList){
        // An equal list needs no redraw. Otherwise the list is copied, the displayed view is reset
        // to the whole list while filterString stays as it was, and every row is redrawn.
        if (list!=null && list.equals(aList)) return;
        list=aList != null ? new ArrayList<Theme>(aList) : null;
        filteredList=list;
        notifyDataSetChanged();
    }

    public void setCompactList(boolean compact){
        mCompact=compact;
    }

    @Override
    public Filter getFilter() {
        // Recreated on demand so callers always get a filter instance.
        if (valueFilter==null)valueFilter=new ValueFilter();

        return valueFilter;
    }

    public String getFilterValue(){

        String s="";
        // Effectively returns filterString, which is null before the first filter run.
        if (valueFilter!=null) {
            s = filterString;
        }
        return s;
    }

    private class ValueFilter extends Filter {

        //Invoked in a worker thread to filter the data according to the constraint.
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Lowercased with the default locale, and stored so binding can highlight the same
            // text.
            filterString=constraint.toString().toLowerCase();
            FilterResults results=new FilterResults();

            // An empty constraint returns the full list object itself, not a copy.
            if(constraint.toString().length()>0)
            {
                // Sized to the full list, the largest possible result, so it never has to grow.
                List<Theme> filterList=new ArrayList<Theme>(list.size());
                for(int i=0;i<list.size();i++)
                {
                    if(list.get(i).title.toLowerCase().contains(filterString) )
                    {
                        filterList.add(list.get(i));
                    }
                }
                results.count=filterList.size();
                results.values=filterList;
            }else{
                results.count=list.size();
                results.values=list;
            }
            return results;
        }



        @Override
        protected void publishResults(CharSequence contraint, FilterResults results) {

            // Runs on the UI thread after filtering and swaps the displayed list before redrawing
            // every row.
            filteredList= (List<Theme>) results.values;
            notifyDataSetChanged();
        }
    }

    public void setListType(int type){
        // Takes effect only on the next bind, since no notify is issued here.
        mSortBy=type;
    }

    public void setSearchDelegate(SearchDelegate d){
        delegate=d;
    }

    public Context getContext() {
        return mContext;
    }

    public void setShowSnackBarDelegate(ShowSnackBarDelegate delegate) {
        this.showSnackBarDelegate = delegate;
    }

    /**
     * Returns the displayed view, the same object the adapter reads, not the full list.
     */
    public List<Theme> getList() {
        return filteredList;
    }

    /**
     * Reports a like in two ways: SendLikesAsync on the thread pool with "<title>.likes" and the
     * device id, and Firestore with a map holding the like flag.
     */
    private void sendLikes(String themeName,boolean like){

        // THREAD_POOL_EXECUTOR lets several like updates run in parallel instead of waiting behind
        // other AsyncTasks.
        new SendLikesAsync(like).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, themeName+".likes",Utility.getID(mContext));

        Map<String, Object> data = new HashMap<>();
        data.put("like",like);
        FirebaseController.getInstance().setFirestoreThemesLikesData(themeName,Utility.getID(mContext),like, data);
    }

}
