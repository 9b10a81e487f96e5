/*
 * Sells tiered stat upgrades for a player's hero with V. After confirming the hero exists and
 * belongs to the player, the handler parses the upgrade name and checks the hero level and the
 * tier order. It then checks and deducts the cost before calling applyUpgrade, and pays the cost
 * back if applyUpgrade reports failure. On success it reports the upgrade, its cost and the hero's
 * new attribute values, then pushes the balance to the client.
 */
package com.fenravan.iv.net.c2s.economy;

import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;
import com.fenravan.iv.util.MessageUtil;
import com.fenravan.iv.world.entity.hero.HeroEntity;
import com.fenravan.iv.world.entity.hero.HeroUpgrade;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client -> Server: Upgrade a hero's stats
 */
public record HeroUpgradeC2S(int heroEntityId, String upgradeName) implements CustomPacketPayload {
    public static final Type<HeroUpgradeC2S> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "hero_upgrade"));
    /**
     * Same layout as the specialize packet: a var-int entity id plus an upgrade name of at most
     * 512 UTF-8 characters.
     */
    public static final StreamCodec<ByteBuf, HeroUpgradeC2S> CODEC = StreamCodec.composite(
        ByteBufCodecs.VAR_INT, HeroUpgradeC2S::heroEntityId,
        ByteBufCodecs.stringUtf8(512), HeroUpgradeC2S::upgradeName,
        HeroUpgradeC2S::new
    );
    
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
    
    public static void handle(HeroUpgradeC2S packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player contextPlayer = context.player();
            if (contextPlayer instanceof ServerPlayer player) {
                ServerLevel level = (ServerLevel) player.level();
                
                // The entity id comes from the client, so a missing or non-hero entity ends the
                // request with an error.
                Entity entity = level.getEntity(packet.heroEntityId);
                if (!(entity instanceof HeroEntity hero)) {
                    MessageUtil.sendError(player, "Held nicht gefunden!");
                    return;
                }
                
                // A hero with no owner fails this comparison rather than throwing.
                if (!player.getUUID().equals(hero.getOwnerUUID())) {
                    MessageUtil.sendError(player, "Das ist nicht dein Held!");
                    return;
                }
                
                // Parse upgrade
                HeroUpgrade upgrade;
                try {
                    // Upper-casing makes the name case-insensitive; unknown names throw
                    // IllegalArgumentException, which is turned into an error message.
                    upgrade = HeroUpgrade.valueOf(packet.upgradeName.toUpperCase());
                } catch (IllegalArgumentException e) {
                    MessageUtil.sendError(player, "Ungültiges Upgrade!");
                    return;
                }
                
                // Check level requirement
                if (hero.getHeroLevel() < upgrade.getRequiredLevel()) {
                    MessageUtil.sendError(player, "Held muss Level " + upgrade.getRequiredLevel() + " sein! (Aktuell: " + hero.getHeroLevel() + ")");
                    return;
                }
                
                // Check if another upgrade of same type is already owned
                HeroUpgrade current = hero.getCurrentUpgrade(upgrade.getType());
                if (current != null) {
                    if (current.getNextUpgrade() != upgrade) {
                        MessageUtil.sendError(player, "Du musst zuerst das vorherige Upgrade kaufen!");
                        return;
                    }
                } else {
                    // No upgrade of this type yet, check if this is the first tier
                    HeroUpgrade[] upgrades = HeroUpgrade.getUpgradesOfType(upgrade.getType());
                    // When getUpgradesOfType returns an empty array, this check lets any upgrade
                    // of that type through.
                    if (upgrades.length > 0 && upgrades[0] != upgrade) {
                        MessageUtil.sendError(player, "Du musst mit dem ersten Upgrade beginnen!");
                        return;
                    }
                }
                
                // Check cost
                long cost = upgrade.getCost();
                // The balance is checked and then removed, and both failures return before
                // applyUpgrade, so the hero is untouched.
                if (!OnlineSafeCurrencyV39.hasBalance(player, cost)) {
                    MessageUtil.sendError(player, "Nicht genug V! Benötigt: " + OnlineSafeCurrencyV39.format(cost));
                    return;
                }
                
                // Deduct cost
                if (!OnlineSafeCurrencyV39.removeBalance(player, cost)) {
                    MessageUtil.sendError(player, "Fehler beim Abbuchen der V-Währung!");
                    return;
                }
                
                // Apply upgrade
                if (!hero.applyUpgrade(upgrade)) {
                    // Refund if upgrade failed
                    OnlineSafeCurrencyV39.addBalance(player, cost);
                    // Reached after the refund, so a failed apply leaves the player's balance as
                    // it was.
                    MessageUtil.sendError(player, "Fehler beim Anwenden des Upgrades!");
                    return;
                }
                
                MessageUtil.sendSuccess(player, "§a✓ " + hero.getHeroName() + " wurde aufgewertet!");
                MessageUtil.sendInfo(player, "§6" + upgrade.getName() + ": §f" + upgrade.getDescription());
                MessageUtil.sendInfo(player, "§7Kosten: §c-" + OnlineSafeCurrencyV39.format(cost));
                
                // Show new stats
                double health = hero.getAttribute(Attributes.MAX_HEALTH).getValue();
                double damage = hero.getAttribute(Attributes.ATTACK_DAMAGE).getValue();
                double armor = hero.getAttribute(Attributes.ARMOR).getValue();
                double speed = hero.getAttribute(Attributes.MOVEMENT_SPEED).getValue();
                
                // HP and armor print with no decimals, attack with one and speed with two, e.g.
                // 24.0 HP, 5.25 ATK and 0.3 SPD print as 24, 5.3 and 0.30.
                MessageUtil.sendInfo(player, String.format("§7Neue Stats: §c%.0f HP §4%.1f ATK §7%.0f ARM §b%.2f SPD", 
                    health, damage, armor, speed));
                
                // Sent last, after the chat lines, to update the balance the client shows.
                OnlineSafeCurrencyV39.sendBalanceUpdate(player);
            }
        });
    }
}
