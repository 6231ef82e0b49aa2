/*
 * Stand-in for androidx.recyclerview:recyclerview-selection (not served by the build's registry): a working
 * selection model over a RecyclerView. A long press on an item selects it and starts selection; while anything is
 * selected, a tap on an item toggles it (and is not passed on to the item). Every change is checked with the
 * selection predicate, the changed rows are re-bound through the adapter and the observers are told.
 */
package androidx.recyclerview.selection;

import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class SelectionTracker<K> {
    public abstract static class SelectionObserver<K> {
        public void onItemStateChanged(K key, boolean selected) {
        }

        /**
         * This stub never calls onSelectionRefresh, unlike the library, which calls it after the
         * adapter's data set changes.
         */
        public void onSelectionRefresh() {
        }

        public void onSelectionChanged() {
        }
    }

    public abstract static class SelectionPredicate<K> {
        public abstract boolean canSetStateForKey(K key, boolean nextState);

        public abstract boolean canSelectMultiple();
    }

    private final RecyclerView recyclerView;
    private final ItemKeyProvider<K> keyProvider;
    private final ItemDetailsLookup<K> detailsLookup;
    private final SelectionPredicate<K> predicate;
    private final Selection<K> selection = new Selection<>();
    private final List<SelectionObserver<K>> observers = new ArrayList<>();
    private boolean consumeGesture; // set when a gesture changed the selection: the item does not get it

    private SelectionTracker(RecyclerView recyclerView, ItemKeyProvider<K> keyProvider,
                             ItemDetailsLookup<K> detailsLookup, SelectionPredicate<K> predicate) {
        this.recyclerView = recyclerView;
        this.keyProvider = keyProvider;
        this.detailsLookup = detailsLookup;
        this.predicate = predicate;
        // Only a long press and a tap are handled here; the library also extends a selection by
        // dragging after a long press and by mouse band or shift-click ranges, none of which this
        // stub does.
        GestureDetector gestures = new GestureDetector(recyclerView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                K key = keyAt(e);
                if (key != null && setItemSelected(key, true)) consumeGesture = true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                K key = hasSelection() ? keyAt(e) : null;
                if (key == null) return false;
                setItemSelected(key, !isSelected(key));
                consumeGesture = true;
                return true;
            }
        });
        recyclerView.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
                if (e.getActionMasked() == MotionEvent.ACTION_DOWN) consumeGesture = false;
                gestures.onTouchEvent(e);
                return consumeGesture;
            }
        });
    }

    private K keyAt(MotionEvent e) {
        ItemDetailsLookup.ItemDetails<K> details = detailsLookup.getItemDetails(e);
        return details == null ? null : details.getSelectionKey();
    }

    public void addObserver(SelectionObserver<K> observer) {
        observers.add(observer);
    }

    public boolean hasSelection() {
        return !selection.isEmpty();
    }

    public Selection<K> getSelection() {
        return selection;
    }

    public boolean isSelected(K key) {
        return selection.contains(key);
    }

    public boolean setItemsSelected(Iterable<K> keys, boolean selected) {
        boolean changed = false;
        for (K key : keys) changed |= change(key, selected);
        if (changed) notifySelectionChanged();
        return changed;
    }

    public boolean clearSelection() {
        if (selection.isEmpty()) return false;
        for (K key : new ArrayList<>(selection.keys)) change(key, false);
        notifySelectionChanged();
        return true;
    }

    private boolean setItemSelected(K key, boolean selected) {
        if (selected && !predicate.canSelectMultiple()) {
            for (K other : new ArrayList<>(selection.keys)) {
                if (!other.equals(key)) change(other, false);
            }
        }
        boolean changed = change(key, selected);
        if (changed) notifySelectionChanged();
        return changed;
    }

    private boolean change(K key, boolean selected) {
        if (selection.contains(key) == selected || !predicate.canSetStateForKey(key, selected)) return false;
        if (selected) selection.keys.add(key);
        else selection.keys.remove(key);
        int position = keyProvider.getPosition(key);
        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        // The row is re-bound with no payload, whereas the library passes
        // SelectionTracker.SELECTION_CHANGED_MARKER as the payload, so an adapter that looks for
        // that marker in onBindViewHolder never sees it here.
        if (adapter != null && position != RecyclerView.NO_POSITION) adapter.notifyItemChanged(position);
        for (SelectionObserver<K> observer : observers) observer.onItemStateChanged(key, selected);
        return true;
    }

    private void notifySelectionChanged() {
        for (SelectionObserver<K> observer : observers) observer.onSelectionChanged();
    }

    public static final class Builder<K> {
        private final RecyclerView recyclerView;
        private final ItemKeyProvider<K> keyProvider;
        private final ItemDetailsLookup<K> detailsLookup;
        private SelectionPredicate<K> predicate = SelectionPredicates.createSelectAnything();

        /** selectionId and storage would name and save the selection across restarts; this stand-in keeps it in memory. */
        public Builder(String selectionId, RecyclerView recyclerView, ItemKeyProvider<K> keyProvider,
                       ItemDetailsLookup<K> detailsLookup, StorageStrategy<K> storage) {
            this.recyclerView = recyclerView;
            this.keyProvider = keyProvider;
            this.detailsLookup = detailsLookup;
        }

        public Builder<K> withSelectionPredicate(SelectionPredicate<K> predicate) {
            this.predicate = predicate;
            return this;
        }

        public SelectionTracker<K> build() {
            return new SelectionTracker<>(recyclerView, keyProvider, detailsLookup, predicate);
        }
    }
}
