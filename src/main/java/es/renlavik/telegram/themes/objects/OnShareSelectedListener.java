/*
 * Click handler that shows a popup for sharing a theme as a link or as a file, passing both to
 * Utility. Each click builds a fresh popup with a disabled header, the second dot segment of the
 * name, added before the items inflated from popup_share_options. Any exception while building or
 * showing the popup is swallowed, so the click then shows nothing.
 */
package es.renlavik.telegram.themes.objects;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import es.renlavik.telegram.themes.R;
import es.renlavik.telegram.themes.Utility;

public class OnShareSelectedListener implements View.OnClickListener {

    private static final String TAG = "OnShareSelectedListener";

    private Context mContext;
    private String theme, user;

    public OnShareSelectedListener(Context context, String name) {
        mContext = context;
        theme = name;
        // The name must contain a dot; without one, indexOf returns -1 and substring throws from
        // the constructor.
        user = theme.substring(0, theme.indexOf("."));
    }

    private void showPopupMenu(View view) {
        // inflate menu
        PopupMenu popup = new PopupMenu(mContext, view);
        try {
            // A name with no second segment simply gets no header.
            popup.getMenu().add(theme.split("\\.")[1]).setEnabled(false);
        } catch (Exception e){}

        popup.getMenuInflater().inflate(R.menu.popup_share_options, popup.getMenu());

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {

                int id = menuItem.getItemId();

                if (id == R.id.action_share_link_theme) {

                    Utility.shareLink(mContext, theme);

                } else if (id == R.id.action_share_theme) {

                    Utility.shareFile(mContext, theme, true);

                }

                // Returns true for every item, including ids that match neither branch.
                return true;
            }
        });
        popup.show();
    }

    @Override
    public void onClick(View view) {
        try {
            showPopupMenu(view);
        } catch (Exception e) {
        }
    }
}
