// Stand-in for Minecraft's ClientInformation: only what this mod calls; the game itself is not served here.
package net.minecraft.server.level;

public record ClientInformation(String language, int viewDistance) {
    public static ClientInformation createDefault() { return new ClientInformation("en_us", 2); }
}
