/* Part of the recyclerview-selection stand-in (not served): maps adapter positions to selection keys and back. */
package androidx.recyclerview.selection;

public abstract class ItemKeyProvider<K> {
    /** Keys of all items can be mapped, not only of attached rows. */
    public static final int SCOPE_MAPPED = 0;

    protected ItemKeyProvider(int scope) {
        if (scope != SCOPE_MAPPED) throw new IllegalArgumentException("Unknown key scope " + scope);
    }

    public abstract K getKey(int position);

    public abstract int getPosition(K key);
}
