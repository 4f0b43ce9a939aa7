// Stand-in for the Firebase Realtime Database client (not served by the registry): it reads and
// writes the server stand-in's store over its REST paths, "<server>/db/<path>.json".
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

final class StandIn {
    private StandIn() {
    }

    interface Result {
        void done(String body, IOException error);
    }

    /** Sends the request on a worker thread and answers on the main thread. */
    static void request(final String method, final String path, final String body, final Result result) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            String answer = null;
            IOException error = null;
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("concordian.server") + "/db/" + path + ".json").openConnection();
                c.setRequestMethod(method);
                if (body != null) {
                    c.setDoOutput(true);
                    try (OutputStream out = c.getOutputStream()) {
                        out.write(body.getBytes(StandardCharsets.UTF_8));
                    }
                }
                try (InputStream in = c.getInputStream()) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    in.transferTo(bytes);
                    answer = bytes.toString("UTF-8");
                }
            } catch (IOException e) {
                error = e;
            }
            final String a = answer;
            final IOException e = error;
            main.post(() -> result.done(a, e));
        }).start();
    }
}
