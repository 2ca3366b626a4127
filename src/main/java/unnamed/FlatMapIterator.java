package unnamed;

import java.util.Map;
import java.util.Objects;

/**
 * Yields one KeyValue per value, walking each group of the map in turn.
 */
public final class FlatMapIterator extends ReadOnlyIterator {
    public final ReadOnlyIterator entryIterator;
    public Object currentKey;
    public ReadOnlyIterator valueIterator;

    public FlatMapIterator(GroupedMap multimap) {
        this.entryIterator = multimap.groups.entrySet().readOnlyIterator();
        this.currentKey = null;
        this.valueIterator = IteratorDefaults.EMPTY;
    }

    @Override
    public final boolean hasNext() {
        return this.valueIterator.hasNext() || this.entryIterator.hasNext();
    }

    @Override
    public final Object next() {
        // Moves to the next group once the current one is used up; the new group must hold at
        // least one value.
        if (!this.valueIterator.hasNext()) {
            Map.Entry next = (Map.Entry) this.entryIterator.next();
            this.currentKey = next.getKey();
            this.valueIterator = ((ValueGroup) next.getValue()).readOnlyIterator();
        }
        Object obj = this.currentKey;
        Objects.requireNonNull(obj);
        return new KeyValue(obj, this.valueIterator.next());
    }
}
