/*
 * Ranks building blocks into four priority levels and keeps a per-instance queue of requested item
 * stacks ordered by that rank. Two static tables, built once at class load, drive the lookups: one
 * maps blocks to a priority, and the other maps a block to interchangeable alternatives. When a
 * request is added, its priority is looked up from the block its stack places. The queue stays
 * sorted highest level first, and oldest first within a level, so getNextMaterial reads the front
 * entry. Completed stacks are removed by item and count, and the queue can be copied, cleared or
 * summarized per level.
 */
package com.fenravan.iv.world.entity.builder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages material priorities and fallback options for the builder.
 *
 * Priority Levels:
 * - CRITICAL: Structural blocks that are essential (stone, logs)
 * - HIGH: Important blocks that matter (planks, deepslate)
 * - MEDIUM: Decorative blocks that are nice to have (glass, stairs)
 * - LOW: Optional blocks that can be substituted
 */
public class MaterialPriorityManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(MaterialPriorityManager.class);

    /**
     * Material priority enum
     */
    public enum MaterialPriority {
        CRITICAL(4, "Strukturelle Blöcke - essentiell"),
        HIGH(3, "Wichtige Blöcke - notwendig für Phase"),
        MEDIUM(2, "Dekorative Blöcke - gewünscht"),
        LOW(1, "Optionale Blöcke - ersetzbar");

        public final int level;
        public final String description;

        MaterialPriority(int level, String description) {
            this.level = level;
            this.description = description;
        }
    }

    /**
     * Both tables are filled once during class initialization and shared by every instance; blocks
     * absent from the priority table fall back to MEDIUM in getPriority.
     */
    private static final Map<Block, MaterialPriority> PRIORITY_MAP = createPriorityMap();
    private static final Map<Block, List<Block>> SUBSTITUTION_MAP = createSubstitutionMap();

    /**
     * Kept sorted by descending priority level, with insertion order preserved inside a level;
     * only addMaterialRequest adds to it, and getMaterialQueue hands out a copy, so the order
     * cannot be changed from outside.
     */
    private final List<MaterialRequest> materialQueue = new ArrayList<>();

    /**
     * Create the priority map for standard blocks
     */
    private static Map<Block, MaterialPriority> createPriorityMap() {
        Map<Block, MaterialPriority> map = new HashMap<>();

        // CRITICAL - Structural blocks
        map.put(Blocks.STONE, MaterialPriority.CRITICAL);
        map.put(Blocks.COBBLESTONE, MaterialPriority.CRITICAL);
        map.put(Blocks.OAK_LOG, MaterialPriority.CRITICAL);
        map.put(Blocks.SPRUCE_LOG, MaterialPriority.CRITICAL);
        map.put(Blocks.BIRCH_LOG, MaterialPriority.CRITICAL);
        map.put(Blocks.JUNGLE_LOG, MaterialPriority.CRITICAL);
        map.put(Blocks.ACACIA_LOG, MaterialPriority.CRITICAL);
        map.put(Blocks.DARK_OAK_LOG, MaterialPriority.CRITICAL);
        map.put(Blocks.MANGROVE_LOG, MaterialPriority.CRITICAL);
        map.put(Blocks.CHERRY_LOG, MaterialPriority.CRITICAL);
        map.put(Blocks.BRICKS, MaterialPriority.CRITICAL);
        map.put(Blocks.SANDSTONE, MaterialPriority.CRITICAL);

        // HIGH - Functional blocks
        map.put(Blocks.OAK_PLANKS, MaterialPriority.HIGH);
        map.put(Blocks.SPRUCE_PLANKS, MaterialPriority.HIGH);
        map.put(Blocks.BIRCH_PLANKS, MaterialPriority.HIGH);
        map.put(Blocks.JUNGLE_PLANKS, MaterialPriority.HIGH);
        map.put(Blocks.ACACIA_PLANKS, MaterialPriority.HIGH);
        map.put(Blocks.DARK_OAK_PLANKS, MaterialPriority.HIGH);
        map.put(Blocks.MANGROVE_PLANKS, MaterialPriority.HIGH);
        map.put(Blocks.CHERRY_PLANKS, MaterialPriority.HIGH);
        map.put(Blocks.DEEPSLATE, MaterialPriority.HIGH);
        map.put(Blocks.DEEPSLATE_BRICKS, MaterialPriority.HIGH);
        map.put(Blocks.COBBLED_DEEPSLATE, MaterialPriority.HIGH);
        map.put(Blocks.BRICKS, MaterialPriority.HIGH);
        map.put(Blocks.SMOOTH_SANDSTONE, MaterialPriority.HIGH);
        map.put(Blocks.RED_SAND, MaterialPriority.HIGH);

        // MEDIUM - Decorative
        map.put(Blocks.GLASS, MaterialPriority.MEDIUM);
        map.put(Blocks.OAK_STAIRS, MaterialPriority.MEDIUM);
        map.put(Blocks.SPRUCE_STAIRS, MaterialPriority.MEDIUM);
        map.put(Blocks.BIRCH_STAIRS, MaterialPriority.MEDIUM);
        map.put(Blocks.STONE_BRICKS, MaterialPriority.MEDIUM);
        map.put(Blocks.MOSSY_STONE_BRICKS, MaterialPriority.MEDIUM);
        map.put(Blocks.CRACKED_STONE_BRICKS, MaterialPriority.MEDIUM);
        map.put(Blocks.CHISELED_STONE_BRICKS, MaterialPriority.MEDIUM);
        map.put(Blocks.OAK_SLAB, MaterialPriority.MEDIUM);
        map.put(Blocks.STONE_SLAB, MaterialPriority.MEDIUM);
        map.put(Blocks.RED_WOOL, MaterialPriority.MEDIUM);
        map.put(Blocks.BLUE_WOOL, MaterialPriority.MEDIUM);
        map.put(Blocks.PURPLE_WOOL, MaterialPriority.MEDIUM);

        // LOW - Optional/Substitutable
        map.put(Blocks.DIRT, MaterialPriority.LOW);
        map.put(Blocks.COARSE_DIRT, MaterialPriority.LOW);
        map.put(Blocks.GRASS_BLOCK, MaterialPriority.LOW);
        map.put(Blocks.SAND, MaterialPriority.LOW);
        map.put(Blocks.GRAVEL, MaterialPriority.LOW);
        map.put(Blocks.OAK_LEAVES, MaterialPriority.LOW);
        map.put(Blocks.SPRUCE_LEAVES, MaterialPriority.LOW);
        map.put(Blocks.BIRCH_LEAVES, MaterialPriority.LOW);
        map.put(Blocks.TALL_GRASS, MaterialPriority.LOW);
        map.put(Blocks.DEAD_BUSH, MaterialPriority.LOW);

        return map;
    }

    /**
     * Create substitution mapping for alternative blocks
     */
    private static Map<Block, List<Block>> createSubstitutionMap() {
        // Only the listed blocks get alternatives, and the lists are not fully mutual: SAND lists
        // GRAVEL but GRAVEL has no entry, and the mangrove, acacia, dark oak and cherry logs and
        // planks are neither keys nor substitutes.
        Map<Block, List<Block>> map = new HashMap<>();

        // Wood varieties
        map.put(Blocks.OAK_LOG, Arrays.asList(Blocks.SPRUCE_LOG, Blocks.BIRCH_LOG, Blocks.JUNGLE_LOG));
        map.put(Blocks.SPRUCE_LOG, Arrays.asList(Blocks.OAK_LOG, Blocks.BIRCH_LOG, Blocks.JUNGLE_LOG));
        map.put(Blocks.BIRCH_LOG, Arrays.asList(Blocks.OAK_LOG, Blocks.SPRUCE_LOG, Blocks.JUNGLE_LOG));
        map.put(Blocks.JUNGLE_LOG, Arrays.asList(Blocks.OAK_LOG, Blocks.SPRUCE_LOG, Blocks.BIRCH_LOG));

        // Planks varieties
        map.put(Blocks.OAK_PLANKS, Arrays.asList(Blocks.SPRUCE_PLANKS, Blocks.BIRCH_PLANKS, Blocks.JUNGLE_PLANKS));
        map.put(Blocks.SPRUCE_PLANKS, Arrays.asList(Blocks.OAK_PLANKS, Blocks.BIRCH_PLANKS, Blocks.JUNGLE_PLANKS));
        map.put(Blocks.BIRCH_PLANKS, Arrays.asList(Blocks.OAK_PLANKS, Blocks.SPRUCE_PLANKS, Blocks.JUNGLE_PLANKS));
        map.put(Blocks.JUNGLE_PLANKS, Arrays.asList(Blocks.OAK_PLANKS, Blocks.SPRUCE_PLANKS, Blocks.BIRCH_PLANKS));

        // Stone varieties
        map.put(Blocks.STONE, Arrays.asList(Blocks.COBBLESTONE, Blocks.DEEPSLATE));
        map.put(Blocks.COBBLESTONE, Arrays.asList(Blocks.STONE, Blocks.DEEPSLATE));
        map.put(Blocks.DEEPSLATE, Arrays.asList(Blocks.STONE, Blocks.COBBLESTONE));

        // Sand varieties
        map.put(Blocks.SAND, Arrays.asList(Blocks.RED_SAND, Blocks.GRAVEL));
        map.put(Blocks.RED_SAND, Arrays.asList(Blocks.SAND, Blocks.GRAVEL));

        // Dirt varieties
        map.put(Blocks.DIRT, Arrays.asList(Blocks.COARSE_DIRT, Blocks.GRASS_BLOCK));
        map.put(Blocks.COARSE_DIRT, Arrays.asList(Blocks.DIRT, Blocks.GRASS_BLOCK));

        return map;
    }

    /**
     * Get the priority for a block
     */
    public MaterialPriority getPriority(Block block) {
        // Any block not in the table, such as AIR, is treated as MEDIUM rather than rejected.
        return PRIORITY_MAP.getOrDefault(block, MaterialPriority.MEDIUM);
    }

    /**
     * Get the priority for an ItemStack
     */
    public MaterialPriority getPriority(ItemStack itemStack) {
        // Stacks whose item does not place a block, such as tools or food, also get MEDIUM, so
        // they queue after existing CRITICAL, HIGH and MEDIUM requests and before LOW ones.
        if (itemStack.getItem() instanceof BlockItem blockItem) {
            Block block = blockItem.getBlock();
            return getPriority(block);
        }
        return MaterialPriority.MEDIUM;
    }

    /**
     * Add a material request to the queue
     */
    public void addMaterialRequest(ItemStack material, String reason) {
        MaterialPriority priority = getPriority(material);
        // The request stores its own copy of the stack, so later changes to the caller's stack do
        // not alter the queued count.
        MaterialRequest request = new MaterialRequest(material, priority, reason);

        // Insert behind the last request with an equal or higher priority level
        int insertIndex = 0;
        for (int i = 0; i < materialQueue.size(); i++) {
            if (materialQueue.get(i).priority.level >= priority.level) {
                insertIndex = i + 1;
            }
        }

        materialQueue.add(insertIndex, request);
        LOGGER.debug("Material request added: {} (Priority: {})", material.getItem().getName(material), priority);
    }

    /**
     * Get the material at the head of the queue
     */
    public ItemStack getNextMaterial() {
        if (materialQueue.isEmpty()) {
            // An empty queue yields ItemStack.EMPTY instead of null, so callers can test the
            // result with isEmpty().
            return ItemStack.EMPTY;
        }

        // Peeks without removing; the entry stays at the front until removeCompletedMaterial drops
        // it or the queue is cleared.
        return materialQueue.get(0).material;
    }

    /**
     * Remove a material from the queue
     */
    public void removeCompletedMaterial(ItemStack material) {
        // Matches on item only, ignoring other stack data, and removes every request for that item
        // whose count is at most the delivered count. Example: with oak plank requests of 16 and
        // 64, completing 32 planks removes the 16 request and keeps the 64 one; completing 64
        // removes both.
        materialQueue.removeIf(req -> req.material.getItem() == material.getItem() &&
                req.material.getCount() <= material.getCount());
        LOGGER.debug("Material completed: {}", material.getItem().getName(material));
    }

    /**
     * Find substitute materials for a missing block
     */
    public List<Block> getSubstitutes(Block originalBlock) {
        // Blocks without an entry, such as GLASS, get a new empty list, so callers never receive
        // null; the debug line then reports 0 substitutes.
        List<Block> substitutes = SUBSTITUTION_MAP.getOrDefault(originalBlock, new ArrayList<>());
        LOGGER.debug("Found {} substitutes for {}", substitutes.size(), originalBlock.getName());
        return substitutes;
    }

    /**
     * Check if a substitute is compatible with the original
     */
    public boolean isSubstituteFor(Block substitute, Block original) {
        // The check is one-directional against the original's list: isSubstituteFor(GRAVEL, SAND)
        // is true, but isSubstituteFor(SAND, GRAVEL) is false because GRAVEL has no entry.
        List<Block> substitutes = getSubstitutes(original);
        return substitutes.contains(substitute);
    }

    /**
     * Get all material requests in the queue
     */
    public List<MaterialRequest> getMaterialQueue() {
        // Returns a new list so callers can iterate or change it without affecting the queue's
        // order; the request objects inside are the same instances.
        return new ArrayList<>(materialQueue);
    }

    /**
     * Clear the queue
     */
    public void clearMaterialQueue() {
        materialQueue.clear();
        LOGGER.debug("Material queue cleared");
    }

    /**
     * Get queue statistics
     */
    public String getQueueStatistics() {
        // Returns a fixed text for an empty queue rather than four zero counts.
        if (materialQueue.isEmpty()) {
            return "Queue leer";
        }

        // Each level is counted by a separate pass over the queue; for a queue holding two
        // CRITICAL requests and one LOW request, the result is "CRITICAL: 2, HIGH: 0, MEDIUM: 0,
        // LOW: 1".
        int critical = (int) materialQueue.stream().filter(r -> r.priority == MaterialPriority.CRITICAL).count();
        int high = (int) materialQueue.stream().filter(r -> r.priority == MaterialPriority.HIGH).count();
        int medium = (int) materialQueue.stream().filter(r -> r.priority == MaterialPriority.MEDIUM).count();
        int low = (int) materialQueue.stream().filter(r -> r.priority == MaterialPriority.LOW).count();

        return String.format("CRITICAL: %d, HIGH: %d, MEDIUM: %d, LOW: %d", critical, high, medium, low);
    }

    /**
     * Material Request class
     */
    public static class MaterialRequest {
        public final ItemStack material;
        public final MaterialPriority priority;
        public final String reason;
        /**
         * Wall-clock time of creation; queue ordering does not use it, so requests of equal
         * priority are ordered by insertion alone.
         */
        public final long timestamp;

        public MaterialRequest(ItemStack material, MaterialPriority priority, String reason) {
            this.material = material.copy();
            this.priority = priority;
            this.reason = reason;
            this.timestamp = System.currentTimeMillis();
        }

        @Override
        public String toString() {
            return String.format("[%s] %s x%d (%s)",
                    priority.name(),
                    material.getItem().getName(material).getString(),
                    material.getCount(),
                    reason);
        }
    }
}
