package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * LinkedHashMap that never holds more than four entries, in insertion or access order as the
 * constructor chooses.
 */
public final class BoundedLinkedMap extends LinkedHashMap {
    // Keeps at most four entries, dropping the eldest one.
    @Override
    public final boolean removeEldestEntry(Map.Entry entry) {
        return size() > 4;
    }

    public BoundedLinkedMap(int initialCapacity, float loadFactor, boolean accessOrder) {
        super(initialCapacity, loadFactor, accessOrder);
    }
}
