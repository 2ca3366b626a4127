package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.media3.common.C;
import androidx.media3.common.DataReader;
import androidx.media3.common.Format;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.datasource.ByteArrayDataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.extractor.DefaultExtractorInput;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.PositionHolder;
import androidx.media3.extractor.SeekMap;
import androidx.media3.extractor.TrackOutput;
import androidx.media3.extractor.metadata.mp4.MotionPhotoMetadata;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A HEIC built here whose mpvd box holds a small MP4 that needs a seek past a large free box. */
@RunWith(RobolectricTestRunner.class)
public class HeicExtractorTest {
    /** Plays the caller's part: records formats, the end of tracks and the seek map. */
    static final class Output implements ExtractorOutput {
        final List<Format> formats = new ArrayList<>();
        boolean ended;
        SeekMap seekMap;

        @Override
        public TrackOutput track(int id, int type) {
            return new TrackOutput() {
                @Override
                public void format(Format format) {
                    formats.add(format);
                }

                @Override
                public int sampleData(DataReader input, int length, boolean allowEndOfInput, int part) throws IOException {
                    return input.read(new byte[length], 0, length);
                }

                @Override
                public void sampleData(ParsableByteArray data, int length, int part) {
                    data.skipBytes(length);
                }

                @Override
                public void sampleMetadata(long timeUs, int flags, int size, int offset, CryptoData cryptoData) {
                }
            };
        }

        @Override
        public void endTracks() {
            ended = true;
        }

        @Override
        public void seekMap(SeekMap seekMap) {
            this.seekMap = seekMap;
        }
    }

    static byte[] box(String type, byte[] body, int declaredSize) {
        return ByteBuffer.allocate(8 + body.length).putInt(declaredSize).put(type.getBytes(StandardCharsets.US_ASCII)).put(body).array();
    }

    static byte[] box(String type, byte[] body) {
        return box(type, body, 8 + body.length);
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    static byte[] ftyp(String brand) {
        return box("ftyp", concat(brand.getBytes(StandardCharsets.US_ASCII), new byte[4], brand.getBytes(StandardCharsets.US_ASCII)));
    }

    /** mvhd version 0: timescale 1000, duration 0, rate and volume, identity matrix, next track id. */
    static byte[] moov() {
        ByteBuffer mvhd = ByteBuffer.allocate(100);
        mvhd.putInt(0).putInt(0).putInt(0).putInt(1000).putInt(0).putInt(0x00010000).putShort((short) 0x0100);
        mvhd.position(36);
        mvhd.putInt(0x00010000).putInt(0).putInt(0).putInt(0).putInt(0x00010000).putInt(0).putInt(0).putInt(0).putInt(0x40000000);
        mvhd.position(96);
        mvhd.putInt(1);
        return box("moov", box("mvhd", mvhd.array()));
    }

    /** Reads to the end, reopening the input wherever the extractor asks to seek; returns the seek targets. */
    static List<Long> readAll(Extractor extractor, byte[] file) throws IOException {
        List<Long> seeks = new ArrayList<>();
        PositionHolder holder = new PositionHolder();
        long position = 0;
        int result = Extractor.RESULT_SEEK;
        while (result == Extractor.RESULT_SEEK) {
            ByteArrayDataSource source = new ByteArrayDataSource(file);
            source.open(new DataSpec.Builder().setUri("data:").setPosition(position).build());
            DefaultExtractorInput input = new DefaultExtractorInput(source, position, file.length);
            do {
                result = extractor.read(input, holder);
            } while (result == Extractor.RESULT_CONTINUE);
            if (result == Extractor.RESULT_SEEK) {
                position = holder.position;
                seeks.add(position);
            }
        }
        return seeks;
    }

    @Test
    public void motionPhotoIsReportedAndItsVideoHandedToMp4Extractor() throws Exception {
        byte[] mp4 = concat(ftyp("isom"), box("free", new byte[300_000]), moov());
        byte[] heicHead = concat(ftyp("heic"), box("meta", new byte[12]));
        byte[] file = concat(heicHead, box("mpvd", mp4));
        long itemOffset = heicHead.length + 8;

        HeicExtractor extractor = new HeicExtractor();
        ByteArrayDataSource sniffSource = new ByteArrayDataSource(file);
        sniffSource.open(new DataSpec.Builder().setUri("data:").build());
        assertTrue(extractor.sniff(new DefaultExtractorInput(sniffSource, 0, file.length)));
        Output output = new Output();
        extractor.init(output);
        List<Long> seeks = readAll(extractor, file);

        MotionPhotoMetadata motion = (MotionPhotoMetadata) output.formats.get(0).metadata.get(0);
        assertEquals("image/heic", output.formats.get(0).sampleMimeType);
        assertEquals(heicHead.length, motion.photoSize);
        assertEquals(itemOffset, motion.videoStartPosition);
        assertEquals(mp4.length, motion.videoSize);
        // The inner parser seeks past the free box: its target, relative to the item, is shifted back.
        assertEquals(List.of(itemOffset + ftyp("isom").length + 8 + 300_000), seeks);
        assertTrue(output.ended);
        assertEquals(itemOffset, output.seekMap.getSeekPoints(0).first.position);

        // A seek to the start scans the headers again.
        extractor.seek(0, 0);
        readAll(extractor, file);
        assertEquals(2, output.formats.size());
    }

    @Test
    public void inputWithoutMotionVideoEndsWithNoTracks() throws Exception {
        Output output = new Output();
        HeicExtractor extractor = new HeicExtractor();
        extractor.init(output);
        assertTrue(readAll(extractor, concat(ftyp("heic"), box("meta", new byte[12]))).isEmpty());
        assertTrue(output.formats.isEmpty());
        assertTrue(output.ended);
        assertFalse(output.seekMap.isSeekable());
        assertEquals(C.TIME_UNSET, output.seekMap.getDurationUs());
    }
}
