/*
 * Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore), which the build's registry does not
 * serve. The app's cloud store is kept in memory on this machine: documents are stored as copies (maps of plain
 * values: String, Boolean, Long, Double, Timestamp, lists and maps), writes resolve server timestamps at commit,
 * queries filter/order/page them and snapshot listeners get the changes. Access needs a signed-in FirebaseAuth
 * user (otherwise PERMISSION_DENIED); updating a missing document fails with NOT_FOUND, a batch of more than
 * 500 writes with INVALID_ARGUMENT. Results are completed gms Tasks; listener events are posted to the main
 * looper. Nothing leaves the process; the store lives as long as the process.
 */
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Every read, write and listen call checks for a signed-in user first and then works while holding
 * this object's lock. commit checks all operations before it touches the collections map, writes
 * them with one timestamp and re-runs each registered query. Each Registration compares the new
 * result with what it last delivered and posts the snapshot to the main thread.
 */
public class FirebaseFirestore {
    private static FirebaseFirestore instance;

    // collection path -> (document id -> data); ids sorted, the store's natural order
    private final Map<String, TreeMap<String, Map<String, Object>>> collections = new HashMap<>();
    private final List<Registration> registrations = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private long lastCommitMillis;

    FirebaseFirestore() {
    }

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) instance = new FirebaseFirestore();
        return instance;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, checkPath(collectionPath, true));
    }

    public WriteBatch batch() {
        return new WriteBatch(this);
    }

    public Task<Void> runBatch(WriteBatch.Function function) {
        WriteBatch batch = batch();
        function.apply(batch);
        return batch.commit();
    }

    static String checkPath(String path, boolean collection) {
        String[] segments = path.split("/", -1);
        for (String segment : segments) {
            if (segment.isEmpty()) throw new IllegalArgumentException("Invalid path (empty segment): " + path);
        }
        if ((segments.length % 2 == 1) != collection) {
            throw new IllegalArgumentException("Invalid " + (collection ? "collection" : "document") + " path: " + path);
        }
        return path;
    }

    private FirebaseFirestoreException accessError() {
        if (FirebaseAuth.getInstance().getCurrentUser() != null) return null;
        return new FirebaseFirestoreException("Missing or insufficient permissions.",
                FirebaseFirestoreException.Code.PERMISSION_DENIED);
    }

    private Map<String, Object> stored(String documentPath) {
        int slash = documentPath.lastIndexOf('/');
        TreeMap<String, Map<String, Object>> documents = collections.get(documentPath.substring(0, slash));
        return documents == null ? null : documents.get(documentPath.substring(slash + 1));
    }

    Task<DocumentSnapshot> getDocument(String documentPath) {
        FirebaseFirestoreException denied = accessError();
        if (denied != null) return Tasks.forException(denied);
        synchronized (this) {
            Map<String, Object> data = stored(documentPath);
            return Tasks.forResult(new DocumentSnapshot(documentPath, data == null ? null : Values.copyMap(data)));
        }
    }

    Task<QuerySnapshot> getQuery(Query query) {
        FirebaseFirestoreException denied = accessError();
        if (denied != null) return Tasks.forException(denied);
        synchronized (this) {
            List<QueryDocumentSnapshot> documents = run(query);
            List<DocumentChange> changes = new ArrayList<>();
            for (QueryDocumentSnapshot document : documents) changes.add(new DocumentChange(document));
            return Tasks.forResult(new QuerySnapshot(new ArrayList<>(documents), changes));
        }
    }

    /** Applies the operations all or none, with one commit time, then tells the listeners. */
    Task<Void> commit(List<WriteBatch.Operation> operations) {
        FirebaseFirestoreException denied = accessError();
        if (denied != null) return Tasks.forException(denied);
        if (operations.size() > 500) {
            return Tasks.forException(new FirebaseFirestoreException("Maximum 500 writes allowed per request",
                    FirebaseFirestoreException.Code.INVALID_ARGUMENT));
        }
        synchronized (this) {
            for (WriteBatch.Operation operation : operations) {
                if (operation.kind == WriteBatch.Operation.UPDATE && stored(operation.path) == null) {
                    return Tasks.forException(new FirebaseFirestoreException(
                            "No document to update: " + operation.path, FirebaseFirestoreException.Code.NOT_FOUND));
                }
            }
            // Commit times have millisecond precision, and each one is at least 1 ms after the
            // previous one even when the clock has not moved, so two quick commits at 1000 ms get
            // 1000 and 1001. Firestore's own commit times come from the server with microsecond
            // precision.
            lastCommitMillis = Math.max(System.currentTimeMillis(), lastCommitMillis + 1);
            Timestamp commitTime = new Timestamp(lastCommitMillis / 1000, (int) (lastCommitMillis % 1000) * 1_000_000);
            for (WriteBatch.Operation operation : operations) {
                int slash = operation.path.lastIndexOf('/');
                String id = operation.path.substring(slash + 1);
                TreeMap<String, Map<String, Object>> documents = collections.get(operation.path.substring(0, slash));
                if (documents == null) {
                    documents = new TreeMap<>();
                    collections.put(operation.path.substring(0, slash), documents);
                }
                Map<String, Object> data = operation.data == null ? null : Values.resolve(operation.data, commitTime);
                switch (operation.kind) {
                    case WriteBatch.Operation.SET:
                        documents.put(id, data);
                        break;
                    case WriteBatch.Operation.MERGE:
                        documents.put(id, Values.merge(documents.get(id), data));
                        break;
                    case WriteBatch.Operation.UPDATE:
                        documents.put(id, Values.updateFields(documents.get(id), data));
                        break;
                    default:
                        documents.remove(id);
                }
            }
            for (Registration registration : registrations) registration.refresh();
        }
        return Tasks.forResult(null);
    }

    ListenerRegistration listen(Query query, EventListener<QuerySnapshot> listener) {
        Registration registration = new Registration(query, listener);
        FirebaseFirestoreException denied = accessError();
        if (denied != null) {
            mainHandler.post(() -> {
                if (!registration.removed) listener.onEvent(null, denied);
            });
            return registration;
        }
        synchronized (this) {
            registrations.add(registration);
            registration.refresh();
        }
        return registration;
    }

    /** Runs a query against the stored documents: filters, order (then document id), cursor and limit. */
    private List<QueryDocumentSnapshot> run(Query query) {
        List<QueryDocumentSnapshot> result = new ArrayList<>();
        TreeMap<String, Map<String, Object>> documents = collections.get(query.path);
        if (documents == null) return result;
        List<Object[]> orders = new ArrayList<>(query.orders);
        if (orders.isEmpty()) {
            for (Object[] filter : query.filters) {
                if (!"==".equals(filter[1])) {
                    orders.add(new Object[]{filter[0], Query.Direction.ASCENDING});
                    break;
                }
            }
        }
        next:
        for (Map.Entry<String, Map<String, Object>> entry : documents.entrySet()) {
            Map<String, Object> data = entry.getValue();
            for (Object[] filter : query.filters) {
                if (!Values.matches(Values.field(data, (String) filter[0]), (String) filter[1], filter[2])) continue next;
            }
            for (Object[] order : orders) {
                if (!Values.hasField(data, (String) order[0])) continue next;
            }
            result.add(new QueryDocumentSnapshot(query.path + "/" + entry.getKey(), Values.copyMap(data)));
        }
        Query.Direction idDirection = orders.isEmpty() ? Query.Direction.ASCENDING
                : (Query.Direction) orders.get(orders.size() - 1)[1];
        java.util.Comparator<DocumentSnapshot> comparator = (a, b) -> {
            for (Object[] order : orders) {
                int c = Values.compare(Values.field(a.data, (String) order[0]), Values.field(b.data, (String) order[0]));
                if (c != 0) return order[1] == Query.Direction.DESCENDING ? -c : c;
            }
            int c = a.getId().compareTo(b.getId());
            return idDirection == Query.Direction.DESCENDING ? -c : c;
        };
        Collections.sort(result, comparator);
        if (query.cursor != null) {
            List<QueryDocumentSnapshot> after = new ArrayList<>();
            for (QueryDocumentSnapshot document : result) {
                if (comparator.compare(document, query.cursor) > 0) after.add(document);
            }
            result = after;
        }
        if (query.limit >= 0 && result.size() > query.limit) result = new ArrayList<>(result.subList(0, (int) query.limit));
        return result;
    }

    /** A snapshot listener: keeps the last delivered result and posts the differences. */
    private final class Registration implements ListenerRegistration {
        final Query query;
        final EventListener<QuerySnapshot> listener;
        volatile boolean removed;
        private LinkedHashMap<String, QueryDocumentSnapshot> delivered;

        Registration(Query query, EventListener<QuerySnapshot> listener) {
            this.query = query;
            this.listener = listener;
        }

        /** Called under the store lock; the first result is delivered whole (every document a change). */
        void refresh() {
            if (removed) return;
            List<QueryDocumentSnapshot> documents = run(query);
            LinkedHashMap<String, QueryDocumentSnapshot> current = new LinkedHashMap<>();
            for (QueryDocumentSnapshot document : documents) current.put(document.getId(), document);
            List<DocumentChange> changes = new ArrayList<>();
            if (delivered != null) {
                for (QueryDocumentSnapshot old : delivered.values()) {
                    if (!current.containsKey(old.getId())) changes.add(new DocumentChange(old));
                }
            }
            for (QueryDocumentSnapshot document : documents) {
                QueryDocumentSnapshot old = delivered == null ? null : delivered.get(document.getId());
                if (old == null) {
                    changes.add(new DocumentChange(document));
                } else if (!old.data.equals(document.data)) {
                    changes.add(new DocumentChange(document));
                }
            }
            if (delivered != null && changes.isEmpty()) return;
            delivered = current;
            QuerySnapshot snapshot = new QuerySnapshot(new ArrayList<>(documents), changes);
            mainHandler.post(() -> {
                if (!removed) listener.onEvent(snapshot, null);
            });
        }

        @Override
        public void remove() {
            removed = true;
            synchronized (FirebaseFirestore.this) {
                registrations.remove(this);
            }
        }
    }
}
