// Stand-in for Firebase Realtime Database's reference: updateChildren is one REST PATCH of <url>/.json, sent off the main thread.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class DatabaseReference {

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    private final String url;

    DatabaseReference(String url) {
        this.url = url;
    }

    /** Keys are paths from the root ("/a/b" or "a/b"); the listener runs on the main thread. */
    public void updateChildren(final Map<String, Object> update, final CompletionListener listener) {
        new Thread(() -> {
            String failure = patch(update);
            new Handler(Looper.getMainLooper()).post(() -> {
                if (listener != null) {
                    listener.onComplete(failure == null ? null : new DatabaseError(failure), this);
                }
            });
        }).start();
    }

    /** Returns null on a 2xx reply, else what went wrong. */
    private String patch(Map<String, Object> update) {
        try {
            JSONObject body = new JSONObject();
            for (Map.Entry<String, Object> e : update.entrySet()) {
                body.put(e.getKey().replaceFirst("^/", ""), e.getValue() == null ? JSONObject.NULL : e.getValue());
            }
            // HttpURLConnection has no PATCH; the server takes POST with this override header as PATCH.
            HttpURLConnection conn = (HttpURLConnection) new URL(url + "/.json").openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("X-HTTP-Method-Override", "PATCH");
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setDoOutput(true);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = conn.getResponseCode();
            conn.disconnect();
            return code / 100 == 2 ? null : "HTTP " + code + " from " + url;
        } catch (IOException | JSONException e) {
            return e.toString();
        }
    }
}
