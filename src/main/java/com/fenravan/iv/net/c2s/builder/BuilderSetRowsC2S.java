/*
 * Client-to-server request that changes a builder entity's row count, addressed by its network
 * entity id. handle defers to the server thread, finds the entity in the sender's level, drops the
 * request for a non-owner or a sender past 64 blocks, applies the count and echoes the builder's
 * state back via BuilderSyncS2C.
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

public record BuilderSetRowsC2S(int id, int rows) implements CustomPacketPayload {
    public static final Type<BuilderSetRowsC2S> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "builder_set_rows"));
    /**
     * Encoder and decoder must keep the order id then rows, or the two VarInts swap on arrival.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, BuilderSetRowsC2S> STREAM_CODEC = StreamCodec.of(
            (buf, v) -> { buf.writeVarInt(v.id); buf.writeVarInt(v.rows); },
            buf -> new BuilderSetRowsC2S(buf.readVarInt(), buf.readVarInt())
    );

    @Override
    public Type<BuilderSetRowsC2S> type() { return TYPE; }

    public static void handle(BuilderSetRowsC2S msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer player) {
                var e = player.level().getEntity(msg.id);
                if (e instanceof BuilderEntity builder) {
                    // Anyone can set the rows of a builder if it's not tied to an owner.
                    UUID ownerUuid = builder.getOwnerUUID();
                    if (ownerUuid != null && !ownerUuid.equals(player.getUUID())) return;
                    // Compares squared distance to 64 * 64 = 4096, so a player 70 blocks away
                    // (4900) is ignored.
                    if (player.distanceToSqr(builder) > 64 * 64) return;
                    builder.setRows(msg.rows);
                    BuilderSyncS2C.send(builder, player);
                }
            }
        });
    }

}
