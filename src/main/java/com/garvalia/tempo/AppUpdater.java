/*
 * Downloads an update package through the system DownloadManager and tracks it in the tempo_policy
 * preferences. updateIfRequested skips a version already marked done or a download still in
 * progress; otherwise it enqueues a new download and stores its id and version. downloadId and
 * pendingVersion read those values back, and markDone moves the pending version to done and clears
 * the id so the same version is not fetched again.
 */
package com.garvalia.tempo;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

/** 应用更新：收到服务端版本后调用系统 DownloadManager 下载安装包。 */
public final class AppUpdater {
    private static final String KEY_DOWNLOAD_ID = "update_download_id";
    private static final String KEY_DOWNLOAD_VERSION = "update_download_version";

    private AppUpdater() {}

    public static void updateIfRequested(Context context, String url, String version) {
        if (url == null || url.isEmpty()) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("tempo_policy", Context.MODE_PRIVATE);
        String doneVersion = prefs.getString("update_done_version", "");
        // A null version never equals the stored one, so it never counts as done.
        if (version != null && version.equals(doneVersion)) {
            return;
        }
        long pending = prefs.getLong(KEY_DOWNLOAD_ID, -1L);
        // Only a queued, running or paused download blocks a new one, whatever version it was for;
        // a finished, failed or no longer known id falls through to a fresh enqueue.
        if (pending > 0) {
            DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            if (dm != null) {
                Cursor cursor = dm.query(new DownloadManager.Query().setFilterById(pending));
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                            // 已有下载排队或进行中时不重复下载
                            if (status == DownloadManager.STATUS_RUNNING
                                    || status == DownloadManager.STATUS_PENDING
                                    || status == DownloadManager.STATUS_PAUSED) {
                                return;
                            }
                        }
                    } finally {
                        cursor.close();
                    }
                }
            }
        }
        try {
            DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            if (dm == null) {
                return;
            }
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setTitle("乐童更新");
            request.setDescription("正在下载最新版本");
            request.setMimeType("application/vnd.android.package-archive");
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // The file lands in the app's own external downloads folder under a fixed name.
            request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, "tempo-child-update.apk");
            long id = dm.enqueue(request);
            // The download version and the pending version receive the same value; only the
            // pending one is read back within this class.
            prefs.edit()
                .putLong(KEY_DOWNLOAD_ID, id)
                .putString(KEY_DOWNLOAD_VERSION, version == null ? "" : version)
                .putString("update_pending_version", version == null ? "" : version)
                .apply();
        } catch (Exception ignored) {
            // 下载器不可用时静默忽略。
        }
    }

    static long downloadId(Context context) {
        return context.getSharedPreferences("tempo_policy", Context.MODE_PRIVATE).getLong(KEY_DOWNLOAD_ID, -1L);
    }

    static String pendingVersion(Context context) {
        return context.getSharedPreferences("tempo_policy", Context.MODE_PRIVATE).getString("update_pending_version", "");
    }

    static void markDone(Context context) {
        // The pending version is read before the edit. Removing the id makes getLong return -1, so
        // the next updateIfRequested skips the DownloadManager status check.
        context.getSharedPreferences("tempo_policy", Context.MODE_PRIVATE)
            .edit()
            .putString("update_done_version", pendingVersion(context))
            .remove("update_pending_version")
            .remove(KEY_DOWNLOAD_ID)
            .apply();
    }
}
