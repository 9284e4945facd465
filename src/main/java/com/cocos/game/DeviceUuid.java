/*
 * Creates a random UUID the first time it is asked for and stores it in private preferences. Every
 * later call, including calls after a restart, returns the same value.
 */
package com.cocos.game;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * One random UUID per install, kept in the app's preferences so it survives restarts.
 */
public final class DeviceUuid {

    private static final String PREFS = "device_uuid";
    private static final String KEY = "uuid";

    private DeviceUuid() {}

    /**
     * Synchronized so that two first calls can't each store a different UUID.
     */
    public static synchronized UUID getUuid() {
        SharedPreferences prefs = App.instance.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String uuid = prefs.getString(KEY, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            // commit writes synchronously, so the value is stored before it is returned.
            prefs.edit().putString(KEY, uuid).commit();
        }
        return UUID.fromString(uuid);
    }
}
