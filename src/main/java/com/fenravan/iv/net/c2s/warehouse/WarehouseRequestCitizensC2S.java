/*
 * Client-to-server request answered with WarehouseCitizensS2C. The reply lists each CitizenEntity
 * the WorkerRegistry holds for the player's level whose block position lies within 32 blocks of
 * the warehouse. It goes only to the requesting player's connection and carries the requested
 * warehouse position back with the list.
 */
package com.fenravan.iv.net.c2s.warehouse;

import com.fenravan.iv.net.s2c.warehouse.WarehouseCitizensS2C;
import com.fenravan.iv.registry.WorkerRegistry;
import com.fenravan.iv.world.entity.CitizenEntity;
import com.fenravan.iv.world.level.block.entity.WarehouseBlockEntity;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client → Server: Fragt nach Citizens in der Nähe (innerhalb von 32 Blöcken).
 * Antwort: WarehouseCitizensS2C.
 */
public record WarehouseRequestCitizensC2S(BlockPos warehousePos) implements CustomPacketPayload {
    public static final Type<WarehouseRequestCitizensC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "warehouse_request_citizens"));
    
    /**
     * Written by hand instead of with StreamCodec.composite, but the wire format is just the one
     * BlockPos, coded with BlockPos.STREAM_CODEC.
     */
    public static final StreamCodec<ByteBuf, WarehouseRequestCitizensC2S> STREAM_CODEC = 
            new StreamCodec<>() {
                @Override
                public WarehouseRequestCitizensC2S decode(ByteBuf buf) {
                    return new WarehouseRequestCitizensC2S(BlockPos.STREAM_CODEC.decode(buf));
                }
                
                @Override
                public void encode(ByteBuf buf, WarehouseRequestCitizensC2S msg) {
                    BlockPos.STREAM_CODEC.encode(buf, msg.warehousePos());
                }
            };

    @Override 
    public Type<WarehouseRequestCitizensC2S> type() { 
        return TYPE; 
    }

    public static void handle(WarehouseRequestCitizensC2S msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer sp)) return;
            
            WarehouseBlockEntity w = WarehousePacketGuard.getNearbyWarehouse(sp, msg.warehousePos());
            if (w == null) return;
            
            ServerLevel level = sp.serverLevel();
            List<WarehouseCitizensS2C.CitizenInfo> citizens = new ArrayList<>();
            
            // Finde alle Citizens in der Nähe (32 Blöcke)
            final int R = 32;
            // The squared radius is compared with distSqr so no square root is needed: 32 * 32
            // gives 1024.
            final double radiusSq = R * R;
            
            for (CitizenEntity citizen : WorkerRegistry.getInstance().getWorkersByType(level, CitizenEntity.class)) {
                // Prüfe Distanz
                if (citizen.blockPosition().distSqr(msg.warehousePos()) <= radiusSq) {
                    // Citizens without a custom name get the fixed label "Citizen", not their
                    // entity type name.
                    String name = citizen.hasCustomName() ? 
                            citizen.getCustomName().getString() : "Citizen";
                    // getId is the entity's runtime id within the level, not its persistent UUID.
                    citizens.add(new WarehouseCitizensS2C.CitizenInfo(
                            citizen.getId(),
                            name,
                            citizen.blockPosition()
                    ));
                }
            }
            
            // Sende Citizens-Liste
            sp.connection.send(new ClientboundCustomPayloadPacket(
                    new WarehouseCitizensS2C(msg.warehousePos(), citizens)
            ));
        });
    }
}
