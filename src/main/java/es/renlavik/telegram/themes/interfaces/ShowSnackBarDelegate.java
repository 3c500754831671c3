/*
 * Two callbacks: show a snack bar message, and show the total theme count.
 */
package es.renlavik.telegram.themes.interfaces;

public interface ShowSnackBarDelegate {

    void showSnackBarMsg(String msg);
    void showTotalThemes();

}
