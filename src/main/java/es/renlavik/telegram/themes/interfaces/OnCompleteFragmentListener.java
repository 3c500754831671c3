/*
 * Single callback reporting completion along with an int pager value.
 */
package es.renlavik.telegram.themes.interfaces;

public interface OnCompleteFragmentListener {

    void onComplete(int pager);
}
