package com.welleno.nuiplugin_ble_lock;

import android.app.Application;

/**
 * The host calls onCreate when the app starts; initICINLock hands the kept Application to the lock
 * SDK.
 */
public class BleLockAppProxy {
    /**
     * Static, so null until the host has called onCreate.
     */
    public static Application application;

    public void onCreate(Application application) {
        BleLockAppProxy.application = application;
    }
}
