package com.brivetix.remotecontrol;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;

/** Keeps this device's activation (device id, device token and licence id) in private preferences. */
final class IdentityStore {
    private final SharedPreferences preferences;

    IdentityStore(Context context) {
        preferences = context.getSharedPreferences("identity", Context.MODE_PRIVATE);
    }

    /**
     * Nothing stored leaves the api unactivated. A stored identity without its device id or token
     * can't be used and throws.
     */
    void load(RemoteApi api) throws IOException {
        if (preferences.getAll().isEmpty()) return;
        String id = preferences.getString("deviceId", ""), token = preferences.getString("deviceToken", "");
        if (id.isEmpty() || token.isEmpty()) throw new IOException("The stored device identity is incomplete.");
        api.deviceId = id;
        api.deviceToken = token;
        api.licenseId = preferences.getString("licenseId", "");
    }

    void save(RemoteApi api) {
        preferences.edit().putString("deviceId", api.deviceId).putString("deviceToken", api.deviceToken)
                .putString("licenseId", api.licenseId).apply();
    }

    void clear() {
        preferences.edit().clear().apply();
    }
}
