/*
 * Shows the detail screen for one theme: a swipeable pager of screenshots whose URLs are built
 * from the intent's image URL, plus date, downloads, rating, likes, categories and uploader
 * profile data fetched in the background. onCreate parses the uploader and theme names from the
 * image file name, then posts loadDetails. That method starts the rating and likes requests, and
 * the likes request, whether it succeeds or fails, continues to loadUploaderInfo. Uploader results
 * and profile picture loads each call loadUserThemes, which the userThemesRequested flag lets run
 * at most once. It fills the "more from user" row and then chains the category rows one after
 * another. Tapping a thumbnail replaces this activity with a new one for that theme.
 */
package es.renlavik.telegram.themes.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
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
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import es.renlavik.telegram.themes.Constants;
import es.renlavik.telegram.themes.R;
import es.renlavik.telegram.themes.ThemeConfig2;
import es.renlavik.telegram.themes.ThemeHelper;
import es.renlavik.telegram.themes.ThemeUtils;
import es.renlavik.telegram.themes.util.Security;
import es.renlavik.telegram.themes.objects.ThemeActionDialog;
import es.renlavik.telegram.themes.objects.ThemeItem;
import es.renlavik.telegram.themes.tasks.LinkPreviewTask;
import es.renlavik.telegram.themes.tasks.ThemeFilterTask;
import es.renlavik.telegram.themes.tasks.UrlResolveTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Screen state is filled partly in onCreate and partly by background callbacks that run later on
 * the main thread, so most view fields stay unset until their callback has run.
 */
public class DetailsActivity extends ThemedActivity {

	/**
	 * hasContacts decides whether the pager has three pages or two, and the adapter's URL probe
	 * and thumbnail listener both change it. userThemesRequested becomes true once the
	 * related-theme lookup has started.
	 */
	private boolean isWallpaper, hasContacts, showUserInfo, showChannelInfo, userThemesRequested;
	/**
	 * Only read in loadUserThemes. It starts true and this class never assigns it.
	 */
	private boolean canLoadUserThemes = true;
	private ImagePagerAdapter pagerAdapter;
	private ViewPager pager;
	/**
	 * fileName is the "user.theme" part of the image URL, and userName and themeName are its two
	 * dot-separated parts. All three are set in onCreate before any background request uses them.
	 */
	private String imageUrl, fileName, themeName, userName , date, resolvedUserName ;
	private FloatingActionButton fab;
	private int imagePosition;
	private boolean showTitle = false ;
	private CoordinatorLayout coordinator ;
	private Toolbar toolbar;
	private AppBarLayout appBar;
	private TextView nameView,userView, ratingView, likesView, channelView ;
	private CollapsingToolbarLayout collapsingToolbar;
	/**
	 * Holds up to three category ids, read by index in the showCategory chain. It falls back to a
	 * single "13" when the intent has no categories.
	 */
	private String[] categoryIds ;
	/**
	 * addThumbnails breaks only after count exceeds this value, so each row gets at most 13
	 * thumbnails.
	 */
	private int maxThumbs = 12 ;
	/**
	 * Created while the activity is constructed on the main thread, so the Runnables it posts run
	 * on that thread.
	 */
	private Handler uiHandler = new Handler();

	/**
	 * Queues the Runnable behind work already on the message queue, so in onCreate it runs only
	 * after onCreate has returned.
	 */
	private void postToHandler(Runnable r) {
		uiHandler.post(r);
	}

	/**
	 * Scrolls the app bar from code by handing its behavior a nested pre-scroll of offsetPx
	 * pixels, which collapses it partway. The cast requires the app bar's layout params to carry
	 * an AppBarLayout.Behavior.
	 */
	private void setAppBarOffset(int offsetPx) {
		CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) appBar.getLayoutParams();
		AppBarLayout.Behavior behavior = (AppBarLayout.Behavior) layoutParams.getBehavior();
		behavior.onNestedPreScroll(coordinator, appBar, null, 0, offsetPx, new int[]{0, 0});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_details);

		// postponeEnterTransition exists only from API 21, so older devices start without a
		// postponed shared-element transition.
		if (Build.VERSION.SDK_INT >= 21){
			postponeEnterTransition();
		}

		coordinator = (CoordinatorLayout) findViewById(R.id.coordinator);
		appBar = (AppBarLayout) findViewById(R.id.app_bar);

		collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.toolbar_layout);

		// showTitle is false, so the expanded title is transparent and the collapsed title is
		// white. The offset listener below then supplies the collapsed title text.
		if (!showTitle) {
			collapsingToolbar.setExpandedTitleColor(Color.TRANSPARENT);
			collapsingToolbar.setCollapsedTitleTextColor(Color.WHITE);
		}

		// The offset is applied in a posted Runnable, because the app bar must be laid out before
		// its behavior can scroll it.
		applyAppBarOffset();

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		pager = (ViewPager) findViewById(R.id.pager);
		// With saving disabled, the pager does not restore its old page state; the adapter's
		// saveState also returns null.
		pager.setSaveEnabled(false);
		// This extra is required: the substring calls below throw when it is null or has no "_".
		imageUrl = getIntent().getStringExtra("com.nostra13.example.universalimageloader.IMAGE_URL");
		isWallpaper = getIntent().getBooleanExtra("es.renlavik.telegram.themes.WALLPAPER", false);
		// Defaults to true, so three pages show until the adapter's URL probe decides whether the
		// contacts screenshot exists.
		hasContacts = getIntent().getBooleanExtra("es.renlavik.telegram.themes.CONTACTS", true) ;
		date = getIntent().getStringExtra("es.renlavik.telegram.themes.DATE");

		// The date string also becomes the adapter's Glide signature key, so cached screenshots
		// are tied to that date value.
		pagerAdapter = new ImagePagerAdapter(DetailsActivity.this, imageUrl, date);

		pager.setAdapter(pagerAdapter);
		imagePosition = getIntent().getIntExtra("com.nostra13.example.universalimageloader.IMAGE_POSITION", 0);
		pager.setCurrentItem(imagePosition);

		TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
		tabLayout.setupWithViewPager(pager, true);

		// For ".../themes/alice.dark_main.jpg", s is ".../themes/alice.dark" and fileName is
		// "alice.dark", which gives userName "alice" and themeName "dark". A file name without a
		// dot makes fileNames[1] throw.
		String s = imageUrl.substring(0,imageUrl.lastIndexOf("_"));
		fileName = s.substring(s.lastIndexOf("/")+1,s.length());

		String [] fileNames = fileName.split("\\.");
		userName = fileNames[0] ;
		themeName = fileNames[1] ;
		nameView = (TextView) findViewById(R.id.tvName);
		nameView.setText(themeName);
		userView = (TextView) findViewById(R.id.tvUser);
		userView.setText(userName);
		// formatDate is evaluated only when showTitle is true, so a missing date cannot fail here.
		toolbar.setTitle( showTitle ? themeName : "");
		toolbar.setSubtitle( showTitle ? formatDate() : "");

		showUserInfo = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("SHOW_USER_INFO", true );
		showChannelInfo = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("SHOW_CHANNEL_INFO", true);

		// The bar is fully collapsed when verticalOffset equals minus the total scroll range. For
		// a range of 400, an offset of -400 sums to 0. The range is cached from the first
		// callback. The expanded flag records that collapsed state, so the reverse branch runs
		// once, when the bar leaves it.
		appBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
			boolean expanded = false;
			int scrollRange = -1;

			@Override
			public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
				if (scrollRange == -1) {
					scrollRange = appBarLayout.getTotalScrollRange();
				}
				if (scrollRange + verticalOffset == 0) {
					if (!showTitle)
						collapsingToolbar.setTitle(themeName);
					expanded = true;
					if (nameView != null)
						nameView.setVisibility(View.GONE);
				} else if (expanded) {

					if (!showTitle)
						collapsingToolbar.setTitle(" ");
					expanded = false;
					if (nameView != null)
						nameView.setVisibility(View.VISIBLE);
				}
			}
		});
		fab = (FloatingActionButton) findViewById(R.id.fab);

		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// Tap passes true and long press passes false as the dialog's last argument. The
				// dialog object is not kept by this activity.
				new ThemeActionDialog(view.getContext(), fileName, date, true);

			}
		});
		fab.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {

				new ThemeActionDialog(view.getContext(), fileName, date, false);
				return true;
			}
		});

		// Details are loaded after onCreate returns. An exception thrown inside loadDetails is
		// only printed, and the steps after the failing one are skipped.
		postToHandler( new Runnable() {
			@Override
			public void run() {
				try {
					loadDetails();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});

	}

	/**
	 * After layout, the app bar is scrolled by a sixth of the screen height. For example, 1920 px
	 * gives a 320 px offset.
	 */
	private void applyAppBarOffset() {
		appBar.post( new Runnable() {
			@Override
			public void run() {
				DisplayMetrics displaymetrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
				int height = displaymetrics.heightPixels;
				setAppBarOffset(height / 6);
			}
		});
	}

	private void loadDetails() {

		// date holds epoch seconds, with an optional trailing "N" that marks a new theme and shows
		// the label. For "123N", the last character is dropped and 123 s becomes 123000 ms. Any
		// parse failure is swallowed, which leaves the date view unchanged while the label
		// visibility is already set.
		if (date != null) {
			try {
				TextView tvLabel =   (TextView) findViewById(R.id.tvLabel);
				long dateLong ;
				if ( date.contains("N")) {
					tvLabel.setText(getString(R.string.newTheme));
					dateLong = Long.parseLong(date.substring(0, date.length() - 1));
				} else {
					tvLabel.setVisibility(View.GONE);
					dateLong = Long.parseLong(date);
				}
				long millisecond = dateLong * 1000L;
				TextView tvDate =  (TextView) findViewById(R.id.tvDate);
				// SimpleDateFormat uses the device's default locale and time zone.
				tvDate.setText(new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date(millisecond)));
			} catch (Exception ex) {
			}
		}

		String downloads     = getIntent().getStringExtra("es.renlavik.telegram.themes.DOWNLOADS");
		if (downloads != null){
			TextView tvDownloads = (TextView) findViewById(R.id.tvDownloads);
			tvDownloads.setText(downloads);
		}

		// The rating from the intent, or 0 when absent, is shown at once, and the fetched rating
		// below replaces it.
		float rating = getIntent().getFloatExtra("es.renlavik.telegram.themes.RATING",0);
		ratingView = (TextView) findViewById(R.id.tvRating);

		ratingView.setText( String.valueOf(rating));
		// Only the text before the first ":" is used. A value of three characters or fewer is
		// reformatted with one decimal, so "4:12" shows "4.0", while "4.25" is longer and stays as
		// it is. Parse errors keep the previous text, and a request error shows "0".
		new UrlResolveTask(new UrlResolveTask.Listener() {
			@Override
			public void onDetails(String ratingFull) {
				try {
					String ratingText = ratingFull.split(":")[0];
					if ( ratingText.length() <=3 ) {
						float ratingFloat = Float.parseFloat(ratingText);
						// String.format uses the default locale, so some locales show a decimal
						// comma.
						ratingText = String.format("%.1f", ratingFloat);
					}
					ratingView.setText(ratingText);
				}
				catch ( Exception ex ) {}
			}

			@Override
			public void onUser(String userName) {}

			@Override
			public void onChannel(String channel) {}

			@Override
			public void onError(String error) {
				ratingView.setText("0");
			}

		}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{ThemeConfig2.baseDir + "logs/ratings/" + fileName + ".rate.txt"});

		// Categories arrive as comma-separated numeric ids. Every id is stored, but only the first
		// three are named; "3,7" shows two names joined by ", ".
		String categories_new = getIntent().getStringExtra("es.renlavik.telegram.themes.CATEGORIES");
		if ( categories_new != null ){
			TextView tvCategories = (TextView) findViewById(R.id.tvCategories);
			String categoryName = "" ;
			String [] cats;
			if (categories_new.contains(",")) {
				cats = categories_new.split(",");
				categoryIds = new String[cats.length];
				for (int i = 0; i < cats.length; i++) {
					categoryIds[i] = cats[i];
				}
				categoryName = ThemeUtils.getCategoryName(this, Integer.parseInt(cats[0]))+", "+ThemeUtils.getCategoryName(this, Integer.parseInt(cats[1]));
				if ( cats.length > 2 )
					categoryName += ", "+ThemeUtils.getCategoryName(this, Integer.parseInt(cats[2]));

			} else  {
				categoryIds = new String[1];
				categoryIds[0] = categories_new;
				categoryName = ThemeUtils.getCategoryName(this, Integer.parseInt(categories_new));
			}


			tvCategories.setText(categoryName);
		}
		// Guarantees that categoryIds[0] exists for the category lookup in loadUserThemes.
		if ( categoryIds == null) {
			categoryIds = new String[1];
			categoryIds[0] = "13";
		}
		likesView = (TextView) findViewById(R.id.tvLikes);
		// Both outcomes of the likes request continue to loadUploaderInfo, so uploader data is
		// requested only after the likes request finishes.
		new UrlResolveTask(new UrlResolveTask.Listener() {
			@Override
			public void onDetails(String likes) {
				likesView.setText(likes);
				loadUploaderInfo();
			}

			@Override
			public void onUser(String userName) {}

			@Override
			public void onChannel(String s) {}

			@Override
			public void onError(String error) {
				loadUploaderInfo();
			}

		}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String [] {ThemeConfig2.baseDir + Security.likesPath()+ fileName +".likes.txt"});

	}


	/**
	 * Looks up the uploader's entry by userName. The listener can report a handle, a channel,
	 * generic details or an error. The details and error paths go straight to loadUserThemes, and
	 * the handle and channel paths reach it through the profile picture load in applyWebInfo.
	 */
	private void loadUploaderInfo() {

		TextView tvUserName =  (TextView) findViewById(R.id.tvUserName);

		new UrlResolveTask(new UrlResolveTask.Listener() {
							   @Override
							   public void onDetails(String details) {
								   loadUserThemes();
							   }

							   @Override
							   public void onUser(String user) {

								   // With the SHOW_USER_INFO preference off, the handle stays
								   // hidden and no profile preview is fetched.
								   if (!showUserInfo) {
									   tvUserName.setVisibility(View.GONE);
									   return;
								   }

								   resolvedUserName = user;

								   tvUserName.setVisibility(View.VISIBLE);
								   tvUserName.setText("@" + user);

								   // The same URL serves as the click target and as the page the
								   // preview task reads.
								   final String profileUrl = Constants.PATHS.TELEGRAM_WEB + user;

								   tvUserName.setOnClickListener(new View.OnClickListener() {
									   @Override
									   public void onClick(View v) {
										   Intent i = new Intent(Intent.ACTION_VIEW);
										   i.setData(Uri.parse(profileUrl));
										   startActivity(i);
									   }
								   });

								   new LinkPreviewTask(new LinkPreviewTask.Callback() {
									   @Override
									   public void onResult(String[] data) {
										   // isUser is true here, so applyWebInfo fills the bio
										   // view from data[1] and puts the display name into the
										   // cached userView.
										   applyWebInfo(data, user, R.id.tvUser, R.id.tgProfile, true, R.id.tvBio);
									   }

								   }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{profileUrl});
							   }

							   @Override
							   public void onChannel(String channel) {

								   // These views are looked up here, so channelView stays null
								   // until a channel is reported. applyWebInfo checks for that
								   // null before using it.
								   RelativeLayout channelLayout = (RelativeLayout) findViewById(R.id.layoutChannel);
								   channelView = (TextView) findViewById(R.id.tvUserChannel);

								   // With the SHOW_CHANNEL_INFO preference off, both the channel
								   // block and its label are hidden and no preview is fetched.
								   if (!showChannelInfo) {
									   channelLayout.setVisibility(View.GONE);
									   channelView.setVisibility(View.GONE);
									   return;
								   }

								   final String channelUrl = Constants.PATHS.TELEGRAM_WEB + channel;

								   channelLayout.setVisibility(View.VISIBLE);
								   // This label starts with the user name from the file name, and
								   // applyWebInfo replaces it with the display name if the user
								   // preview finishes after this point.
								   channelView.setText(getString(R.string.UserChannel, userName));
								   TextView tvChannelHandle = (TextView) findViewById(R.id.tvChannelAlias);

								   tvChannelHandle.setText("@" + channel);

								   tvChannelHandle.setOnClickListener(new View.OnClickListener() {
									   @Override
									   public void onClick(View v) {
										   Intent i = new Intent(Intent.ACTION_VIEW);
										   i.setData(Uri.parse(channelUrl));
										   startActivity(i);
									   }
								   });

								   new LinkPreviewTask(new LinkPreviewTask.Callback() {
									   @Override
									   public void onResult(String[] data) {

										   applyWebInfo(data, channel, R.id.tvChannelName, R.id.channelPic, false, R.id.tvChannelInfo);
									   }

								   }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{channelUrl});
							   }

							   @Override
							   public void onError(String error) {

								   // Without uploader data, the handle is hidden and the
								   // related-theme lookup proceeds anyway.
								   tvUserName.setVisibility(View.GONE);
								   loadUserThemes();

							   }

						   }

		).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{ThemeConfig2.baseDir + "uploads/themers/" + userName +".txt"});
	}

	/**
	 * data holds the name at [0], bio at [1], picture URL at [2] and subscriber text at [3].
	 * nameViewId, pictureViewId and infoViewId are the views to fill. A name containing
	 * "Telegram: Contact" or a picture URL containing "/t_logo.png" is ignored, and the view keeps
	 * its previous content.
	 */
	private void applyWebInfo(String[] data, final String username, int nameViewId, int pictureViewId, boolean isUser, int infoViewId) {
		String name = data[0];

		if (name != null && !name.isEmpty() && !name.contains("Telegram: Contact")) {
			// The user name goes to the cached userView field instead of a fresh lookup. When the
			// channel label already exists, it is rewritten with the display name too.
			if (nameViewId == R.id.tvUser) {
				userView.setText(name);
				if (channelView != null)
					channelView.setText(getString(R.string.UserChannel, name));
			} else
				((TextView) findViewById(nameViewId)).setText(name);
		}

		String picUrl    = data[2];
		// Each picture load calls loadUserThemes whether it succeeds or fails. Returning false
		// lets Glide handle display and errors as usual, and the guard in loadUserThemes ignores
		// every call after the first.
		if (picUrl != null && !picUrl.isEmpty() && !picUrl.contains("/t_logo.png")) {

			final ImageView pic = (ImageView) findViewById(pictureViewId);
			pic.setVisibility(View.VISIBLE);
			// Loads are not started while the activity is finishing, and anything Glide.with
			// throws is caught and logged.
			if (!isFinishing()) {
				try {
					Glide.with(pic.getContext()).load(picUrl)
							.transition(DrawableTransitionOptions.withCrossFade())
							.circleCrop()
							.listener(new RequestListener<Drawable>() {
								@Override
								public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
									loadUserThemes();
									return false;
								}

								@Override
								public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
									loadUserThemes();
									return false;
								}
								}).into(pic);
				} catch (Exception ex) {
					Log.e("fetchWebData Exception", ex.getMessage());
				}
			}

			pic.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final String profileUrl = "https://telegram.me/" + username;
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(profileUrl));
					startActivity(i);
				}
			});
		}

		// User previews fill a bio from data[1], and channel previews fill a subscriber count from
		// data[3].
		if (isUser) {
			String about = data[1];
			if (about != null && !about.isEmpty()) {
				TextView tvBio = (TextView) findViewById(infoViewId);
				tvBio.setVisibility(View.VISIBLE);
				tvBio.setText(about);
			}
		} else {
			String subscribers = data[3];
			if (subscribers != null && !subscribers.isEmpty()) {
				int members = 0 ;
				TextView tvChannel = (TextView) findViewById(infoViewId);
				tvChannel.setVisibility(View.VISIBLE);

				try {
					// "1 234 members" becomes "1234" and shows as the plural Subscribers_many
					// string with 1234. Text that does not parse, or parses to 0, is shown
					// unchanged.
					String membersText = subscribers.replace(" members", "");
					membersText = membersText.replace(" ", "");
					members = Integer.parseInt(membersText);
				} catch ( Exception ex ) {
					Log.e("DetailsActivity",ex.getMessage());
				}
				tvChannel.setText(members>0 ? getString(R.string.Subscribers_many, members) : subscribers);
			}
		}

	}

	/**
	 * Runs at most once per activity: the flag is set before the first task starts. The user's
	 * other themes are filtered first. Only after they return is the first category filtered, so
	 * when the user filter reports empty or an error, no category row appears.
	 */
	private void loadUserThemes(){
		if ( ThemeConfig2.otherThemes != null &&  canLoadUserThemes && !userThemesRequested){

			userThemesRequested = true;
			new ThemeFilterTask(new ThemeFilterTask.Listener() {
				@Override
				public void onThemesLoaded(List<ThemeItem> listThemes) {

					if ( listThemes.size() > 0 ) {
						showMoreFromUser(listThemes);
					}

					new ThemeFilterTask(new ThemeFilterTask.Listener() {
						@Override
						public void onThemesLoaded(List<ThemeItem> listThemes) {

							if ( listThemes.size() > 0 )
								showCategory(listThemes);
						}

						@Override
						public void onEmpty() {}
						@Override
						public void onError(String error) {}
					}, ThemeFilterTask.MODE_CATEGORY).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ThemeConfig2.otherThemes,fileName, categoryIds[0]);
				}

				@Override
				public void onEmpty() {
				}

				@Override
				public void onError(String error) {
				}
			}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ThemeConfig2.otherThemes,userName, themeName);
		}
	}

	/**
	 * Shows the first category row with a "#name (count)" header, then starts the lookup for the
	 * second id if there is one. Each row in the chain reads categoryIds at its own index.
	 */
	private void showCategory(List<ThemeItem> items){

		RelativeLayout layoutCategory = (RelativeLayout) findViewById(R.id.layoutCategory);

		layoutCategory.setVisibility(View.VISIBLE);

		LinearLayout linearScroll = (LinearLayout) findViewById(R.id.linearScrollCategory);
		TextView layoutName = (TextView) findViewById(R.id.tvCategory);
		String categoryName = ThemeUtils.getCategoryName(this, Integer.parseInt(categoryIds[0]));

		layoutName.setText("#" + categoryName + " (" + items.size() + ")");

		addThumbnails(linearScroll, items );

		if (categoryIds.length > 1 )
			new ThemeFilterTask(new ThemeFilterTask.Listener() {
				@Override
				public void onThemesLoaded(List<ThemeItem> listThemes) {

					if ( listThemes.size() > 0 ) {
						showCategory2(listThemes);
					}
				}

				@Override
				public void onEmpty() {
				}

				@Override
				public void onError(String error) {
				}

			}, ThemeFilterTask.MODE_CATEGORY).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ThemeConfig2.otherThemes,fileName, categoryIds[1]);

	}

	/**
	 * Second link of the chain: fills the second category row and starts the third lookup only
	 * when a third id exists.
	 */
	private void showCategory2(List<ThemeItem> items){

		RelativeLayout layoutCategory = (RelativeLayout) findViewById(R.id.layoutCategory2);

		layoutCategory.setVisibility(View.VISIBLE);

		LinearLayout linearScroll = (LinearLayout) findViewById(R.id.linearScrollCategory2);
		TextView layoutName = (TextView) findViewById(R.id.tvCategory2);
		String categoryName = ThemeUtils.getCategoryName(this, Integer.parseInt(categoryIds[1]));

		layoutName.setText("#" + categoryName + " (" + items.size() + ")");

		addThumbnails(linearScroll, items );

		if (categoryIds.length > 2 )
			new ThemeFilterTask(new ThemeFilterTask.Listener() {
				@Override
				public void onThemesLoaded(List<ThemeItem> listThemes) {

					if ( listThemes.size() > 0 ) {
						showCategory3(listThemes);
					}
				}

				@Override
				public void onEmpty() {
				}

				@Override
				public void onError(String error) {
				}

			}, ThemeFilterTask.MODE_CATEGORY).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ThemeConfig2.otherThemes, fileName,categoryIds[2]);

	}

	/**
	 * Last link of the chain. Ids after the third are never looked up.
	 */
	private void showCategory3(List<ThemeItem> items) {

		RelativeLayout layoutCategory = (RelativeLayout) findViewById(R.id.layoutCategory3);
		layoutCategory.setVisibility(View.VISIBLE);
		LinearLayout linearScroll = (LinearLayout) findViewById(R.id.linearScrollCategory3);
		TextView layoutName = (TextView) findViewById(R.id.tvCategory3);
		String categoryName = ThemeUtils.getCategoryName(this, Integer.parseInt(categoryIds[2]));
		layoutName.setText("#" + categoryName + " (" + items.size() + ")");
		addThumbnails(linearScroll, items );

	}

	/**
	 * Shows the uploader's other themes with a header that includes userName and the item count.
	 */
	private void showMoreFromUser(List<ThemeItem> items){

		RelativeLayout moreLayout = (RelativeLayout) findViewById(R.id.layoutMore);

		moreLayout.setVisibility(View.VISIBLE);

		LinearLayout linearScroll = (LinearLayout) findViewById(R.id.linearScrollMore);
		TextView layoutName = (TextView) findViewById(R.id.tvMore);
		layoutName.setText(getString(R.string.MoreFromUser, userName) + " (" + items.size() + ")");

		addThumbnails(linearScroll, items );

	}

	/**
	 * Margins are converted from dp to pixels by truncating density products. At density 2.0 they
	 * become 4, 10, 20 and 4 px. One LayoutParams object is shared by every thumbnail in the row.
	 */
	private void addThumbnails(LinearLayout linearScroll, List<ThemeItem> items ) {

		if (isFinishing())
			return;

		LinearLayout.LayoutParams rparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);

		float scale = getResources().getDisplayMetrics().density;

		int _2dp = (int)(2.0f * scale);
		int _5dp = (int)(5.0f * scale);
		int _10dp = (int)(10.0f * scale);

		rparams.setMargins(_2dp, _5dp, _10dp, _2dp);

		int count = 0 ;
		// Thumbnail view ids run from 0 in each row, and each row starts counting again.
		for (int a = 0; a < items.size(); a++) {

			final ImageView thumb = new ImageView(this);
			thumb.setId(a);
			thumb.setLayoutParams(rparams);
			thumb.setAdjustViewBounds(true);

			String key = items.get(a).getKey();

			// The list shows the small main-screen thumbnail. A tap passes the full "_main.jpg"
			// URL, from which the new activity builds its other page URLs.
			String imageUrl = ThemeConfig2.baseDir + "themes/thumbs/"+key+"_main_thumb.jpg";
			final String fullImageUrl = ThemeConfig2.baseDir + "themes/" + key + "_main.jpg";

			if (!isFinishing()) {
				try {
					Glide.with(thumb.getContext()).load(imageUrl).into(thumb);
				} catch (Exception ex) {
					Log.e("loadImages Exception", ex.getMessage());
				}
			}

			// Item values are copied into finals, so each click listener opens its own item.
			final boolean flagged = items.get(a).isFlagged();
			final String dateString = items.get(a).getName() ;
			final float rating      =  items.get(a).getRating() ;
			final String wallpaper = items.get(a).getWallpaper() ;
			final String downloads = items.get(a).getDownloads() ;
			final String categories = items.get(a).getTitle() ;

			thumb.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					openDetailsActivity(fullImageUrl, 0, flagged, dateString, rating, wallpaper, downloads, categories, hasContacts);
				}
			});

			linearScroll.addView(thumb);

			// count is incremented after the view is added, so the loop stops after the 13th
			// thumbnail.
			if ( ++count > maxThumbs )
				break;
		}
	}

	/**
	 * The extra keys match the ones onCreate and loadDetails read. finish() runs before
	 * startActivity, so the new details screen replaces this one instead of stacking on it.
	 */
	private void openDetailsActivity(String imagePath, int position, boolean isWallpaper, String date, float rating, String downloads, String downloadsToday, String categories, boolean contacts) {

		Intent intent = new Intent(this, DetailsActivity.class);

		intent.putExtra("com.nostra13.example.universalimageloader.IMAGE_URL", imagePath) ;
		intent.putExtra("com.nostra13.example.universalimageloader.IMAGE_POSITION", position);
		intent.putExtra("es.renlavik.telegram.themes.WALLPAPER", isWallpaper);
		intent.putExtra("es.renlavik.telegram.themes.CONTACTS",contacts);
		intent.putExtra("es.renlavik.telegram.themes.DATE", date);
		intent.putExtra("es.renlavik.telegram.themes.DOWNLOADS", downloads);
		intent.putExtra("es.renlavik.telegram.themes.DOWNLOADS_TODAY", downloadsToday);
		intent.putExtra("es.renlavik.telegram.themes.CATEGORIES",categories);
		intent.putExtra("es.renlavik.telegram.themes.RATING", rating);
		finish();
		startActivity(intent);

	}

	/**
	 * Parses the date the same way loadDetails does but without a try. A null or non-numeric date
	 * throws.
	 */
	private String formatDate() {

		long dateLong ;
		if ( date.contains("N"))
			dateLong = Long.parseLong(date.substring(0, date.length() - 1));
		else
			dateLong = Long.parseLong(date);

		long millisecond = dateLong * 1000L;
		return new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date(millisecond));
	}

	/**
	 * Shows the message with no action button.
	 */
	public void showSnackbar(String message) {

		showSnackbarWithAction(message, null, false, false) ;

	}

	/**
	 * The snackbar is anchored to the fab. An action appears only when openPlus or showAction is
	 * set, and openPlus then wins for both the label and the behavior.
	 */
	public void showSnackbarWithAction(String message, final String imageUrl, final boolean openPlus, boolean showAction) {
		Snackbar snackbar = Snackbar.make(fab,
				message,
				Snackbar.LENGTH_SHORT);

		View view = snackbar.getView();
		TextView textView = (TextView) view.findViewById(R.id.snackbar_text);

		textView.setGravity(Gravity.CENTER);

		textView.setTextSize(17f);
		view.setBackgroundColor(ThemeHelper.getPrimaryColor());
		textView.setTextColor(Color.WHITE);

		if (openPlus || showAction ) {
			snackbar.setAction( (openPlus ? R.string.open_plus : R.string.menu_item_share_file), new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					if (openPlus) {
						// Launches the package when it is installed, and otherwise opens its store
						// page through a market URI. Both intents get FLAG_ACTIVITY_NEW_TASK
						// because they start from the view's context.
						PackageManager pm = view.getContext().getPackageManager();
						Intent launchIntent = pm.getLaunchIntentForPackage("org.telegram.plus");

						if (launchIntent != null) {
							launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							view.getContext().startActivity(launchIntent);
						} else {
							Intent marketIntent = new Intent(Intent.ACTION_VIEW);
							marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							marketIntent.setData(Uri.parse("market://details?id=" + "org.telegram.plus"));
							view.getContext().startActivity(marketIntent);
						}
					} else {
						// The share action sends imageUrl, the value given to this call, not the
						// activity's field.
						ThemeUtils.shareTheme(view.getContext(), imageUrl, true);
					}

				}
			});
		}

		snackbar.show();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			case android.R.id.home:
				// finishAfterTransition plays the reverse shared-element transition on API 21 and
				// later and finishes normally on older versions.
				ActivityCompat.finishAfterTransition(this);
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Builds one page per screenshot from the base image URL. Page count follows the outer
	 * hasContacts field, which the probe task and the thumbnail listener can flip, followed by
	 * notifyDataSetChanged.
	 */
	private class ImagePagerAdapter extends PagerAdapter {

		private Context context;
		private LayoutInflater inflater;
		private String imageUrl;
		private String signatureKey;
		/**
		 * isFetching keeps a second probe from starting while one is running, and hasFetched stops
		 * new probes once a result has arrived.
		 */
		private boolean hasFetched, isFetching;

		ImagePagerAdapter(Context context, String imageUrl, String signatureKey) {
			this.context = context;
			this.imageUrl = imageUrl;
			this.signatureKey = signatureKey;
		}

		private  void checkUrl(String url){
			if ( isFetching )
				return;
			isFetching = true;
			new CheckUrlTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
		}

		/**
		 * For ".../themes/alice.dark_main.jpg" at position 1, the extension is ".jpg" and the base
		 * becomes ".../themes/thumbs/alice.dark", giving
		 * ".../themes/thumbs/alice.dark_chat_thumb.jpg". Every "themes/" in the base is replaced.
		 */
		private String thumbnailPath(int position) {

			String extension = imageUrl.substring(imageUrl.lastIndexOf("."), imageUrl.length());
			String baseUrl = imageUrl.substring(0, imageUrl.lastIndexOf("_"));
			baseUrl = baseUrl.replace("themes/", "themes/thumbs/");
			if (position == 0)
				return baseUrl + "_main_thumb" + extension;
			else if (position == 1)
				return baseUrl + "_chat_thumb" + extension;
			else if (position == 2)
				return baseUrl + "_contacts_thumb" + extension;
			else if ( position == 3)
				return baseUrl + "_wallpaper_bak_thumb.jpg";
			else
				return imageUrl;
		}

		/**
		 * Same suffix scheme as thumbnailPath but without the thumbs folder. Positions outside 0
		 * to 3 return the original URL.
		 */
		private String imagePath(int position) {

			String extension = imageUrl.substring(imageUrl.lastIndexOf("."), imageUrl.length());
			String baseUrl = imageUrl.substring(0, imageUrl.lastIndexOf("_"));
			if (position == 0)
				return baseUrl + "_main" + extension;
			else if (position == 1)
				return baseUrl + "_chat" + extension;
			else if (position == 2)
				return baseUrl + "_contacts" + extension;
			else if ( position == 3 )
				return baseUrl + "_wallpaper.jpg";
			else
				return imageUrl;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {

			container.removeView((View) object);

		}

		@Override
		public int getCount() {
			// Three pages, main, chat and contacts, when the contacts screenshot is believed to
			// exist, otherwise two.
			return hasContacts? 3 : 2;
		}

		/**
		 * Each page shows the small thumbnail first and then the full image. The first pages built
		 * before the probe answers start the existence check for the contacts thumbnail.
		 */
		@Override
		public Object instantiateItem(final ViewGroup view, final int position) {

			final ImageView imageView;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			final String imageUrl = imagePath(position) ;
			String thumbnailUrl =  thumbnailPath(position) ;

			View imageLayout = inflater.inflate(R.layout.details_pager_image, view, false);

			imageView = (ImageView) imageLayout.findViewById(R.id.image);

			// Probes the position-2 thumbnail URL, which belongs to the contacts screenshot.
			if (!hasFetched)
				checkUrl(thumbnailPath(2));

			// Transition names exist only from API 21. Each position gets its own name, so a
			// shared-element transition can target the matching page.
			if (Build.VERSION.SDK_INT >= 21) {
				if ( position == 0)
					imageView.setTransitionName("thumbnail1");
				else if ( position == 1)
					imageView.setTransitionName("thumbnail2");
				else if ( position == 2)
					imageView.setTransitionName("thumbnail3");
				else if ( position == 3)
					imageView.setTransitionName("thumbnail4");
			}

			final ProgressBar loading = (ProgressBar) imageLayout.findViewById(R.id.loading);
			imageLayout.setTag(imageUrl);
			loading.setVisibility(View.VISIBLE);

			try {
				// Loading uses the automatic disk cache with the date signature. The spinner hides
				// when the thumbnail is ready or when the full image finishes or fails.
				Glide.with(imageView.getContext()).load(imageUrl)
										 .thumbnail(Glide.with(imageView.getContext()).load(thumbnailUrl) .listener(new RequestListener<Drawable>() {
											 @Override
											 public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
												 // The contacts screenshot is missing: drop that page
												 if (hasContacts && position >= 2) {
													 hasContacts = false;
													 notifyDataSetChanged();
												 }
												 return false;
											 }

											 @Override
											 public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
												 loading.setVisibility(View.GONE);
												 return false;
											 }
										 }))
										 .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
										 .signature(new ObjectKey(signatureKey))
										 .listener(new RequestListener<Drawable>() {
											 @Override
											 public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
												 loading.setVisibility(View.GONE);
												 return false;
											 }

											 @Override
											 public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
												 loading.setVisibility(View.GONE);
												 return false;
											 }
										 })
										 .into( imageView);

			} catch (Exception ex) {
				Log.e("instantiateIt Exception", ex.getMessage());
			}

			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

				}
			});

			// The layout is returned as the page key, which isViewFromObject compares by equality.
			view.addView(imageLayout, 0);
			return imageLayout;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);

		}

		/**
		 * No pager state is saved or restored, which matches setSaveEnabled(false) in onCreate.
		 */
		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		// Checks whether the contacts screenshot exists and updates the page count
		private class CheckUrlTask extends AsyncTask<String, Void, Integer> {

			long startTime;

			/**
			 * Returns the HTTP status code, or -1 when the URL is malformed or the connection
			 * fails. Connecting may take up to 5 s and reading up to 3 s.
			 */
			@Override
			protected Integer doInBackground(String... params) {
				startTime = System.currentTimeMillis();
				String urlString = params[0];
				HttpURLConnection urlConnection = null;
				int result = -1;
				try {
					URL url = new URL(urlString);
					urlConnection = (HttpURLConnection) url.openConnection();
					urlConnection.setReadTimeout(3000);
					urlConnection.setConnectTimeout(5000);
					int statusCode = urlConnection.getResponseCode();
					result = statusCode;
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (urlConnection != null) {
						urlConnection.disconnect();
					}
				}
				return result;
			}

			/**
			 * Only 200 keeps or restores the contacts page. Any other status, including -1,
			 * removes it. notifyDataSetChanged is called only when the flag actually changes, and
			 * existing pages stay, because getItemPosition keeps its default POSITION_UNCHANGED.
			 */
			@Override
			protected void onPostExecute(Integer result) {

				hasFetched = true;
				isFetching = false;

				if ( result == 200 ) {
						if (!hasContacts) {
							hasContacts = true;
							notifyDataSetChanged();
						}
				} else {
						if (hasContacts) {
							hasContacts = false;
							notifyDataSetChanged();
						}
				}
			}
		}
	}
}
