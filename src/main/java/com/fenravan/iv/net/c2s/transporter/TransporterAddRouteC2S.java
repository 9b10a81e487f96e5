/*
 * Adds a transport route to the warehouse at the given position, described by two integers and a
 * string key. The handler resolves the warehouse through WarehousePacketGuard and drops the packet
 * without a reply when that returns null. Otherwise the boolean from addRoute chooses between a
 * success and an error message to the sender.
 */
package com.fenravan.iv.net.c2s.transporter;

import com.fenravan.iv.net.c2s.warehouse.WarehousePacketGuard;
import com.fenravan.iv.util.MessageUtil;
import com.fenravan.iv.world.level.block.entity.WarehouseBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record TransporterAddRouteC2S(BlockPos pos, int src, int dst, String key) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<TransporterAddRouteC2S> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "transporter_add_route"));
    /**
     * Both the writer and the reader use this limit, so a key longer than 128 characters fails
     * while the packet is being decoded and never reaches the handler.
     */
    private static final int MAX_KEY_LEN = 128;
    /**
     * The field order is position, src, dst, then key, and the reader must consume them in the
     * same order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, TransporterAddRouteC2S> STREAM_CODEC = StreamCodec.of(
        (buf, v) -> { buf.writeBlockPos(v.pos()); buf.writeVarInt(v.src()); buf.writeVarInt(v.dst()); buf.writeUtf(v.key(), MAX_KEY_LEN); },
        buf -> new TransporterAddRouteC2S(buf.readBlockPos(), buf.readVarInt(), buf.readVarInt(), buf.readUtf(MAX_KEY_LEN))
    );
    @Override public CustomPacketPayload.Type<TransporterAddRouteC2S> type() { return TYPE; }
    public static void handle(TransporterAddRouteC2S msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Player contextPlayer = ctx.player();
            if (!(contextPlayer instanceof ServerPlayer sp)) return;
            WarehouseBlockEntity w = WarehousePacketGuard.getNearbyWarehouse(sp, msg.pos());
            if (w == null) return;
            // The message depends only on what addRoute returns. A rejected route changes nothing
            // and only sends the error text.
            if (w.addRoute(msg.src(), msg.dst(), msg.key())) MessageUtil.sendActionSuccess(sp, "Route hinzugefuegt."); else MessageUtil.sendError(sp, "Route konnte nicht hinzugefuegt werden.");
        });
    }
}
