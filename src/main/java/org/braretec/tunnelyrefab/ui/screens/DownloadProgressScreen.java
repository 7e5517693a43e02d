/*
 * Shows the progress of one world download and lets the user pause it, cancel it and cap its
 * bandwidth while it runs. The first widget-building pass starts a background thread, which calls
 * WorldManager either to resume from a saved state file or to start a fresh resumable download
 * into "saves". That thread reports percentage and text through onProgress. Separately, a 500 ms
 * timer polls the manager's current DownloadState for byte counts, speed and the paused flag. Most
 * updates are posted to the client thread through execute, and the render method reads the
 * bandwidth limit back from the same WorldManager on every frame.
 */
package org.braretec.tunnelyrefab.ui.screens;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Timer;
import java.util.TimerTask;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.braretec.tunnelyrefab.worlds.DownloadState;
import org.braretec.tunnelyrefab.worlds.WorldInfo;
import org.braretec.tunnelyrefab.worlds.WorldManager;

/**
 * Download progress screen with pause/resume and bandwidth control
 */
public class DownloadProgressScreen extends Screen {
    
    private final Screen parent;
    private final WorldManager worldManager;
    /**
     * Null in resume mode; the render method uses that to choose between the world's name and a
     * generic title.
     */
    private final WorldInfo world;
    /**
     * Non-null only when resuming; it decides which WorldManager call the download thread makes.
     */
    private final Path stateFile;
    
    private Timer progressTimer;
    /**
     * Volatile because the download thread writes it directly at the start of a run, while every
     * other write happens on the client thread.
     */
    private volatile String statusMessage = "Starting download...";
    private int downloadProgress = 0;
    private String downloadedBytes = "0 B";
    private String totalBytes = "0 B";
    private String speed = "0 B/s";
    private boolean isPaused = false;
    private boolean isCompleted = false;
    private boolean isCancelled = false;
    /**
     * Once an "Extracting" progress message arrives this stays true, so later progress text can't
     * replace the extraction message and pausing is refused.
     */
    private boolean isExtracting = false;
    /**
     * Guards the start of the download so that a repeated widget-building pass never launches a
     * second download thread.
     */
    private boolean downloadStarted = false;
    
    private Button pauseButton;
    private Button cancelButton;
    private BandwidthSlider bandwidthSlider;
    
    /**
     * Constructor for new download with bandwidth control
     */
    public DownloadProgressScreen(Screen parent, WorldInfo world) {
        super(Component.m_237113_("Downloading World"));
        this.parent = parent;
        this.world = world;
        // Each new download gets its own WorldManager; the poll timer, pause, cancel and the
        // bandwidth controls all act on this one instance.
        this.worldManager = new WorldManager();
        this.stateFile = null;
    }
    
    /**
     * Constructor for resuming download
     */
    public DownloadProgressScreen(Screen parent, WorldManager worldManager, Path stateFile) {
        super(Component.m_237113_("Resuming Download"));
        this.parent = parent;
        this.worldManager = worldManager;
        this.world = null;
        this.stateFile = stateFile;
    }
    
    @Override
    protected void m_7856_() {
        // The download starts on the first run only; a later run (the window resized, or the
        // return from the cancel prompt) restarts just the poll timer.
        super.m_7856_();
        
        int centerX = f_96543_ / 2;
        int centerY = f_96544_ / 2;
        
        // Control buttons
        pauseButton = Button.m_253074_(Component.m_237113_("⏸ Pause"), 
            button -> togglePause())
            .m_252987_(centerX - 105, centerY + 50, 100, 20)
            .m_253136_();
        m_142416_(pauseButton);
        
        cancelButton = Button.m_253074_(Component.m_237113_("✖ Cancel"), 
            button -> cancelDownload())
            .m_252987_(centerX + 5, centerY + 50, 100, 20)
            .m_253136_();
        m_142416_(cancelButton);
        
        // Bandwidth control slider
        bandwidthSlider = new BandwidthSlider(centerX - 150, centerY + 90, 300, 20);
        m_142416_(bandwidthSlider);
        
        // Speed preset buttons
        int presetY = centerY + 120;
        int presetX = centerX - 165;
        // Limits are in bytes per second with 1024-based units, and 0 means no limit; for example,
        // 500 * 1024 = 512000, which formatBytesPerSecond shows as "500.0 KB/s".
        addPresetButton(presetX, presetY, "Unlimited", 0);
        addPresetButton(presetX + 70, presetY, "100 KB/s", 100 * 1024);
        addPresetButton(presetX + 140, presetY, "500 KB/s", 500 * 1024);
        addPresetButton(presetX + 210, presetY, "1 MB/s", 1024 * 1024);
        addPresetButton(presetX + 280, presetY, "2 MB/s", 2 * 1024 * 1024);
        
        // Start the download
        if (downloadStarted) {
            // The poll timer needs restarting because m_7861_ cancels it whenever this screen is
            // left, for example for the cancel prompt.
            startProgressMonitoring();
        } else {
            // Set before startDownload so that even a pass arriving while the thread is starting
            // takes the branch above.
            downloadStarted = true;
            startDownload();
        }
    }
    
    private void addPresetButton(int x, int y, String label, long bytesPerSecond) {
        m_142416_(Button.m_253074_(Component.m_237113_(label), 
            button -> setBandwidthLimit(bytesPerSecond))
            .m_252987_(x, y, 65, 18)
            .m_253136_());
    }
    
    private void setBandwidthLimit(long bytesPerSecond) {
        worldManager.setBandwidthLimit(bytesPerSecond);
        // Moves the slider to match the new limit, which it reads back from the manager.
        bandwidthSlider.updateFromConfig();
        statusMessage = "Bandwidth limit set to: " + formatBytesPerSecond(bytesPerSecond);
    }
    
    /**
     * Polling starts first so that byte counts and speed appear while the blocking manager call
     * runs on its own thread.
     */
    private void startDownload() {
        // Start progress monitoring
        startProgressMonitoring();
        
        // Start download in background thread
        new Thread(() -> {
            try {
                WorldManager.DownloadResult result;
                
                if (stateFile != null) {
                    // Resume existing download
                    statusMessage = "Resuming download...";
                    result = worldManager.resumePausedDownload(stateFile,
                        Paths.get("saves"),
                        this::onProgress);
                } else {
                    // Start new download
                    statusMessage = "Starting download...";
                    result = worldManager.downloadWorldResumable(world.getId(), 
                        Paths.get("saves"),
                        this::onProgress);
                }
                
                // The result is handled on the client thread, and polling stops first so that no
                // later poll changes the final display.
                f_96541_.execute(() -> {
                    stopProgressMonitoring();
                    
                    if (result.isSuccess()) {
                        isCompleted = true;
                        statusMessage = "§a✓ Download complete! World saved to: " + result.getWorldFolderName();
                        downloadProgress = 100;

                        // Auto-return after 3 seconds
                        Timer returnTimer = new Timer();
                        returnTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                returnTimer.cancel();
                                f_96541_.execute(() -> {
                                    // Only while this screen is still shown: Cancel after
                                    // completion, or any other screen, has already left it.
                                    if (!isCancelled && f_96541_.f_91080_ == DownloadProgressScreen.this) {
                                        f_96541_.m_91152_(parent);
                                    }
                                });
                            }
                        }, 3000);
                    } else {
                        // An unsuccessful result whose message contains "paused" is treated as a
                        // user pause and shown in yellow; any other message is shown in red as a
                        // failure.
                        if (result.getMessage().contains("paused")) {
                            // Download was paused
                            statusMessage = "§eDownload paused. You can resume it later from the Downloads menu.";
                        } else {
                            statusMessage = "§c✗ " + result.getMessage();
                        }
                    }
                });
                
            } catch (Exception e) {
                // Any exception from either manager call ends up here; the stack trace is printed
                // on the client thread together with the status update.
                f_96541_.execute(() -> {
                    stopProgressMonitoring();
                    statusMessage = "§cDownload failed: " + e.getMessage();
                    e.printStackTrace();
                });
            }
        }).start();
    }
    
    /**
     * Called from the download thread, so the update is posted to the client thread. The
     * percentage always updates, but after an extraction message the status text sticks: a later
     * "Downloading..." message after "Extracting..." changes only the bar.
     */
    private void onProgress(int percentage, String message) {
        f_96541_.execute(() -> {
            downloadProgress = percentage;
            
            if (message.contains("Extracting")) {
                isExtracting = true;
                statusMessage = message;
            } else if (!isExtracting) {
                statusMessage = message;
            }
        });
    }
    
    private void startProgressMonitoring() {
        // Cancelling any existing timer keeps repeated passes from stacking several pollers.
        if (progressTimer != null) {
            progressTimer.cancel();
        }
        
        progressTimer = new Timer();
        progressTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Runs on the timer's own thread. A null state, before the manager has one, skips
                // the update, so the display keeps its "0 B" defaults.
                DownloadState state = worldManager.getCurrentDownloadState();
                if (state != null) {
                    f_96541_.execute(() -> {
                        downloadedBytes = state.getDownloadedBytesFormatted();
                        totalBytes = state.getTotalBytesFormatted();
                        speed = formatBytesPerSecond(state.getDownloadSpeed());
                        isPaused = state.isPaused();
                        
                        if (pauseButton != null) {
                            pauseButton.m_93666_(Component.m_237113_(isPaused ? "▶ Resume" : "⏸ Pause"));
                        }
                    });
                }
            }
        }, 0, 500); // Update every 500ms
    }
    
    private void stopProgressMonitoring() {
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
    }
    
    /**
     * Only pausing is done here. Resuming is refused with a message, and neither action is
     * possible during extraction or after the download ends.
     */
    private void togglePause() {
        if (isExtracting) {
            statusMessage = "§cCannot pause during extraction";
            return;
        }
        
        if (isCompleted || isCancelled) {
            return;
        }
        
        if (isPaused) {
            // Resume
            statusMessage = "§ePlease use the Downloads menu to resume";
            // Note: Resumption should be done through the initiating screen
        } else {
            // Pause
            worldManager.pauseCurrentDownload();
            // Set locally so the bar turns orange and "Paused" shows before the next poll confirms
            // it.
            isPaused = true;
            statusMessage = "§ePausing download...";
            
            // Return to parent after pause
            Timer returnTimer = new Timer();
            // After one second it stops polling and returns to the parent screen; the download
            // thread's result handler reports the pause.
            returnTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    returnTimer.cancel();
                    f_96541_.execute(() -> {
                        stopProgressMonitoring();
                        f_96541_.m_91152_(parent);
                    });
                }
            }, 1000);
        }
    }
    
    private void cancelDownload() {
        // After completion the Cancel button simply leaves, because there is nothing left to
        // cancel.
        if (isCompleted) {
            f_96541_.m_91152_(parent);
            return;
        }
        
        // Confirm cancellation
        f_96541_.m_91152_(new ConfirmScreen(confirmed -> {
            // The game's prompt replaces this screen while the download goes on. Only YES
            // cancels; NO returns here and keeps downloading.
            if (confirmed) {
                worldManager.cancelCurrentDownload();
                // Setting this also stops the completion timer from switching screens and makes
                // m_6913_ return true.
                isCancelled = true;
                stopProgressMonitoring();
                statusMessage = "§cDownload cancelled";
                f_96541_.m_91152_(parent);
            } else {
                f_96541_.m_91152_(this);
            }
        }, Component.m_237113_("Cancel Download"),
            Component.m_237113_("Are you sure you want to cancel this download?")));
    }
    
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        
        int centerX = f_96543_ / 2;
        int centerY = f_96544_ / 2;
        
        // Title
        String title = world != null ? "Downloading: " + world.getName() : "Resuming Download";
        graphics.m_280137_(f_96547_, title, centerX, 20, 0xFFFFFF);
        
        // Status message
        graphics.m_280137_(f_96547_, statusMessage, centerX, centerY - 80, 0xFFFFFF);
        
        // Progress bar
        int barWidth = 300;
        int barHeight = 30;
        int barX = centerX - barWidth / 2;
        int barY = centerY - 50;
        
        // Background
        graphics.m_280509_(barX, barY, barX + barWidth, barY + barHeight, 0x80000000);
        
        // Progress fill
        int fillWidth = (barWidth * downloadProgress) / 100;
        // Completion takes precedence over pause when choosing the fill colour.
        int fillColor = isCompleted ? 0x8000FF00 : (isPaused ? 0x80FFA500 : 0x8055FF55);
        graphics.m_280509_(barX, barY, barX + fillWidth, barY + barHeight, fillColor);
        
        // Border
        graphics.m_280509_(barX, barY, barX + barWidth, barY + 2, 0xFF404040);
        graphics.m_280509_(barX, barY + barHeight - 2, barX + barWidth, barY + barHeight, 0xFF404040);
        graphics.m_280509_(barX, barY, barX + 2, barY + barHeight, 0xFF404040);
        graphics.m_280509_(barX + barWidth - 2, barY, barX + barWidth, barY + barHeight, 0xFF404040);
        
        // Progress text
        String progressText = downloadProgress + "%";
        graphics.m_280137_(f_96547_, progressText, centerX, barY + 10, 0xFFFFFF);
        
        // Download stats
        String bytesInfo = downloadedBytes + " / " + totalBytes;
        graphics.m_280137_(f_96547_, bytesInfo, centerX, centerY - 15, 0xAAAAAA);
        
        // Speed shows only while the download is running; after completion neither the speed line
        // nor the pause line is drawn.
        if (!isCompleted && !isPaused) {
            graphics.m_280137_(f_96547_, "Speed: " + speed, centerX, centerY, 0xAAAAAA);
        } else if (isPaused) {
            graphics.m_280137_(f_96547_, "§ePaused", centerX, centerY, 0xFFAA00);
        }
        
        // Speed control section
        graphics.m_280137_(f_96547_, "Download Speed Limit", centerX, centerY + 75, 0xFFFFFF);
        
        // Draws the widgets after the text above; the limit label below is drawn last, on top.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        
        // Current speed limit display
        long currentLimit = worldManager.getBandwidthLimit();
        String limitText = currentLimit == 0 ? "Unlimited" : formatBytesPerSecond(currentLimit);
        graphics.m_280137_(f_96547_, "§7" + limitText, centerX, centerY + 113, 0xAAAAAA);
    }
    
    @Override
    public void m_7861_() {
        stopProgressMonitoring();
        super.m_7861_();
    }
    
    @Override
    public boolean m_6913_() {
        // True only after completion or cancellation; while a download is in progress this returns
        // false.
        return isCompleted || isCancelled;
    }
    
    /**
     * Picks the unit from exp = floor(log base 1024 of the rate). For example, 1536000 gives exp
     * 2, prefix 'M' and 1536000 / 1048576 ≈ 1.46, so "1.5 MB/s". 0 gives "Unlimited", and values
     * under 1024 stay in plain B/s.
     */
    private String formatBytesPerSecond(long bytesPerSecond) {
        if (bytesPerSecond == 0) return "Unlimited";
        if (bytesPerSecond < 1024) return bytesPerSecond + " B/s";
        int exp = (int) (Math.log(bytesPerSecond) / Math.log(1024));
        String unitPrefix = ("KMGTPE").charAt(exp - 1) + "";
        return String.format("%.1f %sB/s", bytesPerSecond / Math.pow(1024, exp), unitPrefix);
    }
    
    /**
     * Slider widget for bandwidth control
     */
    private class BandwidthSlider extends AbstractSliderButton {
        /**
         * The value at the far right of the slider, 10485760 B/s; limits above it pin the slider
         * at 1.0.
         */
        private static final long MAX_LIMIT = 10 * 1024 * 1024; // 10 MB/s
        
        public BandwidthSlider(int x, int y, int width, int height) {
            super(x, y, width, height, Component.m_237119_(), 0.0);
            updateFromConfig();
            m_5695_();
        }
        
        /**
         * Maps the manager's limit onto the 0–1 slider value; for example, 1 MB/s gives 1048576 /
         * 10485760 = 0.1.
         */
        public void updateFromConfig() {
            long currentLimit = worldManager.getBandwidthLimit();
            if (currentLimit == 0) {
                this.f_93577_ = 0.0;
            } else {
                this.f_93577_ = Math.min(1.0, (double) currentLimit / MAX_LIMIT);
            }
            m_5695_();
        }
        
        @Override
        protected void m_5695_() {
            // Anything under 10240 B/s becomes 0, so the far-left sliver of the track means
            // Unlimited; a value of 0.0005 gives 5242, which reads as Unlimited.
            long limit = (long) (f_93577_ * MAX_LIMIT);
            if (limit < 10240) limit = 0; // 10 KB/s min or unlimited
            this.m_93666_(Component.m_237113_(formatBytesPerSecond(limit)));
        }
        
        @Override
        protected void m_5697_() {
            // Uses the same mapping and floor as the label, so the label and the applied limit
            // always agree.
            long limit = (long) (f_93577_ * MAX_LIMIT);
            if (limit < 10240) limit = 0;
            worldManager.setBandwidthLimit(limit);
        }
    }
}
