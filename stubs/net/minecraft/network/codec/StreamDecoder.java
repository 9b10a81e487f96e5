// Stand-in for Minecraft's StreamDecoder: only what this mod calls; the game itself is not served here.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamDecoder<I, T> {
    T decode(I buffer);
}
