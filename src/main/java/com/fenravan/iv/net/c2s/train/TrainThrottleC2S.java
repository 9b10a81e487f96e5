/*
 * Carries a throttle value for a mining train, identified by entity id, from client to server. The
 * server-thread handler applies the value only when the id resolves in the sender's level to a
 * MiningTrainEntity that the sender is riding. Every other packet is dropped without a reply.
 */
package com.fenravan.iv.net.c2s.train;

import com.fenravan.iv.world.entity.MiningTrainEntity;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record TrainThrottleC2S(int trainEntityId, double throttle) implements CustomPacketPayload {
    /**
     * The wire order is an int id followed by a double throttle, and the composite codec decodes
     * them in that same order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, TrainThrottleC2S> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.INT, TrainThrottleC2S::trainEntityId,
                    ByteBufCodecs.DOUBLE, TrainThrottleC2S::throttle,
                    TrainThrottleC2S::new
            );

    public static final CustomPacketPayload.Type<TrainThrottleC2S> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "train_throttle"));

    @Override
    public CustomPacketPayload.Type<TrainThrottleC2S> type() {
        return TYPE;
    }

    public static void handle(TrainThrottleC2S packet, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Player contextPlayer = ctx.player();
            if (contextPlayer instanceof ServerPlayer player) {
                Entity entity = player.level().getEntity(packet.trainEntityId());
                // The passenger check ties control to whoever rides the train, so a valid id alone
                // is not enough to change its throttle.
                if (entity instanceof MiningTrainEntity train && train.hasPassenger(player)) {
                    train.setThrottle(packet.throttle());
                }
            }
        });
    }
}
