package com.vxm.sport;

import static com.vxm.sport.TestSupport.advance;
import static com.vxm.sport.TestSupport.launch;
import static com.vxm.sport.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.AbstractMap;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import unnamed.ActivityActionTask;
import unnamed.AuthResult;
import unnamed.EntryDispatchTask;
import unnamed.MainActivityTask;
import unnamed.RequestStatusHandler;
import unnamed.ViewTask;

/** Schedule, provider config and navigation jobs, run behind the licence check from the app's files. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        activity = launch("");
        until(() -> ShadowDialog.getLatestDialog() != null);
    }

    private void write(String name, String text) throws Exception {
        activity.writeCacheFile(name, text);
    }

    /** Six sports; football has a live and a finished match from p1, one from p2, then eight more from p3. */
    private static String catalog() {
        StringBuilder matches = new StringBuilder("{\"id\":\"m1\",\"sport\":\"football\",\"provider\":\"p1\",\"title\":\"A - B\",\"live\":false}"
                + ",{\"id\":\"m2\",\"sport\":\"football\",\"provider\":\"p1\",\"title\":\"C - D\",\"live\":true}"
                + ",{\"id\":\"m3\",\"sport\":\"football\",\"provider\":\"p2\",\"title\":\"E - F\"}"
                + ",{\"id\":\"t1\",\"sport\":\"tennis\",\"provider\":\"p1\",\"title\":\"G - H\",\"live\":true}");
        for (int i = 0; i < 8; i++) {
            matches.append(",{\"id\":\"q").append(i).append("\",\"sport\":\"football\",\"provider\":\"p3\",\"title\":\"Q").append(i).append("\"}");
        }
        return "{\"sports\":[{\"key\":\"football\",\"name\":\"Bóng đá\"},{\"key\":\"tennis\",\"name\":\"Quần vợt\"},"
                + "{\"key\":\"s3\",\"name\":\"3\"},{\"key\":\"s4\",\"name\":\"4\"},{\"key\":\"s5\",\"name\":\"5\"},{\"key\":\"s6\",\"name\":\"6\"}],"
                + "\"matches\":[" + matches + "]}";
    }

    private void loadSchedule() throws Exception {
        new MainActivityTask(activity, 0, 1).run();
        advance(5);
    }

    private String card(int index) {
        return ((TextView) activity.matchListContainer.getChildAt(index)).getText().toString();
    }

    private static int fill(View view) {
        return ((GradientDrawable) view.getBackground()).getColor().getDefaultColor();
    }

    @Test
    public void cachedScheduleIsMergedAndDrawnByProviderLiveFirst() throws Exception {
        write("sport-catalog.json", catalog());
        loadSchedule();
        assertEquals(6, activity.sportTabsLayout.getChildCount());
        assertEquals("football", activity.selectedSport);
        assertEquals(11, activity.matchListContainer.getChildCount());
        assertTrue(card(0).contains("C - D"));
        assertTrue(card(1).contains("A - B"));
        assertTrue(card(2).contains("E - F"));
        // The network refresh behind it is refused, and the cached schedule stays without an error.
        assertEquals(View.GONE, activity.statusText.getVisibility());

        write("xoiche-direct.json", "{\"results\":[{\"id\":\"x1\",\"sport\":\"football\",\"title\":\"X - Y\",\"live\":true}]}");
        int token = activity.renderToken;
        loadSchedule();
        assertEquals(token + 1, activity.renderToken);
        assertEquals(12, activity.matchListContainer.getChildCount());
        assertTrue(card(11).contains("X - Y") && card(11).contains("xoiche"));

        // A task from an older render adds nothing.
        ArrayList entries = new ArrayList();
        entries.add(new AbstractMap.SimpleEntry<>("p1", "p1"));
        new EntryDispatchTask(activity, token, entries, 0).run();
        assertEquals(12, activity.matchListContainer.getChildCount());
    }

    @Test
    public void withNothingCachedTheIntegrityRefusalShows() throws Exception {
        loadSchedule();
        assertEquals("Không tải được lịch thi đấu: integrity", activity.statusText.getText().toString());
        assertEquals(0, activity.sportTabsLayout.getChildCount());

        // A cache that no longer parses does not stop the refresh that would replace it.
        write("sport-catalog.json", "{not json");
        loadSchedule();
        assertEquals("Không tải được lịch thi đấu: integrity", activity.statusText.getText().toString());
    }

    @Test
    public void providerConfigIsUsedOnlyWhenYoungAndParsable() throws Exception {
        write("provider-config.json", "{\"providers\":{\"xoiche\":\"https://x.example\"}}");
        loadSchedule();
        assertEquals("https://x.example", activity.providerOrigins.get("xoiche"));

        activity.providerOrigins.clear();
        new File(activity.getFilesDir(), "provider-config.json").setLastModified(System.currentTimeMillis() - 13 * 3_600_000L);
        loadSchedule();
        assertNull(activity.providerOrigins.get("xoiche"));

        write("provider-config.json", "{not json");
        loadSchedule();
        assertTrue(activity.providerOrigins.isEmpty());
    }

    @Test
    public void grantedActivationLoadsTheSchedule() throws Exception {
        write("sport-catalog.json", catalog());
        activity.dialogsActive = true;
        new RequestStatusHandler(activity, new AuthResult(true, true, "r1", "", 0, ""), null, "r1").run();
        until(() -> activity.matchListContainer.getChildCount() == 11);
        assertTrue(!activity.dialogsActive);
    }

    @Test
    public void tabsAreSizedColouredScrolledAndSelectTheirSport() throws Exception {
        write("sport-catalog.json", catalog());
        loadSchedule();
        LinearLayout football = (LinearLayout) activity.sportTabsLayout.getChildAt(0);
        View last = activity.sportTabsLayout.getChildAt(5);
        assertTrue(football.isFocused());
        int quarter = activity.sportTabScroll.getWidth() / 4;
        assertEquals(Math.max(activity.dp(150), quarter - activity.dp(20)), last.getLayoutParams().width);
        assertEquals(-434689219, fill(last));

        last.requestFocus();
        advance(10);
        assertEquals(-14129280, fill(last));
        assertEquals(-1893578, fill(football));
        activity.sportTabScroll.scrollTo(0, 0);
        new ViewTask(activity, last, 12).run();
        advance(10);
        activity.sportTabScroll.computeScroll();
        assertEquals(last.getRight() - activity.sportTabScroll.getWidth(), activity.sportTabScroll.getScrollX());

        activity.sportTabsLayout.getChildAt(1).performClick();
        advance(5);
        assertEquals("tennis", activity.selectedSport);
        assertEquals(1, activity.matchListContainer.getChildCount());
        assertTrue(activity.matchListContainer.getChildAt(0).isFocused());

        // Match cards scroll the list to their row of two.
        activity.sportTabsLayout.getChildAt(0).performClick();
        advance(5);
        activity.matchListContainer.getChildAt(3).requestFocus();
        advance(10);
        activity.matchScroll.computeScroll();
        assertEquals(activity.matchListContainer.getChildAt(2).getTop(), activity.matchScroll.getScrollY());
    }
}
