package unnamed;

/**
 * A stream: a name (its tag), b URL, e MIME type.
 */
public final class uc0 {
    public final String a;
    public final String b;
    public final String e;

    public uc0(String a, String b, String e) {
        this.a = a;
        this.b = b;
        this.e = e;
    }
}
