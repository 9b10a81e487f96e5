package com.fenravan.iv.net.handler;

import com.fenravan.iv.net.c2s.mine.MineRecallMinerC2S;
import com.fenravan.iv.validation.ValidationPipeline;
import com.fenravan.iv.world.level.block.entity.MineBlockEntity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class MineRecallMinerC2SHandler {

    /**
     * Runs on the server thread through enqueueWork.
     */
    public static void handlePacket(final MineRecallMinerC2S packet, final IPayloadContext context) {
        context.enqueueWork(() -> {
            // Only handle packets sent by a server player
            if (!(context.player() instanceof ServerPlayer player)) {
                return;
            }

            // Player must be near a loaded mine
            if (!new ValidationPipeline(player)
                .requireInRange(packet.minePos(), 512.0)
                .requireBlockEntity(packet.minePos(), MineBlockEntity.class)
                .validate()) {
                // A request out of range or without a loaded mine is dropped here without action.
                return;
            }

            // Get the mine block entity
            BlockEntity blockEntity = player.level().getBlockEntity(packet.minePos());
            // The pipeline has already checked the type; this cast only provides the typed
            // reference.
            if (!(blockEntity instanceof MineBlockEntity mine)) {
                return;
            }

            // Call the miner back out of its shaft
            mine.recallMiner(packet.getMinerUUID());
        });
    }
}
