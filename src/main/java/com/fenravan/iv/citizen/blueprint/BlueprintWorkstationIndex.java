/*
 * Scans a blueprint's entries once and keeps, in blueprint order, the positions of crafting tables
 * and of any furnace-type block. It remembers the exact blueprint instance it came from, so
 * callers can tell by identity whether the index still fits their current blueprint.
 */
package com.fenravan.iv.citizen.blueprint;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.CraftingTableBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Immutable index of the crafting table and furnace positions of one blueprint.
 */
public final class BlueprintWorkstationIndex {

    /**
     * Compared by reference in belongsTo; it is null for the index made from a null blueprint.
     */
    private final BuildBlueprint source;
    private final List<BlockPos> craftingTables;
    private final List<BlockPos> furnaces;

    private BlueprintWorkstationIndex(BuildBlueprint source,
                                      List<BlockPos> craftingTables,
                                      List<BlockPos> furnaces) {
        this.source = source;
        this.craftingTables = List.copyOf(craftingTables);
        this.furnaces = List.copyOf(furnaces);
    }

    /**
     * A null blueprint gives empty lists, and that index reports belongsTo(null) as true. Entries
     * without a position or state are skipped, and any subclass of AbstractFurnaceBlock counts as
     * a furnace.
     */
    public static BlueprintWorkstationIndex create(BuildBlueprint blueprint) {
        if (blueprint == null) {
            return new BlueprintWorkstationIndex(null, List.of(), List.of());
        }
        List<BlockPos> tables = new ArrayList<>(2);
        List<BlockPos> smelters = new ArrayList<>(2);
        for (BuildBlockEntry entry : blueprint.getAllBlocks()) {
            if (entry == null || entry.getPosition() == null) continue;
            BlockState state = entry.getBlockState();
            if (state == null) continue;
            if (state.getBlock() instanceof CraftingTableBlock) {
                tables.add(entry.getPosition().immutable());
            } else if (state.getBlock() instanceof AbstractFurnaceBlock) {
                smelters.add(entry.getPosition().immutable());
            }
        }
        return new BlueprintWorkstationIndex(blueprint, tables, smelters);
    }

    /**
     * Uses identity, not equals, so a different but equal blueprint object gives false.
     */
    public boolean belongsTo(BuildBlueprint blueprint) {
        return source == blueprint;
    }

    public List<BlockPos> craftingTables() {
        return craftingTables;
    }

    public List<BlockPos> furnaces() {
        return furnaces;
    }
}
