// Stand-in for Minecraft's ProfilerFiller: only what this mod calls; the game itself is not served here.
package net.minecraft.util.profiling;

public interface ProfilerFiller {
    ProfilerFiller EMPTY = new ProfilerFiller() {};

    default void push(String name) {}

    default void pop() {}

    default void popPush(String name) {}
}
