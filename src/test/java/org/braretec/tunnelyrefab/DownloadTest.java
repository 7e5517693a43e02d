/*
 * Tests world downloads end to end: the mod fetches Castle.zip from the backend's worlds folder,
 * writes it to downloads/Castle.zip.tmp, keeps its progress in downloads/Castle.json and unpacks
 * the finished zip under saves. startDownload sets the bandwidth limit in TunnelConfig before it
 * opens the main screen and clicks the world, so the limit is in place when the transfer starts.
 * Byte counts come from backend.bytesServed, read before and after, so a test can tell a second
 * fetch from a resume at an offset. Pausing, cancelling and a failed transfer are checked through
 * the partial files and the PausedDownloadsScreen list.
 */
package org.braretec.tunnelyrefab;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.Gson;

import org.braretec.tunnelyrefab.config.TunnelConfig;
import org.braretec.tunnelyrefab.ui.screens.DownloadProgressScreen;
import org.braretec.tunnelyrefab.ui.screens.PausedDownloadsScreen;
import org.braretec.tunnelyrefab.ui.screens.TunnelyMainScreen;
import org.braretec.tunnelyrefab.worlds.WorldInfo;
import org.junit.jupiter.api.Test;

import standin.Backend;

class DownloadTest extends GameTest {
    /**
     * Relative to the working directory, which freshGame clears before each test.
     */
    static final Path TEMP = Path.of("downloads/Castle.zip.tmp");
    static final Path STATE = Path.of("downloads/Castle.json");

    static TunnelyMainScreen startDownload(long limit) throws Exception {
        TunnelConfig.getInstance().setDownloadBandwidthLimit(limit);
        TunnelyMainScreen main = new TunnelyMainScreen(null);
        open(main);
        click("Castle");
        return main;
    }

    @Test
    void aDownloadIsExtractedIntoAFreeFolderAndTheScreenReturns() throws Exception {
        // 0 is the default limit, as SettingsTest checks.
        TunnelyMainScreen main = startDownload(0);
        waitFor("Download complete! World saved to: Castle");
        assertShown("100%");
        assertEquals(WORLD_SIZE, Files.size(Path.of("saves/Castle/level.dat")));
        assertFalse(Files.exists(TEMP));
        waitUntil("the return to the main screen", () -> minecraft.f_91080_ == main);

        // saves/Castle exists now, so the second copy of the same world goes to the next free
        // name, Castle (1).
        click("Castle");
        waitFor("Download complete! World saved to: Castle (1)");
        assertTrue(Files.exists(Path.of("saves/Castle (1)/level.dat")));
        waitUntil("the return to the main screen", () -> minecraft.f_91080_ == main);
    }

    @Test
    void theMeasuredSpeedFollowsTheLimit() throws Exception {
        // The transfer starts at 200 KB/s and is cut to 100 KB/s from the progress screen; the
        // preset reaches the config file at once, with no Save.
        startDownload(200 * 1024);
        click("100 KB/s");
        assertEquals(100 * 1024, SettingsTest.configFile().get("downloadBandwidthLimit").getAsLong());
        // After 3.5 s the shown speed must be within 12 KB/s of 100, so it follows the new limit
        // rather than the 200 it started with.
        Thread.sleep(3500);
        Matcher speed = Pattern.compile("Speed: ([0-9.]+) KB/s").matcher(shown());
        assertTrue(speed.find(), shown());
        assertEquals(100, Double.parseDouble(speed.group(1)), 12);
        assertShown("100.0 KB/s");
        // Pausing ends the transfer so it is not still running when the next test clears the
        // folders.
        click("⏸ Pause");
    }

    @Test
    void aResizeKeepsTheOneDownload() throws Exception {
        // Counted from here so that bytes served to earlier tests drop out.
        long served = backend.bytesServed.get();
        TunnelyMainScreen main = startDownload(1024 * 1024);
        // Laying out the current screen again at the window size, as opening it did, must not
        // start a second transfer: the bytes served equal one copy of the zip. At 1 MB/s the
        // roughly 3 MB zip takes a few seconds, so the resize lands mid-download.
        onGame(() -> {
            minecraft.f_91080_.m_6575_(minecraft, 854, 480);
            return null;
        });
        waitFor("Download complete! World saved to: Castle");
        waitUntil("the return to the main screen", () -> minecraft.f_91080_ == main);
        assertEquals(Files.size(worldsDir.resolve("Castle.zip")), backend.bytesServed.get() - served);
    }

    @Test
    void aPausedDownloadIsListedAndResumesWhereItStopped() throws Exception {
        TunnelyMainScreen main = startDownload(1024 * 1024);
        // At 1 MB/s about 1.2 MB has arrived after 1.2 s, which sits between an empty and a whole
        // file.
        Thread.sleep(1200);
        click("⏸ Pause");
        waitUntil("the return after pausing", () -> minecraft.f_91080_ == main);
        waitUntil("the state file", () -> Files.exists(STATE));
        long kept = Files.size(TEMP);
        assertTrue(kept > 0 && kept < WORLD_SIZE, "kept " + kept);

        click("⏸ Downloads");
        assertShown("Castle");
        assertShown("Paused: Just now");
        // The percentage is kept * 100 over the zip size with integer division; for example
        // 1,200,000 kept of a 3,000,500-byte zip gives 39%.
        assertShown(kept * 100 / Files.size(worldsDir.resolve("Castle.zip")) + "% complete");

        // The limit is lifted before resuming so the rest arrives quickly.
        TunnelConfig.getInstance().setDownloadBandwidthLimit(0);
        long served = backend.bytesServed.get();
        // Clicks 100 px right of the centre of the 854-wide window on the first row, which resumes
        // that download and opens the progress screen.
        clickAt(427 + 100, 65);
        assertInstanceOf(DownloadProgressScreen.class, minecraft.f_91080_);
        waitFor("Download complete! World saved to: Castle");
        // The server sends just the missing bytes, so the resume starts at the offset kept in the
        // temp file; once the download finishes, its state file is removed.
        assertEquals(Files.size(worldsDir.resolve("Castle.zip")) - kept, backend.bytesServed.get() - served);
        assertEquals(WORLD_SIZE, Files.size(Path.of("saves/Castle/level.dat")));
        assertFalse(Files.exists(STATE));
        waitUntil("the return to the main screen", () -> minecraft.f_91080_ == main);
    }

    @Test
    void cancelAsksAndThenRemovesThePartialFiles() throws Exception {
        // 300 KB/s keeps the transfer going long enough to watch it while the question is open.
        TunnelyMainScreen main = startDownload(300 * 1024);
        waitUntil("the temp file", () -> Files.exists(TEMP));
        click("✖ Cancel");
        assertShown("Are you sure you want to cancel this download?");
        // The download goes on while the question is shown: the temp file grows within half a
        // second.
        long before = Files.size(TEMP);
        Thread.sleep(500);
        assertTrue(Files.size(TEMP) > before);
        click("No");
        assertInstanceOf(DownloadProgressScreen.class, minecraft.f_91080_);
        // The first line containing " / " holds the byte counts; a second later that exact line
        // must be gone, so the counts keep moving after No.
        Matcher stats = Pattern.compile(".* / .*").matcher(shown());
        assertTrue(stats.find());
        Thread.sleep(1000);
        assertFalse(shown().contains(stats.group()), "the stats go on");

        click("✖ Cancel");
        click("Yes");
        // Yes returns to the main screen at once, while the files are removed afterwards, so their
        // removal is waited for.
        assertEquals(main, minecraft.f_91080_);
        waitUntil("the partial files to go", () -> !Files.exists(TEMP) && !Files.exists(STATE));
    }

    @Test
    void theDownloadsScreenListsScrollsRefreshesAndDeletes() throws Exception {
        open(new PausedDownloadsScreen(null));
        assertShown("No paused downloads");

        Files.createDirectories(Path.of("downloads"));
        // Eight paused states, A to H, each 512 of 2048 bytes and last updated 7,200,000 ms, two
        // hours, ago.
        for (char id = 'A'; id <= 'H'; id++) {
            Files.writeString(Path.of("downloads/" + id + ".zip.tmp"), "partial");
            Files.writeString(Path.of("downloads/" + id + ".json"), "{\"worldId\": \"" + id + "\", \"worldName\": \"World "
                + id + "\", \"tempFilePath\": \"downloads/" + id + ".zip.tmp\", \"totalBytes\": 2048, \"downloadedBytes\": 512,"
                + " \"paused\": true, \"lastUpdateAt\": " + (System.currentTimeMillis() - 7_200_000) + "}");
        }
        click("🔄 Refresh");
        assertShown("8 paused downloads");
        assertShown("512 B / 2.0 KB");
        assertShown("Paused: 2 hours ago");
        assertShown("World A");

        // A scroll of -20 in the middle of the list moves World A out of view and brings World H
        // in; +20 scrolls back so World A is on the first row again for the click below.
        onGame(() -> minecraft.f_91080_.m_6050_(427, 200, -20));
        assertFalse(shown().contains("World A"));
        assertShown("World H");
        onGame(() -> minecraft.f_91080_.m_6050_(427, 200, 20));

        // Clicks 165 px right of centre on the first row, World A, whose delete then asks for
        // confirmation.
        clickAt(427 + 165, 67);
        click("Yes");
        assertShown("7 paused downloads");
        assertFalse(shown().contains("World A"));
        assertFalse(Files.exists(Path.of("downloads/A.json")) || Files.exists(Path.of("downloads/A.zip.tmp")));
    }

    @Test
    void aLostServerOrAnUnknownWorldFailsWithAMessage() throws Exception {
        TunnelyMainScreen main = new TunnelyMainScreen(null);
        // A world id the backend does not have fails with its name in the message.
        open(new DownloadProgressScreen(main, new Gson().fromJson("{\"id\": \"Gone\", \"name\": \"Gone\"}", WorldInfo.class)));
        waitFor("World not found: Gone");

        // Larger than the socket buffers, so that the server's leaving cuts the transfer.
        Path bigWorlds = Files.createTempDirectory("big");
        Files.write(bigWorlds.resolve("Castle.zip"), new byte[40_000_000]);
        // A second backend serving the big world replaces the shared one in the config; freshGame
        // writes the shared one back for the next test.
        Backend leaving = new Backend(0, bigWorlds, "player-1");
        writeConfig(leaving.port(), leaving.token);
        startDownload(300 * 1024);
        waitUntil("the temp file", () -> Files.exists(TEMP));
        // Stopping the server mid-transfer must fail the download but keep its state, so it is
        // listed among the paused downloads.
        leaving.stop();
        waitFor("Download failed");
        assertTrue(Files.exists(STATE));
        open(new PausedDownloadsScreen(main));
        assertShown("Castle");
    }
}
