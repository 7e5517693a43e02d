// Stand-in for the game's chat: prints each message and keeps the lines for the window to show.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.network.chat.Component;

public class ChatComponent {
    public final List<String> lines = Collections.synchronizedList(new ArrayList<>());

    public void m_93785_(Component message) {
        System.out.println("[CHAT] " + message.getString());
        lines.add(message.getString());
    }
}
