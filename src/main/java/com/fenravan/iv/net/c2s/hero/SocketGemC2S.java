/*
 * Sockets a gem from a hero's gem inventory into a socket of an item the hero has equipped. The
 * payload is five VarInts: hero entity id, slot index, socket index, gem type ordinal and gem
 * tier. Validation runs in this order: hero exists, sender owns it, the slot index is known, the
 * ordinal is in range, the tier is 1 to 5, the slot holds an item, the hero has that gem, and
 * insertGem accepts it. Any failure returns with an error and leaves everything unchanged. Only
 * after all checks pass is one gem taken from the inventory, stats recomputed and the new state
 * synced to the client.
 */
package com.fenravan.iv.net.c2s.hero;

import com.fenravan.iv.net.s2c.hero.HeroEquipmentSyncS2C;
import com.fenravan.iv.util.MessageUtil;
import com.fenravan.iv.world.entity.hero.HeroEntity;
import com.fenravan.iv.world.entity.hero.equipment.EquipmentSlot;
import com.fenravan.iv.world.entity.hero.equipment.GemType;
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
 * Paket zum Einsetzen eines Edelsteins in ein Item
 */
public record SocketGemC2S(int heroEntityId, int slotIndex, int socketIndex, int gemTypeOrdinal, int gemTier)
        implements CustomPacketPayload {

    public static final Type<SocketGemC2S> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "socket_gem")
    );

    public static final StreamCodec<ByteBuf, SocketGemC2S> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, SocketGemC2S::heroEntityId,
                    ByteBufCodecs.VAR_INT, SocketGemC2S::slotIndex,
                    ByteBufCodecs.VAR_INT, SocketGemC2S::socketIndex,
                    ByteBufCodecs.VAR_INT, SocketGemC2S::gemTypeOrdinal,
                    ByteBufCodecs.VAR_INT, SocketGemC2S::gemTier,
                    SocketGemC2S::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(final SocketGemC2S packet, final IPayloadContext context) {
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

            // getByIndex returns null for an index it does not know, and that case is rejected
            // here.
            EquipmentSlot slot = EquipmentSlot.getByIndex(packet.slotIndex);
            if (slot == null) {
                MessageUtil.sendError(player, "Ungültiger Slot!");
                return;
            }

            GemType gemType;
            try {
                // The ordinal indexes GemType.values() directly, so a negative value or one at or
                // above the number of constants throws and is caught below. Reordering the GemType
                // constants changes which gem a given ordinal names.
                gemType = GemType.values()[packet.gemTypeOrdinal];
            } catch (ArrayIndexOutOfBoundsException e) {
                MessageUtil.sendError(player, "Ungültiger Edelstein-Typ!");
                return;
            }

            // The tier bounds are inclusive: tiers 1 through 5 pass, and 0 or 6 are rejected.
            if (packet.gemTier < 1 || packet.gemTier > 5) {
                MessageUtil.sendError(player, "Ungültige Edelstein-Stufe!");
                return;
            }

            HeroEquipmentInventory inventory = hero.getEquipmentInventory();
            HeroEquipment item = inventory.getEquippedItem(slot);

            // The gem goes into an item that is already equipped, not into one in storage.
            if (item == null) {
                MessageUtil.sendError(player, "Kein Item in diesem Slot!");
                return;
            }

            // Hat der Held den Edelstein?
            if (!hero.getGemInventory().hasGem(gemType, packet.gemTier)) {
                MessageUtil.sendError(player, "Du hast diesen Edelstein nicht!");
                return;
            }

            // Versuche Edelstein einzusetzen
            if (!item.insertGem(packet.socketIndex, gemType, packet.gemTier)) {
                // insertGem runs before the gem is removed from the inventory, so a refused insert
                // costs the player nothing.
                MessageUtil.sendError(player, "Socket ist bereits belegt oder ungültig!");
                return;
            }

            // Edelstein aus Inventar entfernen
            hero.getGemInventory().removeGem(gemType, packet.gemTier, 1);

            // Stats neu berechnen
            inventory.markStatsDirty();
            // This runs after the gem is inserted and the inventory is marked dirty, so the
            // recomputed attributes include the new gem.
            hero.recalculateAttributes();

            // The message shows the gem name formatted for its tier.
            MessageUtil.sendSuccess(player, "§a✓ " + gemType.getFormattedName(packet.gemTier) + " eingesetzt!");

            HeroEquipmentSyncS2C.send(player, hero);
        });
    }
}
