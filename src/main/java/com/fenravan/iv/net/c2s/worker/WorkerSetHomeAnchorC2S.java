/*
 * Client-to-server payload carrying a block position where the player wants to anchor a worker's
 * home. On the server thread, the handler first checks that the player can reach the block and
 * that a villagers-home block entity is there. It then searches the workers within a chunk radius
 * of 1 around that block's chunk for the nearest one closer than 16 blocks, and asks the home to
 * assign that worker a free bed. Only when a bed is granted does the worker receive the position,
 * both through setHome and as a long in its persistent data. Each failure path sends the player an
 * error message instead.
 */
package com.fenravan.iv.net.c2s.worker;

import com.fenravan.iv.registry.WorkerRegistry;
import com.fenravan.iv.world.entity.BaseWorkerEntity;
import com.fenravan.iv.world.level.block.entity.VillagersHomeBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record WorkerSetHomeAnchorC2S(BlockPos pos) implements CustomPacketPayload {

    public static final Type<WorkerSetHomeAnchorC2S> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "worker_set_home_anchor")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, WorkerSetHomeAnchorC2S> STREAM_CODEC =
        StreamCodec.of(
            (buf, v) -> buf.writeBlockPos(v.pos()),
            buf -> new WorkerSetHomeAnchorC2S(buf.readBlockPos())
        );

    @Override public Type<WorkerSetHomeAnchorC2S> type() { return TYPE; }

    public static void handle(WorkerSetHomeAnchorC2S msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer sp) {
                // Rejects positions beyond the player's block interaction range plus a 4-block
                // margin, with no message to the player.
                if (!sp.canInteractWithBlock(msg.pos(), 4.0)) return;
                var be = sp.level().getBlockEntity(msg.pos());

                if (be instanceof VillagersHomeBlockEntity vh) {
                    // Finde den nächsten Worker
                    if (!(sp.level() instanceof net.minecraft.server.level.ServerLevel serverLevel)) return;

                    BaseWorkerEntity closestWorker = null;
                    // The starting bound is 16 * 16 = 256 squared blocks, so only workers strictly
                    // closer than 16 blocks qualify. A worker at exactly 16 blocks is skipped.
                    double closestDist = 16 * 16;

                    for (BaseWorkerEntity worker : WorkerRegistry.getInstance().getWorkersInChunkRadius(
                        serverLevel, new ChunkPos(msg.pos()), 1)) {
                        // Distance is measured to the block's integer corner coordinates, not its
                        // centre.
                        double dist = worker.distanceToSqr(msg.pos().getX(), msg.pos().getY(), msg.pos().getZ());
                        // The comparison is strict, so on a tie the worker found first in the
                        // registry's list is kept.
                        if (dist < closestDist) {
                            closestDist = dist;
                            closestWorker = worker;
                        }
                    }

                    if (closestWorker != null) {
                        // The bed is reserved before anything is written to the worker. If no bed
                        // is free, the worker's home and stored anchor stay unchanged.
                        boolean success = vh.assignFreeBed(closestWorker.getUUID());

                        if (success) {
                            closestWorker.setHome(msg.pos());
                            // Save home position as long
                            closestWorker.getPersistentData().putLong("iv_home_anchor", msg.pos().asLong());

                            com.fenravan.iv.util.MessageUtil.sendSuccess(sp, "Worker Home zugewiesen!");
                            com.fenravan.iv.util.PacketLogger.logPacketSuccess(
                                "WorkerSetHomeAnchorC2S",
                                sp,
                                "Home assigned"
                            );
                        } else {
                            com.fenravan.iv.util.MessageUtil.sendError(sp, "Keine freien Betten verfügbar");
                        }
                    } else {
                        com.fenravan.iv.util.MessageUtil.sendError(sp, "Kein Worker in der Nähe gefunden");
                    }
                } else {
                    com.fenravan.iv.util.MessageUtil.sendError(sp, "Kein VillagersHome Block gefunden");
                }
            }
        });
    }
}
