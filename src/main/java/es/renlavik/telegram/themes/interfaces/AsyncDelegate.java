/*
 * Callback contract for reading and moving the pager position, showing snack messages keyed by a
 * fragment index, and forcing a sort.
 */
package es.renlavik.telegram.themes.interfaces;

public interface AsyncDelegate {

    int getPagerPosition();
    void showSnackMsg(int iFrag, String msg);
    void showSnackMsg(int iFrag, String msg, String sAction, boolean openPlus, boolean showAction);
    void changePagerPosition(int position);
    void forceSorting();

}
