/*
 * Lets a client ask for the current state of a nearby transporter. It resolves the transporter and
 * looks up its assigned warehouse, which can enroll the transporter as a worker and broadcast a
 * warehouse sync as a side effect. It then sends the route list, built from that warehouse or from
 * the transporter alone when there is none, and finally sends the transporter sync.
 */
package com.fenravan.iv.net.c2s.transporter;

import com.fenravan.iv.net.s2c.transporter.TransporterSyncS2C;
import com.fenravan.iv.world.entity.TransporterEntity;
import com.fenravan.iv.world.level.block.entity.WarehouseBlockEntity;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record TransporterRequestSyncC2S(int entityId) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<TransporterRequestSyncC2S> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "transporter_request_sync"));

    /**
     * The payload is only the entity id, encoded as a VarInt.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, TransporterRequestSyncC2S> STREAM_CODEC =
            StreamCodec.of(
                    (buf, v) -> buf.writeVarInt(v.entityId()),
                    buf -> new TransporterRequestSyncC2S(buf.readVarInt())
            );

    @Override
    public CustomPacketPayload.Type<TransporterRequestSyncC2S> type() {
        return TYPE;
    }

    public static void handle(TransporterRequestSyncC2S msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer sp)) return;

            TransporterEntity t = TransporterPacketGuard.getNearbyTransporter(sp, msg.entityId());
            if (t == null) return;

            // ✅ Warehouse holen und ggf. Worker automatisch hinzufügen
            WarehouseBlockEntity warehouse = TransporterPacketGuard.getAssignedWarehouse(sp, t);

            // Routen senden (Warehouse kann null sein - dann Compat-Routen)
            TransporterPacketGuard.sendRoutes(sp, t, warehouse);

            // Routes are sent first and the transporter sync second, each to the requesting
            // player.
            TransporterSyncS2C.send(t, sp);
        });
    }
}
