/*
 * Wraps the static PostHog facade so the app can set up analytics, identify a device or a
 * signed-in user, capture events and alias, flush or reset the identity. Event and user properties
 * arrive as JSON strings and are parsed into maps with the SDK's own Gson. The volatile
 * activeBusinessUserId is the shared state between the threads involved. identifyUser sets it and
 * reset clears it. identifyDeviceAsync checks it on a background thread, so a user identity is
 * never replaced by the device ID. Most public methods catch and log SDK errors; init and both
 * logEvent overloads let exceptions reach the caller.
 */
package com.cocos.game;

import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.posthog.PostHog;
import com.posthog.PostHogConfig;
import com.posthog.android.PostHogAndroid;
import com.posthog.android.PostHogAndroidConfig;
import com.posthog.internal.PostHogGson;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class EventReport {

    public static String TAG = "App";

    /**
     * An ad ID equal to this constant is treated like limited ad tracking, and getDeviceDistinctId
     * falls back to the device UUID when it sees it.
     */
    private static final String ZERO_GAID = "00000000-0000-0000-0000-000000000000";

    /**
     * A non-empty value means a signed-in user owns the PostHog identity. It is volatile so the
     * thread started by identifyDeviceAsync sees writes from identifyUser and reset.
     */
    private static volatile String activeBusinessUserId;

    /**
     * A null or empty ID is ignored, and an SDK failure is only logged.
     */
    public static void alias(String newUserId) {
        try {
            if (newUserId == null || newUserId.length() == 0) {
                return;
            }
            PostHog.Companion.alias(newUserId);
        } catch (Exception e) {
            Log.e(TAG, "alias failed", e);
        }
    }

    /**
     * Null or empty JSON becomes an empty property map. Malformed JSON throws inside the try, so
     * the event is dropped and only the error is logged.
     */
    public static void captureEvent(String eventName, String propertiesJson) {
        try {
            if (eventName == null || eventName.length() == 0) {
                return;
            }
            PostHog.Companion.capture(eventName, null, parseJsonMap(propertiesJson), null, null, null, null);
        } catch (Exception e) {
            Log.e(TAG, "captureEvent failed", e);
        }
    }

    public static void flushPostHog() {
        try {
            PostHog.Companion.flush();
        } catch (Exception e) {
            Log.e(TAG, "flushPostHog failed", e);
        }
    }

    /**
     * Passed as the set-once properties of every identify call made here.
     */
    private static Map<String, Object> getDefaultSetOnceProperties() {
        Map<String, Object> setOnce = new HashMap<>();
        setOnce.put("first_channel", AppActivity.getChannel());
        return setOnce;
    }

    /**
     * Returns a new mutable map on each call, so identifyUser can overlay caller properties with
     * putAll. The gaid entry is whatever AppActivity.advertisingId holds at call time, and
     * getDeviceDistinctId updates it.
     */
    private static Map<String, Object> getDefaultUserProperties() {
        Map<String, Object> properties = new HashMap<>();
        properties.put("channel", AppActivity.getChannel());
        properties.put("gaid", AppActivity.advertisingId);
        properties.put("device_id", DeviceUuid.getUuid().toString());
        return properties;
    }

    /**
     * The ad ID lookup blocks, so it is only called from the background thread in
     * identifyDeviceAsync. The fetched ID is stored in AppActivity.advertisingId even when it is
     * not used. It is returned only when ad tracking is not limited and the ID differs from
     * ZERO_GAID. Otherwise, or if the lookup throws, the device UUID string is returned.
     */
    private static String getDeviceDistinctId() {
        Log.d(TAG, "getGoogleAdId start");
        try {
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(App.instance);
            AppActivity.advertisingId = info.getId();
            if (!info.isLimitAdTrackingEnabled() && !ZERO_GAID.equals(AppActivity.advertisingId)) {
                return AppActivity.advertisingId;
            }
        } catch (Exception e) {
            Log.e(TAG, "getGoogleAdId failed", e);
        }
        Log.d(TAG, "getGoogleAdId fallback device uuid");
        return DeviceUuid.getUuid().toString();
    }

    /**
     * Returns null when the SDK call throws.
     */
    public static String getDistinctId() {
        try {
            return PostHog.Companion.distinctId();
        } catch (Exception e) {
            Log.e(TAG, "getDistinctId failed", e);
            return null;
        }
    }

    private static Gson getPostHogGson() {
        return PostHogGson.INSTANCE.getGson();
    }

    public static void identifyDeviceAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (isBusinessUserActive()) {
                    Log.d(TAG, "identifyDeviceAsync skipped, business user active");
                    return;
                }
                // The ad ID lookup can take a while, so the user check runs again after it and
                // just before identify. An identifyUser call made in the meantime therefore wins over
                // the device ID.
                String distinctId = getDeviceDistinctId();
                if (isBusinessUserActive()) {
                    Log.d(TAG, "identifyDeviceAsync skipped after device id fetch, business user active");
                    return;
                }
                if (distinctId == null || distinctId.length() == 0) {
                    Log.w(TAG, "identifyDeviceAsync skipped, empty device id");
                    return;
                }
                if (isBusinessUserActive()) {
                    Log.d(TAG, "identifyDeviceAsync skipped before identify, business user active");
                    return;
                }
                PostHog.Companion.identify(distinctId, getDefaultUserProperties(), getDefaultSetOnceProperties());
                Log.d(TAG, "posthog identify device id " + distinctId);
            }
        }).start();
    }

    /**
     * Caller JSON overlays the defaults key by key. For example, defaults {channel:a, gaid:g,
     * device_id:d} plus {"channel":"b","vip":"yes"} give channel b, vip yes, gaid g and device_id
     * d. A null or empty ID returns before anything is parsed.
     */
    public static void identifyUser(String userId, String userPropertiesJson, String userPropertiesSetOnceJson) {
        try {
            if (userId == null || userId.length() == 0) {
                return;
            }

            Map<String, Object> userProperties = getDefaultUserProperties();
            userProperties.putAll(parseJsonMap(userPropertiesJson));

            Map<String, Object> userPropertiesSetOnce = getDefaultSetOnceProperties();
            userPropertiesSetOnce.putAll(parseJsonMap(userPropertiesSetOnceJson));

            // Set only after both JSON strings have parsed; a parse exception leaves the user
            // unset and skips identify.
            activeBusinessUserId = userId;

            PostHog.Companion.identify(userId, userProperties, userPropertiesSetOnce);
        } catch (Exception e) {
            Log.e(TAG, "identifyUser failed", e);
        }
    }

    /**
     * The host comes from the posthog.host system property, or the SDK default host when that
     * property is unset.
     */
    public static void init(String apiKey) {
        PostHogAndroid.Companion.setup(App.instance, new PostHogAndroidConfig(apiKey,
                System.getProperty("posthog.host", PostHogConfig.DEFAULT_HOST)));
    }

    /**
     * identifyUser never stores an empty ID, so in practice this is a null check.
     */
    private static boolean isBusinessUserActive() {
        return activeBusinessUserId != null && activeBusinessUserId.length() > 0;
    }

    /**
     * Unlike captureEvent, there are no empty checks and no try/catch here. The string goes
     * straight to Gson, and parse or SDK exceptions reach the caller.
     */
    public static void logEvent(String name, String properties) {
        PostHog.Companion.capture(name, null, getPostHogGson().fromJson(properties, new TypeToken<Map<String, Object>>() {}.getType()), null, null, null, null);
    }

    /**
     * Always returns a new mutable HashMap. It is empty for null or empty input, and also when the
     * JSON is the literal null, because Gson then returns null. Malformed JSON throws to the
     * caller.
     */
    private static Map<String, Object> parseJsonMap(String json) {
        Map<String, Object> result = new HashMap<>();
        if (json == null || json.length() == 0) {
            return result;
        }

        Type mapType = new TypeToken<Map<String, Object>>() {}.getType();
        Map<String, Object> parsed = getPostHogGson().fromJson(json, mapType);
        if (parsed != null) {
            result.putAll(parsed);
        }
        return result;
    }

    public static void reset() {
        try {
            // Cleared before reset, so it stays cleared even if reset throws and a later
            // identifyDeviceAsync can run again.
            activeBusinessUserId = null;
            PostHog.Companion.reset();
        } catch (Exception e) {
            Log.e(TAG, "reset failed", e);
        }
    }

    /**
     * Each JSON argument is parsed directly by Gson, so a null string yields a null map, and
     * groups parse to string-to-string. The timestamp is taken as epoch milliseconds for
     * java.util.Date.
     */
    public static void logEvent(String name, String distinctId, String properties, String userProperties, String userPropertiesSetOnce, String groups, long timestamp) {
        Gson gson = PostHogGson.INSTANCE.getGson();
        
        Type mapType = new TypeToken<Map<String, Object>>() {}.getType();
        Type groupType = new TypeToken<Map<String, String>>() {}.getType();

        PostHog.Companion.capture(
                name,
                distinctId,
                gson.fromJson(properties, mapType),
                gson.fromJson(userProperties, mapType),
                gson.fromJson(userPropertiesSetOnce, mapType),
                gson.fromJson(groups, groupType),
                new Date(timestamp)
        );
    }
}
