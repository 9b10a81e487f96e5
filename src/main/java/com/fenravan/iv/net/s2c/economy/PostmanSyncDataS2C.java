/*
 * Pushes postman state (worker name, active-delivery flag and item count) into the client's open
 * PostmanMenu. The codec writes entity id and item count as fixed four-byte INTs, around a UTF-8
 * name and a boolean. handle copies the three values into the menu's public fields on the client
 * thread.
 */
package com.fenravan.iv.net.s2c.economy;

import com.fenravan.iv.world.inventory.PostmanMenu;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record PostmanSyncDataS2C(int entityId, String workerName, boolean hasActiveDelivery, int itemCount) implements CustomPacketPayload {
    public static final Type<PostmanSyncDataS2C> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "postman_sync_data"));
    
    public static final StreamCodec<ByteBuf, PostmanSyncDataS2C> CODEC = StreamCodec.composite(
            ByteBufCodecs.INT, PostmanSyncDataS2C::entityId,
            ByteBufCodecs.STRING_UTF8, PostmanSyncDataS2C::workerName,
            ByteBufCodecs.BOOL, PostmanSyncDataS2C::hasActiveDelivery,
            ByteBufCodecs.INT, PostmanSyncDataS2C::itemCount,
            PostmanSyncDataS2C::new
    );
    
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
    
    /**
     * Only the player's currently open menu is touched, and only when it is a PostmanMenu for the
     * same entity id. A packet that arrives after the menu closed, or one meant for another
     * postman, is ignored.
     */
    public static void handle(PostmanSyncDataS2C packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            AbstractContainerMenu currentMenu = context.player().containerMenu;
            if (currentMenu instanceof PostmanMenu menu && 
                menu.getEntityId() == packet.entityId) {
                // Sync client menu data from server
                menu.workerName = packet.workerName;
                menu.hasActiveDelivery = packet.hasActiveDelivery;
                menu.itemCount = packet.itemCount;
            }
        });
    }
}
