/*
 * Stand-in for Firebase Remote Config: no server is fetched; the values are the defaults given
 * with setDefaultsAsync.
 */
package com.google.firebase.remoteconfig;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig instance = new FirebaseRemoteConfig();

    private volatile Map<String, Object> values = new HashMap<>();

    public static FirebaseRemoteConfig getInstance() {
        return instance;
    }

    public void setDefaultsAsync(Map<String, Object> defaults) {
        values = new HashMap<>(defaults);
    }

    /** the value as a long; 0 when absent */
    public long getLong(String key) {
        Object value = values.get(key);
        if (value == null) return 0;
        if (value instanceof Number) return ((Number) value).longValue();
        return Long.parseLong(value.toString().trim());
    }
}
