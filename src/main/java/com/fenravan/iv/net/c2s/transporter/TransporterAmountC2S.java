/*
 * Changes the amount on one route of the warehouse that a transporter is assigned to, adding the
 * given delta at the given route index. The handler first resolves a nearby transporter from the
 * entity id, then that transporter's assigned warehouse, and returns without a reply if either is
 * null. After the change, the current routes are sent back to the sender so the open screen shows
 * the new value.
 */
package com.fenravan.iv.net.c2s.transporter;

import com.fenravan.iv.world.entity.TransporterEntity;
import com.fenravan.iv.world.level.block.entity.WarehouseBlockEntity;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record TransporterAmountC2S(int entityId, int index, int delta) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<TransporterAmountC2S> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "transporter_amount"));
    /**
     * Three VarInts are sent in the order entity id, index, delta. A negative delta still encodes,
     * but it takes the full five bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, TransporterAmountC2S> STREAM_CODEC = StreamCodec.of(
        (buf, v) -> { buf.writeVarInt(v.entityId()); buf.writeVarInt(v.index()); buf.writeVarInt(v.delta()); },
        buf -> new TransporterAmountC2S(buf.readVarInt(), buf.readVarInt(), buf.readVarInt())
    );
    @Override public CustomPacketPayload.Type<TransporterAmountC2S> type() { return TYPE; }
    public static void handle(TransporterAmountC2S msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Player contextPlayer = ctx.player();
            if (!(contextPlayer instanceof ServerPlayer sp)) return;
            TransporterEntity t = TransporterPacketGuard.getNearbyTransporter(sp, msg.entityId());
            if (t == null) return;
            WarehouseBlockEntity warehouse = TransporterPacketGuard.getAssignedWarehouse(sp, t);
            if (warehouse == null) return;
            warehouse.adjustRouteAmount(msg.index(), msg.delta());
            // Routes are resent after each adjustment, even if adjustRouteAmount left the value
            // unchanged, so the client always redraws from the server's state.
            TransporterPacketGuard.sendRoutes(sp, t, warehouse);
        });
    }
}
