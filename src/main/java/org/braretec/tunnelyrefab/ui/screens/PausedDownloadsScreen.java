/*
 * Lists the download states that WorldManager reports as paused and lets the user resume or delete
 * each one. loadPausedDownloads fills pausedDownloads from the state files and then recomputes the
 * scroll limit. The draw method renders the visible slice of the list, and while it draws each
 * entry's two buttons it records which entry and button lie under the mouse in hoveredEntry and
 * hoveredButton. The click handler acts on that record, so a click is matched against the last
 * drawn frame. Resume hands the state file to DownloadProgressScreen; delete goes through a
 * ConfirmScreen and then reloads the list.
 */
package org.braretec.tunnelyrefab.ui.screens;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.braretec.tunnelyrefab.worlds.DownloadState;
import org.braretec.tunnelyrefab.worlds.WorldManager;

/**
 * Screen to view and manage paused downloads
 */
public class PausedDownloadsScreen extends Screen {
    /**
     * Screen that Back returns to; it is also passed on to DownloadProgressScreen when a download
     * is resumed.
     */
    private final Screen parent;
    private final WorldManager worldManager;

    /**
     * Rebuilt in place by loadPausedDownloads; entries whose state could not be read are left out.
     */
    private List<PausedDownloadEntry> pausedDownloads = new ArrayList<>();
    /**
     * scrollOffset is kept within 0..maxScrollOffset by updateMaxScroll and the scroll handler.
     */
    private int scrollOffset = 0;
    private int maxScrollOffset = 0;
    /**
     * Vertical pitch of one entry; the drawn card uses ENTRY_HEIGHT - 5, which leaves a 5-pixel
     * gap between cards.
     */
    private static final int ENTRY_HEIGHT = 70;

    /**
     * Written during drawing and read by the click handler; when both are null, no entry button
     * can be clicked.
     */
    private PausedDownloadEntry hoveredEntry = null;
    private String hoveredButton = null; // "resume" or "delete"

    public PausedDownloadsScreen(Screen parent) {
        super(Component.m_237113_("Paused Downloads"));
        this.parent = parent;
        this.worldManager = new WorldManager();
    }

    /**
     * Places Refresh 155 pixels left of centerX and Back 55 pixels right of it, then loads the
     * list, so every run of this method rereads the state files.
     */
    @Override
    protected void m_7856_() {
        super.m_7856_();

        int centerX = this.f_96543_ / 2;

        // --- BOTTOM BUTTONS ---
        int buttonY = this.f_96544_ - 30;
        m_142416_(Button.m_253074_(
            Component.m_237113_("🔄 Refresh"),
            button -> loadPausedDownloads()
        ).m_252987_(centerX - 155, buttonY, 100, 20).m_253136_());

        m_142416_(Button.m_253074_(
            Component.m_237113_("← Back"),
            button -> this.f_96541_.m_91152_(parent)
        ).m_252987_(centerX + 55, buttonY, 100, 20).m_253136_());

        loadPausedDownloads();
    }

    /**
     * Clears the list before reading, so repeated calls (Refresh, after a delete) never duplicate
     * entries. A file that throws or yields null is skipped and only logged, so one unreadable
     * state file does not hide the rest.
     */
    private void loadPausedDownloads() {
        pausedDownloads.clear();
        List<Path> stateFiles = worldManager.listPausedDownloads();

        for (Path stateFile : stateFiles) {
            try {
                DownloadState state = worldManager.getPausedDownloadInfo(stateFile);
                if (state != null) {
                    pausedDownloads.add(new PausedDownloadEntry(state, stateFile));
                }
            } catch (Exception e) {
                System.err.println("Failed to load paused download: " + e.getMessage());
            }
        }

        // Needed after every reload because the list length changes the scroll limit; an offset
        // beyond the new limit is pulled back to it.
        updateMaxScroll();
    }

    /**
     * Switches to DownloadProgressScreen with the entry's state file, passing along this screen's
     * parent rather than this screen.
     */
    private void resumeDownload(PausedDownloadEntry entry) {
        // Open the download screen with the paused state
        this.f_96541_.m_91152_(new DownloadProgressScreen(
            parent,
            worldManager,
            entry.stateFile
        ));
    }

    /**
     * Deletes the partial data at the state's temp path first, then the state file; deleteIfExists
     * treats an already missing file as no error. If either deletion throws, the reload is skipped
     * and the entry stays listed until the next refresh.
     */
    private void deleteDownload(PausedDownloadEntry entry) {
        try {
            // Delete both the temp file and the state file
            Files.deleteIfExists(Path.of(entry.state.getTempFilePath()));
            Files.deleteIfExists(entry.stateFile);

            loadPausedDownloads();
        } catch (Exception e) {
            System.err.println("Failed to delete paused download: " + e.getMessage());
        }
    }

    /**
     * Example: with f_96544_ = 240 the visible height is 140; five entries give 350 pixels of
     * content, so the scroll limit is 210. With two entries (140 pixels) the limit is 0, and the
     * offset is forced back to 0.
     */
    private void updateMaxScroll() {
        int visibleHeight = this.f_96544_ - 100; // Account for title and buttons
        int contentHeight = pausedDownloads.size() * ENTRY_HEIGHT;
        this.maxScrollOffset = Math.max(0, contentHeight - visibleHeight);
        this.scrollOffset = Math.min(scrollOffset, maxScrollOffset);
    }

    /**
     * Draws the title and count, then either the scrolled list or the empty-state text, and calls
     * the superclass last so the bottom buttons are drawn on top.
     */
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        this.m_280273_(graphics);
        int centerX = this.f_96543_ / 2;

        // Title
        graphics.m_280137_(this.f_96547_, "⏸ Paused Downloads", centerX, 15, 0xFFFFFF);

        // Subtitle
        String countText = pausedDownloads.isEmpty() ? "No paused downloads" :
                          pausedDownloads.size() + " paused download" + (pausedDownloads.size() > 1 ? "s" : "");
        // Example: one entry reads "1 paused download", three read "3 paused downloads".
        graphics.m_280137_(this.f_96547_, "§7" + countText, centerX, 30, 0xAAAAAA);

        // The entry buttons drawn under the mouse below set the click target afresh each frame.
        hoveredEntry = null;
        hoveredButton = null;

        if (!pausedDownloads.isEmpty()) {
            // Render download list
            renderDownloadList(graphics, mouseX, mouseY);
        } else {
            // Empty state
            graphics.m_280137_(this.f_96547_, "§7No paused downloads found", centerX, this.f_96544_ / 2, 0x888888);
            graphics.m_280137_(this.f_96547_, "§7Downloads are automatically paused when you close them",
                                        centerX, this.f_96544_ / 2 + 15, 0x666666);
        }

        super.m_88315_(graphics, mouseX, mouseY, partialTicks);
    }

    /**
     * Clips drawing to the band from y 50 to f_96544_ - 40 and shifts every entry up by
     * scrollOffset. Entries wholly outside the band are skipped; partly visible ones are drawn and
     * clipped.
     */
    private void renderDownloadList(GuiGraphics graphics, int mouseX, int mouseY) {
        int startY = 50;
        int endY = this.f_96544_ - 40;
        int centerX = this.f_96543_ / 2;
        int entryWidth = 400;
        int entryX = centerX - entryWidth / 2;

        // Enable scissor for scrolling
        graphics.m_280588_(0, startY, this.f_96543_, endY);

        // Example: with scrollOffset 30 the first entry starts at y 20, so its top 30 pixels are
        // clipped.
        int yOffset = startY - scrollOffset;

        for (int i = 0; i < pausedDownloads.size(); i++) {
            PausedDownloadEntry entry = pausedDownloads.get(i);
            int entryY = yOffset + i * ENTRY_HEIGHT;

            // Skip if completely out of visible area
            if (entryY + ENTRY_HEIGHT < startY || entryY > endY) continue;

            // Render entry
            renderDownloadEntry(graphics, entry, entryX, entryY, entryWidth, mouseX, mouseY);
        }

        // Disable scissor
        graphics.m_280618_();
    }

    /**
     * Draws one card: the name, the percentage, a progress bar, the byte counts, the paused time,
     * and Resume and Delete at the right edge. Drawing a button under the mouse also stores it as
     * the click target, so drawing and hit testing use the same rectangles.
     */
    private void renderDownloadEntry(GuiGraphics graphics, PausedDownloadEntry entry,
                                     int x, int y, int width, int mouseX, int mouseY) {
        DownloadState state = entry.state;

        // Background
        boolean hovered = mouseX >= x && mouseX <= x + width &&
                         mouseY >= y && mouseY <= y + ENTRY_HEIGHT - 5;
        // Hovering over the whole card only changes its shade; clicks are taken only on the two
        // buttons.
        int bgColor = hovered ? 0x80404040 : 0x80202020;
        graphics.m_280509_(x, y, x + width, y + ENTRY_HEIGHT - 5, bgColor);
        graphics.m_280509_(x, y, x + width, y + 1, 0xFF404040);
        graphics.m_280509_(x, y + ENTRY_HEIGHT - 5, x + width, y + ENTRY_HEIGHT - 4, 0xFF404040);

        // World name
        graphics.m_280488_(this.f_96547_, state.getWorldName(), x + 10, y + 8, 0xFFFFFF);

        // Progress info
        String progressText = state.getProgressPercentage() + "% complete";
        graphics.m_280488_(this.f_96547_, "§7" + progressText, x + 10, y + 22, 0xAAAAAA);

        // Progress bar
        int barWidth = width - 20;
        int barHeight = 10;
        int barX = x + 10;
        int barY = y + 35;

        // Progress bar background
        graphics.m_280509_(barX, barY, barX + barWidth, barY + barHeight, 0x80000000);

        // Progress bar fill
        int fillWidth = (barWidth * state.getProgressPercentage()) / 100;
        // fillWidth uses integer math: a 400-wide card gives a 380-wide bar, so 37% fills
        // 380*37/100 = 140 pixels.
        graphics.m_280509_(barX, barY, barX + fillWidth, barY + barHeight, 0x80FFA500);

        // Progress bar border
        graphics.m_280509_(barX, barY, barX + barWidth, barY + 1, 0xFF404040);
        graphics.m_280509_(barX, barY + barHeight - 1, barX + barWidth, barY + barHeight, 0xFF404040);

        // File size info
        String bytesInfo = state.getDownloadedBytesFormatted() + " / " + state.getTotalBytesFormatted();
        graphics.m_280488_(this.f_96547_, "§7" + bytesInfo, x + 10, y + 48, 0x888888);

        // Paused time
        String timeInfo = "Paused: " + formatTimeAgo(state.getLastUpdateAt());
        // The x is the card's right edge less 10, moved left by m_92895_ of timeInfo.
        graphics.m_280488_(this.f_96547_, "§8" + timeInfo, x + width - 10 - this.f_96547_.m_92895_(timeInfo), y + 48, 0x666666);

        // Buttons
        int buttonY = y + 8;
        int buttonWidth = 60;
        int buttonHeight = 18;
        int buttonSpacing = 65;
        // For a card 400 wide at x, Resume covers x+270..x+330 and Delete covers x+335..x+395,
        // both from y+8 to y+26.
        int buttonStartX = x + width - 130;

        // Resume button
        boolean resumeHovered = isMouseOverButton(mouseX, mouseY, buttonStartX, buttonY, buttonWidth, buttonHeight);
        if (resumeHovered) {
            graphics.m_280509_(buttonStartX, buttonY, buttonStartX + buttonWidth, buttonY + buttonHeight, 0x8000FF00);
            hoveredEntry = entry;
            hoveredButton = "resume";
        } else {
            graphics.m_280509_(buttonStartX, buttonY, buttonStartX + buttonWidth, buttonY + buttonHeight, 0x80008000);
        }
        graphics.m_280137_(this.f_96547_, "▶ Resume", buttonStartX + buttonWidth/2, buttonY + 5, 0xFFFFFF);

        // Delete button
        boolean deleteHovered = isMouseOverButton(mouseX, mouseY, buttonStartX + buttonSpacing, buttonY, buttonWidth, buttonHeight);
        if (deleteHovered) {
            graphics.m_280509_(buttonStartX + buttonSpacing, buttonY, buttonStartX + buttonSpacing + buttonWidth, buttonY + buttonHeight, 0x80FF0000);
            hoveredEntry = entry;
            hoveredButton = "delete";
        } else {
            graphics.m_280509_(buttonStartX + buttonSpacing, buttonY, buttonStartX + buttonSpacing + buttonWidth, buttonY + buttonHeight, 0x80800000);
        }
        graphics.m_280137_(this.f_96547_, "✖ Delete", buttonStartX + buttonSpacing + buttonWidth/2, buttonY + 5, 0xFFFFFF);
    }

    /**
     * Acts only on a left click when a target is recorded; in every other case the superclass
     * handles the click. The target comes from the last drawn frame, not from the click
     * coordinates.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (button == 0) { // Left click
            // Check if clicking on buttons within download entries
            if (hoveredEntry != null && hoveredButton != null) {
                if (hoveredButton.equals("resume")) {
                    resumeDownload(hoveredEntry);
                    return true;
                } else if (hoveredButton.equals("delete")) {
                    // Confirm deletion
                    PausedDownloadEntry entry = hoveredEntry;
                    // The callback uses the local copy taken above, because hoveredEntry may be
                    // reset before the answer arrives.
                    this.f_96541_.m_91152_(new ConfirmScreen(confirmed -> {
                        // Only yes deletes the files; either answer returns here. The click is
                        // consumed either way.
                        if (confirmed) {
                            deleteDownload(entry);
                        }
                        this.f_96541_.m_91152_(this);
                    }, Component.m_237113_("Delete Paused Download"),
                        Component.m_237113_("Are you sure you want to delete this paused download?")));
                    return true;
                }
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    /**
     * Clears the hover record on each call before passing the call on; the next draw sets it again
     * if the mouse is still over a button.
     */
    @Override
    public void m_94757_(double mouseX, double mouseY) {
        // Reset hover state
        hoveredEntry = null;
        hoveredButton = null;
        super.m_94757_(mouseX, mouseY);
    }

    /**
     * Example: delta 1.0 lowers the offset by 20 (moving toward the top of the list), and delta
     * -1.0 raises it by 20. The result is clamped to 0..maxScrollOffset, and the event is always
     * reported as handled.
     */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        scrollOffset -= (int)(delta * 20);
        scrollOffset = Math.max(0, Math.min(scrollOffset, maxScrollOffset));
        return true;
    }

    /**
     * All four edges are inclusive, so the clickable area is one pixel wider and taller than the
     * drawn button.
     */
    private boolean isMouseOverButton(int mouseX, int mouseY, int x, int y, int width, int height) {
        return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
    }

    /**
     * Null gives "Unknown". Whole units are truncated: 59 s reads "Just now", 90 s "1 minute ago",
     * 7,200 s "2 hours ago" and 86,400 s "1 day ago". An instant in the future gives a negative
     * count and so reads "Just now".
     */
    private String formatTimeAgo(Instant instant) {
        if (instant == null) return "Unknown";

        Duration duration = Duration.between(instant, Instant.now());
        long seconds = duration.getSeconds();

        if (seconds < 60) return "Just now";
        if (seconds < 3600) {
            long minutes = seconds / 60;
            return minutes + " minute" + (minutes > 1 ? "s" : "") + " ago";
        }
        if (seconds < 86400) {
            long hours = seconds / 3600;
            return hours + " hour" + (hours > 1 ? "s" : "") + " ago";
        }
        long days = seconds / 86400;
        return days + " day" + (days > 1 ? "s" : "") + " ago";
    }

    /**
     * Entry for paused downloads
     */
    private static class PausedDownloadEntry {
        /**
         * Pairs the parsed state with the file it came from; resume and delete act on that path.
         */
        public final DownloadState state;
        public final Path stateFile;

        public PausedDownloadEntry(DownloadState state, Path stateFile) {
            this.state = state;
            this.stateFile = stateFile;
        }
    }
}
