package org.braretec.tunnelyrefab.worlds;

import java.time.Instant;

/**
 * Progress of one world download. Saved as JSON beside the temp file when the download stops
 * before the end, so that it can be resumed.
 */
public class DownloadState {
    String worldId;
    String worldName;
    String tempFilePath;
    long totalBytes;
    long downloadedBytes;
    /**
     * Bytes per second over the last second.
     */
    transient long downloadSpeed;
    boolean paused;
    /**
     * Epoch milliseconds; Gson cannot reflect on Instant under Java 17.
     */
    long lastUpdateAt;

    public String getWorldName() {
        return worldName;
    }

    public int getProgressPercentage() {
        return totalBytes <= 0 ? 0 : (int) (downloadedBytes * 100 / totalBytes);
    }

    public String getDownloadedBytesFormatted() {
        return formatBytes(downloadedBytes);
    }

    public String getTotalBytesFormatted() {
        return formatBytes(totalBytes);
    }

    public long getDownloadSpeed() {
        return downloadSpeed;
    }

    public boolean isPaused() {
        return paused;
    }

    public Instant getLastUpdateAt() {
        return lastUpdateAt == 0 ? null : Instant.ofEpochMilli(lastUpdateAt);
    }

    public String getTempFilePath() {
        return tempFilePath;
    }

    /**
     * Examples: 0 gives "0 B", 512 gives "512 B", 1,572,864 gives "1.5 MB".
     */
    private static String formatBytes(long bytes) {
        if (bytes < 1024) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(1024));
        String unitPrefix = ("KMGTPE").charAt(exp - 1) + "";
        return String.format("%.1f %sB", bytes / Math.pow(1024, exp), unitPrefix);
    }
}
