// Stand-in for the remote profile database (the sync server): keeps what is pushed, per user key, for this run.
package sync;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An in-memory store of profile fields, one map of field to value per user key.
 */
public class RemoteProfileStore {

    private static final RemoteProfileStore instance = new RemoteProfileStore();

    private final Map<String, Map<String, Object>> profiles = new HashMap<>();

    public static RemoteProfileStore getInstance() {
        return instance;
    }

    /**
     * Stores the value under the user's field, replacing any earlier value.
     */
    public synchronized boolean put(String userKey, String field, Object value) {
        Map<String, Object> profile = profiles.get(userKey);
        if (profile == null) {
            profile = new LinkedHashMap<>();
            profiles.put(userKey, profile);
        }
        profile.put(field, value);
        return true;
    }

    /**
     * The stored value of the user's field, or null when none was pushed.
     */
    public synchronized Object get(String userKey, String field) {
        Map<String, Object> profile = profiles.get(userKey);
        return profile == null ? null : profile.get(field);
    }

    /**
     * A copy of all the user's fields; empty when nothing was pushed for that key.
     */
    public synchronized Map<String, Object> get(String userKey) {
        Map<String, Object> profile = profiles.get(userKey);
        if (profile == null) {
            return Collections.emptyMap();
        }
        return Collections.unmodifiableMap(new LinkedHashMap<>(profile));
    }
}
