// Stand-in for the Cocos engine's event bridge between the game's scripts and native code. It keeps
// native listeners per event name; the script side is played by sendToNative and by a receiver of
// what native code dispatches (by default it prints each event).
package com.cocos.lib;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JsbBridgeWrapper {
    public interface OnScriptEventListener {
        void onScriptEvent(String arg);
    }

    /** The script side: receives each event that native code dispatches. */
    public interface ScriptReceiver {
        void onEvent(String eventName, String arg);
    }

    private static final JsbBridgeWrapper INSTANCE = new JsbBridgeWrapper();
    private final Map<String, List<OnScriptEventListener>> listeners = new HashMap<>();
    private ScriptReceiver script = (eventName, arg) -> System.out.println("script <- " + eventName + ": " + arg);

    public static JsbBridgeWrapper getInstance() {
        return INSTANCE;
    }

    public synchronized void addScriptEventListener(String eventName, OnScriptEventListener listener) {
        listeners.computeIfAbsent(eventName, k -> new ArrayList<>()).add(listener);
        System.out.println("bridge: native listens to " + eventName);
    }

    public synchronized void removeAllListeners() {
        listeners.clear();
    }

    /**
     * Here the event is handed straight to a Java receiver on the calling thread, whereas the
     * engine's class passes it on to the script runtime.
     */
    public void dispatchEventToScript(String eventName, String arg) {
        script.onEvent(eventName, arg);
    }

    /** Delivered later, on the main thread. */
    public void dispatchEventToScriptAsync(String eventName, String arg) {
        new Handler(Looper.getMainLooper()).post(() -> dispatchEventToScript(eventName, arg));
    }

    /** What a script's send does: each native listener of eventName gets arg. */
    public void sendToNative(String eventName, String arg) {
        List<OnScriptEventListener> targets;
        synchronized (this) {
            targets = new ArrayList<>(listeners.getOrDefault(eventName, new ArrayList<>()));
        }
        for (OnScriptEventListener listener : targets) {
            listener.onScriptEvent(arg);
        }
    }

    public void setScriptReceiver(ScriptReceiver receiver) {
        script = receiver;
    }
}
