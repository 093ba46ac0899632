/*
 * Wraps the Firebase Remote Config singleton. fetchAll fetches and activates in one step and
 * reports only success or failure. getString reads whatever is active, so a read made before the
 * fetch ends gets the defaults or the values activated earlier.
 */
package com.priletec.firebase;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

/**
 * Firebase remote config: fetches and activates the values, then reads them by key.
 */
public class RemoteConfig {

    private static RemoteConfig instance;

    public static RemoteConfig instance() {
        if (instance == null) {
            instance = new RemoteConfig();
        }
        return instance;
    }

    /**
     * The listener is called once the fetch ends, with whether it succeeded.
     */
    public void fetchAll(OnFetchListener listener) {
        FirebaseRemoteConfig.getInstance().fetchAndActivate()
                .addOnCompleteListener(task -> listener.onFetched(task.isSuccessful()));
    }

    public String getString(String key) {
        // A key with no value and no default gives an empty string, not null.
        return FirebaseRemoteConfig.getInstance().getString(key);
    }

    public interface OnFetchListener {
        void onFetched(boolean isSuccess);
    }
}
