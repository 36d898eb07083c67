// Stand-in for Firebase Remote Config: no config server is reachable, so every value is its default.
package com.google.firebase.remoteconfig;

/**
 * Remote values of the app. None is ever fetched, so each key reads as the default.
 */
public final class FirebaseRemoteConfig {

    private static final FirebaseRemoteConfig instance = new FirebaseRemoteConfig();

    private FirebaseRemoteConfig() {
    }

    public static FirebaseRemoteConfig getInstance() {
        return instance;
    }

    /**
     * The default boolean value: false.
     */
    public boolean getBoolean(String key) {
        return false;
    }
}
