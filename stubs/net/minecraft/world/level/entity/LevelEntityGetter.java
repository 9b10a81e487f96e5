// Stand-in for Minecraft's LevelEntityGetter: only what this mod calls; the game itself is not served here.
package net.minecraft.world.level.entity;

import java.util.UUID;

public interface LevelEntityGetter<T> {
    T get(int id);

    T get(UUID uuid);

    Iterable<T> getAll();
}
