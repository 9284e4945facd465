/*
 * Tests the location plugin through the commands scripts send on locationCmd, answered with events
 * such as onLocationPermissionStatus, onLocationError, onLocationResult and
 * onLocationProviderStatus. Robolectric shadows set which permissions are held, whether a
 * rationale should be shown, which providers are on, and the cached and simulated fixes.
 * Permission and settings results go through AppActivity's own callbacks, so the tests also cover
 * how the activity forwards them to the plugin.
 */
package com.cocos.game;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.TimeUnit;

/** The scripts' locationCmd commands, answered through AppActivity as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class LocationPluginTest {

    private static final int GRANTED = PackageManager.PERMISSION_GRANTED;
    private static final int DENIED = PackageManager.PERMISSION_DENIED;

    private ScriptSide script;
    private Application app;
    private ShadowLocationManager locations;

    @Before
    public void setUp() throws Exception {
        script = new ScriptSide();
        app = RuntimeEnvironment.getApplication();
        locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    }

    /**
     * The overall location switch counts as on when either provider is, as on a device.
     */
    private void providers(boolean gps, boolean network) {
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, network);
        locations.setLocationEnabled(gps || network);
    }

    /**
     * A GPS fix at longitude 2.5 with 12 m accuracy, stamped age ms ago. Latitude alone tells
     * apart the fixes a test sends.
     */
    private Location fix(double latitude, long age) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(2.5);
        location.setAccuracy(12f);
        location.setTime(System.currentTimeMillis() - age);
        return location;
    }

    @Test
    public void checkPermissionTellsDeniedNoProviderAndGranted() {
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, true);
        script.send("checkPermission");
        // No permission but a rationale to show reads as denied. StartTest shows that without a
        // rationale the same state reads as not_determined.
        assertEquals("onLocationPermissionStatus denied", script.last());

        // Coarse location alone counts as permission, but with every provider off the answer is
        // not_provider.
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION);
        providers(false, false);
        script.send("checkPermission");
        assertEquals("onLocationPermissionStatus not_provider", script.last());

        providers(true, false);
        // Spaces around a command are ignored.
        script.send(" checkPermission ");
        assertEquals("onLocationPermissionStatus granted", script.last());
    }

    @Test
    public void requestPermissionAsksThenAnswersAndOpensSettingsWhenRefusedForGood() {
        script.send("requestPermission");
        ShadowActivity activity = shadowOf(script.activity);
        ShadowActivity.PermissionsRequest request = activity.getLastRequestedPermission();
        assertEquals(LocationPlugin.REQUEST_CODE_LOCATION, request.requestCode);
        // Fine and coarse location are asked for together, under the plugin's request code.
        assertArrayEquals(new String[]{ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION}, request.requestedPermissions);

        providers(false, true);
        // One grant of the two is enough: with the network provider on, the answer is granted.
        script.activity.onRequestPermissionsResult(1001, request.requestedPermissions, new int[]{DENIED, GRANTED});
        script.idle();
        assertEquals("onLocationPermissionStatus granted", script.last());

        providers(false, false);
        script.activity.onRequestPermissionsResult(1001, request.requestedPermissions, new int[]{GRANTED, DENIED});
        script.idle();
        assertEquals("onLocationPermissionStatus not_provider", script.last());

        // Refused with no rationale to show after a request: refused for good.
        script.activity.onRequestPermissionsResult(1001, request.requestedPermissions, new int[]{DENIED, DENIED});
        script.idle();
        assertEquals("onLocationPermissionStatus denied", script.last());
        Intent settings = activity.getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The data is "package:" followed by the test app's package name.
        assertEquals("package:com.cocos.game", settings.getDataString());
    }

    @Test
    public void getCurrentLocationErrorsWithoutPermissionOrProvider() throws Exception {
        script.send("getCurrentLocation");
        // Without permission, the request fails before any provider is checked.
        assertEquals("PERMISSION_DENIED", script.lastJson("onLocationError").getString("code"));

        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        providers(false, false);
        script.send("getCurrentLocation");
        // Permission alone isn't enough: with both providers off, the code is PROVIDER_DISABLED.
        assertEquals("PROVIDER_DISABLED", script.lastJson("onLocationError").getString("code"));
    }

    @Test
    public void getCurrentLocationSendsCachedThenFreshFixOrTimesOut() throws Exception {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        providers(true, false);
        script.send("getCurrentLocation");
        // No cached or new fix comes, so advancing the clock 3 s lets the request time out. Its
        // limit is therefore at most 3 s.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        assertEquals("TIMEOUT", script.lastJson("onLocationError").getString("code"));

        // A fix cached 10 s ago is answered at once, within send's idle, and marked fromCache.
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(10, 10_000));
        script.send("getCurrentLocation");
        JSONObject cached = script.lastJson("onLocationResult");
        assertEquals(10, cached.getDouble("latitude"), 0);
        assertTrue(cached.getBoolean("fromCache"));

        // The request is still listening after the cached answer, so this fresh fix is sent as a
        // second result with fromCache false.
        locations.simulateLocation(fix(48.5, 0));
        script.idle();
        JSONObject fresh = script.lastJson("onLocationResult");
        assertEquals(48.5, fresh.getDouble("latitude"), 0);
        assertEquals(2.5, fresh.getDouble("longitude"), 0);
        assertEquals(12, fresh.getDouble("accuracy"), 0);
        assertEquals("gps", fresh.getString("provider"));
        assertEquals(false, fresh.getBoolean("fromCache"));
    }

    @Test
    public void requestLocationProviderAnswersOnTheSettingsResult() {
        providers(true, false);
        script.send("requestLocationProvider");
        ShadowActivity activity = shadowOf(script.activity);
        ShadowActivity.IntentForResult settings = activity.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        // The settings screen is opened for a result, and that result comes back through
        // AppActivity.onActivityResult.
        assertEquals(LocationPlugin.REQUEST_CODE_LOCATION_PROVIDER, settings.requestCode);

        activity.receiveResult(settings.intent, Activity.RESULT_OK, null);
        script.idle();
        // A pending request with GPS on answers "1" once the screen returns.
        assertEquals("onLocationProviderStatus 1", script.last());

        // A second check without a new request, and a request left with every provider off.
        script.activity.onActivityResult(LocationPlugin.REQUEST_CODE_LOCATION_PROVIDER, Activity.RESULT_OK, null);
        script.idle();
        // Without a new request, a second result answers with an empty argument, even though GPS
        // is still on.
        assertEquals("onLocationProviderStatus ", script.last());
        providers(false, false);
        script.send("requestLocationProvider");
        // A request that returns with every provider off, here cancelled, also answers with an
        // empty argument.
        activity.receiveResult(activity.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        script.idle();
        assertEquals("onLocationProviderStatus ", script.last());
    }

    @Test
    public void unknownAndNullCommandsAreOnlyLogged() {
        script.send("fly");
        script.send(null);
        assertTrue(script.events.isEmpty());
        // Each unknown or null command leaves one log entry under LocationJSBridge and no event.
        assertEquals(2, ShadowLog.getLogsForTag("LocationJSBridge").size());
    }
}
