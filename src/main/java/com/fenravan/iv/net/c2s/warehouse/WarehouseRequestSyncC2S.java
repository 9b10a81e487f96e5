/*
 * Client-to-server request for a fresh snapshot of one warehouse, answered only to the requesting
 * player with WarehouseSyncS2C. After the guard lookup, the handler flattens server state into
 * plain lists for the client panel. These are chest positions packed as longs, one text label per
 * route, and display names for the assigned workers. The selection values, autosorter cost,
 * upgrade level and worker cap are read straight from the block entity.
 */
package com.fenravan.iv.net.c2s.warehouse;

import com.fenravan.iv.net.s2c.warehouse.WarehouseSyncS2C;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client → Server: fordert einen frischen Sync des Warehouse-States an.
 * Antwort: WarehouseSyncS2C.
 */
public record WarehouseRequestSyncC2S(BlockPos warehousePos) implements CustomPacketPayload {
    public static final Type<WarehouseRequestSyncC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "warehouse_request_sync"));
    public static final StreamCodec<ByteBuf, WarehouseRequestSyncC2S> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, WarehouseRequestSyncC2S::warehousePos, WarehouseRequestSyncC2S::new);

    @Override public Type<WarehouseRequestSyncC2S> type() { return TYPE; }

    public static void handle(WarehouseRequestSyncC2S msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer sp)) return;
            var w = WarehousePacketGuard.getNearbyWarehouse(sp, msg.warehousePos());
            if (w == null) return;

            // Bereite Sync-Daten für das Client-Panel auf.
            ArrayList<Long> chLongs = new ArrayList<>();
            // BlockPos.asLong packs x, y and z into a single long, which BlockPos.of turns back
            // into a position.
            for (BlockPos bp : w.getChests()) chLongs.add(bp.asLong());

            ArrayList<String> routeLabels = new ArrayList<>();
            for (var r : w.getRoutes()) {
                // Schöne Darstellung: " xN" für die Menge oder "*" falls Filter leer.
                String name = (r.itemOrTag == null || r.itemOrTag.isEmpty()) ? "*" : r.itemOrTag;
                // Example: a route from index 0 to 2 with filter "minecraft:stone" and amount 16
                // reads "0 -> 2 : minecraft:stone x16". An amount of 0 or less drops the count,
                // and a disabled route gets " [off]" appended.
                routeLabels.add(r.srcIndex + " -> " + r.dstIndex + " : " + name + (r.amount > 0 ? (" x" + r.amount) : "")
                        + (r.enabled ? "" : " [off]"));
            }

            // Arbeiter-Namen auflösen (UUID -> Custom Name / Entity Name).
            ArrayList<String> workerNames = new ArrayList<>();
            for (UUID uuid : w.getWorkerIds()) {
                // Lookup by UUID finds only entities loaded in this level. Workers elsewhere are
                // skipped, so workerNames can be shorter than getWorkerIds.
                Entity entity = sp.serverLevel().getEntity(uuid);
                if (entity != null) {
                    // Unlike the citizen list request, the fallback here is the entity's own name
                    // rather than a fixed label.
                    String name = entity.hasCustomName() ? 
                        entity.getCustomName().getString() : 
                        entity.getName().getString();
                    workerNames.add(name);
                }
            }

            var syncPacket = new WarehouseSyncS2C(
                    msg.warehousePos(),
                    chLongs,
                    routeLabels,
                    workerNames,
                    w.getSelSrc(),
                    w.getSelDst(),
                    w.getAutosorterCost(),
                    w.getUpgradeLevel(),
                    w.getMaxWorkers()
            );
            
            // Sent to this player only, while the mutating handlers call broadcastSync instead.
            sp.connection.send(new ClientboundCustomPayloadPacket(syncPacket));
        });
    }
}
