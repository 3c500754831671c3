package es.renlavik.telegram.themes.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import es.renlavik.telegram.themes.App;
import es.renlavik.telegram.themes.Globals;
import es.renlavik.telegram.themes.InterstitialAdManager;
import es.renlavik.telegram.themes.R;
import es.renlavik.telegram.themes.ThemeHelper;
import es.renlavik.telegram.themes.ThemeUtils;
import es.renlavik.telegram.themes.Utility;
import es.renlavik.telegram.themes.adapters.MainPagerAdapter;
import es.renlavik.telegram.themes.firebase.MyFirebaseMessagingService;
import es.renlavik.telegram.themes.interfaces.AsyncDelegate;

/**
 * Main screen: the loaded themes on three pages (recent, popular, rating). The pages show their
 * messages here, and a push message about new themes offers to load the list again.
 */
public class MainActivity extends ThemedActivity implements AsyncDelegate {

    /**
     * Options menu ids beside the category ids (0, 1-24, 50-53) that the category items carry.
     */
    private static final int MENU_CATEGORIES = 100;
    private static final int MENU_CARDS = 101;

    private ViewPager pager;
    private MainPagerAdapter pagerAdapter;
    /**
     * Arguments shared by the three pages: Popular and Rating read the view type from it.
     */
    private final Bundle pagerArgs = new Bundle();
    private View snackParent;

    private final BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("loadDataNotification")) {
                reload();
                return;
            }
            int n = intent.getIntExtra("N", 0);
            int u = intent.getIntExtra("U", 0);
            String msg = "";
            if (n > 0) msg = getString(n == 1 ? R.string.notification_n : R.string.notification_ns, n + "");
            if (u > 0) msg += (msg.isEmpty() ? "" : "\n") + getString(u == 1 ? R.string.notification_u : R.string.notification_us, u + "");
            Snackbar snackbar = makeSnackbar(msg, Snackbar.LENGTH_INDEFINITE);
            snackbar.setAction(R.string.reload, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    reload();
                }
            });
            snackbar.show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The pages show the list the splash screen loaded; without it, load it first.
        if (Globals.THEMES == null) {
            reload();
            return;
        }
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        snackParent = findViewById(R.id.flSnack);

        pager = findViewById(R.id.pager);
        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager(), this, pagerArgs);
        pager.setAdapter(pagerAdapter);
        TabLayout tabs = findViewById(R.id.tabs);
        tabs.setupWithViewPager(pager);

        // The splash screen leaves a loaded interstitial for this screen when SHOW_AD_IN_MAIN is set.
        if (App.SHOW_AD_IN_MAIN && !InterstitialAdManager.isInterstitialNull()) {
            InterstitialAdManager.getInterstitialAdNoReset().show(this);
        }
    }

    /**
     * The categories that ThemeUtils.getCategoryName names, each item carrying its id, and the
     * switch between rows and cards.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (pagerAdapter == null) return false;
        SubMenu categories = menu.addSubMenu(Menu.NONE, MENU_CATEGORIES, Menu.NONE, R.string.categories);
        for (int cat = 0; cat <= 53; cat++) {
            if (cat <= 24 || cat >= 50) categories.add(Menu.NONE, cat, Menu.NONE, ThemeUtils.getCategoryName(this, cat));
        }
        menu.add(Menu.NONE, MENU_CARDS, Menu.NONE, R.string.view_cards).setCheckable(true)
                .setChecked(pagerAdapter.getCurrentType() == 4);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == MENU_CARDS) {
            int type = pagerAdapter.getCurrentType() == 4 ? 0 : 4;
            pagerArgs.putInt("viewType", type);
            pagerAdapter.changeType(type);
            item.setChecked(type == 4);
            return true;
        }
        if (id <= 53) {
            pagerAdapter.updateCategory(id);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (App.getAppOpenManager() != null) App.getAppOpenManager().showAdIfAvailable();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver,
                new IntentFilter(MyFirebaseMessagingService.NOTIFICATION_RECEIVED));
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
        super.onPause();
    }

    /**
     * Loads the configuration and the theme list again through the splash screen.
     */
    private void reload() {
        startActivity(new Intent(this, SplashActivity.class));
        finish();
    }

    private Snackbar makeSnackbar(String msg, int duration) {
        Snackbar snackbar = Snackbar.make(snackParent, msg, duration);
        View view = snackbar.getView();
        view.setBackgroundColor(ThemeHelper.getPrimaryColor());
        TextView textView = view.findViewById(R.id.snackbar_text);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(Color.WHITE);
        return snackbar;
    }

    @Override
    public int getPagerPosition() {
        return pager == null ? -1 : pager.getCurrentItem();
    }

    /**
     * Shows the message only while the page that sends it is the one on screen.
     */
    @Override
    public void showSnackMsg(int iFrag, String msg) {
        if (iFrag != getPagerPosition()) return;
        makeSnackbar(msg, Snackbar.LENGTH_SHORT).show();
    }

    /**
     * A message about a theme file: with openPlus the action opens the Telegram client, with
     * showAction it shares the file named by sAction.
     */
    @Override
    public void showSnackMsg(int iFrag, String msg, final String sAction, final boolean openPlus, boolean showAction) {
        Snackbar snackbar = makeSnackbar(msg, Snackbar.LENGTH_LONG);
        if (openPlus || showAction) {
            snackbar.setAction(openPlus ? R.string.open_plus : R.string.menu_item_share_file, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!openPlus) {
                        Utility.shareFile(MainActivity.this, sAction, true);
                        return;
                    }
                    // Opens the client when it is installed, otherwise its store page.
                    Intent intent = getPackageManager().getLaunchIntentForPackage("org.telegram.plus");
                    if (intent == null) {
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=org.telegram.plus"));
                    }
                    startActivity(intent);
                }
            });
        }
        snackbar.show();
    }

    @Override
    public void changePagerPosition(int position) {
        pager.setCurrentItem(position);
    }

    /**
     * Builds the pages again, so each one filters and sorts the list anew.
     */
    @Override
    public void forceSorting() {
        pagerAdapter.notifyDataSetChanged();
    }
}
