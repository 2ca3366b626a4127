/*
 * Receives video renderer events on behalf of a MediaCodecVideoRenderer and acts only while that
 * renderer has an output surface. The first rendered frame is posted with an elapsed-realtime
 * timestamp to the event dispatcher's handler and marks the renderer, each dropped-frame event is
 * reported to the renderer, and each rendered frame notifies its frameListener when one is set.
 */
package unnamed;

import androidx.media3.exoplayer.DecoderCounters;

import android.os.Handler;
import android.os.SystemClock;
import android.view.Surface;

public final class VideoListenerAdapter implements VideoRendererEventListener {
    public final MediaCodecVideoRenderer renderer;

    public VideoListenerAdapter(MediaCodecVideoRenderer renderer) {
        this.renderer = renderer;
    }

    @Override
    public final void onVideoDisabled(DecoderCounters decoderCounters) {
    }

    @Override
    public final void onRenderedFirstFrame() {
        MediaCodecVideoRenderer renderer = this.renderer;
        Surface surface = renderer.outputSurface;
        if (surface != null) {
            EventDispatcher eventDispatcher = renderer.eventDispatcher;
            Handler handler = eventDispatcher.handler;
            if (handler != null) {
                // The timestamp is taken when this callback fires, not when the handler later runs
                // the task.
                long realtime = SystemClock.elapsedRealtime();
                handler.post(new EventDispatchTask(eventDispatcher, surface, realtime));
            }
            // This flag is set even when no handler exists and no event was posted.
            renderer.renderedFirstFrame = true;
        }
    }

    @Override
    public final void onDroppedFrames() {
        MediaCodecVideoRenderer renderer = this.renderer;
        if (renderer.outputSurface != null) {
            renderer.reportDroppedFrames(0, 1);
        }
    }

    @Override
    public final void onVideoRendered() {
        FrameListener listener = renderer.frameListener;
        if (listener != null && renderer.outputSurface != null) {
            listener.onFrame();
        }
    }
}
