// Stand-in for the game's Screen: keeps its widgets, draws them and passes input to them.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    public Minecraft f_96541_;
    public int f_96543_;
    public int f_96544_;
    public Font f_96547_;
    public final List<AbstractWidget> widgets = new ArrayList<>();
    private AbstractWidget focused;

    protected Screen(Component title) {
    }

    public void m_6575_(Minecraft minecraft, int width, int height) {
        this.f_96541_ = minecraft;
        // Makes a fresh Font on each init here; the game's Screen takes the client's shared font
        // instead.
        this.f_96547_ = new Font();
        this.f_96543_ = width;
        this.f_96544_ = height;
        widgets.clear();
        focused = null;
        m_7856_();
    }

    protected void m_7856_() {
    }

    protected <T extends AbstractWidget> T m_142416_(T widget) {
        widgets.add(widget);
        return widget;
    }

    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (int i = 0; i < widgets.size(); i++) {
            widgets.get(i).render(graphics, f_96547_, mouseX, mouseY);
        }
    }

    public void m_280273_(GuiGraphics graphics) {
        graphics.m_280509_(0, 0, f_96543_, f_96544_, 0xFF202030);
    }

    public void m_7861_() {
    }

    public boolean m_6913_() {
        return true;
    }

    public void m_7379_() {
        f_96541_.m_91152_(null);
    }

    public boolean m_7043_() {
        return true;
    }

    public boolean m_6375_(double mouseX, double mouseY, int button) {
        focused = null;
        for (int i = widgets.size() - 1; i >= 0 && button == 0; i--) {
            if (widgets.get(i).isMouseOver(mouseX, mouseY)) {
                focused = widgets.get(i);
                focused.onClick(mouseX, mouseY);
                return true;
            }
        }
        return false;
    }

    public void mouseDragged(double mouseX, double mouseY) {
        if (focused != null) {
            focused.onDrag(mouseX, mouseY);
        }
    }

    public void m_94757_(double mouseX, double mouseY) {
    }

    /**
     * Scrolling reaches no widget here, unlike the game's Screen, which offers it to the child
     * under the mouse.
     */
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        return false;
    }

    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256 && m_6913_()) {
            m_7379_();
            return true;
        }
        if (focused != null) {
            focused.keyPressed(keyCode);
        }
        return focused != null;
    }

    public boolean m_5534_(char character, int modifiers) {
        if (focused != null) {
            focused.charTyped(character);
        }
        return focused != null;
    }
}
