/*
 * Client-to-server request that names an entity by its network id. When it arrives, handle
 * schedules work on the server thread. That work looks the id up in the sender's level and, if the
 * entity is a RancherEntity, stops its current path. Unlike the toggle payloads, it checks neither
 * ownership nor distance.
 */
package com.fenravan.iv.net.c2s.rancher;

import com.fenravan.iv.world.entity.RancherEntity;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record RancherScanC2S(int entityId) implements CustomPacketPayload {

    public static final Type<RancherScanC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "rancher_scan"));

    /**
     * VAR_INT keeps small entity ids to one or two bytes on the wire.
     */
    public static final StreamCodec<ByteBuf, RancherScanC2S> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, RancherScanC2S::entityId,
                    RancherScanC2S::new
            );

    @Override
    public Type<RancherScanC2S> type() {
        return TYPE;
    }

    public static void handle(RancherScanC2S msg, IPayloadContext ctx) {
        // enqueueWork moves the body off the network thread and onto the main thread, where entity
        // and navigation state can be touched.
        ctx.enqueueWork(() -> {
            Player player = ctx.player();
            if (!(player instanceof ServerPlayer serverPlayer)) return;

            // For a stale id, getEntity gives null or an unrelated entity. The instanceof check
            // then turns the message into a no-op.
            Entity entity = serverPlayer.level().getEntity(msg.entityId());
            if (entity instanceof RancherEntity rancher) {
                rancher.getNavigation().stop();
            }
        });
    }
}
