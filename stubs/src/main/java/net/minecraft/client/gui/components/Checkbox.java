// Stand-in for the game's Checkbox: a click toggles it.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class Checkbox extends AbstractWidget {
    private boolean selected;

    public Checkbox(int x, int y, int width, int height, Component message, boolean selected) {
        super(x, y, width, height, message);
        this.selected = selected;
    }

    public boolean m_93840_() {
        return selected;
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        selected = !selected;
    }

    @Override
    public void render(GuiGraphics graphics, Font font, int mouseX, int mouseY) {
        // Draws flat squares where the game's Checkbox draws its texture.
        graphics.m_280509_(x, y, x + height, y + height, 0xFF4A4A55);
        if (selected) {
            graphics.m_280509_(x + 5, y + 5, x + height - 5, y + height - 5, 0xFFFFFFFF);
        }
        graphics.m_280488_(font, message.getString(), x + height + 4, y + (height - 8) / 2, 0xFFFFFF);
    }
}
