/*
 * Carries a farmer's entity id as a single var-int for a water-toggle request. The payload only
 * encodes and decodes that id, and its handle method passes the message and the network context on
 * to a FarmerToggleWaterC2SHandler.
 */
package com.fenravan.iv.net.c2s.farmer;

import com.fenravan.iv.net.handler.FarmerToggleWaterC2SHandler;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record FarmerToggleWaterC2S(int id) implements CustomPacketPayload {
    public static final Type<FarmerToggleWaterC2S> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "farmer_toggle_water")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, FarmerToggleWaterC2S> STREAM_CODEC =
            StreamCodec.of(
                    (buf, v) -> buf.writeVarInt(v.id()),
                    buf -> new FarmerToggleWaterC2S(buf.readVarInt())
            );

    @Override
    public Type<FarmerToggleWaterC2S> type() { return TYPE; }

    public static void handle(FarmerToggleWaterC2S msg, IPayloadContext ctx) {
        // A fresh handler object is made for each packet, so nothing stored on that object carries
        // over from one packet to the next.
        new FarmerToggleWaterC2SHandler().handle(msg, ctx);
    }
}
