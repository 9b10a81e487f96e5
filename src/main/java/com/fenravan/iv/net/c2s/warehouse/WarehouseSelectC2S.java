/*
 * Client-to-server payload that adjusts either the source or the destination selection of a
 * warehouse by a signed amount. The handler resolves the warehouse, passes the flag and the delta
 * to adjustSel, and then calls broadcastSync.
 */
package com.fenravan.iv.net.c2s.warehouse;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record WarehouseSelectC2S(BlockPos warehousePos, boolean isSource, int delta) implements CustomPacketPayload {
    public static final Type<WarehouseSelectC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "warehouse_select"));
    /**
     * The delta uses the fixed four-byte INT codec, while the rename payload sends its index as
     * VAR_INT. Both carry negative values, so -1 arrives as -1.
     */
    public static final StreamCodec<ByteBuf, WarehouseSelectC2S> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, WarehouseSelectC2S::warehousePos,
            ByteBufCodecs.BOOL,    WarehouseSelectC2S::isSource,
            ByteBufCodecs.INT,     WarehouseSelectC2S::delta,
            WarehouseSelectC2S::new
    );

    @Override public Type<WarehouseSelectC2S> type() { return TYPE; }

    public static void handle(WarehouseSelectC2S msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer sp)) return;
            var w = WarehousePacketGuard.getNearbyWarehouse(sp, msg.warehousePos());
            if (w == null) return;
            // No range check happens here. Any delta the client sends, large or negative, reaches
            // adjustSel unchanged, and isSource picks which selection it applies to.
            w.adjustSel(msg.isSource(), msg.delta());
            w.broadcastSync();
        });
    }
}
