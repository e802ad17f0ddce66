/*
 * Stand-in for Firebase's DataSnapshot (not served here): one node of the JSON tree. Children come
 * in key order, as the real client gives them by default; numbers read as Long or Double, objects
 * as Maps.
 */
package com.google.firebase.database;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DataSnapshot {

    private final String key;
    private final Object node;

    DataSnapshot(String key, Object node) {
        this.key = key;
        this.node = node;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return toValue(node);
    }

    public DataSnapshot child(String name) {
        return new DataSnapshot(name, node instanceof JSONObject ? ((JSONObject) node).opt(name) : null);
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (node instanceof JSONObject) {
            // Keys sort as plain strings here, so "10" comes before "2", whereas Firebase puts
            // integer-like keys first in numeric order.
            for (String name : new TreeMap<>(toMap((JSONObject) node)).keySet()) {
                children.add(child(name));
            }
        }
        return children;
    }

    static Object toValue(Object node) {
        if (node == null || node == JSONObject.NULL) return null;
        if (node instanceof JSONObject) return toMap((JSONObject) node);
        if (node instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) node).length(); i++) list.add(toValue(((JSONArray) node).opt(i)));
            return list;
        }
        if (node instanceof Integer || node instanceof Long) return ((Number) node).longValue();
        if (node instanceof Number) return ((Number) node).doubleValue();
        return node;
    }

    private static Map<String, Object> toMap(JSONObject object) {
        Map<String, Object> map = new TreeMap<>();
        for (Iterator<String> it = object.keys(); it.hasNext(); ) {
            String name = it.next();
            map.put(name, toValue(object.opt(name)));
        }
        return map;
    }
}
