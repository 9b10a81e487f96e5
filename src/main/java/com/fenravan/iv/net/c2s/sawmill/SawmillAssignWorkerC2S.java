/*
 * Handles a client request to add or remove a worker at a sawmill, on the server thread. A true
 * flag changes nothing and only tells the player in chat to use the lumberjack assignment action
 * instead. A false flag finds the closest lumberjack bound to this sawmill, clears its binding and
 * lowers the stored count by one. If no bound lumberjack exists, the stored count is reset to
 * zero.
 */
package com.fenravan.iv.net.c2s.sawmill;

import com.fenravan.iv.registry.WorkerRegistry;
import com.fenravan.iv.world.entity.LumberjackEntity;
import com.fenravan.iv.world.level.block.entity.SawmillBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SawmillAssignWorkerC2S(BlockPos pos, boolean assign) implements CustomPacketPayload {
    public static final Type<SawmillAssignWorkerC2S> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "sawmill_assign_worker"));

    /**
     * Field order on the wire is position, then one boolean, matching the order of the record's
     * components.
     */
    public static final StreamCodec<FriendlyByteBuf, SawmillAssignWorkerC2S> STREAM_CODEC = StreamCodec.composite(
        BlockPos.STREAM_CODEC,
        SawmillAssignWorkerC2S::pos,
        ByteBufCodecs.BOOL,
        SawmillAssignWorkerC2S::assign,
        SawmillAssignWorkerC2S::new
    );

    @Override
    public Type<SawmillAssignWorkerC2S> type() { return TYPE; }

    public static void handle(SawmillAssignWorkerC2S msg, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            Level level = player.level();

            BlockEntity blockEntity = level.getBlockEntity(msg.pos);
            if (!(blockEntity instanceof SawmillBlockEntity sawmill)) {
                player.sendSystemMessage(Component.translatable("message.intelligentvillagers.sawmill.not_found"));
                return;
            }

            // Both values are read before any change. The decrement below uses this stored count,
            // not a recount from the registry.
            int currentWorkers = sawmill.getAssignedWorkers();
            int maxWorkers = sawmill.getMaxWorkers();

            if (msg.assign) {
                player.sendSystemMessage(Component.literal("[IV] Bitte einen echten Holzfaeller ueber 'Zuweisen Holzfaeller' zuweisen."));
            } else {
                LumberjackEntity assigned = null;
                double nearestDist = Double.MAX_VALUE;
                // Unlike the assignment handler, this search has no distance limit. Any lumberjack
                // bound to this sawmill can be picked, with the closest one preferred.
                for (var w : WorkerRegistry.getInstance().getWorkersByType(player.serverLevel(), LumberjackEntity.class)) {
                    if (!msg.pos.equals(w.getSawmill())) continue;
                    double dist = w.blockPosition().distSqr(msg.pos);
                    if (dist < nearestDist) {
                        nearestDist = dist;
                        assigned = w;
                    }
                }

                if (assigned == null) {
                    // With no bound lumberjack left, a nonzero stored count cannot be right, so it
                    // is set to 0.
                    sawmill.setAssignedWorkers(0);
                    player.sendSystemMessage(Component.translatable("message.intelligentvillagers.sawmill.no_workers"));
                    return;
                }
                assigned.setSawmill(null);
                // Example: the stored count is 2 and one bound lumberjack is found, so the count
                // becomes 1. That count and the maximum are passed as arguments to the translated
                // message.
                sawmill.setAssignedWorkers(Math.max(0, currentWorkers - 1));
                player.sendSystemMessage(Component.translatable("message.intelligentvillagers.sawmill.worker_unassigned", sawmill.getAssignedWorkers(), maxWorkers));
            }
        });
    }
}
