// Stand-in for FML's LogicalSide: only what this mod calls; the game itself is not served here.
package net.neoforged.fml;

public enum LogicalSide {
    CLIENT,
    SERVER;

    public boolean isClient() {
        return this == CLIENT;
    }
}
