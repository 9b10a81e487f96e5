/*
 * Server-bound payload by which a client asks for a builder's current state, carrying the
 * builder's network entity id as a VarInt. On the server thread, the handler finds that entity in
 * the sender's level. If it is a BuilderEntity, the handler calls BuilderSyncS2C.send with the
 * builder and the requesting player. Unknown ids and other entity types are ignored.
 */
package com.fenravan.iv.net.c2s.builder;

import com.fenravan.iv.net.s2c.builder.BuilderSyncS2C;
import com.fenravan.iv.world.entity.BuilderEntity;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record BuilderRequestSyncC2S(int id) implements CustomPacketPayload {
    public static final Type<BuilderRequestSyncC2S> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "builder_request_sync"));
    public static final StreamCodec<RegistryFriendlyByteBuf, BuilderRequestSyncC2S> STREAM_CODEC = StreamCodec.of(
            (buf, v) -> buf.writeVarInt(v.id),
            buf -> new BuilderRequestSyncC2S(buf.readVarInt())
    );

    @Override
    public Type<BuilderRequestSyncC2S> type() { return TYPE; }

    public static void handle(BuilderRequestSyncC2S msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer player) {
                var e = player.level().getEntity(msg.id);
                // The reply is driven by this request and is given the asking player, rather than
                // being broadcast from here.
                if (e instanceof BuilderEntity builder) BuilderSyncS2C.send(builder, player);
            }
        });
    }
}
