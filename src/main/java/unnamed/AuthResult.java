package unnamed;

/**
 * Outcome of a licence check or an activation step: ok without granted means an activation request
 * is pending.
 */
public final class AuthResult {
    public final boolean ok;
    public final boolean granted;
    public final String requestId;
    public final String pendingCode;
    /**
     * Epoch milliseconds, compared with System.currentTimeMillis. It is 0 when there is no
     * request.
     */
    public final long expiresAt;
    public final String message;

    public AuthResult(boolean ok, boolean granted, String requestId, String pendingCode, long expiresAt, String message) {
        this.ok = ok;
        this.granted = granted;
        this.requestId = requestId;
        this.pendingCode = pendingCode;
        this.expiresAt = expiresAt;
        this.message = message;
    }
}
