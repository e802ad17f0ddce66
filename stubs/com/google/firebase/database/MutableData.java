/*
 * Stand-in for Firebase's MutableData (not served here): the value a transaction reads and sets.
 */
package com.google.firebase.database;

public class MutableData {

    private Object value;

    MutableData(Object node) {
        value = DataSnapshot.toValue(node);
    }

    Object getValue() {
        return value;
    }

    public <T> T getValue(Class<T> type) {
        if (value instanceof Number && type == Long.class) return type.cast(((Number) value).longValue());
        if (value instanceof Number && type == Double.class) return type.cast(((Number) value).doubleValue());
        return type.cast(value);
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
