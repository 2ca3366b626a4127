/*
 * Maps items to integer ranks according to kind: Match items by their live flag, or, for kind 1,
 * MatchStream items by MIME type.
 */
package unnamed;

import java.util.function.ToIntFunction;

public final class StreamTypeClassifier implements ToIntFunction {
    public final int kind;

    public StreamTypeClassifier(int kind) {
        this.kind = kind;
    }

    /**
     * Returns a sort rank where lower means preferred; kinds 0 and default rank live matches
     * ahead of others.
     */
    @Override
    public final int applyAsInt(Object item) {
        int result = 1;
        switch (this.kind) {
            case 0:
                return ((Match) item).live ? 0 : 1;
            case 1:
                // The cast throws ClassCastException if the item type doesn't match the kind. HLS
                // ranks 0, DASH ranks 1, and anything else ranks 2, including a null mimeType.
                MatchStream source = (MatchStream) item;
                if ("application/x-mpegURL".equals(source.mimeType)) {
                    return 0;
                }
                if ("application/dash+xml".equals(source.mimeType)) {
                    return 1;
                }
                return 2;
            default:
                if (((Match) item).live) {
                    result = 0;
                }
                return result;
        }
    }
}
