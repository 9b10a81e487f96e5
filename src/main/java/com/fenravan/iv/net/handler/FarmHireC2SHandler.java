/*
 * Assigns a named farmer to a farm block when a player requests it from the client. On the main
 * thread, the sender must be a ServerPlayer within interaction reach of the farm position. The
 * level must allow interaction there, and the position must hold a FarmBlockEntity. The handler
 * then searches registered farmers in that level for one within 128 blocks of the farm's center
 * whose name matches exactly. If one is found, the link is recorded on both the farmer and the
 * farm, and the player gets a chat message either way.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.net.c2s.farm.FarmHireC2S;
import com.fenravan.iv.registry.WorkerRegistry;
import com.fenravan.iv.world.entity.FarmerEntity;
import com.fenravan.iv.world.level.block.entity.FarmBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class FarmHireC2SHandler {
    public static void handlePacket(FarmHireC2S packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player contextPlayer = context.player();
            if (!(contextPlayer instanceof ServerPlayer player)) {
                return;
            }
            ServerLevel level = player.serverLevel();
            BlockPos farmPos = packet.farmPos();
            String farmerName = packet.farmerName();
            // Failing the 4.0 reach check or the level's interaction check ends handling without
            // any message to the player.
            if (!player.canInteractWithBlock(farmPos, 4.0) || !level.mayInteract(player, farmPos)) {
                return;
            }

            BlockEntity blockEntity = level.getBlockEntity(farmPos);
            if (!(blockEntity instanceof FarmBlockEntity farm)) {
                return;
            }

            FarmerEntity targetFarmer = null;
            // 128 squared is 16384. Distances are measured to the center of the farm block, not to
            // the player.
            final double radiusSq = 128.0 * 128.0; // Search radius from the farm's position

            // Search for a farmer with the given name nearby
            for (FarmerEntity farmer : WorkerRegistry.getInstance().getWorkersByType(level, FarmerEntity.class)) {
                if (farmer.distanceToSqr(Vec3.atCenterOf(farmPos)) > radiusSq) {
                    continue;
                }
                // Names must match exactly and case-sensitively. If several farmers in range share
                // a name, the first one in registry iteration order is chosen.
                if (farmer.getName().getString().equals(farmerName)) {
                    targetFarmer = farmer;
                    break;
                }
            }

            if (targetFarmer == null) {
                player.sendSystemMessage(Component.translatable("message.intelligentvillagers.farm.farmer_not_found"));
                return;
            }

            // This is the actual job assignment
            targetFarmer.setAssignedFarmPos(farmPos);
            // The farm stores the farmer's entity id, while the farmer stores the farm's position,
            // so each side can refer to the other.
            farm.addAssignedFarmer(targetFarmer.getId());

            // The name that the client sent is echoed back in the confirmation.
            player.sendSystemMessage(Component.translatable("message.intelligentvillagers.farm.farmer_assigned", farmerName));
        });
    }
}
