// Stand-in for the media3 period whose sample queues are private: it holds the period's queues.
package unnamed;

import androidx.media3.exoplayer.source.SampleQueue;

public final class QueuedPeriod {
    public SampleQueue[] sampleQueues = new SampleQueue[0];
    public boolean[] trackEnabled = new boolean[0];

    /** The largest timestamp queued on any (enabled) track, or Long.MIN_VALUE when none is. */
    public long largestQueuedTimestampUs(boolean includeDisabledTracks) {
        long largest = Long.MIN_VALUE;
        for (int i = 0; i < sampleQueues.length; i++) {
            if (includeDisabledTracks || trackEnabled[i]) {
                largest = Math.max(largest, sampleQueues[i].getLargestQueuedTimestampUs());
            }
        }
        return largest;
    }
}
