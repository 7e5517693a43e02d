// Stand-in for the game's GuiGraphics: draws with Java2D at GUI scale 1 and keeps the strings it
// drew, so a test can read what a player sees.
package net.minecraft.client.gui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;

public class GuiGraphics {
    private final Graphics2D graphics;
    public final List<String> texts = new ArrayList<>();

    public GuiGraphics(Graphics2D graphics) {
        this.graphics = graphics;
    }

    public void m_280137_(Font font, String text, int x, int y, int colour) {
        m_280488_(font, text, x - font.m_92895_(text) / 2, y, colour);
    }

    public void m_280488_(Font font, String text, int x, int y, int colour) {
        String plain = Font.strip(text);
        texts.add(plain);
        graphics.setFont(font.awtFont);
        graphics.setColor(new Color(colour | 0xFF000000, true));
        graphics.drawString(plain, x, y + font.ascent);
    }

    public void m_280509_(int x1, int y1, int x2, int y2, int argb) {
        graphics.setColor(new Color(argb, true));
        graphics.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    public void m_280588_(int x1, int y1, int x2, int y2) {
        graphics.setClip(x1, y1, x2 - x1, y2 - y1);
    }

    public void m_280618_() {
        graphics.setClip(null);
    }
}
