/*
 * Tests the account side of the mod through its screens and the backend's tables: the username
 * shown and changed in SettingsScreen, the presence and messaging that TunnelyRefab starts, and
 * logout. The helpers read the first profiles row, which freshGame strips down to its id.
 * sendMessage writes into the messages table using the public key the mod published there, so it
 * can only run once public_key is set. Checks that something did not happen sleep a fixed 4 s and
 * then look, since there is no event to wait for.
 */
package org.braretec.tunnelyrefab;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;

import com.google.gson.JsonObject;

import net.minecraft.client.gui.Font;

import org.braretec.tunnelyrefab.config.TunnelConfig;
import org.braretec.tunnelyrefab.messaging.EncryptionKeyManager;
import org.braretec.tunnelyrefab.ui.screens.SettingsScreen;
import org.braretec.tunnelyrefab.ui.screens.TunnelyMainScreen;
import org.junit.jupiter.api.Test;

class AccountTest extends GameTest {
    static JsonObject profile() {
        try {
            return backend.rows("profiles").get(0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Sends a message to the player as another player would: encrypted with the published key. */
    static void sendMessage(String sender, String text) throws Exception {
        // The text is encrypted as a single RSA block with OAEP over SHA-256 and no chunking, so a
        // text longer than the key allows makes doFinal throw.
        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(
            new X509EncodedKeySpec(Base64.getDecoder().decode(profile().get("public_key").getAsString()))));
        JsonObject message = new JsonObject();
        // player-1 matches the user id GameTest passes to the shared Backend.
        message.addProperty("recipient_id", "player-1");
        message.addProperty("sender_name", sender);
        message.addProperty("body", Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8))));
        backend.insert("messages", message);
    }

    static List<String> chat() {
        return minecraft.f_91065_.m_93076_().lines.stream().map(Font::strip).toList();
    }

    @Test
    void settingsShowTheCurrentUsername() throws Exception {
        open(new SettingsScreen(null));
        // freshGame removed minecraft_name, so the screen has no name to show yet.
        waitFor("Current Username: Not set");

        profile().addProperty("minecraft_name", "Steve");
        open(new SettingsScreen(null));
        waitFor("Current Username: Steve");

        // Port 1 replaces the backend's port in the config, so the lookup fails and the screen
        // reports an error.
        writeConfig(1, backend.token);
        open(new SettingsScreen(null));
        waitFor("Current Username: Error loading");
    }

    @Test
    void changeUsernameWritesTheProfile() throws Exception {
        SettingsScreen settings = new SettingsScreen(null);
        open(settings);
        click("Change Username");
        // Confirming with an empty field shows the error and writes nothing to the profile.
        click("Confirm");
        assertShown("Please enter a username");
        assertFalse(profile().has("minecraft_name"));

        click("Username");
        type("Alex");
        click("Confirm");
        // Confirm returns to the same SettingsScreen object, which then shows the new name.
        waitUntil("the return to Settings", () -> minecraft.f_91080_ == settings);
        assertEquals("Alex", profile().get("minecraft_name").getAsString());
        waitFor("Current Username: Alex");

        click("Change Username");
        click("Username");
        type("Bob");
        // Cancel is checked without waiting: the screen is back at once and Bob is not written.
        click("Cancel");
        assertEquals(settings, minecraft.f_91080_);
        assertEquals("Alex", profile().get("minecraft_name").getAsString());
    }

    @Test
    void theStartShowsThePlayerOnlineAndMessagesInChat() throws Exception {
        new TunnelyRefab();
        // Starting the mod marks the player online with last_seen and publishes a public key,
        // which sendMessage needs.
        waitUntil("last_seen and public_key", () -> profile().has("last_seen") && profile().has("public_key"));

        sendMessage("Steve", "hello there");
        waitUntil("the message in chat", () -> chat().contains("[Steve] hello there"));

        // With notifications off, the second message must not reach chat, so after the wait chat
        // still holds just the first line.
        TunnelConfig.getInstance().setMessageNotificationsEnabled(false);
        sendMessage("Steve", "quiet");
        Thread.sleep(4000);
        assertEquals(1, chat().size());
    }

    @Test
    void logoutStopsTheServicesAndForgetsTheToken() throws Exception {
        new TunnelyRefab();
        waitUntil("public_key", () -> profile().has("public_key"));
        TunnelyMainScreen main = new TunnelyMainScreen(null);
        open(new SettingsScreen(main));
        click("Logout");
        assertShown("Logged out successfully");
        // Logout empties the saved token and leaves the mod with a key pair whose public half
        // differs from the published one.
        assertEquals("", SettingsTest.configFile().get("userJwtToken").getAsString());
        assertNotEquals(profile().get("public_key").getAsString(),
            Base64.getEncoder().encodeToString(EncryptionKeyManager.getKeyPair().getPublic().getEncoded()));
        waitUntil("the main screen", () -> minecraft.f_91080_ instanceof TunnelyMainScreen);
        waitFor("Not logged in");

        // The services count as stopped once no thread name starts with either prefix; the checks
        // after logout depend on that.
        waitUntil("the services to stop", () -> Thread.getAllStackTraces().keySet().stream()
            .noneMatch(thread -> thread.getName().startsWith("Tunnely-P") || thread.getName().startsWith("Tunnely-M")));
        // last_seen is removed so that a presence update after logout would put it back and fail
        // the check; the message is encrypted with the key still published.
        profile().remove("last_seen");
        sendMessage("Steve", "after logout");
        Thread.sleep(4000);
        assertFalse(profile().has("last_seen") || chat().contains("[Steve] after logout"));
    }
}
