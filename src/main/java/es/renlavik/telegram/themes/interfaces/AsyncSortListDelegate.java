/*
 * Receives the sorted theme list on completion, or a cancellation notice instead.
 */
package es.renlavik.telegram.themes.interfaces;

import es.renlavik.telegram.themes.objects.Theme;

import java.util.List;

public interface AsyncSortListDelegate {

    void sortingCompleted(List<Theme> themes);
    void processCanceled();

}
