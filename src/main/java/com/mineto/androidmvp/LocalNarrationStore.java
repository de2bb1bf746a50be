/*
 * Keeps one audio package per scope, a hash of scopeId and audioKey, under
 * filesDir/local-narration-v1/<scope>/active, with manifest.json listing the tracks in play order.
 * importFolder lists the chosen document tree and sorts it naturally. It copies and hashes each
 * file into a staging folder, reusing an earlier copy when size and modification time match, and
 * keeps only files with a readable duration. It then writes the manifest and swaps staging in by
 * rename. The enabled flag and the playback progress live in SharedPreferences under keys built
 * from the same scope hash.
 */
package com.mineto.androidmvp;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.StatFs;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 本地讲解音频包的本设备持久化仓库。
 *
 * <p>音频按作用域复制进 App 内部目录，播放顺序保存在 manifest 文件内。
 * 导入先在临时目录完成复制、校验和清单写入，再切换为活动目录，
 * 避免半复制的包进入正常播放状态。</p>
 */
final class LocalNarrationStore {
    private static final String PREFS = "lingda_local_narration_v1";
    private static final String MANIFEST_FILE = "manifest.json";

    private final Context context;
    private final SharedPreferences preferences;
    private final File rootDirectory;

    /**
     * Keeps the application context, creates the root folder, and deletes any .staging- or
     * .backup- folders left by an import that ended before its own cleanup ran.
     */
    LocalNarrationStore(Context context) {
        this.context = context.getApplicationContext();
        preferences = this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        rootDirectory = new File(this.context.getFilesDir(), "local-narration-v1");
        if (!rootDirectory.exists()) {
            rootDirectory.mkdirs();
        }
        // Because this deletes every staging folder under the root, a second instance built while
        // an import is running would remove that import's staging files.
        cleanupStagingDirectories();
    }

    /**
     * Rebuilds the package from the manifest. Entries whose file is missing or empty, or whose
     * duration is not positive, are dropped, and the totals add up only the kept entries.
     */
    Snapshot load(String scopeId, String audioKey) {
        String scope = scopeId(scopeId, audioKey);
        File active = activeDirectory(scope);
        File manifest = new File(active, MANIFEST_FILE);
        if (!manifest.isFile()) {
            // With no manifest, the stored enabled flag is still reported; a manifest that cannot
            // be parsed, handled below, always reports false.
            return Snapshot.empty(scope, isEnabled(scopeId, audioKey));
        }
        try {
            JSONObject root = new JSONObject(readText(manifest));
            JSONArray items = root.optJSONArray("items");
            List<Track> tracks = new ArrayList<>();
            long totalBytes = 0L;
            long totalDurationMs = 0L;
            if (items != null) {
                for (int index = 0; index < items.length(); index++) {
                    JSONObject item = items.optJSONObject(index);
                    if (item == null) {
                        continue;
                    }
                    // Names with a path separator or ".." become "invalid", so the lookup stays a
                    // direct child of the active folder.
                    String localName = safeLocalName(item.optString("localName"));
                    File file = new File(active, localName);
                    // A missing sizeBytes falls back to the file's actual length; negative values
                    // are clamped to 0.
                    long sizeBytes = Math.max(0L, item.optLong("sizeBytes", file.length()));
                    long durationMs = Math.max(0L, item.optLong("durationMs", 0L));
                    if (!file.isFile() || file.length() <= 0L || durationMs <= 0L) {
                        continue;
                    }
                    Track track = new Track(
                            item.optString("id"),
                            item.optString("displayName", file.getName()),
                            item.optString("sourcePath", item.optString("displayName", file.getName())),
                            file,
                            sizeBytes,
                            durationMs,
                            item.optString("sha256"),
                            Math.max(0L, item.optLong("sourceLastModified", 0L))
                    );
                    tracks.add(track);
                    totalBytes += sizeBytes;
                    totalDurationMs += durationMs;
                }
            }
            return new Snapshot(
                    scope,
                    root.optString("name", "本地讲解音频包"),
                    Collections.unmodifiableList(tracks),
                    totalBytes,
                    totalDurationMs,
                    Math.max(0L, root.optLong("importedAt", 0L)),
                    isEnabled(scopeId, audioKey)
            );
        } catch (Exception ignored) {
            // 无法解析的清单按空包处理。
            return Snapshot.empty(scope, false);
        }
    }

    /**
     * Every user-facing failure is an IllegalArgumentException carrying a message: no folder, an
     * unreadable folder, no supported files, too many files, size or space limits, or nothing
     * playable. A file without a readable duration is skipped and counted instead of failing the
     * import.
     */
    ImportResult importFolder(Uri treeUri, String scopeId, String audioKey) throws Exception {
        if (treeUri == null) {
            throw new IllegalArgumentException("请选择音频文件夹");
        }
        DocumentFile sourceDirectory = DocumentFile.fromTreeUri(context, treeUri);
        if (sourceDirectory == null || !sourceDirectory.exists() || !sourceDirectory.isDirectory()) {
            throw new IllegalArgumentException("无法读取所选文件夹");
        }
        List<SourceFile> sources = new ArrayList<>();
        collectSources(sourceDirectory, "", 0, sources);
        // Sorting by relative path fixes each file's index, which becomes the numeric prefix of
        // its local name and so its play order.
        sources.sort((left, right) -> LocalNarrationPolicy.NATURAL_NAME_COMPARATOR.compare(
                left.relativePath,
                right.relativePath
        ));
        if (sources.isEmpty()) {
            throw new IllegalArgumentException("文件夹中没有支持的音频文件");
        }
        // With MAX_TRACKS 10000, a folder of 10001 supported files is refused before anything is
        // copied.
        if (sources.size() > LocalNarrationPolicy.MAX_TRACKS) {
            throw new IllegalArgumentException("单个音频包最多支持 " + LocalNarrationPolicy.MAX_TRACKS + " 个片段");
        }

        String scope = scopeId(scopeId, audioKey);
        File scopeDirectory = scopeDirectory(scope);
        File active = activeDirectory(scope);
        // Staging sits beside the active folder so the final swap is a rename inside one
        // directory.
        File staging = new File(scopeDirectory, ".staging-" + UUID.randomUUID());
        if (!staging.mkdirs()) {
            throw new IllegalStateException("无法创建音频导入目录");
        }
        boolean committed = false;
        try {
            Snapshot existing = load(scopeId, audioKey);
            // Earlier tracks are keyed by their source path so an unchanged file can be copied
            // from local storage instead of from the document provider.
            Map<String, Track> reusableTracks = new HashMap<>();
            for (Track track : existing.tracks) {
                reusableTracks.put(track.sourcePath, track);
            }
            List<Track> imported = new ArrayList<>();
            long importedBytes = 0L;
            int skipped = 0;
            for (int index = 0; index < sources.size(); index++) {
                SourceFile source = sources.get(index);
                long sourceBytes = Math.max(0L, source.document.length());
                // Free space is queried again for each file, because earlier copies in this loop
                // have used some of it.
                long available = availableBytes();
                // 长度未知（0）的文件在复制时按实际字节数校验。
                if (sourceBytes > 0L && !LocalNarrationPolicy.canImport(importedBytes, sourceBytes, available)) {
                    throw new IllegalArgumentException("音频包过大或手机剩余空间不足");
                }
                String extension = LocalNarrationPolicy.extensionOf(source.document.getName());
                // Name format is a four-digit 1-based index, 12 hex characters of the SHA-256 of
                // the relative path, and the cleaned extension. The third source "01.MP3", for
                // example, becomes "0003-<12 hex>.mp3".
                String localName = String.format(
                        Locale.ROOT,
                        "%04d-%s.%s",
                        index + 1,
                        digest(source.relativePath, 12),
                        extension
                );
                File destination = new File(staging, localName);
                CopyResult copy;
                Track previous = reusableTracks.get(source.relativePath);
                long sourceLastModified = Math.max(0L, source.document.lastModified());
                // Reuse needs a known, non-zero length, so files whose provider reports length 0
                // are always copied again from the source.
                if (previous != null
                        && previous.file.isFile()
                        && sourceBytes > 0L
                        && previous.sizeBytes == sourceBytes
                        && previous.sourceLastModified == sourceLastModified) {
                    copy = copyLocalFile(previous.file, destination, importedBytes);
                } else {
                    copy = copyDocument(source.document, destination, importedBytes);
                }
                // Duration is probed on the copied file. On failure that copy is deleted and its
                // bytes are not added to importedBytes.
                long durationMs = mediaDurationMs(destination);
                if (durationMs <= 0L) {
                    destination.delete();
                    skipped++;
                    continue;
                }
                imported.add(new Track(
                        digest(source.relativePath, 24),
                        source.document.getName(),
                        source.relativePath,
                        destination,
                        copy.sizeBytes,
                        durationMs,
                        copy.sha256,
                        Math.max(0L, source.document.lastModified())
                ));
                // Counts the bytes actually copied, not the reported length, so the 2 GiB package
                // limit in later copies uses real sizes.
                importedBytes += copy.sizeBytes;
            }
            if (imported.isEmpty()) {
                throw new IllegalArgumentException("没有可正常播放的音频文件");
            }
            // The manifest goes into staging before the swap, so a folder renamed to active always
            // has a manifest.
            writeManifest(staging, sourceDirectory.getName(), imported);
            replaceActiveDirectory(scopeDirectory, active, staging);
            committed = true;
            // The result is reloaded from the new active folder, so it matches what later load
            // calls return, including the stored enabled flag.
            return new ImportResult(load(scopeId, audioKey), skipped);
        } finally {
            // On any exception before the swap finishes, the staging copies are removed and the
            // previous active package stays in place.
            if (!committed) {
                deleteRecursively(staging);
            }
        }
    }

    /**
     * Defaults to false for a scope that has never been set.
     */
    boolean isEnabled(String scopeId, String audioKey) {
        return preferences.getBoolean("enabled." + scopeId(scopeId, audioKey), false);
    }

    void setEnabled(String scopeId, String audioKey, boolean enabled) {
        // A request to enable is stored as false unless the package currently has at least one
        // playable track.
        boolean value = enabled && load(scopeId, audioKey).ready();
        preferences.edit().putBoolean("enabled." + scopeId(scopeId, audioKey), value).apply();
    }

    /**
     * Removes the whole scope folder, including any staging or backup folders, and clears both the
     * enabled and the progress keys for the scope.
     */
    void deletePackage(String scopeId, String audioKey) {
        String scope = scopeId(scopeId, audioKey);
        deleteRecursively(scopeDirectory(scope));
        preferences.edit()
                .remove("enabled." + scope)
                .remove("progress." + scope)
                .apply();
    }

    /**
     * Progress counts only for the same live session; null is read as "", and a missing entry
     * parses as "{}", whose optString is also "", so both cases still give 0 and 0.
     */
    Progress loadProgress(String scopeId, String audioKey, String liveSessionId) {
        try {
            JSONObject value = new JSONObject(preferences.getString("progress." + scopeId(scopeId, audioKey), "{}"));
            String storedSessionId = value.optString("liveSessionId");
            if (!(liveSessionId == null ? "" : liveSessionId).equals(storedSessionId)) {
                return Progress.empty();
            }
            return new Progress(
                    Math.max(0, value.optInt("trackIndex", 0)),
                    Math.max(0, value.optInt("positionMs", 0))
            );
        } catch (Exception ignored) {
            return Progress.empty();
        }
    }

    /**
     * Negative index and position are clamped to 0, and the single JSON string replaces any
     * progress stored earlier for the scope.
     */
    void saveProgress(String scopeId, String audioKey, String liveSessionId, int trackIndex, int positionMs) {
        try {
            JSONObject value = new JSONObject()
                    .put("liveSessionId", liveSessionId == null ? "" : liveSessionId)
                    .put("trackIndex", Math.max(0, trackIndex))
                    .put("positionMs", Math.max(0, positionMs));
            preferences.edit().putString("progress." + scopeId(scopeId, audioKey), value.toString()).apply();
        } catch (Exception ignored) {
            // 保存进度失败时忽略。
        }
    }

    void clearProgress(String scopeId, String audioKey) {
        preferences.edit().remove("progress." + scopeId(scopeId, audioKey)).apply();
    }

    /**
     * Skips entries without a name or whose name starts with a dot, and keeps only readable files
     * with a supported extension. Children are sorted by name before the walk, and the size and
     * depth limits are checked once, on entry to each folder.
     */
    private void collectSources(DocumentFile directory, String prefix, int depth, List<SourceFile> output) {
        if (depth > LocalNarrationPolicy.MAX_SCAN_DEPTH || output.size() > LocalNarrationPolicy.MAX_TRACKS) {
            return;
        }
        DocumentFile[] children = directory.listFiles();
        List<DocumentFile> ordered = new ArrayList<>();
        Collections.addAll(ordered, children);
        ordered.sort((left, right) -> LocalNarrationPolicy.NATURAL_NAME_COMPARATOR.compare(left.getName(), right.getName()));
        for (DocumentFile child : ordered) {
            if (child == null || !child.exists()) {
                continue;
            }
            String name = child.getName() == null ? "" : child.getName().trim();
            if (name.isEmpty() || name.startsWith(".")) {
                continue;
            }
            String relativePath = prefix.isEmpty() ? name : prefix + "/" + name;
            if (child.isDirectory()) {
                collectSources(child, relativePath, depth + 1, output);
            } else if (child.isFile() && child.canRead() && LocalNarrationPolicy.isSupportedAudioName(name)) {
                output.add(new SourceFile(child, relativePath));
            }
        }
    }

    /**
     * Reads through the content resolver from the document's URI; a null stream is reported with
     * the file's name.
     */
    private CopyResult copyDocument(DocumentFile source, File destination, long importedBeforeBytes) throws Exception {
        try (InputStream input = context.getContentResolver().openInputStream(source.getUri())) {
            if (input == null) {
                throw new IllegalArgumentException("无法读取音频：" + source.getName());
            }
            return copyStream(input, destination, importedBeforeBytes);
        }
    }

    private CopyResult copyLocalFile(File source, File destination, long importedBeforeBytes) throws Exception {
        try (InputStream input = new FileInputStream(source)) {
            return copyStream(input, destination, importedBeforeBytes);
        }
    }

    /**
     * Copies in 64 KiB chunks and checks the limits before each write, passing the running total
     * as the track size. With 1.9 GiB already imported, a track reaching 150 MiB puts the package
     * over 2 GiB and throws. The hash covers exactly the bytes written, and sync flushes them to
     * disk before the file is closed.
     */
    private CopyResult copyStream(InputStream input, File destination, long importedBeforeBytes) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        long total = 0L;
        byte[] buffer = new byte[64 * 1024];
        try (FileOutputStream output = new FileOutputStream(destination)) {
            int read;
            while ((read = input.read(buffer)) >= 0) {
                // A read of zero bytes is not end of stream, so the loop simply reads again.
                if (read == 0) {
                    continue;
                }
                total += read;
                long available = availableBytes();
                if (!LocalNarrationPolicy.canContinueImport(importedBeforeBytes, total, available)) {
                    throw new IllegalArgumentException("音频文件过大或手机剩余空间不足");
                }
                output.write(buffer, 0, read);
                digest.update(buffer, 0, read);
            }
            output.getFD().sync();
        }
        // The empty check runs after the output is closed. The zero-byte file stays in staging and
        // is removed by importFolder's cleanup.
        if (total <= 0L) {
            throw new IllegalArgumentException("音频文件为空");
        }
        return new CopyResult(total, hex(digest.digest()));
    }

    /**
     * Returns 0 when the file cannot be opened or has no duration metadata, which importFolder
     * treats as unplayable. The retriever is released in every case.
     */
    private long mediaDurationMs(File file) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return Math.max(0L, Long.parseLong(value == null ? "0" : value));
        } catch (Exception ignored) {
            return 0L;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
                // 释放失败不影响已读取的时长。
            }
        }
    }

    /**
     * Writes the same keys that load reads back, in track order, with the current time as
     * importedAt; a blank folder name falls back to the default package name.
     */
    private void writeManifest(File directory, String displayName, List<Track> tracks) throws Exception {
        JSONArray items = new JSONArray();
        for (Track track : tracks) {
            items.put(new JSONObject()
                    .put("id", track.id)
                    .put("displayName", track.displayName)
                    .put("sourcePath", track.sourcePath)
                    .put("localName", track.file.getName())
                    .put("sizeBytes", track.sizeBytes)
                    .put("durationMs", track.durationMs)
                    .put("sha256", track.sha256)
                    .put("sourceLastModified", track.sourceLastModified));
        }
        JSONObject root = new JSONObject()
                .put("version", 1)
                .put("name", displayName == null || displayName.trim().isEmpty()
                        ? "本地讲解音频包"
                        : displayName.trim())
                .put("importedAt", System.currentTimeMillis())
                .put("items", items);
        File manifest = new File(directory, MANIFEST_FILE);
        try (FileOutputStream output = new FileOutputStream(manifest)) {
            output.write(root.toString().getBytes(StandardCharsets.UTF_8));
            output.getFD().sync();
        }
    }

    /**
     * Moves the old active folder to a backup name, renames staging to active, and then deletes
     * the backup. If the second rename fails, the backup is renamed back to active before the
     * error is thrown.
     */
    private void replaceActiveDirectory(File scopeDirectory, File active, File staging) throws Exception {
        File backup = new File(scopeDirectory, ".backup-" + UUID.randomUUID());
        boolean hadActive = active.exists();
        if (hadActive && !active.renameTo(backup)) {
            throw new IllegalStateException("无法备份原音频包");
        }
        if (!staging.renameTo(active)) {
            if (hadActive) {
                backup.renameTo(active);
            }
            throw new IllegalStateException("无法保存新音频包");
        }
        deleteRecursively(backup);
    }

    /**
     * Creates the folder on demand, so even load and importFolder create the scope folder for a
     * scope with nothing imported.
     */
    private File scopeDirectory(String scope) {
        File directory = new File(rootDirectory, scope);
        if (!directory.exists()) {
            directory.mkdirs();
        }
        return directory;
    }

    private File activeDirectory(String scope) {
        return new File(scopeDirectory(scope), "active");
    }

    /**
     * Returns 0 when StatFs fails, and the policy checks read 0 as unknown and skip the free-space
     * limit.
     */
    private long availableBytes() {
        try {
            StatFs stat = new StatFs(rootDirectory.getAbsolutePath());
            return stat.getAvailableBytes();
        } catch (Exception ignored) {
            return 0L;
        }
    }

    /**
     * Looks only one level down, at the direct children of each scope folder.
     */
    private void cleanupStagingDirectories() {
        File[] scopes = rootDirectory.listFiles();
        if (scopes == null) {
            return;
        }
        for (File scope : scopes) {
            File[] children = scope.listFiles();
            if (children == null) {
                continue;
            }
            for (File child : children) {
                if (child.getName().startsWith(".staging-") || child.getName().startsWith(".backup-")) {
                    deleteRecursively(child);
                }
            }
        }
    }

    /**
     * Reads up to the file's length, stopping early at end of stream, and decodes only the bytes
     * actually read as UTF-8.
     */
    private static String readText(File file) throws Exception {
        try (FileInputStream input = new FileInputStream(file)) {
            int length = (int) Math.min(Integer.MAX_VALUE, file.length());
            byte[] bytes = new byte[length];
            int offset = 0;
            while (offset < bytes.length) {
                int read = input.read(bytes, offset, bytes.length - offset);
                if (read < 0) {
                    break;
                }
                offset += read;
            }
            return new String(bytes, 0, offset, StandardCharsets.UTF_8);
        }
    }

    /**
     * Trimming and lower-casing make (" Room1 ", null) and ("room1", "") share one scope, because
     * null normalizes to "".
     */
    private static String scopeId(String scopeId, String audioKey) {
        return digest(normalize(scopeId) + "|" + normalize(audioKey), 40);
    }

    private static String normalize(String value) {
        return (value == null ? "" : value.trim().toLowerCase(Locale.ROOT));
    }

    private static String safeLocalName(String value) {
        String result = value == null ? "" : value.trim();
        if (result.contains("/") || result.contains("\\") || result.contains("..")) {
            return "invalid";
        }
        return result;
    }

    /**
     * Returns the first length hex characters of the SHA-256 of the UTF-8 text, where null is
     * hashed as the text "null". If SHA-256 cannot be obtained, it falls back to a name-based UUID
     * with the dashes removed.
     */
    private static String digest(String value, int length) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return hex(digest.digest(String.valueOf(value).getBytes(StandardCharsets.UTF_8))).substring(0, length);
        } catch (Exception ignored) {
            return UUID.nameUUIDFromBytes(String.valueOf(value).getBytes(StandardCharsets.UTF_8))
                    .toString().replace("-", "").substring(0, length);
        }
    }

    /**
     * Masking with 0xff keeps negative bytes from printing as sign-extended values, so each byte
     * gives exactly two lower-case hex digits.
     */
    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte item : bytes) {
            builder.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        }
        return builder.toString();
    }

    /**
     * Deletes children depth-first so that each folder is empty when it is deleted; failures to
     * delete are ignored.
     */
    private static void deleteRecursively(File path) {
        if (path == null || !path.exists()) {
            return;
        }
        File[] children = path.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        path.delete();
    }

    /**
     * One playable file in the active folder; null strings are stored as "" so callers can compare
     * them without null checks.
     */
    static final class Track {
        final String id;
        final String displayName;
        final String sourcePath;
        final File file;
        final long sizeBytes;
        final long durationMs;
        final String sha256;
        final long sourceLastModified;

        Track(String id, String displayName, String sourcePath, File file, long sizeBytes,
              long durationMs, String sha256, long sourceLastModified) {
            this.id = id == null ? "" : id;
            this.displayName = displayName == null ? "" : displayName;
            this.sourcePath = sourcePath == null ? "" : sourcePath;
            this.file = file;
            this.sizeBytes = sizeBytes;
            this.durationMs = durationMs;
            this.sha256 = sha256 == null ? "" : sha256;
            this.sourceLastModified = sourceLastModified;
        }
    }

    /**
     * The tracks list is unmodifiable when built by load or empty; enabled is the preference value
     * at load time, not recomputed from ready().
     */
    static final class Snapshot {
        final String scope;
        final String name;
        final List<Track> tracks;
        final long totalBytes;
        final long totalDurationMs;
        final long importedAt;
        final boolean enabled;

        Snapshot(String scope, String name, List<Track> tracks, long totalBytes,
                 long totalDurationMs, long importedAt, boolean enabled) {
            this.scope = scope;
            this.name = name;
            this.tracks = tracks;
            this.totalBytes = totalBytes;
            this.totalDurationMs = totalDurationMs;
            this.importedAt = importedAt;
            this.enabled = enabled;
        }

        /**
         * Ready means at least one track survived the manifest checks in load.
         */
        boolean ready() {
            return !tracks.isEmpty();
        }

        static Snapshot empty(String scope, boolean enabled) {
            return new Snapshot(scope, "", Collections.emptyList(), 0L, 0L, 0L, enabled);
        }
    }

    static final class Progress {
        final int trackIndex;
        final int positionMs;

        Progress(int trackIndex, int positionMs) {
            this.trackIndex = trackIndex;
            this.positionMs = positionMs;
        }

        static Progress empty() {
            return new Progress(0, 0);
        }
    }

    /**
     * skippedCount counts files that were copied but had no readable duration; files rejected
     * during the folder scan are not included.
     */
    static final class ImportResult {
        final Snapshot snapshot;
        final int skippedCount;

        ImportResult(Snapshot snapshot, int skippedCount) {
            this.snapshot = snapshot;
            this.skippedCount = skippedCount;
        }
    }

    /**
     * relativePath uses "/" separators; it drives sorting, reuse matching, and the hashed local
     * names and ids.
     */
    private static final class SourceFile {
        final DocumentFile document;
        final String relativePath;

        SourceFile(DocumentFile document, String relativePath) {
            this.document = document;
            this.relativePath = relativePath;
        }
    }

    /**
     * sizeBytes is the number of bytes actually copied, and sha256 is the lower-case hex digest of
     * those bytes.
     */
    private static final class CopyResult {
        final long sizeBytes;
        final String sha256;

        CopyResult(long sizeBytes, String sha256) {
            this.sizeBytes = sizeBytes;
            this.sha256 = sha256;
        }
    }
}
