/*
 * Client-to-server command that enables or disables a rancher's food trough behaviour by inverting
 * a flag. The message holds just the entity's network id. handle runs on the server thread and
 * resolves the id in the sender's level. It makes the change only when the sender owns the
 * rancher, or the rancher is unowned, and the sender stands within 64 blocks.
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

public record RancherToggleFoodTroughC2S(int entityId) implements CustomPacketPayload {

    public static final Type<RancherToggleFoodTroughC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "rancher_toggle_food_trough"));

    public static final StreamCodec<ByteBuf, RancherToggleFoodTroughC2S> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, RancherToggleFoodTroughC2S::entityId,
                    RancherToggleFoodTroughC2S::new
            );

    @Override
    public Type<RancherToggleFoodTroughC2S> type() {
        return TYPE;
    }

    public static void handle(RancherToggleFoodTroughC2S msg, IPayloadContext ctx) {
        // The lambda runs later on the server thread, not on the network thread that decoded the
        // payload.
        ctx.enqueueWork(() -> {
            Player player = ctx.player();
            if (!(player instanceof ServerPlayer serverPlayer)) return;

            Entity entity = serverPlayer.level().getEntity(msg.entityId());
            if (entity instanceof RancherEntity rancher) {
                // getOwnerUUID can be null. Null is treated as "no owner", which lets every player
                // through.
                UUID ownerUuid = rancher.getOwnerUUID();
                if (ownerUuid != null && !ownerUuid.equals(serverPlayer.getUUID())) return;
                // The squared distance is compared with 4096 (64²). A sender at 50 blocks (2500)
                // passes, and one at 80 blocks (6400) is ignored.
                if (serverPlayer.distanceToSqr(rancher) > 64 * 64) return;

                // This is a toggle, not a set. The client cannot name the target state, so
                // repeated messages alternate it.
                rancher.setFoodTroughEnabled(!rancher.isFoodTroughEnabled());
            }
        });
    }
}
