package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * A match: a sport key, b provider, c title, d id, e streams, m live, n from the xoiche list, o replay.
 */
public final class qw {
    public String a;
    public String b;
    public String c;
    public String d;
    public List<uc0> e = new ArrayList<>();
    public boolean m;
    public boolean n;
    public boolean o;
}
