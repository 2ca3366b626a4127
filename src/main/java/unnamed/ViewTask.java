/*
 * Scrolls sportTabScroll horizontally by the least amount that brings the view's left and right
 * edges inside the visible width; other codes or a null scroll view do nothing.
 */
package unnamed;

import android.view.View;
import android.widget.HorizontalScrollView;

import com.vxm.sport.MainActivity;

/**
 * Code 12 scrolls the sport tab row so that the given tab is fully in view.
 */
public final class ViewTask implements Runnable {
    public final MainActivity activity;
    public final View view;
    public final int code;

    public ViewTask(MainActivity activity, View view, int code) {
        this.activity = activity;
        this.view = view;
        this.code = code;
    }

    @Override
    public final void run() {
        HorizontalScrollView scroll = activity.sportTabScroll;
        if (code != 12 || scroll == null) {
            return;
        }
        int scrollX = scroll.getScrollX();
        int width = scroll.getWidth();
        // Example: scrollX 300, width 400, tab spanning 650 to 760; the right edge passes 700, so
        // it scrolls to 760 - 400 = 360.
        if (view.getLeft() < scrollX) {
            scroll.smoothScrollTo(view.getLeft(), 0);
        } else if (view.getRight() > scrollX + width) {
            scroll.smoothScrollTo(view.getRight() - width, 0);
        }
    }
}
