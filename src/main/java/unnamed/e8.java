package unnamed;

/**
 * Builder of DrmSessionConfig: f multiSession, g uuid, h key provider, i licence callback, j init data.
 */
public final class e8 {
    public boolean f;
    public Object g;
    public Object h;
    public Object i;
    public Object j;

    public e8(int kind) {
    }
}
