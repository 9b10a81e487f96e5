// Stand-in for NeoForge's TriState: only what this mod calls; the game itself is not served here.
package net.neoforged.neoforge.common.util;

public enum TriState {
    TRUE,
    DEFAULT,
    FALSE
}
