package unnamed;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MatchSchedule {
    /** Sport key to its name, in catalogue order. */
    public final Map<String, String> sports = new LinkedHashMap<>();
    /**
     * In parse order; xoiche matches are appended at the end.
     */
    public final List<Match> matches = new ArrayList<>();
}
