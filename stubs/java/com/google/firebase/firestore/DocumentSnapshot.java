/*
 * Part of the Cloud Firestore stand-in (firebase-firestore is not served): a copy of one stored document as it
 * was when read; data is null when the document does not exist.
 */
package com.google.firebase.firestore;

import androidx.annotation.Nullable;

import com.google.firebase.Timestamp;

import java.util.Date;
import java.util.Map;

public class DocumentSnapshot {
    private final String path;
    final Map<String, Object> data;

    DocumentSnapshot(String path, Map<String, Object> data) {
        this.path = path;
        this.data = data;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public boolean exists() {
        return data != null;
    }

    public Object get(String field) {
        return data == null ? null : Values.copy(Values.field(data, field));
    }

    public Date getDate(String field) {
        Object value = get(field);
        return value instanceof Timestamp ? ((Timestamp) value).toDate() : (Date) value;
    }

    @Nullable
    public <T> T toObject(Class<T> valueType) {
        return data == null ? null : valueType.cast(BeanMapper.decode(data, valueType));
    }
}
