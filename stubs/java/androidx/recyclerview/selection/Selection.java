/* Part of the recyclerview-selection stand-in (not served): the keys currently selected, in selection order. */
package androidx.recyclerview.selection;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;

public class Selection<K> implements Iterable<K> {
    final LinkedHashSet<K> keys = new LinkedHashSet<>();

    Selection() {
    }

    public boolean contains(K key) {
        return keys.contains(key);
    }

    public int size() {
        return keys.size();
    }

    public boolean isEmpty() {
        return keys.isEmpty();
    }

    @Override
    public Iterator<K> iterator() {
        return Collections.unmodifiableSet(keys).iterator();
    }
}
