/*
 * Click listener offering the actions for one theme. When the SHOW_POPUP_MENU preference is true
 * or unset, it shows a PopupMenu inflated from menu_pager; otherwise it shows a list AlertDialog.
 * Both paths pass the chosen item id to handleAction, which opens ThemeActionDialog, RatingDialog
 * or ReportDialog, copies the theme link, resolves the author's contact through UrlResolveTask, or
 * shares the file, and records most actions with App.trackEvent. canApply, canDownload and
 * canShare decide which optional entries appear. The popup always hides rate, while the dialog
 * always lists it.
 */
package es.renlavik.telegram.themes.objects;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;

import es.renlavik.telegram.themes.App;
import es.renlavik.telegram.themes.R;
import es.renlavik.telegram.themes.ReportDialog;
import es.renlavik.telegram.themes.ThemeConfig2;
import es.renlavik.telegram.themes.ThemeUtils;
import es.renlavik.telegram.themes.activities.DetailsActivity;
import es.renlavik.telegram.themes.activities.MainActivity;
import es.renlavik.telegram.themes.tasks.UrlResolveTask;

import java.util.ArrayList;

public class ThemePopupMenu implements View.OnClickListener {

    private Context context;
    private String themeName;
    private String modified;
    private String author;
    private String rating;

    private boolean canApply = false;
    private boolean canDownload = false;
    private boolean canShare = false;

    public ThemePopupMenu(Context context, String themeName, String modified, String rating, boolean canApply, boolean canDownload) {
        this.context = context;
        this.themeName = themeName;
        this.modified = modified;
        this.rating = rating;

        // Text before the first dot, so "x.Blue" gives "x"; this is used to build the contact file
        // URL. A name with no dot throws here.
        author = themeName.substring(0, themeName.indexOf("."));

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.context);

        // Apply needs both the caller's request and the IS_PLUS_INSTALLED preference.
        this.canApply = canApply && preferences.getBoolean(this.context.getString(R.string.IS_PLUS_INSTALLED), false);
        this.canDownload = canDownload;
        // Share is offered only when apply is not.
        this.canShare = !this.canApply;
    }

    /**
     * Also leaves canShare at its false default, so the dialog form lists only rate, copy link,
     * contact and report.
     */
    public ThemePopupMenu(Context context, String themeName, String modified, String rating) {
        this.context = context;
        this.themeName = themeName;
        this.modified = modified;
        this.rating = rating;

        author = themeName.substring(0, themeName.indexOf("."));

        this.canApply = false;
        this.canDownload = false;
    }


    @Override
    public void onClick(View view) {
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            // Any exception while showing either form is logged rather than propagated.
            if (preferences.getBoolean("SHOW_POPUP_MENU", true)) {
                showPopupMenu(view);
            } else {
                showItemsDialog(context);
            }
        } catch (Exception e) {
            Log.e("PopupMenu", e.toString());
        }
    }

    private void showItemsDialog(Context context) {

        // items and actions are parallel lists: the label at index i belongs to the id at index i,
        // so every entry must be added to both in the same order. With only canApply set, index 0
        // is apply, 1 rate, 2 copy link, 3 contact and 4 report.
        ArrayList<CharSequence> items = new ArrayList<>();
        ArrayList<Integer> actions = new ArrayList<>();

        if (canShare) {
            items.add(context.getString(R.string.menu_item_share_file));
            actions.add(R.id.item_share_file);

        }
        if (canApply) {
            items.add(context.getString(R.string.menu_item_apply));
            actions.add(R.id.item_apply);

        }
        if (canDownload) {
            items.add(context.getString(R.string.menu_item_download));
            actions.add(R.id.item_download);
        }

        items.add(context.getString(R.string.menu_item_rate));
        actions.add(R.id.item_rate);

        items.add(context.getString(R.string.menu_item_copy_link));
        actions.add(R.id.item_copy_link);

        items.add(context.getString(R.string.menu_item_contact));
        actions.add(R.id.item_contact);

        items.add(context.getString(R.string.menu_item_report));
        actions.add(R.id.item_report);

        CharSequence [] list = items.toArray(new CharSequence[items.size()]);

        // Unlike the popup header, this title is unguarded; a name without a second segment
        // throws, and the exception ends up in onClick's catch.
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(themeName.split("\\.")[1])
                .setItems(list, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handleAction(actions.get(which));
                    }
                })
                .create();
        dialog.show();
    }

    /**
     * Returns true for every id, known or not, so the popup treats each click as handled.
     */
    private boolean handleAction(int actionId) {
        switch (actionId) {
            case R.id.item_apply:
                // Apply and download both open ThemeActionDialog with modified; they differ only
                // in the plusInstalled request.
                new ThemeActionDialog(context, themeName, modified, true);

                App.getInstance().trackEvent("Popup", "Apply", themeName);

                return true;
            case R.id.item_contact:
                // The context must be an Activity here. The author's file under uploads/themers is
                // fetched from ThemeConfig2.baseDir.
                new UrlResolveTask((Activity) context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ThemeConfig2.baseDir + "uploads/themers/" + author + ".txt");

                App.getInstance().trackEvent("Popup", "Contact", author);

                return true;
            case R.id.item_copy_link:
                try {

                    // Only spaces are escaped, to %20; the path segment switches to the attheme
                    // form when ThemeConfig2.updating is set.
                    String link = "http://themes.example/theme/" + themeName.replace(" ", "%20");

                    if (ThemeConfig2.updating) {
                        link = "http://themes.example/attheme/" + themeName.replace(" ", "%20");
                    }

                    // Pre-Honeycomb devices use the older, text-only
                    // android.text.ClipboardManager.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                        ((ClipboardManager) context.getSystemService(context.CLIPBOARD_SERVICE)).setText(link);
                    } else {
                        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("label", link);
                        clipboard.setPrimaryClip(clip);
                    }

                    String message = context.getString(R.string.Copied, themeName);

                    if(context instanceof MainActivity) {
                        ((MainActivity)context).showSnackMsg(((MainActivity)context).getPagerPosition(), message);
                    } else if(context instanceof DetailsActivity) {
                         ((DetailsActivity)context).showSnackbar(message);
                    } else {
                         Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ex) {
                    // Copy failures are only logged; the event is still tracked below.
                    Log.e("Copying: ", ex.toString());
                }

                App.getInstance().trackEvent("Popup", "Copy", themeName);

                return true;
            case R.id.item_download:
                new ThemeActionDialog(context, themeName, modified, false);

                App.getInstance().trackEvent("Popup", "Download", themeName);

                return true;
            case R.id.item_rate:
                new RatingDialog(context, themeName, rating);

                App.getInstance().trackEvent("Popup", "Rate", themeName);

                return true;
            case R.id.item_report:
                new ReportDialog(context, themeName);

                App.getInstance().trackEvent("Popup", "Report", themeName);

                return true;

            // Sharing is the one action that is not tracked.
            case R.id.item_share_file:
                ThemeUtils.shareTheme(context, themeName, true);

                return true;

            default:
                return true;

        }
    }

    private void showPopupMenu(View view) {

        PopupMenu popupMenu = new PopupMenu(context, view);

        try {
            popupMenu.getMenu().add(themeName.split("\\.")[1]).setEnabled(false);
        } catch (Exception ex) {
            Log.e("PopupMenu", ex.toString());
        }
        popupMenu.getMenuInflater().inflate(R.menu.menu_pager, popupMenu.getMenu());

        Menu menu = popupMenu.getMenu();

        // Optional items are toggled after inflation; the null checks tolerate a menu resource
        // that lacks one of these ids.
        MenuItem apply = menu.findItem(R.id.item_apply);
        if (apply != null) {
            apply.setVisible(canApply);
        }

        MenuItem download = menu.findItem(R.id.item_download);
        if (download != null) {
            download.setVisible(canDownload);
        }

        MenuItem rate = menu.findItem(R.id.item_rate);
        if (rate != null) {
            // Rating is never offered from the popup form.
            rate.setVisible(false);
        }

        MenuItem share = menu.findItem(R.id.item_share_file);
        if (share != null) {
            share.setVisible(canShare);
        }

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return handleAction(item.getItemId());
            }
        });

        popupMenu.show();
    }
}
