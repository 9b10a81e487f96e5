/*
 * Sets a farm's working area to a square centred on its marker, sized by the farm's radius and
 * spanning two blocks below to two above the marker, then confirms the radius in chat. It runs on
 * the server thread. It acts only when the marker's chunk is loaded and the player passes the
 * container validity check for that block entity.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.net.c2s.farm.FarmScanC2S;
import com.fenravan.iv.world.level.block.entity.FarmBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Handler for FarmScanC2S.
 * Sets the farm area around the marker from the farm radius and confirms it to the player.
 */
public class FarmScanC2SHandler {
    public static void handlePacket(FarmScanC2S pkt, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer player) {
                BlockPos pos = pkt.farmPos();
                // Checked before the block-entity lookup, so the lookup only runs for a position
                // whose chunk is already loaded.
                if (!player.level().isLoaded(pos)) {
                    return;
                }
                net.minecraft.world.level.block.entity.BlockEntity entity = player.level().getBlockEntity(pos);
                if (entity == null || !Container.stillValidBlockEntity(entity, player)) {
                    return;
                }

                if (entity instanceof FarmBlockEntity farm) {
                    // Get farm radius
                    int radius = farm.getFarmRadius();

                    // Calculate farm area centered on marker
                    int minX = pos.getX() - radius;
                    int maxX = pos.getX() + radius;
                    int minZ = pos.getZ() - radius;
                    int maxZ = pos.getZ() + radius;
                    int y = pos.getY();

                    // Example: marker (10,64,-5) with radius 4 gives corners (6,62,-9) and
                    // (14,66,-1), a 9×5×9 box. The upgrade handler's completion step rebuilds the
                    // area with the same formula.
                    BlockPos corner1 = new BlockPos(minX, y - 2, minZ);
                    BlockPos corner2 = new BlockPos(maxX, y + 2, maxZ);

                    // Save to farm
                    farm.setFarmArea1(corner1);
                    farm.setFarmArea2(corner2);

                    // Send confirmation back to player
                    player.sendSystemMessage(net.minecraft.network.chat.Component.translatable(
                        "message.intelligentvillagers.farm.area_scanned", radius));
                }
            }
        });
    }
}
