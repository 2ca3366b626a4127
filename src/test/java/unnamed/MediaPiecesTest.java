package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import androidx.media3.common.C;
import androidx.media3.common.DataReader;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.datasource.ByteArrayDataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.exoplayer.drm.ExoMediaDrm;
import androidx.media3.exoplayer.drm.LocalMediaDrmCallback;
import androidx.media3.exoplayer.source.MediaPeriod;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.SampleQueue;
import androidx.media3.exoplayer.source.SampleStream;
import androidx.media3.exoplayer.source.SilenceMediaSource;
import androidx.media3.exoplayer.source.WrappingMediaSource;
import androidx.media3.exoplayer.trackselection.ExoTrackSelection;
import androidx.media3.exoplayer.upstream.DefaultAllocator;
import androidx.media3.exoplayer.video.VideoRendererEventListener;
import androidx.media3.extractor.TrackOutput;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** DelayedMediaPeriod, LengthPrefixedDataSource, VideoListenerAdapter and DrmSessionConfig with media3's own partners. */
@RunWith(RobolectricTestRunner.class)
public class MediaPiecesTest {
    private final List<Object> calls = new ArrayList<>();
    private final MediaPeriod.Callback callback = new MediaPeriod.Callback() {
        @Override
        public void onPrepared(MediaPeriod period) {
            calls.add(period);
        }

        @Override
        public void onContinueLoadingRequested(MediaPeriod source) {
            calls.add(source);
        }
    };

    private static long select(DelayedMediaPeriod period, long positionUs) {
        return period.selectTracks(new ExoTrackSelection[0], new boolean[0], new SampleStream[0], new boolean[0], positionUs);
    }

    @Test
    public void delayedPeriodIsPreparedWhenItExistsAndForwardsAsItself() throws Exception {
        MediaSource.MediaPeriodId id = new MediaSource.MediaPeriodId(new Object());
        DefaultAllocator allocator = new DefaultAllocator(true, 1024);
        MediaSource failing = new WrappingMediaSource(new SilenceMediaSource(10_000_000)) {
            @Override
            public void maybeThrowSourceInfoRefreshError() throws IOException {
                throw new IOException("source");
            }
        };

        // Prepared before the period exists: the source's error surfaces, the pending seek starts it once.
        DelayedMediaPeriod early = new DelayedMediaPeriod(id, allocator, 0);
        early.factory = failing;
        early.pendingSeekUs = 5_000_000;
        early.prepare(callback, 0);
        assertFalse(early.isLoading());
        assertEquals("source", assertThrows(IOException.class, early::maybeThrowPrepareError).getMessage());
        early.preparePeriod(id);
        assertEquals(List.of(early), calls);
        assertEquals(5_000_000, select(early, 0));
        assertEquals(0, select(early, 0));
        assertEquals(2_000_000, select(early, 2_000_000));
        early.onContinueLoadingRequested(early.activePeriod);
        assertSame(early, calls.get(1));

        // Prepared after the period exists: prepare hands it on at once.
        DelayedMediaPeriod late = new DelayedMediaPeriod(id, allocator, 1_000_000);
        late.factory = new SilenceMediaSource(10_000_000);
        late.preparePeriod(id);
        assertEquals(2, calls.size());
        late.prepare(callback, 1_000_000);
        assertSame(late, calls.get(2));
        assertEquals(1, late.getTrackGroups().length);
    }

    private static byte[] block(String text) {
        byte[] block = new byte[16];
        System.arraycopy(text.getBytes(), 0, block, 0, text.length());
        return block;
    }

    @Test
    public void lengthPrefixedSourceStripsMetadataBlocks() throws Exception {
        byte[] data = HeicExtractorTest.concat("abcd".getBytes(), new byte[] {1}, block("meta"), "efgh".getBytes(),
                new byte[] {1}, block("tag2"), "ijkl".getBytes(), new byte[] {0}, "mn".getBytes());
        ByteArrayDataSource upstream = new ByteArrayDataSource(data);
        upstream.open(new DataSpec.Builder().setUri("data:").build());
        MediaLoadable loadable = new MediaLoadable();
        loadable.seekTimeUs = 1000;
        loadable.period = new QueuedPeriod();
        SampleQueue queue = SampleQueue.createWithoutDrm(new DefaultAllocator(true, 1024));
        queue.format(new Format.Builder().setSampleMimeType(MimeTypes.AUDIO_RAW).build());
        queue.sampleData(new ParsableByteArray(new byte[1]), 1, 0);
        queue.sampleMetadata(5000, C.BUFFER_FLAG_KEY_FRAME, 1, 0, null);
        loadable.period.sampleQueues = new SampleQueue[] {queue};
        List<String> metadata = new ArrayList<>();
        List<Long> times = new ArrayList<>();
        loadable.metadataOutput = new TrackOutput() {
            @Override
            public void format(Format format) {
            }

            @Override
            public int sampleData(DataReader input, int length, boolean allowEndOfInput, int part) {
                throw new AssertionError();
            }

            @Override
            public void sampleData(ParsableByteArray bytes, int length, int part) {
                metadata.add(new String(bytes.getData(), bytes.getPosition(), length));
                bytes.skipBytes(length);
            }

            @Override
            public void sampleMetadata(long timeUs, int flags, int size, int offset, CryptoData cryptoData) {
                times.add(timeUs);
            }
        };
        LengthPrefixedDataSource source = new LengthPrefixedDataSource(upstream, 4, loadable);
        byte[] buffer = new byte[100];
        StringBuilder read = new StringBuilder();
        int n;
        while ((n = source.read(buffer, 0, buffer.length)) != -1) {
            assertTrue(n <= 4);
            read.append(new String(buffer, 0, n)).append('|');
        }
        assertEquals("abcd|efgh|ijkl|mn|", read.toString());
        assertEquals(List.of("meta", "tag2"), metadata);
        assertEquals(List.of(1000L, 5000L), times);

        ByteArrayDataSource cut = new ByteArrayDataSource(HeicExtractorTest.concat("abcd".getBytes(), new byte[] {2}, "short".getBytes()));
        cut.open(new DataSpec.Builder().setUri("data:").build());
        LengthPrefixedDataSource truncated = new LengthPrefixedDataSource(cut, 4, loadable);
        assertEquals(4, truncated.read(buffer, 0, 100));
        assertEquals(-1, truncated.read(buffer, 0, 100));
        assertThrows(UnsupportedOperationException.class, () -> truncated.open(new DataSpec.Builder().setUri("data:").build()));
        assertThrows(UnsupportedOperationException.class, truncated::close);
    }

    @Test
    public void videoEventsReachTheRendererOnlyWithASurface() throws Exception {
        List<Object> firstFrames = new ArrayList<>();
        MediaCodecVideoRenderer renderer = new MediaCodecVideoRenderer();
        renderer.eventDispatcher = new EventDispatcher(new Handler(Looper.getMainLooper()), new VideoRendererEventListener() {
            @Override
            public void onRenderedFirstFrame(Object output, long renderTimeMs) {
                firstFrames.add(output);
            }
        });
        int[] frames = new int[1];
        renderer.frameListener = () -> frames[0]++;
        VideoListenerAdapter adapter = new VideoListenerAdapter(renderer);

        adapter.onRenderedFirstFrame();
        adapter.onDroppedFrames();
        adapter.onVideoRendered();
        assertFalse(renderer.renderedFirstFrame);
        assertEquals(0, renderer.decoderCounters.droppedBufferCount);
        assertEquals(0, frames[0]);

        renderer.outputSurface = new Surface(new SurfaceTexture(0));
        adapter.onRenderedFirstFrame();
        adapter.onDroppedFrames();
        adapter.onVideoRendered();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(renderer.renderedFirstFrame);
        assertEquals(List.of(renderer.outputSurface), firstFrames);
        assertEquals(1, renderer.decoderCounters.droppedBufferCount);
        assertEquals(1, frames[0]);

        renderer.renderedFirstFrame = false;
        renderer.eventDispatcher = new EventDispatcher(null, null);
        adapter.onRenderedFirstFrame();
        assertTrue(renderer.renderedFirstFrame);
    }

    @Test
    public void drmConfigCopiesInitDataAndRoundTrips() {
        ExoMediaDrm.Provider provider = uuid -> null;
        LocalMediaDrmCallback licence = new LocalMediaDrmCallback(new byte[] {1});
        DrmSessionConfigBuilder builder = new DrmSessionConfigBuilder(0);
        builder.uuid = C.WIDEVINE_UUID;
        builder.keyProvider = provider;
        builder.licenseCallback = licence;
        builder.multiSession = true;
        byte[] initData = {1, 2, 3};
        builder.initData = initData;
        DrmSessionConfig config = new DrmSessionConfig(builder);
        initData[0] = 9;
        assertArrayEquals(new byte[] {1, 2, 3}, config.initData);

        DrmSessionConfig copy = new DrmSessionConfig(config.toBuilder());
        assertNotSame(config.initData, copy.initData);
        assertEquals(config, copy);
        assertEquals(config.hashCode(), copy.hashCode());
        DrmSessionConfigBuilder other = config.toBuilder();
        other.uuid = UUID.randomUUID();
        assertNotEquals(config, new DrmSessionConfig(other));
        other.keyProvider = null;
        assertEquals(new DrmSessionConfig(other).hashCode(), new DrmSessionConfig(other).hashCode());
    }
}
