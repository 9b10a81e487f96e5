// Stand-in for Minecraft's StreamMemberEncoder: only what this mod calls; the game itself is not served here.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamMemberEncoder<O, T> {
    void encode(T value, O buffer);
}
