package unnamed;

import okhttp3.internal.http2.Http2Connection;
import okhttp3.internal.http2.Http2Stream;
import okhttp3.internal.http2.Settings;

import java.util.Objects;

/**
 * Base handler whose handleEvent ignores the event but rejects null settings.
 */
public abstract class CallbackHandler {
    public static final DefaultCallbackHandler DEFAULT = new DefaultCallbackHandler();

    public void handleEvent(Http2Connection connection, Settings settings) {
        Objects.requireNonNull(settings);
    }

    public abstract void dispatch(Http2Stream stream);
}
