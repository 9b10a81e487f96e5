/*
 * Answers a client request for a facility's details. It first checks that the block position is
 * loaded and holds a block entity, then reads that block entity's persistent NBT and prints a
 * framed summary into the requesting player's chat. validate and execute both use the player and
 * level supplied by PacketHandlerBase. execute looks the block entity up again because validate
 * keeps nothing between the two calls. Missing tags fall back to display defaults before
 * formatting, and a success line is logged once the last chat line has been sent.
 */
package com.fenravan.iv.net.handler.production;

import com.fenravan.iv.net.c2s.production.ViewFacilityDetailsC2S;
import com.fenravan.iv.net.handler.PacketHandlerBase;
import com.fenravan.iv.util.MessageUtil;
import com.fenravan.iv.util.PacketLogger;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server-side handler for viewing facility details.
 */
public class ViewFacilityDetailsC2SHandler extends PacketHandlerBase<ViewFacilityDetailsC2S> {

    /**
     * Static entry point for the payload registration; a new handler instance is created for each
     * packet and handed the message and context.
     */
    public static void handlePacket(ViewFacilityDetailsC2S msg, IPayloadContext ctx) {
        new ViewFacilityDetailsC2SHandler().handle(msg, ctx);
    }

    @Override
    protected String getHandlerName() {
        return "ViewFacilityDetailsC2S";
    }

    @Override
    protected boolean validate(ViewFacilityDetailsC2S msg) {
        // Check if facility exists
        if (!level.isLoaded(msg.facilityPos())) {
            // An unloaded position is reported as not found, the same as an empty one, and
            // getBlockEntity is never reached for it.
            MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.facility.not_found");
            return false;
        }
        BlockEntity blockEntity = level.getBlockEntity(msg.facilityPos());
        // Any block entity passes because its type is not checked, so details are printed for
        // whatever block entity sits at the position.
        if (blockEntity == null) {
            MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.facility.not_found");
            return false;
        }

        return true;
    }

    @Override
    protected void execute(ViewFacilityDetailsC2S msg) throws Exception {
        BlockEntity blockEntity = level.getBlockEntity(msg.facilityPos());
        // Covers the block entity vanishing between validate and execute; the exception leaves
        // execute instead of printing a summary of defaults.
        if (blockEntity == null) {
            throw new IllegalStateException("Facility validation passed but block entity not found");
        }

        // Get facility persistent data
        CompoundTag persistentData = blockEntity.getPersistentData();

        // getString returns an empty string for a missing tag, so an absent name and a stored
        // empty name both display as Unnamed Facility.
        String facilityName = persistentData.getString("facility_name");
        if (facilityName.isEmpty()) {
            facilityName = "Unnamed Facility";
        }

        int facilityLevel = persistentData.getInt("facility_level");
        // A missing tag reads as 0, so both a missing level and a stored zero show as level 1; the
        // level is then shown out of a fixed 5.
        if (facilityLevel == 0) {
            facilityLevel = 1;  // Default level
        }

        int facilityHealth = persistentData.getInt("facility_health");
        // Health checks contains rather than zero, so a stored 0 stays 0 and only a missing tag
        // becomes 100.
        if (!persistentData.contains("facility_health")) {
            facilityHealth = 100;  // Default health
        }

        double productionCapacity = persistentData.getDouble("production_capacity");
        // Zero capacity or efficiency, whether missing or stored, is replaced by a default, so
        // these two lines never show 0.
        if (productionCapacity == 0.0) {
            productionCapacity = 100.0;  // Default capacity
        }

        double productionEfficiency = persistentData.getDouble("production_efficiency");
        if (productionEfficiency == 0.0) {
            productionEfficiency = 1.0;  // Default efficiency (1.0x)
        }

        // No fallback here: a missing worker count is shown as 0.
        int assignedWorkers = persistentData.getInt("assigned_workers");
        long lastRepairTime = persistentData.getLong("last_repair_time");
        String lastRepairedBy = persistentData.getString("last_repaired_by");
        // An empty repairer or upgrader name becomes Never, and the display lines below compare
        // against that exact text.
        if (lastRepairedBy.isEmpty()) {
            lastRepairedBy = "Never";
        }

        long lastUpgradeTime = persistentData.getLong("last_upgrade_time");
        String lastUpgradedBy = persistentData.getString("last_upgraded_by");
        if (lastUpgradedBy.isEmpty()) {
            lastUpgradedBy = "Never";
        }

        // Display facility details with styled text
        player.displayClientMessage(Component.literal(""), false);
        player.displayClientMessage(
                Component.literal("§6═══════════════════════════════════"),
                false
        );
        player.displayClientMessage(
                Component.literal("§eF acility Details: §f" + facilityName),
                false
        );
        player.displayClientMessage(
                Component.literal("§6═══════════════════════════════════"),
                false
        );

        // Display location
        player.displayClientMessage(
                Component.literal("§7Position: §f[" + msg.facilityPos().getX() + ", " +
                        msg.facilityPos().getY() + ", " + msg.facilityPos().getZ() + "]"),
                false
        );

        // Display level
        player.displayClientMessage(
                Component.literal("§7Level: §e" + facilityLevel + "/5"),
                false
        );

        // Display health with visual bar
        int healthBar = facilityHealth / 10;  // 10 blocks = 100% health
        // Integer division gives whole tenths. For example, health 75 makes healthBar 7, drawn as
        // 7 full and 3 empty cells in yellow, since 75 is below 80 but at least 50; 80 and above
        // is green and below 50 is red.
        String healthColor = facilityHealth >= 80 ? "§a" : (facilityHealth >= 50 ? "§e" : "§c");
        player.displayClientMessage(
                Component.literal("§7Health: " + healthColor + "[" + "█".repeat(healthBar) +
                        "░".repeat(10 - healthBar) + "] §f" + facilityHealth + "%"),
                false
        );

        // Display production capacity
        player.displayClientMessage(
                Component.literal("§7Production Capacity: §e" + String.format("%.0f", productionCapacity) + " units"),
                false
        );

        // Display production efficiency
        player.displayClientMessage(
                Component.literal("§7Production Efficiency: §6" + String.format("%.1f", productionEfficiency) + "x"),
                false
        );

        // Display workers
        player.displayClientMessage(
                Component.literal("§7Assigned Workers: §f" + assignedWorkers),
                false
        );

        // Display maintenance history
        player.displayClientMessage(
                Component.literal("§7Last Repair: §8" + lastRepairedBy +
                        (lastRepairedBy.equals("Never") ? "" : " (recent)")),
                false
        );

        // The (recent) suffix depends only on whether a name is stored; the repair and upgrade
        // times read above play no part in it.
        player.displayClientMessage(
                Component.literal("§7Last Upgrade: §8" + lastUpgradedBy +
                        (lastUpgradedBy.equals("Never") ? "" : " (recent)")),
                false
        );

        player.displayClientMessage(
                Component.literal("§6═══════════════════════════════════"),
                false
        );
        player.displayClientMessage(Component.literal(""), false);

        // Reached only after every chat line is sent, so an exception earlier in execute skips
        // this log.
        PacketLogger.logPacketSuccess(handlerName, player,
                "Facility details queried: " + facilityName + " at " + msg.facilityPos());
    }
}
