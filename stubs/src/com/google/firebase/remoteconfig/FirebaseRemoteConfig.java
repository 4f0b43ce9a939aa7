// Stand-in for Firebase Remote Config: fetch() reads the values the server stand-in holds at
// "<server>/remoteconfig", activate() makes them current, getString() answers "" when unset.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();
    private static final Executor WORKER = Executors.newSingleThreadExecutor();
    private volatile JSONObject fetched;
    private volatile JSONObject active = new JSONObject();

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    /**
     * Ignores the interval, which Firebase uses to throttle fetches.
     */
    public Task<Void> fetch(long minimumFetchIntervalInSeconds) {
        return Tasks.call(WORKER, () -> {
            try (InputStream in = new URL(System.getProperty("concordian.server") + "/remoteconfig").openStream()) {
                fetched = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            return null;
        });
    }

    public Task<Boolean> activate() {
        // True whenever a fetch happened, even if unchanged, unlike Firebase.
        boolean changed = fetched != null;
        if (changed) {
            active = fetched;
        }
        return Tasks.forResult(changed);
    }

    public String getString(String key) {
        return active.optString(key, "");
    }
}
