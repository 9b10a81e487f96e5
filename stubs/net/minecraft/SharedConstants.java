// Stand-in for Minecraft's SharedConstants: only what this mod calls; the game itself is not served here.
package net.minecraft;

public final class SharedConstants {
    private static final WorldVersion VERSION = () -> "1.21.1";

    private SharedConstants() {}

    /**
     * Does nothing; the version is fixed.
     */
    public static void tryDetectVersion() {}

    public static WorldVersion getCurrentVersion() { return VERSION; }
}
