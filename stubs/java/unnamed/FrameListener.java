// Stand-in for the renderer's frame callback.
package unnamed;

public interface FrameListener {
    void onFrame();
}
