// Stand-in for Minecraft's GameEvent: only what this mod calls; the game itself is not served here.
package net.minecraft.world.level.gameevent;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

public record GameEvent(int notificationRadius) {
    public static final Holder<GameEvent> ENTITY_PLACE = Holder.direct(new GameEvent(16));
    public static final Holder<GameEvent> BLOCK_CHANGE = Holder.direct(new GameEvent(16));

    public record Context(Entity sourceEntity, BlockState affectedState) {
        public static Context of(Entity entity) { return new Context(entity, null); }

        public static Context of(Entity entity, BlockState state) { return new Context(entity, state); }

        public static Context of(BlockState state) { return new Context(null, state); }
    }
}
