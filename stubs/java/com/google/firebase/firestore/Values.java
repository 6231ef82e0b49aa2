/*
 * Part of the Cloud Firestore stand-in (firebase-firestore is not served): the plain values a stored document
 * holds, and what the store does with them — copy, compare, match a filter, merge, update by field path and
 * resolve FieldValue sentinels at commit.
 */
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Values {
    private Values() {
    }

    static Map<String, Object> copyMap(Map<String, Object> map) {
        Map<String, Object> copy = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) copy.put(entry.getKey(), copy(entry.getValue()));
        return copy;
    }

    @SuppressWarnings("unchecked")
    static Object copy(Object value) {
        if (value instanceof Map) return copyMap((Map<String, Object>) value);
        if (value instanceof List) {
            List<Object> copy = new ArrayList<>();
            for (Object element : (List<Object>) value) copy.add(copy(element));
            return copy;
        }
        return value;
    }

    /** A copy with every FieldValue.serverTimestamp() replaced by the commit time. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> resolve(Map<String, Object> map, Timestamp commitTime) {
        return (Map<String, Object>) resolveValue(map, commitTime);
    }

    @SuppressWarnings("unchecked")
    private static Object resolveValue(Object value, Timestamp commitTime) {
        if (value == FieldValue.SERVER_TIMESTAMP) return commitTime;
        if (value instanceof Map) {
            Map<String, Object> copy = new LinkedHashMap<>();
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
                copy.put(entry.getKey(), resolveValue(entry.getValue(), commitTime));
            }
            return copy;
        }
        if (value instanceof List) {
            List<Object> copy = new ArrayList<>();
            for (Object element : (List<Object>) value) copy.add(resolveValue(element, commitTime));
            return copy;
        }
        return value;
    }

    /** set(..., SetOptions.merge()): nested maps are merged, other values replaced. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> merge(Map<String, Object> target, Map<String, Object> source) {
        Map<String, Object> result = target == null ? new LinkedHashMap<>() : copyMap(target);
        for (Map.Entry<String, Object> entry : source.entrySet()) {
            Object old = result.get(entry.getKey());
            if (old instanceof Map && entry.getValue() instanceof Map) {
                result.put(entry.getKey(), merge((Map<String, Object>) old, (Map<String, Object>) entry.getValue()));
            } else {
                result.put(entry.getKey(), entry.getValue());
            }
        }
        return result;
    }

    /** update(...): each key is a field path ("a.b"), whose value is replaced. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> updateFields(Map<String, Object> target, Map<String, Object> fields) {
        Map<String, Object> result = copyMap(target);
        for (Map.Entry<String, Object> entry : fields.entrySet()) {
            String[] path = entry.getKey().split("\\.");
            Map<String, Object> node = result;
            for (int i = 0; i < path.length - 1; i++) {
                Object child = node.get(path[i]);
                if (!(child instanceof Map)) {
                    child = new LinkedHashMap<String, Object>();
                    node.put(path[i], child);
                }
                node = (Map<String, Object>) child;
            }
            node.put(path[path.length - 1], entry.getValue());
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    static Object field(Map<String, Object> data, String fieldPath) {
        Object value = data;
        for (String name : fieldPath.split("\\.")) {
            if (!(value instanceof Map)) return null;
            value = ((Map<String, Object>) value).get(name);
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    static boolean hasField(Map<String, Object> data, String fieldPath) {
        Object value = data;
        for (String name : fieldPath.split("\\.")) {
            if (!(value instanceof Map) || !((Map<String, Object>) value).containsKey(name)) return false;
            value = ((Map<String, Object>) value).get(name);
        }
        return true;
    }

    /** Filters: "==" matches equal values; ">" and ">=" only values of the same kind. */
    static boolean matches(Object value, String operator, Object operand) {
        if ("==".equals(operator)) return compare(value, operand) == 0 && rank(value) == rank(operand);
        if (value == null || operand == null || rank(value) != rank(operand)) return false;
        int c = compare(value, operand);
        return ">=".equals(operator) ? c >= 0 : c > 0;
    }

    // value kinds in the store's sort order
    private static int rank(Object value) {
        if (value == null) return 0;
        if (value instanceof Boolean) return 1;
        if (value instanceof Number) return 2;
        if (value instanceof Timestamp) return 3;
        if (value instanceof String) return 4;
        if (value instanceof List) return 5;
        return 6;
    }

    @SuppressWarnings("unchecked")
    static int compare(Object a, Object b) {
        int ra = rank(a), rb = rank(b);
        if (ra != rb) return Integer.compare(ra, rb);
        switch (ra) {
            case 1:
                return Boolean.compare((Boolean) a, (Boolean) b);
            case 2:
                if (a instanceof Long && b instanceof Long) return Long.compare((Long) a, (Long) b);
                // Double.compare puts NaN above every other number and -0.0 below 0.0, whereas
                // Firestore orders NaN before all numbers and treats the two zeros as equal.
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            case 3:
                return ((Timestamp) a).compareTo((Timestamp) b);
            case 4:
                // String.compareTo orders by UTF-16 code units, whereas Firestore orders strings
                // by their UTF-8 bytes, so the two can differ on characters outside the Basic
                // Multilingual Plane.
                return ((String) a).compareTo((String) b);
            case 5: {
                List<Object> la = (List<Object>) a, lb = (List<Object>) b;
                for (int i = 0; i < Math.min(la.size(), lb.size()); i++) {
                    int c = compare(la.get(i), lb.get(i));
                    if (c != 0) return c;
                }
                return Integer.compare(la.size(), lb.size());
            }
            case 6:
                // Maps and every other kind share one rank here, and unequal ones are ordered by
                // hash code. Firestore instead gives bytes, references, geo points and maps their
                // own places, and orders maps by their fields.
                return a.equals(b) ? 0 : Integer.compare(a.hashCode(), b.hashCode());
            default:
                return 0;
        }
    }
}
