/*
 * Server-bound payload that flips a builder entity's active state and then sends the sender a
 * fresh BuilderSyncS2C. The builder's network entity id travels as a VarInt. On the server thread,
 * the handler resolves the id in the sender's level, then checks ownership and then distance
 * before calling toggle. A rejected request changes nothing and gets no sync back.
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

public record BuilderToggleActiveC2S(int builderId) implements CustomPacketPayload {
    public static final Type<BuilderToggleActiveC2S> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "builder_toggle_active"));
    public static final StreamCodec<RegistryFriendlyByteBuf, BuilderToggleActiveC2S> STREAM_CODEC = StreamCodec.of(
            (buf, v) -> buf.writeVarInt(v.builderId),
            buf -> new BuilderToggleActiveC2S(buf.readVarInt())
    );

    @Override
    public Type<BuilderToggleActiveC2S> type() { return TYPE; }

    public static void handle(BuilderToggleActiveC2S msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer player) {
                var e = player.level().getEntity(msg.builderId);
                if (e instanceof BuilderEntity b) {
                    // Anyone can toggle a builder if it's not tied to an owner.
                    UUID ownerUuid = b.getOwnerUUID();
                    // When an owner is set, only a player with that same UUID gets past this
                    // check. Everyone else returns silently.
                    if (ownerUuid != null && !ownerUuid.equals(player.getUUID())) return;
                    // Squared distance avoids a square root. 64*64 is 4096, so a player 70 blocks
                    // away (4900) is refused, while one 60 blocks away (3600) passes.
                    if (player.distanceToSqr(b) > 64 * 64) return;
                    b.toggle();
                    // The sync is sent after toggle so the reply carries the new state.
                    BuilderSyncS2C.send(b, player);
                }
            }
        });
    }
}
