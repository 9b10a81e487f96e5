// Stand-in for Minecraft's Util: only what this mod calls; the game itself is not served here.
package net.minecraft;

import java.net.URI;

public final class Util {
    private Util() {}

    public static long getMillis() { return System.nanoTime() / 1000000L; }

    public static long getNanos() { return System.nanoTime(); }

    /**
     * Always UNKNOWN, unlike the game.
     */
    public static OS getPlatform() { return OS.UNKNOWN; }

    public enum OS {
        LINUX,
        WINDOWS,
        OSX,
        UNKNOWN;

        public void openUri(URI uri) {}

        public void openUri(String uri) {}
    }
}
