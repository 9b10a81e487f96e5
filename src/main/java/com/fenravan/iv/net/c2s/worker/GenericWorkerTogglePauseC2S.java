/*
 * Client-to-server payload carrying only an entity id, sent to flip the paused state of a worker
 * entity. The codec writes the id as a VarInt. The handler runs on the server thread through
 * enqueueWork and resolves the id in the sender's level. It toggles the pause only for a worker
 * that has no owner or is owned by the sender, and that is within 64 blocks.
 */
package com.fenravan.iv.net.c2s.worker;

import com.fenravan.iv.world.entity.BaseWorkerEntity;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client → Server: Pausiert oder setzt einen beliebigen BaseWorkerEntity fort.
 */
public record GenericWorkerTogglePauseC2S(int entityId) implements CustomPacketPayload {

    /**
     * Channel id under which this payload type is registered and matched.
     */
    public static final Type<GenericWorkerTogglePauseC2S> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "generic_worker_toggle_pause")
    );

    public static final StreamCodec<FriendlyByteBuf, GenericWorkerTogglePauseC2S> STREAM_CODEC =
            StreamCodec.of(
                    (buf, pkt) -> buf.writeVarInt(pkt.entityId),
                    buf -> new GenericWorkerTogglePauseC2S(buf.readVarInt()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(GenericWorkerTogglePauseC2S packet, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)) return;

            Entity entity = player.serverLevel().getEntity(packet.entityId);
            if (!(entity instanceof BaseWorkerEntity worker)) return;

            UUID ownerUuid = worker.getOwnerUUID();
            // A worker whose owner UUID is null can be toggled by any player. An owned worker can
            // only be toggled by its owner.
            if (ownerUuid != null && !ownerUuid.equals(player.getUUID())) return;
            // The limit is compared squared: 64 * 64 = 4096, so the worker must be no more than 64
            // blocks from the player.
            if (player.distanceToSqr(worker) > 64 * 64) return;

            // The new state is the inverse of the current one, so two identical packets cancel
            // each other out.
            worker.setPaused(!worker.isPaused());
        });
    }
}
