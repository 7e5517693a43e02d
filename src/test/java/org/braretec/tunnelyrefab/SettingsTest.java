/*
 * Tests the settings screens against config/tunnelyrefab.json. Checkbox changes are written only
 * by Save Settings, while presets and the slider write the download limit as soon as they are
 * used, and saved values survive a restart. A restart is restartConfig, which drops TunnelConfig's
 * instance so the next use rereads the file. configFile parses the file on disk, so the tests see
 * what was saved rather than what TunnelConfig holds.
 */
package org.braretec.tunnelyrefab;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.client.gui.components.Checkbox;

import org.braretec.tunnelyrefab.config.TunnelConfig;
import org.braretec.tunnelyrefab.ui.screens.DownloadSettingsScreen;
import org.braretec.tunnelyrefab.ui.screens.SettingsScreen;
import org.braretec.tunnelyrefab.ui.screens.TunnelyMainScreen;
import org.junit.jupiter.api.Test;

class SettingsTest extends GameTest {
    static JsonObject configFile() throws Exception {
        return JsonParser.parseString(Files.readString(Path.of("config/tunnelyrefab.json"))).getAsJsonObject();
    }

    @Test
    void checkboxesAreSavedBySaveOnlyAndKeptOverARestart() throws Exception {
        TunnelyMainScreen main = new TunnelyMainScreen(null);
        open(main);
        click("Settings");
        click("Debug Mode");
        // Key event 256 must leave for the main screen without writing debugMode to the file.
        onGame(() -> minecraft.f_91080_.m_7933_(256, 0, 0));
        assertEquals(main, minecraft.f_91080_);
        assertFalse(configFile().has("debugMode"));

        click("Settings");
        // The toggle made before leaving was not kept, so reopening shows Debug Mode unchecked.
        assertFalse(((Checkbox) widget("Debug Mode")).m_93840_());
        click("Debug Mode");
        click("Message Notifications");
        click("Save Settings");
        assertShown("Settings saved!");

        // After a restart the values come from the file: debug on, notifications off, and
        // tunneling still at its default of on.
        restartConfig();
        open(new SettingsScreen(main));
        assertTrue(((Checkbox) widget("Debug Mode")).m_93840_());
        assertFalse(((Checkbox) widget("Message Notifications")).m_93840_());
        assertTrue(((Checkbox) widget("Enable Tunneling")).m_93840_());
        click("Back");
        assertEquals(main, minecraft.f_91080_);
    }

    @Test
    void deleteAccountOpensTheAccountPage() throws Exception {
        open(new SettingsScreen(null));
        click("Delete Account");
        assertShown("Opened account deletion page in browser");
    }

    @Test
    void presetsAndTheSliderStoreTheLimit() throws Exception {
        SettingsScreen settings = new SettingsScreen(null);
        open(settings);
        click("⬇ Download Settings");
        click("500 KB/s");
        assertShown("Preset applied: 500.0 KB/s");
        assertEquals("500.0 KB/s", widget("500.0 KB/s").getMessage().getString());
        // The preset is stored in bytes, 500 * 1024 = 512000, before Save Settings is pressed.
        assertEquals(500 * 1024, configFile().get("downloadBandwidthLimit").getAsLong());

        // The middle of the slider's track is 5 MB/s.
        clickAt(427 - 150 + 4 + 146, 220);
        // The click above is at 427 - 150 + 4 + 146: 4 past the left edge of a 300-wide slider at
        // x 277, plus 146, half of its 292-px track, so the slider formula gives 0.5.
        assertShown("5.0 MB/s");
        // 5 MB/s is stored as 5 * 1024 * 1024 = 5242880 bytes.
        assertEquals(5 * 1024 * 1024, configFile().get("downloadBandwidthLimit").getAsLong());
        click("Save Settings");
        assertShown("Settings saved!");

        restartConfig();
        open(new DownloadSettingsScreen(settings));
        assertShown("5.0 MB/s");
        click("← Back");
        assertEquals(settings, minecraft.f_91080_);
    }

    @Test
    void aMissingConfigGivesDefaultsAndAnExistingOneKeepsItsValues() throws Exception {
        // With no file the config falls back to defaults: tunneling and notifications on, debug
        // off, limit 0 and an empty token.
        Files.delete(Path.of("config/tunnelyrefab.json"));
        restartConfig();
        TunnelConfig config = TunnelConfig.getInstance();
        assertTrue(config.isEnableTunneling() && config.isMessageNotificationsEnabled() && !config.isDebugMode());
        assertEquals(0, config.getDownloadBandwidthLimit());
        assertEquals("", config.getUserJwtToken());

        // A file with only some keys keeps those values and defaults the rest, such as
        // notifications.
        Files.writeString(Path.of("config/tunnelyrefab.json"), "{\"enableTunneling\": false, \"downloadBandwidthLimit\": 2048}");
        restartConfig();
        assertFalse(TunnelConfig.getInstance().isEnableTunneling());
        assertEquals(2048, TunnelConfig.getInstance().getDownloadBandwidthLimit());
        assertTrue(TunnelConfig.getInstance().isMessageNotificationsEnabled());
    }
}
