/*
 * Robolectric tests drive ApkDownloadManager through the shadow DownloadManager. For each download
 * id, the helpers set the status and byte counts that the manager's next query will read. They
 * advance the main looper's clock so that due polling runs, and they send the completion broadcast
 * the manager listens for. Every answer is read from the events ScriptSide recorded. setUp uses up
 * the shadow's first id, so each test's download is id 1. tearDown removes that id and unregisters
 * the receiver, so nothing carries into the next test.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.cocos.game.utils.ApkDownloadManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.util.concurrent.TimeUnit;

/** APK downloads over the system DownloadManager, as the scripts drive them. */
@RunWith(RobolectricTestRunner.class)
public class ApkDownloadManagerTest {

    private ScriptSide script;
    private Context context;
    private ShadowDownloadManager downloads;

    @Before
    public void setUp() throws Exception {
        script = new ScriptSide();
        context = RuntimeEnvironment.getApplication();
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // All status changes go through this shadow, which keeps one request record per enqueued
        // id.
        downloads = shadowOf(manager);
        // The shadow gives id 0, which ApkDownloadManager treats as invalid, to the first request.
        manager.enqueue(new DownloadManager.Request(Uri.parse("http://127.0.0.1/first")));
    }

    @After
    public void tearDown() {
        // The manager's calls are static, so id 1 and the registered receiver would otherwise
        // outlive the test.
        ApkDownloadManager.removeDownload(1, null);
        ApkDownloadManager.unregisterReceiver();
    }

    /**
     * A total of -1 stands for a size the manager doesn't know yet.
     */
    private void download(long id, int status, long soFar, long total) {
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(id));
        request.setStatus(status);
        request.setBytesSoFar(soFar);
        request.setTotalSize(total);
    }

    /**
     * Runs every main-looper task due within millis, which is how the manager's polling ticks fire
     * in tests.
     */
    private void poll(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }

    /**
     * Idling afterwards lets the manager's answers to the broadcast reach the recorded events.
     */
    private void complete(long id) {
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        script.idle();
    }

    @Test
    public void enqueueReportsProgressPauseAndSuccess() throws Exception {
        long id = ApkDownloadManager.enqueueDownload("http://127.0.0.1/x.apk", "x.apk");
        assertEquals(1, id);

        download(id, DownloadManager.STATUS_RUNNING, 40, 100);
        // The first progress report is due by 800 ms while the download runs.
        poll(800);
        assertEquals("onApkDownloadProgress {\"id\":1,\"downloaded\":40,\"total\":100}", script.last());
        download(id, DownloadManager.STATUS_PAUSED, 60, 100);
        poll(800);
        // A paused tick reports progress first and then the pause, so the events are now progress,
        // progress, paused.
        assertEquals("onApkDownloadProgress {\"id\":1,\"downloaded\":60,\"total\":100}", script.events.get(1));
        assertEquals("onApkDownloadPaused {\"id\":1,\"reason\":0}", script.last());
        // A paused download is polled at twice the interval.
        poll(1599);
        assertEquals(3, script.events.size());
        poll(1);
        assertEquals(5, script.events.size());

        download(id, DownloadManager.STATUS_SUCCESSFUL, 100, 100);
        complete(id);
        JSONObject success = script.lastJson("onApkDownloadSuccess");
        assertEquals(1, success.getLong("id"));
        // The reported path is the file name joined to getDownloadDir.
        assertEquals(new File(ApkDownloadManager.getDownloadDir(), "x.apk").getPath(), success.getString("filePath"));
        // No event is added in 3200 ms, two paused intervals: the success ended polling for this
        // id.
        poll(3200);
        assertEquals(6, script.events.size());
    }

    @Test
    public void badRequestsAndFailedDownloadsReportErrors() throws Exception {
        // The ftp scheme is refused with code -101. No id is returned and nothing is enqueued.
        assertEquals(-1, ApkDownloadManager.enqueueDownload("ftp://127.0.0.1/x.apk", "x.apk"));
        assertEquals(-101, script.lastJson("onApkDownloadError").getInt("code"));
        // An empty file name is refused with code -104, even with a valid https URL.
        assertEquals(-1, ApkDownloadManager.enqueueDownload("https://127.0.0.1/x.apk", ""));
        assertEquals(-104, script.lastJson("onApkDownloadError").getInt("code"));

        long id = ApkDownloadManager.enqueueDownload("https://127.0.0.1/x.apk", "x.apk");
        download(id, DownloadManager.STATUS_FAILED, 0, -1);
        complete(id);
        // Both the code and the message carry the failure reason the shadow reports, 0.
        assertEquals("onApkDownloadError {\"id\":1,\"code\":0,\"message\":\"download failed, reason=0\"}", script.last());
    }

    @Test
    public void attachQueryRemoveAndUnregister() throws Exception {
        long id = ApkDownloadManager.enqueueDownload("http://127.0.0.1/x.apk", "x.apk");
        download(id, DownloadManager.STATUS_RUNNING, 5, 50);
        JSONObject query = new JSONObject(ApkDownloadManager.queryDownload(id));
        // A RUNNING download is reported as "downloading", with the shadow's current byte counts.
        assertEquals("downloading", query.getString("state"));
        assertEquals(5, query.getLong("downloaded"));
        assertEquals(50, query.getLong("total"));

        // attachDownload picks polling up again for an id after the receiver was unregistered.
        ApkDownloadManager.unregisterReceiver();
        complete(id);
        // With the receiver unregistered, the completion broadcast produces no event.
        assertTrue(script.events.isEmpty());
        // attachDownload starts polling again for an existing id. It also gets completion
        // broadcasts answered again, as the success below shows.
        ApkDownloadManager.attachDownload(id);
        poll(800);
        assertEquals("onApkDownloadProgress {\"id\":1,\"downloaded\":5,\"total\":50}", script.last());
        download(id, DownloadManager.STATUS_SUCCESSFUL, 50, 50);
        complete(id);
        assertTrue(script.last().startsWith("onApkDownloadSuccess "));

        File apk = new File(ApkDownloadManager.getDownloadDir(), "x.apk");
        // mkdirs returns false when the directory already exists, so isDirectory is accepted as
        // well.
        assertTrue(apk.getParentFile().mkdirs() || apk.getParentFile().isDirectory());
        assertTrue(apk.createNewFile());
        // removeDownload deletes the given file as well as the download, after which the id
        // reports state "none".
        assertTrue(ApkDownloadManager.removeDownload(id, apk.getPath()));
        assertFalse(apk.exists());
        assertEquals("{\"id\":1,\"state\":\"none\"}", ApkDownloadManager.queryDownload(id));
        // deleteApkFile returns false when the file is missing and true once it has deleted one.
        assertFalse(ApkDownloadManager.deleteApkFile(apk.getPath()));
        assertTrue(apk.createNewFile());
        assertTrue(ApkDownloadManager.deleteApkFile(apk.getPath()));
    }
}
