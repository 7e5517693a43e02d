/*
 * Collects a name in a text field and, on Confirm, writes it to minecraft_name of the own profile
 * from a background thread, then returns to the parent screen on the game thread. When required is
 * set, there is no Cancel, Confirm spans the full width and m_6913_ answers false. A failure keeps
 * this screen open with a message in statusMessage, which both threads write and rendering reads.
 */
package org.braretec.tunnelyrefab.ui.screens;

import com.google.gson.JsonObject;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.braretec.tunnelyrefab.auth.SupabaseClient;

/**
 * Writes the player's chosen name to minecraft_name on the own profile.
 */
public class UsernameSelectionScreen extends Screen {
    private final Screen parent;
    /**
     * Whether a name must be chosen: only then is there no Cancel.
     */
    private final boolean required;

    private EditBox usernameField;
    /**
     * Empty hides the status line.
     */
    private volatile String statusMessage = "";

    public UsernameSelectionScreen(Screen parent, boolean required) {
        super(Component.m_237113_("Choose Username"));
        this.parent = parent;
        this.required = required;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();

        int centerX = this.f_96543_ / 2;
        int centerY = this.f_96544_ / 2;

        // Centered, 200 wide, just above the middle, e.g. a height of 240 puts it at y 100.
        usernameField = new EditBox(this.f_96547_, centerX - 100, centerY - 20, 200, 20,
            Component.m_237113_("Username"));
        usernameField.m_94199_(16);
        this.m_142416_(usernameField);

        // "Confirm" button
        this.m_142416_(Button.m_253074_(
            Component.m_237113_("Confirm"),
            button -> confirm()
        ).m_252987_(centerX - 100, centerY + 10, required ? 200 : 95, 20).m_253136_());

        // "Cancel" button
        if (!required) {
            // Shares the row with the 95-wide Confirm: 95, a 10-pixel gap and 95 span the same 200
            // as the field.
            this.m_142416_(Button.m_253074_(
                Component.m_237113_("Cancel"),
                button -> this.f_96541_.m_91152_(parent)
            ).m_252987_(centerX + 5, centerY + 10, 95, 20).m_253136_());
        }
    }

    private void confirm() {
        // Trimmed, so a name of only spaces counts as empty.
        String username = usernameField.m_94155_().trim();
        if (username.isEmpty()) {
            statusMessage = "§cPlease enter a username";
            return;
        }
        statusMessage = "§7Saving...";
        // The profile is written off the game thread; the parent opens once it is stored.
        new Thread(() -> {
            try {
                JsonObject changes = new JsonObject();
                changes.addProperty("minecraft_name", username);
                // The trimmed name is sent as is; the backend decides whether to accept it, and
                // any error status arrives here as an IOException.
                new SupabaseClient().updateOwnProfile(changes);
                // Screen changes happen on the game thread, through execute.
                this.f_96541_.execute(() -> this.f_96541_.m_91152_(parent));
            } catch (Exception e) {
                System.err.println("[Tunnely] Error saving username: " + e.getMessage());
                // The screen stays open so the player can try again.
                statusMessage = "§cFailed to save username";
            }
        }, "Tunnely-SaveUsername").start();
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);

        graphics.m_280137_(this.f_96547_, "§6§lChoose Username", this.f_96543_ / 2, 30, 0xFFFFFF);

        if (!statusMessage.isEmpty()) {
            // Drawn below the Confirm row, which ends 30 pixels under the middle.
            graphics.m_280137_(this.f_96547_, statusMessage, this.f_96543_ / 2, this.f_96544_ / 2 + 45, 0xFFFFFF);
        }
    }

    @Override
    public boolean m_6913_() {
        // False only when a name is required.
        return !required;
    }
}
