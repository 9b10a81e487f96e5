package com.fenravan.iv.citizen.blueprint;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extended BuildBlockEntry that includes citizen assignment and coordinate information.
 * Supports multi-citizen coordination and relative/absolute coordinate transformation.
 *
 * Extends the existing BuildBlockEntry with additional metadata:
 * - Assigned citizen name
 * - Coordinate type (ABSOLUTE or RELATIVE)
 * - Completion status tracking
 *
 * Usage:
 * ```java
 * BuildBlockWithCitizen block = new BuildBlockWithCitizen(
 *     position, blockState, priority, category,
 *     citizenName, CoordinateType.RELATIVE
 * );
 * block.convertToAbsolute(anchorPoint);
 * ```
 */
public class BuildBlockWithCitizen extends BuildBlockEntry {
    private static final Logger LOGGER = LoggerFactory.getLogger(BuildBlockWithCitizen.class);

    /**
     * Coordinate system type for the block position.
     */
    public enum CoordinateType {
        /**
         * Absolute world coordinates.
         */
        ABSOLUTE,

        /**
         * Relative to anchor point.
         */
        RELATIVE
    }

    /**
     * isAssigned is kept apart from assignedCitizen. assignToCitizen sets it to true even for a
     * null or empty name, while the constructor sets it only for a non-empty one.
     */
    private String assignedCitizen;
    private boolean isAssigned;
    private CoordinateType coordType;
    private BlockPos absolutePosition;
    private BlockPos relativePosition;
    private boolean isCompleted;

    /**
     * Create a block with full metadata.
     */
    public BuildBlockWithCitizen(BlockPos position, BlockState blockState, int priority,
                                  BlockCategory category, String assignedCitizen,
                                  CoordinateType coordType) {
        super(position, blockState, priority, category);
        this.assignedCitizen = assignedCitizen;
        this.isAssigned = (assignedCitizen != null && !assignedCitizen.isEmpty());
        this.coordType = coordType;

        // Set position based on type
        if (coordType == CoordinateType.ABSOLUTE) {
            this.absolutePosition = position;
            this.relativePosition = null;
        } else {
            this.relativePosition = position;
            this.absolutePosition = null;
        }

        this.isCompleted = false;
    }

    /**
     * Create a block with minimal metadata.
     */
    public BuildBlockWithCitizen(BlockPos position, BlockState blockState) {
        super(position, blockState);
        this.assignedCitizen = null;
        this.isAssigned = false;
        this.coordType = CoordinateType.ABSOLUTE;
        this.absolutePosition = position;
        this.relativePosition = null;
        this.isCompleted = false;
    }

    // ============ Assignment Management ============

    /**
     * Assign this block to a citizen.
     */
    public void assignToCitizen(String citizenName) {
        this.assignedCitizen = citizenName;
        this.isAssigned = true;
        LOGGER.debug("Block at {} assigned to citizen {}", getPosition(), citizenName);
    }

    /**
     * Remove citizen assignment.
     */
    public void unassign() {
        this.assignedCitizen = null;
        this.isAssigned = false;
    }

    /**
     * Mark this block as completed.
     */
    public void markCompleted() {
        this.isCompleted = true;
    }

    // ============ Coordinate Conversion ============

    /**
     * Convert this block's position to absolute coordinates.
     *
     * @param anchorPoint the anchor point for relative coordinates
     */
    public void convertToAbsolute(BlockPos anchorPoint) {
        // Does nothing unless the position is relative. The old relativePosition is kept, so a
        // later convertToRelative can recompute it. Example: anchor (100,64,200) plus rel (2,1,-3)
        // gives (102,65,197). A null anchor throws.
        if (coordType == CoordinateType.RELATIVE && relativePosition != null) {
            int x = anchorPoint.getX() + relativePosition.getX();
            int y = anchorPoint.getY() + relativePosition.getY();
            int z = anchorPoint.getZ() + relativePosition.getZ();
            this.absolutePosition = new BlockPos(x, y, z);
            this.coordType = CoordinateType.ABSOLUTE;
        }
    }

    /**
     * Convert this block's position to relative coordinates.
     *
     * @param anchorPoint the anchor point for relative coordinates
     */
    public void convertToRelative(BlockPos anchorPoint) {
        // The reverse of convertToAbsolute. Example: abs (102,65,197) minus anchor (100,64,200)
        // gives rel (2,1,-3). The base class position is never updated by either conversion.
        if (coordType == CoordinateType.ABSOLUTE && absolutePosition != null) {
            int dx = absolutePosition.getX() - anchorPoint.getX();
            int dy = absolutePosition.getY() - anchorPoint.getY();
            int dz = absolutePosition.getZ() - anchorPoint.getZ();
            this.relativePosition = new BlockPos(dx, dy, dz);
            this.coordType = CoordinateType.RELATIVE;
        }
    }

    /**
     * Get the effective position (absolute or relative as configured).
     */
    public BlockPos getEffectivePosition() {
        return (coordType == CoordinateType.ABSOLUTE) ? absolutePosition : relativePosition;
    }

    // ============ Getters ============

    public String getAssignedCitizen() {
        return assignedCitizen;
    }

    public boolean isAssigned() {
        return isAssigned;
    }

    public CoordinateType getCoordinateType() {
        return coordType;
    }

    public BlockPos getAbsolutePosition() {
        return absolutePosition;
    }

    public BlockPos getRelativePosition() {
        return relativePosition;
    }

    public boolean isCompleted() {
        return isCompleted;
    }

    // ============ Serialization ============

    /**
     * Convert to readable string with citizen info.
     */
    @Override
    public String toString() {
        String citizen = (assignedCitizen != null) ? assignedCitizen : "Unassigned";
        // Throws if the field selected by coordType is null, which cannot happen after either
        // constructor since both set that field.
        String coords = (coordType == CoordinateType.ABSOLUTE)
                ? String.format("(%d,%d,%d)", absolutePosition.getX(), absolutePosition.getY(), absolutePosition.getZ())
                : String.format("rel(%d,%d,%d)", relativePosition.getX(), relativePosition.getY(), relativePosition.getZ());

        return String.format("BlockWithCitizen[%s -> %s at %s, category=%s, completed=%s]",
                getBlockState().getBlock().getName().getString(),
                citizen,
                coords,
                getCategory(),
                isCompleted);
    }

    /**
     * Get CSV representation.
     */
    public String toCSV() {
        // Relative positions use underscores so the commas of absolute positions are the only
        // commas. Neither form contains '|', the field separator. A name or citizen containing '|'
        // would shift the fields on parse.
        String pos = (coordType == CoordinateType.ABSOLUTE)
                ? String.format("%d,%d,%d", absolutePosition.getX(), absolutePosition.getY(), absolutePosition.getZ())
                : String.format("rel_%d_%d_%d", relativePosition.getX(), relativePosition.getY(), relativePosition.getZ());

        return String.format("%s|%s|%s|%s|%s|%s",
                getBlockState().getBlock().getName().getString(),
                pos,
                (assignedCitizen != null) ? assignedCitizen : "",
                getCategory(),
                getPriority(),
                isCompleted ? "true" : "false");
    }

    /**
     * Parse from CSV format.
     */
    public static BuildBlockWithCitizen fromCSV(String csvLine, BlockPos anchorPoint) {
        try {
            // Expected field order: name|pos|citizen|category|priority|completed. The completed
            // flag is never read back, so parsed blocks always start uncompleted. The anchor
            // parameter is not used, so relative entries stay relative.
            String[] parts = csvLine.split("\\|");
            if (parts.length < 3) return null;

            String blockName = parts[0].trim();
            String posStr = parts[1].trim();
            // Fewer than three fields returns null, so the parts.length > 2 test always holds
            // here. An empty citizen gives an unassigned block.
            String citizen = (parts.length > 2) ? parts[2].trim() : "";
            String category = (parts.length > 3) ? parts[3].trim() : "SOLID";
            // The priority field is not trimmed, so padded numbers fail to parse and the whole
            // line yields null.
            int priority = (parts.length > 4) ? Integer.parseInt(parts[4]) : 100;

            // Parse position
            BlockPos pos;
            CoordinateType coordType;

            if (posStr.startsWith("rel_")) {
                String[] coords = posStr.substring(4).split("_");
                int x = Integer.parseInt(coords[0]);
                int y = Integer.parseInt(coords[1]);
                int z = Integer.parseInt(coords[2]);
                pos = new BlockPos(x, y, z);
                coordType = CoordinateType.RELATIVE;
            } else {
                String[] coords = posStr.split(",");
                int x = Integer.parseInt(coords[0]);
                int y = Integer.parseInt(coords[1]);
                int z = Integer.parseInt(coords[2]);
                pos = new BlockPos(x, y, z);
                coordType = CoordinateType.ABSOLUTE;
            }

            // Block name is not resolved; stone is used as the block state
            BlockState blockState = Blocks.STONE.defaultBlockState();

            // An unknown category name throws inside the try block, and that line yields null like
            // any other parse error.
            BlockCategory cat = BlockCategory.valueOf(category);

            return new BuildBlockWithCitizen(pos, blockState, priority, cat, citizen, coordType);

        } catch (Exception e) {
            LOGGER.warn("Failed to parse CSV line: {}", csvLine, e);
            return null;
        }
    }
}
