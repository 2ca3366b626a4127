// Plain stand-in for media3's video renderer, whose fields are private: only what
// VideoListenerAdapter reads and calls.
package unnamed;

import android.view.Surface;

import androidx.media3.exoplayer.DecoderCounters;

public class MediaCodecVideoRenderer {
    public Surface outputSurface;
    public EventDispatcher eventDispatcher = new EventDispatcher(null, null);
    public boolean renderedFirstFrame;
    public FrameListener frameListener;
    public final DecoderCounters decoderCounters = new DecoderCounters();

    public void reportDroppedFrames(int droppedInput, int droppedDecoder) {
        decoderCounters.droppedInputBufferCount += droppedInput;
        decoderCounters.droppedBufferCount += droppedDecoder;
    }
}
