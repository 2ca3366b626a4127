// Stand-in for the renderer's posted event: tells the listener that the first frame was rendered.
package unnamed;

import android.view.Surface;

public final class EventDispatchTask implements Runnable {
    public final EventDispatcher dispatcher;
    public final Surface surface;
    public final long timeMs;

    public EventDispatchTask(EventDispatcher dispatcher, Surface surface, long timeMs) {
        this.dispatcher = dispatcher;
        this.surface = surface;
        this.timeMs = timeMs;
    }

    @Override
    public void run() {
        if (dispatcher.listener != null) {
            dispatcher.listener.onRenderedFirstFrame(surface, timeMs);
        }
    }
}
