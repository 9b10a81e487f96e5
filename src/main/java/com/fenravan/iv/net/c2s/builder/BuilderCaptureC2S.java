/*
 * Server-bound payload asking a builder entity to capture its blueprint, identified by a network
 * entity id sent as a VarInt. The handler defers to the server thread and resolves the id in the
 * sender's level. It runs captureBlueprint only when the entity is a BuilderEntity and the player
 * passes canInteractWithEntity with a 5.0 allowance.
 */
package com.fenravan.iv.net.c2s.builder;

import com.fenravan.iv.world.entity.BuilderEntity;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record BuilderCaptureC2S(int id) implements CustomPacketPayload {
    public static final Type<BuilderCaptureC2S> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "builder_capture"));
    public static final StreamCodec<RegistryFriendlyByteBuf, BuilderCaptureC2S> STREAM_CODEC = StreamCodec.of(
            (buf, v) -> buf.writeVarInt(v.id),
            buf -> new BuilderCaptureC2S(buf.readVarInt())
    );

    @Override
    public Type<BuilderCaptureC2S> type() { return TYPE; }

    public static void handle(BuilderCaptureC2S msg, IPayloadContext ctx) {
        // enqueueWork moves the world access off the network thread onto the main server thread,
        // where entity lookup and state changes take place.
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer player) {
                var e = player.level().getEntity(msg.id);
                if (e instanceof BuilderEntity builder && player.canInteractWithEntity(builder, 5.0)) builder.captureBlueprint();
            }
        });
    }
}
