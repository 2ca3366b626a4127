/*
 * Reads an image container box by box, looking for an 'mpvd' box that carries an embedded video,
 * and then hands that region to an MP4 extractor. The state field drives read: 0 reads a box
 * header, 1 skips a box body, 2 declares the image track and sniffs the embedded bytes, 3
 * delegates to the inner extractor, and 4 means finished. The inner extractor sees positions
 * relative to the video's start through an offset wrapper and a start-offset output, and read
 * shifts seek positions back into file coordinates. init must supply the output before read runs.
 */
package unnamed;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.Metadata;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.util.Assertions;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.container.Mp4Box;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.PositionHolder;
import androidx.media3.extractor.SeekMap;
import androidx.media3.extractor.TrackOutput;
import androidx.media3.extractor.jpeg.StartOffsetExtractorOutput;
import androidx.media3.extractor.metadata.mp4.MotionPhotoMetadata;
import androidx.media3.extractor.mp4.Mp4Extractor;
import androidx.media3.extractor.mp4.Sniffer;
import androidx.media3.extractor.text.SubtitleParser;
import java.io.IOException;

import java.util.Objects;

public final class HeicExtractor implements Extractor {
    public Mp4Extractor boxParser;
    public int boxType;
    public OffsetWrapper extractorInput;
    public ExtractorInput input;
    public final ParsableByteArray scratchBuffer = new ParsableByteArray(16);
    public ExtractorOutput output;
    public long boxSize;
    /**
     * Stays -1 until an 'mpvd' box is found; after that it holds the file position where the
     * embedded video's bytes begin.
     */
    public long itemOffset = -1;
    /**
     * Header bytes of the current box already consumed: 0 before a header is read, 8 for a compact
     * header, 16 when a 64-bit size followed.
     */
    public int headerSize = 0;
    public int state = 0;

    @Override
    public final void release() {
        Mp4Extractor boxParser = this.boxParser;
        if (boxParser != null) {
            Objects.requireNonNull(boxParser);
            this.boxParser = null;
        }
    }

    @Override
    public final boolean sniff(ExtractorInput stream) throws IOException {
        // The sniffer returns null when the stream passes as an unfragmented MP4, so null means
        // the input is accepted.
        return Sniffer.sniffUnfragmented(stream, true) == null;
    }

    @Override
    public final void seek(long position, long timeUs) {
        // A seek to 0 restarts the box walk and drops the inner extractor, so the video must be
        // found and sniffed again. Other positions are forwarded only once delegation has begun in
        // state 3, and are ignored before that.
        if (position == 0) {
            this.state = 0;
            this.headerSize = 0;
            this.itemOffset = -1;
            if (this.boxParser != null) {
                this.boxParser = null;
                return;
            }
            return;
        }
        if (this.state == 3) {
            Mp4Extractor boxParser = this.boxParser;
            Objects.requireNonNull(boxParser);
            boxParser.seek(position, timeUs);
        }
    }

    @Override
    public final int read(ExtractorInput stream, PositionHolder positionHolder) throws IOException {
        while (true) {
            int state = this.state;
            if (state == 0) {
                ParsableByteArray buffer = this.scratchBuffer;
                if (this.headerSize == 0) {
                    // With end of input allowed, readFully returns false when no bytes remain.
                    // Reaching the end without an 'mpvd' box still ends the tracks and sets an
                    // unseekable seek map.
                    if (stream.readFully(buffer.getData(), 0, 8, true)) {
                        this.headerSize = 8;
                        buffer.setPosition(0);
                        this.boxSize = buffer.readUnsignedInt();
                        this.boxType = buffer.readInt();
                    } else {
                        ExtractorOutput outputRef = this.output;
                        Objects.requireNonNull(outputRef);
                        outputRef.endTracks();
                        SeekMap.Unseekable seekMap = new SeekMap.Unseekable(C.TIME_UNSET);
                        this.output.seekMap(seekMap);
                        this.state = 4;
                        return -1;
                    }
                }
                long size = this.boxSize;
                // A size of 1 means the real size follows as a 64-bit value.
                if (size == 1) {
                    // The 64-bit size goes into bytes 8 to 15 of the scratch buffer, where the
                    // read position already sits after the compact header.
                    stream.readFully(buffer.getData(), 8, 8);
                    this.headerSize += 8;
                    size = buffer.readUnsignedLongToLong();
                    this.boxSize = size;
                }
                // 'mpvd' box: the embedded video starts here.
                if (this.boxType == Mp4Box.TYPE_mpvd) {
                    long position = stream.getPosition();
                    this.itemOffset = position;
                    // Example: an 'mpvd' box at offset 1000 with an 8-byte header and size 5008
                    // gives a box start of 1000, a video start of 1008 and a video length of 5000.
                    MotionPhotoMetadata seekMap = new MotionPhotoMetadata(0L, position - this.headerSize, C.TIME_UNSET, this.itemOffset, size - this.headerSize);
                    ExtractorOutput outputRef = this.output;
                    Objects.requireNonNull(outputRef);
                    TrackOutput trackOutput = outputRef.track(1024, C.TRACK_TYPE_IMAGE);
                    Format.Builder format = new Format.Builder();
                    format.setSampleMimeType(MimeTypes.normalizeMimeType("image/heic"));
                    format.setMetadata(new Metadata(new Metadata.Entry[]{seekMap}));
                    trackOutput.format(format.build());
                    this.state = 2;
                } else {
                    this.state = 1;
                }
            } else if (state == 1) {
                // Skipping the size minus the header already read leaves the stream at the next
                // box header.
                stream.skipFully((int) (this.boxSize - this.headerSize));
                this.headerSize = 0;
                this.state = 0;
            } else {
                if (state != 2) {
                    if (state != 3) {
                        if (state == 4) {
                            return -1;
                        }
                        // Any other state value is invalid, and checkState(false) throws.
                        Assertions.checkState(false);
                        return 0;
                    }
                    // The wrapper is bound to the input it was built with, so a call with a
                    // different input object needs a new one.
                    if (this.extractorInput == null || stream != this.input) {
                        this.input = stream;
                        this.extractorInput = new OffsetWrapper(stream, this.itemOffset);
                    }
                    Mp4Extractor boxParser = this.boxParser;
                    Objects.requireNonNull(boxParser);
                    OffsetWrapper boxParserInput = this.extractorInput;
                    int result = boxParser.read(boxParserInput, positionHolder);
                    if (result != 1) {
                        return result;
                    }
                    // A result of 1 asks the caller to seek. The inner extractor gave a position
                    // relative to the video start, so adding the offset turns it into a file
                    // position.
                    positionHolder.position += this.itemOffset;
                    return result;
                }
                if (this.boxParser == null) {
                    this.boxParser = new Mp4Extractor(SubtitleParser.Factory.UNSUPPORTED, 8);
                }
                this.extractorInput = new OffsetWrapper(stream, this.itemOffset);
                // If the embedded bytes do not sniff as MP4, extraction ends as if no video were
                // present, and only the image track stays declared.
                if (this.boxParser.sniff(this.extractorInput)) {
                    Mp4Extractor boxParser2 = this.boxParser;
                    // The start-offset output shifts seek points reported by the inner extractor
                    // by the video's start, so they point at file positions.
                    StartOffsetExtractorOutput offsetOutput = new StartOffsetExtractorOutput(this.itemOffset, Objects.requireNonNull(this.output));
                    boxParser2.init(offsetOutput);
                    this.state = 3;
                } else {
                    ExtractorOutput outputRef2 = this.output;
                    Objects.requireNonNull(outputRef2);
                    outputRef2.endTracks();
                    SeekMap.Unseekable seekMap2 = new SeekMap.Unseekable(C.TIME_UNSET);
                    this.output.seekMap(seekMap2);
                    this.state = 4;
                }
            }
        }
    }

    @Override
    public final void init(ExtractorOutput output) {
        this.output = output;
    }
}
