/*
 * Wraps an upstream source whose stream interleaves fixed-length data chunks with metadata blocks,
 * and passes only the chunk bytes to callers. After every chunkLength bytes it reads a one-byte
 * length and consumes that block. It trims the block's zero padding and, if anything is left,
 * writes it as one keyframe sample to the loadable's metadata track. Opening and closing are not
 * supported; headers, URI and listener registration go to the upstream source.
 */
package unnamed;

import androidx.media3.common.DataReader;
import androidx.media3.common.util.Assertions;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;
import androidx.media3.extractor.TrackOutput;
import java.io.IOException;

import android.net.Uri;

import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.Objects;

public final class LengthPrefixedDataSource implements DataSource {
    public final int chunkLength;
    /**
     * Chunk bytes still to pass through before the next metadata block. It starts at chunkLength,
     * so the stream must begin with data rather than metadata.
     */
    public int remaining;
    public final DataSource upstream;
    public final MediaLoadable output;
    public final byte[] singleByte;

    public LengthPrefixedDataSource(DataSource upstream, int chunkLength, MediaLoadable outputListener) {
        Assertions.checkArgument(chunkLength > 0);
        this.upstream = upstream;
        this.chunkLength = chunkLength;
        this.output = outputListener;
        // One-byte buffer reused for the length prefix of each block.
        this.singleByte = new byte[1];
        this.remaining = chunkLength;
    }

    @Override
    public final void close() {
        throw new UnsupportedOperationException();
    }

    @Override
    public final Map getResponseHeaders() {
        return this.upstream.getResponseHeaders();
    }

    @Override
    public final long open(DataSpec dataSpec) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final Uri getUri() {
        return this.upstream.getUri();
    }

    @Override
    public final int read(byte[] buffer, int offset, int maxBytesToRead) throws IOException {
        int remaining = this.remaining;
        DataReader upstream = this.upstream;
        if (remaining == 0) {
            // After each chunk comes a metadata block whose length is the first byte times 16.
            if (upstream.read(this.singleByte, 0, 1) != -1) {
                byte[] lengthByte = this.singleByte;
                // The mask reads the byte as unsigned: 0x02 gives 32 bytes, 0xFF gives 4080, and 0
                // means this chunk has no metadata.
                int length = (lengthByte[0] & 255) << 4;
                if (length != 0) {
                    byte[] block = new byte[length];
                    int totalBytesRead = 0;
                    int remainingLength = length;
                    // Upstream reads may return fewer bytes than asked, so this loops until the
                    // block is full. End of input partway through a block makes the whole read
                    // return -1.
                    while (remainingLength > 0) {
                        int bytesRead = upstream.read(block, totalBytesRead, remainingLength);
                        if (bytesRead == -1) {
                            return -1;
                        }
                        totalBytesRead += bytesRead;
                        remainingLength -= bytesRead;
                    }
                    // Drop trailing zero padding.
                    while (length > 0 && block[length - 1] == 0) {
                        length--;
                    }
                    if (length > 0) {
                        MediaLoadable outputListener = this.output;
                        ParsableByteArray metadata = new ParsableByteArray(block, length);
                        // Until metadata has been written once, the sample time is the seek time.
                        // After that it is the later of the seek time and the period's largest
                        // queued timestamp, so metadata is not stamped earlier than media already
                        // queued.
                        long currentPositionUs = !outputListener.seenMetadata ? outputListener.seekTimeUs : Math.max(outputListener.period.largestQueuedTimestampUs(true), outputListener.seekTimeUs);
                        int size = metadata.bytesLeft();
                        TrackOutput trackOutput = outputListener.metadataOutput;
                        Objects.requireNonNull(trackOutput);
                        trackOutput.sampleData(metadata, size);
                        // Flag 1 marks the sample as a keyframe, and the whole trimmed block forms
                        // one sample at offset 0.
                        trackOutput.sampleMetadata(currentPositionUs, 1, size, 0, null);
                        this.output.seenMetadata = true;
                    }
                }
                // The counter resets whether or not a block followed, so a zero length prefix just
                // starts the next chunk.
                this.remaining = this.chunkLength;
            } else {
                return -1;
            }
        }
        // Capping at the remaining chunk bytes stops one call from reading into the next length
        // prefix. For example, with 3 bytes left a request for 100 returns at most 3.
        int bytesToRead = Math.min(this.remaining, maxBytesToRead);
        int n = upstream.read(buffer, offset, bytesToRead);
        if (n != -1) {
            this.remaining -= n;
        }
        return n;
    }

    @Override
    public final void addTransferListener(TransferListener transferListener) {
        Objects.requireNonNull(transferListener);
        this.upstream.addTransferListener(transferListener);
    }
}
