/*
 * Holds listeners in insertion order and calls a callback on each one, iterating over a snapshot.
 */
package es.renlavik.telegram.themes;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class ObserverList<L> {
    public static interface Callback<L> {
        void onItem(L listener);
    }

    private List<L> items = new ArrayList<>();

    public void addItem(L item) {
        items.add(item);
    }

    public void forEachItem(Callback<L> callback) {
        // The copy lets callbacks add items during the pass without a
        // ConcurrentModificationException; items added that way are not visited until the next
        // call.
        List<L> tmpItems = new ArrayList<>(items);

        for(Iterator<L> it = tmpItems.iterator(); it.hasNext(); ) {
            callback.onItem(it.next());
        }
    }
}
