/*
 * Base class for the UI tests: it builds one backend and a world zip the first time a test runs in
 * the JVM, then resets the game folder before each test. Interactions go through onGame, which
 * runs them on the AWT event thread, the thread Minecraft.execute hands work to, so test steps and
 * tasks the mod passes to execute run one after another. Widgets are found by their stripped label
 * and clicked at their centre after a hover and a draw. Screen text is read back from the strings
 * drawn on an offscreen canvas. waitUntil polls every 100 ms for up to 30 s and fails with the
 * current screen text.
 */
package org.braretec.tunnelyrefab;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.EventQueue;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.google.gson.JsonObject;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;

import org.braretec.tunnelyrefab.config.TunnelConfig;
import org.braretec.tunnelyrefab.messaging.MessageManager;
import org.braretec.tunnelyrefab.presence.PresenceManager;
import org.junit.jupiter.api.BeforeEach;

import standin.Backend;

/**
 * Runs the mod's screens in the game stand-in (no window) against the backend stand-in, in a
 * fresh game folder (the working directory) for each test.
 */
abstract class GameTest {
    /**
     * Bytes of level.dat in the test world; DownloadTest compares the unpacked file against it.
     */
    static final int WORLD_SIZE = 3_000_000;
    static Path worldsDir;
    static Backend backend;
    static final Minecraft minecraft = new Minecraft();

    @BeforeEach
    void freshGame() throws Exception {
        // The statics outlive a test class within one JVM, so the zip and backend are made once
        // and shared.
        if (backend == null) {
            worldsDir = Files.createTempDirectory("worlds");
            try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(worldsDir.resolve("Castle.zip")))) {
                zip.putNextEntry(new ZipEntry("level.dat"));
                byte[] data = new byte[WORLD_SIZE];
                // Seeded random bytes give the same world on every run and hardly compress, so
                // Castle.zip stays close to 3 MB and throttled downloads take seconds.
                new Random(1).nextBytes(data);
                zip.write(data);
            }
            backend = new Backend(0, worldsDir, "player-1");
        }
        // Managers a previous test started are stopped before their folders are deleted.
        PresenceManager.getInstance().stop();
        MessageManager.getInstance().stop();
        for (String dir : new String[] {"config", "saves", "downloads"}) {
            if (Files.exists(Path.of(dir))) {
                try (var files = Files.walk(Path.of(dir))) {
                    // Reverse order puts a folder's entries ahead of the folder itself, since
                    // File.delete cannot remove a folder that still has entries; a failed delete
                    // is ignored.
                    files.sorted((a, b) -> b.compareTo(a)).forEach(file -> file.toFile().delete());
                }
            }
        }
        JsonObject profile = backend.rows("profiles").get(0);
        // The shared profile keeps just its id, so minecraft_name, last_seen and public_key from a
        // previous test are gone.
        profile.keySet().removeIf(key -> !key.equals("id"));
        minecraft.f_91065_.m_93076_().lines.clear();
        // Points the mod at the shared backend again, undoing any writeConfig a test made for
        // another server.
        writeConfig(backend.port(), backend.token);
    }

    /** Writes config/tunnelyrefab.json as a player would, then starts the config afresh. */
    static void writeConfig(int port, String token) throws Exception {
        Files.createDirectories(Path.of("config"));
        Files.writeString(Path.of("config/tunnelyrefab.json"),
            "{\"supabaseUrl\": \"http://127.0.0.1:" + port + "\", \"userJwtToken\": \"" + token + "\"}");
        restartConfig();
    }

    static void restartConfig() throws Exception {
        // Clearing the static instance field by reflection stands for a restart: the tests expect
        // the next TunnelConfig.getInstance() to build a new config from the file.
        Field instance = TunnelConfig.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Runs the task on the game's thread; a task that hangs there fails the test. */
    static <T> T onGame(Callable<T> task) throws Exception {
        FutureTask<T> future = new FutureTask<>(task);
        EventQueue.invokeLater(future);
        // A task still running after 30 s ends in TimeoutException, and an exception inside the
        // task comes back wrapped in ExecutionException.
        return future.get(30, TimeUnit.SECONDS);
    }

    static void open(Screen screen) throws Exception {
        onGame(() -> {
            minecraft.m_91152_(screen);
            return null;
        });
    }

    /** A window-sized picture to draw the screen on. */
    static GuiGraphics canvas() {
        // 854 by 480 matches the size Minecraft lays screens out at.
        return new GuiGraphics(new BufferedImage(854, 480, BufferedImage.TYPE_INT_ARGB).createGraphics());
    }

    /** The text the current screen draws, a line per string. */
    static String shown() throws Exception {
        return onGame(() -> {
            GuiGraphics graphics = canvas();
            // The mouse at -1,-1 lies outside any widget with a non-negative position, so no
            // widget is drawn as hovered.
            minecraft.f_91080_.m_88315_(graphics, -1, -1, 0);
            return String.join("\n", graphics.texts);
        });
    }

    /** The widget with this label, once the current screen has it. */
    static AbstractWidget widget(String label) throws Exception {
        AtomicReference<AbstractWidget> found = new AtomicReference<>();
        // Polled because a screen can add its widgets after it opens; the first widget whose
        // label, with § codes stripped, equals the text wins.
        waitUntil("a widget " + label, () -> {
            try {
                found.set(onGame(() -> minecraft.f_91080_.widgets.stream()
                    .filter(widget -> Font.strip(widget.getMessage().getString()).equals(label))
                    .findFirst().orElse(null)));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return found.get() != null;
        });
        return found.get();
    }

    static void click(String label) throws Exception {
        AbstractWidget widget = widget(label);
        // The centre uses integer division: a widget at x 100 that is 200 wide is clicked at x
        // 200.
        clickAt(widget.x + widget.width / 2, widget.y + widget.height / 2);
    }

    /** As the window does: the mouse moves there, the screen is drawn, then the click. */
    static void clickAt(int x, int y) throws Exception {
        onGame(() -> {
            minecraft.f_91080_.m_94757_(x, y);
            minecraft.f_91080_.m_88315_(canvas(), x, y, 0);
            return minecraft.f_91080_.m_6375_(x, y, 0);
        });
    }

    static void type(String text) throws Exception {
        for (char character : text.toCharArray()) {
            // Each character is sent as a separate task on the game thread.
            onGame(() -> minecraft.f_91080_.m_5534_(character, 0));
        }
    }

    static void waitUntil(String what, BooleanSupplier condition) throws Exception {
        // The condition is checked before the first sleep, so one that already holds returns at
        // once; past 30 s the failure message carries the screen's text.
        for (long end = System.currentTimeMillis() + 30_000; !condition.getAsBoolean(); Thread.sleep(100)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + "; the screen shows:\n" + shown());
            }
        }
    }

    static void waitFor(String text) throws Exception {
        waitUntil(text, () -> {
            try {
                // An error while drawing, such as a null current screen, counts as not shown yet
                // rather than failing the test.
                return shown().contains(text);
            } catch (Exception e) {
                return false;
            }
        });
    }

    static void assertShown(String text) throws Exception {
        // Looks once, without waiting, so it suits text that appears within the same step.
        String shown = shown();
        assertTrue(shown.contains(text), "expected \"" + text + "\" on the screen:\n" + shown);
    }
}
