// Stand-in for Google Play services' advertising id on the device (Adjust finds it by
// reflection): like the device, it makes a random id once and gives it on every call.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.util.UUID;

public class AdvertisingIdClient {

    private static final Info INFO = new Info(UUID.randomUUID().toString());

    public static Info getAdvertisingIdInfo(Context context) {
        return INFO;
    }

    public static class Info {
        private final String id;

        Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }

        /**
         * Always false here; Play services reports the user's limit-ad-tracking setting.
         */
        public boolean isLimitAdTrackingEnabled() {
            return false;
        }
    }
}
