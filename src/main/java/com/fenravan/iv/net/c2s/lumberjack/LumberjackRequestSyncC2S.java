/*
 * Lets a client ask for a lumberjack entity's current state by entity id. The server answers only
 * the requesting player with a LumberjackSyncS2C carrying both work-area corners, the replant flag
 * and the active flag. Unlike the editing packets, this request is not checked for ownership,
 * distance or request rate.
 */
package com.fenravan.iv.net.c2s.lumberjack;

import com.fenravan.iv.net.s2c.lumberjack.LumberjackSyncS2C;
import com.fenravan.iv.world.entity.LumberjackEntity;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record LumberjackRequestSyncC2S(int id) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<LumberjackRequestSyncC2S> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "lumberjack_request_sync"));

    /**
     * The entity id is sent as a VarInt, so small ids take fewer bytes than a fixed int.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, LumberjackRequestSyncC2S> STREAM_CODEC =
            StreamCodec.of(
                    (buf, v) -> buf.writeVarInt(v.id),
                    buf -> new LumberjackRequestSyncC2S(buf.readVarInt())
            );

    @Override
    public CustomPacketPayload.Type<LumberjackRequestSyncC2S> type() { return TYPE; }

    public static void handle(final LumberjackRequestSyncC2S msg, final IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Player player = ctx.player();
            if (player instanceof ServerPlayer sp) {
                // Entity ids are looked up in the sender's current level, so an id from another
                // dimension resolves to null and nothing is sent.
                Entity e = sp.level().getEntity(msg.id);
                if (e instanceof LumberjackEntity lj) {
                    // A corner that has not been set is sent as 0L in place of a packed BlockPos.
                    long a = lj.getA() == null ? 0L : lj.getA().asLong();
                    long b = lj.getB() == null ? 0L : lj.getB().asLong();
                    // The reply is wrapped in a clientbound packet and sent on this player's
                    // connection alone.
                    sp.connection.send(new ClientboundCustomPayloadPacket(
                            new LumberjackSyncS2C(lj.getId(), a, b, lj.isReplant(), lj.isActive())
                    ));
                }
            }
        });
    }
}
