package unnamed;

/**
 * One stream of a match; its name is the tag that a refresh looks for.
 */
public final class MatchStream {
    public final String name;
    public final String url;
    /**
     * Null when the source gave no type. It is passed as the media item's MIME type.
     */
    public final String mimeType;

    public MatchStream(String name, String url, String mimeType) {
        this.name = name;
        this.url = url;
        this.mimeType = mimeType;
    }
}
