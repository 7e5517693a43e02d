// Stand-in for the game's launcher (the host's part, nothing more): one Swing window that draws
// the current screen a few times a second and passes the mouse and keys to it. It constructs the
// @Mod class named on its command line, as the loader would, and shows the config screen that the
// mod registered, over a blank title screen with one button to open it again.
package net.minecraft.client.main;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.Timer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.fml.ModLoadingContext;

public class Main {
    private static int mouseX, mouseY;

    public static void main(String[] args) throws Exception {
        Minecraft minecraft = new Minecraft();
        Class.forName(args[0]).getDeclaredConstructor().newInstance();
        ConfigScreenHandler.ConfigScreenFactory factory =
            ModLoadingContext.get().getExtension(ConfigScreenHandler.ConfigScreenFactory.class);

        EventQueue.invokeAndWait(() -> {
            minecraft.titleScreen = new Screen(Component.m_237113_("Title")) {
                @Override
                protected void m_7856_() {
                    m_142416_(Button.m_253074_(Component.m_237113_("Mod Settings"),
                        button -> f_96541_.m_91152_(factory.screenFunction().apply(f_96541_, this)))
                        .m_252987_(f_96543_ / 2 - 100, f_96544_ / 2, 200, 20).m_253136_());
                }
            };
            minecraft.m_91152_(minecraft.titleScreen);
            minecraft.m_91152_(factory.screenFunction().apply(minecraft, minecraft.titleScreen));
            showWindow(minecraft);
        });
    }

    private static void showWindow(Minecraft minecraft) {
        JPanel panel = new JPanel() {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                GuiGraphics graphics = new GuiGraphics((Graphics2D) g);
                if (minecraft.f_91080_ != null) {
                    minecraft.f_91080_.m_88315_(graphics, mouseX, mouseY, 0);
                }
                List<String> chat = minecraft.f_91065_.m_93076_().lines;
                for (int i = Math.max(0, chat.size() - 5), y = minecraft.height - 60; i < chat.size(); i++, y += 10) {
                    graphics.m_280488_(minecraft.f_91080_.f_96547_, chat.get(i), 4, y, 0xFFFFFF);
                }
            }
        };
        MouseAdapter mouse = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // AWT numbers the buttons from 1 as left, middle and right, so this gives 0, 1 and
                // 2 in that order, while the game's GLFW codes put right at 1 and middle at 2.
                if (minecraft.f_91080_ != null) minecraft.f_91080_.m_6375_(e.getX(), e.getY(), e.getButton() - 1);
            }

            @Override
            public void mouseMoved(MouseEvent e) {
                mouseX = e.getX();
                mouseY = e.getY();
                if (minecraft.f_91080_ != null) minecraft.f_91080_.m_94757_(mouseX, mouseY);
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                mouseMoved(e);
                if (minecraft.f_91080_ != null) minecraft.f_91080_.mouseDragged(mouseX, mouseY);
            }

            @Override
            public void mouseWheelMoved(MouseWheelEvent e) {
                if (minecraft.f_91080_ != null) minecraft.f_91080_.m_6050_(e.getX(), e.getY(), -e.getPreciseWheelRotation());
            }
        };
        panel.addMouseListener(mouse);
        panel.addMouseMotionListener(mouse);
        panel.addMouseWheelListener(mouse);
        panel.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // Only Escape and Backspace become GLFW codes; other keys keep their AWT codes,
                // which agree with GLFW for letters and digits but not for keys such as Enter or
                // the arrows.
                int code = e.getKeyCode() == KeyEvent.VK_ESCAPE ? 256
                    : e.getKeyCode() == KeyEvent.VK_BACK_SPACE ? 259 : e.getKeyCode();
                if (minecraft.f_91080_ != null) minecraft.f_91080_.m_7933_(code, 0, 0);
            }

            @Override
            public void keyTyped(KeyEvent e) {
                if (minecraft.f_91080_ != null && e.getKeyChar() >= 32 && e.getKeyChar() != 127) {
                    minecraft.f_91080_.m_5534_(e.getKeyChar(), 0);
                }
            }
        });
        panel.setFocusable(true);
        panel.setPreferredSize(new Dimension(minecraft.width, minecraft.height));
        JFrame frame = new JFrame("Minecraft (stand-in)");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.add(panel);
        frame.setResizable(false);
        frame.pack();
        frame.setVisible(true);
        panel.requestFocusInWindow();
        new Timer(100, e -> panel.repaint()).start();
    }
}
