/*
 * Builds the hub screen: three fixed buttons near the bottom, then, when a token is set, a
 * background thread that fetches the world list and adds one button per world from the game
 * thread. statusMessage is written by that thread and read during rendering, and it drives the
 * line under the title. Choosing a world hands it to DownloadProgressScreen with this screen as
 * parent, so backing out returns here.
 */
package org.braretec.tunnelyrefab.ui.screens;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.braretec.tunnelyrefab.config.TunnelConfig;
import org.braretec.tunnelyrefab.worlds.WorldInfo;
import org.braretec.tunnelyrefab.worlds.WorldManager;

/**
 * The mod's hub: a button per world the backend offers, and the Downloads and Settings screens.
 */
public class TunnelyMainScreen extends Screen {
    /**
     * Shown again by Back.
     */
    private final Screen parent;
    /**
     * Empty means no status line is drawn. The world lookup sets it.
     */
    private volatile String statusMessage = "";

    public TunnelyMainScreen(Screen parent) {
        super(Component.m_237113_("Tunnely"));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();

        int buttonWidth = 200;
        // Centers the 200-wide column, e.g. a width of 480 gives x 140.
        int buttonX = this.f_96543_ / 2 - buttonWidth / 2;

        // "Downloads" button
        this.m_142416_(Button.m_253074_(
            Component.m_237113_("⏸ Downloads"),
            button -> this.f_96541_.m_91152_(new PausedDownloadsScreen(this))
        ).m_252987_(buttonX, this.f_96544_ - 80, buttonWidth, 20).m_253136_());

        // "Settings" button
        this.m_142416_(Button.m_253074_(
            Component.m_237113_("Settings"),
            button -> this.f_96541_.m_91152_(new SettingsScreen(this))
        ).m_252987_(buttonX, this.f_96544_ - 55, buttonWidth, 20).m_253136_());

        // "Back" button
        this.m_142416_(Button.m_253074_(
            Component.m_237113_("Back"),
            button -> this.f_96541_.m_91152_(parent)
        ).m_252987_(buttonX, this.f_96544_ - 30, buttonWidth, 20).m_253136_());

        // No lookup runs without a token; the status line says why.
        if (TunnelConfig.getInstance().getUserJwtToken().isEmpty()) {
            statusMessage = "§cNot logged in";
        } else {
            statusMessage = "§7Loading worlds...";
            loadWorlds(buttonX, buttonWidth);
        }
    }

    private void loadWorlds(int x, int width) {
        // Runs on its own thread, as SettingsScreen loads the username; the buttons are added on
        // the game thread once the list is in.
        new Thread(() -> {
            try {
                // Runs on the loader thread; a network or parse error lands in the catch below.
                List<WorldInfo> worlds = new WorldManager().getAvailableWorlds();
                this.f_96541_.execute(() -> {
                    // Cleared when worlds are found, which hides the status line.
                    statusMessage = worlds.isEmpty() ? "§7No worlds available" : "";
                    for (int i = 0; i < worlds.size(); i++) {
                        WorldInfo world = worlds.get(i);
                        this.m_142416_(Button.m_253074_(
                            Component.m_237113_(world.getName()),
                            button -> this.f_96541_.m_91152_(new DownloadProgressScreen(this, world))
                        ).m_252987_(x, 60 + i * 24, width, 20).m_253136_());
                    }
                });
            } catch (Exception e) {
                System.err.println("[Tunnely] Error loading worlds: " + e.getMessage());
                // Set from the loader thread; the volatile field lets the next frame see it.
                statusMessage = "§cError loading worlds";
            }
        }, "Tunnely-LoadWorlds").start();
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);

        // Title
        graphics.m_280137_(this.f_96547_, "§6§lTunnely", this.f_96543_ / 2, 20, 0xFFFFFF);

        // Status message
        if (!statusMessage.isEmpty()) {
            // Drawn at y 40, between the title at 20 and the first world row at 60.
            graphics.m_280137_(this.f_96547_, statusMessage, this.f_96543_ / 2, 40, 0xFFFFFF);
        }
    }
}
