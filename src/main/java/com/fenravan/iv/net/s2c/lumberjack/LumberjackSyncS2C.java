/*
 * Defines a payload that holds an int id, two longs a and b, and two flags, and passes them to
 * LumberjackScreen.handleSync when it is received.
 */
package com.fenravan.iv.net.s2c.lumberjack;

import com.fenravan.iv.client.screen.LumberjackScreen;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record LumberjackSyncS2C(int id, long a, long b, boolean replant, boolean active) implements CustomPacketPayload {
    public static final Type<LumberjackSyncS2C> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "lumberjack_sync"));
    /**
     * Writes id as a varint and a and b as fixed eight-byte longs; the read lambda must consume
     * them in this same order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, LumberjackSyncS2C> STREAM_CODEC = StreamCodec.of(
            (buf, v) -> {
                buf.writeVarInt(v.id());
                buf.writeLong(v.a());
                buf.writeLong(v.b());
                buf.writeBoolean(v.replant());
                buf.writeBoolean(v.active());
            },
            buf -> new LumberjackSyncS2C(buf.readVarInt(), buf.readLong(), buf.readLong(), buf.readBoolean(), buf.readBoolean())
    );

    @Override public CustomPacketPayload.Type<LumberjackSyncS2C> type() {
        return TYPE;
    }

    /**
     * enqueueWork defers the screen update to the main game thread instead of running it on the
     * network thread that delivered the packet.
     */
    public static void handle(LumberjackSyncS2C msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> LumberjackScreen.handleSync(msg.id(), msg.a(), msg.b(), msg.replant(), msg.active()));
    }

}
