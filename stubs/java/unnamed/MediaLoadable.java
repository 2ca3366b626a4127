// Stand-in for the media3 loadable whose metadata fields are private: what LengthPrefixedDataSource
// reads and sets while it strips metadata blocks.
package unnamed;

import androidx.media3.extractor.TrackOutput;

public final class MediaLoadable {
    public boolean seenMetadata;
    public long seekTimeUs;
    public QueuedPeriod period;
    public TrackOutput metadataOutput;
}
