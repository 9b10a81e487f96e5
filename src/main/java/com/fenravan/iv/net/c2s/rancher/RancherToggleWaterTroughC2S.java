/*
 * Client-to-server command that inverts a rancher's water trough flag. Only the entity's network
 * id is transmitted. On the server thread, handle looks the entity up in the sender's level. It
 * flips the flag only when the sender is the owner, or no owner is set, and the squared distance
 * is within 64 blocks.
 */
package com.fenravan.iv.net.c2s.rancher;

import com.fenravan.iv.world.entity.RancherEntity;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record RancherToggleWaterTroughC2S(int entityId) implements CustomPacketPayload {

    public static final Type<RancherToggleWaterTroughC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "rancher_toggle_water_trough"));

    public static final StreamCodec<ByteBuf, RancherToggleWaterTroughC2S> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, RancherToggleWaterTroughC2S::entityId,
                    RancherToggleWaterTroughC2S::new
            );

    @Override
    public Type<RancherToggleWaterTroughC2S> type() {
        return TYPE;
    }

    public static void handle(RancherToggleWaterTroughC2S msg, IPayloadContext ctx) {
        // Deferring to the main thread keeps the entity lookup and the flag change on the thread
        // that ticks the level.
        ctx.enqueueWork(() -> {
            Player player = ctx.player();
            if (!(player instanceof ServerPlayer serverPlayer)) return;

            // An id with no entity in the sender's level yields null, and nothing further happens.
            Entity entity = serverPlayer.level().getEntity(msg.entityId());
            if (entity instanceof RancherEntity rancher) {
                UUID ownerUuid = rancher.getOwnerUUID();
                // An owner mismatch ends the work silently; the client gets no reply either way.
                if (ownerUuid != null && !ownerUuid.equals(serverPlayer.getUUID())) return;
                // 64 * 64 = 4096. A sender at exactly 64 blocks (4096) still passes, because the
                // test is strictly greater-than.
                if (serverPlayer.distanceToSqr(rancher) > 64 * 64) return;

                // Toggles rather than sets. Two identical messages leave the flag unchanged.
                rancher.setWaterTroughEnabled(!rancher.isWaterTroughEnabled());
            }
        });
    }
}
