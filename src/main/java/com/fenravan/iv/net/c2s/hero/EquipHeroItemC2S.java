/*
 * Moves one equipment item from a hero's storage into the hero's equipped inventory at the owner's
 * request. The payload is the hero's VarInt entity id and the item's UUID as a string. Before
 * anything changes, the handler checks that the hero exists, that the sender owns it, that the id
 * parses and that storage holds the item, and each failure returns with an error. After that it
 * equips the item, puts any displaced item back into storage, removes the new item from storage,
 * recomputes attributes and pushes the new equipment state to the client.
 */
package com.fenravan.iv.net.c2s.hero;

import com.fenravan.iv.net.s2c.hero.HeroEquipmentSyncS2C;
import com.fenravan.iv.util.MessageUtil;
import com.fenravan.iv.world.entity.hero.HeroEntity;
import com.fenravan.iv.world.entity.hero.equipment.HeroEquipment;
import com.fenravan.iv.world.entity.hero.equipment.HeroEquipmentInventory;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Paket zum Ausrüsten eines Held-Items aus dem Storage
 */
public record EquipHeroItemC2S(int heroEntityId, String itemIdString) implements CustomPacketPayload {

    public static final Type<EquipHeroItemC2S> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "equip_hero_item")
    );

    public static final StreamCodec<ByteBuf, EquipHeroItemC2S> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, EquipHeroItemC2S::heroEntityId,
                    ByteBufCodecs.stringUtf8(512), EquipHeroItemC2S::itemIdString,
                    EquipHeroItemC2S::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(final EquipHeroItemC2S packet, final IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;

            // A ServerPlayer's level is always a ServerLevel on the server, so this cast holds.
            ServerLevel level = (ServerLevel) player.level();
            Entity entity = level.getEntity(packet.heroEntityId);

            if (!(entity instanceof HeroEntity hero)) {
                MessageUtil.sendError(player, "Held nicht gefunden!");
                return;
            }

            // The player's UUID is the receiver of equals, so a hero with a null owner UUID fails
            // this check instead of throwing.
            if (!player.getUUID().equals(hero.getOwnerUUID())) {
                MessageUtil.sendError(player, "Das ist nicht dein Held!");
                return;
            }

            // Suche Item in Storage
            UUID itemId;
            try {
                // The id arrives as text and is parsed here. Malformed input is answered with an
                // error before storage is touched.
                itemId = UUID.fromString(packet.itemIdString);
            } catch (IllegalArgumentException e) {
                MessageUtil.sendError(player, "Ungültige Item-ID!");
                return;
            }

            HeroEquipment item = hero.getEquipmentStorage().getItem(itemId);
            if (item == null) {
                MessageUtil.sendError(player, "Item nicht gefunden!");
                return;
            }

            // Ausrüsten
            HeroEquipmentInventory inventory = hero.getEquipmentInventory();
            // equipItem returns whatever the slot held before, and null is treated as an empty
            // slot.
            HeroEquipment previousItem = inventory.equipItem(item);

            // Altes Item zurück in Storage
            if (previousItem != null) {
                // A displaced item goes back into storage so that swapping equipment never drops
                // it. The new item is then removed from storage by its own id.
                hero.getEquipmentStorage().addItem(previousItem);
            }

            // Neues Item aus Storage entfernen
            hero.getEquipmentStorage().removeItem(itemId);

            // Stats neu berechnen
            hero.recalculateAttributes();

            // The §a prefix is Minecraft's legacy formatting code for green text.
            MessageUtil.sendSuccess(player, "§a✓ " + item.getName() + " ausgerüstet!");

            // Sync zurück
            HeroEquipmentSyncS2C.send(player, hero);
        });
    }
}
