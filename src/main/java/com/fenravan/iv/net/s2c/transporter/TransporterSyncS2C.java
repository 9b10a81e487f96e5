/*
 * Syncs a transporter's id, its warehouse position packed into a long, and its active flag to one
 * client. send builds the payload on the server and writes it straight to the player's connection.
 * handle defers the values to TransporterScreen.handleSyncActive on the client main thread. The
 * codec reads the three fields back in the order it writes them.
 */
package com.fenravan.iv.net.s2c.transporter;

import com.fenravan.iv.client.screen.TransporterScreen;
import com.fenravan.iv.world.entity.TransporterEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record TransporterSyncS2C(int id, long warehousePos, boolean active) implements CustomPacketPayload {
    public static final Type<TransporterSyncS2C> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "transporter_sync"));

    public static final StreamCodec<RegistryFriendlyByteBuf, TransporterSyncS2C> STREAM_CODEC =
            StreamCodec.of(
                    (RegistryFriendlyByteBuf buf, TransporterSyncS2C v) -> {
                        // Field order here must match the constructor-argument reads in the
                        // decoder below.
                        buf.writeVarInt(v.id());
                        buf.writeLong(v.warehousePos());
                        buf.writeBoolean(v.active());
                    },
                    buf -> new TransporterSyncS2C(buf.readVarInt(), buf.readLong(), buf.readBoolean())
            );

    @Override public Type<TransporterSyncS2C> type() { return TYPE; }

    public static void handle(TransporterSyncS2C msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> TransporterScreen.handleSyncActive(msg.id(), msg.warehousePos(), msg.active()));
    }

    /** Helper para enviar el sync al jugador */
    public static void send(TransporterEntity t, ServerPlayer sp) {
        // A missing entity or player sends nothing.
        if (t == null || sp == null) return;

        long wPos;

        // Sin warehouse asignado, usa la posición guardada en los datos persistentes
        BlockPos p = t.getAssignedWarehousePos();
        // With no assigned warehouse the position comes from persistent data under "iv_w_pos";
        // CompoundTag.getLong gives 0 if that key was never written.
        wPos = (p != null) ? p.asLong() : t.getPersistentData().getLong("iv_w_pos");


        // Sending through this player's connection means only that player receives the sync.
        sp.connection.send(
                new ClientboundCustomPayloadPacket(
                        new TransporterSyncS2C(t.getId(), wPos, t.isActive())
                )
        );
    }

}
