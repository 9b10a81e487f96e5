/*
 * Describes one villager home as an anchor position, an upgrade level and lists of fixture
 * positions, one list per kind of spot. The lists are final references with mutable contents, and
 * this class never adds entries itself.
 */
package com.fenravan.iv.world.level.home;

import com.fenravan.iv.world.level.block.entity.VillagersHomeBlockEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;

public final class HomeLayout {
    public static final int VERSION = 1;

    public final BlockPos anchor;
    public final int upgradeLevel;

    public final List<BlockPos> beds = new ArrayList<>();
    public final List<VillagersHomeBlockEntity.DiningSpot> diningSpots = new ArrayList<>();
    public final List<BlockPos> showers = new ArrayList<>();
    public final List<BlockPos> toilets = new ArrayList<>();
    public final List<BlockPos> sinks = new ArrayList<>();
    public final List<BlockPos> fridges = new ArrayList<>();
    public final List<BlockPos> windows = new ArrayList<>();

    public final List<BlockPos> livingWaitingSpots = new ArrayList<>();
    public final List<BlockPos> bedroomDoors = new ArrayList<>();

    // Jukebox spots (supports multiple jukeboxes) and record cabinets.
    public final List<BlockPos> jukeboxes = new ArrayList<>();
    public final List<BlockPos> recordCabinets = new ArrayList<>();

    public HomeLayout(BlockPos anchor, int upgradeLevel) {
        // The anchor is stored as an immutable copy so later changes to a mutable position passed
        // in cannot move it. A null anchor stays null.
        this.anchor = anchor == null ? null : anchor.immutable();
        this.upgradeLevel = upgradeLevel;
    }
}
