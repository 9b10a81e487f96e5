/*
 * Hires a miner for a mine on a player's request, after a range check, through the shared
 * WorkerRecruitmentHelper.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.logic.WorkerRecruitmentHelper;
import com.fenravan.iv.net.c2s.mine.MineHireC2S;
import com.fenravan.iv.validation.ValidationPipeline;
import com.fenravan.iv.world.level.block.entity.MineBlockEntity;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class MineHireC2SHandler {

    public static void handlePacket(final MineHireC2S packet, final IPayloadContext context) {
        context.enqueueWork(() -> {
            // Only handle packets sent by a server player
            if (!(context.player() instanceof ServerPlayer player)) {
                return;
            }

            ServerLevel level = player.serverLevel();

            // Player must be near the mine
            if (!new ValidationPipeline(player)
                .requireInRange(packet.minePos(), 512.0)
                .validate()) {
                // The pipeline checks only range, so the mine itself is checked by hand below, and
                // a missing mine sends the block-not-found message.
                return;
            }

            // Get the mine block entity
            BlockEntity blockEntity = level.getBlockEntity(packet.minePos());
            // Any other block entity at the position is treated the same as none.
            if (!(blockEntity instanceof MineBlockEntity)) {
                player.sendSystemMessage(Component.translatable("message.intelligentvillagers.mine.block_not_found"));
                return;
            }

            // Recruit a miner via the shared recruitment helper
            WorkerRecruitmentHelper.hireWorker(player, level, "miner", packet.minePos(), null);
        });
    }
}
