/*
 * Flattens an immutable multimap into a run of immutable key-value entries, one per value, taken
 * group by group in the map's key order. The outer iterator walks the key groups and the inner one
 * walks the current group's values; next pulls in the following group only once the current values
 * are used up.
 */
package unnamed;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.UnmodifiableIterator;
import java.util.Iterator;

import java.util.Map;
import java.util.Objects;

/**
 * Yields one key-value entry per value, walking each group of the map in turn.
 */
public final class FlatMapIterator extends UnmodifiableIterator {
    public final Iterator entryIterator;
    public Object currentKey;
    public Iterator valueIterator;

    public FlatMapIterator(ImmutableMultimap multimap) {
        this.entryIterator = multimap.asMap().entrySet().iterator();
        this.currentKey = null;
        // Starting with an empty value iterator makes the first next call load the first group.
        this.valueIterator = ImmutableList.of().iterator();
    }

    @Override
    public final boolean hasNext() {
        return this.valueIterator.hasNext() || this.entryIterator.hasNext();
    }

    @Override
    public final Object next() {
        if (!this.valueIterator.hasNext()) {
            Map.Entry next = (Map.Entry) this.entryIterator.next();
            this.currentKey = next.getKey();
            this.valueIterator = ((ImmutableCollection) next.getValue()).iterator();
        }
        Object key = this.currentKey;
        Objects.requireNonNull(key);
        return Maps.immutableEntry(key, this.valueIterator.next());
    }
}
