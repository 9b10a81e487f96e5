/*
 * Client-to-server request to upgrade the facility at a block position. The payload is only that
 * position, and handle forwards message and context untouched to UpgradeFacilityC2SHandler.
 */
package com.fenravan.iv.net.c2s.production;

import com.fenravan.iv.net.handler.production.UpgradeFacilityC2SHandler;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record UpgradeFacilityC2S(BlockPos facilityPos) implements CustomPacketPayload {

    public static final Type<UpgradeFacilityC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "upgrade_facility"));

    /**
     * One packed block position is the entire wire format, and encode and decode must stay
     * symmetric.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, UpgradeFacilityC2S> STREAM_CODEC =
            StreamCodec.of(
                    (buf, msg) -> buf.writeBlockPos(msg.facilityPos),
                    buf ->new UpgradeFacilityC2S(buf.readBlockPos())
            );

    @Override public Type<UpgradeFacilityC2S> type() { return TYPE; }

    /**
     * Delegates at once, so nothing in this method is queued onto the server's main thread.
     */
    public static void handle(UpgradeFacilityC2S msg, IPayloadContext ctx) {
        UpgradeFacilityC2SHandler.handlePacket(msg, ctx);
    }
}
