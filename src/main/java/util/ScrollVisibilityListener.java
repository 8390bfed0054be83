/*
 * Turns scroll direction into hide and show calls, firing each only when the state changes, so a
 * long scroll down calls onHide once.
 */
package util;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Scrolling down hides, scrolling up shows.
 */
public abstract class ScrollVisibilityListener extends RecyclerView.OnScrollListener {
    /**
     * Starts true, so the first downward scroll hides and an upward scroll does nothing until
     * then.
     */
    private boolean visible = true;

    @Override
    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        if (dy > 0 && visible) {
            visible = false;
            onHide();
        } else if (dy < 0 && !visible) {
            visible = true;
            onShow();
        }
    }

    public abstract void onHide();

    public abstract void onShow();
}
