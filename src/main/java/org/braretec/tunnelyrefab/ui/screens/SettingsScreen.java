/*
 * Shows toggles for three TunnelConfig flags and the profile's username, links to the username and
 * download settings screens, and offers logout and account deletion. The checkboxes are built from
 * config values each time the layout method runs, and they are written back only when Save
 * Settings is pressed. The username is fetched on a background thread into a volatile field that
 * the draw method reads. Logout clears the session, then after one second moves to
 * TunnelyMainScreen through the client's execute call.
 */
package org.braretec.tunnelyrefab.ui.screens;

import com.google.gson.JsonObject;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.braretec.tunnelyrefab.auth.SupabaseClient;
import org.braretec.tunnelyrefab.config.TunnelConfig;
import org.braretec.tunnelyrefab.messaging.EncryptionKeyManager;
import org.braretec.tunnelyrefab.messaging.MessageManager;
import org.braretec.tunnelyrefab.presence.PresenceManager;

public class SettingsScreen extends Screen {
    private final Screen parent;
    /**
     * Shared instance from TunnelConfig.getInstance(); saveSettings and logout both write through
     * it.
     */
    private final TunnelConfig config;

    private Checkbox enableTunnelingCheckbox;
    private Checkbox debugModeCheckbox;
    private Checkbox messageNotificationsCheckbox;

    /**
     * Set by save, logout and the browser action; while the message is empty, nothing is drawn for
     * it.
     */
    private String statusMessage = "";
    private int statusColor = 0xFFFFFF;
    /**
     * Written by the loader thread and read while drawing, hence volatile. It stays empty, and its
     * line stays hidden, until the fetch finishes.
     */
    private volatile String currentUsername = "";

    public SettingsScreen(Screen parent) {
        super(Component.m_237113_("Settings"));
        this.parent = parent;
        this.config = TunnelConfig.getInstance();
    }

    /**
     * Stacks the controls 30 pixels apart, starting 130 above the vertical middle, with Back fixed
     * 30 from the bottom. Each run starts another username fetch and rebuilds the checkboxes from
     * the saved config, which drops any unsaved ticks.
     */
    @Override
    protected void m_7856_() {
        super.m_7856_();

        int buttonWidth = 200;
        int buttonHeight = 20;
        int buttonX = this.f_96543_ / 2 - buttonWidth / 2;
        int startY = this.f_96544_ / 2 - 130;

        // Load current username
        loadCurrentUsername();

        // "Enable Tunneling" checkbox
        enableTunnelingCheckbox = new Checkbox(
            buttonX,
            startY,
            buttonWidth,
            buttonHeight,
            Component.m_237113_("Enable Tunneling"),
            config.isEnableTunneling()
        );
        this.m_142416_(enableTunnelingCheckbox);

        // "Debug Mode" checkbox
        debugModeCheckbox = new Checkbox(
            buttonX,
            startY + 30,
            buttonWidth,
            buttonHeight,
            Component.m_237113_("Debug Mode"),
            config.isDebugMode()
        );
        this.m_142416_(debugModeCheckbox);

        // "Message Notifications" checkbox
        messageNotificationsCheckbox = new Checkbox(
            buttonX,
            startY + 60,
            buttonWidth,
            buttonHeight,
            Component.m_237113_("Message Notifications"),
            config.isMessageNotificationsEnabled()
        );
        this.m_142416_(messageNotificationsCheckbox);

        // "Change Username" button
        this.m_142416_(Button.m_253074_(
            Component.m_237113_("Change Username"),
            button -> this.f_96541_.m_91152_(new UsernameSelectionScreen(this, false))
        ).m_252987_(buttonX, startY + 90, buttonWidth, buttonHeight).m_253136_());

        // "Download Settings" button
        this.m_142416_(Button.m_253074_(
            Component.m_237113_("⬇ Download Settings"),
            button -> this.f_96541_.m_91152_(new DownloadSettingsScreen(this))
        ).m_252987_(buttonX, startY + 120, buttonWidth, buttonHeight).m_253136_());

        // "Logout" button
        this.m_142416_(Button.m_253074_(
            Component.m_237113_("Logout"),
            button -> logout()
        ).m_252987_(buttonX, startY + 150, buttonWidth, buttonHeight).m_253136_());

        // "Delete Account" button
        this.m_142416_(Button.m_253074_(
            Component.m_237113_("§cDelete Account"),
            button -> openDeleteAccountPage()
        ).m_252987_(buttonX, startY + 180, buttonWidth, buttonHeight).m_253136_());

        // "Save Settings" button
        this.m_142416_(Button.m_253074_(
            Component.m_237113_("Save Settings"),
            button -> saveSettings()
        ).m_252987_(buttonX, startY + 210, buttonWidth, buttonHeight).m_253136_());

        // "Back" button
        this.m_142416_(Button.m_253074_(
            Component.m_237113_("Back"),
            button -> this.f_96541_.m_91152_(parent)
        ).m_252987_(buttonX, this.f_96544_ - 30, buttonWidth, buttonHeight).m_253136_());
    }

    /**
     * Runs the profile request on its own thread rather than the caller's. Any exception ends as
     * "Error loading" instead of propagating.
     */
    private void loadCurrentUsername() {
        new Thread(() -> {
            try {
                SupabaseClient client = new SupabaseClient();
                JsonObject profile = client.getOwnProfile();

                // A missing profile, or a field that is missing or null, shows "Not set" rather than
                // leaving the line blank.
                if (profile != null && profile.has("minecraft_name") && !profile.get("minecraft_name").isJsonNull()) {
                    currentUsername = profile.get("minecraft_name").getAsString();
                } else {
                    currentUsername = "Not set";
                }
            } catch (Exception e) {
                System.err.println("[Tunnely] Error loading username: " + e.getMessage());
                currentUsername = "Error loading";
            }
        }, "Tunnely-LoadUsername").start();
    }

    /**
     * Copies each checkbox's m_93840_ value into the config and saves once, then shows a green
     * confirmation.
     */
    private void saveSettings() {
        config.setEnableTunneling(enableTunnelingCheckbox.m_93840_());
        config.setDebugMode(debugModeCheckbox.m_93840_());
        config.setMessageNotificationsEnabled(messageNotificationsCheckbox.m_93840_());
        config.save();

        statusMessage = "§aSettings saved!";
        statusColor = 0x00FF00;
    }

    private void openDeleteAccountPage() {
        try {
            // Failures from the browser call are caught and turned into a red status line instead
            // of propagating.
            Util.m_137581_().m_137646_("https://accounts.example");
            statusMessage = "§eOpened account deletion page in browser";
            statusColor = 0xFFFF00;
        } catch (Exception e) {
            System.err.println("[Tunnely] Error opening browser: " + e.getMessage());
            statusMessage = "§cFailed to open browser";
            statusColor = 0xFF0000;
        }
    }

    /**
     * Clears local session state: presence and messaging are stopped, the encryption keys are
     * reset, and the stored JWT is set to empty and saved before the status is shown.
     */
    private void logout() {
        // Stop presence updates and messaging
        PresenceManager.getInstance().stop();
        MessageManager.getInstance().stop();

        // Reset encryption keys
        EncryptionKeyManager.reset();

        // Clear JWT token
        config.setUserJwtToken("");
        config.save();

        statusMessage = "§aLogged out successfully";
        statusColor = 0x00FF00;

        // Return to the main screen after a brief delay
        new Thread(() -> {
            try {
                Thread.sleep(1000);
                // The sleep happens on the separate thread, while the screen switch is posted
                // through execute. The check skips the switch if another screen has been opened
                // during the wait, for example through Back.
                this.f_96541_.execute(() -> {
                    // Only if the player is still on this screen.
                    if (this.f_96541_.f_91080_ == this) {
                        this.f_96541_.m_91152_(new TunnelyMainScreen(parent));
                    }
                });
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Draws the widgets first through the superclass, then the title, username, config path and
     * status text over them.
     */
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);

        // Title
        graphics.m_280137_(
            this.f_96547_,
            "§6§lSettings",
            this.f_96543_ / 2,
            30,
            0xFFFFFF
        );

        // Current username display
        if (!currentUsername.isEmpty()) {
            graphics.m_280137_(
                this.f_96547_,
                "§7Current Username: §f" + currentUsername,
                this.f_96543_ / 2,
                50,
                0xFFFFFF
            );
        }

        // Info text
        int infoY = 150;
        graphics.m_280137_(
            this.f_96547_,
            "§7Configuration File:",
            this.f_96543_ / 2,
            this.f_96544_ / 2 + infoY,
            0xAAAAAA
        );

        graphics.m_280137_(
            this.f_96547_,
            "§econfig/tunnelyrefab.json",
            this.f_96543_ / 2,
            this.f_96544_ / 2 + infoY + 15,
            0xFFFFFF
        );

        // Status message
        if (!statusMessage.isEmpty()) {
            graphics.m_280137_(
                this.f_96547_,
                statusMessage,
                this.f_96543_ / 2,
                this.f_96544_ - 50,
                statusColor
            );
        }
    }

    /**
     * Returns straight to parent without saving, so unsaved checkbox changes are lost.
     */
    @Override
    public void m_7379_() {
        this.f_96541_.m_91152_(parent);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
