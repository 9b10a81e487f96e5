/*
 * Answers a client's request for a postman entity's status. On the server thread it looks up the
 * entity by network id in the sender's current level, sums the items in its inventory and sends
 * the sender a PostmanSyncDataS2C. That reply carries the id, the worker name, a has-delivery flag
 * and the total item count. If the id does not resolve to a PostmanEntity, no reply is sent.
 */
package com.fenravan.iv.net.c2s.economy;

import com.fenravan.iv.net.s2c.economy.PostmanSyncDataS2C;
import com.fenravan.iv.world.entity.PostmanEntity;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client -> Server: Fordert Daten des Postboten an
 */
public record PostmanRequestSyncC2S(int entityId) implements CustomPacketPayload {

    public static final Type<PostmanRequestSyncC2S> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "postman_request_sync"));

    /**
     * The payload is a single int, the entity's network id, which is resolved only against the
     * level the requesting player is in.
     */
    public static final StreamCodec<ByteBuf, PostmanRequestSyncC2S> CODEC = StreamCodec.composite(
            ByteBufCodecs.INT, PostmanRequestSyncC2S::entityId,
            PostmanRequestSyncC2S::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(PostmanRequestSyncC2S packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Requests that have no server-side player are dropped without a reply.
            if (!(context.player() instanceof ServerPlayer player)) return;

            ServerLevel level = (ServerLevel) player.level();
            Entity entity = level.getEntity(packet.entityId);

            if (entity instanceof PostmanEntity postman) {
                String workerName = postman.getWorkerName();

                // Prüfen ob Sendungen im Inventar sind
                boolean hasActiveDelivery = false;
                int itemCount = 0;
                // Walks every slot: the flag turns true on the first non-empty stack and itemCount
                // adds up the stack sizes, so slots holding 16 and 3 items give true and 19.
                for (int i = 0; i < postman.getInventory().getContainerSize(); i++) {
                    if (!postman.getInventory().getItem(i).isEmpty()) {
                        hasActiveDelivery = true;
                        itemCount += postman.getInventory().getItem(i).getCount();
                    }
                }

                // Sende Daten zurück an Client via NeoForge PacketDistributor
                PacketDistributor.sendToPlayer(player,
                        new PostmanSyncDataS2C(packet.entityId, workerName, hasActiveDelivery, itemCount));
            }
        });
    }
}
