/*
 * Reads the platform's ANDROID_ID secure setting through the given context's content resolver.
 */
package com.torretor.circuitbit;

import android.content.Context;
import android.provider.Settings;

public class DeviceUtils {
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
