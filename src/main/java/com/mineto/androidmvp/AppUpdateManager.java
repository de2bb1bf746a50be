/*
 * Keeps one pending app update across launches in a private SharedPreferences record and moves it
 * through the available, downloading, verifying, ready and waiting_permission states.
 * startDownload queues the APK with the system DownloadManager. onHostResumed, onDownloadComplete
 * and onLiveStopped all lead into reconcile, which reads the stored state and then queries the
 * download, verifies the file on a worker thread, or opens the installer. Verification checks
 * size, SHA-256, package name and version code. Any failure deletes the file, removes the download
 * and wipes the record. Installs start only after onHostResumed has set hostActive, and every
 * user-facing message goes through Listener.
 */
package com.mineto.androidmvp;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Locale;

final class AppUpdateManager {
    /**
     * Host callbacks. onInstallDeferred replaces launching the installer whenever the caller
     * passes installBlocked as true.
     */
    interface Listener {
        void onUpdateMessage(String message, boolean error);
        void onInstallDeferred(ApiClient.UpdateInfo info);
    }

    private static final String PREFS = "lingda_app_update";
    private static final String KEY_STATE = "state";
    private static final String KEY_DOWNLOAD_ID = "downloadId";
    private static final String KEY_VERSION = "version";
    private static final String KEY_VERSION_CODE = "versionCode";
    private static final String KEY_URL = "url";
    private static final String KEY_NOTES = "notes";
    private static final String KEY_SHA256 = "sha256";
    private static final String KEY_SIZE_BYTES = "sizeBytes";
    private static final String KEY_MIN_VERSION_CODE = "minVersionCode";
    private static final String KEY_REQUIRED = "required";
    private static final String KEY_FILE_NAME = "fileName";
    private static final String KEY_PERMISSION_REQUESTED = "permissionRequested";
    private static final String STATE_AVAILABLE = "available";
    private static final String STATE_DOWNLOADING = "downloading";
    private static final String STATE_VERIFYING = "verifying";
    private static final String STATE_READY = "ready";
    /**
     * State values stored under KEY_STATE. reconcile treats verifying like downloading, and
     * waiting_permission like ready.
     */
    private static final String STATE_WAITING_PERMISSION = "waiting_permission";

    private final Activity activity;
    private final Listener listener;
    private final SharedPreferences prefs;
    private final DownloadManager downloadManager;
    /**
     * In-memory guard that works alongside the persisted KEY_PERMISSION_REQUESTED flag, so the
     * settings screen opens at most once until one of them is reset.
     */
    private boolean permissionRequestDispatched;
    /**
     * Set by onHostResumed and cleared by onHostStopped. While it is false, continueInstall
     * returns without doing anything.
     */
    private boolean hostActive;
    /**
     * Stops a second verification thread from starting for the same download. It is cleared on the
     * UI thread once the worker posts its result.
     */
    private boolean verificationInFlight;

    AppUpdateManager(Activity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;
        prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // May be null. Every method that uses it checks for null first.
        downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * Ignores incomplete info. If no download is queued or the version differs, it clears the old
     * download and stores the info as available. For the same version with a live download, it
     * refreshes the metadata but keeps the state, id and file name. Example: stored version 39
     * with id 12 and the server reports 39, so the state stays downloading. If the server reports
     * 40, download 12 is removed and the record is rewritten as available with id -1.
     */
    void rememberAvailable(ApiClient.UpdateInfo info) {
        if (info == null || !info.updateAvailable || info.versionCode <= 0 || info.downloadUrl.isEmpty()) {
            return;
        }
        long oldId = prefs.getLong(KEY_DOWNLOAD_ID, -1L);
        int oldVersion = prefs.getInt(KEY_VERSION_CODE, 0);
        if (oldVersion != info.versionCode || oldId <= 0) {
            clearPendingDownload();
            writeInfo(info, STATE_AVAILABLE, -1L, fileName(info));
            return;
        }
        writeInfo(info, prefs.getString(KEY_STATE, STATE_DOWNLOADING), oldId, prefs.getString(KEY_FILE_NAME, fileName(info)));
    }

    /**
     * Rebuilds UpdateInfo from prefs, with updateAvailable always true. Returns null when no
     * positive version or URL is stored, for example after the prefs are cleared.
     */
    ApiClient.UpdateInfo pendingInfo() {
        int version = prefs.getInt(KEY_VERSION_CODE, 0);
        String url = prefs.getString(KEY_URL, "");
        if (version <= 0 || url.isEmpty()) {
            return null;
        }
        return new ApiClient.UpdateInfo(
                true,
                prefs.getBoolean(KEY_REQUIRED, false),
                prefs.getString(KEY_VERSION, ""),
                version,
                url,
                prefs.getString(KEY_NOTES, ""),
                prefs.getString(KEY_SHA256, ""),
                prefs.getLong(KEY_SIZE_BYTES, 0L),
                prefs.getInt(KEY_MIN_VERSION_CODE, 0));
    }

    boolean hasRequiredUpdate(int currentVersionCode) {
        ApiClient.UpdateInfo info = pendingInfo();
        return info != null && info.required && info.versionCode > currentVersionCode;
    }

    void clearWhenServerReportsCurrent() {
        clearPendingDownload();
    }

    /**
     * Ids of zero or less never match, so a cleared record (-1) ignores every completion
     * broadcast.
     */
    boolean matchesDownload(long id) {
        return id > 0 && id == prefs.getLong(KEY_DOWNLOAD_ID, -1L);
    }

    void startDownload(ApiClient.UpdateInfo info) {
        if (downloadManager == null) {
            notifyMessage("系统下载服务不可用", true);
            return;
        }
        rememberAvailable(info);
        ApiClient.UpdateInfo pending = pendingInfo();
        if (pending == null) {
            notifyMessage("更新信息不完整，请重新检查", true);
            return;
        }

        long existingId = prefs.getLong(KEY_DOWNLOAD_ID, -1L);
        // A download already exists for this version, so it resumes through reconcile instead of
        // queuing a duplicate.
        if (existingId > 0 && pending.versionCode == info.versionCode) {
            boolean waitingForSettings = STATE_WAITING_PERMISSION.equals(prefs.getString(KEY_STATE, ""));
            if (waitingForSettings) {
                // Resets both permission guards so continueInstall can open the settings screen
                // again.
                permissionRequestDispatched = false;
                prefs.edit().putBoolean(KEY_PERMISSION_REQUESTED, false).apply();
            }
            notifyMessage(waitingForSettings ? "继续安装更新" : "更新包正在下载", false);
            reconcile(false, currentVersionCode());
            return;
        }

        try {
            String name = fileName(pending);
            File target = updateFile(name);
            // Removes a leftover file at the target path before queuing. If the delete fails, the
            // download is aborted.
            if (target.exists() && !target.delete()) {
                notifyMessage("无法清理旧更新包，请稍后重试", true);
                return;
            }
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(pending.downloadUrl));
            request.setTitle("易播 " + pending.version);
            request.setDescription("正在下载更新包");
            request.setMimeType("application/vnd.android.package-archive");
            request.setAllowedOverMetered(true);
            request.setAllowedOverRoaming(true);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // Puts the file in the app-specific external Downloads directory, which is the same
            // place updateFile looks first.
            request.setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS, name);
            long downloadId = downloadManager.enqueue(request);
            // The downloading state and id are stored only after enqueue succeeds. If it throws,
            // the record stays available.
            writeInfo(pending, STATE_DOWNLOADING, downloadId, name);
            notifyMessage("开始下载更新，完成后会提示安装", false);
        } catch (Exception error) {
            notifyMessage("下载失败：" + safeMessage(error), true);
        }
    }

    void onHostResumed(boolean installBlocked, int currentVersionCode) {
        // Marks the host active before reconcile so that continueInstall can run.
        hostActive = true;
        // If the pending version is already installed, the record is discarded and nothing else
        // happens.
        if (discardIfInstalled(currentVersionCode)) {
            return;
        }
        reconcile(installBlocked, currentVersionCode);
    }

    void onHostStopped() {
        hostActive = false;
    }

    void onDownloadComplete(long downloadId, boolean installBlocked, int currentVersionCode) {
        if (!matchesDownload(downloadId)) {
            return;
        }
        reconcile(installBlocked, currentVersionCode);
    }

    void onLiveStopped(int currentVersionCode) {
        reconcile(false, currentVersionCode);
    }

    /**
     * Chooses what to do from the stored state. The available state does nothing here. A stored
     * version that is not newer than the installed one is discarded instead.
     */
    private void reconcile(boolean installBlocked, int currentVersionCode) {
        ApiClient.UpdateInfo info = pendingInfo();
        if (info == null || info.versionCode <= currentVersionCode) {
            discardIfInstalled(currentVersionCode);
            return;
        }
        String state = prefs.getString(KEY_STATE, STATE_AVAILABLE);
        if (STATE_DOWNLOADING.equals(state) || STATE_VERIFYING.equals(state)) {
            inspectDownload(info, installBlocked);
            return;
        }
        if (STATE_READY.equals(state) || STATE_WAITING_PERMISSION.equals(state)) {
            continueInstall(info, installBlocked);
        }
    }

    /**
     * Looks up the stored id. A missing row or a failed status clears everything. A pending,
     * running or paused download returns and waits for a later call. Only a successful download
     * goes on to verification.
     */
    private void inspectDownload(ApiClient.UpdateInfo info, boolean installBlocked) {
        if (downloadManager == null || verificationInFlight) {
            return;
        }
        long id = prefs.getLong(KEY_DOWNLOAD_ID, -1L);
        if (id <= 0) {
            return;
        }
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(id);
        // try-with-resources closes the cursor. Query exceptions also end in failAndClear.
        try (Cursor cursor = downloadManager.query(query)) {
            if (cursor == null || !cursor.moveToFirst()) {
                failAndClear("更新下载任务已失效，请重新下载");
                return;
            }
            int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            if (status == DownloadManager.STATUS_FAILED) {
                failAndClear("更新包下载失败，请重新下载");
                return;
            }
            if (status != DownloadManager.STATUS_SUCCESSFUL) {
                return;
            }
        } catch (Exception error) {
            failAndClear("读取下载状态失败：" + safeMessage(error));
            return;
        }
        verifyAsync(info, installBlocked);
    }

    private void verifyAsync(ApiClient.UpdateInfo info, boolean installBlocked) {
        if (verificationInFlight) {
            return;
        }
        verificationInFlight = true;
        // Saving verifying means a later reconcile, even after a restart, goes back through
        // inspectDownload.
        prefs.edit().putString(KEY_STATE, STATE_VERIFYING).apply();
        // File reads and hashing happen off the UI thread. The result is posted back with
        // runOnUiThread, where the flag and state are updated.
        new Thread(() -> {
            String error = verifyPackage(info);
            activity.runOnUiThread(() -> {
                verificationInFlight = false;
                // An empty string from verifyPackage means every check passed.
                if (!error.isEmpty()) {
                    failAndClear(error);
                    return;
                }
                prefs.edit().putString(KEY_STATE, STATE_READY).apply();
                continueInstall(info, installBlocked);
            });
        }, "lingda-update-verify").start();
    }

    /**
     * Returns an empty string on success, or a user message naming the first check that failed.
     * Checks run from cheapest to most costly. A sizeBytes of zero or less, or an empty sha256,
     * skips that check.
     */
    private String verifyPackage(ApiClient.UpdateInfo info) {
        String name = prefs.getString(KEY_FILE_NAME, fileName(info));
        File file = updateFile(name);
        if (!file.isFile()) {
            return "更新包文件不存在，请重新下载";
        }
        if (info.sizeBytes > 0 && file.length() != info.sizeBytes) {
            return "更新包大小校验失败，请重新下载";
        }
        if (!info.sha256.isEmpty()) {
            try {
                String actualHash = sha256(file);
                // The comparison is case-sensitive, and sha256 produces lowercase hex, so the
                // expected hash must be lowercase to match.
                if (!info.sha256.equals(actualHash)) {
                    return "更新包完整性校验失败，请重新下载";
                }
            } catch (Exception error) {
                return "更新包校验失败：" + safeMessage(error);
            }
        }
        PackageInfo downloaded = archivePackageInfo(file);
        if (downloaded == null) {
            return "无法识别更新包，请重新下载";
        }
        if (!activity.getPackageName().equals(downloaded.packageName)) {
            return "更新包应用标识不匹配，已拒绝安装";
        }
        long downloadedVersion = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? downloaded.getLongVersionCode() : downloaded.versionCode;
        // The APK version must equal the advertised one and be higher than the installed one.
        // Example: advertised 39, APK 39 and installed 38 passes. If 39 is already installed, it
        // is rejected.
        if (downloadedVersion != info.versionCode || downloadedVersion <= currentVersionCode()) {
            return "更新包版本号不正确，已拒绝安装";
        }
        return "";
    }

    private PackageInfo archivePackageInfo(File file) {
        try {
            // Asks for signing data, using the flag that fits the API level. Only packageName and
            // the version code are read here.
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
            return activity.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), flags);
        } catch (Exception error) {
            // Any parse error becomes null, which verifyPackage reports as an unrecognised
            // package.
            return null;
        }
    }

    /**
     * Checks run in order: host active, install not blocked, permission to install packages, then
     * launching the installer.
     */
    private void continueInstall(ApiClient.UpdateInfo info, boolean installBlocked) {
        if (!hostActive) {
            return;
        }
        if (installBlocked) {
            listener.onInstallDeferred(info);
            return;
        }
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            // Without permission, the state becomes waiting_permission so a later reconcile comes
            // back here.
            prefs.edit().putString(KEY_STATE, STATE_WAITING_PERMISSION).apply();
            boolean alreadyRequested = prefs.getBoolean(KEY_PERMISSION_REQUESTED, false);
            if (!permissionRequestDispatched && !alreadyRequested) {
                permissionRequestDispatched = true;
                // The persisted flag keeps the settings screen from reopening after a restart,
                // until startDownload resets it or permission is granted.
                prefs.edit().putBoolean(KEY_PERMISSION_REQUESTED, true).apply();
                notifyMessage("请允许易播安装更新包", false);
                Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName()));
                activity.startActivity(intent);
            } else {
                notifyMessage("请允许易播安装更新包后重新进入应用", true);
            }
            return;
        }
        // Permission is now granted, so the guard is cleared for any future update.
        prefs.edit().putBoolean(KEY_PERMISSION_REQUESTED, false).apply();
        long downloadId = prefs.getLong(KEY_DOWNLOAD_ID, -1L);
        // Gets a content Uri from DownloadManager. A null Uri means the file cannot be handed to
        // the installer.
        Uri apk = downloadManager == null ? null : downloadManager.getUriForDownloadedFile(downloadId);
        if (apk == null) {
            failAndClear("更新包无法打开，请重新下载");
            return;
        }
        try {
            prefs.edit().putString(KEY_STATE, STATE_READY).apply();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(apk, "application/vnd.android.package-archive");
            // FLAG_GRANT_READ_URI_PERMISSION lets the installer read the content Uri, and NEW_TASK
            // runs the installer in its own task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(intent);
        } catch (Exception error) {
            notifyMessage("安装更新失败：" + safeMessage(error), true);
        }
    }

    /**
     * Returns true and clears the record only when a stored version exists and is at or below the
     * installed one. Example: stored 39, installed 39 clears it; installed 38 keeps it.
     */
    private boolean discardIfInstalled(int currentVersionCode) {
        int pendingVersion = prefs.getInt(KEY_VERSION_CODE, 0);
        if (pendingVersion <= 0 || pendingVersion > currentVersionCode) {
            return false;
        }
        clearPendingDownload();
        return true;
    }

    /**
     * Deletes the file, removes the download and wipes every key, including the permission flag,
     * then reports the message as an error.
     */
    private void failAndClear(String message) {
        File file = updateFile(prefs.getString(KEY_FILE_NAME, ""));
        if (file.isFile()) {
            file.delete();
        }
        long id = prefs.getLong(KEY_DOWNLOAD_ID, -1L);
        if (downloadManager != null && id > 0) {
            downloadManager.remove(id);
        }
        // Clearing all keys resets the id to -1 and the version to 0, so pendingInfo returns null
        // afterwards.
        prefs.edit().clear().apply();
        notifyMessage(message, true);
    }

    /**
     * Does the same cleanup as failAndClear but without a message. It is used when the update is
     * superseded or already installed.
     */
    private void clearPendingDownload() {
        long id = prefs.getLong(KEY_DOWNLOAD_ID, -1L);
        if (downloadManager != null && id > 0) {
            downloadManager.remove(id);
        }
        String name = prefs.getString(KEY_FILE_NAME, "");
        if (!name.isEmpty()) {
            File file = updateFile(name);
            if (file.isFile()) {
                file.delete();
            }
        }
        prefs.edit().clear().apply();
    }

    private void writeInfo(ApiClient.UpdateInfo info, String state, long downloadId, String fileName) {
        // A single editor writes all fields together. apply updates memory at once and writes to
        // disk in the background.
        prefs.edit()
                .putString(KEY_STATE, state)
                .putLong(KEY_DOWNLOAD_ID, downloadId)
                .putString(KEY_VERSION, info.version)
                .putInt(KEY_VERSION_CODE, info.versionCode)
                .putString(KEY_URL, info.downloadUrl)
                .putString(KEY_NOTES, info.releaseNotes)
                .putString(KEY_SHA256, info.sha256)
                .putLong(KEY_SIZE_BYTES, info.sizeBytes)
                .putInt(KEY_MIN_VERSION_CODE, info.minSupportedVersionCode)
                .putBoolean(KEY_REQUIRED, info.required)
                .putString(KEY_FILE_NAME, fileName)
                .apply();
    }

    private File updateFile(String fileName) {
        File base = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // Falls back to internal storage when external storage is unavailable.
        if (base == null) {
            base = activity.getFilesDir();
        }
        // An empty or null name gives the base directory itself. isFile is then false, so callers
        // delete nothing.
        return new File(base, fileName == null ? "" : fileName);
    }

    /**
     * Example: versionCode 39 with a hash gives the prefix, then 39, then the first 12 hash
     * characters, then .apk. With no hash, the suffix is legacy.
     */
    static String fileName(ApiClient.UpdateInfo info) {
        String suffix = info.sha256.isEmpty() ? "legacy"
                : info.sha256.substring(0, Math.min(12, info.sha256.length()));
        return "lingda-live-" + info.versionCode + "-" + suffix + ".apk";
    }

    private int currentVersionCode() {
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            // The long version code is narrowed to int. A lookup failure returns 0, which makes
            // any positive version look newer.
            return (int) (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode);
        } catch (Exception error) {
            return 0;
        }
    }

    static String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // Streams the file in 64 KiB chunks, so the whole APK is never loaded into memory. The
        // loop ends when read returns -1.
        byte[] buffer = new byte[64 * 1024];
        try (InputStream input = new FileInputStream(file)) {
            int count;
            while ((count = input.read(buffer)) >= 0) {
                if (count > 0) {
                    digest.update(buffer, 0, count);
                }
            }
        }
        StringBuilder builder = new StringBuilder(64);
        for (byte value : digest.digest()) {
            // Masking with 0xff gives two lowercase hex digits per byte, so the 32-byte digest
            // becomes 64 characters.
            builder.append(String.format(Locale.US, "%02x", value & 0xff));
        }
        return builder.toString();
    }

    private void notifyMessage(String message, boolean error) {
        listener.onUpdateMessage(message, error);
    }

    private static String safeMessage(Exception error) {
        String message = error == null ? "" : error.getMessage();
        // Falls back to a generic text when the exception has no usable message.
        return message == null || message.trim().isEmpty() ? "未知错误" : message.trim();
    }
}
