// Stand-in for media3's package-private start-offset ExtractorInput wrapper: the inner parser sees
// positions and length relative to the offset.
package unnamed;

import androidx.media3.common.C;
import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.ForwardingExtractorInput;

public final class OffsetWrapper extends ForwardingExtractorInput {
    public final long offset;

    public OffsetWrapper(ExtractorInput input, long offset) {
        // Unlike media3's start-offset wrapper, this stub does not reject an input already
        // positioned before the offset.
        super(input);
        this.offset = offset;
    }

    @Override
    public long getPosition() {
        return super.getPosition() - offset;
    }

    @Override
    public long getPeekPosition() {
        return super.getPeekPosition() - offset;
    }

    @Override
    public long getLength() {
        long length = super.getLength();
        return length == C.LENGTH_UNSET ? C.LENGTH_UNSET : length - offset;
    }

    @Override
    public <E extends Throwable> void setRetryPosition(long position, E e) throws E {
        super.setRetryPosition(position + offset, e);
    }
}
