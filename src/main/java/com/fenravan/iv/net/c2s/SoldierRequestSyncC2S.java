/*
 * Lets a client ask for one soldier's current state. handle queues server work that looks up the
 * entity id in the sender's level. It returns silently unless the entity is a BaseSoldierEntity
 * owned by the sender. Otherwise it replies with a SoldierSyncS2C built from the soldier's
 * command, formation, following and behaviour state.
 */
package com.fenravan.iv.net.c2s;

import com.fenravan.iv.net.s2c.SoldierSyncS2C;
import com.fenravan.iv.world.entity.BaseSoldierEntity;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SoldierRequestSyncC2S(int entityId) implements CustomPacketPayload {
    public static final Type<SoldierRequestSyncC2S> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "soldier_request_sync"));
    
    public static final StreamCodec<RegistryFriendlyByteBuf, SoldierRequestSyncC2S> STREAM_CODEC =
        StreamCodec.composite(
            ByteBufCodecs.VAR_INT, SoldierRequestSyncC2S::entityId,
            SoldierRequestSyncC2S::new);

    @Override
    public Type<SoldierRequestSyncC2S> type() {
        return TYPE;
    }

    public static void handle(SoldierRequestSyncC2S msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Player player = ctx.player();
            if (!(player instanceof ServerPlayer sp)) {
                return;
            }

            // The lookup uses the sender's own level, so a soldier in another dimension is not
            // found and nothing is sent.
            Entity entity = sp.level().getEntity(msg.entityId());
            if (!(entity instanceof BaseSoldierEntity soldier)) {
                return;
            }

            // Validate the requester is the soldier's owner before sending private data.
            UUID ownerUUID = soldier.getOwnerUUID();
            // A soldier with a null owner matches no player, so requests for it are always
            // dropped.
            if (ownerUUID == null || !ownerUUID.equals(sp.getUUID())) {
                return;
            }

            // Send the soldier's current state back to the requester
            SoldierSyncS2C syncPacket = new SoldierSyncS2C(
                msg.entityId(),
                soldier.isUnderCommand(),
                soldier.getFormation().ordinal(),
                soldier.isFollowing(),
                soldier.getBehavior().ordinal()
            );
            // Sent straight on the requester's connection rather than broadcast, so other clients
            // get nothing from this request.
            sp.connection.send(new ClientboundCustomPayloadPacket(syncPacket));
        });
    }
}
