// Stand-in for Minecraft's ClientPackSource: only what this mod calls; the game itself is not served here.
package net.minecraft.client.resources;

public class ClientPackSource {
}
