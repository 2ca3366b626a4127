package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * A match of the schedule; fromXoiche marks one taken from the xoiche list.
 */
public final class Match {
    public String sport;
    public String provider;
    public String title;
    public String id;
    /**
     * Never null after parseMatch, and empty when the JSON has no streams.
     */
    public List<MatchStream> streams = new ArrayList<>();
    public boolean live;
    public boolean fromXoiche;
    public boolean replay;
}
