/*
 * Click handler for a theme's overflow button that offers actions as a popup menu, or as a list
 * dialog when the SHOW_POPUP_MENU preference is false. Both views pass a menu id to itemCLick,
 * which opens a download dialog, rating dialog, about-text fetch or report dialog, or copies a
 * link or shares the file. The show flags are fixed at construction and decide which apply,
 * download and share entries appear. Names are dot-separated: the first segment is the user and
 * the second is the title used as the header.
 */
package es.renlavik.telegram.themes.objects;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;

import es.renlavik.telegram.themes.Globals;
import es.renlavik.telegram.themes.R;
import es.renlavik.telegram.themes.ReportRadioDialog;
import es.renlavik.telegram.themes.Utility;
import es.renlavik.telegram.themes.activities.DetailsActivity;
import es.renlavik.telegram.themes.activities.MainActivity;
import es.renlavik.telegram.themes.tasks.ReadTextFileAsync;

import java.util.ArrayList;

public class OnOverflowSelectedListener implements View.OnClickListener {

    private static final String TAG = "OnOverflowSelected";

    private Context mContext;
    /**
     * sName is the full theme name; sUser is everything before its first dot.
     */
    private String sRate, sDate, sName, sUser;
    /**
     * All three flags start false; only the six-argument constructor can turn them on.
     */
    private boolean showApply = false;
    private boolean showDownload = false;
    private boolean showShareFile = false;

    /**
     * With every flag false, the apply, download and share entries are hidden in both the popup
     * and the dialog.
     */
    public OnOverflowSelectedListener(Context context, String name, String date, String rate) {
        mContext = context;
        sName = name;
        sDate = date;
        sRate = rate;
        // Example: "user.Night" gives "user". A name with no dot makes indexOf return -1, and
        // substring throws from the constructor.
        sUser = sName.substring(0, sName.indexOf("."));
        showApply = false;
        showDownload = false;
    }

    public OnOverflowSelectedListener(Context context, String name, String date, String rate
            , boolean _apply, boolean _download) {
        mContext = context;
        sName = name;
        sDate = date;
        sRate = rate;
        sUser = sName.substring(0, sName.indexOf("."));

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Apply is offered only if the caller wants it and the key_msg_apply preference (default
        // false) is on.
        showApply = _apply && sharedPref.getBoolean(mContext.getString(R.string.key_msg_apply), false);
        showDownload = _download;
        // Share and apply are mutually exclusive: exactly one of them is shown.
        showShareFile = !showApply;
    }

    /**
     * Builds parallel label and id lists so that the clicked row index maps straight back to a
     * menu id; rate, copy link, about and report are always listed.
     */
    private void createDialog(Context context) {
        ArrayList<String> keys = new ArrayList<>();
        ArrayList<Integer> values = new ArrayList<>();
        if(showShareFile) {
            keys.add(context.getString(R.string.share_file));
            values.add(R.id.action_share_theme);
        }
        if(showApply) {
            keys.add(context.getString(R.string.download_apply));
            values.add(R.id.action_download_apply);
        }
        if(showDownload) {
            keys.add(context.getString(R.string.download));
            values.add(R.id.action_download_no_apply);
        }
        keys.add(context.getString(R.string.rate));
        values.add(R.id.action_rate_theme);
        keys.add(context.getString(R.string.copy_link));
        values.add(R.id.action_copy_url);
        keys.add(context.getString(R.string.view_about));
        values.add(R.id.action_view_about);
        keys.add(context.getString(R.string.report));
        values.add(R.id.action_report_theme);

        CharSequence[] mItemsArray = keys.toArray(new CharSequence[keys.size()]);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Uses the second dot segment as the title. For "user." the split gives one element and
        // indexing throws, which propagates to onClick's catch, so no dialog appears.
        builder.setTitle(sName.split("\\.")[1])
                .setItems(mItemsArray, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Relies on keys and values being appended in the same order above.
                int id = values.get(which);
                itemCLick(id);
            }
        });
        builder.create().show();
    }

    /**
     * Always returns true, so the popup treats every click as handled, even for an id with no
     * branch.
     */
    private boolean itemCLick(int id) {
        if (id == R.id.action_download_apply) {

            // DownloadTheme shows its own dialog; the apply request there is checked against the
            // preference again.
            new DownloadTheme(mContext, sName, sDate, true);

        } else if (id == R.id.action_download_no_apply) {
            new DownloadTheme(mContext, sName, sDate, false);

        } else if (id == R.id.action_rate_theme) {

            new RateDialog(mContext, sName, sRate);

        } else if (id == R.id.action_view_about) {

            // The cast needs mContext to be an Activity; otherwise a ClassCastException is thrown,
            // which this method does not catch.
            ReadTextFileAsync readTextFileAsync = new ReadTextFileAsync((Activity) mContext);
            // Fetches the user's text file, e.g. "user.Night" requests SERVER +
            // "uploads/themers/user.txt".
            readTextFileAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR
                    , Globals.SERVER + "uploads/themers/" + sUser + ".txt");
        } else if (id == R.id.action_report_theme) {

            new ReportRadioDialog(mContext, sName);

        } else if (id == R.id.action_copy_url) {

            try {
                // Only spaces are encoded: "user.My Theme" yields ".../theme/user.My%20Theme"; the
                // path switches to attheme when SHOW_TELEGRAM_THEMES is set.
                String sText = "https://themes.example/theme/" + sName.replace(" ", "%20");
                if(Globals.SHOW_TELEGRAM_THEMES) {
                    sText = "https://themes.example/attheme/" + sName.replace(" ", "%20");
                }

                ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context
                        .CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText("label", sText));

                String sMsg = mContext.getString(R.string.link_copied, sName);
                // Feedback matches the host: MainActivity's snack bar for the current pager page,
                // DetailsActivity's snack bar, or a Toast for any other context.
                if (mContext instanceof MainActivity) {
                    ((MainActivity) mContext).showSnackMsg(((MainActivity) mContext).getPagerPosition()
                            , sMsg);
                } else if (mContext instanceof DetailsActivity) {
                    ((DetailsActivity) mContext).showSnackbar(sMsg);
                } else {
                    Toast.makeText(mContext, sMsg, Toast.LENGTH_SHORT).show();
                }

            } catch (Exception e) {
            }
        } else if (id == R.id.action_share_theme) {
            // Shares using the full sName, including the user prefix.
            Utility.shareFile(mContext, sName, true);
        }
        return true;
    }

    private void showPopupMenu(View view) {
        // inflate menu
        PopupMenu popup = new PopupMenu(mContext, view);
        try {
            // The disabled header is added before inflating so it sits above the menu items; if
            // the name has no second segment, the header is just left out.
            popup.getMenu().add(sName.split("\\.")[1]).setEnabled(false);
        } catch (Exception e){}

        popup.getMenuInflater().inflate(R.menu.popup_options, popup.getMenu());
        Menu optionsMenu = popup.getMenu();

        MenuItem mI = optionsMenu.findItem(R.id.action_download_apply);
        if(mI != null) mI.setVisible(showApply);

        mI = optionsMenu.findItem(R.id.action_download_no_apply);
        if(mI != null) mI.setVisible(showDownload);

        mI = optionsMenu.findItem(R.id.action_rate_theme);
        // Rating is always hidden in the popup, although the dialog always lists it.
        if(mI != null) mI.setVisible(false);

        mI = optionsMenu.findItem(R.id.action_share_theme);
        if(mI != null) mI.setVisible(showShareFile);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return itemCLick(item.getItemId());
            }
        });
        popup.show();
    }

    /**
     * The preference is read on every click, so a change takes effect on the next click; any
     * exception is swallowed and nothing is shown.
     */
    @Override
    public void onClick(View view) {
        try {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
            boolean bPopup = sharedPref.getBoolean("SHOW_POPUP_MENU", true);
            if (bPopup) {
                showPopupMenu(view);
            } else {
                createDialog(mContext);
            }
        } catch (Exception e) {
        }
    }
}
