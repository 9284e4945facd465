/*
 * Wraps Android's DownloadManager to fetch an APK into the app's external Downloads folder and
 * reports each step to script code as JSON events through JsbBridgeWrapper. enqueueDownload or
 * attachDownload stores one tracked id in static state, registers a completion broadcast receiver
 * once, and starts a main-thread poll that posts progress and pause events. The receiver stops the
 * poll for the tracked id, re-queries the record, and dispatches either success with a file path
 * or an error carrying the system reason. Because startPolling cancels any earlier poll and there
 * is one tracked id, at most one download is polled at a time; removeDownload and
 * unregisterReceiver tear parts of this state down.
 */
package com.cocos.game.utils;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.cocos.lib.GlobalObject;
import com.cocos.lib.JsbBridgeWrapper;

import java.io.File;

import org.json.JSONObject;

public class ApkDownloadManager {
    private static final String TAG = "ApkDownloadManager";

    /**
     * Milliseconds between polls while a download is pending or running; paused downloads are
     * polled at twice this, 1600 ms.
     */
    private static final long PROGRESS_POLL_INTERVAL = 800;

    /**
     * Event names the script side listens for; every payload is a JSON string that includes the
     * download "id".
     */
    private static final String EVENT_SUCCESS  = "onApkDownloadSuccess";
    private static final String EVENT_PROGRESS = "onApkDownloadProgress";
    private static final String EVENT_ERROR    = "onApkDownloadError";
    private static final String EVENT_PAUSED    = "onApkDownloadPaused";

    /**
     * Id being polled, or -1 for none; set by enqueueDownload and attachDownload, reset to -1 only
     * by removeDownload, and compared against finished ids in the receiver.
     */
    private static long sActiveDownloadId = -1L;
    /**
     * Guards ensureReceiverRegistered so the receiver is registered once until unregisterReceiver
     * clears the flag.
     */
    private static boolean sReceiverRegistered = false;
    private static BroadcastReceiver sCompleteReceiver;

    /**
     * Created lazily by mainHandler; stopPolling checks it for null because no handler exists
     * before the first poll.
     */
    private static Handler sMainHandler;
    private static Runnable sPollRunnable;

    /**
     * Snapshot of one DownloadManager row built by queryStatus; missing columns fall back to
     * status -1, reason 0, bytes 0, total -1 and a null uri.
     */
    private static class DownloadStatus {
        int status;
        int reason;
        long bytesSoFar;
        long totalSize;
        String localUri;
    }


    /**
     * Starts tracking an id DownloadManager already knows, without enqueueing; an id of 0 or less
     * or a missing context is ignored with no error event.
     */
    public static void attachDownload(long downloadId) {
        if (downloadId <= 0) return;
        Context ctx = getContext();
        if (ctx == null) return;
        // The receiver is registered before polling starts so a completion broadcast for this id
        // is handled.
        ensureReceiverRegistered(ctx);
        sActiveDownloadId = downloadId;
        startPolling(ctx);
    }

    public static boolean deleteApkFile(String apkPath) {
        return deleteFileIfExists(apkPath);
    }

    /**
     * True only when the file existed and was deleted; an empty path, a missing file or any thrown
     * error yields false.
     */
    private static boolean deleteFileIfExists(String fullPath) {
        if (TextUtils.isEmpty(fullPath)) return false;
        try {
            File f = new File(fullPath);
            if (!f.exists()) return false;
            boolean ok = f.delete();
            if (!ok) Log.w(TAG, "delete file failed: " + fullPath);
            return ok;
        } catch (Throwable t) {
            Log.w(TAG, "deleteFile error", t);
            return false;
        }
    }

    /**
     * Codes are either negative values chosen in this class or a positive DownloadManager reason
     * from a failed download; JSON or bridge exceptions are swallowed so callers never see them.
     */
    private static void dispatchError(long downloadId, int code, String message) {
        try {
            Log.e(TAG, String.format("dispatchError  %d  %s",code,message));
            JSONObject obj = new JSONObject();
            obj.put("id", downloadId);
            obj.put("code", code);
            obj.put("message", message == null ? "" : message);
            JsbBridgeWrapper.getInstance().dispatchEventToScript(EVENT_ERROR, obj.toString());
        } catch (Exception ignored) {}
    }

    private static void dispatchPaused(long downloadId, int reason) {
        try {
            Log.e(TAG, String.format("dispatchPaused reason : %d ",reason));
            JSONObject obj = new JSONObject();
            obj.put("id", downloadId);
            obj.put("reason", reason);
            JsbBridgeWrapper.getInstance().dispatchEventToScript(EVENT_PAUSED, obj.toString());
        } catch (Exception ignored) {}
    }

    /**
     * total can be -1 when the size is unknown, so receivers of this event must handle it.
     */
    private static void dispatchProgress(long downloadId, long downloaded, long total) {
        try {
            Log.d(TAG, String.format("dispatchProgress: total:%d  ,  progress:%d " ,total, downloaded));
            JSONObject obj = new JSONObject();
            obj.put("id", downloadId);
            obj.put("downloaded", downloaded);
            obj.put("total", total);
            JsbBridgeWrapper.getInstance().dispatchEventToScript(EVENT_PROGRESS, obj.toString());
        } catch (Exception ignored) {}
    }

    /**
     * filePath is empty when the record's local URI was absent or not a file: URI.
     */
    private static void dispatchSuccess(long downloadId, String filePath) {
        try {
            Log.d(TAG, "dispatchSuccess: ");
            JSONObject obj = new JSONObject();
            obj.put("id", downloadId);
            obj.put("filePath", filePath == null ? "" : filePath);
            JsbBridgeWrapper.getInstance().dispatchEventToScript(EVENT_SUCCESS, obj.toString());
        } catch (Exception ignored) {}
    }

    /**
     * Returns the DownloadManager id, or -1 after dispatching an error: -100 no context, -101 bad
     * url, -104 empty name, -102 no service, -103 enqueue threw, -199 anything else.
     */
    public static long enqueueDownload(String url, String fileName) {
        long id = -1L;
        try {
            Context ctx = getContext();
            if (ctx == null) {
                dispatchError(id, -100, "context is null");
                return id;
            }

            if (TextUtils.isEmpty(url) || !(url.startsWith("http://") || url.startsWith("https://"))) {
                dispatchError(id, -101, "illegal url: " + url);
                return id;
            }
            if (TextUtils.isEmpty(fileName)) {
                dispatchError(id, -104, "empty fileName");
                return id;
            }

            // Registered before enqueueing so a very fast completion broadcast is not missed.
            ensureReceiverRegistered(ctx);

            DownloadManager dm = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
            if (dm == null) {
                dispatchError(id, -102, "DownloadManager service unavailable");
                return id;
            }

            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
            // The file lands in the same folder getDownloadDir returns, under fileName exactly as
            // passed.
            req.setDestinationInExternalFilesDir(ctx, Environment.DIRECTORY_DOWNLOADS, fileName);
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            req.setAllowedOverRoaming(true);
            req.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
            req.setMimeType("application/vnd.android.package-archive");
            req.setTitle(fileName);

            try {
                // id stays -1 if enqueue throws, so the -103 error event carries -1.
                id = dm.enqueue(req);
            } catch (Exception e) {
                Log.e(TAG, "enqueue failed", e);
                dispatchError(id, -103, "enqueue failed: " + e.getMessage());
                return id;
            }

            // Overwrites any earlier tracked id; that earlier download keeps running and its
            // completion broadcast is still handled, but it is no longer polled.
            sActiveDownloadId = id;
            Log.i(TAG, "enqueue download id=" + id + " fileName=" + fileName);
            startPolling(ctx);
            return id;
        } catch (Throwable t) {
            Log.e(TAG, "enqueueDownload error", t);
            dispatchError(-1L, -199, "enqueueDownload exception: " + t.getMessage());
            return -1L;
        }
    }

    private static void ensureReceiverRegistered(Context ctx) {
        if (sReceiverRegistered) return;
        // Handles completion of any download id, not just the tracked one; DownloadManager also
        // sends this broadcast for failed downloads, hence the status check below.
        sCompleteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null) return;
                long finishedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
                if (finishedId <= 0) return;
                // Only the poll stops; sActiveDownloadId keeps its value.
                if (finishedId == sActiveDownloadId) {
                    stopPolling();
                }
                // A null result, for example after the record was removed, becomes error -110.
                DownloadStatus status = queryStatus(context, finishedId);
                if (status == null) {
                    dispatchError(finishedId, -110, "download record missing");
                    return;
                }
                if (status.status != DownloadManager.STATUS_SUCCESSFUL) {
                    // The reason becomes the error code; for HTTP failures DownloadManager reports
                    // the HTTP status, so a 404 response gives code 404.
                    dispatchError(finishedId, status.reason, "download failed, reason=" + status.reason);
                    return;
                }
                String path = "";
                if (!TextUtils.isEmpty(status.localUri)) {
                    try {
                        Uri uri = Uri.parse(status.localUri);
                        String scheme = uri.getScheme();
                        // Other schemes such as content: leave path empty, and success is still
                        // dispatched.
                        if ("file".equalsIgnoreCase(scheme)) {
                            path = uri.getPath();
                        }
                    } catch (Exception ignored) {}
                }
                dispatchSuccess(finishedId, path);
            }
        };
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // Exported because the completion broadcast comes from the system download service,
        // outside this app.
        ContextCompat.registerReceiver(ctx, sCompleteReceiver, filter, ContextCompat.RECEIVER_EXPORTED);
        sReceiverRegistered = true;
    }

    private static Context getContext() {
        return GlobalObject.getContext();
    }

    /**
     * Returns "" when there is no context, external storage is unavailable (getExternalFilesDir
     * returns null), or an error is thrown.
     */
    public static String getDownloadDir() {
        try {
            Context ctx = getContext();
            if (ctx == null) return "";
            File dir = ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            return dir == null ? "" : dir.getAbsolutePath();
        } catch (Throwable t) {
            Log.w(TAG, "getDownloadDir error", t);
            return "";
        }
    }

    /**
     * One shared handler, so stopPolling removes callbacks from the same handler that posted them.
     */
    private static Handler mainHandler() {
        if (sMainHandler == null) {
            sMainHandler = new Handler(Looper.getMainLooper());
        }
        return sMainHandler;
    }

    /**
     * The -1 status queryStatus uses for a missing column maps to "none".
     */
    private static String mapState(int status) {
        switch (status) {
            case DownloadManager.STATUS_PENDING:
                return "pending";
            case DownloadManager.STATUS_RUNNING:
                return "downloading";
            case DownloadManager.STATUS_PAUSED:
                return "paused";
            case DownloadManager.STATUS_SUCCESSFUL:
                return "success";
            case DownloadManager.STATUS_FAILED:
                return "failed";
            default:
                return "none";
        }
    }

    /**
     * Synchronous counterpart to the events: an unknown or removed id gives
     * {"id":n,"state":"none"}, and "" is returned without a context or if JSON building fails.
     */
    public static String queryDownload(long downloadId) {
        Context ctx = getContext();
        if (ctx == null) return "";
        DownloadStatus info = queryStatus(ctx, downloadId);
        try {
            JSONObject obj = new JSONObject();
            obj.put("id", downloadId);
            if (info == null) {
                obj.put("state", "none");
            } else {
                obj.put("state", mapState(info.status));
                obj.put("downloaded", info.bytesSoFar);
                obj.put("total", info.totalSize);
                obj.put("reason", info.reason);
                obj.put("localUri", info.localUri == null ? "" : info.localUri);
            }
            return obj.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns null for an id of 0 or less, no service, no matching row or a query error; the
     * cursor is closed in every case.
     */
    private static DownloadStatus queryStatus(Context ctx, long downloadId) {
        if (downloadId <= 0) return null;
        DownloadManager dm = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
        if (dm == null) return null;

        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
        Cursor cursor = null;
        try {
            cursor = dm.query(query);
            if (cursor == null || !cursor.moveToFirst()) return null;
            DownloadStatus s = new DownloadStatus();
            int statusIdx = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
            int reasonIdx = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
            int soFarIdx = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
            int totalIdx = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
            int uriIdx = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
            s.status = statusIdx >= 0 ? cursor.getInt(statusIdx) : -1;
            s.reason = reasonIdx >= 0 ? cursor.getInt(reasonIdx) : 0;
            s.bytesSoFar = soFarIdx >= 0 ? cursor.getLong(soFarIdx) : 0;
            s.totalSize = totalIdx >= 0 ? cursor.getLong(totalIdx) : -1;
            s.localUri = uriIdx >= 0 ? cursor.getString(uriIdx) : null;
            return s;
        } catch (Exception e) {
            Log.w(TAG, "queryStatus failed", e);
            return null;
        } finally {
            if (cursor != null) {
                try { cursor.close(); } catch (Exception ignored) {}
            }
        }
    }

    /**
     * The return value only reports whether DownloadManager dropped a record; the file at apkPath
     * is deleted afterwards regardless, and that outcome is not returned.
     */
    public static boolean removeDownload(long downloadId, String apkPath) {
        boolean dmRemoved = false;
        try {
            Context ctx = getContext();
            if (ctx != null && downloadId > 0) {
                DownloadManager dm = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
                if (dm != null) {
                    try {
                        dmRemoved = dm.remove(downloadId) > 0;
                    } catch (Exception e) {
                        Log.w(TAG, "dm.remove failed id=" + downloadId, e);
                    }
                }
            }
            // Untracking sets the id to -1, which also ends any poll tick already queued since
            // run() exits on id <= 0.
            if (downloadId > 0 && downloadId == sActiveDownloadId) {
                stopPolling();
                sActiveDownloadId = -1;
            }
        } catch (Throwable t) {
            Log.w(TAG, "removeDownload error", t);
        }

        deleteFileIfExists(apkPath);
        return dmRemoved;
    }

    /**
     * The runnable captures ctx and rereads sActiveDownloadId each tick; it reschedules itself
     * only for pending, running or paused states, so success, failure or a null query ends the
     * chain silently and completion is left to the receiver.
     */
    private static void startPolling(Context ctx) {
        stopPolling();
        sPollRunnable = new Runnable() {
            @Override
            public void run() {
                long id = sActiveDownloadId;
                if (id <= 0) return;
                DownloadStatus status = queryStatus(ctx, id);
                if (status == null) return;
                // For example 3 MB of a 10 MB file is sent as downloaded 3145728, total 10485760,
                // then the next tick is queued 800 ms later.
                if (status.status == DownloadManager.STATUS_RUNNING || status.status == DownloadManager.STATUS_PENDING) {
                    dispatchProgress(id, status.bytesSoFar, status.totalSize);
                    mainHandler().postDelayed(this, PROGRESS_POLL_INTERVAL);
                } else if (status.status == DownloadManager.STATUS_PAUSED) {
                    // Each paused tick sends both a progress and a paused event, so the script
                    // receives a paused event repeatedly until the download resumes or ends.
                    dispatchProgress(id, status.bytesSoFar, status.totalSize);
                    dispatchPaused(id, status.reason);
                    // 暂停状态下以较长间隔继续轮询
                    mainHandler().postDelayed(this, PROGRESS_POLL_INTERVAL * 2);
                }
            }
        };
        // The first query happens one interval after start, not immediately.
        mainHandler().postDelayed(sPollRunnable, PROGRESS_POLL_INTERVAL);
    }

    /**
     * A null handler means nothing was ever posted, so there is nothing to remove.
     */
    private static void stopPolling() {
        if (sPollRunnable != null && sMainHandler != null) {
            sMainHandler.removeCallbacks(sPollRunnable);
        }
        sPollRunnable = null;
    }

    /**
     * The flag and receiver are reset even if unregistering throws, so a later enqueueDownload or
     * attachDownload registers a fresh receiver.
     */
    public static void unregisterReceiver() {
        if (!sReceiverRegistered) return;
        try {
            Context ctx = getContext();
            if (ctx != null && sCompleteReceiver != null) {
                ctx.unregisterReceiver(sCompleteReceiver);
            }
        } catch (Exception ignored) {}
        sReceiverRegistered = false;
        sCompleteReceiver = null;
    }
}
