package com.fenravan.iv.net.handler.production;

import com.fenravan.iv.net.c2s.production.RepairFacilityC2S;
import com.fenravan.iv.net.handler.PacketHandlerBase;
import com.fenravan.iv.util.MessageUtil;
import com.fenravan.iv.util.PacketLogger;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Handles RepairFacilityC2S packets from client.
 *
 * Features:
 * - Restores facility health to 100%
 * - Cost scales with facility damage percentage
 * - Records repair time and the repairing player's name
 */
public class RepairFacilityC2SHandler extends PacketHandlerBase<RepairFacilityC2S> {

    // Configuration
    private static final int REPAIR_COST_PER_PERCENT = 10;
    /**
     * Health is kept on a 0 to 100 scale. A facility with no health tag counts as full.
     */
    private static final int MAX_FACILITY_HEALTH = 100;

    /**
     * Main packet handler entry point.
     *
     * @param msg Packet from client
     * @param ctx Network context
     */
    public static void handlePacket(RepairFacilityC2S msg, IPayloadContext ctx) {
        // Each packet gets its own handler instance.
        new RepairFacilityC2SHandler().handle(msg, ctx);
    }

    @Override
    protected String getHandlerName() {
        return "RepairFacilityC2S";
    }

    /**
     * Validates repair request.
     */
    @Override
    protected boolean validate(RepairFacilityC2S msg) {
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

        // Get current health
        CompoundTag tag = blockEntity.getPersistentData();
        // A block entity never given a health tag reads as 100, so it is reported as needing no
        // repair.
        int currentHealth = tag.contains("facility_health") ? tag.getInt("facility_health") : MAX_FACILITY_HEALTH;

        // Check if facility needs repair
        if (currentHealth >= MAX_FACILITY_HEALTH) {
            MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.facility.no_repair_needed");
            return false;
        }

        // Calculate repair cost
        int damage = MAX_FACILITY_HEALTH - currentHealth;
        // 10 per percent divided by 10 gives one gold per missing point. Health 40 gives damage 60
        // and a cost of 60. A negative stored health costs more than 100.
        int repairCost = (damage * REPAIR_COST_PER_PERCENT) / 10;

        // Check player gold
        long playerGold = player.getPersistentData().getLong("player_gold");
        // A player with no gold tag reads as 0 gold and cannot pay any positive cost.
        if (playerGold < repairCost) {
            MessageUtil.sendTranslatableError(player,
                "message.intelligentvillagers.facility.insufficient_resources",
                repairCost, playerGold);
            return false;
        }

        return true;
    }

    /**
     * Executes repair logic.
     */
    @Override
    protected void execute(RepairFacilityC2S msg) throws Exception {
        BlockEntity blockEntity = level.getBlockEntity(msg.facilityPos());
        if (blockEntity == null) {
            // The cost is recomputed from the tag rather than carried over from validate. Both
            // methods must use the same formula, or the amount charged differs from the amount
            // checked.
            throw new IllegalStateException("Facility validation passed but block entity not found");
        }

        CompoundTag tag = blockEntity.getPersistentData();
        int currentHealth = tag.contains("facility_health") ? tag.getInt("facility_health") : MAX_FACILITY_HEALTH;
        int damage = MAX_FACILITY_HEALTH - currentHealth;
        int repairCost = (damage * REPAIR_COST_PER_PERCENT) / 10;

        // Deduct cost
        long currentGold = player.getPersistentData().getLong("player_gold");
        // Nothing here stops the balance going below zero; only the check in validate guards it.
        player.getPersistentData().putLong("player_gold", currentGold - repairCost);

        // Restore health
        tag.putInt("facility_health", MAX_FACILITY_HEALTH);
        tag.putBoolean("facility_damaged", false);
        tag.putLong("last_repair_time", System.currentTimeMillis());
        tag.putString("last_repaired_by", player.getName().getString());

        // Marks the block entity dirty so the new tag values are saved.
        blockEntity.setChanged();

        // Log success
        PacketLogger.logPacketSuccess(handlerName, player,
            "Facility repaired: health restored to 100%, cost: " + repairCost + " gold");

        // Send success message
        MessageUtil.sendTranslatableSuccess(player,
            "message.intelligentvillagers.facility.repaired", repairCost);
    }
}
