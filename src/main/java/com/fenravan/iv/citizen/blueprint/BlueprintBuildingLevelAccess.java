/*
 * Reads, caps and writes the upgrade level of six kinds of building block entity through one
 * static interface, so callers need not branch on the concrete type. supports names the accepted
 * kinds, and getLevel, getMaxLevel and setLevel each test them by instanceof in the same order,
 * returning at the first match. UpgradableBlockEntity supplies its own bounds, the marketplace
 * supplies its own maximum, and the other four use a fixed range of 1 to 5.
 */
package com.fenravan.iv.citizen.blueprint;

import com.fenravan.iv.world.level.block.entity.MarketplaceBlockEntity;
import com.fenravan.iv.world.level.block.entity.SolarArrayBlockEntity;
import com.fenravan.iv.world.level.block.entity.TownHallBlockEntity;
import com.fenravan.iv.world.level.block.entity.UpgradableBlockEntity;
import com.fenravan.iv.world.level.block.entity.VillagersHomeBlockEntity;
import com.fenravan.iv.world.level.block.entity.WarehouseBlockEntity;

import net.minecraft.world.level.block.entity.BlockEntity;

public final class BlueprintBuildingLevelAccess {

    /**
     * The private constructor leaves the class as static helpers only.
     */
    private BlueprintBuildingLevelAccess() {
    }

    public static boolean supports(BlockEntity blockEntity) {
        return blockEntity instanceof UpgradableBlockEntity
                || blockEntity instanceof TownHallBlockEntity
                || blockEntity instanceof WarehouseBlockEntity
                || blockEntity instanceof VillagersHomeBlockEntity
                || blockEntity instanceof SolarArrayBlockEntity
                || blockEntity instanceof MarketplaceBlockEntity;
    }

    /**
     * Each level read is clamped before it is returned, so a stored value outside the range still
     * yields a usable level. An entity that supports rejects gets 1 instead of an error.
     */
    public static int getLevel(BlockEntity blockEntity) {
        if (blockEntity instanceof UpgradableBlockEntity upgradable) {
            return upgradable.clampUpgradeLevel(upgradable.getUpgradeLevel());
        }
        if (blockEntity instanceof TownHallBlockEntity townHall) {
            return clamp(townHall.getUpgradeLevel(), 1, 5);
        }
        if (blockEntity instanceof WarehouseBlockEntity warehouse) {
            return clamp(warehouse.getUpgradeLevel(), 1, 5);
        }
        if (blockEntity instanceof VillagersHomeBlockEntity home) {
            return clamp(home.getUpgradeLevel(), 1, 5);
        }
        if (blockEntity instanceof SolarArrayBlockEntity solarArray) {
            return clamp(solarArray.getUpgradeLevel(), 1, 5);
        }
        if (blockEntity instanceof MarketplaceBlockEntity marketplace) {
            return clamp(marketplace.getUpgradeLevel(), 1, marketplace.getMaxUpgradeLevel());
        }
        return 1;
    }

    /**
     * Math.max keeps the result at or above the minimum, so a minimum of 2 with a maximum of 1
     * gives 2. The other four supported kinds report 5.
     */
    public static int getMaxLevel(BlockEntity blockEntity) {
        if (blockEntity instanceof UpgradableBlockEntity upgradable) {
            return Math.max(upgradable.getMinUpgradeLevel(), upgradable.getMaxUpgradeLevel());
        }
        if (blockEntity instanceof MarketplaceBlockEntity marketplace) {
            return Math.max(1, marketplace.getMaxUpgradeLevel());
        }
        return supports(blockEntity) ? 5 : 1;
    }

    /**
     * Returns false without changing anything for an unsupported entity. Otherwise it stores a
     * clamped value, so asking a warehouse for level 9 stores 5.
     */
    public static boolean setLevel(BlockEntity blockEntity, int requestedLevel) {
        if (blockEntity instanceof UpgradableBlockEntity upgradable) {
            upgradable.setUpgradeLevel(upgradable.clampUpgradeLevel(requestedLevel));
            return true;
        }
        if (blockEntity instanceof TownHallBlockEntity townHall) {
            townHall.setUpgradeLevel(clamp(requestedLevel, 1, 5));
            return true;
        }
        if (blockEntity instanceof WarehouseBlockEntity warehouse) {
            warehouse.setUpgradeLevel(clamp(requestedLevel, 1, 5));
            return true;
        }
        if (blockEntity instanceof VillagersHomeBlockEntity home) {
            home.setUpgradeLevel(clamp(requestedLevel, 1, 5));
            return true;
        }
        if (blockEntity instanceof SolarArrayBlockEntity solarArray) {
            solarArray.setUpgradeLevel(clamp(requestedLevel, 1, 5));
            return true;
        }
        if (blockEntity instanceof MarketplaceBlockEntity marketplace) {
            marketplace.setUpgradeLevel(clamp(requestedLevel, 1, marketplace.getMaxUpgradeLevel()));
            return true;
        }
        return false;
    }

    /**
     * The upper bound is first raised to at least min, so an inverted range collapses to min:
     * clamp(7, 1, 0) gives 1, and clamp(0, 1, 5) also gives 1.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(Math.max(min, max), value));
    }
}
