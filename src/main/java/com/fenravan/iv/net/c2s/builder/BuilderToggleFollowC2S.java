/*
 * Client-to-server request that flips a builder entity's follow mode, carrying only its network
 * entity id. handle queues the work onto the server thread, because the player and level belong to
 * that thread. It skips a missing entity, a non-owner or a sender more than 64 blocks away, then
 * toggles the mode and sends BuilderSyncS2C to the sender so their view shows the new state.
 */
package com.fenravan.iv.net.c2s.builder;

import com.fenravan.iv.net.s2c.builder.BuilderSyncS2C;
import com.fenravan.iv.world.entity.BuilderEntity;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record BuilderToggleFollowC2S(int builderId) implements CustomPacketPayload {
    public static final Type<BuilderToggleFollowC2S> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "builder_toggle_follow"));
    public static final StreamCodec<RegistryFriendlyByteBuf, BuilderToggleFollowC2S> STREAM_CODEC = StreamCodec.of(
            (buf, v) -> buf.writeVarInt(v.builderId),
            buf -> new BuilderToggleFollowC2S(buf.readVarInt())
    );

    @Override
    public Type<BuilderToggleFollowC2S> type() { return TYPE; }

    public static void handle(BuilderToggleFollowC2S msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer player) {
                var e = player.level().getEntity(msg.builderId);
                if (e instanceof BuilderEntity b) {
                    // Anyone can toggle a builder if it's not tied to an owner.
                    UUID ownerUuid = b.getOwnerUUID();
                    if (ownerUuid != null && !ownerUuid.equals(player.getUUID())) return;
                    if (player.distanceToSqr(b) > 64 * 64) return;
                    // Each packet inverts the mode rather than setting a fixed value, so two
                    // packets arriving together cancel each other out.
                    b.toggleFollowMode();
                    BuilderSyncS2C.send(b, player);
                }
            }
        });
    }
}
