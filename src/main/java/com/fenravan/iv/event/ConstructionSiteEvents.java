/*
 * Feeds server-side block changes and player session events into the per-level
 * ConstructionSiteManager and drives its tick. Placements and breaks queue the changed position
 * and its six neighbours. Login, logout, respawn and dimension change reset that player's session
 * in every server level. Each level's manager is ticked after that level's own tick.
 */
package com.fenravan.iv.event;

import com.fenravan.iv.citizen.construction.ConstructionSiteManager;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

@EventBusSubscriber(modid = "intelligentvillagers")
public final class ConstructionSiteEvents {
    private ConstructionSiteEvents() {
    }

    @SubscribeEvent
    public static void onTick(LevelTickEvent.Post event) {
        // Client levels also fire this event; the instanceof check limits ticking to server
        // levels, with one manager per level.
        if (event.getLevel() instanceof ServerLevel level) {
            ConstructionSiteManager.get(level).tick(level);
        }
    }

    /**
     * LOWEST priority lets every other handler see the placement first, so the isCanceled check
     * queues only changes that no other listener has cancelled.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void placed(BlockEvent.EntityPlaceEvent event) {
        if (!event.isCanceled() && event.getLevel() instanceof ServerLevel level) {
            queue(level, event.getPos());
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void broken(BlockEvent.BreakEvent event) {
        if (!event.isCanceled() && event.getLevel() instanceof ServerLevel level) {
            queue(level, event.getPos());
        }
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        resetSession(event);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        resetSession(event);
    }

    @SubscribeEvent
    public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
        resetSession(event);
    }

    @SubscribeEvent
    public static void changeDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        resetSession(event);
    }

    /**
     * Loops over all server levels rather than only the player's current one, so a session left in
     * the previous dimension is cleared too.
     */
    private static void resetSession(PlayerEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && player.getServer() != null) {
            for (ServerLevel level : player.getServer().getAllLevels()) {
                ConstructionSiteManager.get(level).resetPlayerSession(player.getUUID());
            }
        }
    }

    private static void queue(ServerLevel level, BlockPos pos) {
        ConstructionSiteManager manager = ConstructionSiteManager.get(level);
        manager.queueWorldChange(pos);
        // Example: a change at (10, 64, 10) queues seven positions: that position plus (10, 63,
        // 10), (10, 65, 10), (10, 64, 9), (10, 64, 11), (9, 64, 10) and (11, 64, 10).
        for (Direction direction : Direction.values()) {
            manager.queueWorldChange(pos.relative(direction));
        }
    }
}
