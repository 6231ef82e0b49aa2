/* Part of the recyclerview-selection stand-in (not served): the kind of key a selection holds. */
package androidx.recyclerview.selection;

public final class StorageStrategy<K> {
    private StorageStrategy() {
    }

    public static StorageStrategy<Long> createLongStorage() {
        return new StorageStrategy<>();
    }
}
