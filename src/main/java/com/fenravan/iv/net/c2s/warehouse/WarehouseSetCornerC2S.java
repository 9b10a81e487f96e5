package com.fenravan.iv.net.c2s.warehouse;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Setzt Ecke A/B mit strengen Validierungen:
 * - Spieler muss in der Nähe des Warehouses sein
 * - Ecke darf nicht zu weit vom Warehouse entfernt sein
 * - Box darf nicht zu groß sein
 */
public record WarehouseSetCornerC2S(BlockPos warehousePos, boolean isA, BlockPos cornerPos) implements CustomPacketPayload {
    public static final Type<WarehouseSetCornerC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "warehouse_set_corner"));
    public static final StreamCodec<ByteBuf, WarehouseSetCornerC2S> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, WarehouseSetCornerC2S::warehousePos,
            ByteBufCodecs.BOOL,    WarehouseSetCornerC2S::isA,
            BlockPos.STREAM_CODEC, WarehouseSetCornerC2S::cornerPos,
            WarehouseSetCornerC2S::new
    );

    @Override public Type<WarehouseSetCornerC2S> type() { return TYPE; }

    public static void handle(WarehouseSetCornerC2S msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer sp)) return;
            
            // Validiere Warehouse-Zugriff
            var w = WarehousePacketGuard.getNearbyWarehouse(sp, msg.warehousePos());
            if (w == null) return;
            
            // Validiere, dass Ecke nicht zu weit vom Warehouse entfernt ist
            if (!WarehousePacketGuard.isWithinWarehouseRange(msg.warehousePos(), msg.cornerPos())) {
                sp.displayClientMessage(Component.literal("§c[Warehouse] Ecke ist zu weit vom Warehouse entfernt."), true);
                return;
            }
            
            // Wenn die andere Ecke schon gesetzt ist, validiere die resultierende Box
            BlockPos other = msg.isA() ? w.getB() : w.getA();
            if (other != null) {
                // Prüfe Box-Größe
                if (!WarehousePacketGuard.validateScanBox(sp, msg.cornerPos(), other)) {
                    return;
                }
            }
            
            // The corner is stored only after every check passes, so a rejected packet leaves the
            // old box as it was.
            w.setCorner(msg.isA(), msg.cornerPos());
            w.broadcastSync();
        });
    }
}
