/*
 * Runs one of several main-screen jobs chosen by taskId, always against the given activity and
 * index. Job 0 scrolls the channel strip to show the indexed channel. Job 2 sizes the channel
 * cards, focuses the indexed card and queues job 0. Any other id scrolls the match list to the
 * indexed item's row. Job 1 loads the schedule: it shows cached data first, then fetches fresh
 * schedule and direct-match data, and updates the caches and UI when either changed.
 */
package unnamed;

import android.view.View;
import android.widget.LinearLayout;

import com.vxm.sport.MainActivity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public final class MainActivityTask implements Runnable {
    public final MainActivity activity;
    public final int index;
    public final int taskId;

    public MainActivityTask(MainActivity activity, int index, int taskId) {
        this.taskId = taskId;
        this.activity = activity;
        this.index = index;
    }

    @Override
    public final void run() {
        int taskId = this.taskId;
        int index = this.index;
        MainActivity activity = this.activity;
        boolean scheduleShown = false;
        switch (taskId) {
            case 0: {
                int width = activity.channelScroll.getWidth();
                int channelCount = activity.channelList.getChildCount();
                // Zero width means the strip has no size yet, so nothing is scrolled.
                if (width > 0) {
                    // The strip shows four channels, and the offset is clamped between 0 and count
                    // minus 4. For example, a 1000-pixel strip gives 250-pixel slots, and index 7
                    // of 10 gives offset min(4, 6) = 4, so the scroll goes to x = 1000.
                    int channelWidth = (int) Math.ceil(((double) width) / 4);
                    int offset = Math.max(0, Math.min(index - 3, Math.max(0, channelCount - 4)));
                    activity.channelScroll.smoothScrollTo(offset * channelWidth, 0);
                    return;
                }
                return;
            }
            case 1: {
                String scheduleJson = activity.readCachedJson(Long.MAX_VALUE, "sport-catalog.json");
                try {
                    String providerJson = activity.readCachedJson(43200000, "provider-config.json");
                    // Records whether cached provider settings parsed; if they did, the fallback
                    // provider fetch at the end is skipped.
                    boolean loadedCachedProviders = false;
                    if (providerJson != null) {
                        try {
                            activity.parseProviders(providerJson);
                            loadedCachedProviders = true;
                        } catch (Exception ignored) {
                        }
                    }
                    String xoicheJson = activity.readCachedJson(Long.MAX_VALUE, "xoiche-direct.json");
                    // Show the cached schedule first; fresh data replaces it below.
                    // A cache that no longer parses counts as absent, so the refresh below replaces it.
                    if (scheduleJson != null) {
                        try {
                            MatchSchedule schedule = activity.parseSchedule(scheduleJson);
                            MainActivity.addXoicheMatches(schedule, xoicheJson);
                            scheduleShown = true;
                            activity.runOnUiThread(new ScheduleUiTask(activity, index, schedule, 0));
                        } catch (Exception ignored) {
                            scheduleJson = null;
                        }
                    }
                    // The integrity check runs after any cached schedule is shown but before any
                    // network fetch. If it fails, it throws into the outer catch.
                    if (!SignatureVerifier.isTrusted(activity)) {
                        throw new SecurityException("integrity");
                    }
                    // A failure here is not caught locally, so it ends the job. An error is shown
                    // only if no cached schedule was displayed.
                    HttpResponse resolvedPayload = HttpUtil.fetchWithRedirects(MainActivity.decodeXor(MainActivity.resolverHostBytes), activity.authHeaders());
                    String freshXoicheJson;
                    try {
                        String baseUrl = activity.providerOrigins.getOrDefault("xoiche", "https://xoiche.live");
                        Map headers = new LinkedHashMap();
                        headers.put("Accept", "application/json");
                        headers.put("Referer", baseUrl + "/");
                        headers.put("User-Agent", "Mozilla/5.0 (Linux; Android 11; TV) AppleWebKit/537.36 Chrome/153.0.0.0 Safari/537.36");
                        freshXoicheJson = HttpUtil.fetchWithRedirects(baseUrl + "/api/matches/?ordering=smart&page_size=100&page=1&site=xoiche&has_stream=true", headers).body;
                        try {
                            activity.writeCacheFile("xoiche-direct.json", freshXoicheJson);
                        } catch (Exception ignored) {
                        }
                    } catch (Exception ignored) {
                        // If the direct-match fetch fails, the cached copy is used instead, so it
                        // counts as unchanged below.
                        freshXoicheJson = xoicheJson;
                    }
                    // The UI is rebuilt only when the fetched schedule text differs from the
                    // cached text, or the direct-match data changed. A cache that failed to parse
                    // left scheduleJson null, which always counts as different.
                    if (!resolvedPayload.body.equals(scheduleJson) || !Objects.equals(freshXoicheJson, xoicheJson)) {
                        MatchSchedule schedule = activity.parseSchedule(resolvedPayload.body);
                        MainActivity.addXoicheMatches(schedule, freshXoicheJson);
                        activity.writeCacheFile("sport-catalog.json", resolvedPayload.body);
                        activity.runOnUiThread(new ScheduleUiTask(activity, index, schedule, 1));
                    }
                    if (loadedCachedProviders) {
                        return;
                    }
                } catch (Exception e) {
                    if (!scheduleShown) {
                        activity.runOnUiThread(new ErrorUiTask(activity, e, 1));
                    }
                    return;
                }
                try {
                    // Reached only when no cached provider settings parsed and the refresh above
                    // succeeded. Failures here are ignored.
                    String fallbackPayload = HttpUtil.fetchWithRedirects(MainActivity.decodeXor(MainActivity.fallbackBytes), activity.authHeaders()).body;
                    activity.parseProviders(fallbackPayload);
                    activity.writeCacheFile("provider-config.json", fallbackPayload);
                } catch (Exception ignored) {
                }
                return;
            }
            case 2: {
                int width = activity.channelScroll.getWidth();
                if (width > 0) {
                    int cardMargin = activity.dp(5);
                    int cardWidth = (int) Math.ceil(((double) width) / 4);
                    for (int i = 0; i < activity.channelList.getChildCount(); i++) {
                        View child = activity.channelList.getChildAt(i);
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child.getLayoutParams();
                        // Each card takes a quarter of the strip minus its two margins, but is
                        // never narrower than 120 dp.
                        params.width = Math.max(activity.dp(120), cardWidth - (cardMargin * 2));
                        params.leftMargin = cardMargin;
                        params.rightMargin = cardMargin;
                        child.setLayoutParams(params);
                    }
                }
                // Focus and the posted scroll happen even when the width was zero; the posted job
                // 0 reads the width again when it runs.
                if (index < activity.channelList.getChildCount()) {
                    activity.channelList.getChildAt(index).requestFocus();
                    if (activity.channelScroll != null) {
                        activity.channelScroll.post(new MainActivityTask(activity, index, 0));
                    }
                }
                return;
            }
            default: {
                // Rows hold two matches each; scroll to the row of the given item.
                int rowStart = (index / 2) * 2;
                if (rowStart < activity.matchListContainer.getChildCount()) {
                    activity.matchScroll.smoothScrollTo(0, activity.matchListContainer.getChildAt(rowStart).getTop());
                }
            }
        }
    }
}
