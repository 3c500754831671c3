/*
 * Single callback that hands over the query string when a search completes.
 */
package es.renlavik.telegram.themes.interfaces;

public interface SearchDelegate {

    public void searchComplete(String query);

}
