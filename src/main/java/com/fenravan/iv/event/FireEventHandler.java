package com.fenravan.iv.event;

import com.fenravan.iv.city.FireRegistry;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.BaseFireBlock;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * Keeps the fire registry the firefighters work from up to date: fires that are lit are
 * registered, and fires that burnt out or were put out are dropped every 200 ticks.
 */
@EventBusSubscriber(modid = "intelligentvillagers")
public final class FireEventHandler {
    private FireEventHandler() {}

    @SubscribeEvent
    public static void onFirePlaced(BlockEvent.EntityPlaceEvent event) {
        if (event.getLevel() instanceof ServerLevel level && event.getPlacedBlock().getBlock() instanceof BaseFireBlock) {
            FireRegistry.get(level).registerFire(event.getPos().immutable(), level.getGameTime());
        }
    }

    /** Called by the consolidated tick dispatcher. */
    public static void dispatchLevelTick(ServerLevel level) {
        FireRegistry.get(level).cleanupStaleEntries(level);
    }
}
