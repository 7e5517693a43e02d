/*
 * Edits the default download bandwidth limit, using a slider and six preset buttons. The slider
 * writes each new value both to the shared TunnelConfig instance and to a WorldManager that this
 * screen builds. The presets pass their value to that WorldManager and then resync the slider from
 * the config. The render method reads the limit it shows from TunnelConfig on every frame, and the
 * Save button only sets a status message.
 */
package org.braretec.tunnelyrefab.ui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.braretec.tunnelyrefab.config.TunnelConfig;
import org.braretec.tunnelyrefab.worlds.WorldManager;

/**
 * Screen for configuring default download settings
 */
public class DownloadSettingsScreen extends Screen {
    
    private final Screen parent;
    /**
     * The shared settings object; the slider reads its position from it and writes every change
     * back to it.
     */
    private final TunnelConfig config;
    private final WorldManager worldManager;
    
    private BandwidthSlider bandwidthSlider;
    /**
     * An empty string means the render method draws no status line.
     */
    private String statusMessage = "";
    
    public DownloadSettingsScreen(Screen parent) {
        super(Component.m_237113_("Download Settings"));
        this.parent = parent;
        this.config = TunnelConfig.getInstance();
        this.worldManager = new WorldManager();
    }
    
    @Override
    protected void m_7856_() {
        super.m_7856_();
        
        int centerX = f_96543_ / 2;
        int centerY = f_96544_ / 2;
        
        // Bandwidth slider
        bandwidthSlider = new BandwidthSlider(centerX - 150, centerY - 20, 300, 20);
        m_142416_(bandwidthSlider);
        
        // Speed presets
        int presetY = centerY + 20;
        int buttonSpacing = 95;
        // Centres the row: six 85-pixel buttons 95 pixels apart run from centerX - 285 to centerX
        // + 275.
        int startX = centerX - (buttonSpacing * 3);
        
        addPresetButton(startX, presetY, "Unlimited", 0);
        addPresetButton(startX + buttonSpacing, presetY, "100 KB/s", 100 * 1024);
        addPresetButton(startX + buttonSpacing * 2, presetY, "500 KB/s", 500 * 1024);
        addPresetButton(startX + buttonSpacing * 3, presetY, "1 MB/s", 1024 * 1024);
        addPresetButton(startX + buttonSpacing * 4, presetY, "2 MB/s", 2 * 1024 * 1024);
        addPresetButton(startX + buttonSpacing * 5, presetY, "5 MB/s", 5 * 1024 * 1024);
        
        // Save button
        m_142416_(Button.m_253074_(Component.m_237113_("Save Settings"), 
            button -> saveSettings())
            .m_252987_(centerX - 100, centerY + 80, 200, 20)
            .m_253136_());
        
        // Back button
        m_142416_(Button.m_253074_(Component.m_237113_("← Back"), 
            button -> f_96541_.m_91152_(parent))
            .m_252987_(centerX - 50, f_96544_ - 30, 100, 20)
            .m_253136_());
    }
    
    private void addPresetButton(int x, int y, String label, long bytesPerSecond) {
        m_142416_(Button.m_253074_(Component.m_237113_(label), 
            button -> setBandwidthPreset(bytesPerSecond))
            .m_252987_(x, y, 85, 18)
            .m_253136_());
    }
    
    /**
     * The slider then re-reads its position from the config rather than from the manager.
     */
    private void setBandwidthPreset(long bytesPerSecond) {
        worldManager.setBandwidthLimit(bytesPerSecond);
        bandwidthSlider.updateFromConfig();
        statusMessage = "§aPreset applied: " + formatBytesPerSecond(bytesPerSecond);
    }
    
    /**
     * Writes nothing itself; the slider's value callback has already stored each change in the
     * config.
     */
    private void saveSettings() {
        // Settings are saved automatically as they're changed
        statusMessage = "§aSettings saved!";
    }
    
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        
        int centerX = f_96543_ / 2;
        int centerY = f_96544_ / 2;
        
        // Title
        graphics.m_280137_(f_96547_, "⚙ Download Settings", 
            centerX, 20, 0xFFFFFF);

        // Description
        graphics.m_280137_(f_96547_, "§7Configure download speed limits",
            centerX, 40, 0xAAAAAA);
        
        // Bandwidth section
        graphics.m_280137_(f_96547_, "Download Speed Limit", 
            centerX, centerY - 40, 0xFFFFFF);
        
        // Current settings
        long currentLimit = config.getDownloadBandwidthLimit();
        String limitText = formatBytesPerSecond(currentLimit);
        graphics.m_280137_(f_96547_, "§e" + limitText, 
            centerX, centerY + 5, 0xFFFF55);
        
        // Instructions
        graphics.m_280137_(f_96547_, "§7Set to 0 (Unlimited) for maximum speed", centerX, centerY - 60, 0x888888);
        graphics.m_280137_(f_96547_, "§7Limit speed to avoid network congestion", centerX, centerY - 48, 0x888888);
        
        // Preset label
        graphics.m_280137_(f_96547_, "§7Quick Presets", 
            centerX, centerY + 60, 0xAAAAAA);
        
        // Network usage recommendations
        int useCaseY = centerY + 110;
        graphics.m_280137_(f_96547_, "§8Recommendations:", centerX, useCaseY, 0x666666);
        graphics.m_280488_(f_96547_, "§8• Gaming (active): 1-2 MB/s", 
            centerX - 150, useCaseY + 15, 0x666666);
        graphics.m_280488_(f_96547_, "§8• Shared network: 500 KB/s", 
            centerX - 150, useCaseY + 27, 0x666666);
        graphics.m_280488_(f_96547_, "§8• Mobile hotspot: 100 KB/s", 
            centerX - 150, useCaseY + 39, 0x666666);
        graphics.m_280488_(f_96547_, "§8• No constraint: Unlimited", 
            centerX - 150, useCaseY + 51, 0x666666);
        
        // Status message
        if (!statusMessage.isEmpty()) {
            graphics.m_280137_(f_96547_, statusMessage, 
                centerX, f_96544_ - 50, 0xFFFFFF);
        }
        
        // Widgets are drawn last, on top of the text.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }
    
    /**
     * Uses 1024-based units; for example, 5242880 gives exp 2, so it reads "5.0 MB/s", and 0 reads
     * "Unlimited".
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
         * The far-right value of the slider; the 5 MB/s preset sits at 0.5 and anything larger
         * pins the slider at 1.0.
         */
        private static final long MAX_LIMIT = 10 * 1024 * 1024; // 10 MB/s
        
        public BandwidthSlider(int x, int y, int width, int height) {
            super(x, y, width, height, Component.m_237119_(), 0.0);
            updateFromConfig();
            m_5695_();
        }
        
        public void updateFromConfig() {
            // Reads from the config, so the slider shows the stored default rather than the
            // manager's value.
            long currentLimit = config.getDownloadBandwidthLimit();
            if (currentLimit == 0) {
                this.f_93577_ = 0.0;
            } else {
                this.f_93577_ = Math.min(1.0, (double) currentLimit / MAX_LIMIT);
            }
            m_5695_();
        }
        
        @Override
        protected void m_5695_() {
            long limit = (long) (f_93577_ * MAX_LIMIT);
            // Values under 10240 B/s snap to 0, so the far-left end of the track reads as
            // Unlimited.
            if (limit < 10240) limit = 0; // 10 KB/s min or unlimited
            this.m_93666_(Component.m_237113_(formatBytesPerSecond(limit)));
        }
        
        @Override
        protected void m_5697_() {
            long limit = (long) (f_93577_ * MAX_LIMIT);
            if (limit < 10240) limit = 0;
            // The same floored value goes to both the config and the manager, so the label above
            // and the stored limit match.
            config.setDownloadBandwidthLimit(limit);
            worldManager.setBandwidthLimit(limit);
            statusMessage = "§aBandwidth limit updated";
        }
    }
}
