// Stand-in for the game's EditBox: typing and Backspace edit it while it has focus.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private String value = "";
    private int maxLength = 32;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public String m_94155_() {
        return value;
    }

    public void m_94199_(int maxLength) {
        this.maxLength = maxLength;
    }

    @Override
    public void charTyped(char character) {
        // Appends at the end and takes any character, where the game's EditBox inserts at its
        // cursor and drops characters that chat disallows.
        if (value.length() < maxLength) {
            value += character;
        }
    }

    @Override
    public void keyPressed(int keyCode) {
        if (keyCode == 259 && !value.isEmpty()) {
            value = value.substring(0, value.length() - 1);
        }
    }

    @Override
    public void render(GuiGraphics graphics, Font font, int mouseX, int mouseY) {
        graphics.m_280509_(x, y, x + width, y + height, 0xFFA0A0A0);
        graphics.m_280509_(x + 1, y + 1, x + width - 1, y + height - 1, 0xFF000000);
        graphics.m_280488_(font, value, x + 4, y + (height - 8) / 2, 0xE0E0E0);
    }
}
