// Stand-in for the game's slider: a click or drag sets the value (0..1) from the mouse x.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public abstract class AbstractSliderButton extends AbstractWidget {
    protected double f_93577_;

    protected AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.f_93577_ = value;
    }

    protected abstract void m_5695_();

    protected abstract void m_5697_();

    @Override
    public void onClick(double mouseX, double mouseY) {
        // Both hooks run on every click here, whereas the game's slider applies the value only
        // when it changed, though it updates the message either way.
        f_93577_ = Math.max(0.0, Math.min(1.0, (mouseX - (x + 4)) / (width - 8)));
        m_5697_();
        m_5695_();
    }

    @Override
    public void onDrag(double mouseX, double mouseY) {
        onClick(mouseX, mouseY);
    }

    @Override
    public void render(GuiGraphics graphics, Font font, int mouseX, int mouseY) {
        graphics.m_280509_(x, y, x + width, y + height, 0xFF2A2A30);
        int handleX = x + (int) (f_93577_ * (width - 8));
        graphics.m_280509_(handleX, y, handleX + 8, y + height, 0xFFA0A0A8);
        graphics.m_280137_(font, message.getString(), x + width / 2, y + (height - 8) / 2, 0xFFFFFF);
    }
}
