/*
 * Takes an item off one of a hero's equipment slots and moves it into the hero's equipment
 * storage. The payload is the hero's VarInt entity id and a slot index. After the hero, ownership
 * and slot checks, the item is taken off first and the storage capacity is checked afterwards. If
 * storage is full, the item goes back on, so it is never lost. Otherwise it is stored, attributes
 * are recomputed and the new state is synced to the client.
 */
package com.fenravan.iv.net.c2s.hero;

import com.fenravan.iv.net.s2c.hero.HeroEquipmentSyncS2C;
import com.fenravan.iv.util.MessageUtil;
import com.fenravan.iv.world.entity.hero.HeroEntity;
import com.fenravan.iv.world.entity.hero.equipment.EquipmentSlot;
import com.fenravan.iv.world.entity.hero.equipment.HeroEquipment;
import com.fenravan.iv.world.entity.hero.equipment.HeroEquipmentInventory;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Paket zum Ablegen eines Held-Items
 */
public record UnequipHeroItemC2S(int heroEntityId, int slotIndex) implements CustomPacketPayload {

    public static final Type<UnequipHeroItemC2S> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "unequip_hero_item")
    );

    public static final StreamCodec<ByteBuf, UnequipHeroItemC2S> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, UnequipHeroItemC2S::heroEntityId,
                    ByteBufCodecs.VAR_INT, UnequipHeroItemC2S::slotIndex,
                    UnequipHeroItemC2S::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(final UnequipHeroItemC2S packet, final IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;

            ServerLevel level = (ServerLevel) player.level();
            Entity entity = level.getEntity(packet.heroEntityId);

            if (!(entity instanceof HeroEntity hero)) {
                MessageUtil.sendError(player, "Held nicht gefunden!");
                return;
            }

            if (!player.getUUID().equals(hero.getOwnerUUID())) {
                MessageUtil.sendError(player, "Das ist nicht dein Held!");
                return;
            }

            // Slot ermitteln
            EquipmentSlot slot = EquipmentSlot.getByIndex(packet.slotIndex);
            if (slot == null) {
                MessageUtil.sendError(player, "Ungültiger Slot!");
                return;
            }

            // Item ablegen
            HeroEquipmentInventory inventory = hero.getEquipmentInventory();
            // unequipItem empties the slot at once and returns the item, or null when the slot was
            // already empty.
            HeroEquipment item = inventory.unequipItem(slot);

            if (item == null) {
                MessageUtil.sendError(player, "Kein Item in diesem Slot!");
                return;
            }

            // In Storage speichern
            if (hero.getEquipmentStorage().isFull()) {
                // Item zurück ausrüsten
                inventory.equipItem(item);
                // Before this error, the item was re-equipped into the slot that unequipItem had
                // just emptied. The hero ends up as it was before the request, so this path needs
                // no recalculation.
                MessageUtil.sendError(player, "Equipment-Lager ist voll!");
                return;
            }

            hero.getEquipmentStorage().addItem(item);

            // Attributes are recomputed only on the success path, after the item has left the
            // slot.
            hero.recalculateAttributes();

            MessageUtil.sendSuccess(player, "§a✓ " + item.getName() + " abgelegt!");

            HeroEquipmentSyncS2C.send(player, hero);
        });
    }
}
