/*
 * Lists the backend's worlds, downloads one world's zip into a temp file under downloads, then
 * unpacks it into a new folder in the saves directory. Both entry points run download(), which
 * resumes from the temp file's length with a Range request, copies with a throttle, and on a stop
 * request deletes or keeps the partial file. A pause or an error writes a DownloadState JSON
 * beside the temp file, which listPausedDownloads finds and resumePausedDownload reads back.
 * currentState and stopRequest are volatile, so a UI thread can watch progress and ask for a stop
 * while the download runs on another thread.
 */
package org.braretec.tunnelyrefab.worlds;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import org.braretec.tunnelyrefab.auth.SupabaseClient;
import org.braretec.tunnelyrefab.config.TunnelConfig;

/**
 * Lists the backend's worlds and downloads them into the saves folder, with a bandwidth limit,
 * pause, cancel and resume.
 */
public class WorldManager {
    /**
     * Temp files and the state files of paused downloads, in the game folder.
     */
    private static final Path DOWNLOADS_DIR = Paths.get("downloads");
    /**
     * Plain Gson, so state files are written compact.
     */
    private static final Gson GSON = new Gson();

    /**
     * The shared config singleton, so a limit set through one WorldManager reaches a copy loop
     * running in another.
     */
    private final TunnelConfig config = TunnelConfig.getInstance();
    private final SupabaseClient client = new SupabaseClient();
    /**
     * Non-null only while download() runs; its finally block clears it.
     */
    private volatile DownloadState currentState;
    /**
     * "pause" or "cancel" once asked for; the download loop stops when it sees it.
     */
    private volatile String stopRequest;

    /**
     * Called on the download thread, not the game thread.
     */
    public interface ProgressCallback {
        void onProgress(int percentage, String message);
    }

    /**
     * Writes the limit to the config and saves it, so that every screen and running download
     * sees it.
     */
    public void setBandwidthLimit(long bytesPerSecond) {
        config.setDownloadBandwidthLimit(bytesPerSecond);
        // save rewrites the whole config file on each call.
        config.save();
    }

    public long getBandwidthLimit() {
        return config.getDownloadBandwidthLimit();
    }

    public List<WorldInfo> getAvailableWorlds() throws IOException, InterruptedException {
        List<WorldInfo> worlds = new ArrayList<>();
        for (JsonElement row : client.select("worlds")) {
            // Gson fills WorldInfo's id and name from the row's keys of the same names; other
            // columns are ignored.
            worlds.add(GSON.fromJson(row, WorldInfo.class));
        }
        return worlds;
    }

    public DownloadResult downloadWorldResumable(String worldId, Path savesDir, ProgressCallback callback) {
        // Clears any stop asked for before this download.
        stopRequest = null;
        try {
            JsonArray rows = client.select("worlds", "id", "eq." + worldId);
            if (rows.isEmpty()) {
                return new DownloadResult(false, "World not found: " + worldId, null);
            }
            DownloadState state = new DownloadState();
            state.worldId = worldId;
            // The row must hold a string name; if it is absent, the exception becomes a failed
            // result below.
            state.worldName = rows.get(0).getAsJsonObject().get("name").getAsString();
            state.tempFilePath = DOWNLOADS_DIR.resolve(worldId + ".zip.tmp").toString();
            // A fresh download drops any leftover temp file so it starts at offset 0; a state file
            // from an earlier pause is not removed here.
            Files.deleteIfExists(Path.of(state.tempFilePath));
            return download(state, savesDir, callback);
        } catch (Exception e) {
            return new DownloadResult(false, "Download failed: " + e.getMessage(), null);
        }
    }

    /**
     * Goes on from the temp file's length.
     */
    public DownloadResult resumePausedDownload(Path stateFile, Path savesDir, ProgressCallback callback) {
        stopRequest = null;
        try {
            // The state file supplies worldId, worldName and tempFilePath; its saved byte counts
            // are recomputed in download().
            return download(getPausedDownloadInfo(stateFile), savesDir, callback);
        } catch (IOException e) {
            return new DownloadResult(false, "Download failed: " + e.getMessage(), null);
        }
    }

    private DownloadResult download(DownloadState state, Path savesDir, ProgressCallback callback) {
        Path tempFile = Path.of(state.tempFilePath);
        // Named after the world id next to the temp file, e.g. downloads/abc.json for id abc.
        Path stateFile = tempFile.resolveSibling(state.worldId + ".json");
        state.paused = false;
        currentState = state;
        try {
            Files.createDirectories(tempFile.getParent());
            // Example: a 3,000-byte temp file asks for bytes=3000-; with no temp file the whole
            // object is asked for.
            long offset = Files.exists(tempFile) ? Files.size(tempFile) : 0;
            HttpResponse<InputStream> response = client.download("worlds", state.worldId + ".zip", offset);
            // A server that ignores the Range header sends the whole file again.
            boolean append = response.statusCode() == 206;
            // With 206 the count resumes at the file length; otherwise the file is rewritten from
            // zero.
            state.downloadedBytes = append ? offset : 0;
            // A 206's Content-Length covers only the rest, so the offset is added, e.g. 3,000 plus
            // 7,000 gives 10,000; a missing header counts as 0.
            state.totalBytes = state.downloadedBytes
                + response.headers().firstValueAsLong("Content-Length").orElse(0);
            try (InputStream in = response.body();
                 OutputStream out = Files.newOutputStream(tempFile, StandardOpenOption.CREATE,
                     StandardOpenOption.WRITE, append ? StandardOpenOption.APPEND : StandardOpenOption.TRUNCATE_EXISTING)) {
                // Returns at the end of the body or as soon as a stop request is seen.
                copy(in, out, state, callback);
            }

            // Checked after the output stream is closed, so the temp file can be deleted.
            if ("cancel".equals(stopRequest)) {
                Files.deleteIfExists(tempFile);
                Files.deleteIfExists(stateFile);
                return new DownloadResult(false, "Download cancelled", null);
            }
            if ("pause".equals(stopRequest)) {
                saveState(state, stateFile);
                return new DownloadResult(false, "Download paused", null);
            }

            // Called on this thread with 100 before unpacking begins.
            callback.onProgress(100, "Extracting " + state.worldName + "...");
            // Characters not allowed in Windows file names become underscores, e.g. "A/B: C" gives
            // "A_B_ C".
            String baseName = state.worldName.replaceAll("[\\\\/:*?\"<>|]", "_");
            String folderName = baseName;
            // Picks the first free folder name, e.g. "World", then "World (1)", then "World (2)".
            for (int i = 1; Files.exists(savesDir.resolve(folderName)); i++) {
                folderName = baseName + " (" + i + ")";
            }
            Path worldDir = savesDir.resolve(folderName);
            try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(tempFile))) {
                Files.createDirectories(worldDir);
                for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                    Path target = worldDir.resolve(entry.getName());
                    if (entry.isDirectory()) {
                        Files.createDirectories(target);
                    } else {
                        Files.createDirectories(target.getParent());
                        // ZipInputStream ends the read at the current entry's boundary, so only
                        // this entry is copied; Files.copy throws if the target already exists.
                        Files.copy(zip, target);
                    }
                }
            }
            // Removed only once every entry is written; a failure while unpacking leaves the zip
            // in place for the catch below.
            Files.delete(tempFile);
            Files.deleteIfExists(stateFile);
            return new DownloadResult(true, "Download complete", folderName);
        } catch (Exception e) {
            // Kept for a resume from the Downloads screen.
            saveState(state, stateFile);
            // The message keeps the cause's text for the caller to show.
            return new DownloadResult(false, "Download failed: " + e.getMessage(), null);
        } finally {
            // Cleared on every path, pause and cancel included, so getCurrentDownloadState returns
            // null once this returns.
            currentState = null;
        }
    }

    /**
     * Copies until the end or a stop request, measuring the speed over each second and sleeping
     * so that the average rate since the limit was last changed stays at or under it.
     */
    private void copy(InputStream in, OutputStream out, DownloadState state, ProgressCallback callback)
            throws IOException, InterruptedException {
        // 8 KB per read; a stop request is seen within one read.
        byte[] buffer = new byte[8192];
        long windowStart = System.nanoTime();
        long windowBytes = 0;
        // -1 so the first chunk always starts a fresh limit period.
        long limit = -1;
        long limitStart = 0;
        long limitBytes = 0;
        int percent = -1;
        // The stop flag is checked before each read, and read returns -1 at the end of the stream.
        for (int n; stopRequest == null && (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
            state.downloadedBytes += n;
            long now = System.nanoTime();
            windowBytes += n;
            // Speed is refreshed at most once a second, e.g. 3,000,000 bytes over 1.5 s gives
            // 2,000,000 B/s.
            if (now - windowStart >= 1_000_000_000L) {
                state.downloadSpeed = windowBytes * 1_000_000_000L / (now - windowStart);
                windowStart = now;
                windowBytes = 0;
            }
            // The callback fires only when the whole percentage changes, not on every chunk.
            if (state.getProgressPercentage() != percent) {
                percent = state.getProgressPercentage();
                callback.onProgress(percent, "Downloading " + state.worldName + "...");
            }
            // Read from the config on every chunk, so a new limit applies mid-download.
            long newLimit = getBandwidthLimit();
            if (newLimit != limit) {
                limit = newLimit;
                // A changed limit restarts the measure, so bytes sent before the change do not
                // count against it.
                limitStart = now;
                limitBytes = 0;
            }
            limitBytes += n;
            // How far ahead of the allowed rate: with a limit of 100,000 B/s and 50,000 bytes sent
            // 0.2 s after the limit began, this gives 0.5 s minus 0.2 s, so 0.3 s of sleep; a
            // limit of 0 or below never sleeps.
            long aheadNanos = limit > 0 ? limitBytes * 1_000_000_000L / limit - (now - limitStart) : 0;
            if (aheadNanos > 0) {
                // Splits into milliseconds and leftover nanoseconds, e.g. 300,000,000 ns is 300 ms
                // and 0 ns; an interrupt throws here and download() saves the state.
                Thread.sleep(aheadNanos / 1_000_000, (int) (aheadNanos % 1_000_000));
            }
        }
    }

    private void saveState(DownloadState state, Path stateFile) {
        // Marks the state paused and stamps the current time before writing it.
        state.paused = true;
        state.lastUpdateAt = System.currentTimeMillis();
        try (Writer writer = Files.newBufferedWriter(stateFile)) {
            GSON.toJson(state, writer);
        } catch (IOException e) {
            System.err.println("[Tunnely] Error saving download state: " + e.getMessage());
        }
    }

    public void pauseCurrentDownload() {
        // Only sets the flag; the copy loop stops after its current read and download() saves the
        // state.
        stopRequest = "pause";
    }

    public void cancelCurrentDownload() {
        // The copy loop stops after its current read, and download() deletes both the temp file
        // and the state file.
        stopRequest = "cancel";
    }

    public DownloadState getCurrentDownloadState() {
        return currentState;
    }

    /**
     * The state files of paused downloads; none when the folder is missing.
     */
    public List<Path> listPausedDownloads() {
        if (!Files.isDirectory(DOWNLOADS_DIR)) {
            return List.of();
        }
        try (Stream<Path> files = Files.list(DOWNLOADS_DIR)) {
            // Only .json files count, so the .zip.tmp files beside them are skipped; sorting by
            // path gives a stable order.
            return files.filter(file -> file.toString().endsWith(".json")).sorted().toList();
        } catch (IOException e) {
            System.err.println("[Tunnely] Error listing paused downloads: " + e.getMessage());
            return List.of();
        }
    }

    public DownloadState getPausedDownloadInfo(Path stateFile) throws IOException {
        try (Reader reader = Files.newBufferedReader(stateFile)) {
            // The transient downloadSpeed is not in the file and reads back as 0.
            return GSON.fromJson(reader, DownloadState.class);
        }
    }

    /**
     * worldFolderName is set only on success, to the folder made under the saves directory.
     */
    public static class DownloadResult {
        private final boolean success;
        private final String message;
        private final String worldFolderName;

        public DownloadResult(boolean success, String message, String worldFolderName) {
            this.success = success;
            this.message = message;
            this.worldFolderName = worldFolderName;
        }

        public boolean isSuccess() {
            return success;
        }

        public String getMessage() {
            return message;
        }

        public String getWorldFolderName() {
            return worldFolderName;
        }
    }
}
