/*
 * Receives the result or the cancellation of a category sort; sortingStarted has an empty default,
 * so implementers may skip it.
 */
package es.renlavik.telegram.themes.interfaces;

import es.renlavik.telegram.themes.objects.Theme;

import java.util.List;

public interface AsyncSortCategoryDelegate {

    void sortingCompleted(List<Theme> categories);
    default void sortingStarted(List<Theme> categories) {}
    void sortingCanceled();

}
