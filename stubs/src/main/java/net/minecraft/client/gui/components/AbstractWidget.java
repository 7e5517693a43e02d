// Stand-in for the game's widget base: a box with a label that the screen draws and clicks.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget {
    public final int x;
    public final int y;
    public final int width;
    public final int height;
    protected Component message;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public void m_93666_(Component message) {
        this.message = message;
    }

    public Component getMessage() {
        return message;
    }

    /**
     * Any point inside the box counts as over it here; the game's widget also requires it to be
     * active and visible.
     */
    public boolean isMouseOver(double mouseX, double mouseY) {
        return mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    public void render(GuiGraphics graphics, Font font, int mouseX, int mouseY) {
        graphics.m_280509_(x, y, x + width, y + height, isMouseOver(mouseX, mouseY) ? 0xFF707080 : 0xFF4A4A55);
        graphics.m_280137_(font, message.getString(), x + width / 2, y + (height - 8) / 2, 0xFFFFFF);
    }

    public void onClick(double mouseX, double mouseY) {
    }

    public void onDrag(double mouseX, double mouseY) {
    }

    public void keyPressed(int keyCode) {
    }

    public void charTyped(char character) {
    }
}
