// Stand-in for Minecraft's ServerLevelAccessor: only what this mod calls; the game itself is not served here.
package net.minecraft.world.level;

import net.minecraft.server.level.ServerLevel;

public interface ServerLevelAccessor extends LevelAccessor {
    ServerLevel getLevel();
}
