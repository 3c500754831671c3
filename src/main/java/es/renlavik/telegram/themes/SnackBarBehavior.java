/*
 * Keeps a floating actions menu above a snackbar in a CoordinatorLayout, reacting only to snackbar
 * views and lifting the menu by the part of the snackbar that is on screen.
 */
package es.renlavik.telegram.themes;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;

import net.i2p.android.ext.floatingactionbutton.FloatingActionsMenu;

public class SnackBarBehavior extends CoordinatorLayout.Behavior<FloatingActionsMenu> {
    public SnackBarBehavior() {
    }

    public SnackBarBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, FloatingActionsMenu child, View dependency) {
        return dependency instanceof Snackbar.SnackbarLayout;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, FloatingActionsMenu child, View dependency) {
        // A 48px snackbar at translation 0 gives -48, lifting the menu fully; as it slides out to
        // 48, the value reaches 0. min never lets the menu move down.
        float translationY = Math.min(0, dependency.getTranslationY() - dependency.getHeight());
        child.setTranslationY(translationY);
        return true;
    }
}
