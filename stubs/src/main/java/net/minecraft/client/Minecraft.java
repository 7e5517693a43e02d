// Stand-in for the game: holds the current screen and runs tasks on the window's thread (the AWT
// event thread). Tests make it with no window.
package net.minecraft.client;

import java.awt.EventQueue;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;

public class Minecraft {
    private static Minecraft instance;

    public final Gui f_91065_ = new Gui();
    public final int width = 854;
    public final int height = 480;
    public Screen f_91080_;
    /** Shown when a screen is set to null, as the game shows its title screen with no world. */
    public Screen titleScreen;

    public Minecraft() {
        instance = this;
    }

    public static Minecraft m_91087_() {
        return instance;
    }

    public void m_91152_(Screen newScreen) {
        if (f_91080_ != null) {
            f_91080_.m_7861_();
        }
        f_91080_ = newScreen != null ? newScreen : titleScreen;
        if (f_91080_ != null) {
            f_91080_.m_6575_(this, width, height);
        }
    }

    public void execute(Runnable task) {
        if (EventQueue.isDispatchThread()) {
            task.run();
        } else {
            EventQueue.invokeLater(task);
        }
    }
}
