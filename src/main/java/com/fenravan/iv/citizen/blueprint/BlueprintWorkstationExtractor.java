/*
 * Hands a finished blueprint build to its workstation block entity. onBlueprintBuilt finds the
 * first mine or lumberjack hut block in the blueprint, then works out three things: an upgrade
 * level from the blueprint name, a bounding box and anchor from all block positions, and the chest
 * and barrel spots still standing in the world. It passes these to that block entity's
 * applyBlueprintStructure.
 */
package com.fenravan.iv.citizen.blueprint;

import com.fenravan.iv.registry.ModBlocks;
import com.fenravan.iv.world.level.block.entity.LumberjackHutBlockEntity;
import com.fenravan.iv.world.level.block.entity.MineBlockEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * After a full blueprint build completes, finds the workstation in it, parses {@code Level X} from the
 * blueprint name, and calls {@code applyBlueprintStructure} on the workstation block entity.
 */
public final class BlueprintWorkstationExtractor {

    private BlueprintWorkstationExtractor() {
    }

    public static void onBlueprintBuilt(ServerLevel level, BuildBlueprint blueprint) {
        if (level == null || blueprint == null) {
            return;
        }
        BlockPos workstationPos = null;
        boolean isMine = false;
        boolean isLumberjack = false;
        // Whichever workstation block comes first in getAllBlocks order wins, and the loop stops
        // there.
        for (BuildBlockEntry e : blueprint.getAllBlocks()) {
            Block block = e.getBlockState().getBlock();
            if (block == ModBlocks.MINE.get()) {
                workstationPos = e.getPosition();
                isMine = true;
                break;
            }
            if (block == ModBlocks.LUMBERJACK_HUT.get()) {
                workstationPos = e.getPosition();
                isLumberjack = true;
                break;
            }
        }
        if (workstationPos == null) {
            return;
        }
        BlockEntity be = level.getBlockEntity(workstationPos);
        if (be == null) {
            return;
        }
        int upgradeLevel = 1;
        String name = blueprint.getName();
        if (name != null) {
            // Takes the lowest i from 1 to 5 whose text appears, so "Mine Level 3" gives 3, while
            // "Level 10" matches "Level 1" first; no match leaves 1.
            for (int i = 1; i <= 5; i++) {
                if (name.contains("Level " + i)) {
                    upgradeLevel = i;
                    break;
                }
            }
        }
        // This loop always runs over at least one block, because an empty blueprint has no
        // workstation and returned above, so the MAX/MIN seeds never reach the sizes.
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (BuildBlockEntry e : blueprint.getAllBlocks()) {
            BlockPos p = e.getPosition();
            minX = Math.min(minX, p.getX());
            minY = Math.min(minY, p.getY());
            minZ = Math.min(minZ, p.getZ());
            maxX = Math.max(maxX, p.getX());
            maxY = Math.max(maxY, p.getY());
            maxZ = Math.max(maxZ, p.getZ());
        }
        BlockPos anchor = blueprint.getAnchor();
        // A null anchor, or one outside the bounding box, falls back to the box's minimum corner.
        if (anchor == null
                || anchor.getX() < minX
                || anchor.getY() < minY
                || anchor.getZ() < minZ
                || anchor.getX() > maxX
                || anchor.getY() > maxY
                || anchor.getZ() > maxZ) {
            anchor = new BlockPos(minX, minY, minZ);
        }
        // Sizes are inclusive, so x from 10 to 14 gives w = 5.
        int w = maxX - minX + 1;
        int h = maxY - minY + 1;
        int d = maxZ - minZ + 1;
        List<BlockPos> storages = new ArrayList<>();
        for (BuildBlockEntry e : blueprint.getAllBlocks()) {
            Block b = e.getBlockState().getBlock();
            if (b != Blocks.CHEST && b != Blocks.BARREL) {
                continue;
            }
            BlockPos p = e.getPosition();
            // Only spots planned as a chest or barrel that still hold one in the world are listed,
            // each stored as an immutable copy.
            BlockState st = level.getBlockState(p);
            if (st.is(Blocks.CHEST) || st.is(Blocks.BARREL)) {
                storages.add(p.immutable());
            }
        }
        // Both the flag and the block entity's type must agree; otherwise nothing is applied.
        if (isMine && be instanceof MineBlockEntity mine) {
            mine.applyBlueprintStructure(anchor, w, h, d, upgradeLevel, storages);
        } else if (isLumberjack && be instanceof LumberjackHutBlockEntity lumber) {
            lumber.applyBlueprintStructure(anchor, w, h, d, upgradeLevel, storages);
        }
    }
}
