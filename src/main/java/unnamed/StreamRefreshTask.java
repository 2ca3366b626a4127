/*
 * The worker step fetches the schedule from the address decoded from resolverHostBytes, using the
 * activity's auth headers. For fromXoiche matches it also merges the extra provider's match list,
 * then finds the match by id. For those and replay matches it saves the streams to the recording
 * file before posting a code-4 task that carries the found match. Worker failures are posted as
 * ErrorUiTask code 2. The UI step shares streamCache, streamList and streamIndex with the
 * activity.
 */
package unnamed;

import com.vxm.sport.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Code 3 refreshes a match's streams off the UI thread; code 4 then, on the UI thread, caches them
 * (xoiche and replay matches) and plays the stream whose tag matches (else the first). Any failure
 * goes to handleLoadError.
 */
public final class StreamRefreshTask implements Runnable {
    public final MainActivity activity;
    public final Match match;
    public final String tag;
    public final int code;

    public StreamRefreshTask(MainActivity activity, Match match, String tag, int code) {
        this.activity = activity;
        this.match = match;
        this.tag = tag;
        this.code = code;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        if (code == 4) {
            // The cache is touched on the UI thread only.
            if (match.fromXoiche || match.replay) {
                activity.streamCache.put(match.id, match.streams);
            }
            List<MatchStream> streams = new ArrayList<>(match.streams);
            streams.sort(Comparator.comparingInt(new StreamTypeClassifier(1)));
            if (streams.isEmpty()) {
                activity.handleLoadError(new IOException("Trận đấu không có luồng phát"));
                return;
            }
            // Stays at index 0 when no stream name equals tag, including when tag is null; the
            // first equal name wins.
            int chosen = 0;
            for (int i = 0; i < streams.size(); i++) {
                if (streams.get(i).name.equals(tag)) {
                    chosen = i;
                    break;
                }
            }
            activity.streamList = streams;
            activity.streamIndex = chosen;
            activity.playStream(streams.get(chosen));
            return;
        }
        try {
            HttpResponse catalog = HttpUtil.fetchWithRedirects(MainActivity.decodeXor(MainActivity.resolverHostBytes), activity.authHeaders());
            // A null response is turned into an exception so it reaches the same error task as any
            // other failure.
            if (catalog == null) {
                throw new IOException("Không tải được danh mục");
            }
            MatchSchedule schedule = activity.parseSchedule(catalog.body);
            if (match.fromXoiche) {
                String baseUrl = activity.providerOrigins.getOrDefault("xoiche", "https://xoiche.live");
                Map<String, String> headers = new LinkedHashMap<>();
                headers.put("Accept", "application/json");
                headers.put("Referer", baseUrl + "/");
                HttpResponse list = HttpUtil.fetchWithRedirects(baseUrl + "/api/matches/?ordering=smart&page_size=100&page=1&site=xoiche&has_stream=true", headers);
                MainActivity.addXoicheMatches(schedule, list == null ? null : list.body);
            }
            Match found = null;
            // The loop has no break, so if ids repeat, the last match with that id is used.
            for (Match candidate : schedule.matches) {
                if (candidate.id.equals(match.id)) {
                    found = candidate;
                }
            }
            if (found == null) {
                throw new IOException("Không tìm thấy trận đấu");
            }
            if (found.fromXoiche || found.replay) {
                JSONArray saved = new JSONArray();
                for (MatchStream stream : found.streams) {
                    saved.put(new JSONObject().put("name", stream.name).put("url", stream.url).put("type", stream.mimeType));
                }
                activity.writeCacheFile(MainActivity.recordingFileName(found.id), saved.toString());
            }
            // Posts the refreshed match rather than the original, so the UI step plays its new
            // streams while choosing by the same tag.
            activity.runOnUiThread(new StreamRefreshTask(activity, found, tag, 4));
        } catch (Exception e) {
            activity.runOnUiThread(new ErrorUiTask(activity, e, 2));
        }
    }
}
