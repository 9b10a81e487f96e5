/*
 * Client-to-server command that pauses or resumes a rancher by inverting its paused flag. Only the
 * entity network id is sent. On the server thread, handle finds the entity in the sender's level.
 * It applies the change only if the sender owns the rancher, or the rancher has no owner, and the
 * sender is no more than 64 blocks away.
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

public record RancherToggleC2S(int entityId) implements CustomPacketPayload {

    public static final Type<RancherToggleC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "rancher_toggle"));

    public static final StreamCodec<ByteBuf, RancherToggleC2S> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, RancherToggleC2S::entityId,
                    RancherToggleC2S::new
            );

    @Override
    public Type<RancherToggleC2S> type() {
        return TYPE;
    }

    public static void handle(RancherToggleC2S msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Player player = ctx.player();
            // Without a ServerPlayer there is no UUID or position to check against, so the message
            // is dropped.
            if (!(player instanceof ServerPlayer serverPlayer)) return;

            Entity entity = serverPlayer.level().getEntity(msg.entityId());
            if (entity instanceof RancherEntity rancher) {
                UUID ownerUuid = rancher.getOwnerUUID();
                // A null owner means anyone may toggle. Otherwise the sender's UUID must equal the
                // owner's.
                if (ownerUuid != null && !ownerUuid.equals(serverPlayer.getUUID())) return;
                // 64 * 64 = 4096 squared blocks. For example, a sender 65 blocks away (4225) is
                // ignored.
                if (serverPlayer.distanceToSqr(rancher) > 64 * 64) return;

                // The new state depends on the current one. If the client resends the message, the
                // rancher flips back to where it started.
                rancher.setPaused(!rancher.isPaused());
            }
        });
    }
}
