/*
 * Stand-in for the Giphy API server (it can't be reached here), behind GPHApiClient's
 * NetworkSession. It answers every query from the .gif files of the folder named by the system
 * property "giphy.gif.folder" (none without it): one Media a file, in name order, its id and slug
 * the file's name without ".gif" and its original GIF URL the file's URL, paged by the query's
 * offset and limit. GPHApiClient parses the answer as it parses the server's.
 */
package com.giphy.sdk.core.network.engine;

import android.net.Uri;

import com.giphy.sdk.core.network.response.GenericResponse;
import com.giphy.sdk.core.threading.ApiTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;

public class LocalGifFolderSession implements NetworkSession {

    public static final String FOLDER_PROPERTY = "giphy.gif.folder";

    @Override
    public <T extends GenericResponse> ApiTask<T> queryStringConnection(Uri serverUrl, String path, String method,
                                                                        final Class<T> responseClass,
                                                                        final Map<String, String> queryStrings,
                                                                        Map<String, String> headers) {
        return new ApiTask<>(new Callable<T>() {
            @Override
            public T call() throws Exception {
                return DefaultNetworkSession.GSON_INSTANCE.fromJson(answer(queryStrings).toString(), responseClass);
            }
        });
    }

    private static JSONObject answer(Map<String, String> query) throws JSONException {
        String folder = System.getProperty(FOLDER_PROPERTY);
        File[] files = folder == null ? null : new File(folder).listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".gif");
            }
        });
        if (files == null) files = new File[0];
        Arrays.sort(files);
        int offset = number(query.get("offset"), 0);
        int limit = number(query.get("limit"), 25);
        JSONArray data = new JSONArray();
        for (int i = offset; i < files.length && i < offset + limit; i++) {
            String slug = files[i].getName().substring(0, files[i].getName().length() - 4);
            JSONObject original = new JSONObject().put("url", Uri.fromFile(files[i]).toString());
            data.put(new JSONObject().put("type", "gif").put("id", slug).put("slug", slug)
                    .put("images", new JSONObject().put("original", original)));
        }
        return new JSONObject().put("data", data)
                .put("pagination", new JSONObject().put("total_count", files.length).put("count", data.length()).put("offset", offset))
                .put("meta", new JSONObject().put("status", 200).put("msg", "OK"));
    }

    private static int number(String value, int fallback) {
        try {
            return value == null ? fallback : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
