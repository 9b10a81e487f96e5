package com.fenravan.iv.net.handler.production;

import com.fenravan.iv.net.c2s.production.UpgradeFacilityC2S;
import com.fenravan.iv.net.handler.PacketHandlerBase;
import com.fenravan.iv.util.MessageUtil;
import com.fenravan.iv.util.PacketLogger;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Handles UpgradeFacilityC2S packets from client.
 *
 * Features:
 * - Increases facility level (max 5)
 * - Cost scales with current level
 * - Updates production capacity and efficiency
 * - Records upgrade time and the upgrading player's name
 */
public class UpgradeFacilityC2SHandler extends PacketHandlerBase<UpgradeFacilityC2S> {

    // Configuration
    private static final int BASE_UPGRADE_COST = 100;
    /**
     * Levels run up to 5. A facility with no level tag reads as level 0.
     */
    private static final int MAX_FACILITY_LEVEL = 5;

    /**
     * Main packet handler entry point.
     *
     * @param msg Packet from client
     * @param ctx Network context
     */
    public static void handlePacket(UpgradeFacilityC2S msg, IPayloadContext ctx) {
        // Each packet gets its own handler instance.
        new UpgradeFacilityC2SHandler().handle(msg, ctx);
    }

    @Override
    protected String getHandlerName() {
        return "UpgradeFacilityC2S";
    }

    /**
     * Validates upgrade request.
     */
    @Override
    protected boolean validate(UpgradeFacilityC2S msg) {
        // Check if the facility position is loaded
        if (!level.isLoaded(msg.facilityPos())) {
            MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.facility.not_found");
            return false;
        }

        // Check if block entity exists
        BlockEntity blockEntity = level.getBlockEntity(msg.facilityPos());
        if (blockEntity == null) {
            MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.facility.not_found");
            return false;
        }

        // Get current level
        CompoundTag tag = blockEntity.getPersistentData();
        // A missing level tag reads as 0, so a fresh facility starts at level 0.
        int currentLevel = tag.getInt("facility_level");

        // Check if already at max level
        if (currentLevel >= MAX_FACILITY_LEVEL) {
            MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.facility.max_level");
            return false;
        }

        // Calculate upgrade cost
        int upgradeCost = BASE_UPGRADE_COST * currentLevel;

        // Check player gold
        long playerGold = player.getPersistentData().getLong("player_gold");
        // The cost is 100 times the current level. Level 0 to 1 costs nothing, 2 to 3 costs 200,
        // and 4 to 5 costs 400.
        if (playerGold < upgradeCost) {
            MessageUtil.sendTranslatableError(player,
                "message.intelligentvillagers.facility.insufficient_resources",
                upgradeCost, playerGold);
            return false;
        }

        return true;
    }

    /**
     * Executes upgrade logic.
     */
    @Override
    protected void execute(UpgradeFacilityC2S msg) throws Exception {
        BlockEntity blockEntity = level.getBlockEntity(msg.facilityPos());
        if (blockEntity == null) {
            throw new IllegalStateException("Facility validation passed but block entity not found");
        }

        CompoundTag tag = blockEntity.getPersistentData();
        int currentLevel = tag.getInt("facility_level");
        // Must match the formula in validate, so the amount deducted is the one that was checked.
        int upgradeCost = BASE_UPGRADE_COST * currentLevel;

        // Deduct cost
        long currentGold = player.getPersistentData().getLong("player_gold");
        player.getPersistentData().putLong("player_gold", currentGold - upgradeCost);

        // Upgrade level
        int newLevel = currentLevel + 1;
        tag.putInt("facility_level", newLevel);

        // Update production capacity (increase by 10% per level)
        double baseCapacity = tag.getDouble("base_production_capacity");
        // A stored base of exactly 0 is treated as unset and replaced by 100.
        if (baseCapacity == 0.0) {
            baseCapacity = 100.0; // Default base capacity
        }
        // Capacity is derived from the base each time, not from the previous capacity, so upgrades
        // do not compound. Base 100 gives 130 at level 3 and 150 at level 5.
        double newCapacity = baseCapacity * (1.0 + 0.1 * newLevel);
        tag.putDouble("production_capacity", newCapacity);

        // Update efficiency (increase by 5% per level)
        double baseEfficiency = tag.getDouble("base_efficiency");
        if (baseEfficiency == 0.0) {
            baseEfficiency = 1.0; // Default base efficiency
        }
        // Base 1.0 gives 1.1 at level 2 and 1.25 at level 5.
        double newEfficiency = baseEfficiency * (1.0 + 0.05 * newLevel);
        tag.putDouble("production_efficiency", newEfficiency);

        tag.putLong("last_upgrade_time", System.currentTimeMillis());
        tag.putString("last_upgraded_by", player.getName().getString());

        // Marks the block entity dirty so the level, capacity and efficiency are saved.
        blockEntity.setChanged();

        // Log success
        PacketLogger.logPacketSuccess(handlerName, player,
            "Facility upgraded: level " + currentLevel + " → " + newLevel +
            " (capacity: " + String.format("%.0f", newCapacity) +
            ", efficiency: " + String.format("%.1f", newEfficiency) + "), cost: " + upgradeCost + " gold");

        // Send success message
        MessageUtil.sendTranslatableSuccess(player,
            "message.intelligentvillagers.facility.upgraded", newLevel, upgradeCost);
    }
}
