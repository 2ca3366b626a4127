// Stand-in for the renderer's event dispatcher: the handler events are posted to and their listener.
package unnamed;

import android.os.Handler;

public final class EventDispatcher {
    public final Handler handler;
    public final androidx.media3.exoplayer.video.VideoRendererEventListener listener;

    public EventDispatcher(Handler handler, androidx.media3.exoplayer.video.VideoRendererEventListener listener) {
        this.handler = handler;
        this.listener = listener;
    }
}
