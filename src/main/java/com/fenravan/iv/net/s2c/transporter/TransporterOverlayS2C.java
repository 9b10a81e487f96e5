/*
 * Carries a transporter entity id and its list of route entries from server to client so the
 * client can draw them as overlays. On the server, buildOverlay prefers the routes of the
 * warehouse assigned to the entity and falls back to the entity's own compat routes. STREAM_CODEC
 * writes and reads the entries field by field in one fixed order. On the client, handle defers
 * delivery to ClientOverlays onto the main thread.
 */
package com.fenravan.iv.net.s2c.transporter;

import com.fenravan.iv.client.overlay.ClientOverlays;
import com.fenravan.iv.world.entity.TransporterEntity;
import com.fenravan.iv.world.level.block.entity.WarehouseBlockEntity;
import com.fenravan.iv.world.level.block.entity.warehouse.RouteManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server -> client payload that describes the transporter routes that should be
 * rendered as overlays on the client.
 */
public record TransporterOverlayS2C(int entityId, List<TransporterRoutesS2C.RouteDTO> entries)
        implements CustomPacketPayload {

    /**
     * Identifies this payload on the wire; the other payloads in this package use different paths
     * under the same namespace.
     */
    public static final Type<TransporterOverlayS2C> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "transporter_overlay"));

    public static final StreamCodec<RegistryFriendlyByteBuf, TransporterOverlayS2C> STREAM_CODEC =
            StreamCodec.of(
                    (RegistryFriendlyByteBuf buf, TransporterOverlayS2C v) -> {
                        // Wire layout is id, count, then per entry src, dst, item, amount,
                        // enabled; the decoder reads the same sequence, so a new field must go at
                        // the same spot in both.
                        buf.writeVarInt(v.entityId());
                        buf.writeVarInt(v.entries().size());
                        for (TransporterRoutesS2C.RouteDTO e : v.entries()) {
                            buf.writeBlockPos(e.src);
                            buf.writeBlockPos(e.dst);
                            buf.writeUtf(e.item);
                            buf.writeVarInt(e.amount);
                            buf.writeBoolean(e.enabled);
                        }
                    },
                    buf -> {
                        int id = buf.readVarInt();
                        int n = buf.readVarInt();
                        // Capacity comes from the count prefix written by the encoder.
                        List<TransporterRoutesS2C.RouteDTO> out = new ArrayList<>(n);
                        for (int i = 0; i < n; i++) {
                            BlockPos src = buf.readBlockPos();
                            BlockPos dst = buf.readBlockPos();
                            String item = buf.readUtf();
                            int amount = buf.readVarInt();
                            boolean enabled = buf.readBoolean();
                            out.add(new TransporterRoutesS2C.RouteDTO(src, dst, item, amount, enabled));
                        }
                        return new TransporterOverlayS2C(id, out);
                    }
            );

    @Override
    public Type<TransporterOverlayS2C> type() {
        return TYPE;
    }

    /** Build overlay entries from a transporter entity. */
    public static List<TransporterRoutesS2C.RouteDTO> buildOverlay(TransporterEntity entity) {
        List<TransporterRoutesS2C.RouteDTO> entries = new ArrayList<>();
        // A null entity yields an empty list, never null.
        if (entity == null) return entries;

        BlockPos warehousePos = entity.getAssignedWarehousePos();
        // The warehouse branch runs only when a position is set and the block entity there really
        // is a WarehouseBlockEntity; otherwise control falls through to the compat routes.
        if (warehousePos != null
                && entity.level().getBlockEntity(warehousePos) instanceof WarehouseBlockEntity warehouse) {
            List<BlockPos> chests = warehouse.getChests();
            for (RouteManager.Route route : warehouse.getRoutes()) {
                // Routes refer to chests by index, so a route whose index is out of range is
                // skipped silently; for example srcIndex 3 with three chests is dropped.
                if (route.srcIndex < 0 || route.srcIndex >= chests.size()) continue;
                if (route.dstIndex < 0 || route.dstIndex >= chests.size()) continue;

                // Defaults fill gaps: a null item becomes "*" and a non-positive amount becomes
                // 16, so amount 0 is sent as 16.
                entries.add(new TransporterRoutesS2C.RouteDTO(
                        chests.get(route.srcIndex),
                        chests.get(route.dstIndex),
                        route.itemOrTag != null ? route.itemOrTag : "*",
                        route.amount > 0 ? route.amount : 16,
                        route.enabled
                ));
            }
            // This returns even when the list is empty, so warehouse and compat routes are never
            // mixed.
            return entries;
        }

        List<TransporterEntity.CompatRoute> routes = entity.getRoutes();
        if (routes != null) {
            for (TransporterEntity.CompatRoute route : routes) {
                // Null positions become BlockPos.ZERO and a null item becomes "", which keeps
                // nulls away from the encoder; unlike the warehouse branch, amount is passed
                // through unchanged.
                entries.add(new TransporterRoutesS2C.RouteDTO(
                        route.src != null ? route.src : BlockPos.ZERO,
                        route.dst != null ? route.dst : BlockPos.ZERO,
                        route.itemId != null ? route.itemId : "",
                        route.amount,
                        route.enabled
                ));
            }
        }

        return entries;
    }

    public static void handle(TransporterOverlayS2C msg, IPayloadContext ctx) {
        // enqueueWork moves the overlay update off the network thread onto the client main thread.
        ctx.enqueueWork(() -> ClientOverlays.handleTransporterOverlay(msg.entityId(), msg.entries()));
    }
}
