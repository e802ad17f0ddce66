/*
 * Stand-in for the Firebase realtime database client (com.google.firebase is not served here):
 * the members the app calls, over a JSON tree read from the file named by the system property
 * "firebase.database.file" (an empty tree without it). Reads and transactions call back on the
 * main thread, as the real client does; a committed transaction writes the tree back to the file.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class FirebaseDatabase {

    public static final String FILE_PROPERTY = "firebase.database.file";

    private static FirebaseDatabase instance;

    private final String path;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private JSONObject root = new JSONObject();
    private DatabaseError loadError;

    private FirebaseDatabase(String path) {
        this.path = path;
        if (path != null) {
            try {
                root = new JSONObject(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
            } catch (IOException | JSONException e) {
                loadError = new DatabaseError("Cannot read " + path + ": " + e.getMessage());
            }
        }
    }

    public static synchronized FirebaseDatabase getInstance() {
        String path = System.getProperty(FILE_PROPERTY);
        if (instance == null || !Objects.equals(instance.path, path)) {
            instance = new FirebaseDatabase(path);
        }
        return instance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, Arrays.asList(path.split("/")));
    }

    void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    DatabaseError getLoadError() {
        return loadError;
    }

    synchronized Object read(List<String> keys) {
        Object node = root;
        for (String key : keys) {
            if (!(node instanceof JSONObject)) return null;
            node = ((JSONObject) node).opt(key);
        }
        return node == JSONObject.NULL ? null : node;
    }

    synchronized void write(List<String> keys, Object value) throws JSONException, IOException {
        JSONObject node = root;
        for (String key : keys.subList(0, keys.size() - 1)) {
            Object child = node.opt(key);
            if (!(child instanceof JSONObject)) {
                child = new JSONObject();
                node.put(key, child);
            }
            node = (JSONObject) child;
        }
        node.put(keys.get(keys.size() - 1), value == null ? JSONObject.NULL : JSONObject.wrap(value));
        if (path != null) {
            Files.write(new File(path).toPath(), root.toString(2).getBytes(StandardCharsets.UTF_8));
        }
    }
}
