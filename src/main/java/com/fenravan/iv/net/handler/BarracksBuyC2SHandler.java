/*
 * Lets a player recruit a soldier at a barracks by paying currency. validate runs a chain of
 * rejections, each ending in false: rate limit, a usable position, a barracks block entity there,
 * range, free barracks capacity, then the town hall's soldier limit. execute charges the
 * configured unit cost, builds and equips the entity through spawnSoldier, and places it on a free
 * bed or above the barracks. It records the barracks and owner on the soldier, then registers it
 * with the barracks and syncs the block entity to the buyer. The owner UUID set here is what the
 * formation and sleep handlers filter soldiers by.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.config.GameConfig;
import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;
import com.fenravan.iv.net.c2s.barracks.BarracksBuyC2S;
import com.fenravan.iv.registry.ModEntities;
import com.fenravan.iv.util.MessageUtil;
import com.fenravan.iv.util.PacketLogger;
import com.fenravan.iv.util.RateLimiter;
import com.fenravan.iv.validation.ValidationPipeline;
import com.fenravan.iv.world.level.block.entity.BarracksBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Handler for BarracksBuyC2S packet.
 * <p>
 * Validates: rate limit, position, barracks entity, range, capacity, soldier limit.
 */
public class BarracksBuyC2SHandler extends PacketHandlerBase<BarracksBuyC2S> {
    @Override protected String getHandlerName() { return "BarracksBuyC2S"; }

    @Override
    protected boolean validate(BarracksBuyC2S msg) {
        // The rate limit comes first and is keyed on the player's UUID; a violation is only
        // logged, and no message is sent to the player.
        if (!RateLimiter.canBuy(player.getUUID())) {
            PacketLogger.logRateLimitViolation("BarracksBuyC2S", player);
            return false;
        }
        // BlockPos.ZERO is treated like a missing position and refused.
        if (msg.pos() == null || msg.pos().equals(BlockPos.ZERO)) {
            MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.barracks.invalid_position");
            return false;
        }
        // Fetching the chunk loads it if needed, so the block-entity lookup on the next line can
        // find a barracks in a chunk that was not yet loaded.
        level.getChunk(msg.pos());
        BlockEntity be = level.getBlockEntity(msg.pos());
        if (!(be instanceof BarracksBlockEntity)) {
            MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.barracks.not_found", msg.pos().toShortString());
            return false;
        }
        if (!new ValidationPipeline(player).requireInRange(msg.pos(), 512.0).validate()) {
            return false;
        }
        var barracks = (BarracksBlockEntity) level.getBlockEntity(msg.pos());
        if (barracks == null) {
            MessageUtil.sendBlockNotFound(player);
            return false;
        }
        // Capacity is the barracks' own free-slot check, and the error reports its total capacity.
        if (!barracks.hasFreeCapacity()) {
            MessageUtil.sendCapacityFull(player, "Barracks", barracks.capacity());
            return false;
        }
        // Village soldier limit check
        var townHall = com.fenravan.iv.world.level.block.entity.TownHallBlockEntity.findTownHallForBarracks(level, msg.pos());
        if (townHall != null && !townHall.canAddSoldier()) {
            MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.barracks.soldier_limit", townHall.getMaxSoldiers());
            return false;
        }
        return true;
    }

    @Override
    protected void execute(BarracksBuyC2S msg) throws Exception {
        var barracks = (BarracksBlockEntity) level.getBlockEntity(msg.pos());
        // The price is the configured cost for the unit name exactly as sent; spawnSoldier
        // lowercases the name, but this lookup passes it unchanged.
        long cost = GameConfig.UnitCosts.getCost(msg.unit());
        // With too little balance, nothing is charged or spawned: the player is told the formatted
        // price, the attempt is logged as failed, and the handler aborts by throwing.
        if (!OnlineSafeCurrencyV39.hasBalance(player, cost)) {
            MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.barracks.not_enough_money", OnlineSafeCurrencyV39.format(cost));
            PacketLogger.logInventoryChange("BarracksBuyC2S", player, "V-Currency", (int) cost, "failed");
            throw new IllegalStateException("Insufficient V currency");
        }
        // Payment is taken before the entity is created.
        OnlineSafeCurrencyV39.removeBalance(player, cost);
        PacketLogger.logInventoryChange("BarracksBuyC2S", player, "V-Currency", (int) cost, "removed");
        var soldier = spawnSoldier(msg.unit());
        if (soldier == null) {
            throw new IllegalStateException("Failed to create soldier entity");
        }
        // Assign a free bed
        BlockPos soldierBedPos = barracks.assignFreeBed(soldier.getUUID());
        if (soldierBedPos != null) {
            // The soldier is centred on the bed block and raised 0.6 above its base, with a random
            // yaw in [0, 360). For example, a bed at (10, 64, -3) gives (10.5, 64.6, -2.5).
            soldier.moveTo(soldierBedPos.getX() + 0.5, soldierBedPos.getY() + 0.6, soldierBedPos.getZ() + 0.5, level.random.nextFloat() * 360.0f, 0.0f);
            PacketLogger.logEntitySpawn("BarracksBuyC2S", player, soldierBedPos, msg.unit() + " (at bed)");
        } else {
            // Without a bed, the soldier appears one block above the barracks block, centred in x
            // and z.
            soldier.moveTo(msg.pos().getX() + 0.5, msg.pos().getY() + 1, msg.pos().getZ() + 0.5, level.random.nextFloat() * 360.0f, 0.0f);
            PacketLogger.logEntitySpawn("BarracksBuyC2S", player, msg.pos(), msg.unit() + " (no bed available)");
        }
        soldier.setCustomNameVisible(true);
        // Set barracks reference and soldier stats
        if (soldier instanceof com.fenravan.iv.world.entity.BaseSoldierEntity baseSoldier) {
            baseSoldier.setBarracks(msg.pos());
            baseSoldier.setSoldierLevel(1);
            baseSoldier.setOwnerUUID(player.getUUID());
        }
        // The entity joins the world before the barracks records its UUID. The updated barracks
        // data is then sent to the buying player only.
        level.addFreshEntity(soldier);
        // Register soldier in barracks
        barracks.assignSoldier(soldier.getUUID());
        ClientboundBlockEntityDataPacket syncPacket = ClientboundBlockEntityDataPacket.create(barracks);
        player.connection.send(syncPacket);
        player.playNotifySound(SoundEvents.VILLAGER_YES, player.getSoundSource(), 1.0f, 1.0f);
        MessageUtil.sendTranslatableSuccess(player, "message.intelligentvillagers.barracks.recruited", msg.unit(), OnlineSafeCurrencyV39.format(cost));
        PacketLogger.logPacketSuccess("BarracksBuyC2S", player, msg.unit() + " for " + cost + " V recruited");
    }

    /**
     * Creates the entity type for the lowercased unit name and gives it a translatable name, a
     * weapon and a helmet. "melee" and any unrecognised name, such as "knight", produce a
     * sword-armed melee soldier. Returns null only when entity creation returns null, and then no
     * equipment is set.
     */
    private PathfinderMob spawnSoldier(String unitType) {
        PathfinderMob soldier = null;
        // Lowercasing makes "ARCHER" and "archer" select the same case.
        switch (unitType.toLowerCase()) {
            case "archer":
                soldier = ModEntities.SOLDIER_ARCHER.get().create(level);
                if (soldier != null) {
                    soldier.setCustomName(net.minecraft.network.chat.Component.translatable("message.intelligentvillagers.barracks.unit.archer"));
                    soldier.setItemSlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND, net.minecraft.world.item.Items.BOW.getDefaultInstance());
                    soldier.setItemSlot(net.minecraft.world.entity.EquipmentSlot.HEAD, net.minecraft.world.item.Items.LEATHER_HELMET.getDefaultInstance());
                }
                break;
            case "crossbow":
                soldier = ModEntities.SOLDIER_CROSSBOW.get().create(level);
                if (soldier != null) {
                    soldier.setCustomName(net.minecraft.network.chat.Component.translatable("message.intelligentvillagers.barracks.unit.crossbow"));
                    soldier.setItemSlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND, net.minecraft.world.item.Items.CROSSBOW.getDefaultInstance());
                    soldier.setItemSlot(net.minecraft.world.entity.EquipmentSlot.HEAD, net.minecraft.world.item.Items.CHAINMAIL_HELMET.getDefaultInstance());
                }
                break;
            case "melee":
            default:
                soldier = ModEntities.SOLDIER_MELEE.get().create(level);
                if (soldier != null) {
                    soldier.setCustomName(net.minecraft.network.chat.Component.translatable("message.intelligentvillagers.barracks.unit.melee"));
                    soldier.setItemSlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND, net.minecraft.world.item.Items.IRON_SWORD.getDefaultInstance());
                    soldier.setItemSlot(net.minecraft.world.entity.EquipmentSlot.HEAD, net.minecraft.world.item.Items.IRON_HELMET.getDefaultInstance());
                }
                break;
        }
        return soldier;
    }
}
