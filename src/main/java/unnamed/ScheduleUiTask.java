/*
 * Rebuilds the sport tab strip and match grid from a MatchSchedule on the UI thread, storing the
 * schedule and selected sport on the activity. Matches of the selected sport are grouped by
 * provider in order of first appearance, and each group is sorted with StreamTypeClassifier(0).
 * renderToken is bumped so only this render's posted EntryDispatchTask calls add cards. The
 * follow-up tasks are posted after those, so they run after them.
 */
package unnamed;

import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vxm.sport.MainActivity;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Draws a schedule on the UI thread (code 0 from cache, 1 fresh): one tab per sport, then the
 * selected sport's matches, one provider at a time through EntryDispatchTask.
 */
public final class ScheduleUiTask implements Runnable {
    public final MainActivity activity;
    public final int index;
    public final MatchSchedule schedule;
    public final int code;

    public ScheduleUiTask(MainActivity activity, int index, MatchSchedule schedule, int code) {
        this.activity = activity;
        this.index = index;
        this.schedule = schedule;
        this.code = code;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        activity.schedule = schedule;
        activity.statusText.setVisibility(View.GONE);
        // A stale or null selection falls back to the first sport in catalogue order, or to null
        // when there are none, which then matches no match below.
        if (activity.selectedSport == null || !schedule.sports.containsKey(activity.selectedSport)) {
            activity.selectedSport = schedule.sports.isEmpty() ? null : schedule.sports.keySet().iterator().next();
        }
        activity.sportTabsLayout.removeAllViews();
        for (Map.Entry<String, String> sport : schedule.sports.entrySet()) {
            String key = sport.getKey();
            LinearLayout tab = new LinearLayout(activity);
            tab.setTag(key);
            tab.setGravity(Gravity.CENTER);
            tab.setFocusable(true);
            tab.setPadding(activity.dp(12), activity.dp(8), activity.dp(12), activity.dp(8));
            TextView label = new TextView(activity);
            label.setText(sport.getValue());
            label.setTextColor(0xFFFFFFFF);
            label.setTextSize(16);
            tab.addView(label);
            FocusHighlightListener highlight = new FocusHighlightListener(activity, tab, key);
            tab.setOnFocusChangeListener(highlight);
            // Called once by hand so each tab starts with its unfocused look.
            highlight.onFocusChange(tab, false);
            tab.setOnClickListener(v -> activity.selectSport(key));
            activity.sportTabsLayout.addView(tab, new LinearLayout.LayoutParams(activity.dp(150), LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        Map<String, List<Match>> visible = new LinkedHashMap<>();
        for (Match match : schedule.matches) {
            if (match.sport.equals(activity.selectedSport)) {
                visible.computeIfAbsent(match.provider, k -> new ArrayList<>()).add(match);
            }
        }
        ArrayList entries = new ArrayList();
        for (Map.Entry<String, List<Match>> group : visible.entrySet()) {
            // List.sort is stable, so matches of equal rank keep their schedule order.
            group.getValue().sort(Comparator.comparingInt(new StreamTypeClassifier(0)));
            entries.add(new AbstractMap.SimpleEntry<>(group.getKey(), group.getKey()));
        }
        activity.visibleMatches = visible;
        // Incremented before the grid is cleared and the tasks are posted, so posts left from an
        // earlier render find a different token and add nothing.
        int token = ++activity.renderToken;
        activity.matchListContainer.removeAllViews();
        for (int i = 0; i < entries.size(); i++) {
            // One task per provider, each given its entry index, so cards arrive provider by
            // provider in grouping order.
            activity.matchListContainer.post(new EntryDispatchTask(activity, token, entries, i));
        }
        activity.matchListContainer.post(new ActivityActionTask(activity, 7));
        activity.matchListContainer.post(new ActivityActionTask(activity, 4));
        activity.matchListContainer.post(new MainActivityTask(activity, index, 3));
    }
}
