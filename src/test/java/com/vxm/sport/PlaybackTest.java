/*
 * Exercises MainActivity playback with a real player against a MockWebServer that serves a
 * catalogue at /catalog and 404 for every other path, so every stream fails with a bad HTTP
 * status. Each test launches with an empty licence server address and waits for the first dialog.
 * It then drives matches and streams directly and calls PlayerEventListener methods by hand to
 * simulate player callbacks.
 */
package com.vxm.sport;

import static com.vxm.sport.TestSupport.advance;
import static com.vxm.sport.TestSupport.json;
import static com.vxm.sport.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import unnamed.MainActivityTask;
import unnamed.PlayerEventListener;
import unnamed.Match;
import unnamed.MatchStream;

/** Playback jobs with the real ExoPlayer; streams and catalogue served by MockWebServer (every stream 404). */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private final MockWebServer server = new MockWebServer();
    /**
     * volatile because the dispatcher thread reads it while a test can swap it, as the replay test
     * does to force a 500.
     */
    private volatile MockResponse catalogAnswer;
    private MainActivity activity;
    private PlayerEventListener listener;

    @Before
    public void start() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return request.getPath().equals("/catalog") ? catalogAnswer : new MockResponse().setResponseCode(404);
            }
        });
        server.start();
        // The served catalogue points its SD stream at /fresh.mp4, unlike the cached copy written
        // in openMatch, so the playing URL shows whether a refresh happened.
        catalogAnswer = json(200, catalog("/fresh.mp4"));
        // Set before launch so the catalogue address is in place while the activity is created;
        // stop() clears it so later test classes in the same JVM do not see it.
        System.setProperty("vxm.catalog", server.url("/catalog").toString());
        activity = TestSupport.launch("");
        // Waits until start-up has gone far enough to show a dialog before any test drives
        // playback.
        until(() -> ShadowDialog.getLatestDialog() != null);
        listener = new PlayerEventListener(activity);
    }

    @After
    public void stop() throws Exception {
        System.clearProperty("vxm.catalog");
        server.shutdown();
    }

    private String catalog(String mp4Path) {
        return "{\"sports\":[{\"key\":\"football\",\"name\":\"Bóng đá\"}],\"matches\":[{\"id\":\"m1\",\"sport\":\"football\","
                + "\"provider\":\"p1\",\"title\":\"A - B\",\"live\":true,\"replay\":true,\"streams\":["
                + "{\"name\":\"SD\",\"url\":\"" + server.url(mp4Path) + "\",\"type\":\"video/mp4\"},"
                + "{\"name\":\"DASH\",\"url\":\"" + server.url("/b.mpd") + "\",\"type\":\"application/dash+xml\"},"
                + "{\"name\":\"HLS\",\"url\":\"" + server.url("/a.m3u8") + "\",\"type\":\"application/x-mpegURL\"}]}]}";
    }

    private void openMatch() throws Exception {
        // The cached catalogue differs from the served one only in its SD stream at /c.mp4, so the
        // URL tells which copy is playing.
        activity.writeCacheFile("sport-catalog.json", catalog("/c.mp4"));
        // Runs the load task inline on the test thread; the following advance lets the posted UI
        // work build the match cards before the first one is clicked.
        new MainActivityTask(activity, 0, 1).run();
        advance(2);
        activity.matchListContainer.getChildAt(0).performClick();
    }

    private String playingUrl() {
        MediaItem item = activity.player.getCurrentMediaItem();
        return item == null ? null : item.localConfiguration.uri.toString();
    }

    private static PlaybackException error(int code) {
        return new PlaybackException("test", null, code);
    }

    @Test
    public void openedMatchPlaysBestStreamFirstAndFallsBackThroughRefreshToAnError() throws Exception {
        openMatch();
        // The channel cards come out as HLS, DASH, then the MP4, the reverse of catalogue order,
        // and the first card's stream is the one playing.
        assertEquals(3, activity.channelList.getChildCount());
        assertEquals("HLS", ((TextView) activity.channelList.getChildAt(0)).getText().toString());
        assertEquals("DASH", ((TextView) activity.channelList.getChildAt(1)).getText().toString());
        assertEquals(server.url("/a.m3u8").toString(), playingUrl());
        assertEquals("application/x-mpegURL", activity.player.getCurrentMediaItem().localConfiguration.mimeType);
        assertTrue(activity.player.getPlayWhenReady());
        assertFalse(activity.player.getPlaybackState() == Player.STATE_IDLE);
        advance(1);
        // Each card is a quarter of the scroll width rounded up, less twice dp(5), but at least
        // dp(120); example: 1000 px at one pixel per dp gives 250 - 10 = 240, above the 120 floor.
        int quarter = (int) Math.ceil(activity.channelScroll.getWidth() / 4.0);
        assertEquals(Math.max(activity.dp(120), quarter - 2 * activity.dp(5)), activity.channelList.getChildAt(2).getLayoutParams().width);
        assertTrue(activity.channelList.getChildAt(0).isFocused());

        // Each 404 moves on to the next stream, then one refresh from the catalogue plays the same tag.
        until(() -> server.url("/b.mpd").toString().equals(playingUrl()));
        until(() -> server.url("/c.mp4").toString().equals(playingUrl()));
        until(() -> server.url("/fresh.mp4").toString().equals(playingUrl()));
        assertEquals(1, activity.refreshCount);
        until(() -> activity.statusText.getVisibility() == View.VISIBLE);
        // The refreshed stream's own 404 leads to no second refresh, so the error code's name is
        // shown in the status text.
        assertEquals("Không phát được: ERROR_CODE_IO_BAD_HTTP_STATUS", activity.statusText.getText().toString());

        // A channel card click switches stream.
        activity.channelList.getChildAt(1).performClick();
        assertEquals("DASH", activity.currentStream.name);
    }

    @Test
    public void playerEventsShowSizeLoadingAndReplayControls() throws Exception {
        listener.onVideoSizeChanged(new VideoSize(1280, 720));
        assertEquals("1280 × 720", activity.signalStatus.getText().toString());
        listener.onPlaybackStateChanged(Player.STATE_BUFFERING);
        assertEquals(View.VISIBLE, activity.loadingText.getVisibility());
        assertEquals("Đang tải dữ liệu…", activity.loadingText.getText().toString());
        // currentMatch is set by hand so the READY branch for replay matches runs without opening
        // a match.
        activity.currentMatch = new Match();
        activity.currentMatch.replay = true;
        activity.refreshPending = true;
        listener.onPlaybackStateChanged(Player.STATE_READY);
        assertEquals(View.GONE, activity.loadingText.getVisibility());
        assertFalse(activity.refreshPending);
        assertTrue(activity.controllerShown);
        // The controls are only fully visible after the looper advances, so this check comes after
        // advance(5).
        advance(5);
        assertTrue(activity.playerView.isControllerFullyVisible());
        listener.onPlaybackStateChanged(Player.STATE_BUFFERING);
        listener.onPlaybackStateChanged(Player.STATE_ENDED);
        assertEquals(View.GONE, activity.loadingText.getVisibility());
    }

    @Test
    public void behindLiveWindowRetriesTwicePerRunOfErrors() throws Exception {
        List<MatchStream> streams = new ArrayList<>();
        streams.add(new MatchStream("A", server.url("/a.m3u8").toString(), "application/x-mpegURL"));
        streams.add(new MatchStream("B", server.url("/b.m3u8").toString(), "application/x-mpegURL"));
        activity.streamList = streams;
        activity.playStream(streams.get(0));
        // Two retries stay on stream A; the third error in the same run moves on to B and records
        // A's URL in seenUrls.
        for (int i = 0; i < 2; i++) {
            listener.onPlayerError(error(PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW));
            assertEquals("Đang bắt lại tín hiệu…", activity.signalStatus.getText().toString());
            assertEquals(0, activity.streamIndex);
        }
        listener.onPlayerError(error(PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW));
        assertEquals(1, activity.streamIndex);
        assertEquals("B", activity.currentStream.name);
        assertTrue(activity.seenUrls.contains(streams.get(0).url));

        // After a minute without such an error the retries start again.
        advance(610);
        listener.onPlayerError(error(PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW));
        assertEquals("Đang bắt lại tín hiệu…", activity.signalStatus.getText().toString());
    }

    @Test
    public void refreshDropsAReplaysCachedStreamsAndAFailedOneShows() throws Exception {
        Match match = new Match();
        match.id = "m1";
        match.replay = true;
        match.streams.add(new MatchStream("SD", server.url("/old.mp4").toString(), "video/mp4"));
        // The stale stream is put both in the memory cache and in the recording file, as a cached
        // replay's streams would be.
        activity.streamCache.put("m1", match.streams);
        activity.writeCacheFile(MainActivity.recordingFileName("m1"), "[]");
        activity.playMatch(match);

        // A bad HTTP status on a replay drops its cached streams at once and shows the refreshing
        // text before the catalogue answer arrives.
        listener.onPlayerError(error(PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS));
        assertEquals("Đang làm mới luồng…", activity.loadingText.getText().toString());
        assertNull(activity.streamCache.get("m1"));
        until(() -> server.url("/fresh.mp4").toString().equals(playingUrl()));
        assertEquals(server.url("/fresh.mp4").toString(), ((List<MatchStream>) activity.streamCache.get("m1")).get(0).url);
        assertTrue(activity.readCachedJson(Long.MAX_VALUE, MainActivity.recordingFileName("m1")).contains("fresh.mp4"));

        // From here the catalogue answers 500, so the next refresh fails.
        catalogAnswer = new MockResponse().setResponseCode(500);
        activity.refreshPending = false;
        listener.onPlayerError(error(PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS));
        // The recording file is deleted as soon as the error is handled, while the HTTP 500
        // message appears only once the failed refresh reaches the UI thread.
        assertFalse(new File(activity.getFilesDir(), MainActivity.recordingFileName("m1")).exists());
        until(() -> activity.statusText.getText().toString().equals("Không phát được: HTTP 500"));
    }

    @Test
    public void signalBarHidesAfterSevenSecondsAndImmersiveModeIsKept() throws Exception {
        // The three flags together make up sticky immersive mode; masking keeps the check
        // independent of any other visibility bits.
        int immersive = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        View decor = activity.getWindow().getDecorView();
        assertEquals(immersive, decor.getSystemUiVisibility() & immersive);
        // After the flags are cleared, regaining window focus must restore immersive mode once the
        // looper advances.
        decor.setSystemUiVisibility(0);
        activity.onWindowFocusChanged(true);
        advance(1);
        assertEquals(immersive, decor.getSystemUiVisibility() & immersive);

        activity.playStream(new MatchStream("HLS", server.url("/a.m3u8").toString(), "application/x-mpegURL"));
        advance(68);
        assertEquals(View.VISIBLE, activity.signalBar.getVisibility());
        until(() -> activity.signalBar.getVisibility() == View.GONE);
    }
}
