/*
 * Links a water purifier entity to a well crank or evaporation basin position on the server. The
 * work is queued onto the main thread and the purifier is looked up by entity id in the sender's
 * level. The block at the requested position must be the expected registered block before the
 * matching setter stores the position. Requests that fail any check leave the purifier unchanged,
 * and unknown target types are ignored.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.net.c2s.waterpurifier.SetWaterPurifierTargetC2S;
import com.fenravan.iv.registry.ModBlocks;
import com.fenravan.iv.world.entity.WaterPurifierEntity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the SetWaterPurifierTargetC2S packet.
 * Links a Well Crank and Evaporation Basin to a Water Purifier entity.
 */
public class SetWaterPurifierTargetC2SHandler {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(SetWaterPurifierTargetC2SHandler.class);
    
    public static void handle(SetWaterPurifierTargetC2S packet, IPayloadContext ctx) {
        // Queued because it reads block states and changes an entity, which must happen on the
        // main server thread.
        ctx.enqueueWork(() -> {
            Player contextPlayer = ctx.player();
            // A context player that is not a ServerPlayer ends the request without logging.
            if (!(contextPlayer instanceof ServerPlayer player)) {
                return;
            }
            
            Entity entity = player.level().getEntity(packet.entityId());
            // An unknown id, or an entity of another type, is logged and the request is dropped.
            if (!(entity instanceof WaterPurifierEntity purifier)) {
                LOGGER.warn("WaterPurifier entity not found: {}", packet.entityId());
                return;
            }
            
            // Set the appropriate target based on type
            // 0 = WELL_CRANK, 1 = EVAPORATION_BASIN
            switch (packet.targetType()) {
                case 0: // WELL_CRANK
                    BlockState crankState = player.level().getBlockState(packet.targetPos());
                    // The crank position is stored only if the block there really is a well crank,
                    // so arbitrary positions from the packet are never linked.
                    if (!crankState.is((Block) ModBlocks.WELL_CRANK.get())) {
                        LOGGER.warn("Rejected invalid WaterPurifier crank target {} for entity {}",
                            packet.targetPos(), packet.entityId());
                        return;
                    }
                    purifier.setCrankPos(packet.targetPos());
                    LOGGER.info("Set crank position for WaterPurifier {} to {}", 
                        packet.entityId(), packet.targetPos());
                    break;
                    
                case 1: // EVAPORATION_BASIN
                    BlockState basinState = player.level().getBlockState(packet.targetPos());
                    // The same block-type check applies to the evaporation basin target.
                    if (!basinState.is((Block) ModBlocks.EVAPORATION_BASIN.get())) {
                        LOGGER.warn("Rejected invalid WaterPurifier basin target {} for entity {}",
                            packet.targetPos(), packet.entityId());
                        return;
                    }
                    purifier.setBasinPos(packet.targetPos());
                    LOGGER.info("Set basin position for WaterPurifier {} to {}", 
                        packet.entityId(), packet.targetPos());
                    break;
                    
                // Any type other than 0 or 1 leaves the purifier unchanged and logs nothing.
                default:
                    break;
            }
        });
    }
}
