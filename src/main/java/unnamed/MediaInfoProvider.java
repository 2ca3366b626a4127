/*
 * Supplies a media Format, settable later, and a duration in microseconds, and reports non-live by
 * default.
 */
package unnamed;

import androidx.media3.common.Format;

public interface MediaInfoProvider {
    Format getFormat();

    long getDurationUs();

    void setFormat(Format format);

    default boolean isLive() {
        return false;
    }
}
