/*
 * Each test builds one ScriptSide before anything else. Its constructor clears the bridge's
 * listeners, sends everything native code dispatches into events, and launches the activity that
 * the manifest names as launcher. Robolectric's setup runs that activity through create, start and
 * resume, so the app's own start-up code runs. send and idle deliver commands and run the main
 * looper, and last and lastJson read the newest answer.
 */
package com.cocos.game;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.cocos.lib.JsbBridgeWrapper;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the game's scripts in tests: starts the app as its launcher does and keeps what native code
 * sends back over the bridge, as "eventName arg".
 */
class ScriptSide {
    /**
     * Each entry is the event name, a space, then the argument. A null argument is recorded as
     * "null".
     */
    final List<String> events = new ArrayList<>();
    final AppActivity activity;

    ScriptSide() throws ClassNotFoundException {
        JsbBridgeWrapper bridge = JsbBridgeWrapper.getInstance();
        // Listeners from an earlier test's activity would answer twice.
        bridge.removeAllListeners();
        // This replaces the bridge's only receiver, so a ScriptSide from an earlier test stops
        // recording.
        bridge.setScriptReceiver((eventName, arg) -> events.add(eventName + " " + arg));
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The launcher is looked up from the manifest rather than named, so the test starts
        // whatever Android would start.
        Class<?> launcher = Class.forName(launch.getComponent().getClassName());
        // asSubclass throws if the launcher isn't an AppActivity.
        activity = (AppActivity) Robolectric.buildActivity(launcher.asSubclass(AppActivity.class), launch)
                .setup().get();
    }

    /** Sends a command on locationCmd and lets the main thread deliver the answers. */
    void send(String command) {
        JsbBridgeWrapper.getInstance().sendToNative("locationCmd", command);
        idle();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    String last() {
        // Returns null when nothing has been received yet.
        return events.isEmpty() ? null : events.get(events.size() - 1);
    }

    /** The JSON argument of the last event, which must be the named one. */
    JSONObject lastJson(String eventName) throws JSONException {
        String last = last();
        assertTrue(last, last != null && last.startsWith(eventName + " "));
        // The JSON starts right after the event name and its separating space.
        return new JSONObject(last.substring(eventName.length() + 1));
    }
}
