/*
 * Holds the shared server-side checks that the warehouse packet handlers run before acting: the
 * player's distance to the warehouse, a warehouse block entity at the position, the chest's
 * distance from the warehouse, an item handler at the target, and scan-box size. Most failed
 * checks send an action-bar message to the player, so callers simply return on null or false. It
 * also passes through the transporter and AutoSorter training costs from BuildingCostConfig.
 */
package com.fenravan.iv.net.c2s.warehouse;

import com.fenravan.iv.config.BuildingCostConfig;
import com.fenravan.iv.util.InventoryUtils;
import com.fenravan.iv.world.level.block.entity.WarehouseBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Server-side security boundary for Warehouse menu packets.
 */
public final class WarehousePacketGuard {
    /**
     * Radius in blocks, measured from the warehouse block's centre, within which
     * getNearbyWarehouse accepts a player.
     */
    public static final int INTERACT_DISTANCE = 8;
    /**
     * Within this class the value is used only to derive MAX_CHEST_DISTANCE.
     */
    public static final int TRAINING_RADIUS = 32;
    public static final int MAX_SCAN_EDGE = 32;
    /**
     * 32 * 32 * 32 = 32768 blocks.
     */
    public static final int MAX_SCAN_VOLUME = MAX_SCAN_EDGE * MAX_SCAN_EDGE * MAX_SCAN_EDGE;
    /**
     * 32 * 4 = 128 blocks, compared as a straight-line distance between block positions.
     */
    public static final int MAX_CHEST_DISTANCE = TRAINING_RADIUS * 4;

    private WarehousePacketGuard() {}

    /**
     * Returns null both when the player is too far and when no warehouse is at pos, after telling
     * the player which case applied; a null player or pos returns null without a message.
     */
    public static WarehouseBlockEntity getNearbyWarehouse(ServerPlayer player, BlockPos pos) {
        if (player == null || pos == null) return null;
        if (!isNear(player, pos, INTERACT_DISTANCE)) {
            player.displayClientMessage(Component.literal("§c[Warehouse] Du bist zu weit vom Warehouse entfernt."), true);
            return null;
        }
        // The block entity is read only after the distance check passes, so a packet cannot look
        // up block entities far from the player.
        BlockEntity be = player.serverLevel().getBlockEntity(pos);
        if (be instanceof WarehouseBlockEntity warehouse) return warehouse;
        player.displayClientMessage(Component.literal("§c[Warehouse] Kein Warehouse an dieser Position."), true);
        return null;
    }

    public static boolean isNear(ServerPlayer player, BlockPos pos, int distance) {
        if (player == null || pos == null) return false;
        // Squared distances are compared to avoid a square root: with distance 8 the limit is 64,
        // so a player 7.9 blocks from the block centre (62.41) passes and one 8.1 blocks away
        // (65.61) fails.
        double max = distance * distance;
        return player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= max;
    }

    public static boolean isWithinWarehouseRange(BlockPos warehousePos, BlockPos targetPos) {
        if (warehousePos == null || targetPos == null) return false;
        // Casting to long before subtracting keeps the differences and their squares from
        // overflowing int at large coordinates.
        long dx = (long) warehousePos.getX() - targetPos.getX();
        long dy = (long) warehousePos.getY() - targetPos.getY();
        long dz = (long) warehousePos.getZ() - targetPos.getZ();
        // The comparison is inclusive: a chest exactly 128 blocks away along one axis passes,
        // since 16384 <= 16384.
        return dx * dx + dy * dy + dz * dz <= (long) MAX_CHEST_DISTANCE * MAX_CHEST_DISTANCE;
    }

    public static boolean hasInventory(ServerLevel level, BlockPos pos) {
        // Any position where InventoryUtils finds an item handler passes, not only chests.
        return level != null && pos != null && InventoryUtils.getItemHandlerAt(level, pos) != null;
    }

    /**
     * Range is checked before the level lookup, so distant positions are rejected without touching
     * the level.
     */
    public static boolean validateChest(ServerPlayer player, BlockPos warehousePos, BlockPos chestPos) {
        if (!isWithinWarehouseRange(warehousePos, chestPos)) {
            player.displayClientMessage(Component.literal("§c[Warehouse] Der Container ist zu weit vom Warehouse entfernt."), true);
            return false;
        }
        if (!hasInventory(player.serverLevel(), chestPos)) {
            player.displayClientMessage(Component.literal("§c[Warehouse] Ziel ist kein gueltiger Container."), true);
            return false;
        }
        return true;
    }

    public static boolean validateScanBox(ServerPlayer player, BlockPos a, BlockPos b) {
        // Null corners return false without messaging the player, unlike the size failure below.
        if (a == null || b == null) return false;
        // The +1 counts both corners inclusively: corners at x=0 and x=31 give an edge of 32,
        // which passes, while x=0 and x=32 give 33, which fails.
        long dx = Math.abs((long) a.getX() - b.getX()) + 1L;
        long dy = Math.abs((long) a.getY() - b.getY()) + 1L;
        long dz = Math.abs((long) a.getZ() - b.getZ()) + 1L;
        long volume = dx * dy * dz;
        if (dx > MAX_SCAN_EDGE || dy > MAX_SCAN_EDGE || dz > MAX_SCAN_EDGE || volume > MAX_SCAN_VOLUME) {
            player.displayClientMessage(Component.literal("§c[Warehouse] Scanbereich ist zu gross."), true);
            return false;
        }
        return true;
    }

    /**
     * The cost is read from BuildingCostConfig on each call rather than stored here.
     */
    public static long transporterTrainingCost() {
        return BuildingCostConfig.getTransporterTrainingCost();
    }

    public static long autoSorterTrainingCost() {
        return BuildingCostConfig.getAutoSorterTrainingCost();
    }
}
