// Stand-in for Firebase Remote Config's FirebaseRemoteConfig (com.google.firebase:firebase-config, not served
// here). fetchAndActivate fetches the project's config (a JSON object of key -> value) from the backend
// stand-in at https://api.backend.example/remoteConfig and activates it over the defaults the app sets.
package com.google.firebase.remoteconfig;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class FirebaseRemoteConfig {

    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    private static final Executor FETCHER = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "remote-config-fetch");
        t.setDaemon(true);
        return t;
    });

    private final Map<String, String> values = new HashMap<>();
    /**
     * Activated values are held only in memory, so a new process sees just the defaults until a
     * fetch completes, whereas Firebase keeps activated values on disk across restarts.
     */
    private final Map<String, String> activated = new HashMap<>();

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    /** Every fetchAndActivate fetches, so the fetch interval has no effect. */
    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> setDefaultsAsync(Map<String, Object> defaults) {
        values.clear();
        for (Map.Entry<String, Object> entry : defaults.entrySet()) {
            values.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return Tasks.forResult(null);
    }

    /** Fetches the config and activates it; completes with true when the activated values changed. */
    public Task<Boolean> fetchAndActivate() {
        return Tasks.call(FETCHER, () -> {
            HttpURLConnection conn = (HttpURLConnection) new URL("https://api.backend.example/remoteConfig").openConnection();
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Remote config fetch failed: HTTP " + conn.getResponseCode());
            }
            Map<String, Object> fetched;
            try (InputStream in = conn.getInputStream()) {
                fetched = new ObjectMapper().readValue(in, Map.class);
            }
            Map<String, String> fetchedValues = new HashMap<>();
            for (Map.Entry<String, Object> entry : fetched.entrySet()) {
                fetchedValues.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
            synchronized (this) {
                boolean changed = !fetchedValues.equals(activated);
                activated.clear();
                activated.putAll(fetchedValues);
                return changed;
            }
        });
    }

    /** The activated value of key, else its default, or "" when it has neither. */
    public synchronized String getString(String key) {
        String value = activated.containsKey(key) ? activated.get(key) : values.get(key);
        return value == null ? "" : value;
    }

    /** The value of key as a long, or 0 when it has none or it is not a number. */
    public synchronized long getLong(String key) {
        try {
            return Long.parseLong(getString(key).trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
