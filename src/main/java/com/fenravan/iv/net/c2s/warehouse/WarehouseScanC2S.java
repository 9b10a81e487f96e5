/*
 * Client-to-server payload that asks the warehouse to rescan its area. The handler looks up the
 * warehouse, then checks the box formed by its stored corners A and B with
 * WarehousePacketGuard.validateScanBox. Only if that passes does it run scanArea and
 * broadcastSync; a failed check leaves the warehouse untouched.
 */
package com.fenravan.iv.net.c2s.warehouse;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record WarehouseScanC2S(BlockPos warehousePos) implements CustomPacketPayload {
    public static final Type<WarehouseScanC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "warehouse_scan"));
    public static final StreamCodec<ByteBuf, WarehouseScanC2S> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, WarehouseScanC2S::warehousePos, WarehouseScanC2S::new
    );

    @Override public Type<WarehouseScanC2S> type() { return TYPE; }

    public static void handle(WarehouseScanC2S msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer sp)) return;
            var w = WarehousePacketGuard.getNearbyWarehouse(sp, msg.warehousePos());
            if (w == null) return;
            // The check uses the corners stored on the warehouse, not anything sent by the client,
            // so the payload carries only the warehouse position.
            if (!WarehousePacketGuard.validateScanBox(sp, w.getA(), w.getB())) return;
            w.scanArea();
            w.broadcastSync();
        });
    }
}
