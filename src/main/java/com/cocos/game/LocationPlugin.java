/*
 * Bridges string commands from the JS layer on the locationCmd channel to Android permission,
 * settings and location APIs, and answers only through asynchronous JS events:
 * onLocationPermissionStatus, onLocationProviderStatus, onLocationResult and onLocationError. init
 * must run before any command, because every path uses the activity, LocationManager and
 * main-thread Handler it stores. A location request uses the Play services fused client when
 * available and otherwise registers a one-shot LocationManager listener. Either way the request is
 * bounded by a 3 s main-thread timeout tracked in timeoutRunnable. onRequestPermissionsResult and
 * onRequestCheckProviderAvailable are the entry points for the host activity's callbacks.
 */
package com.cocos.game;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;

import com.cocos.game.utils.ExternalAppManager;
import com.cocos.lib.GlobalObject;
import com.cocos.lib.JsbBridgeWrapper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.tasks.CancellationTokenSource;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 地理位置插件
 * 负责定位权限管理、GPS状态查询、位置获取功能
 */
public class LocationPlugin {
    // 日志标签
    private static final String TAG = "LocationPlugin";
    // JS 桥接 channel
    private static final String CHANNEL = "locationCmd";
    // 单次定位超时（毫秒）
    private static final long TIMEOUT_MS = 3000;
    // LocationManager 最短时间间隔（ms）
    private static final long MIN_TIME_MS = 1000;
    // LocationManager 最小距离（m）
    private static final float MIN_DISTANCE_M = 1f;

    /**
     * Created lazily on the first getInstance call. The JS listener always goes through
     * getInstance instead of capturing an instance.
     */
    private static LocationPlugin sInstance;
    // 当前宿主
    private Activity mActivity;
    // 原生定位管理器（非 GMS 降级路径使用）
    private LocationManager mLocationManager;
    // 主线程 Handler（用于超时回调）
    private Handler mMainHandler;
    // 未使用，超时任务保存在 timeoutRunnable
    private Runnable mTimeoutRunnable;
    // requestLocationUpdates 单次监听器（原生路径）
    private LocationListener mSingleListener;

    private LocationPlugin() {}

    /**
     * 获取单例实例。
     */
    public static LocationPlugin getInstance() {
        if (sInstance == null) {
            sInstance = new LocationPlugin();
        }
        return sInstance;
    }

    /**
     * 初始化插件并注册 JS 事件监听。
     * @param activity 当前 Activity
     */
    public void init(Activity activity) {
        // This activity is used for permission checks and the permission dialog. requestProvider
        // instead starts the settings screen from GlobalObject.getActivity().
        mActivity = activity;
        mLocationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // The handler runs on the main looper, so timeouts run on the same thread as the native
        // listener callbacks, which are also registered on the main looper.
        mMainHandler = new Handler(Looper.getMainLooper());
        Log.i(TAG, "LocationPlugin initialized");
        register();
    }

    /**
     * 注册 JS 层事件监听。
     */
    void register() {
        // Commands are plain strings. Trimming lets " checkPermission " match, and a null arg
        // becomes "" and reaches the unknown-command branch.
        JsbBridgeWrapper.getInstance().addScriptEventListener(CHANNEL, (arg) -> {
            String cmd = arg == null ? "" : arg.trim();
            switch (cmd) {
                case "getCurrentLocation":
                    getInstance().getCurrentLocation();
                    break;
                case "checkPermission":
                    getInstance().checkPermission();
                    break;
                case "requestPermission":
                    getInstance().requestPermission();
                    break;
                case "requestLocationProvider":
                    getInstance().requestProvider();
                    break;
                default:
                    Log.w("LocationJSBridge", "Unknown command: " + arg);
            }
        });
    }

    // ════════════════════════════════════════════════════════════
    //  公开方法
    // ════════════════════════════════════════════════════════════

    private boolean mHasRequestedLocationPermission = false;
    /**
     * 检查定位权限状态。通过 JS 事件 "onLocationPermissionStatus" 返回结果字符串：
     * granted / denied / not_determined / not_provider。
     */
    public void checkPermission() {
        // Either permission is enough: with only coarse granted, the result can still be granted.
        boolean fineGranted = ContextCompat.checkSelfPermission(
                mActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean coarseGranted = ContextCompat.checkSelfPermission(
                mActivity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        String status;
        if (!fineGranted && !coarseGranted) {
            // 需要展示申请理由说明曾被拒绝，否则视为尚未决定
            boolean shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(
                    mActivity, Manifest.permission.ACCESS_FINE_LOCATION);
            status = shouldShow ? "denied" : "not_determined";
        } else if (!isLocationEnabled()) {
            // Permission is held but system location is off, so this is reported as not_provider
            // rather than granted.
            status = "not_provider";
        } else {
            status = "granted";
        }
        Log.i(TAG, "checkPermission -> " + status);
        JsbBridgeWrapper.getInstance().dispatchEventToScriptAsync("onLocationPermissionStatus", status);
    }

    /**
     * 申请定位权限。结果通过 onLocationPermissionStatus 返回。
     */
    public void requestPermission() {
        boolean fineGranted = ContextCompat.checkSelfPermission(
                mActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean coarseGranted = ContextCompat.checkSelfPermission(
                mActivity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        // When permission is already held, the answer goes out at once with the same
        // granted/not_provider rule as checkPermission, and no dialog is shown.
        if (fineGranted || coarseGranted) {
            String status = !isLocationEnabled() ? "not_provider" : "granted";
            JsbBridgeWrapper.getInstance().dispatchEventToScriptAsync("onLocationPermissionStatus", status);
            return;
        }

        // Records that the dialog was requested at least once; isPermanentlyDenied needs this
        // before it can report a permanent denial.
        mHasRequestedLocationPermission = true;
        // The answer arrives later in onRequestPermissionsResult with REQUEST_CODE_LOCATION;
        // nothing is sent to JS from here.
        ActivityCompat.requestPermissions(
                mActivity,
                new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                },
                REQUEST_CODE_LOCATION
        );
    }

    // ════════════════════════════════════════════════════════════
    //  定位实现
    // ════════════════════════════════════════════════════════════
    // 当前超时任务，用于在定位成功后取消
    private Runnable timeoutRunnable;

    /**
     * 获取单次位置。具体流程：
     * 1. 检查权限 → 2. GMS 可用则用 FusedLocationClient → 3. 否则降级原生 API。
     */
    public void getCurrentLocation() {
        // Whether system location is on is not checked here. On the native path it shows up later
        // as PROVIDER_DISABLED.
        boolean hasPermission =
                ContextCompat.checkSelfPermission(
                        mActivity, Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED ||
                        ContextCompat.checkSelfPermission(
                                mActivity, Manifest.permission.ACCESS_COARSE_LOCATION
                        ) == PackageManager.PERMISSION_GRANTED;

        if (!hasPermission) {
            notifyError("PERMISSION_DENIED", "Location permission not granted");
            return;
        }

        // Any Play services state other than available, such as missing or needing an update,
        // selects the LocationManager path.
        if (isGmsAvailable()) {
            fetchWithFused();
        } else {
            fetchWithNative();
        }
    }

    /**
     * 请求用户启用定位 Provider（跳转系统设置）。
     * 打开失败时发送 "onLocationProviderStatus" 事件，传 ""。
     */
    private boolean isRequestLocationProvider = false;
    /**
     * The flag is set only after startActivityForResult returns, so a failed launch sends "" at
     * once and leaves the flag false. onRequestCheckProviderAvailable is the matching check.
     */
    public void requestProvider() {
        try {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            GlobalObject.getActivity().startActivityForResult(intent, REQUEST_CODE_LOCATION_PROVIDER);
            isRequestLocationProvider = true;
        } catch (Exception e) {
            JsbBridgeWrapper.getInstance().dispatchEventToScriptAsync("onLocationProviderStatus", "");
        }
    }

    /**
     * 检测 Provider 状态并通过 "onLocationProviderStatus" 回调 JS，
     * 已开启且此前发起过请求时传 "1"，否则传 ""。
     */
    public void onRequestCheckProviderAvailable(){
        // Sends "1" only when GPS or network is enabled and a settings request was made. For
        // example, with location on but no earlier requestProvider, the result is "". The flag is
        // cleared on every call, so a second check without a new request also gives "".
        if(mLocationManager != null && (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) && isRequestLocationProvider){
            String status = "1";//开启了定位
            JsbBridgeWrapper.getInstance().dispatchEventToScriptAsync("onLocationProviderStatus", status);
        }else{
            String status = "";//没有开启定位
            JsbBridgeWrapper.getInstance().dispatchEventToScriptAsync("onLocationProviderStatus", status);
        }
        isRequestLocationProvider = false;
    }

    // ════════════════════════════════════════════════════════════
    //  内部实现
    // ════════════════════════════════════════════════════════════

    // ── Google Fused Location（首选，依赖 GMS）──────────────────

    private void fetchWithFused() {
        FusedLocationProviderClient client =
                LocationServices.getFusedLocationProviderClient(mActivity);
        // The token lets the timeout cancel the pending fused request.
        CancellationTokenSource cts = new CancellationTokenSource();

        // Task listeners added without an executor run on the main thread, the same thread as the
        // timeout. So the timeout either fires first or is removed by cancelTimeout before it can.
        client.getCurrentLocation(Priority.PRIORITY_BALANCED_POWER_ACCURACY, cts.getToken())
                .addOnSuccessListener(location -> {
                    // Cancelling first keeps the timeout from also sending TIMEOUT after a result.
                    // The getLastLocation fallback below therefore runs with no timeout of its
                    // own.
                    cancelTimeout();
                    if (location != null) {
                        // 主路径：精确位置，fromCache=false
                        notifyLocation(location, false);
                    } else {
                        // 降级：getCurrentLocation 返回空时用 getLastLocation 兜底，fromCache=true
                        client.getLastLocation()
                                .addOnSuccessListener(last -> {
                                    // No cached fix either: tell JS instead of sending nothing.
                                    if (last != null) notifyLocation(last, true);
                                    else notifyError("UNKNOWN", "No location available");
                                })
                                .addOnFailureListener(e -> notifyError("UNKNOWN",  e.getMessage()));
                    }
                })
                .addOnFailureListener(e -> {
                    // e.getMessage() may be null; notifyError then sends "Unknown error".
                    cancelTimeout();
                    notifyError("UNKNOWN",  e.getMessage());
                });

        // 超时：使用 startTimeout 统一管理。A cancelled task calls neither listener, so the timeout
        // sends the error itself.
        startTimeout(() -> {
            cts.cancel();
            // With TIMEOUT_MS = 3000, the message reads "Location request timed out after 3000ms".
            notifyError("TIMEOUT",  "Location request timed out after " + TIMEOUT_MS + "ms");
        });
    }

    // ── 原生 API（无 GMS 时降级）──

    private void fetchWithNative() {
        // 30 秒内的系统缓存位置先立刻返回
        Location cached = getBestCachedLocation();
        // A cached fix less than 30 s old by wall clock is sent at once with fromCache=true. The
        // live request below still runs, so JS can get two onLocationResult events. For example, a
        // fix taken 12 s ago is sent now, and a fresh fix follows.
        if (cached != null && System.currentTimeMillis() - cached.getTime() < 30_000) {
            notifyLocation(cached, true);
        }

        // A request still waiting is replaced: its timeout and listener go first.
        cancelTimeout();
        if (mSingleListener != null) mLocationManager.removeUpdates(mSingleListener);

        // 向选出的 Provider 注册单次监听
        mSingleListener = new LocationListener() {
            // Runs on the main looper. It removes itself after the first fix, so the 1 s / 1 m
            // update registration acts as a single request.
            @Override public void onLocationChanged(@NonNull Location l) {
                cancelTimeout();
                mLocationManager.removeUpdates(this);
                // 主路径精确位置：fromCache=false
                notifyLocation(l, false);
            }
            @Override public void onStatusChanged(String p, int s, Bundle e) {}
            // Only logged; the timeout still decides the outcome when a provider is switched off
            // mid-request.
            @Override public void onProviderDisabled(String p) {
                Log.w(TAG, "Provider disabled: " + p);
            }
        };

        // The provider is picked after the listener is built. If none is found, the listener stays
        // assigned but is never registered, and no timeout starts.
        String provider = pickProvider();
        if (provider == null) {
            notifyError("PROVIDER_DISABLED",  "No location provider available");
            return;
        }

        // requestLocationUpdates can throw, for example SecurityException if permission was
        // revoked. Any failure ends the request with UNKNOWN, and no timeout is started.
        try {
            mLocationManager.requestLocationUpdates(
                    provider, MIN_TIME_MS, MIN_DISTANCE_M, mSingleListener, Looper.getMainLooper());
            Log.i(TAG, "Requesting location via: " + provider);
        } catch (Exception e) {
            Log.e(TAG, "requestLocationUpdates failed", e);
            notifyError("UNKNOWN",  e.getMessage());
            return;
        }

        // 3s 超时兜底：如果无精确位置，退回缓存
        startTimeout(() -> {
            // Runs on the main thread. It stops updates, then falls back to the most accurate
            // cached fix of any age, with no 30 s limit here.
            mLocationManager.removeUpdates(mSingleListener);
            Location best = getBestCachedLocation();
            if (best != null) {
                // 降级兜底：fromCache=true
                notifyLocation(best, true);
            } else {
                notifyError("TIMEOUT",  "Location request timed out after " + TIMEOUT_MS + "ms");
            }
        });
    }

    /**
     * 挑选当前可用的最优 Provider。
     */
    private String pickProvider() {
        // Checks GPS, then network, then fused. Fused is used only on API 31 and above, where
        // LocationManager exposes it.
        if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) return LocationManager.GPS_PROVIDER;
        if (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) return LocationManager.NETWORK_PROVIDER;
        if (mLocationManager.isProviderEnabled("fused") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) return "fused";
        return null;
    }

    /**
     * 从 GPS / Network / Passive Provider 缓存中取精度最高的位置。
     */
    private Location getBestCachedLocation() {
        // The passive provider is only read from cache here; pickProvider never requests it.
        String[] providers = {
                LocationManager.GPS_PROVIDER,
                LocationManager.NETWORK_PROVIDER,
                LocationManager.PASSIVE_PROVIDER
        };
        Location best = null;
        for (String p : providers) {
            try {
                // Permission is rechecked for each provider, so without either permission every
                // step is skipped and null is returned. An exception from one provider does not
                // stop the others.
                if (ContextCompat.checkSelfPermission(
                        mActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(
                            mActivity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    Location loc = mLocationManager.getLastKnownLocation(p);
                    // The smaller accuracy radius wins; for example, GPS at 12 m beats network at
                    // 40 m. Ties keep the earlier provider, and fix age is ignored.
                    if (loc != null && (best == null || loc.getAccuracy() < best.getAccuracy()))
                        best = loc;
                }
            } catch (Exception ignored) {}
        }
        return best;
    }

    // ── 超时管理 ─────────────────────────────────────────────────

    private void startTimeout(Runnable task) {
        // Only one task is tracked: a new start overwrites the reference, so cancelTimeout can
        // remove only the newest task.
        timeoutRunnable = task;
        mMainHandler.postDelayed(timeoutRunnable, TIMEOUT_MS);
    }

    /**
     * Does nothing when no timeout is pending.
     */
    private void cancelTimeout() {
        if (timeoutRunnable != null) {
            mMainHandler.removeCallbacks(timeoutRunnable);
            timeoutRunnable = null;
        }
    }

    // ── 状态辅助方法 ─────────────────────────────────────────────

    /**
     * 判断系统定位是否启用。
     */
    private boolean isLocationEnabled() {
        // Checks the overall system location setting, whereas onRequestCheckProviderAvailable
        // checks only the GPS and network providers.
        return LocationManagerCompat.isLocationEnabled(mLocationManager);
    }

    /**
     * 判断权限是否被永久拒绝（不再弹出系统对话框）。
     */
    private boolean isPermanentlyDenied() {
        // 仅在已经申请过权限之后，如果仍然不弹窗，说明被永久拒绝
        if (!mHasRequestedLocationPermission) {
            // Before any request, shouldShowRequestPermissionRationale is also false for a
            // permission never asked for, so returning false here keeps "never asked" from
            // counting as permanently denied.
            return false;
        }

        // True when either permission is still not granted and the shouldShowRequestPermissionRationale check for it is false.
        boolean fineDenied = ContextCompat.checkSelfPermission(
                mActivity, Manifest.permission.ACCESS_FINE_LOCATION
        ) != PackageManager.PERMISSION_GRANTED
                && !ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.ACCESS_FINE_LOCATION);

        boolean coarseDenied = ContextCompat.checkSelfPermission(
                mActivity, Manifest.permission.ACCESS_COARSE_LOCATION
        ) != PackageManager.PERMISSION_GRANTED
                && !ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION);

        // It is enough for either permission to count as permanently denied.
        return fineDenied || coarseDenied;
    }

    /**
     * 检测设备是否有可用的 GMS 套件。
     */
    private boolean isGmsAvailable() {
        return GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(mActivity)
                == ConnectionResult.SUCCESS;
    }

    // ── JS 回调通知 ──────────────────────────────────────────────

    /**
     * 发送定位结果到 JS 层，通过 "onLocationResult" 事件。
     */
    private void notifyLocation(Location location,boolean fromCache) {
        // Values are copied from the Location as they are: timestamp is UTC epoch milliseconds,
        // accuracy is in metres and speed is in m/s.
        try {
            JSONObject json = new JSONObject();
            json.put("latitude",  location.getLatitude());
            json.put("longitude", location.getLongitude());
            json.put("accuracy",  location.getAccuracy());
            json.put("altitude",  location.getAltitude());
            json.put("speed",     location.getSpeed());
            json.put("timestamp", location.getTime());
            json.put("provider",  location.getProvider());
            json.put("fromCache", fromCache);//true = 来自缓存的旧数据

            String jsonStr = json.toString();
            Log.i(TAG, "notifyLocation: " + json);
            JsbBridgeWrapper.getInstance().dispatchEventToScriptAsync("onLocationResult", jsonStr);
        } catch (Exception e) {
            // A JSON failure is only logged, so JS receives no event for this fix.
            Log.e(TAG, "notifyLocation JSON error", e);
        }
    }

    /**
     * 发送错误信息到 JS 层，通过 "onLocationError" 事件。
     * 错误码：PERMISSION_DENIED / PROVIDER_DISABLED / TIMEOUT / UNKNOWN
     */
    private void notifyError(String errorCode, final String errorMsg) {
        // A null message, as Throwable.getMessage can return, becomes "Unknown error" in the
        // payload, while the log shows the raw null.
        String safeMsg = errorMsg != null ? errorMsg : "Unknown error";
        Log.w(TAG, "notifyError: " + errorCode + " - " + errorMsg);
        // If building the JSON fails, an empty string is still dispatched, so JS always gets
        // onLocationError.
        String jsonStr = "";
        try {
            JSONObject json = new JSONObject();
            json.put("code", errorCode);
            json.put("msg", safeMsg);
            jsonStr = json.toString();
        } catch (JSONException e) {
        }
        JsbBridgeWrapper.getInstance().dispatchEventToScriptAsync("onLocationError", jsonStr);
    }

    // ════════════════════════════════════════════════════════════
    //  权限回调
    // ════════════════════════════════════════════════════════════

    public static final int REQUEST_CODE_LOCATION = 1001;
    /**
     * Passed to startActivityForResult in requestProvider.
     */
    public static final int REQUEST_CODE_LOCATION_PROVIDER = 1002;

    /**
     * 处理权限申请结果。
     * - 授权成功：发送 "onLocationPermissionStatus" = "granted" 或 "not_provider"（定位未开启时）
     * - 拒绝：发送 "onLocationPermissionStatus" = "denied"
     * - 被永久拒绝时打开应用权限设置页。
     */
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Other request codes are ignored, so every permission result can be forwarded here.
        if (requestCode == REQUEST_CODE_LOCATION) {
            // Entries follow the fine-then-coarse order used in requestPermissions. For example,
            // fine denied with coarse granted gives granted.
            boolean granted = grantResults.length > 0
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED
                    || grantResults[1] == PackageManager.PERMISSION_GRANTED);
            String status = granted
                    ? (isLocationEnabled() ? "granted" : "not_provider")
                    : "denied";
            Log.i(TAG, "onRequestPermissionsResult -> " + status);
            // The status goes to JS before any redirect to the settings page.
            JsbBridgeWrapper.getInstance().dispatchEventToScriptAsync("onLocationPermissionStatus", status);

            // The app permission page opens only after a denial where no rationale would be shown
            // and a request had been made.
            if (!granted && isPermanentlyDenied()) {
                Log.i(TAG, "onRequestPermissionsResult -> permanently denied, open settings");
                ExternalAppManager.openAppPermissionCenter();
            }
        }
    }
}
