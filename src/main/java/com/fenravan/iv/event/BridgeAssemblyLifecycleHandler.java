/*
 * Cancels pending bridge shots and bridge builds when whatever they belong to goes away. The death
 * of any living entity aborts the builds it acts in. A player logging out aborts that player's
 * shots and the builds they own. Server shutdown aborts all shots and builds for that server.
 */
package com.fenravan.iv.event;

import com.fenravan.iv.pathfinding.terrain.TerrainBridgeBuilder;
import com.fenravan.iv.world.entity.BridgeAssemblyBoltEntity;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

@EventBusSubscriber(modid = "intelligentvillagers")
/** Aborts pending bridge shots and builds on death, logout and server stop. */
public final class BridgeAssemblyLifecycleHandler {
    private BridgeAssemblyLifecycleHandler() {}

    /**
     * Lowest priority runs this after other death listeners; a death they cancel is not delivered
     * here by default, so its builds carry on.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDeath(LivingDeathEvent event) {
        TerrainBridgeBuilder.abortActorBuilds(event.getEntity());
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Only server-side players hold shots and builds that need aborting.
        if (event.getEntity() instanceof ServerPlayer player) {
            BridgeAssemblyBoltEntity.abortPlayerShots(player);
            TerrainBridgeBuilder.abortOwnerBuilds(player);
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // The stopping server is passed in, so only state belonging to that server is cleared.
        BridgeAssemblyBoltEntity.abortServerShots(event.getServer());
        TerrainBridgeBuilder.abortServerBuilds(event.getServer());
    }
}
