// Stand-in for the renderer's internal video listener that VideoListenerAdapter implements.
package unnamed;

import androidx.media3.exoplayer.DecoderCounters;

public interface VideoRendererEventListener {
    void onVideoDisabled(DecoderCounters decoderCounters);

    void onRenderedFirstFrame();

    void onDroppedFrames();

    void onVideoRendered();
}
