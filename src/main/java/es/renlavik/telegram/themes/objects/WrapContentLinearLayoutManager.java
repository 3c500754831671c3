/*
 * LinearLayoutManager for RecyclerView that catches IndexOutOfBoundsException during a layout
 * pass, logs it and returns. That layout is left unfinished instead of crashing the app.
 */
package es.renlavik.telegram.themes.objects;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class WrapContentLinearLayoutManager extends LinearLayoutManager {

    public WrapContentLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr,
                                          int defStyleRes) {
        // This is the only constructor, so callers must supply the attrs and style arguments.
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            Log.e("WrapContentLinearLayout", "meet a IOOBE in RecyclerView");
        }
    }
}
