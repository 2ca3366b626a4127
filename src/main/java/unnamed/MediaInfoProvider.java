package unnamed;

public interface MediaInfoProvider {
    a30 getFormat();

    long getDurationUs();

    void setFormat(a30 format);

    /**
     * Defaults to not live; live sources override this.
     */
    default boolean isLive() {
        return false;
    }
}
