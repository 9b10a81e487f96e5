/*
 * Handles a client request to bind the nearest available lumberjack to the sawmill at the sent
 * position, on the server thread. It first recounts how many registered lumberjacks already point
 * at this sawmill and stores that count, capped at the sawmill's maximum. It then picks the
 * closest lumberjack bound elsewhere or nowhere. If the sawmill has room, it lowers the old
 * sawmill's count, points the worker at the new sawmill and raises its count. Each outcome is
 * reported to the player as an action-bar message.
 */
package com.fenravan.iv.net.c2s.sawmill;

import com.fenravan.iv.registry.WorkerRegistry;
import com.fenravan.iv.world.entity.LumberjackEntity;
import com.fenravan.iv.world.level.block.entity.SawmillBlockEntity;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SawmillAssignLumberjackC2S(BlockPos sawmillPos) implements CustomPacketPayload {

    public static final Type<SawmillAssignLumberjackC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "sawmill_assign_lumberjack"));

    /**
     * The wire format is only the block position, which is decoded straight into the record's
     * single field.
     */
    public static final StreamCodec<ByteBuf, SawmillAssignLumberjackC2S> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, SawmillAssignLumberjackC2S::sawmillPos,
            SawmillAssignLumberjackC2S::new);

    @Override
    public Type<SawmillAssignLumberjackC2S> type() { return TYPE; }

    public static void handle(SawmillAssignLumberjackC2S msg, IPayloadContext ctx) {
        // enqueueWork defers the body to the main server thread, where reading block entities and
        // changing entities is allowed.
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer sp)) return;

            var level = sp.serverLevel();
            var be = level.getBlockEntity(msg.sawmillPos());
            // Any other block entity, or none, at the position ends the request after a message,
            // so nothing below runs without a sawmill.
            if (!(be instanceof SawmillBlockEntity sawmill)) {
                sp.displayClientMessage(net.minecraft.network.chat.Component.literal("[IV] Keine Sawmill gefunden!"), true);
                return;
            }

            // The stored count is rebuilt from the registry before use, so the capacity check
            // below sees the real number of bound lumberjacks. Example: three lumberjacks point
            // here and the maximum is 2, so 2 is stored.
            int actualAssigned = 0;
            for (var w : WorkerRegistry.getInstance().getWorkersByType(sp.serverLevel(), LumberjackEntity.class)) {
                if (msg.sawmillPos().equals(w.getSawmill())) actualAssigned++;
            }
            sawmill.setAssignedWorkers(Math.min(sawmill.getMaxWorkers(), actualAssigned));

            LumberjackEntity nearest = null;
            // This is a squared distance, so only lumberjacks closer than 32 blocks (32 × 32 =
            // 1024) can be chosen.
            double nearestDist = 1024.0;
            for (var w : WorkerRegistry.getInstance().getWorkersByType(sp.serverLevel(), LumberjackEntity.class)) {
                // Lumberjacks already bound to this sawmill are skipped, so the same worker is not
                // assigned and counted a second time.
                if (msg.sawmillPos().equals(w.getSawmill())) {
                    continue;
                }
                double dist = w.blockPosition().distSqr(msg.sawmillPos());
                // The strict less-than keeps the first lumberjack found when two are at the same
                // distance.
                if (dist < nearestDist) { nearestDist = dist; nearest = w; }
            }

            if (nearest == null) {
                sp.displayClientMessage(net.minecraft.network.chat.Component.literal("[IV] Kein Lumberjack in der Nähe gefunden!"), true);
                return;
            }
            // The capacity check runs after the nearest worker is found, so "no lumberjack nearby"
            // is reported before "full".
            if (sawmill.getAssignedWorkers() >= sawmill.getMaxWorkers()) {
                sp.displayClientMessage(net.minecraft.network.chat.Component.literal("[IV] Sawmill hat keine freie Worker-Kapazitaet."), true);
                return;
            }

            // The worker's old sawmill loses one from its count, floored at 0. If no sawmill block
            // entity remains at that position, no count changes. The old position is never this
            // sawmill, because those workers were skipped above.
            BlockPos previousSawmill = nearest.getSawmill();
            if (previousSawmill != null) {
                BlockEntity previousEntity = sp.serverLevel().getBlockEntity(previousSawmill);
                if (previousEntity instanceof SawmillBlockEntity previous) {
                    previous.setAssignedWorkers(Math.max(0, previous.getAssignedWorkers() - 1));
                }
            }

            nearest.setSawmill(msg.sawmillPos());
            // The new count is capped at the maximum again, although the check above already
            // leaves room for one more.
            sawmill.setAssignedWorkers(Math.min(sawmill.getMaxWorkers(), sawmill.getAssignedWorkers() + 1));
            sp.displayClientMessage(net.minecraft.network.chat.Component.literal("[IV] Lumberjack der Sawmill zugewiesen!"), true);
        });
    }
}
