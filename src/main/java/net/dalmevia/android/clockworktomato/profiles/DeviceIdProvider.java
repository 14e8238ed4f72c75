package net.dalmevia.android.clockworktomato.profiles;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Random;

public final class DeviceIdProvider {
    private static long deviceId = -1;

    /**
     * Synchronized so that concurrent first calls load or generate a single id. -1 means "not
     * loaded", both in memory and in the preferences.
     */
    synchronized public static long getDeviceId(Context ctx) {
        if (deviceId == -1) {
            // load deviceId from preferences and regenerate if needed
            SharedPreferences sp = ctx.getSharedPreferences("deviceID",
                    Context.MODE_PRIVATE);
            deviceId = sp.getLong("id", -1);
            if (deviceId == -1) {
                // Accepted values are positive, so a stored id never equals -1. About half of all
                // longs pass, so few draws are needed.
                Random rand = new Random();
                // draw until the value is at least 0xFFFFFFFF
                do {
                    deviceId = rand.nextLong();
                } while (deviceId < 0xFFFFFFFFL);
                // store the generated value
                sp.edit().putLong("id", deviceId).apply();

            }
        }
        return deviceId;
    }

}
