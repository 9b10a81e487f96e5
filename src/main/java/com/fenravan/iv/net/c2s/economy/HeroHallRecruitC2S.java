/*
 * Client-to-server payload asking a hero hall to recruit one of three hero types. The price is
 * paid both in V currency and in hero points held by the hall's linked town hall. The handler runs
 * on the server thread, checks reach and the block entity, and maps the type string to both costs
 * and an entity type. It checks both balances before taking V first and hero points second. Each
 * later failure refunds what was already taken. A successful spawn places the hero above the hall,
 * owned by the player, and sends a balance update.
 */
package com.fenravan.iv.net.c2s.economy;

import com.fenravan.iv.economy.CityReputationSystem;
import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;
import com.fenravan.iv.registry.ModEntities;
import com.fenravan.iv.util.MessageUtil;
import com.fenravan.iv.world.entity.hero.HeroEntity;
import com.fenravan.iv.world.level.block.entity.HeroHallBlockEntity;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record HeroHallRecruitC2S(BlockPos pos, String heroType) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<HeroHallRecruitC2S> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "hero_hall_recruit"));
    
    /**
     * Position first, then the hero type string of at most 512 characters.
     */
    public static final StreamCodec<ByteBuf, HeroHallRecruitC2S> CODEC = 
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, HeroHallRecruitC2S::pos,
                    ByteBufCodecs.stringUtf8(512), HeroHallRecruitC2S::heroType,
                    HeroHallRecruitC2S::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(HeroHallRecruitC2S packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            
            ServerLevel level = (ServerLevel) player.level();
            // Requests from players out of reach of the hall are dropped without a message.
            if (!player.canInteractWithBlock(packet.pos, 1.0)) return;
            BlockEntity be = level.getBlockEntity(packet.pos);
            
            if (!(be instanceof HeroHallBlockEntity heroHall)) return;
            
            // Hero points are kept per town hall position, so a hall with no linked town hall
            // cannot pay.
            BlockPos townHallPos = heroHall.getLinkedTownHall();
            if (townHallPos == null) {
                MessageUtil.sendError(player, "Kein Rathaus in der Nähe!");
                return;
            }
            
            CityReputationSystem reputation =
                    CityReputationSystem.get(level);
            
            long vCost = 0;
            long hpCost = 0;
            EntityType<?> entityType = null;
            String heroName = "";

            // Lowercasing lets "Combat" and "COMBAT" match. The costs are: combat 100000 V and 500
            // HP, support 80000 V and 400 HP, quest 60000 V and 300 HP. Any other string ends the
            // request here with nothing charged.
            switch (packet.heroType.toLowerCase()) {
                case "combat" -> {
                    vCost = 100000;
                    hpCost = 500;
                    entityType = ModEntities.COMBAT_HERO.get();
                    heroName = "Kampfheld";
                }
                case "support" -> {
                    vCost = 80000;
                    hpCost = 400;
                    entityType = ModEntities.SUPPORT_HERO.get();
                    heroName = "Unterstützungsheld";
                }
                case "quest" -> {
                    vCost = 60000;
                    hpCost = 300;
                    entityType = ModEntities.QUEST_HERO.get();
                    heroName = "Questheld";
                }
                default -> {
                    MessageUtil.sendError(player, "Unbekannter Heldentyp!");
                    return;
                }
            }

            // Checking both balances before any deduction means the common shortfall cases return
            // with nothing charged and no refund needed.
            if (!OnlineSafeCurrencyV39.hasBalance(player, vCost)) {
                MessageUtil.sendError(player, "Nicht genug V! Benötigt: " + OnlineSafeCurrencyV39.format(vCost));
                return;
            }

            // Capture HP balance before deducting V so we can pre-verify sufficient HP
            long currentHP = reputation.getHeroPoints(townHallPos);
            if (currentHP < hpCost) {
                MessageUtil.sendError(player, "Nicht genug Heldenpunkte! Benötigt: " + hpCost + " HP");
                return;
            }

            // Deduct V first — if this fails, nothing is charged
            if (!OnlineSafeCurrencyV39.removeBalance(player, vCost)) {
                MessageUtil.sendError(player, "Fehler beim Abbuchen der V-Währung!");
                return;
            }

            // Now deduct HP — refund V if this fails
            if (!reputation.deductHeroPoints(townHallPos, hpCost)) {
                // Undoes the V charge so the player pays neither cost.
                OnlineSafeCurrencyV39.addBalance(player, vCost);
                MessageUtil.sendError(player, "Fehler beim Abbuchen der Heldenpunkte!");
                return;
            }

            // Both costs deducted — now spawn hero; refund everything if spawn fails
            HeroEntity hero = (HeroEntity) entityType.create(level);
            if (hero != null) {
                // Centred on the hall's block and one block higher, facing yaw 0 and pitch 0. For
                // example, a hall at (10, 64, -3) spawns the hero at (10.5, 65, -2.5).
                hero.moveTo(packet.pos.getX() + 0.5, packet.pos.getY() + 1, packet.pos.getZ() + 0.5, 0, 0);
                hero.setOwnerUUID(player.getUUID());
                level.addFreshEntity(hero);

                MessageUtil.sendSuccess(player, "§a✓ " + heroName + " rekrutiert: §f" + hero.getHeroName());
                MessageUtil.sendInfo(player, "§7Kosten: §c-" + OnlineSafeCurrencyV39.format(vCost) + " §7/ §6-" + hpCost + " HP");
                // Sent only on success; the refund paths below send no balance update.
                OnlineSafeCurrencyV39.sendBalanceUpdate(player);
            } else {
                // Spawn failed — refund V and restore HP
                OnlineSafeCurrencyV39.addBalance(player, vCost);
                // Gives back the hero points taken above, so a failed spawn leaves both balances
                // as they were.
                reputation.addHeroPoints(townHallPos, hpCost);
                MessageUtil.sendError(player, "Fehler beim Spawnen des Helden!");
            }
        });
    }
}
