/*
 * Unchecked exception for playback failures, built from a message, a cause, or both.
 */
package unnamed;

public final class PlaybackException extends RuntimeException {

    public PlaybackException(String message) {
        super(message);
    }

    public PlaybackException(String message, Throwable cause) {
        super(message, cause);
    }

    public PlaybackException(Throwable cause) {
        super(cause);
    }
}
