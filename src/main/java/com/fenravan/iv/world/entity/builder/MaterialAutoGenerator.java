/*
 * Turns blueprint block entries into material requests on a builder's hut block entity. The
 * blueprint overload only extracts entries in execution order and delegates to the list overload.
 * The list overload counts placeable, non-air blocks that have an item form. It then adds one
 * request per block type, with the count as the quantity and a priority tier chosen by
 * `determinePriority`. Failures are logged, never thrown to the caller.
 */
package com.fenravan.iv.world.entity.builder;

import com.fenravan.iv.citizen.blueprint.BuildBlockEntry;
import com.fenravan.iv.citizen.blueprint.BuildBlueprint;
import com.fenravan.iv.world.level.block.entity.BuildersHutBlockEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 从蓝图自动生成材料请求。
 */
public class MaterialAutoGenerator {
    private static final Logger LOGGER = LoggerFactory.getLogger(MaterialAutoGenerator.class);

    /**
     * 从蓝图分析所需材料，并自动添加材料请求到建筑工房。
     */
    public static void generateMaterialRequests(
        BuildBlueprint blueprint,
        BlockPos buildersHutPos,
        ServerLevel level,
        String taskName
    ) {
        // A null blueprint becomes an empty list, which the list overload returns on at once.
        generateMaterialRequests(
            blueprint == null ? List.of() : blueprint.getBlocksInExecutionOrder(),
            buildersHutPos,
            level,
            taskName
        );
    }

    public static void generateMaterialRequests(
        List<BuildBlockEntry> entries,
        BlockPos buildersHutPos,
        ServerLevel level,
        String taskName
    ) {
        // Any exception is logged and swallowed. Requests already added before the failure stay on
        // the hut.
        try {
            if (entries == null || entries.isEmpty()) return;

            BlockEntity be = level.getBlockEntity(buildersHutPos);
            if (!(be instanceof BuildersHutBlockEntity hut)) {
                LOGGER.warn("Cannot find BuildersHutBlockEntity at {}", buildersHutPos);
                return;
            }

            Map<Block, Integer> blockCounts = new HashMap<>();
            for (BuildBlockEntry entry : entries) {
                // Entries that are null, have no block state, or are not placeable add nothing to
                // the counts.
                if (entry == null || entry.getBlockState() == null || !entry.isPlaceable()) continue;

                Block block = entry.getBlockState().getBlock();
                // All three air variants are excluded explicitly.
                if (block == Blocks.AIR || block == Blocks.CAVE_AIR || block == Blocks.VOID_AIR) continue;

                ItemStack stack = new ItemStack(block.asItem());
                // Blocks with no item form give an empty stack and are not requested.
                if (stack.isEmpty()) continue;
                // Each entry adds one, so a blueprint with 70 stone entries yields quantity 70.
                blockCounts.merge(block, 1, Integer::sum);
            }

            // `HashMap` order is unspecified, so the order in which requests are added is not
            // stable.
            for (Map.Entry<Block, Integer> entry : blockCounts.entrySet()) {
                Block block = entry.getKey();
                int quantity = entry.getValue();
                String blockName = block.getName().getString();
                String priority = determinePriority(quantity);

                // The block's display name is passed as the material name.
                hut.addMaterialRequest(blockName, priority, quantity, 0, taskName);
                LOGGER.info("Auto-generated material request: {} x{} ({})", blockName, quantity, priority);
            }
        } catch (Exception e) {
            LOGGER.error("Error generating material requests from blueprint entries", e);
        }
    }

    /**
     * Thresholds are inclusive: 64 becomes "MEDIUM", 128 becomes "HIGH", 256 and above become
     * "CRITICAL", and 63 becomes "LOW".
     */
    private static String determinePriority(int quantity) {
        if (quantity >= 256) return "CRITICAL";
        if (quantity >= 128) return "HIGH";
        if (quantity >= 64) return "MEDIUM";
        return "LOW";
    }
}
