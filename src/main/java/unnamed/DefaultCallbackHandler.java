/*
 * Closes every HTTP/2 stream the peer opens with REFUSED_STREAM, without reading it.
 */
package unnamed;

import okhttp3.internal.http2.ErrorCode;
import okhttp3.internal.http2.Http2Stream;

/**
 * Refuses every incoming stream.
 */
public final class DefaultCallbackHandler extends CallbackHandler {
    @Override
    public void dispatch(Http2Stream stream) {
        stream.closeLater(ErrorCode.REFUSED_STREAM);
    }
}
