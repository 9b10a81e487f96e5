package com.fenravan.iv.citizen.blueprint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Validates structural integrity and constraints of built structures.
 * 
 * Checks:
 * - Overhang constraints (no unsupported overhangs)
 * - Structural stability
 */
public class StructuralValidator {
    private static final Logger LOGGER = LoggerFactory.getLogger(StructuralValidator.class);

    private final ServerLevel level;
    private final BuildBlueprint blueprint;
    private final Map<BlockPos, StructuralAnalysis> analysisCache;
    private final List<StructuralWarning> warnings;

    // Constants for structural rules
    private static final int MAX_UNSUPPORTED_BLOCKS = 5;
    private static final int MAX_OVERHANG_DEPTH = 8;

    public StructuralValidator(ServerLevel level, BuildBlueprint blueprint) {
        this.level = level;
        this.blueprint = blueprint;
        this.analysisCache = new HashMap<>();
        this.warnings = new ArrayList<>();
    }

    /**
     * Validate structural integrity of blueprint.
     */
    public boolean validateStructure() {
        warnings.clear();
        analysisCache.clear();

        // Blocks are checked against the current world and against earlier blueprint blocks, so
        // support that only exists once the blueprint is placed is recognised.
        List<BuildBlockEntry> blocks = blueprint.getBlocksInExecutionOrder();

        for (BuildBlockEntry block : blocks) {
            analyzeBlockStructure(block.getPosition(), block.getBlockState());
        }

        return warnings.stream().noneMatch(w -> w.severity == WarningLevel.CRITICAL);
    }

    /**
     * Analyze a single block's structural properties.
     */
    private void analyzeBlockStructure(BlockPos pos, BlockState state) {
        // Air is skipped and gets no analysis entry, so getAnalysis returns null for it.
        if (isAir(state)) return;

        StructuralAnalysis analysis = new StructuralAnalysis(pos, state);

        // Check support
        analysis.hasSupport = hasProperSupport(pos, state);

        // Check overhang
        analysis.overhangDepth = calculateOverhangDepth(pos);

        // Check stability
        analysis.isStable = analysis.hasSupport && analysis.overhangDepth <= MAX_OVERHANG_DEPTH;

        analysisCache.put(pos, analysis);

        // Add warnings
        if (!analysis.hasSupport) {
            // Up to MAX_UNSUPPORTED_BLOCKS unsupported blocks are warnings; each one past that is
            // critical.
            long unsupported = analysisCache.values().stream().filter(a -> !a.hasSupport).count();
            warnings.add(new StructuralWarning(pos, "Block at " + pos + " lacks proper support", 
                unsupported > MAX_UNSUPPORTED_BLOCKS ? WarningLevel.CRITICAL : WarningLevel.WARNING));
        }

        if (analysis.overhangDepth > MAX_OVERHANG_DEPTH) {
            warnings.add(new StructuralWarning(pos, "Excessive overhang at " + pos + 
                " (depth: " + analysis.overhangDepth + ")", WarningLevel.WARNING));
        }
    }

    /**
     * Check if a block has proper structural support.
     */
    private boolean hasProperSupport(BlockPos pos, BlockState state) {
        // Check if there's solid ground below
        if (isSolidFoundation(pos.below())) {
            return true;
        }

        // These blocks need support from below; others may rest on a neighbour
        if (isFloatingBlock(state)) {
            return false;
        }

        return hasAdjacentSupport(pos);
    }

    /**
     * Check if a position provides solid foundation for blocks.
     */
    private boolean isSolidFoundation(BlockPos pos) {
        StructuralAnalysis placed = analysisCache.get(pos);
        BlockState state = placed != null ? placed.state : level.getBlockState(pos);

        if (isAir(state)) return false;

        // Check for problematic blocks
        Block block = state.getBlock();
        // These blocks are rejected explicitly before the sturdiness check.
        if (block == Blocks.FIRE || block == Blocks.WATER || block == Blocks.LAVA ||
            block == Blocks.TALL_GRASS || block == Blocks.SEAGRASS) {
            return false;
        }

        // Check if block is solid for support
        return state.isFaceSturdy(level, pos, Direction.UP);
    }

    /**
     * Check if a block needs support directly below it.
     */
    private boolean isFloatingBlock(BlockState state) {
        Block block = state.getBlock();
        return block == Blocks.STONE || block == Blocks.DIRT || 
               block == Blocks.GRASS_BLOCK || block == Blocks.SAND ||
               block == Blocks.GRAVEL || block == Blocks.OAK_LOG ||
               block == Blocks.BIRCH_LOG || block == Blocks.SPRUCE_LOG ||
               block == Blocks.DARK_OAK_LOG;
    }

    /**
     * Check if block has adjacent support.
     */
    private boolean hasAdjacentSupport(BlockPos pos) {
        // Each neighbour is tested with the top-face rule, not the side face.
        return isSolidFoundation(pos.north()) || isSolidFoundation(pos.south()) ||
               isSolidFoundation(pos.east()) || isSolidFoundation(pos.west());
    }

    /**
     * Calculate overhang depth from nearest support.
     */
    private int calculateOverhangDepth(BlockPos pos) {
        // This walks only in the negative X direction, not toward the nearest support in any
        // direction. The result is capped at MAX_OVERHANG_DEPTH, so the "> MAX_OVERHANG_DEPTH"
        // test in the analysis can never be true.
        int depth = 0;
        BlockPos checkPos = pos;

        while (depth < MAX_OVERHANG_DEPTH) {
            BlockPos support = checkPos.offset(-1, 0, 0);
            if (isSolidFoundation(support)) break;

            depth++;
            checkPos = support;
        }

        return depth;
    }

    /**
     * Check if state is air.
     */
    private boolean isAir(BlockState state) {
        return state.getBlock() == Blocks.AIR;
    }

    /**
     * Get all warnings found during validation.
     */
    public List<StructuralWarning> getWarnings() {
        return new ArrayList<>(warnings);
    }

    /**
     * Get warnings as formatted string.
     */
    public String getWarningsString() {
        if (warnings.isEmpty()) {
            return "§a✓ Structure is stable";
        }

        StringBuilder sb = new StringBuilder("§c⚠ Structural Issues:\n");
        for (StructuralWarning warning : warnings) {
            // The § codes are in-game text colour markers. The switch covers every WarningLevel,
            // so adding a level means adding a case here.
            String color = switch (warning.severity) {
                case INFO -> "§b";
                case WARNING -> "§e";
                case CRITICAL -> "§c";
            };
            sb.append(color).append("• ").append(warning.message).append("\n");
        }

        return sb.toString();
    }

    /**
     * Get analysis for a specific block.
     */
    public StructuralAnalysis getAnalysis(BlockPos pos) {
        // The result is null for air, unanalysed positions, or before validateStructure has run.
        // The returned object is the cached, mutable instance.
        return analysisCache.get(pos);
    }

    /**
     * Structural analysis for a single block.
     */
    public static class StructuralAnalysis {
        public BlockPos position;
        public BlockState state;
        public boolean hasSupport;
        public int overhangDepth;
        public boolean isStable;

        public StructuralAnalysis(BlockPos position, BlockState state) {
            this.position = position;
            this.state = state;
        }
    }

    /**
     * Structural warning type.
     */
    public static class StructuralWarning {
        public BlockPos position;
        public String message;
        public WarningLevel severity;

        public StructuralWarning(BlockPos position, String message, WarningLevel severity) {
            this.position = position;
            this.message = message;
            this.severity = severity;
        }
    }

    /**
     * Warning severity levels.
     */
    public enum WarningLevel {
        INFO,       // Informational
        WARNING,    // Should fix
        CRITICAL    // Must fix before building
    }
}
