// Stand-in for Minecraft's LevelEntityGetter: only what this mod calls; the game itself is not served here.
package net.minecraft.world.level.entity;

import java.util.UUID;
import net.minecraft.util.AbortableIterationConsumer;
import net.minecraft.world.phys.AABB;

public interface LevelEntityGetter<T> {
    T get(int id);

    T get(UUID uuid);

    Iterable<T> getAll();

    <U extends T> void get(EntityTypeTest<T, U> test, AABB box, AbortableIterationConsumer<U> consumer);
}
