/*
 * Builds the whole screen in code when created, then drives it: sport tabs and match cards come
 * from a MatchSchedule parsed from catalogue JSON, and a chosen match's streams are ranked and
 * played through one ExoPlayer, with one channel card per stream. Licence and activation work runs
 * on the single-thread ioExecutor and reaches the UI thread again through RequestStatusHandler.
 * renderToken ties posted card-adding work to the latest render so rows from an older render are
 * dropped. Per-match playback state (stream list, index, counters, flags) is reset each time
 * playMatch starts a match.
 */
package com.vxm.sport;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.ActivityActionTask;
import unnamed.AuthManager;
import unnamed.AuthResult;
import unnamed.BoundedLinkedMap;
import unnamed.MainActivityTask;
import unnamed.MatchSchedule;
import unnamed.PlayerEventListener;
import unnamed.ScheduleUiTask;
import unnamed.StreamTypeClassifier;
import unnamed.RequestStatusHandler;
import unnamed.Match;
import unnamed.MatchStream;

/**
 * The app's one screen: sport tabs, the selected sport's match cards, the player with its channel
 * cards, and the status, signal and loading overlays.
 */
public class MainActivity extends Activity {
    /** Licence API base, catalogue URL and provider-config URL: the settings vxm.api, vxm.catalog, vxm.providers. */
    public static byte[] hostBytes = setting("vxm.api");
    public static byte[] resolverHostBytes = setting("vxm.catalog");
    public static byte[] fallbackBytes = setting("vxm.providers");
    /**
     * Passed to AuthManager, which checks the licence token's signature against it through
     * TokenValidator.
     */
    public static final String PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA33rZ5RP4Ad2gkVntspG3oBv1ofTy6Ft+mjUHFhQ/UqLCjFMfwH4ILlFQiC/YMjJTC+3aDMC2n+cUKpPO87cMeTl7niTQO5gmk3Rci2GTgiHFC3fLXpheS0Na7rxZPIQOE5yxKeTiYRJ0tszboIebXftLvm3I+tpDrYqKT9r1fiPHYPN6i2t3GHBKStkAI9HsQVdm1Fyj3HlcmB7f7uKa440FlQoB6eqRr9ZohMK3QhAqjMwLLCwDmPElBHVOIcmYDvxHjjQoJhbBPN/zbAovahoE5VjQaG6qFY0rNpkIDJf0knElGHjoPBPMp3QhPelAF4OHltnkHjpoeZ7G/hjeaQIDAQAB";

    public AuthManager authManager;
    /**
     * One worker thread, so jobs submitted here, such as activation requests and the task
     * submitted after a grant, run one after another in submission order; onDestroy shuts it down.
     */
    public final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();
    public TextView statusText;
    public TextView loadingText;
    public LinearLayout signalBar;
    public TextView signalStatus;
    public HorizontalScrollView sportTabScroll;
    public LinearLayout sportTabsLayout;
    public HorizontalScrollView channelScroll;
    public LinearLayout channelList;
    public ScrollView matchScroll;
    public GridLayout matchListContainer;
    public PlayerView playerView;
    public ExoPlayer player;
    /**
     * A single instance, so playStream can cancel the pending post with removeCallbacks before
     * posting it again.
     */
    public final ActivityActionTask signalHideTask = new ActivityActionTask(this, 6);
    /**
     * Set true by startActivation and set back to false by RequestStatusHandler once access is
     * granted.
     */
    public boolean dialogsActive;
    /**
     * Bumped by each ScheduleUiTask render; addProviderRow drops rows that carry an older value.
     */
    public int renderToken;
    /**
     * Provider to that provider's matches for the selected sport, replaced on each render.
     */
    public Map visibleMatches = new HashMap();
    /**
     * Sport key; a render resets it to the first sport when it is null or absent from the
     * schedule.
     */
    public String selectedSport;
    public MatchSchedule schedule;
    /**
     * Provider key to origin text, filled by parseProviders; a repeated key overwrites the earlier
     * value.
     */
    public final Map<String, String> providerOrigins = new HashMap<>();
    /**
     * Stream lists keyed by match id, the first place playMatch looks.
     */
    public final BoundedLinkedMap streamCache = new BoundedLinkedMap(8, 0.75f, true);
    public final HashSet seenUrls = new HashSet();
    public List streamList = new ArrayList();
    /**
     * Position in streamList of the stream now playing; a channel card click sets it.
     */
    public int streamIndex;
    public MatchStream currentStream;
    public Match currentMatch;
    /**
     * These counters and flags describe the current match only and are all reset when playMatch
     * starts a new one.
     */
    public int refreshCount;
    public int liveWindowRetries;
    public long lastLiveWindowErrorMs;
    public boolean refreshPending;
    public boolean controllerShown;

    /**
     * Reads a JVM system property as UTF-8 bytes; an unset property gives an empty array.
     */
    static byte[] setting(String name) {
        return System.getProperty(name, "").getBytes(StandardCharsets.UTF_8);
    }

    /** Turns the endpoint bytes back into text. */
    public static String decodeXor(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * For id 42 this gives recording-42.json, the name playMatch looks up in the app's files
     * directory.
     */
    public static String recordingFileName(String id) {
        return "recording-" + id + ".json";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The static fields are read again here, so they hold the property values current when the
        // activity is created.
        hostBytes = setting("vxm.api");
        resolverHostBytes = setting("vxm.catalog");
        fallbackBytes = setting("vxm.providers");
        authManager = new AuthManager(this, decodeXor(hostBytes), PUBLIC_KEY);

        // In the layout params below, -1 is MATCH_PARENT and -2 is WRAP_CONTENT.
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF0B1220);
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        root.addView(column, new FrameLayout.LayoutParams(-1, -1));

        sportTabScroll = new HorizontalScrollView(this);
        sportTabsLayout = new LinearLayout(this);
        sportTabScroll.addView(sportTabsLayout);
        column.addView(sportTabScroll, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout body = new LinearLayout(this);
        // Height 0 with weight 1 gives the body all the height left under the tab strip.
        column.addView(body, new LinearLayout.LayoutParams(-1, 0, 1f));
        matchScroll = new ScrollView(this);
        matchListContainer = new GridLayout(this);
        matchListContainer.setColumnCount(2);
        matchScroll.addView(matchListContainer);
        body.addView(matchScroll, new LinearLayout.LayoutParams(0, -1, 1f));

        LinearLayout playerColumn = new LinearLayout(this);
        playerColumn.setOrientation(LinearLayout.VERTICAL);
        // With both widths 0, weights 1 and 1.4 split the body: the match list gets 1/2.4 of the
        // width, about 42%, and the player column about 58%.
        body.addView(playerColumn, new LinearLayout.LayoutParams(0, -1, 1.4f));
        playerView = new PlayerView(this);
        // Weight 1 lets the player fill the column height above the channel strip, which keeps its
        // wrapped height.
        playerColumn.addView(playerView, new LinearLayout.LayoutParams(-1, 0, 1f));
        channelScroll = new HorizontalScrollView(this);
        channelList = new LinearLayout(this);
        channelScroll.addView(channelList);
        playerColumn.addView(channelScroll, new LinearLayout.LayoutParams(-1, -2));

        // The overlays are added after the column, so FrameLayout draws them on top of it;
        // loadingText, added second, sits over statusText where they overlap.
        statusText = overlayText(root, Gravity.CENTER);
        loadingText = overlayText(root, Gravity.CENTER);
        signalBar = new LinearLayout(this);
        signalBar.setBackgroundColor(0xCC000000);
        signalBar.setVisibility(View.GONE);
        signalStatus = new TextView(this);
        signalStatus.setTextColor(0xFFFFFFFF);
        signalBar.addView(signalStatus);
        root.addView(signalBar, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.END));
        setContentView(root);

        // The player is built once its view exists so it can be attached at once, and the listener
        // gets its events for the rest of the activity's life.
        player = new ExoPlayer.Builder(this).build();
        playerView.setPlayer(player);
        player.addListener(new PlayerEventListener(this));

        // Task 3 runs at once on the UI thread, while task 2 is queued on the root view and runs
        // later.
        new ActivityActionTask(this, 3).run();
        root.post(new ActivityActionTask(this, 2));
    }

    private TextView overlayText(FrameLayout root, int gravity) {
        TextView text = new TextView(this);
        text.setTextColor(0xFFFFFFFF);
        text.setTextSize(18);
        text.setBackgroundColor(0xCC000000);
        text.setPadding(dp(16), dp(8), dp(16), dp(8));
        text.setVisibility(View.GONE);
        root.addView(text, new FrameLayout.LayoutParams(-2, -2, gravity));
        return text;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Task 2 is posted again on every regain of focus, as at the end of onCreate.
            getWindow().getDecorView().post(new ActivityActionTask(this, 2));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (player != null) {
            // The player is released and nulled; shutdownNow then interrupts any ioExecutor job
            // still running and drops the queued ones.
            player.release();
            player = null;
        }
        ioExecutor.shutdownNow();
    }

    public int dp(int value) {
        // Converts dp to pixels, rounding to the nearest: at density 2.0 dp(8) is 16 px, at 1.5
        // dp(6) is 9 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Cards and tabs get a fresh drawable on every focus change; the 8 dp corner and 2 dp stroke
     * stay fixed while the colours change.
     */
    public GradientDrawable strokedBackground(int fill, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(8));
        drawable.setStroke(dp(2), stroke);
        return drawable;
    }

    public void showVerifyStatus(boolean show) {
        statusText.setText("Đang xác minh quyền sử dụng…");
        statusText.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void showLoading(String text) {
        loadingText.setText(text);
        loadingText.setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        loadingText.setVisibility(View.GONE);
    }

    /** Asks for activation, or with resume first waits on a stored pending request. */
    public void startActivation(boolean resume) {
        dialogsActive = true;
        // Runs off the UI thread because both calls can reach storage or the network; a stored
        // request that has not expired is reused instead of asking for a new code.
        ioExecutor.submit(() -> {
            AuthResult result = resume ? authManager.loadPending() : null;
            if (result == null) {
                result = authManager.requestActivation();
            }
            // requestActivation returns a failure result rather than null, so result is always set
            // here; the null dialog makes the handler create its own.
            runOnUiThread(new RequestStatusHandler(this, result, null, result.requestId));
        });
    }

    public Map<String, String> authHeaders() {
        Map<String, String> headers = new LinkedHashMap<>();
        // LinkedHashMap keeps insertion order: Authorization first, then X-Device-Id.
        headers.put("Authorization", "Bearer " + authManager.storage.read("token"));
        headers.put("X-Device-Id", authManager.deviceId());
        return headers;
    }

    /** The cached file's text, or null when it is missing, unreadable or older than maxAgeMs. */
    public String readCachedJson(long maxAgeMs, String name) {
        File file = new File(getFilesDir(), name);
        // isFile rules out missing files and directories; with maxAgeMs 300000, a file written
        // 600000 ms ago is too old and gives null, while Long.MAX_VALUE accepts any age.
        if (!file.isFile() || System.currentTimeMillis() - file.lastModified() > maxAgeMs) {
            return null;
        }
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    public void writeCacheFile(String name, String text) throws IOException {
        Files.write(new File(getFilesDir(), name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    public void parseProviders(String json) throws JSONException {
        // Throws JSONException when the text is not an object or has no providers object; the map
        // is not cleared first, so keys from earlier calls remain.
        JSONObject providers = new JSONObject(json).getJSONObject("providers");
        for (java.util.Iterator<String> keys = providers.keys(); keys.hasNext(); ) {
            String key = keys.next();
            providerOrigins.put(key, providers.getString(key));
        }
    }

    public MatchSchedule parseSchedule(String json) throws JSONException {
        JSONObject root = new JSONObject(json);
        MatchSchedule schedule = new MatchSchedule();
        JSONArray sports = root.optJSONArray("sports");
        // A missing sports array leaves the loop unrun; each sport needs a key and takes its name
        // from name, or the key when name is absent. A repeated key replaces the name but keeps
        // its first position.
        for (int i = 0; sports != null && i < sports.length(); i++) {
            JSONObject sport = sports.getJSONObject(i);
            schedule.sports.put(sport.getString("key"), sport.optString("name", sport.getString("key")));
        }
        JSONArray matches = root.optJSONArray("matches");
        for (int i = 0; matches != null && i < matches.length(); i++) {
            JSONObject item = matches.getJSONObject(i);
            Match match = parseMatch(item);
            // provider is empty text when missing, so such matches are grouped under the empty key
            // when rendered.
            match.provider = item.optString("provider");
            match.replay = item.optBoolean("replay");
            schedule.matches.add(match);
        }
        return schedule;
    }

    static Match parseMatch(JSONObject item) throws JSONException {
        Match match = new Match();
        // id and sport are required, so a missing one throws and aborts the whole parse; title
        // defaults to empty text and live to false.
        match.id = item.getString("id");
        match.sport = item.getString("sport");
        match.title = item.optString("title");
        match.live = item.optBoolean("live");
        match.streams = parseStreams(item.optJSONArray("streams"));
        return match;
    }

    static List<MatchStream> parseStreams(JSONArray streams) throws JSONException {
        List<MatchStream> list = new ArrayList<>();
        for (int i = 0; streams != null && i < streams.length(); i++) {
            JSONObject stream = streams.getJSONObject(i);
            // url is required, while a missing type leaves mimeType null.
            list.add(new MatchStream(stream.optString("name"), stream.getString("url"), stream.optString("type", null)));
        }
        return list;
    }

    /** Adds the xoiche list's matches (provider "xoiche", fromXoiche set); a null list adds nothing. */
    public static void addXoicheMatches(MatchSchedule schedule, String json) throws JSONException {
        if (json == null) {
            return;
        }
        // Unlike parseSchedule, a missing results array throws here. putIfAbsent keeps a name the
        // catalogue already gave, and a new sport shows its key as its name.
        JSONArray results = new JSONObject(json).getJSONArray("results");
        for (int i = 0; i < results.length(); i++) {
            Match match = parseMatch(results.getJSONObject(i));
            match.provider = "xoiche";
            match.fromXoiche = true;
            schedule.sports.putIfAbsent(match.sport, match.sport);
            schedule.matches.add(match);
        }
    }

    /** Tab click: selects the sport, draws it again, then focuses its first card. */
    public void selectSport(String key) {
        selectedSport = key;
        // Redraws from the current schedule with index 0; the task is posted afterwards so it
        // queues behind the card tasks that the render posted to the same view.
        new ScheduleUiTask(this, 0, schedule, 0).run();
        matchListContainer.post(new ActivityActionTask(this, 5));
    }

    public void focusSelectedSport() {
        // Tabs carry their sport key as tag, set when ScheduleUiTask builds them.
        View tab = sportTabsLayout.findViewWithTag(selectedSport);
        if (tab != null) {
            tab.requestFocus();
        }
    }

    public void focusFirstCard() {
        if (matchListContainer.getChildCount() > 0) {
            matchListContainer.getChildAt(0).requestFocus();
        }
    }

    /** One card per match of a provider; only the current render may add them. */
    public void addProviderRow(String provider, List rows, int token) {
        // Each render bumps renderToken and then posts one call per provider; if the sport changes
        // before these run, the old token no longer matches. For example, rows posted with token 4
        // return at once after a new render has made it 5.
        if (token != renderToken || rows == null) {
            return;
        }
        for (Object row : rows) {
            Match match = (Match) row;
            // Read before the add, so it is this card's own index in the grid, used when focus
            // reaches it.
            int position = matchListContainer.getChildCount();
            TextView card = new TextView(this);
            // A live match gets a prefix line, then the title, then the provider on its own line.
            card.setText((match.live ? "● TRỰC TIẾP\n" : "") + match.title + "\n" + provider);
            card.setTextColor(0xFFFFFFFF);
            card.setPadding(dp(12), dp(10), dp(12), dp(10));
            card.setFocusable(true);
            card.setBackground(strokedBackground(0xE6232F45, 0xFF31445B));
            card.setOnClickListener(v -> playMatch(match));
            card.setOnFocusChangeListener((v, hasFocus) -> {
                v.setBackground(hasFocus ? strokedBackground(0xFF28667F, 0xFF31D5FF) : strokedBackground(0xE6232F45, 0xFF31445B));
                if (hasFocus) {
                    matchScroll.post(new MainActivityTask(this, position, 3));
                }
            });
            // Width 0 with column weight 1 lets the two grid columns share the width equally
            // instead of sizing to their text.
            GridLayout.LayoutParams params = new GridLayout.LayoutParams(GridLayout.spec(GridLayout.UNDEFINED), GridLayout.spec(GridLayout.UNDEFINED, 1f));
            params.width = 0;
            params.setMargins(dp(6), dp(6), dp(6), dp(6));
            matchListContainer.addView(card, params);
        }
    }

    /** Plays a match: its cached, recorded or own streams, best kind first, one channel card each. */
    public void playMatch(Match match) {
        currentMatch = match;
        refreshCount = 0;
        liveWindowRetries = 0;
        refreshPending = false;
        controllerShown = false;
        seenUrls.clear();
        // Streams come from the cache by match id, then, only for xoiche or replay matches, from
        // the saved recording file with no age limit, then from the match's own list. A corrupt
        // recording file falls through to the match's list.
        List<MatchStream> streams = (List<MatchStream>) streamCache.get(match.id);
        if (streams == null && (match.fromXoiche || match.replay)) {
            String saved = readCachedJson(Long.MAX_VALUE, recordingFileName(match.id));
            try {
                streams = saved == null ? null : parseStreams(new JSONArray(saved));
            } catch (JSONException e) {
                streams = null;
            }
        }
        if (streams == null) {
            streams = match.streams;
        }
        // Sorting a copy leaves the cached or match list untouched; List.sort is stable, so
        // streams of equal rank keep their order.
        List<MatchStream> ranked = new ArrayList<>(streams);
        ranked.sort(Comparator.comparingInt(new StreamTypeClassifier(1)));
        streamList = ranked;
        streamIndex = 0;
        channelList.removeAllViews();
        for (int i = 0; i < ranked.size(); i++) {
            int position = i;
            TextView card = new TextView(this);
            card.setText(ranked.get(i).name);
            card.setTextColor(0xFFFFFFFF);
            card.setGravity(Gravity.CENTER);
            card.setPadding(dp(8), dp(8), dp(8), dp(8));
            card.setFocusable(true);
            card.setBackground(strokedBackground(0xE6232F45, 0xFF31445B));
            card.setOnFocusChangeListener((v, hasFocus) -> v.setBackground(hasFocus ? strokedBackground(0xFF28667F, 0xFF31D5FF) : strokedBackground(0xE6232F45, 0xFF31445B)));
            // The click reads streamList at the time it happens; playMatch replaces that list
            // together with these cards.
            card.setOnClickListener(v -> {
                streamIndex = position;
                playStream((MatchStream) streamList.get(position));
            });
            channelList.addView(card, new LinearLayout.LayoutParams(dp(120), ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // The cards are cleared before this check, so a match with no streams leaves an empty
        // channel strip and shows the error.
        if (ranked.isEmpty()) {
            handleLoadError(new IOException("Trận đấu không có luồng phát"));
            return;
        }
        playStream(ranked.get(0));
        channelScroll.post(new MainActivityTask(this, 0, 2));
    }

    public void playStream(MatchStream stream) {
        currentStream = stream;
        statusText.setVisibility(View.GONE);
        // setMediaItem replaces the current item, so switching channel needs no stop first.
        player.setMediaItem(new MediaItem.Builder().setUri(stream.url).setMimeType(stream.mimeType).build());
        player.prepare();
        player.setPlayWhenReady(true);
        signalStatus.setText(stream.name);
        signalBar.setVisibility(View.VISIBLE);
        // Cancelling before posting again makes the task run 7 s after the latest switch rather
        // than after an earlier one.
        signalBar.removeCallbacks(signalHideTask);
        signalBar.postDelayed(signalHideTask, 7000L);
    }

    public boolean isRecordingPlayback() {
        // Only the replay flag counts; a xoiche match without it is not treated as a recording.
        return currentMatch != null && currentMatch.replay;
    }

    public void handleLoadError(Exception e) {
        // The loading overlay is hidden first because it sits above statusText and would cover the
        // error.
        hideLoading();
        statusText.setVisibility(View.VISIBLE);
        statusText.setText("Không phát được: " + e.getMessage());
    }
}
