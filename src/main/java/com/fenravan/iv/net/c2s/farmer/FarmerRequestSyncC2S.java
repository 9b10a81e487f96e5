/*
 * Answers a client's request for a farmer's current state. The client sends an entity id, and the
 * server looks it up on the main thread. If the id names a farmer, the server replies to that
 * player with a sync packet carrying the farmer's field corners and its water and active flags.
 */
package com.fenravan.iv.net.c2s.farmer;

import com.fenravan.iv.net.s2c.farmer.FarmerSyncS2C;
import com.fenravan.iv.world.entity.FarmerEntity;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record FarmerRequestSyncC2S(int id) implements CustomPacketPayload {
    public static final Type<FarmerRequestSyncC2S> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "farmer_request_sync")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, FarmerRequestSyncC2S> STREAM_CODEC =
            StreamCodec.of(
                    (buf, v) -> buf.writeVarInt(v.id()),
                    buf -> new FarmerRequestSyncC2S(buf.readVarInt())
            );

    @Override
    public Type<FarmerRequestSyncC2S> type() { return TYPE; }

    public static void handle(FarmerRequestSyncC2S msg, IPayloadContext ctx) {
        // enqueueWork runs the lookup on the server thread, because reading entities and their
        // state from the level belongs there rather than on the network thread.
        ctx.enqueueWork(() -> {
            // The request is ignored unless the sender is a ServerPlayer, since the reply goes out
            // through that player's connection.
            if (!(ctx.player() instanceof ServerPlayer sp)) return;
            var e = sp.level().getEntity(msg.id);
            // An unknown id, or one belonging to another entity type, gets no reply at all.
            if (e instanceof FarmerEntity f) {
                // Each corner is packed with BlockPos.asLong, and an unset corner is sent as 0L.
                long a = f.getA() == null ? 0L : f.getA().asLong();
                long b = f.getB() == null ? 0L : f.getB().asLong();
                sp.connection.send(new ClientboundCustomPayloadPacket(new FarmerSyncS2C(f.getId(), a, b, f.isWater(), f.isActive())));
            }
        });
    }
}
