// Stand-in for NeoForge's Dist: only what this mod calls; the game itself is not served here.
package net.neoforged.api.distmarker;

public enum Dist {
    CLIENT,
    DEDICATED_SERVER;
}
