/*
 * Click listener that pops up a share menu for one theme: a disabled header showing the second dot
 * segment of the name, followed by the items from menu_share. The file item calls
 * ThemeUtils.shareTheme, and the link item calls ThemeUtils.shareThemeLink. Any exception while
 * building or showing the menu is logged instead of propagated.
 */
package es.renlavik.telegram.themes.objects;

import android.content.Context;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import es.renlavik.telegram.themes.R;
import es.renlavik.telegram.themes.ThemeUtils;

public class SharePopupMenu implements View.OnClickListener {

    private Context context;
    private String themeName;
    private String author;

    public SharePopupMenu(Context context, String themeName) {
        this.context = context;
        this.themeName = themeName;
        // Text before the first dot; a name with no dot makes substring(0, -1) throw here, in the
        // constructor.
        author = themeName.substring(0, themeName.indexOf("."));
    }

    private void showShareMenu(View view) {

        PopupMenu popupMenu = new PopupMenu(context, view);

        // Guarded because a name with no second segment makes the index throw; the menu is then
        // shown without a header.
        try {
            popupMenu.getMenu().add(themeName.split("\\.")[1]).setEnabled(false);
        } catch (Exception ex) {
            Log.e("OnShareSelectedListener", ex.toString());
        }
        popupMenu.getMenuInflater().inflate(R.menu.menu_share, popupMenu.getMenu());

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.item_share_file:
                        ThemeUtils.shareTheme(context, themeName, true);

                        return true;

                    case R.id.item_share_link:

                        ThemeUtils.shareThemeLink(context, themeName);

                        return true;
                }

                // Items not matched above are also reported as handled.
                return true;
            }
        });
        popupMenu.show();
    }


    @Override
    public void onClick(View view) {
        try {

            showShareMenu(view);

        } catch (Exception e) {
            Log.e("OnShareSelectedListener", e.toString());
        }
    }
}
