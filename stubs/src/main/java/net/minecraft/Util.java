// Stand-in for Minecraft's Util: opening an address only prints it.
package net.minecraft;

public class Util {
    public static OS m_137581_() {
        return OS.LINUX;
    }

    public enum OS {
        LINUX;

        public void m_137646_(String uri) {
            System.out.println("[Util] openUri: " + uri);
        }
    }
}
