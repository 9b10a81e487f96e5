/*
 * Copies a hero's equipment to one player. send saves the hero's equipment inventory as a
 * CompoundTag, pairs it with the hero's entity id and sends it to that player. handle, on the
 * receiving side, finds that entity and swaps in an inventory loaded from the tag. The entity id
 * is the integer from getId(), and it is looked up in the receiving player's current level.
 */
package com.fenravan.iv.net.s2c.hero;

import com.fenravan.iv.world.entity.hero.HeroEntity;
import com.fenravan.iv.world.entity.hero.equipment.HeroEquipmentInventory;

import io.netty.buffer.ByteBuf;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record HeroEquipmentSyncS2C(
    int heroEntityId,
    CompoundTag equipmentData
) implements CustomPacketPayload {
    
    public static final Type<HeroEquipmentSyncS2C> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "hero_equipment_sync")
    );
    
    public static final StreamCodec<ByteBuf, HeroEquipmentSyncS2C> STREAM_CODEC = StreamCodec.composite(
        ByteBufCodecs.VAR_INT, HeroEquipmentSyncS2C::heroEntityId,
        ByteBufCodecs.COMPOUND_TAG, HeroEquipmentSyncS2C::equipmentData,
        HeroEquipmentSyncS2C::new
    );
    
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
    
    public static void send(ServerPlayer player, HeroEntity hero) {
        CompoundTag data = hero.getEquipmentInventory().save();
        HeroEquipmentSyncS2C packet = new HeroEquipmentSyncS2C(hero.getId(), data);
        PacketDistributor.sendToPlayer(player, packet);
    }
    
    public static void handle(HeroEquipmentSyncS2C packet, IPayloadContext context) {
        // enqueueWork defers the update to the main game thread, where entities can be touched. If
        // no entity has that id, or it is not a HeroEntity, the packet has no effect.
        context.enqueueWork(() -> {
            // Client-side code
            if (context.player().level().isClientSide()) {
                Entity entity = context.player().level().getEntity(packet.heroEntityId);
                if (entity instanceof HeroEntity hero) {
                    HeroEquipmentInventory inventory = HeroEquipmentInventory.load(packet.equipmentData);
                    hero.setEquipmentInventory(inventory);
                }
            }
        });
    }
}
