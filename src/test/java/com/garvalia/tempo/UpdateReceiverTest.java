/*
 * Robolectric checks that the app's download-complete handling acts only on the download
 * AppUpdater queued itself. queue enqueues an update and marks it successful in the shadow
 * DownloadManager, and complete broadcasts the completion and runs the main looper. The tests then
 * read the recorded version, the stored download id and the next started activity.
 */
package com.garvalia.tempo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;

@RunWith(RobolectricTestRunner.class)
public class UpdateReceiverTest {
    private final Context ctx = AppTest.ctx();
    /**
     * The shadow records each enqueued request, so the tests can count requests and set their
     * status.
     */
    private final ShadowDownloadManager downloads = shadowOf((DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE));

    private long queue() {
        AppUpdater.updateIfRequested(ctx, "http://127.0.0.1:8787/tempo.apk", "1.4.0");
        long id = AppUpdater.downloadId(ctx);
        // The request is marked successful so that the completion handler finds a finished
        // download rather than a pending one.
        shadowOf(downloads.getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        return id;
    }

    private void complete(long id) {
        ctx.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // Idling the main looper delivers the broadcast before the assertions run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String doneVersion() {
        // An empty string means no update has been recorded as done.
        return ctx.getSharedPreferences("tempo_policy", Context.MODE_PRIVATE).getString("update_done_version", "");
    }

    @Test public void completionRecordsTheVersionAndOpensTheInstallerOnce() {
        long id = queue();
        complete(id);
        assertEquals("1.4.0", doneVersion());
        Intent install = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer must be allowed to read the APK through the granted URI.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The same version is asked for again after it is done, and the request count must stay at
        // 1.
        AppUpdater.updateIfRequested(ctx, "http://127.0.0.1:8787/tempo.apk", "1.4.0");
        assertEquals(1, downloads.getRequestCount());
    }

    @Test public void anotherDownloadIsLeftAlone() {
        long id = queue();
        // An id that is not the stored one must change nothing: no version is recorded, the stored
        // id is kept and no activity starts.
        complete(id + 100);
        assertEquals("", doneVersion());
        assertEquals(id, AppUpdater.downloadId(ctx));
        assertNull(shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
