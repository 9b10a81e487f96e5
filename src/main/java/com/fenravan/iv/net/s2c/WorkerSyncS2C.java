/*
 * Sends a worker entity's paused flag, radius, status text and tool durability value to the client
 * and records them on that entity there. The codec writes the integers as VarInts and the status
 * as a UTF string, in record component order, which decode reads back identically. handle defers
 * the update to the client's main thread, finds the entity in the receiving player's level by
 * network id, and only when it is a BaseWorkerEntity stores the four values in its persistent data
 * under iv_synced_* keys for other client code to read.
 */
package com.fenravan.iv.net.s2c;

import com.fenravan.iv.world.entity.BaseWorkerEntity;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record WorkerSyncS2C(int entityId, boolean paused, int radius, String status, int toolDur) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<WorkerSyncS2C> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "worker_sync"));

    public static final StreamCodec<RegistryFriendlyByteBuf, WorkerSyncS2C> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public WorkerSyncS2C decode(RegistryFriendlyByteBuf buf) {
            // Arguments are evaluated left to right, so they read the buffer in the same order
            // encode wrote it.
            return new WorkerSyncS2C(buf.readVarInt(), buf.readBoolean(), buf.readVarInt(), buf.readUtf(), buf.readVarInt());
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, WorkerSyncS2C payload) {
            buf.writeVarInt(payload.entityId());
            buf.writeBoolean(payload.paused());
            buf.writeVarInt(payload.radius());
            buf.writeUtf(payload.status());
            buf.writeVarInt(payload.toolDur());
        }
    };

    @Override
    public Type<WorkerSyncS2C> type() {
        return TYPE;
    }

    public static void handle(final WorkerSyncS2C payload, final IPayloadContext context) {
        // Work is queued rather than run directly so the level and entity are touched on the main
        // thread.
        context.enqueueWork(() -> {
            Level level = context.player().level();
            Entity entity = level.getEntity(payload.entityId());
            
            // A missing entity, or one that is not a BaseWorkerEntity, makes the packet a no-op.
            if (entity instanceof BaseWorkerEntity worker) {
                worker.getPersistentData().putBoolean("iv_synced_paused", payload.paused());
                worker.getPersistentData().putInt("iv_synced_radius", payload.radius());
                worker.getPersistentData().putString("iv_synced_status", payload.status());
                worker.getPersistentData().putInt("iv_synced_tool_dur", payload.toolDur());
            }
        });
    }
}
