package com.fenravan.iv.citizen.blueprint;

import com.fenravan.iv.registry.ModBlocks;
import com.fenravan.iv.world.level.block.DecorationBlock;
import com.fenravan.iv.world.level.block.GladiatorGateBlock;
import com.fenravan.iv.world.level.block.SittableDecorationBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FULL 4-STORY ELLIPTICAL COLOSSEUM with curved walls matching the ellipse.
 */
public class ColosseumBlueprint {
    private static final Logger LOGGER = LoggerFactory.getLogger(ColosseumBlueprint.class);

    // ELLIPTICAL DIMENSIONS - 4-story colosseum
    private static final int OUTER_RADIUS_X = 100;  // Major axis (X)
    private static final int OUTER_RADIUS_Z = 82;   // Minor axis (Z)
    private static final int WALL_THICKNESS = 12;

    // Central arena - ELLIPTICAL SUNKEN PIT for lighting from above
    private static final int ARENA_RADIUS_X = 42;
    private static final int ARENA_RADIUS_Z = 25;
    private static final int ARENA_DEPTH = 3;  // Sunken 3 blocks below ground

    // Arena wall (surrounds the sunken arena at ground level)
    private static final int ARENA_WALL_HEIGHT = 4;

    // Per-floor dimensions
    private static final int FLOOR_HEIGHT = 6;  // 6 blocks per floor
    private static final int NUM_FLOORS = 4;    // 4 stories total
    
    // Total structure height
    private static final int TOTAL_HEIGHT = 26;  // 4 * 6 = 24 + ground floor + roof
    
    // Arches - 80 per arched floor
    private static final int NUM_ARCHES = 80;

    // Vomitoria (stairways) - 8 evenly spaced entrances
    private static final int NUM_VOMITORIA = 8;

    public static BuildBlueprint createColosseum(BlockPos anchor) {
        return createColosseum(anchor, 1);
    }

    public static BuildBlueprint createColosseum(BlockPos anchor, int level) {
        // The level is clamped to the range 1 to 5, so 0 or negative values give level 1 and
        // anything above 5 gives level 5.
        level = Math.max(1, Math.min(5, level));

        // Total footprint: 200x164 base, 29 blocks tall
        int W = OUTER_RADIUS_X * 2;
        int D = OUTER_RADIUS_Z * 2;
        // The height is fixed at 29 and matches getStructureDimensions. For the default radii the
        // footprint is 200 by 164 (W = 2 * 100, D = 2 * 82).
        int H = 29;

        BuildBlueprint bp = new BuildBlueprint(
            "Colosseum Level " + level,
            anchor,
            W + "x" + H + "x" + D + " - Roman Colosseum with elliptical design"
        );

        LOGGER.info("Creating Colosseum Level {} at {}", level, anchor);

        // The center is offset by the radii so the whole ellipse lies at non-negative x/z offsets
        // from the anchor. The anchor is therefore the footprint corner, not the middle.
        int centerX = OUTER_RADIUS_X;
        int centerZ = OUTER_RADIUS_Z;

        // PHASE 1: Sunken arena (INSIDE THE CIRCLE)
        buildSunkenArena(bp, anchor, centerX, centerZ);

        // PHASE 2: Arena wall surrounding the arena
        buildArenaWalls(bp, anchor, centerX, centerZ);

        // PHASE 3: Foundation and structure
        buildSolidFoundation(bp, anchor, centerX, centerZ);
        // Walls, floors, arches and columns all derive their radii from the same per-floor taper
        // (1.5 in X and 1.2 in Z per floor). Change the taper in every one of these methods
        // together, or the pieces will no longer line up.
        buildEllipticalWalls(bp, anchor, centerX, centerZ);
        buildSolidFloors(bp, anchor, centerX, centerZ);  // Use solid floors matching ellipse
        // Arches run after the walls and write air into the wall ring. Keep this order so the
        // openings are cut into masonry that already exists in the blueprint.
        buildArches(bp, anchor, centerX, centerZ);
        buildColumns(bp, anchor, centerX, centerZ);

        // PHASE 4: Seating
        buildSeating(bp, anchor, centerX, centerZ);

        // PHASE 5: Entrances and access
        buildVomitoria(bp, anchor, centerX, centerZ);
        buildGladiatorGates(bp, anchor, centerX, centerZ);

        // PHASE 6: Top cornice and details
        addTopCornice(bp, anchor, centerX, centerZ);

        // PHASE 7: Mechanical (Center Anchor for AI scanning)
        bp.addBlock(
            anchor.offset(centerX, 1, centerZ),
            ModBlocks.COLOSSEUM.get().defaultBlockState(),
            500,
            BuildBlockEntry.BlockCategory.MECHANICAL
        );

        LOGGER.info("Colosseum Level {} created with {} blocks", level, bp.getTotalBlocks());
        return bp;
    }

    /**
     * Builds elliptical sunken arena with sand - MATCHES GEOMETRY
     */
    private static void buildSunkenArena(BuildBlueprint bp, BlockPos anchor, int centerX, int centerZ) {
        // Clear out elliptical pit area (y=-2 to y=0) - match ellipse geometry
        for (int x = -ARENA_RADIUS_X; x <= ARENA_RADIUS_X; x++) {
            // Grid cells are kept only when (x/42)^2 + (z/25)^2 <= 1. Both loops include their end
            // values, so the four axis tips such as (42, 0) are part of the pit.
            for (int z = -ARENA_RADIUS_Z; z <= ARENA_RADIUS_Z; z++) {
                // Elliptical arena check
                double normalizedX = (double) x / ARENA_RADIUS_X;
                double normalizedZ = (double) z / ARENA_RADIUS_Z;

                if (normalizedX * normalizedX + normalizedZ * normalizedZ <= 1.0) {
                    // Clear above-ground (air)
                    for (int y = -2; y <= 0; y++) {
                        // Air is written at y = -2..0 and sand at y = -3. Together with
                        // ARENA_DEPTH = 3 this gives a sand floor with a 3 block deep open pit
                        // above it.
                        bp.addBlock(
                            anchor.offset(centerX + x, y, centerZ + z),
                            Blocks.AIR.defaultBlockState(),
                            50,
                            BuildBlockEntry.BlockCategory.SOLID
                        );
                    }
                    // Fill below-ground with sand
                    bp.addBlock(
                        anchor.offset(centerX + x, -ARENA_DEPTH, centerZ + z),
                        ModBlocks.ARENA_SAND.get().defaultBlockState(),
                        100,
                        BuildBlockEntry.BlockCategory.SOLID
                    );
                }
            }
        }
    }

    /**
     * Builds tall wall around arena edge WITH GATE OPENINGS
     */
    private static void buildArenaWalls(BuildBlueprint bp, BlockPos anchor, int centerX, int centerZ) {
        // Build elliptical arena wall - stops at gate positions
        for (double angle = 0; angle < Math.PI * 2; angle += 0.015) {
            // The angle steps by 0.015 rad, which gives about 419 samples per lap. At radius 42
            // that is under one block apart, so the rounded positions form a closed ring, with
            // many samples repeating the same cell.
            int x = (int) Math.round(ARENA_RADIUS_X * Math.cos(angle));
            int z = (int) Math.round(ARENA_RADIUS_Z * Math.sin(angle));

            // Check if this position is near a gate (cardinal directions)
            boolean isGatePosition = isNearGate(angle);

            // Tall wall from bottom of pit to top of wall
            for (int y = -ARENA_DEPTH; y <= ARENA_WALL_HEIGHT; y++) {
                // Skip blocks at gate openings
                if (isGatePosition && y >= -ARENA_DEPTH && y <= 2) {
                    continue;
                }

                bp.addBlock(
                    anchor.offset(centerX + x, y, centerZ + z),
                    ModBlocks.TRAVERTINE.get().defaultBlockState(),
                    110,
                    BuildBlockEntry.BlockCategory.SOLID
                );
            }

            // Inner lining (travertine bricks) - also with gates
            int innerX = (int) Math.round((ARENA_RADIUS_X + 1) * Math.cos(angle));
            // The second ring uses radii 43 and 26, one block further out than the first, so the
            // wall is two blocks thick.
            int innerZ = (int) Math.round((ARENA_RADIUS_Z + 1) * Math.sin(angle));

            for (int y = -ARENA_DEPTH; y <= ARENA_WALL_HEIGHT; y++) {
                if (isGatePosition && y >= -ARENA_DEPTH && y <= 2) {
                    continue;
                }

                bp.addBlock(
                    anchor.offset(centerX + innerX, y, centerZ + innerZ),
                    ModBlocks.TRAVERTINE_BRICKS.get().defaultBlockState(),
                    105,
                    BuildBlockEntry.BlockCategory.SOLID
                );
            }
        }
    }

    /**
     * Check if angle is near a cardinal direction gate
     */
    private static boolean isNearGate(double angle) {
        // The tolerance is 0.15 rad on either side of the gate angle. At the east and west gates
        // that clears about 25 * sin(0.15) ~ 4 blocks either side in Z. At the north and south
        // gates it clears about 42 * 0.15 ~ 6 blocks either side in X.
        double tolerance = 0.15;
        
        // Check if angle is near any gate position (every π/2 radians from 0)
        if (Math.abs(angle - Math.PI * 1.5) < tolerance || Math.abs(angle - (-Math.PI / 2)) < tolerance) {
            return true; // North gate (negative Z)
        }
        if (Math.abs(angle - Math.PI / 2) < tolerance) {
            return true; // South gate (positive Z)
        }
        // Both 0 and 2*pi are tested because the caller's angle runs from 0 up to just under 2*pi.
        // The east gap therefore covers both ends of the sweep.
        if (Math.abs(angle) < tolerance || Math.abs(angle - Math.PI * 2) < tolerance) {
            return true; // East gate (positive X)
        }
        if (Math.abs(angle - Math.PI) < tolerance) {
            return true; // West gate (negative X)
        }
        return false;
    }

    /**
     * Foundation layer at ground level with an opening over the arena
     */
    private static void buildSolidFoundation(BuildBlueprint bp, BlockPos anchor, int centerX, int centerZ) {
        for (int x = -OUTER_RADIUS_X; x <= OUTER_RADIUS_X; x++) {
            for (int z = -OUTER_RADIUS_Z; z <= OUTER_RADIUS_Z; z++) {
                double outerNormX = (double) x / OUTER_RADIUS_X;
                double outerNormZ = (double) z / OUTER_RADIUS_Z;
                
                // Inner hole that's slightly larger than the arena opening
                double arenaNormX = (double) x / (ARENA_RADIUS_X + 2);
                // The hole uses radii 44 and 27, two blocks beyond the pit. This leaves the arena
                // wall rings at 42/25 and 43/26 inside the open area rather than under the floor
                // slab.
                double arenaNormZ = (double) z / (ARENA_RADIUS_Z + 2);

                if (outerNormX * outerNormX + outerNormZ * outerNormZ <= 1.0) {
                    // FOUNDATION: Build solid floor but with hole in middle for arena visibility
                    if (arenaNormX * arenaNormX + arenaNormZ * arenaNormZ > 1.0) {
                        bp.addBlock(
                            anchor.offset(centerX + x, 0, centerZ + z),
                            ModBlocks.TRAVERTINE_BRICKS.get().defaultBlockState(),
                            80,
                            BuildBlockEntry.BlockCategory.SOLID
                        );
                    }
                }
            }
        }
    }

    /**
     * Elliptical walls, tapering per floor
     */
    private static void buildEllipticalWalls(BuildBlueprint bp, BlockPos anchor, int centerX, int centerZ) {
        // 4 floors, each floor=6 blocks
        for (int floor = 0; floor < NUM_FLOORS; floor++) {
            // The walls of floor f start at y = 1 + 6f, which gives 1, 7, 13 and 19. Each floor's
            // walls fill six layers, so floor 3 reaches y = 24.
            int baseY = 1 + (floor * FLOOR_HEIGHT);

            // Radii for this floor - REDUCED PER LEVEL for tiered appearance
            double floorRadiusX = OUTER_RADIUS_X - (floor * 1.5);  // Taper by 1.5 blocks per floor
            double floorRadiusZ = OUTER_RADIUS_Z - (floor * 1.2);  // Taper by 1.2 blocks per floor
            
            // Inner radius for the wall thickness
            double innerRadiusX = floorRadiusX - WALL_THICKNESS + (floor * 0.5);
            // On floor 3 the radii are 95.5 by 78.4 outside and 85 by 69.76 inside. The wall thins
            // slightly as the floors rise.
            double innerRadiusZ = floorRadiusZ - 9.84 + (floor * 0.4);

            // 6 wall layers per floor
            for (int y = 0; y < FLOOR_HEIGHT; y++) {
                int currentY = baseY + y;

                // Use 2D polar coordinates for precise ellipse
                buildEllipseRing(bp, anchor, centerX, centerZ, currentY,
                    floorRadiusX, floorRadiusZ, innerRadiusX, innerRadiusZ, floor);
            }
        }
    }

    /**
     * Build ellipse ring using parametric equation: x = a*cos(t), z = b*sin(t)
     */
    private static void buildEllipseRing(BuildBlueprint bp, BlockPos anchor, int centerX, int centerZ, int y,
                                        double radiusX, double radiusZ, double innerRadiusX, double innerRadiusZ, int floor) {
        // Sample ellipse at high resolution for smooth curve
        int numPoints = (int)(2 * Math.PI * Math.max(radiusX, radiusZ));

        for (int i = 0; i < numPoints; i++) {
            double angle = 2 * Math.PI * i / numPoints;

            // Outer wall position using PARAMETRIC ellipse equation
            int outerX = (int) Math.round(radiusX * Math.cos(angle));
            int outerZ = (int) Math.round(radiusZ * Math.sin(angle));

            // Auto-facing based on ellipse normal (perpendicular to surface)
            Direction facing = calculateFacingFromEllipse(angle);

            // Place outer wall
            BlockPos pos = anchor.offset(centerX + outerX, y, centerZ + outerZ);
            BlockState wallState = getWallBlockForFloor(floor);
            bp.addBlock(pos, wallState, 90, BuildBlockEntry.BlockCategory.SOLID);

            // FILL in between using polar fill
            // Create wall thickness with many samples between outer and inner
            for (double r = 0.98; r > innerRadiusX / radiusX; r -= 0.03) {
                int fillX = (int) Math.round(radiusX * r * Math.cos(angle));
                int fillZ = (int) Math.round(radiusZ * r * Math.sin(angle));

                // Skip the outer wall position
                if (fillX != outerX || fillZ != outerZ) {
                    BlockPos fillPos = anchor.offset(centerX + fillX, y, centerZ + fillZ);
                    bp.addBlock(fillPos, ModBlocks.TRAVERTINE_BRICKS.get().defaultBlockState(),
                        85, BuildBlockEntry.BlockCategory.SOLID);
                }
            }

            // Place inner wall at inner ellipse boundary
            int innerX = (int) Math.round(innerRadiusX * Math.cos(angle));
            int innerZ = (int) Math.round(innerRadiusZ * Math.sin(angle));
            BlockPos innerPos = anchor.offset(centerX + innerX, y, centerZ + innerZ);
            bp.addBlock(innerPos, ModBlocks.TRAVERTINE.get().defaultBlockState(),
                90, BuildBlockEntry.BlockCategory.SOLID);
        }
    }

    /**
     * Solid floors between levels matching ellipse geometry
     */
    private static void buildSolidFloors(BuildBlueprint bp, BlockPos anchor, int centerX, int centerZ) {
        for (int floor = 0; floor < NUM_FLOORS; floor++) {
            // The slab for floor f sits at y = 6f + 6, which gives 6, 12, 18 and 24. These are the
            // top layers of the wall bands at 1..6, 7..12, 13..18 and 19..24, so each slab shares
            // its y with the top row of its wall band.
            int floorY = (floor * FLOOR_HEIGHT) + FLOOR_HEIGHT;  // Top of floor level

            // Use floor-specific radii - MATCHES WALLS EXACTLY
            double outerRadiusX = OUTER_RADIUS_X - (floor * 1.5);
            double outerRadiusZ = OUTER_RADIUS_Z - (floor * 1.2);
            double innerRadiusX = outerRadiusX - WALL_THICKNESS + (floor * 0.5);
            double innerRadiusZ = outerRadiusZ - 9.84 + (floor * 0.4);
            
            // Casting to int truncates the fractional radius, for example 98.5 becomes 98. The
            // ellipse test below still uses the exact double.
            for (int x = (int) -outerRadiusX; x <= (int) outerRadiusX; x++) {
                for (int z = (int) -outerRadiusZ; z <= (int) outerRadiusZ; z++) {
                    // Check if point is inside the ellipse walls
                    double outerNormX = (double) x / outerRadiusX;
                    double outerNormZ = (double) z / outerRadiusZ;

                    // Check if point is INSIDE the wall area (not in the pit)
                    double innerNormX = (double) x / innerRadiusX;
                    double innerNormZ = (double) z / innerRadiusZ;

                    if (outerNormX * outerNormX + outerNormZ * outerNormZ <= 1.0 &&
                        innerNormX * innerNormX + innerNormZ * innerNormZ >= 1.0) {
                        bp.addBlock(
                            anchor.offset(centerX + x, floorY, centerZ + z),
                            ModBlocks.TRAVERTINE_BRICKS.get().defaultBlockState(),
                            80,
                            BuildBlockEntry.BlockCategory.SOLID
                        );
                    }
                }
            }
        }
    }

    /**
     * Calculate outward cardinal facing at a point on the ellipse
     */
    private static Direction calculateFacingFromEllipse(double angle) {
        // Approximate outward direction at the parametric point
        double normalX = Math.cos(angle);
        double normalZ = Math.sin(angle);

        // Convert normal to cardinal direction
        if (Math.abs(normalX) > Math.abs(normalZ)) {
            return normalX > 0 ? Direction.EAST : Direction.WEST;
        } else {
            return normalZ > 0 ? Direction.SOUTH : Direction.NORTH;
        }
    }

    /**
     * Gets wall block type based on floor
     */
    private static BlockState getWallBlockForFloor(int floor) {
        return switch (floor) {
            case 0 -> ModBlocks.TRAVERTINE.get().defaultBlockState();         // Masonry
            case 1 -> ModBlocks.TRAVERTINE.get().defaultBlockState();         // Masonry
            case 2 -> ModBlocks.TRAVERTINE.get().defaultBlockState();         // Masonry
            case 3 -> ModBlocks.TRAVERTINE_BRICKS.get().defaultBlockState();  // Brickwork
            default -> ModBlocks.TRAVERTINE.get().defaultBlockState();
        };
    }

    /**
     * Roman arches on the first 3 floors - 80 arches per floor
     */
    private static void buildArches(BuildBlueprint bp, BlockPos anchor, int centerX, int centerZ) {
        // Place arches on the lower 3 floors
        for (int floor = 0; floor < NUM_FLOORS - 1; floor++) {  // 3 arch levels (0, 1, 2)
            int baseY = 1 + (floor * FLOOR_HEIGHT);
            
            // Radii for this floor (TAPERED per level)
            double radiusX = OUTER_RADIUS_X - (floor * 1.5);
            double radiusZ = OUTER_RADIUS_Z - (floor * 1.2);
            double innerRadiusX = radiusX - WALL_THICKNESS + (floor * 0.5);
            double innerRadiusZ = radiusZ - 9.84 + (floor * 0.4);
            
            // 80 arches per level
            for (int i = 0; i < NUM_ARCHES; i++) {
                double angle = 2 * Math.PI * i / NUM_ARCHES;

                Direction facing = calculateFacingFromEllipse(angle);

                // Positions through the wall, from the outer ellipse to the inner ellipse
                for (int d = 0; d <= WALL_THICKNESS; d++) {
                    double t = (double) d / WALL_THICKNESS;
                    int archX = (int) Math.round((radiusX - t * (radiusX - innerRadiusX)) * Math.cos(angle));
                    int archZ = (int) Math.round((radiusZ - t * (radiusZ - innerRadiusZ)) * Math.sin(angle));

                    buildSingleArch(bp, anchor.offset(centerX + archX, baseY, centerZ + archZ), facing, floor);
                }
            }
        }
    }

    /**
     * Single Roman arch opening - 3 wide, 4 tall
     */
    private static void buildSingleArch(BuildBlueprint bp, BlockPos pos, Direction facing, int floor) {
        // Arch height: 4 tall (floors 0-2)
        int archHeight = 4;

        // Clear the opening
        for (int y = 0; y < archHeight; y++) {
            // The opening is 3 wide, running along X for NORTH or SOUTH facing and along Z
            // otherwise. It is 4 tall from baseY, so it stays below the next floor's slab.
            for (int w = -1; w <= 1; w++) {
                BlockPos clearPos;
                if (facing == Direction.NORTH || facing == Direction.SOUTH) {
                    clearPos = pos.offset(w, y, 0);
                } else {
                    clearPos = pos.offset(0, y, w);
                }

                bp.addBlock(
                    clearPos,
                    Blocks.AIR.defaultBlockState(),
                    200,
                    BuildBlockEntry.BlockCategory.SOLID
                );
            }
        }
    }

    /**
     * Columns on the first 3 floors (Roman style)
     * 80 columns per floor between the arches, TAPERED per level to match ellipse
     */
    private static void buildColumns(BuildBlueprint bp, BlockPos anchor, int centerX, int centerZ) {
        // Build columns on the lower 3 floors
        for (int floor = 0; floor < NUM_FLOORS - 1; floor++) {
            int baseY = 1 + (floor * FLOOR_HEIGHT);
            
            // Radii for this floor (MATCHES wall ellipse exactly)
            double radiusX = OUTER_RADIUS_X - (floor * 1.5) - 0.5;
            double radiusZ = OUTER_RADIUS_Z - (floor * 1.2) - 0.5;
            
            // 80 columns per level
            for (int col = 0; col < NUM_ARCHES; col++) {
                // Offset by half-step so columns are BETWEEN arches
                double archAngle = 2 * Math.PI * (col + 0.5) / NUM_ARCHES;
                
                // Column position on ellipse wall
                int colX = (int) Math.round(radiusX * Math.cos(archAngle));
                int colZ = (int) Math.round(radiusZ * Math.sin(archAngle));
                Direction facing = calculateFacingFromEllipse(archAngle);
                
                // Select column style based on floor - ALL ROMAN HERITAGE
                BlockState columnState = switch (floor) {
                    case 0 -> ModBlocks.ROMAN_COLUMN_DORIC.get().defaultBlockState()
                        .setValue(DecorationBlock.FACING, facing);
                    case 1 -> ModBlocks.ROMAN_COLUMN_IONIC.get().defaultBlockState()
                        .setValue(DecorationBlock.FACING, facing);
                    case 2 -> ModBlocks.ROMAN_COLUMN_CORINTHIAN.get().defaultBlockState()
                        .setValue(DecorationBlock.FACING, facing);
                    default -> ModBlocks.ROMAN_COLUMN_DORIC.get().defaultBlockState()
                        .setValue(DecorationBlock.FACING, facing);
                };
                
                // Build column from floor base to under next floor
                for (int y = 0; y < FLOOR_HEIGHT - 1; y++) {
                    bp.addBlock(
                        anchor.offset(centerX + colX, baseY + y, centerZ + colZ),
                        columnState,
                        150,
                        BuildBlockEntry.BlockCategory.DECORATION
                    );
                }
            }
        }
    }

    /**
     * Tiered seating rings around the arena
     */
    private static void buildSeating(BuildBlueprint bp, BlockPos anchor, int centerX, int centerZ) {
        // Seating tiers - each tier slightly wider and higher
        int numTiers = 15;

        for (int tier = 0; tier < numTiers; tier++) {
            // Tier t sits at y = 2 + t and its outer radii grow by 3 in X and 2.5 in Z per tier.
            // Tier 0 spans 46 by 28, just outside the arena wall rings at 43 by 26.
            int y = 2 + tier;  // Start above arena edge (y=2), step up by 1

            // Radii for this tier
            double tierRadiusX = 46 + (tier * 3);
            double tierRadiusZ = 28 + (tier * 2.5);

            // Don't go beyond building limits
            if (tierRadiusX > OUTER_RADIUS_X - 14) break;  // Leave at least 14 blocks to the outer edge

            double innerTierRadiusX = tierRadiusX - 2.5;  // Thicker ring per tier
            double innerTierRadiusZ = tierRadiusZ - 2;

            // Fill tier with solid blocks
            for (int x = (int) -tierRadiusX - 1; x <= (int) tierRadiusX + 1; x++) {
                for (int z = (int) -tierRadiusZ - 1; z <= (int) tierRadiusZ + 1; z++) {
                    double outerNormX = (double) x / tierRadiusX;
                    double outerNormZ = (double) z / tierRadiusZ;
                    double innerNormX = (double) x / innerTierRadiusX;
                    double innerNormZ = (double) z / innerTierRadiusZ;

                    // Place if inside outer ellipse and OUTSIDE inner ellipse
                    if (outerNormX * outerNormX + outerNormZ * outerNormZ <= 1.0 &&
                        innerNormX * innerNormX + innerNormZ * innerNormZ >= 1.0) {

                        bp.addBlock(
                            anchor.offset(centerX + x, y, centerZ + z),
                            ModBlocks.TRAVERTINE.get().defaultBlockState(),
                            100,
                            BuildBlockEntry.BlockCategory.SOLID
                        );
                    }
                }
            }

            // Marble seats on every 2nd tier, facing the arena
            if (tier % 2 == 0) {
                // A 0.05 rad step gives about 126 seats per tier. At radius 80 that is a spacing
                // of about 4 blocks, so the seats thin out on the outer tiers.
                for (double angle = 0; angle < Math.PI * 2; angle += 0.05) {
                    int seatX = (int) Math.round((tierRadiusX - 1) * Math.cos(angle));
                    int seatZ = (int) Math.round((tierRadiusZ - 0.8) * Math.sin(angle));

                    // The angle is flipped by pi so the facing points inward, and the seats face
                    // the arena.
                    Direction seatFacing = calculateFacingFromEllipse(angle + Math.PI);

                    bp.addBlock(
                        anchor.offset(centerX + seatX, y + 1, centerZ + seatZ),
                        ModBlocks.MARBLE_SEAT.get().defaultBlockState()
                            .setValue(SittableDecorationBlock.FACING, seatFacing),
                        150,
                        BuildBlockEntry.BlockCategory.DECORATION
                    );
                }
            }
        }
    }

    /**
     * 8 main vomitoria (stairways) through all levels
     */
    private static void buildVomitoria(BuildBlueprint bp, BlockPos anchor, int centerX, int centerZ) {
        // 8 evenly spaced entrances at 45-degree angles
        for (int i = 0; i < NUM_VOMITORIA; i++) {
            // The pi/8 offset puts the stairways at 22.5 degrees plus multiples of 45 degrees.
            // None of them lines up with a cardinal gate.
            double angle = (2 * Math.PI * i / NUM_VOMITORIA) + (Math.PI / 8);

            // Position on elliptical ring at mid-level
            double midRadiusX = OUTER_RADIUS_X * 0.65;
            double midRadiusZ = 48.58;

            int stairX = (int) Math.round(midRadiusX * Math.cos(angle));
            int stairZ = (int) Math.round(midRadiusZ * Math.sin(angle));
            Direction stairFacing = calculateFacingFromEllipse(angle);

            // Build grand staircase
            buildStairway(bp, anchor.offset(centerX + stairX, 1, centerZ + stairZ), stairFacing, 20);
        }
    }

    /**
     * Grand stairway of the given height
     */
    private static void buildStairway(BuildBlueprint bp, BlockPos startPos, Direction facing, int height) {
        Direction left = facing.getCounterClockWise();
        Direction right = facing.getClockWise();

        for (int i = 0; i < height; i++) {
            // Each step moves one block forward and one block up, with side walls left and right
            // and two air blocks above it for headroom.
            BlockPos stairPos = startPos.relative(facing, i).above(i);

            // Main step
            bp.addBlock(
                stairPos,
                ModBlocks.TRAVERTINE_STAIRS.get().defaultBlockState()
                    .setValue(net.minecraft.world.level.block.StairBlock.FACING, facing)
                    .setValue(net.minecraft.world.level.block.StairBlock.HALF, net.minecraft.world.level.block.state.properties.Half.BOTTOM)
                    .setValue(net.minecraft.world.level.block.StairBlock.SHAPE, net.minecraft.world.level.block.state.properties.StairsShape.STRAIGHT),
                120,
                BuildBlockEntry.BlockCategory.SOLID
            );

            // Walls on sides
            bp.addBlock(
                stairPos.relative(left),
                ModBlocks.TRAVERTINE.get().defaultBlockState(),
                115,
                BuildBlockEntry.BlockCategory.SOLID
            );
            bp.addBlock(
                stairPos.relative(right),
                ModBlocks.TRAVERTINE.get().defaultBlockState(),
                115,
                BuildBlockEntry.BlockCategory.SOLID
            );

            // Clear airspace above
            bp.addBlock(stairPos.above(), Blocks.AIR.defaultBlockState(), 130, BuildBlockEntry.BlockCategory.SOLID);
            bp.addBlock(stairPos.above().above(), Blocks.AIR.defaultBlockState(), 130, BuildBlockEntry.BlockCategory.SOLID);
        }
    }

    /**
     * GLADIATOR GATES - Ramps with stairs, proper door placement
     * Ramps sink INTO the arena for gladiator entrance
     */
    private static void buildGladiatorGates(BuildBlueprint bp, BlockPos anchor, int centerX, int centerZ) {
        // 4 main cardinal entrances (North, East, South, West)
        buildGladiatorEntrance(bp, anchor, centerX, centerZ - ARENA_RADIUS_Z, Direction.SOUTH);  // North
        buildGladiatorEntrance(bp, anchor, centerX, centerZ + ARENA_RADIUS_Z, Direction.NORTH);  // South
        buildGladiatorEntrance(bp, anchor, centerX + ARENA_RADIUS_X, centerZ, Direction.WEST);   // East
        buildGladiatorEntrance(bp, anchor, centerX - ARENA_RADIUS_X, centerZ, Direction.EAST);   // West
    }

    /**
     * Build individual gladiator entrance with ramped stairs INTO the arena
     */
    private static void buildGladiatorEntrance(BuildBlueprint bp, BlockPos anchor, int x, int z, Direction facing) {
        Direction right = facing.getClockWise();

        // Main gate archway - INSIDE THE CIRCLE
        for (int w = -2; w <= 2; w++) {
            // The archway spans 5 wide and h = -3..5. The outer columns (|w| = 2) and the top row
            // (h = 5) are travertine; the inner 3 by 8 block is air.
            for (int h = -3; h <= 5; h++) {  // From below ground to 5 above
                BlockPos gatePos;
                if (facing == Direction.NORTH || facing == Direction.SOUTH) {
                    gatePos = anchor.offset(x + w, h, z);
                } else {
                    gatePos = anchor.offset(x, h, z + w);
                }

                // Side walls and top
                if (Math.abs(w) == 2) {
                    bp.addBlock(gatePos, ModBlocks.TRAVERTINE.get().defaultBlockState(), 120, BuildBlockEntry.BlockCategory.SOLID);
                } else if (h == 5) {
                    bp.addBlock(gatePos, ModBlocks.TRAVERTINE.get().defaultBlockState(), 120, BuildBlockEntry.BlockCategory.SOLID);
                } else {
                    bp.addBlock(gatePos, Blocks.AIR.defaultBlockState(), 125, BuildBlockEntry.BlockCategory.SOLID);
                }
            }
        }

        // Ramped stairs sinking INTO arena
        for (int i = 0; i <= 3; i++) {
            BlockPos rampPos;
            if (facing == Direction.NORTH || facing == Direction.SOUTH) {
                // Step i sits at y = -i and one block further along the facing, into the arena,
                // for each step. Four steps descend from ground level to the sand at y = -3.
                int zOffset = (facing == Direction.SOUTH) ? (i + 1) : -(i + 1);
                rampPos = anchor.offset(x, -i, z + zOffset);
            } else {
                int xOffset = (facing == Direction.EAST) ? (i + 1) : -(i + 1);
                rampPos = anchor.offset(x + xOffset, -i, z);
            }

            // Stairs that descend from gate into arena
            bp.addBlock(
                rampPos,
                ModBlocks.TRAVERTINE_STAIRS.get().defaultBlockState()
                    .setValue(net.minecraft.world.level.block.StairBlock.FACING, facing.getOpposite())
                    .setValue(net.minecraft.world.level.block.StairBlock.HALF, net.minecraft.world.level.block.state.properties.Half.TOP),  // Top-half stairs for ramp
                120,
                BuildBlockEntry.BlockCategory.SOLID
            );
        }

        // Place gate door at the entrance - 3 wide x 4 tall
        BlockPos masterPos = anchor.offset(x, 0, z);
        for (int w = 0; w < 3; w++) {
            for (int h = 0; h < 4; h++) {
                // The gate is 3 by 4 blocks, centered on (x, 0, z). PART_X 0..2 maps to right
                // offsets -1..1 and PART_Y 0..3 to heights 0..3.
                BlockPos partPos = masterPos.relative(right, w - 1).above(h);
                bp.addBlock(
                    partPos,
                    ModBlocks.GLADIATOR_GATE.get().defaultBlockState()
                        .setValue(GladiatorGateBlock.FACING, facing)
                        .setValue(GladiatorGateBlock.PART_X, w)
                        .setValue(GladiatorGateBlock.PART_Y, h),
                    200,
                    BuildBlockEntry.BlockCategory.MECHANICAL
                );
            }
        }
    }

    /**
     * Add decorative top cornice - MATCHES ELLIPSE geometry
     */
    private static void addTopCornice(BuildBlueprint bp, BlockPos anchor, int centerX, int centerZ) {
        // The cornice sits at y = 4 * 6 + 1 = 25 with slabs at 26.
        int topY = (NUM_FLOORS * FLOOR_HEIGHT) + 1;
        
        // TOP OUTER RADIUS - follows the ellipse
        double topRadiusX = OUTER_RADIUS_X - 6;
        // The inset is 6 in X and 4.8 in Z, which is 6 * 0.8, so the radii are 94 by 77.2.
        double topRadiusZ = OUTER_RADIUS_Z - 4.8;

        // Follow ellipse outer edge exactly
        for (double angle = 0; angle < Math.PI * 2; angle += 0.01) {
            int x = (int) Math.round(topRadiusX * Math.cos(angle));
            int z = (int) Math.round(topRadiusZ * Math.sin(angle));

            // Main cornice
            bp.addBlock(
                anchor.offset(centerX + x, topY, centerZ + z),
                ModBlocks.TRAVERTINE.get().defaultBlockState(),
                90,
                BuildBlockEntry.BlockCategory.SOLID
            );

            // Decorative top
            bp.addBlock(
                anchor.offset(centerX + x, topY + 1, centerZ + z),
                ModBlocks.TRAVERTINE_SLAB.get().defaultBlockState(),
                90,
                BuildBlockEntry.BlockCategory.DETAIL
            );
        }
    }

    /**
     * Get dimensions for spawn detection
     */
    public static int[] getStructureDimensions(int level) {
        // The size ignores the level and repeats the constants used to build: 200 wide, 29 tall,
        // 164 deep.
        return new int[]{OUTER_RADIUS_X * 2, 29, OUTER_RADIUS_Z * 2};
    }

    /**
     * Get marker offset from anchor
     */
    public static int[] getMarkerOffset(int level) {
        return new int[]{OUTER_RADIUS_X, 1, OUTER_RADIUS_Z};
    }
}
