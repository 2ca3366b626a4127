/*
 * A MediaPeriod that can be handed to the player before the real period exists. Once `factory` is
 * set, preparePeriod creates the inner period from that MediaSource, and almost every MediaPeriod
 * call is then forwarded to it. The wrapper registers itself as the inner period's callback and
 * relays its events as if they came from itself. prepare() and preparePeriod() may arrive in
 * either order, and whichever runs second starts the inner preparation. isLoading,
 * continueLoading, prepare and maybeThrowPrepareError check for a missing inner period; the other
 * forwarding methods dereference it directly.
 */
package unnamed;

import androidx.media3.common.C;
import androidx.media3.exoplayer.LoadingInfo;
import androidx.media3.exoplayer.SeekParameters;
import androidx.media3.exoplayer.source.MediaPeriod;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.MediaSource.MediaPeriodId;
import androidx.media3.exoplayer.source.SampleStream;
import androidx.media3.exoplayer.source.SequenceableLoader;
import androidx.media3.exoplayer.source.TrackGroupArray;
import androidx.media3.exoplayer.trackselection.ExoTrackSelection;
import androidx.media3.exoplayer.upstream.Allocator;
import java.io.IOException;

public final class DelayedMediaPeriod implements MediaPeriod, MediaPeriod.Callback {
    public final MediaPeriodId source;
    public final Allocator allocator;
    public final long startPositionUs;
    /**
     * Null until preparePeriod runs.
     */
    public MediaPeriod activePeriod;
    /**
     * Must be set before preparePeriod. The getClass() call there fails fast with a
     * NullPointerException when it is still null.
     */
    public MediaSource factory;
    public MediaPeriod.Callback callback;
    /**
     * A start position that overrides startPositionUs while it is set. selectTracks consumes it
     * once, resetting it to C.TIME_UNSET.
     */
    public long pendingSeekUs;

    public DelayedMediaPeriod(MediaPeriodId source, Allocator allocator, long startPositionUs) {
        this.source = source;
        this.allocator = allocator;
        this.startPositionUs = startPositionUs;
        // -9223372036854775807L marks an unset time
        pendingSeekUs = C.TIME_UNSET;
    }

    public final void preparePeriod(MediaPeriodId mediaPeriodId) {
        long startUs = pendingSeekUs;
        if (startUs == C.TIME_UNSET) {
            startUs = startPositionUs;
        }
        MediaSource factory = this.factory;
        factory.getClass();
        activePeriod = factory.createPeriod(mediaPeriodId, allocator, startUs);
        // A non-null callback means prepare() already ran, so preparation starts now. Otherwise
        // prepare() will start it later using the same start-position rule.
        if (callback != null) {
            activePeriod.prepare(this, startUs);
        }
    }

    @Override
    public final boolean isLoading() {
        SequenceableLoader p = activePeriod;
        return p != null && p.isLoading();
    }

    @Override
    public final void onContinueLoadingRequested(MediaPeriod source) {
        // Relays the event with this wrapper as the source, so the player only ever sees the
        // wrapper and never the inner period.
        callback.onContinueLoadingRequested(this);
    }

    @Override
    public final void onPrepared(MediaPeriod mediaPeriod) {
        callback.onPrepared(this);
    }

    @Override
    public final long selectTracks(ExoTrackSelection[] selections, boolean[] mayRetainStreamFlags, SampleStream[] streams, boolean[] streamResetFlags, long positionUs) {
        long pending = pendingSeekUs;
        // The pending position is used only when the player asks for the original start. Example:
        // with startPositionUs 0 and pending 5000000, a request at 0 uses 5000000, while a request
        // at 2000000 is a new seek and wins. Because the pending value is cleared, later calls
        // pass positionUs through unchanged.
        long seekUs = (pending == C.TIME_UNSET || positionUs != startPositionUs) ? positionUs : pending;
        pendingSeekUs = C.TIME_UNSET;
        return activePeriod.selectTracks(selections, mayRetainStreamFlags, streams, streamResetFlags, seekUs);
    }

    @Override
    public final long getBufferedPositionUs() {
        return activePeriod.getBufferedPositionUs();
    }

    @Override
    public final long readDiscontinuity() {
        return activePeriod.readDiscontinuity();
    }

    @Override
    public final long getAdjustedSeekPositionUs(long positionUs, SeekParameters seekParameters) {
        return activePeriod.getAdjustedSeekPositionUs(positionUs, seekParameters);
    }

    @Override
    public final void prepare(MediaPeriod.Callback callback, long positionUs) {
        this.callback = callback;
        MediaPeriod p = activePeriod;
        if (p != null) {
            long startUs = pendingSeekUs;
            if (startUs == C.TIME_UNSET) {
                startUs = startPositionUs;
            }
            // The wrapper, not the caller's callback, goes to the inner period, so onPrepared
            // comes back through this class first.
            p.prepare(this, startUs);
        }
    }

    @Override
    public final TrackGroupArray getTrackGroups() {
        return activePeriod.getTrackGroups();
    }

    @Override
    public final boolean continueLoading(LoadingInfo loadingInfo) {
        SequenceableLoader p = activePeriod;
        return p != null && p.continueLoading(loadingInfo);
    }

    @Override
    public final long getNextLoadPositionUs() {
        return activePeriod.getNextLoadPositionUs();
    }

    @Override
    public final void maybeThrowPrepareError() throws IOException {
        MediaPeriod p = activePeriod;
        if (p != null) {
            p.maybeThrowPrepareError();
        } else {
            MediaSource factory = this.factory;
            // Before the inner period exists, only errors from the source's info refresh can be
            // surfaced.
            if (factory != null) factory.maybeThrowSourceInfoRefreshError();
        }
    }

    @Override
    public final long seekToUs(long positionUs) {
        return activePeriod.seekToUs(positionUs);
    }

    @Override
    public final void discardBuffer(long positionUs, boolean toKeyframe) {
        activePeriod.discardBuffer(positionUs, toKeyframe);
    }

    @Override
    public final void reevaluateBuffer(long positionUs) {
        activePeriod.reevaluateBuffer(positionUs);
    }
}
