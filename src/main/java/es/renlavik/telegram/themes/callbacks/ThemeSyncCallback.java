/*
 * Receives a list of theme items, or a signal that there are none.
 */
package es.renlavik.telegram.themes.callbacks;

import es.renlavik.telegram.themes.objects.ThemeItem;

import java.util.List;

public interface ThemeSyncCallback {
    void onThemesReady(List<ThemeItem> items);
    void onEmpty();
}
