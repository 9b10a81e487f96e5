/*
 * Sends an int id, two long values a and b, a water flag and an active flag to the client, where
 * the handler passes them on to the farmer screen.
 */
package com.fenravan.iv.net.s2c.farmer;

import com.fenravan.iv.client.screen.FarmerScreen;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record FarmerSyncS2C(int id, long a, long b, boolean water, boolean active) implements CustomPacketPayload {
    public static final Type<FarmerSyncS2C> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "farmer_sync"));
    /**
     * id goes as a VarInt while a and b are fixed eight-byte longs; the read lambda builds the
     * record from constructor arguments that Java evaluates left to right, so the reads match the
     * write order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, FarmerSyncS2C> STREAM_CODEC = StreamCodec.of(
        (buf, value) -> {
            buf.writeVarInt(value.id());
            buf.writeLong(value.a());
            buf.writeLong(value.b());
            buf.writeBoolean(value.water());
            buf.writeBoolean(value.active());
        },
        buf -> new FarmerSyncS2C(
            buf.readVarInt(),
            buf.readLong(),
            buf.readLong(),
            buf.readBoolean(),
            buf.readBoolean()
        )
    );
    @Override
    public Type<FarmerSyncS2C> type() {
        return TYPE;
    }

    public static void handle(FarmerSyncS2C msg, IPayloadContext ctx) {
        // enqueueWork defers the screen update to the client's main thread rather than running it
        // on the network thread that received the payload.
        ctx.enqueueWork(() -> FarmerScreen.handleSync(msg.id(), msg.a(), msg.b(), msg.water(), msg.active()));
    }
}
