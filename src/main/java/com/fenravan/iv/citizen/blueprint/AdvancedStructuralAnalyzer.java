package com.fenravan.iv.citizen.blueprint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * Advanced structural analysis system
 * Detects structural integrity, load-bearing points, and collapse risks
 */
public class AdvancedStructuralAnalyzer {

    // Material weight values (higher = heavier)
    private static final float WEIGHT_STONE = 1.0F;
    private static final float WEIGHT_GRAVEL = 1.2F;
    private static final float WEIGHT_SAND = 1.1F;
    private static final float WEIGHT_IRON = 1.5F;
    private static final float WEIGHT_WOOL = 0.3F;
    private static final float WEIGHT_WOOD = 0.8F;
    private static final float WEIGHT_DIRT = 0.9F;
    private static final float WEIGHT_CONCRETE = 1.1F;

    // Safety thresholds
    private static final float SAFETY_CRITICAL_THRESHOLD = 0.1F;    // 10% safety = critical
    private static final float SAFETY_WARNING_THRESHOLD = 0.5F;     // 50% safety = warning
    private static final float SAFETY_OK_THRESHOLD = 0.8F;          // 80%+ safety = acceptable

    // Overhang detection
    private static final int MAX_OVERHANG_LENGTH = 8;
    private static final int MIN_PILLAR_WIDTH = 1;
    private static final int MAX_UNSUPPORTED_BLOCKS = 5;

    private Level world;
    private Map<BlockPos, Float> blockWeights;
    private Map<BlockPos, Float> stabilityMatrix;  // Cached stability values
    private Map<BlockPos, Float> loadMatrix;       // Load distribution
    private Map<BlockPos, StructuralWarning> warnings;
    private Set<BlockPos> analyzeQueue;

    public AdvancedStructuralAnalyzer(Level world) {
        this.world = world;
        this.blockWeights = new ConcurrentHashMap<>();
        this.stabilityMatrix = new ConcurrentHashMap<>();
        this.loadMatrix = new ConcurrentHashMap<>();
        this.warnings = new ConcurrentHashMap<>();
        this.analyzeQueue = ConcurrentHashMap.newKeySet();
    }

    /**
     * Queue a block for structural analysis
     */
    public void analyzeBlock(BlockPos pos) {
        analyzeQueue.add(pos);
    }

    /**
     * Process queued blocks for structural integrity
     */
    public void tick() {
        // Process 10 blocks per tick to avoid lag
        List<BlockPos> toAnalyze = new ArrayList<>(Math.min(10, analyzeQueue.size()));
        Iterator<BlockPos> iter = analyzeQueue.iterator();

        for (int i = 0; i < 10 && iter.hasNext(); i++) {
            toAnalyze.add(iter.next());
            iter.remove();
        }

        for (BlockPos pos : toAnalyze) {
            analyzeBlockStructure(pos);
        }
    }

    /**
     * Analyze a single block's structural integrity
     */
    private void analyzeBlockStructure(BlockPos pos) {
        // When a position has become air, every record for it is dropped, so stale warnings do not
        // survive a removed block.
        if (world.getBlockState(pos).isAir()) {
            blockWeights.remove(pos);
            stabilityMatrix.remove(pos);
            loadMatrix.remove(pos);
            warnings.remove(pos);
            return;
        }

        // Calculate block's own weight
        float weight = getBlockWeight(world.getBlockState(pos).getBlock());
        blockWeights.put(pos, weight);

        // Calculate load from above
        float totalLoad = calculateLoadAboveBlock(pos);
        loadMatrix.put(pos, totalLoad);

        // Calculate stability
        float stability = calculateStability(pos, totalLoad);
        stabilityMatrix.put(pos, stability);

        // Generate warnings based on stability
        generateWarnings(pos, stability, totalLoad);
    }

    /**
     * Calculate total load from blocks above
     */
    private float calculateLoadAboveBlock(BlockPos pos) {
        float totalLoad = 0.0F;

        // Sum the weight of every non-air block in the column above
        for (int y = pos.getY() + 1; y <= world.getHeight(); y++) {
            BlockPos checkPos = new BlockPos(pos.getX(), y, pos.getZ());

            if (!world.getBlockState(checkPos).isAir()) {
                float blockWeight = getBlockWeight(world.getBlockState(checkPos).getBlock());
                totalLoad += blockWeight;

                // Stop once the load is already very high
                if (totalLoad > 100.0F) {
                    // Returns as soon as the load passes 100, so stored loads above 100 are lower
                    // bounds, not exact sums. With stone capacity 10, any such block already has a
                    // safety factor below 0.1.
                    return totalLoad;
                }
            }
        }

        return totalLoad;
    }

    /**
     * Calculate stability of a block
     * Returns: 0.0 (collapsed) to 10.0 (very stable)
     */
    private float calculateStability(BlockPos pos, float load) {
        // Check if block is on support (solid block below)
        boolean hasDirectSupport = hasDirectSupport(pos);
        boolean hasIndirectSupport = hasIndirectSupport(pos);

        // hasIndirectSupport returns true whenever hasDirectSupport does, because a sturdy block
        // below is also non-air. So this returns 0 only for a block with air all the way down to the
        // world's minimum height.
        if (!hasDirectSupport && !hasIndirectSupport) {
            return 0.0F;  // Floating! Will collapse
        }

        // Calculate based on block's strength vs. load
        float blockCapacity = getBlockCapacity(world.getBlockState(pos).getBlock());

        // No branch in getBlockCapacity returns 0, so this path is currently unreachable.
        if (blockCapacity == 0.0F) {
            return 0.0F;
        }

        // Stability = (capacity / load) with cap at 10.0
        float safetyFactor = blockCapacity / Math.max(1.0F, load);

        return Math.min(safetyFactor, 10.0F);
    }

    /**
     * Check if block is directly supported (block below)
     */
    private boolean hasDirectSupport(BlockPos pos) {
        BlockPos below = new BlockPos(pos.getX(), pos.getY() - 1, pos.getZ());

        // Ground counts as support
        if (world.getBlockState(below).getBlock() == Blocks.BEDROCK) {
            return true;
        }

        // Any solid block below is support
        boolean isSolid = !world.getBlockState(below).isAir() && world.getBlockState(below).isFaceSturdy(world, below, Direction.UP);
        if (isSolid) {
            return true;
        }

        return false;
    }

    /**
     * Check if block has indirect support (any non-air block further below)
     */
    private boolean hasIndirectSupport(BlockPos pos) {
        // Scan the column below down to the world's minimum height
        int y = pos.getY() - 1;
        // Stops at the world's minimum height, so a block whose column is air all the way down
        // counts as unsupported.
        while (y >= world.getMinBuildHeight()) {
            BlockPos checkPos = new BlockPos(pos.getX(), y, pos.getZ());

            if (!world.getBlockState(checkPos).isAir()) {
                return true;  // Found support further down
            }

            y--;
        }

        return false;
    }

    /**
     * Get weight of a material
     */
    private float getBlockWeight(Block block) {
        if (block == Blocks.STONE || block == Blocks.COBBLESTONE) return WEIGHT_STONE;
        if (block == Blocks.GRAVEL) return WEIGHT_GRAVEL;
        if (block == Blocks.SAND) return WEIGHT_SAND;
        if (block == Blocks.IRON_BLOCK) return WEIGHT_IRON;
        if (block == Blocks.WHITE_WOOL || block == Blocks.BLACK_WOOL) return WEIGHT_WOOL;
        if (block == Blocks.OAK_WOOD || block == Blocks.DARK_OAK_WOOD) return WEIGHT_WOOD;
        if (block == Blocks.DIRT || block == Blocks.GRASS_BLOCK) return WEIGHT_DIRT;
        if (block == Blocks.WHITE_CONCRETE) return WEIGHT_CONCRETE;
        return 1.0F;  // Default
    }

    /**
     * Get carrying capacity of a material
     */
    private float getBlockCapacity(Block block) {
        // Higher value = stronger material (can support more weight)
        if (block == Blocks.STONE || block == Blocks.COBBLESTONE) return 10.0F;
        if (block == Blocks.DIRT || block == Blocks.GRASS_BLOCK) return 5.0F;
        if (block == Blocks.GRAVEL) return 3.0F;
        if (block == Blocks.SAND) return 2.0F;
        if (block == Blocks.IRON_BLOCK) return 20.0F;
        if (block == Blocks.OAK_WOOD || block == Blocks.DARK_OAK_WOOD) return 8.0F;
        if (block == Blocks.WHITE_WOOL || block == Blocks.BLACK_WOOL) return 1.0F;
        return 5.0F;  // Default
    }

    /**
     * Generate warnings based on stability analysis
     */
    private void generateWarnings(BlockPos pos, float stability, float load) {
        // The old warning is cleared first, so a block that has become stable loses its stale
        // warning. A block at or above 0.8 ends up with no warning unless checkOverhang adds one.
        warnings.remove(pos);

        if (stability < SAFETY_CRITICAL_THRESHOLD) {
            warnings.put(pos, new StructuralWarning(
                    WarningLevel.CRITICAL,
                    "Block will collapse! Requires immediate support.",
                    pos
            ));
        } else if (stability < SAFETY_WARNING_THRESHOLD) {
            warnings.put(pos, new StructuralWarning(
                    WarningLevel.WARNING,
                    "Block is at risk. Recommend reinforcement (safety: " +
                            String.format("%.1f%%", stability * 100) + ")",
                    pos
            ));
        } else if (stability < SAFETY_OK_THRESHOLD) {
            warnings.put(pos, new StructuralWarning(
                    WarningLevel.INFO,
                    "Block is safe but suboptimal. Stability: " +
                            String.format("%.1f%%", stability * 100),
                    pos
            ));
        }

        // Check for overhangs
        checkOverhang(pos);
    }

    /**
     * Detect overhangs (long horizontal structures without support)
     */
    private void checkOverhang(BlockPos pos) {
        int unsupportedCount = 0;

        // Check along the positive X axis
        for (int x = 1; x <= MAX_OVERHANG_LENGTH; x++) {
            BlockPos checkPos = new BlockPos(pos.getX() + x, pos.getY(), pos.getZ());

            if (world.getBlockState(checkPos).isAir()) {
                break;  // No block
            }

            // Check if supported below
            if (!hasDirectSupport(checkPos) && !hasIndirectSupport(checkPos)) {
                unsupportedCount++;
            } else {
                break;  // Found support
            }
        }

        // Needs 6 to 8 unsupported neighbours in a row. This warning replaces any stability
        // warning just stored for pos, except a CRITICAL one.
        StructuralWarning existing = warnings.get(pos);
        if (unsupportedCount > MAX_UNSUPPORTED_BLOCKS
                && (existing == null || existing.level != WarningLevel.CRITICAL)) {
            warnings.put(pos, new StructuralWarning(
                    WarningLevel.WARNING,
                    "Long overhang detected (" + unsupportedCount + " blocks). Consider adding pillar.",
                    pos
            ));
        }
    }

    /**
     * Get all warnings
     */
    public List<StructuralWarning> getWarnings() {
        return new ArrayList<>(warnings.values());
    }

    /**
     * Get critical warnings only
     */
    public List<StructuralWarning> getCriticalWarnings() {
        // This returns an unmodifiable snapshot, while getWarnings returns a mutable copy.
        return warnings.values().stream()
                .filter(w -> w.level == WarningLevel.CRITICAL)
                .toList();
    }

    /**
     * Get stability value for a block
     */
    public float getStability(BlockPos pos) {
        // A block that was never analysed reports 1.0, which falls in the "acceptable" band rather
        // than reading as unknown.
        return stabilityMatrix.getOrDefault(pos, 1.0F);
    }

    /**
     * Get suggestion for reinforcement
     */
    public String getReinforcementSuggestion(BlockPos pos) {
        Float stability = stabilityMatrix.get(pos);
        // Only blocks analysed with stability at or below 0.5 get a suggestion. The current block
        // is read fresh, so it may no longer be the block that was analysed.
        if (stability == null || stability > SAFETY_WARNING_THRESHOLD) {
            return null;
        }

        Block currentBlock = world.getBlockState(pos).getBlock();

        if (currentBlock == Blocks.STONE) {
            return "Use iron block instead (strength +50%)";
        } else if (currentBlock == Blocks.DIRT) {
            return "Use stone instead (strength +100%)";
        } else if (currentBlock == Blocks.GRAVEL) {
            return "Use stone instead (strength +83%)";
        } else if (currentBlock == Blocks.SAND) {
            return "Use stone instead (strength +400%)";
        } else if (currentBlock == Blocks.OAK_WOOD) {
            return "Use oak wood (already optimal for wood)";
        }

        return null;
    }

    /**
     * Get formatted warning string
     */
    public String getWarningsString() {
        if (warnings.isEmpty()) {
            return "✅ No structural issues detected";
        }

        StringBuilder sb = new StringBuilder();

        // Group by level
        Map<WarningLevel, List<StructuralWarning>> byLevel = new HashMap<>();
        for (StructuralWarning warning : warnings.values()) {
            byLevel.computeIfAbsent(warning.level, k -> new ArrayList<>()).add(warning);
        }

        // Display by level
        for (WarningLevel level : new WarningLevel[]{WarningLevel.CRITICAL, WarningLevel.WARNING, WarningLevel.INFO}) {
            // Levels are printed in a fixed order, CRITICAL, WARNING, INFO, and levels with no
            // warnings are skipped. Only counts are shown, not positions or messages.
            List<StructuralWarning> warningsOfLevel = byLevel.get(level);
            if (warningsOfLevel != null && !warningsOfLevel.isEmpty()) {
                sb.append(level.emoji).append(" ").append(level.name()).append(": ")
                        .append(warningsOfLevel.size()).append(" issues\n");
            }
        }

        return sb.toString();
    }

    /**
     * Clear all data
     */
    public void clear() {
        blockWeights.clear();
        stabilityMatrix.clear();
        loadMatrix.clear();
        warnings.clear();
        analyzeQueue.clear();
    }

    /**
     * Enum for warning levels
     */
    public enum WarningLevel {
        CRITICAL("🔴"),      // Block will collapse
        WARNING("🟡"),       // Block is at risk
        INFO("🔵");          // Suggestion for improvement

        public final String emoji;

        WarningLevel(String emoji) {
            this.emoji = emoji;
        }
    }

    /**
     * Structural warning data
     */
    public static class StructuralWarning {
        public final WarningLevel level;
        public final String message;
        public final BlockPos position;

        StructuralWarning(WarningLevel level, String message, BlockPos position) {
            this.level = level;
            this.message = message;
            this.position = position;
        }

        @Override
        public String toString() {
            return level.emoji + " [" + position.getX() + "," +
                    position.getY() + "," + position.getZ() + "] " + message;
        }
    }
}
