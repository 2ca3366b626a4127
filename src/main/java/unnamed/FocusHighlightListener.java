/*
 * Repaints a sport tab's stroked background when its focus changes. The fill and stroke colors
 * come from one of three states: focused, matching the activity's selected sport, or neither. When
 * the tab gains focus and a tab scroller exists, it also posts a view task to that scroller, so
 * the task runs later on the UI thread instead of inside this callback.
 */
package unnamed;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.LinearLayout;

import com.vxm.sport.MainActivity;

public final class FocusHighlightListener implements View.OnFocusChangeListener {
    public final MainActivity activity;
    public final String key;
    public final LinearLayout tabView;

    public FocusHighlightListener(MainActivity mainActivity, LinearLayout view, String key) {
        this.activity = mainActivity;
        this.tabView = view;
        this.key = key;
    }

    @Override
    public final void onFocusChange(View v, boolean hasFocus) {
        int fill;
        int accent;
        MainActivity mainActivity = this.activity;
        LinearLayout view = this.tabView;
        String key = this.key;
        // Focus outranks selection, so a selected tab that has focus takes the focused colors.
        if (hasFocus) {
            fill = -14129280;
        } else if (key.equals(mainActivity.selectedSport)) {
            fill = -1893578;
        } else {
            fill = -434689219;
        }
        if (hasFocus) {
            accent = -13511169;
        } else if (key.equals(mainActivity.selectedSport)) {
            accent = -33394;
        } else {
            accent = -13542800;
        }
        GradientDrawable background = mainActivity.strokedBackground(fill, accent);
        view.setBackground(background);
        if (hasFocus && mainActivity.sportTabScroll != null) {
            mainActivity.sportTabScroll.post(new ViewTask(mainActivity, view, 12));
        }
    }
}
