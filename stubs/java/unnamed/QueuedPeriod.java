// Stand-in for the media3 period whose sample queues are private: it holds the period's queues.
package unnamed;

import androidx.media3.exoplayer.source.SampleQueue;

public final class QueuedPeriod {
    public SampleQueue[] sampleQueues = new SampleQueue[0];

    /** The largest timestamp queued on any track, or Long.MIN_VALUE when none is; the stand-in holds no disabled tracks. */
    public long largestQueuedTimestampUs(boolean includeDisabledTracks) {
        long largest = Long.MIN_VALUE;
        for (SampleQueue queue : sampleQueues) {
            largest = Math.max(largest, queue.getLargestQueuedTimestampUs());
        }
        return largest;
    }
}
