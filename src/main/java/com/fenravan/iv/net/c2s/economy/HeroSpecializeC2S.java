/*
 * Lets a player buy a one-time specialization for one of their heroes with V. The handler first
 * checks that the entity is a hero, that the player owns it and that it has no specialization yet.
 * It then checks that the name parses, that it fits the hero's type and that the hero's level is
 * high enough, and only after that does it check and deduct the cost and set the specialization.
 * Each failed check sends a German error message and returns before any money moves. Success ends
 * with three chat lines and a balance push to the client.
 */
package com.fenravan.iv.net.c2s.economy;

import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;
import com.fenravan.iv.util.MessageUtil;
import com.fenravan.iv.world.entity.hero.HeroEntity;
import com.fenravan.iv.world.entity.hero.HeroSpecialization;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client -> Server: Specialize a hero
 */
public record HeroSpecializeC2S(int heroEntityId, String specializationName) implements CustomPacketPayload {
    public static final Type<HeroSpecializeC2S> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "hero_specialize"));
    /**
     * The hero travels as a var-int entity id and the name as a UTF-8 string of at most 512
     * characters.
     */
    public static final StreamCodec<ByteBuf, HeroSpecializeC2S> CODEC = StreamCodec.composite(
        ByteBufCodecs.VAR_INT, HeroSpecializeC2S::heroEntityId,
        ByteBufCodecs.stringUtf8(512), HeroSpecializeC2S::specializationName,
        HeroSpecializeC2S::new
    );
    
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
    
    public static void handle(HeroSpecializeC2S packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player contextPlayer = context.player();
            if (contextPlayer instanceof ServerPlayer player) {
                ServerLevel level = (ServerLevel) player.level();
                
                // The id is the client's runtime entity id, so unloaded or unknown ids give no
                // hero and are rejected.
                Entity entity = level.getEntity(packet.heroEntityId);
                if (!(entity instanceof HeroEntity hero)) {
                    MessageUtil.sendError(player, "Held nicht gefunden!");
                    return;
                }
                
                // Comparing from the player's UUID means a hero with a null owner simply fails the
                // check.
                if (!player.getUUID().equals(hero.getOwnerUUID())) {
                    MessageUtil.sendError(player, "Das ist nicht dein Held!");
                    return;
                }
                
                // Only a hero still at NONE may be specialized, so the purchase happens at most
                // once per hero.
                if (hero.getSpecialization() != HeroSpecialization.NONE) {
                    MessageUtil.sendError(player, "Dieser Held ist bereits spezialisiert!");
                    return;
                }
                
                // Parse specialization
                HeroSpecialization specialization;
                try {
                    // Upper-casing makes the match case-insensitive; a name matching no constant
                    // throws IllegalArgumentException, which the catch turns into an error
                    // message.
                    specialization = HeroSpecialization.valueOf(packet.specializationName.toUpperCase());
                } catch (IllegalArgumentException e) {
                    MessageUtil.sendError(player, "Ungültige Spezialisierung!");
                    return;
                }
                
                // Validate specialization for hero type
                if (!specialization.isValidFor(hero.getHeroType())) {
                    MessageUtil.sendError(player, "Diese Spezialisierung ist für diesen Heldentyp nicht verfügbar!");
                    return;
                }
                
                // Check level requirement
                if (hero.getHeroLevel() < specialization.getRequiredLevel()) {
                    MessageUtil.sendError(player, "Held muss Level " + specialization.getRequiredLevel() + " sein! (Aktuell: " + hero.getHeroLevel() + ")");
                    return;
                }
                
                // Check cost
                long cost = specialization.getSpecializationCost();
                // This check yields the message that names the required amount; removeBalance
                // below can still report failure on its own.
                if (!OnlineSafeCurrencyV39.hasBalance(player, cost)) {
                    MessageUtil.sendError(player, "Nicht genug V! Benötigt: " + OnlineSafeCurrencyV39.format(cost));
                    return;
                }
                
                // Deduct cost
                if (!OnlineSafeCurrencyV39.removeBalance(player, cost)) {
                    // The specialization is set only after a successful deduction, so a failure
                    // here leaves the hero unchanged.
                    MessageUtil.sendError(player, "Fehler beim Abbuchen der V-Währung!");
                    return;
                }
                
                // Apply specialization
                hero.setSpecialization(specialization);
                
                // The § sequences are Minecraft chat formatting codes that select colours.
                MessageUtil.sendSuccess(player, "§a✓ " + hero.getHeroName() + " ist jetzt ein " + specialization.getDisplayName() + "!");
                MessageUtil.sendInfo(player, "§7" + specialization.getDescription());
                MessageUtil.sendInfo(player, "§7Kosten: §c-" + OnlineSafeCurrencyV39.format(cost));
                
                // Pushes the reduced balance to the client after the chat messages.
                OnlineSafeCurrencyV39.sendBalanceUpdate(player);
            }
        });
    }
}
