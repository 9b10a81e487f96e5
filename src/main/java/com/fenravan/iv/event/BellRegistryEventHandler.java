/*
 * Keeps the per-level BellRegistry in step with bells on the server. Placing a bell registers its
 * position, breaking one unregisters it, and each full chunk that loads is handed to the registry
 * for indexing. Client-side levels are ignored throughout.
 */
package com.fenravan.iv.event;

import com.fenravan.iv.registry.BellRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps {@link BellRegistry} up to date:
 * <ul>
 *   <li>{@code EntityPlaceEvent} for BELL — register</li>
 *   <li>{@code BreakEvent} for BELL — unregister</li>
 *   <li>{@code ChunkEvent.Load} — index chunk</li>
 * </ul>
 */
@EventBusSubscriber(modid = "intelligentvillagers")
public class BellRegistryEventHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(BellRegistryEventHandler.class);

    @SubscribeEvent
    public static void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (!event.getPlacedBlock().is(Blocks.BELL)) return;
        // The registry receives an immutable copy, so a mutable position reused by the caller
        // cannot change the stored key.
        BlockPos pos = event.getPos().immutable();
        if (BellRegistry.get(level).register(pos)) {
            LOGGER.info("[BellRegistry] bell placed at {} is now known", pos);
        }
    }

    @SubscribeEvent
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // Checks the state being broken, as carried by the event, rather than reading the level.
        if (!event.getState().is(Blocks.BELL)) return;
        BlockPos pos = event.getPos().immutable();
        if (BellRegistry.get(level).unregister(pos)) {
            LOGGER.info("[BellRegistry] bell at {} was removed", pos);
        }
    }

    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // Only LevelChunk instances are indexed; other chunk kinds passed to the load event are
        // skipped.
        if (event.getChunk() instanceof LevelChunk chunk) {
            try {
                BellRegistry.get(level).indexChunk(chunk);
            } catch (Throwable t) {
                // Defensive net so a failure here can never nuke the tick.
                LOGGER.warn("[BellRegistry] indexing chunk {} failed: {}",
                        chunk.getPos(), t.toString());
            }
        }
    }
}
