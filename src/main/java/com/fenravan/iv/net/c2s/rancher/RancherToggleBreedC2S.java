/*
 * Client-to-server command that flips a rancher's breeding flag. The payload holds only the
 * entity's network id. handle resolves that id in the sender's level on the server thread. It
 * applies the toggle only if the sender owns the rancher, or the rancher has no owner, and the
 * sender is within 64 blocks.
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

public record RancherToggleBreedC2S(int entityId) implements CustomPacketPayload {

    public static final Type<RancherToggleBreedC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "rancher_toggle_breed"));

    public static final StreamCodec<ByteBuf, RancherToggleBreedC2S> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, RancherToggleBreedC2S::entityId,
                    RancherToggleBreedC2S::new
            );

    @Override
    public Type<RancherToggleBreedC2S> type() {
        return TYPE;
    }

    public static void handle(RancherToggleBreedC2S msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Player player = ctx.player();
            // Ends at once when the context has no server-side player, so only a connected player
            // can trigger the toggle.
            if (!(player instanceof ServerPlayer serverPlayer)) return;

            Entity entity = serverPlayer.level().getEntity(msg.entityId());
            if (entity instanceof RancherEntity rancher) {
                UUID ownerUuid = rancher.getOwnerUUID();
                // An unowned rancher accepts the toggle from any player. An owned one accepts it
                // only from the player whose UUID matches.
                if (ownerUuid != null && !ownerUuid.equals(serverPlayer.getUUID())) return;
                // Compares squared distance to avoid a square root. The limit is 64 * 64 = 4096,
                // so a player 70 blocks away (4900) is refused and one 60 blocks away (3600)
                // passes.
                if (serverPlayer.distanceToSqr(rancher) > 64 * 64) return;

                // Reads the flag, then writes its opposite. Two identical messages therefore
                // cancel out and restore the original state.
                rancher.setBreedingEnabled(!rancher.isBreedingEnabled());
            }
        });
    }
}
