/*
 * Builds Minecraft ranch layouts for five tiers as lists of block placements, plus metadata that
 * mirrors those layouts. createRancherFarm clamps the level and hands off to one level builder,
 * which fills a new BuildBlueprint by calling shared helpers in a fixed order: grass foundation,
 * perimeter fence, barn, paths, pens, feed, lighting, then the RANCHER marker block. Every
 * position is an offset from the anchor, with y 0 as the foundation layer, and the helpers share
 * no state beyond the blueprint passed to them. getMarkerOffset, getPenAreas and getPenCount
 * repeat the coordinates and counts written into the level builders, so a change to one layout has
 * to be copied to them by hand.
 */
package com.fenravan.iv.citizen.blueprint;

import com.fenravan.iv.registry.ModBlocks;
import com.fenravan.iv.world.level.block.RancherBlock;
import com.fenravan.iv.world.level.block.RoofBlock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.PipeBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Property;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RancherFarmBlueprint - Detailed rancher structure scaling from level 1 to 5.
 * <p>
 * <strong>Structures:</strong>
 * <p>
 * Level 1: Basic Ranch (13x13x5) - Small barn, 1 pen, basic fencing
 * Level 5: Ultimate Ranch (29x29x7) - Central barn, 6 pens, silos
 * <p>
 * Each level adds:
 * <ul>
 *   <li>Additional pens for more animals</li>
 *   <li>Better barn quality and size</li>
 *   <li>Improved lighting and decorations</li>
 *   <li>Storage capacity</li>
 * </ul>
 */
public class RancherFarmBlueprint {

    /**
     * Shared by every level builder, which logs the clamped level on entry and the blueprint's
     * block count on exit.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(RancherFarmBlueprint.class);

    /**
     * Create a rancher farm at the given anchor position.
     *
     * @param anchor BlockPos where the blueprint should be placed
     * @return Blueprint
     */
    public static BuildBlueprint createRancherFarm(BlockPos anchor) {
        // Shorthand for the smallest tier; callers that want any other tier must pass the level
        // explicitly.
        return createRancherFarm(anchor, 1);
    }

    /**
     * Create a rancher farm structure based on level.
     *
     * @param anchor BlockPos where the blueprint should be placed
     * @param level  Farm level (1-5)
     * @return Blueprint for the specified level
     */
    public static BuildBlueprint createRancherFarm(BlockPos anchor, int level) {
        // Out-of-range levels are clamped rather than rejected: 0 or -3 build level 1, and 7
        // builds level 5. getStructureDimensions, getMarkerOffset, getPenAreas and getPenCount use
        // the same clamp, so all of them resolve a given input to the same tier.
        level = Math.max(1, Math.min(5, level));

        // Logs the clamped value, not the level the caller passed.
        LOGGER.info("Creating Rancher Farm Level {} at {}", level, anchor);

        return switch (level) {
            case 1 -> createLevel1(anchor);
            case 2 -> createLevel2(anchor);
            case 3 -> createLevel3(anchor);
            case 4 -> createLevel4(anchor);
            case 5 -> createLevel5(anchor);
            // A switch expression over an int must have a default to compile; after the clamp
            // above it is not reached.
            default -> createLevel1(anchor);
        };
    }

    // ========================================================================
    // LEVEL 1: Basic Ranch (13x13x5) - 1 pen, 1 small barn
    // ========================================================================

    private static BuildBlueprint createLevel1(BlockPos anchor) {
        // The name and size text are fixed literals, and nothing below derives them from W or D,
        // so they must be edited along with the layout.
        BuildBlueprint bp = new BuildBlueprint("Rancher Farm Level 1", anchor, "13x5x13 - Basic Ranch");

        // W and D drive only the foundation, perimeter fence and corner lighting. The barn, path,
        // pen and hay coordinates in this method are literals that stay inside 0..12, so changing
        // W alone would leave them in place.
        int W = 13; // Width
        int D = 13; // Depth

        // Foundation (layer 0)
        buildFoundation(bp, anchor, W, D);

        // Outer fence (layer 1)
        buildOuterFence(bp, anchor, W, D);

        // Small barn (north side)
        buildBarnWithRoof(bp, anchor, 1, 1, 5, 5, 3);

        // Paths
        buildPath(bp, anchor, 3, 6, 3, 9); // South path to barn

        // Single animal pen
        buildPen(bp, anchor, 2, 7, 10, 11);

        // Feed storage area
        bp.addBlock(anchor.offset(7, 1, 1), Blocks.HAY_BLOCK.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.SOLID);
        // Feed sits east of the barn (x 1..5), outside its walls: two hay blocks on the ground at
        // x 7 and 8 and one stacked on x 7, three in all.
        bp.addBlock(anchor.offset(8, 1, 1), Blocks.HAY_BLOCK.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.SOLID);
        bp.addBlock(anchor.offset(7, 2, 1), Blocks.HAY_BLOCK.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.SOLID);

        // Lighting
        addLighting(bp, anchor, W, D);

        // Central lamp post
        addLampPost(bp, anchor, 6, 6);

        // RancherBlock marker (center)
        bp.addBlock(anchor.offset(6, 1, 6), ModBlocks.RANCHER.get().defaultBlockState(), 500, BuildBlockEntry.BlockCategory.MECHANICAL);

        // getTotalBlocks is read last, after every placement for this level has been added.
        LOGGER.info("Rancher Farm Level 1 created with {} blocks", bp.getTotalBlocks());
        return bp;
    }

    // ========================================================================
    // LEVEL 2: Medium Ranch (17x17x5) - 2 pens, improved barn
    // ========================================================================

    private static BuildBlueprint createLevel2(BlockPos anchor) {
        // Same build order as level 1 on a 17x17 plot; the barn grows to 6x6 with walls 4 high,
        // and two pens replace the single one.
        BuildBlueprint bp = new BuildBlueprint("Rancher Farm Level 2", anchor, "17x5x17 - Medium Ranch");

        int W = 17;
        int D = 17;

        buildFoundation(bp, anchor, W, D);

        // Iron corner supports
        bp.addBlock(anchor.offset(0, 0, 0), Blocks.IRON_BLOCK.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.SOLID);
        // The four corner supports go on cells the foundation has already filled with grass:
        // (0,0), (16,0), (0,16) and (16,16) for W = D = 17.
        bp.addBlock(anchor.offset(W - 1, 0, 0), Blocks.IRON_BLOCK.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.SOLID);
        bp.addBlock(anchor.offset(0, 0, D - 1), Blocks.IRON_BLOCK.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.SOLID);
        bp.addBlock(anchor.offset(W - 1, 0, D - 1), Blocks.IRON_BLOCK.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.SOLID);

        buildOuterFence(bp, anchor, W, D);

        // Main barn (north)
        buildBarnWithRoof(bp, anchor, 1, 1, 6, 6, 4);

        // Central path
        buildPath(bp, anchor, 3, 7, 3, 14);
        // A two-wide east-west strip on z 8 and 9 from x 2 to 14. It crosses the north-south strip
        // (x 3 and 4), which starts at z 7, just south of the barn's back wall at z 6, where the
        // back door sits at x 4.
        buildPath(bp, anchor, 2, 8, 14, 8);

        // Two pens (west and east)
        buildPen(bp, anchor, 2, 9, 7, 15);   // West pen
        // The two pens share the z range 9..15 and leave x 8 free between them; their north fence
        // line z 9 lies on the second path row, with the path on layer 0 and the fence on layer 1.
        buildPen(bp, anchor, 9, 9, 14, 15);  // East pen

        // Feed storage
        for (int i = 0; i < 3; i++) {
            // Three hay blocks at x 8..10 on the ground row z 1, just east of the barn (x 1..6).
            bp.addBlock(anchor.offset(8 + i, 1, 1), Blocks.HAY_BLOCK.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.SOLID);
            // Only the first two get a second block on top, giving five hay blocks in total.
            if (i < 2) bp.addBlock(anchor.offset(8 + i, 2, 1), Blocks.HAY_BLOCK.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.SOLID);
        }

        // W = 17 passes the W > 15 check in addLighting, so this tier gains mid-side lanterns as
        // well as the four corners.
        addLighting(bp, anchor, W, D);
        // (8, 8) is the plot centre, since W / 2 = D / 2 = 8.
        addLampPost(bp, anchor, 8, 8);

        // Must match getMarkerOffset(2), which returns {8, 1, 8}.
        bp.addBlock(anchor.offset(8, 1, 8), ModBlocks.RANCHER.get().defaultBlockState(), 500, BuildBlockEntry.BlockCategory.MECHANICAL);

        LOGGER.info("Rancher Farm Level 2 created with {} blocks", bp.getTotalBlocks());
        return bp;
    }

    // ========================================================================
    // LEVEL 3: Large Ranch (21x21x6) - 3 pens
    // ========================================================================

    private static BuildBlueprint createLevel3(BlockPos anchor) {
        // A 21x21 plot with a 7x7 barn, walls 5 high, in the north-west corner.
        BuildBlueprint bp = new BuildBlueprint("Rancher Farm Level 3", anchor, "21x6x21 - Large Ranch");

        int W = 21;
        int D = 21;

        buildFoundation(bp, anchor, W, D);

        // Gold corner supports
        bp.addBlock(anchor.offset(0, 0, 0), Blocks.GOLD_BLOCK.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.SOLID);
        // Gold replaces level 2's iron at the four corner cells, here (0,0), (20,0), (0,20) and
        // (20,20).
        bp.addBlock(anchor.offset(W - 1, 0, 0), Blocks.GOLD_BLOCK.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.SOLID);
        bp.addBlock(anchor.offset(0, 0, D - 1), Blocks.GOLD_BLOCK.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.SOLID);
        bp.addBlock(anchor.offset(W - 1, 0, D - 1), Blocks.GOLD_BLOCK.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.SOLID);

        buildOuterFence(bp, anchor, W, D);

        // The barn covers x and z 1..7. Its doors are at x 4 (1 + 7 / 2), on z 1 at the front and
        // z 7 at the back.
        buildBarnWithRoof(bp, anchor, 1, 1, 7, 7, 5);

        // Two blocks wide (x 4 and 5) from z 8 to 18, starting right behind the back door.
        buildPath(bp, anchor, 4, 8, 4, 18);
        // The first east-west crossing, on z 9 and 10 from x 2 to 18.
        buildPath(bp, anchor, 2, 9, 18, 9);
        // The second crossing, on z 12 and 13 from x 6 to 14, runs at ground level under the south
        // pen's north fence at z 13.
        buildPath(bp, anchor, 6, 12, 14, 12);

        // Three pens; the barn holds the north-west corner, so the third pen takes the free east side
        buildPen(bp, anchor, 15, 11, 19, 17); // East pen
        // x 11..18 and z 2..8 fill the space east of the barn.
        buildPen(bp, anchor, 11, 2, 18, 8);  // NE pen
        buildPen(bp, anchor, 6, 13, 14, 19); // South pen

        // Large feed storage
        for (int i = 0; i < 4; i++) {
            // A hay column at x = W - 3 = 18, with four ground blocks on z 2..5.
            bp.addBlock(anchor.offset(W - 3, 1, 2 + i), Blocks.HAY_BLOCK.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.SOLID);
            // Three of them are stacked to layer 2, giving seven hay blocks in all.
            if (i < 3) bp.addBlock(anchor.offset(W - 3, 2, 2 + i), Blocks.HAY_BLOCK.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.SOLID);
        }

        // W = 21 gets the mid-side lanterns from addLighting but not the quarter-point ones, which
        // need W > 25.
        addLighting(bp, anchor, W, D);
        // Two posts on the plot's centre column x 10, one on each side of the marker at z 10.
        addLampPost(bp, anchor, 10, 9);
        addLampPost(bp, anchor, 10, 12);

        // Must match getMarkerOffset(3), {10, 1, 10}.
        bp.addBlock(anchor.offset(10, 1, 10), ModBlocks.RANCHER.get().defaultBlockState(), 500, BuildBlockEntry.BlockCategory.MECHANICAL);

        LOGGER.info("Rancher Farm Level 3 created with {} blocks", bp.getTotalBlocks());
        return bp;
    }

    // ========================================================================
    // LEVEL 4: Huge Ranch (25x25x6) - 4 pens, central barn
    // ========================================================================

    private static BuildBlueprint createLevel4(BlockPos anchor) {
        // A 25x25 plot. From this tier on, the barn moves to the middle and the paths form a cross
        // reaching out toward the fence.
        BuildBlueprint bp = new BuildBlueprint("Rancher Farm Level 4", anchor, "25x6x25 - Huge Ranch");

        int W = 25;
        int D = 25;

        buildFoundation(bp, anchor, W, D);

        // Diamond corner supports
        bp.addBlock(anchor.offset(0, 0, 0), Blocks.DIAMOND_BLOCK.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.SOLID);
        bp.addBlock(anchor.offset(W - 1, 0, 0), Blocks.DIAMOND_BLOCK.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.SOLID);
        bp.addBlock(anchor.offset(0, 0, D - 1), Blocks.DIAMOND_BLOCK.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.SOLID);
        bp.addBlock(anchor.offset(W - 1, 0, D - 1), Blocks.DIAMOND_BLOCK.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.SOLID);

        buildOuterFence(bp, anchor, W, D);

        // Central large barn
        buildBarnWithRoof(bp, anchor, 9, 9, 8, 8, 5);

        // Cross-shaped paths
        buildPath(bp, anchor, 12, 1, 12, 8);  // North
        // The barn spans x and z 9..16, with doors at x 13 (9 + 8 / 2). The north arm (x 12 and
        // 13) ends at z 8 against the front wall at z 9, and the south arm starts at z 17 behind
        // the back wall at z 16, so both meet a door.
        buildPath(bp, anchor, 12, 17, 12, 23); // South
        // The west and east arms lie on z 12 and 13 and stop at the barn's side walls, x 9 and x
        // 16; the barn has no door on those walls.
        buildPath(bp, anchor, 1, 12, 8, 12);   // West
        buildPath(bp, anchor, 17, 12, 23, 12); // East

        // Four pens in corners
        buildPen(bp, anchor, 2, 2, 10, 8);    // NW pen
        // The north pens end at z 8 and the south pens start at z 15, so none of them reaches the
        // east-west arm rows 12 and 13.
        buildPen(bp, anchor, 14, 2, 22, 8);   // NE pen
        buildPen(bp, anchor, 2, 15, 10, 22);  // SW pen
        buildPen(bp, anchor, 14, 15, 22, 22); // SE pen

        // Feed storage near center
        for (int i = 0; i < 3; i++) {
            // A 3 by 2 block of hay: x 9..11 on layers 1 and 2, on row z 8 just north of the
            // barn's front wall at z 9, six blocks in all.
            for (int j = 0; j < 2; j++) {
                bp.addBlock(anchor.offset(9 + i, 1 + j, 8), Blocks.HAY_BLOCK.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.SOLID);
            }
        }

        // W = 25 passes W > 15 but not W > 25, so mid-side lanterns are added and quarter-point
        // ones are not.
        addLighting(bp, anchor, W, D);
        addLampPost(bp, anchor, 11, 9);
        addLampPost(bp, anchor, 11, 14);
        // (8, 12) is the last cell of the west arm, and (17, 12) below it is the first cell of the
        // east arm.
        addLampPost(bp, anchor, 8, 12);
        addLampPost(bp, anchor, 17, 12);

        // Lies inside the barn (x and z 9..16); must match getMarkerOffset(4), {12, 1, 12}.
        bp.addBlock(anchor.offset(12, 1, 12), ModBlocks.RANCHER.get().defaultBlockState(), 500, BuildBlockEntry.BlockCategory.MECHANICAL);

        LOGGER.info("Rancher Farm Level 4 created with {} blocks", bp.getTotalBlocks());
        return bp;
    }

    // ========================================================================
    // LEVEL 5: Ultimate Ranch (29x29x7) - 6 pens, silos
    // ========================================================================

    private static BuildBlueprint createLevel5(BlockPos anchor) {
        // A 29x29 plot with a 9x9 central barn, six pens around it, and two round silos in the
        // southern corner slots.
        BuildBlueprint bp = new BuildBlueprint("Rancher Farm Level 5", anchor, "29x7x29 - Ultimate Ranch");

        int W = 29;
        int D = 29;

        buildFoundation(bp, anchor, W, D);

        // Netherite corner supports
        bp.addBlock(anchor.offset(0, 0, 0), Blocks.NETHERITE_BLOCK.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.SOLID);
        bp.addBlock(anchor.offset(W - 1, 0, 0), Blocks.NETHERITE_BLOCK.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.SOLID);
        bp.addBlock(anchor.offset(0, 0, D - 1), Blocks.NETHERITE_BLOCK.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.SOLID);
        bp.addBlock(anchor.offset(W - 1, 0, D - 1), Blocks.NETHERITE_BLOCK.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.SOLID);

        buildOuterFence(bp, anchor, W, D);

        // Central ultimate barn
        buildBarnWithRoof(bp, anchor, 10, 10, 9, 9, 6);

        // Grid paths
        buildPath(bp, anchor, 13, 1, 13, 9);  // North
        // The barn covers x and z 10..18, with doors at x 14 (10 + 9 / 2). The north arm (x 13 and
        // 14, z 1..9) ends at the front wall z 10, and the south arm starts at z 19 behind the
        // back wall z 18, so both reach a door.
        buildPath(bp, anchor, 13, 19, 13, 27); // South
        buildPath(bp, anchor, 1, 13, 9, 13);   // West
        // The west and east arms, on z 13 and 14, stop at the side walls x 10 and x 18.
        buildPath(bp, anchor, 19, 13, 27, 13); // East
        // The spokes run east-west because z1 equals z2: x 9..10 and x 18..19 on rows z 4 and 5.
        // They fill the gaps between pens 1 and 2 and between pens 2 and 3.
        buildPath(bp, anchor, 9, 4, 10, 4);    // NW spoke
        buildPath(bp, anchor, 18, 4, 19, 4);   // NE spoke

        // Six pens
        buildPen(bp, anchor, 2, 2, 8, 8);    // Pen 1 (NW)
        // The pens are 7x7 fences on a 9-block grid (x and z starting at 2, 11 and 20). The centre
        // slot holds the barn, and the south-west and south-east slots are left for the silos and
        // hay.
        buildPen(bp, anchor, 11, 2, 17, 8);  // Pen 2 (N)
        buildPen(bp, anchor, 20, 2, 26, 8);  // Pen 3 (NE)
        buildPen(bp, anchor, 2, 11, 8, 17);  // Pen 4 (W)
        buildPen(bp, anchor, 20, 11, 26, 17);// Pen 5 (E)
        buildPen(bp, anchor, 11, 20, 17, 26);// Pen 6 (S)

        // Multiple feed storage silos
        buildSilo(bp, anchor, 4, 22, 3, 6);   // SW silo
        // With radius 3 and height 6, each silo spans x 1..7 or 21..27 and z 19..25, with brick
        // walls on layers 1..5 and a slab roof at y 6.
        buildSilo(bp, anchor, 24, 22, 3, 6);  // SE silo

        // Hay storage
        for (int i = 0; i < 3; i++) {
            // Each loop pass adds four blocks, at columns x 2 and x 26 on layers 1 and 2, over
            // rows z 20..22, twelve hay blocks in all.
            bp.addBlock(anchor.offset(2, 1, 20 + i), Blocks.HAY_BLOCK.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.SOLID);
            bp.addBlock(anchor.offset(2, 2, 20 + i), Blocks.HAY_BLOCK.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.SOLID);
            bp.addBlock(anchor.offset(26, 1, 20 + i), Blocks.HAY_BLOCK.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.SOLID);
            bp.addBlock(anchor.offset(26, 2, 20 + i), Blocks.HAY_BLOCK.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.SOLID);
        }

        // W = 29 exceeds both thresholds in addLighting, so corner, mid-side and quarter-point
        // lanterns are all placed.
        addLighting(bp, anchor, W, D);

        // Comprehensive lighting
        addLampPost(bp, anchor, 10, 9);
        // Posts at x 10 and 18 sit just outside the barn's north (z 9) and south (z 19) walls, and
        // (9, 10) and (19, 10) sit beside its west and east walls.
        addLampPost(bp, anchor, 18, 9);
        addLampPost(bp, anchor, 10, 19);
        addLampPost(bp, anchor, 18, 19);
        addLampPost(bp, anchor, 9, 10);
        addLampPost(bp, anchor, 19, 10);

        // Central beacon
        bp.addBlock(anchor.offset(W / 2, 6, D / 2), Blocks.GLOWSTONE.defaultBlockState(), 400, BuildBlockEntry.BlockCategory.TORCH);

        // Must match getMarkerOffset(5), {14, 1, 14}, the plot centre.
        bp.addBlock(anchor.offset(14, 1, 14), ModBlocks.RANCHER.get().defaultBlockState(), 500, BuildBlockEntry.BlockCategory.MECHANICAL);

        LOGGER.info("Rancher Farm Level 5 created with {} blocks", bp.getTotalBlocks());
        return bp;
    }

    // ========================================================================
    // BUILDING HELPERS
    // ========================================================================

    private static void buildFoundation(BuildBlueprint bp, BlockPos anchor, int W, int D) {
        // Adds grass to every layer-0 cell, W by D: 169 entries for 13x13. Paths, barn floors,
        // silo floors and corner supports later add other blocks at many of these same cells; this
        // helper runs first in every level builder, and addBlock's handling of a repeated position
        // decides what ends up there.
        for (int x = 0; x < W; x++) {
            for (int z = 0; z < D; z++) {
                bp.addBlock(anchor.offset(x, 0, z), Blocks.GRASS_BLOCK.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.SOLID);
            }
        }
    }

    /**
     * Lays a two-wide cobblestone strip on layer 0 between two points that share x or z. The
     * second row is at x1 + 1 or z1 + 1, so the strip widens east or south of the given line. End
     * points are inclusive, and when neither coordinate matches, nothing is added.
     */
    private static void buildPath(BuildBlueprint bp, BlockPos anchor, int x1, int z1, int x2, int z2) {
        // This branch is tested first, so a single-point path (both coordinates equal) takes it
        // and adds two blocks, at x1 and x1 + 1.
        if (x1 == x2) {
            // Vertical path
            int minZ = Math.min(z1, z2);
            // Sorting the ends lets callers give them in either order; (3, 9, 3, 6) covers z 6..9
            // just like (3, 6, 3, 9).
            int maxZ = Math.max(z1, z2);
            for (int z = minZ; z <= maxZ; z++) {
                bp.addBlock(anchor.offset(x1, 0, z), Blocks.COBBLESTONE.defaultBlockState(), 95, BuildBlockEntry.BlockCategory.SOLID);
                bp.addBlock(anchor.offset(x1 + 1, 0, z), Blocks.COBBLESTONE.defaultBlockState(), 95, BuildBlockEntry.BlockCategory.SOLID);
            }
        } else if (z1 == z2) {
            // Horizontal path
            int minX = Math.min(x1, x2);
            int maxX = Math.max(x1, x2);
            for (int x = minX; x <= maxX; x++) {
                bp.addBlock(anchor.offset(x, 0, z1), Blocks.COBBLESTONE.defaultBlockState(), 95, BuildBlockEntry.BlockCategory.SOLID);
                bp.addBlock(anchor.offset(x, 0, z1 + 1), Blocks.COBBLESTONE.defaultBlockState(), 95, BuildBlockEntry.BlockCategory.SOLID);
            }
        }
    }

    /**
     * Draws the plot border on layers 1 and 2, a cobblestone wall under an oak fence, with one
     * gate in the north side at z 0.
     */
    private static void buildOuterFence(BuildBlueprint bp, BlockPos anchor, int W, int D) {
        // Perimeter fence
        for (int x = 0; x < W; x++) {
            // The north and south rows take the full width, corners included.
            bp.addBlock(anchor.offset(x, 1, 0), Blocks.COBBLESTONE_WALL.defaultBlockState(), 105, BuildBlockEntry.BlockCategory.DETAIL);
            bp.addBlock(anchor.offset(x, 2, 0), Blocks.OAK_FENCE.defaultBlockState(), 110, BuildBlockEntry.BlockCategory.DETAIL);
            bp.addBlock(anchor.offset(x, 1, D - 1), Blocks.COBBLESTONE_WALL.defaultBlockState(), 105, BuildBlockEntry.BlockCategory.DETAIL);
            bp.addBlock(anchor.offset(x, 2, D - 1), Blocks.OAK_FENCE.defaultBlockState(), 110, BuildBlockEntry.BlockCategory.DETAIL);
        }
        // The west and east columns skip z 0 and D - 1, so the corners already added by the loop
        // above are not added again.
        for (int z = 1; z < D - 1; z++) {
            bp.addBlock(anchor.offset(0, 1, z), Blocks.COBBLESTONE_WALL.defaultBlockState(), 105, BuildBlockEntry.BlockCategory.DETAIL);
            bp.addBlock(anchor.offset(0, 2, z), Blocks.OAK_FENCE.defaultBlockState(), 110, BuildBlockEntry.BlockCategory.DETAIL);
            bp.addBlock(anchor.offset(W - 1, 1, z), Blocks.COBBLESTONE_WALL.defaultBlockState(), 105, BuildBlockEntry.BlockCategory.DETAIL);
            bp.addBlock(anchor.offset(W - 1, 2, z), Blocks.OAK_FENCE.defaultBlockState(), 110, BuildBlockEntry.BlockCategory.DETAIL);
        }
        // Gate
        bp.addBlock(anchor.offset(W / 2, 1, 0), Blocks.OAK_FENCE_GATE.defaultBlockState(), 110, BuildBlockEntry.BlockCategory.DETAIL);
        // The gate sits at x = W / 2 on layer 1, for example x 6 for W = 13. The fence cell above
        // it is set to air, after the first loop has already added a fence there.
        bp.addBlock(anchor.offset(W / 2, 2, 0), Blocks.AIR.defaultBlockState(), 110, BuildBlockEntry.BlockCategory.DETAIL);
    }

    /**
     * Fences a rectangle with inclusive corners (minX, minZ) and (maxX, maxZ) on layer 1 and
     * furnishes its inside. For the level 1 pen (2, 7, 10, 11), the gate is at x 6 on z 7, the hay
     * trough at (3, 10), the cauldron at (9, 10), the lantern post at (6, 11) and the composter at
     * (7, 8).
     */
    private static void buildPen(BuildBlueprint bp, BlockPos anchor, int minX, int minZ, int maxX, int maxZ) {
        // Fence perimeter
        for (int x = minX; x <= maxX; x++) {
            // The north and south sides take the whole x range, corners included; the loop below
            // starts at minZ + 1 and stops before maxZ so the corners are not added twice.
            bp.addBlock(anchor.offset(x, 1, minZ), Blocks.OAK_FENCE.defaultBlockState(), 110, BuildBlockEntry.BlockCategory.DETAIL);
            bp.addBlock(anchor.offset(x, 1, maxZ), Blocks.OAK_FENCE.defaultBlockState(), 110, BuildBlockEntry.BlockCategory.DETAIL);
        }
        for (int z = minZ + 1; z < maxZ; z++) {
            bp.addBlock(anchor.offset(minX, 1, z), Blocks.OAK_FENCE.defaultBlockState(), 110, BuildBlockEntry.BlockCategory.DETAIL);
            bp.addBlock(anchor.offset(maxX, 1, z), Blocks.OAK_FENCE.defaultBlockState(), 110, BuildBlockEntry.BlockCategory.DETAIL);
        }
        // Gate
        int gateX = (minX + maxX) / 2;
        // The gate goes at the midpoint rounded down, a cell the north side loop has already
        // fenced.
        bp.addBlock(anchor.offset(gateX, 1, minZ), Blocks.OAK_FENCE_GATE.defaultBlockState(), 110, BuildBlockEntry.BlockCategory.DETAIL);

        // Feed trough inside pen
        int troughX = minX + 1;
        int troughZ = maxZ - 1;
        // A log set into layer 0 with hay on top, one cell in from the south-west corner.
        bp.addBlock(anchor.offset(troughX, 0, troughZ), Blocks.STRIPPED_OAK_LOG.defaultBlockState(), 95, BuildBlockEntry.BlockCategory.SOLID);
        bp.addBlock(anchor.offset(troughX, 1, troughZ), Blocks.HAY_BLOCK.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.SOLID);

        // Water trough
        int waterX = maxX - 1;
        int waterZ = maxZ - 1;
        // Water sits in the south-east inner corner, on the same row as the trough; a pen only 3
        // wide (maxX - minX = 2) would put both on the same cell.
        bp.addBlock(anchor.offset(waterX, 1, waterZ), Blocks.WATER_CAULDRON.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);

        // Lantern for the pen
        int lightX = (minX + maxX) / 2;
        // The lantern post stands on the south fence line at the gate's x midpoint: a second fence
        // on layer 2 with the lantern on layer 3.
        int lightZ = maxZ;
        bp.addBlock(anchor.offset(lightX, 2, lightZ), Blocks.OAK_FENCE.defaultBlockState(), 50, BuildBlockEntry.BlockCategory.DETAIL);
        bp.addBlock(anchor.offset(lightX, 3, lightZ), Blocks.LANTERN.defaultBlockState(), 400, BuildBlockEntry.BlockCategory.TORCH);

        // Composter
        bp.addBlock(anchor.offset(gateX + 1, 1, minZ + 1), Blocks.COMPOSTER.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
    }

    /**
     * Builds a w by d barn whose north-west floor corner is (startX, startZ): a cobblestone floor,
     * hollow walls wallHeight high, doors, windows, a stepped thatch roof and furnishings. Larger
     * sizes unlock extra windows, a second chest and a second lantern; the callers here use sizes
     * 5 to 9.
     */
    private static void buildBarnWithRoof(BuildBlueprint bp, BlockPos anchor, int startX, int startZ, int w, int d, int wallHeight) {
        // Foundation
        for (int x = 0; x < w; x++) {
            for (int z = 0; z < d; z++) {
                // Cobblestone covers every footprint cell on layer 0, including the cells under
                // the walls.
                bp.addBlock(anchor.offset(startX + x, 0, startZ + z), Blocks.COBBLESTONE.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.SOLID);
            }
        }

        // Walls with corner pillars
        for (int y = 1; y <= wallHeight; y++) {
            // Corner pillars
            bp.addBlock(anchor.offset(startX, y, startZ), Blocks.STRIPPED_SPRUCE_LOG.defaultBlockState(), 85, BuildBlockEntry.BlockCategory.SOLID);
            // Every wall layer gets a log at all four corners; the plank loops below run from 1 to
            // w - 2 or d - 2, so they fill only the cells between the corners.
            bp.addBlock(anchor.offset(startX + w - 1, y, startZ), Blocks.STRIPPED_SPRUCE_LOG.defaultBlockState(), 85, BuildBlockEntry.BlockCategory.SOLID);
            bp.addBlock(anchor.offset(startX, y, startZ + d - 1), Blocks.STRIPPED_SPRUCE_LOG.defaultBlockState(), 85, BuildBlockEntry.BlockCategory.SOLID);
            bp.addBlock(anchor.offset(startX + w - 1, y, startZ + d - 1), Blocks.STRIPPED_SPRUCE_LOG.defaultBlockState(), 85, BuildBlockEntry.BlockCategory.SOLID);

            // Walls
            for (int x = 1; x < w - 1; x++) {
                bp.addBlock(anchor.offset(startX + x, y, startZ), Blocks.SPRUCE_PLANKS.defaultBlockState(), 90, BuildBlockEntry.BlockCategory.SOLID);
            }
            for (int x = 1; x < w - 1; x++) {
                bp.addBlock(anchor.offset(startX + x, y, startZ + d - 1), Blocks.SPRUCE_PLANKS.defaultBlockState(), 90, BuildBlockEntry.BlockCategory.SOLID);
            }
            for (int z = 1; z < d - 1; z++) {
                bp.addBlock(anchor.offset(startX, y, startZ + z), Blocks.SPRUCE_PLANKS.defaultBlockState(), 90, BuildBlockEntry.BlockCategory.SOLID);
            }
            for (int z = 1; z < d - 1; z++) {
                bp.addBlock(anchor.offset(startX + w - 1, y, startZ + z), Blocks.SPRUCE_PLANKS.defaultBlockState(), 90, BuildBlockEntry.BlockCategory.SOLID);
            }
        }

        // Front door
        int doorX = startX + w / 2;
        // The front door goes into the north wall (z = startZ) at the middle column, rounded down;
        // for startX 1 and w 5, doorX is 3. HALF and FACING are set on each half because the two
        // stacked cells are added separately.
        BlockState doorLowerFront = Blocks.SPRUCE_DOOR.defaultBlockState()
                .setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER)
                .setValue(DoorBlock.FACING, Direction.SOUTH);
        BlockState doorUpperFront = Blocks.SPRUCE_DOOR.defaultBlockState()
                .setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER)
                .setValue(DoorBlock.FACING, Direction.SOUTH);
        // The door halves go on layers 1 and 2, at cells the wall loops have already filled with
        // planks.
        bp.addBlock(anchor.offset(doorX, 1, startZ), doorLowerFront, 200, BuildBlockEntry.BlockCategory.DOOR);
        bp.addBlock(anchor.offset(doorX, 2, startZ), doorUpperFront, 200, BuildBlockEntry.BlockCategory.DOOR);
        // Back door
        if (d >= 4) {
            // The back door uses the same column on the south wall (startZ + d - 1) and faces
            // north; it is added only when d is at least 4.
            BlockState doorLowerBack = Blocks.SPRUCE_DOOR.defaultBlockState()
                    .setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER)
                    .setValue(DoorBlock.FACING, Direction.NORTH);
            BlockState doorUpperBack = Blocks.SPRUCE_DOOR.defaultBlockState()
                    .setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER)
                    .setValue(DoorBlock.FACING, Direction.NORTH);
            bp.addBlock(anchor.offset(doorX, 1, startZ + d - 1), doorLowerBack, 200, BuildBlockEntry.BlockCategory.DOOR);
            bp.addBlock(anchor.offset(doorX, 2, startZ + d - 1), doorUpperBack, 200, BuildBlockEntry.BlockCategory.DOOR);
        }

        // Windows
        BlockState glassNS = Blocks.GLASS_PANE.defaultBlockState()
                .setValue(PipeBlock.NORTH, true)
                .setValue(PipeBlock.SOUTH, true);
        // Side windows go on layer 2 of the west and east walls at every second z from 2, stopping
        // before the back wall: z 2 for d = 5, and z 2, 4 and 6 for d = 8. Each pane connects
        // north and south, along the wall.
        if (w >= 4) {
            for (int z = 2; z < d - 1; z += 2) {
                if (z < d - 1) {
                    bp.addBlock(anchor.offset(startX, 2, startZ + z), glassNS, 90, BuildBlockEntry.BlockCategory.DECORATION);
                    bp.addBlock(anchor.offset(startX + w - 1, 2, startZ + z), glassNS, 90, BuildBlockEntry.BlockCategory.DECORATION);
                }
            }
        }
        // Front windows beside the door
        if (w >= 5) {
            // Front panes connect east and west, along the north wall.
            BlockState glassEW = Blocks.GLASS_PANE.defaultBlockState()
                    .setValue(PipeBlock.EAST, true)
                    .setValue(PipeBlock.WEST, true);
            // A pane goes two cells to either side of the door only if that cell lies between the
            // corner pillars. At startX 1, w 5 (doorX 3) gets none, w 6 (doorX 4) gets only the
            // west pane at x 2, and w 7 (doorX 4) gets panes at both x 2 and 6.
            if (doorX - 2 >= startX + 1) {
                bp.addBlock(anchor.offset(doorX - 2, 2, startZ), glassEW, 90, BuildBlockEntry.BlockCategory.DECORATION);
            }
            if (doorX + 2 <= startX + w - 2) {
                bp.addBlock(anchor.offset(doorX + 2, 2, startZ), glassEW, 90, BuildBlockEntry.BlockCategory.DECORATION);
            }
        }

        // Roof
        int roofStartY = wallHeight + 1;
        // The roof starts on the layer above the walls, with one layer per inset step from the
        // outside in. min(w, d) / 2 gives 2 layers for a 5x5 barn, 3 for 6x6 or 7x7, and 4 for 8x8
        // or 9x9.
        int roofLayers = Math.min(w, d) / 2;

        // Each setValue call below derives a separate state from this one, carrying its own
        // FACING.
        BlockState roofBlock = ModBlocks.ROOF_THATCH.get().defaultBlockState();
        for (int layer = 0; layer < roofLayers; layer++) {
            int y = roofStartY + layer;
            // Each layer pulls the ring in by one cell on every side, which gives the stepped
            // pyramid.
            int inset = layer;

            if (inset * 2 >= w - 1 || inset * 2 >= d - 1) break;

            // Roof edges, each side facing inward
            for (int x = inset; x < w - inset; x++) {
                // The north and south rows span the full width of the layer, corners included; the
                // west and east columns below skip those two rows.
                bp.addBlock(anchor.offset(startX + x, y, startZ + inset), roofBlock.setValue(RoofBlock.FACING, Direction.SOUTH), 80, BuildBlockEntry.BlockCategory.ROOF);
                bp.addBlock(anchor.offset(startX + x, y, startZ + d - 1 - inset), roofBlock.setValue(RoofBlock.FACING, Direction.NORTH), 80, BuildBlockEntry.BlockCategory.ROOF);
            }

            for (int z = inset + 1; z < d - 1 - inset; z++) {
                bp.addBlock(anchor.offset(startX + inset, y, startZ + z), roofBlock.setValue(RoofBlock.FACING, Direction.EAST), 80, BuildBlockEntry.BlockCategory.ROOF);
                bp.addBlock(anchor.offset(startX + w - 1 - inset, y, startZ + z), roofBlock.setValue(RoofBlock.FACING, Direction.WEST), 80, BuildBlockEntry.BlockCategory.ROOF);
            }

            // Fill roof interior
            for (int x = inset + 1; x < w - 1 - inset; x++) {
                for (int z = inset + 1; z < d - 1 - inset; z++) {
                    // Planks fill the inside of each ring, so the lowest roof layer closes the
                    // ceiling over the whole barn. For level 1 (5x5, walls up to y 3), y 4 is a
                    // 5x5 thatch ring over 3x3 planks, and y 5 is a 3x3 ring around one plank.
                    bp.addBlock(anchor.offset(startX + x, y, startZ + z), Blocks.SPRUCE_PLANKS.defaultBlockState(), 75, BuildBlockEntry.BlockCategory.ROOF);
                }
            }
        }

        // Ridge cap
        int topY = roofStartY + roofLayers;
        // The cap sits one layer above the last roof layer, inset by roofLayers, and is placed
        // only when that inset leaves cells, which happens for odd sizes. A 5x5 barn gets a single
        // slab at y 6; 6x6 and 8x8 get none, because finalInset * 2 equals w.
        int finalInset = roofLayers;
        if (finalInset * 2 < w && finalInset * 2 < d) {
            for (int x = finalInset; x < w - finalInset; x++) {
                for (int z = finalInset; z < d - finalInset; z++) {
                    bp.addBlock(anchor.offset(startX + x, topY, startZ + z), Blocks.SPRUCE_SLAB.defaultBlockState(), 70, BuildBlockEntry.BlockCategory.ROOF);
                }
            }
        }

        // Interior furnishings
        // Chests
        bp.addBlock(anchor.offset(startX + 1, 1, startZ + 1), Blocks.CHEST.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        // The first chest, added above for every size, is in the north-west inner corner; a second
        // one goes just south of it when w is at least 5.
        if (w >= 5) {
            bp.addBlock(anchor.offset(startX + 1, 1, startZ + 2), Blocks.CHEST.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        }
        // Barrel
        if (w >= 4) {
            // The barrel goes in the north-east inner corner, and the crafting table below goes in
            // the south-east one.
            bp.addBlock(anchor.offset(startX + w - 2, 1, startZ + 1), Blocks.BARREL.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        }
        // Crafting table
        if (d >= 4) {
            bp.addBlock(anchor.offset(startX + w - 2, 1, startZ + d - 2), Blocks.CRAFTING_TABLE.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        }

        // Interior lighting
        bp.addBlock(anchor.offset(startX + w / 2, wallHeight, startZ + d / 2), Blocks.LANTERN.defaultBlockState(), 400, BuildBlockEntry.BlockCategory.TORCH);
        // A centre lantern is always placed on the top wall layer (y = wallHeight). Barns of at
        // least 6x6 also get one at z startZ + 1, one column west of the door.
        if (w >= 6 && d >= 6) {
            bp.addBlock(anchor.offset(startX + w / 2 - 1, wallHeight, startZ + 1), Blocks.LANTERN.defaultBlockState(), 400, BuildBlockEntry.BlockCategory.TORCH);
        }
    }

    /**
     * Builds a round silo centred on (startX, startZ) from every cell with x*x + z*z <=
     * radius*radius: a full stone-brick floor on layer 0, a brick ring on layers 1 to height - 1,
     * a slab roof at y = height, and two hay blocks inside.
     */
    private static void buildSilo(BuildBlueprint bp, BlockPos anchor, int startX, int startZ, int radius, int height) {
        // Cylindrical silo
        for (int y = 0; y < height; y++) {
            for (int x = -radius; x <= radius; x++) {
                for (int z = -radius; z <= radius; z++) {
                    // For radius 3 the disc holds 29 cells: 7 in the centre column, 5 in each
                    // column at x ±1 and ±2, and 1 each at x ±3.
                    if (x * x + z * z <= radius * radius) {
                        // Full floor on the ground layer, ring wall above
                        if (y == 0) {
                            bp.addBlock(anchor.offset(startX + x, y, startZ + z), Blocks.STONE_BRICKS.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.SOLID);
                        } else if (x * x + z * z >= (radius - 1) * (radius - 1)) {
                            // For radius 3, cells whose squared distance is 4 to 9 form the ring,
                            // 20 per layer; the 9 cells below 4 stay hollow, which leaves room for
                            // the hay at the centre.
                            bp.addBlock(anchor.offset(startX + x, y, startZ + z), Blocks.BRICKS.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.SOLID);
                        }
                    }
                }
            }
        }
        // Flat slab roof
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                if (x * x + z * z <= radius * radius) {
                    // The roof uses the same disc test, so it covers both the ring and the hollow:
                    // 29 slabs for radius 3.
                    bp.addBlock(anchor.offset(startX + x, height, startZ + z), Blocks.BRICK_SLAB.defaultBlockState(), 80, BuildBlockEntry.BlockCategory.ROOF);
                }
            }
        }
        // Hay stack in the center
        bp.addBlock(anchor.offset(startX, 1, startZ), Blocks.HAY_BLOCK.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.SOLID);
        // Both hay blocks sit in the hollow centre, on layers 1 and 2.
        bp.addBlock(anchor.offset(startX, 2, startZ), Blocks.HAY_BLOCK.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.SOLID);
    }

    /**
     * Puts lanterns on fence posts around the plot border. The number of lanterns depends on W
     * alone, with D used only for positions; every level passes W = D.
     */
    private static void addLighting(BuildBlueprint bp, BlockPos anchor, int W, int D) {
        // Corner lanterns
        int[][] corners = {{0, 0}, {W - 1, 0}, {0, D - 1}, {W - 1, D - 1}};
        for (int[] c : corners) {
            // Each corner gets fence on layers 1 and 2 and a lantern on layer 3, at the same cells
            // where buildOuterFence placed its wall and fence.
            bp.addBlock(anchor.offset(c[0], 1, c[1]), Blocks.OAK_FENCE.defaultBlockState(), 50, BuildBlockEntry.BlockCategory.DETAIL);
            bp.addBlock(anchor.offset(c[0], 2, c[1]), Blocks.OAK_FENCE.defaultBlockState(), 50, BuildBlockEntry.BlockCategory.DETAIL);
            bp.addBlock(anchor.offset(c[0], 3, c[1]), Blocks.LANTERN.defaultBlockState(), 400, BuildBlockEntry.BlockCategory.TORCH);
        }

        // Mid-side lanterns for larger farms
        if (W > 15) {
            // For W > 15 (levels 2 to 5), each side also gets a lantern on layer 3 above a layer-2
            // fence, at x = W / 2 on the north and south sides and z = D / 2 on the west and east;
            // for W 17 that is 8.
            bp.addBlock(anchor.offset(W / 2, 2, 0), Blocks.OAK_FENCE.defaultBlockState(), 50, BuildBlockEntry.BlockCategory.DETAIL);
            bp.addBlock(anchor.offset(W / 2, 3, 0), Blocks.LANTERN.defaultBlockState(), 400, BuildBlockEntry.BlockCategory.TORCH);
            bp.addBlock(anchor.offset(W / 2, 2, D - 1), Blocks.OAK_FENCE.defaultBlockState(), 50, BuildBlockEntry.BlockCategory.DETAIL);
            bp.addBlock(anchor.offset(W / 2, 3, D - 1), Blocks.LANTERN.defaultBlockState(), 400, BuildBlockEntry.BlockCategory.TORCH);
            bp.addBlock(anchor.offset(0, 2, D / 2), Blocks.OAK_FENCE.defaultBlockState(), 50, BuildBlockEntry.BlockCategory.DETAIL);
            bp.addBlock(anchor.offset(0, 3, D / 2), Blocks.LANTERN.defaultBlockState(), 400, BuildBlockEntry.BlockCategory.TORCH);
            bp.addBlock(anchor.offset(W - 1, 2, D / 2), Blocks.OAK_FENCE.defaultBlockState(), 50, BuildBlockEntry.BlockCategory.DETAIL);
            bp.addBlock(anchor.offset(W - 1, 3, D / 2), Blocks.LANTERN.defaultBlockState(), 400, BuildBlockEntry.BlockCategory.TORCH);
        }

        // Quarter-point lanterns for largest farms
        if (W > 25) {
            // Only W 29 (level 5) passes W > 25. With integer division, W / 4 is 7 and 3 * W / 4
            // is 21, so these lanterns go at x 7 and 21, on the north and south sides only.
            bp.addBlock(anchor.offset(W / 4, 2, 0), Blocks.OAK_FENCE.defaultBlockState(), 50, BuildBlockEntry.BlockCategory.DETAIL);
            bp.addBlock(anchor.offset(W / 4, 3, 0), Blocks.LANTERN.defaultBlockState(), 400, BuildBlockEntry.BlockCategory.TORCH);
            bp.addBlock(anchor.offset(3 * W / 4, 2, 0), Blocks.OAK_FENCE.defaultBlockState(), 50, BuildBlockEntry.BlockCategory.DETAIL);
            bp.addBlock(anchor.offset(3 * W / 4, 3, 0), Blocks.LANTERN.defaultBlockState(), 400, BuildBlockEntry.BlockCategory.TORCH);
            bp.addBlock(anchor.offset(W / 4, 2, D - 1), Blocks.OAK_FENCE.defaultBlockState(), 50, BuildBlockEntry.BlockCategory.DETAIL);
            bp.addBlock(anchor.offset(W / 4, 3, D - 1), Blocks.LANTERN.defaultBlockState(), 400, BuildBlockEntry.BlockCategory.TORCH);
            bp.addBlock(anchor.offset(3 * W / 4, 2, D - 1), Blocks.OAK_FENCE.defaultBlockState(), 50, BuildBlockEntry.BlockCategory.DETAIL);
            bp.addBlock(anchor.offset(3 * W / 4, 3, D - 1), Blocks.LANTERN.defaultBlockState(), 400, BuildBlockEntry.BlockCategory.TORCH);
        }
    }

    /**
     * A short lamp, one fence on layer 1 with a lantern on layer 2, one layer lower than the
     * lanterns from addLighting and buildPen.
     */
    private static void addLampPost(BuildBlueprint bp, BlockPos anchor, int x, int z) {
        bp.addBlock(anchor.offset(x, 1, z), Blocks.OAK_FENCE.defaultBlockState(), 50, BuildBlockEntry.BlockCategory.DETAIL);
        bp.addBlock(anchor.offset(x, 2, z), Blocks.LANTERN.defaultBlockState(), 400, BuildBlockEntry.BlockCategory.TORCH);
    }

    // ========================================================================
    // RESOURCE CALCULATION
    // ========================================================================

    public static Map<String, Integer> getRequiredResources() {
        // Returns fixed display names and counts. It takes no level and computes nothing from the
        // layouts above, so editing a layout does not change it. Each call builds a new HashMap,
        // which the caller can modify.
        Map<String, Integer> resources = new HashMap<>();

        // Foundation
        resources.put("Grass Block", 13 * 13);
        // Counts are written as products or literals; grass, for example, is 13 * 13 = 169, the
        // size of the level 1 foundation.
        resources.put("Cobblestone", 4 * 10);

        // Fences
        resources.put("Cobblestone Wall", 4 * 12);
        resources.put("Oak Fence", 4 * 14);
        resources.put("Oak Fence Gate", 3);

        // Barn
        resources.put("Stripped Spruce Log", 4 * 3);
        resources.put("Stripped Oak Log", 2);
        resources.put("Spruce Planks", 60);
        resources.put("Spruce Slab", 16);
        resources.put("Glass Pane", 4);
        resources.put("Spruce Door", 2);

        // Pen items
        resources.put("Composter", 1);
        resources.put("Cauldron", 1);

        // Feed
        resources.put("Hay Block", 4);

        // Storage
        resources.put("Chest", 2);
        resources.put("Barrel", 1);
        resources.put("Crafting Table", 1);

        // Lighting
        resources.put("Lantern", 8);

        return resources;
    }

    // ========================================================================
    // METADATA
    // ========================================================================

    /**
     * Get the structure's approximate size for placement planning.
     */
    public static int[] getStructureDimensions(int level) {
        // Returns {width, height, depth}, the same numbers, in the same order, as the size text in
        // each level's BuildBlueprint description.
        level = Math.max(1, Math.min(5, level));
        return switch (level) {
            case 1 -> new int[]{13, 5, 13};
            case 2 -> new int[]{17, 5, 17};
            case 3 -> new int[]{21, 6, 21};
            case 4 -> new int[]{25, 6, 25};
            case 5 -> new int[]{29, 7, 29};
            default -> new int[]{13, 5, 13};
        };
    }

    /**
     * Get the RancherBlock position offset within the structure.
     */
    public static int[] getMarkerOffset(int level) {
        // Returns the marker's {x, y, z} offset from the anchor: the plot centre W / 2, D / 2 on
        // layer 1. Each entry repeats the RANCHER placement in the matching level builder.
        level = Math.max(1, Math.min(5, level));
        return switch (level) {
            case 1 -> new int[]{6, 1, 6};
            case 2 -> new int[]{8, 1, 8};
            case 3 -> new int[]{10, 1, 10};
            case 4 -> new int[]{12, 1, 12};
            case 5 -> new int[]{14, 1, 14};
            default -> new int[]{6, 1, 6};
        };
    }

    /**
     * Get pen areas based on farm level.
     *
     * @param anchor Anchor position
     * @param level Farm level
     * @return List of pen areas
     */
    public static List<AnimalPenArea> getPenAreas(BlockPos anchor, int level) {
        // Builds pen interiors from the same rectangles, in the same order, that the level
        // builders pass to buildPen; the two must be edited together.
        List<AnimalPenArea> pens = new ArrayList<>();
        level = Math.max(1, Math.min(5, level));

        // This switch statement has no default, but the clamp above ensures one case runs, so the
        // list is never empty.
        switch (level) {
            case 1 -> {
                // Single pen: (2, 7) to (10, 11)
                pens.add(createPenArea(anchor, 2, 7, 10, 11, 1, "Main Pen"));
            }
            case 2 -> {
                // Two pens: West (2, 9) to (7, 15), East (9, 9) to (14, 15)
                pens.add(createPenArea(anchor, 2, 9, 7, 15, 2, "West Pen"));
                pens.add(createPenArea(anchor, 9, 9, 14, 15, 2, "East Pen"));
            }
            case 3 -> {
                // Three pens: East (15, 11) to (19, 17), NE (11, 2) to (18, 8), South (6, 13) to (14, 19)
                pens.add(createPenArea(anchor, 15, 11, 19, 17, 3, "East Pen"));
                pens.add(createPenArea(anchor, 11, 2, 18, 8, 3, "Northeast Pen"));
                pens.add(createPenArea(anchor, 6, 13, 14, 19, 3, "South Pen"));
            }
            case 4 -> {
                // Four pens at corners
                pens.add(createPenArea(anchor, 2, 2, 10, 8, 4, "Northwest Pen"));
                pens.add(createPenArea(anchor, 14, 2, 22, 8, 4, "Northeast Pen"));
                pens.add(createPenArea(anchor, 2, 15, 10, 22, 4, "Southwest Pen"));
                pens.add(createPenArea(anchor, 14, 15, 22, 22, 4, "Southeast Pen"));
            }
            case 5 -> {
                // Six pens in a grid layout
                pens.add(createPenArea(anchor, 2, 2, 8, 8, 5, "Pen 1 (NW)"));
                pens.add(createPenArea(anchor, 11, 2, 17, 8, 5, "Pen 2 (N)"));
                pens.add(createPenArea(anchor, 20, 2, 26, 8, 5, "Pen 3 (NE)"));
                pens.add(createPenArea(anchor, 2, 11, 8, 17, 5, "Pen 4 (W)"));
                pens.add(createPenArea(anchor, 20, 11, 26, 17, 5, "Pen 5 (E)"));
                pens.add(createPenArea(anchor, 11, 20, 17, 26, 5, "Pen 6 (S)"));
            }
        }

        // Returns a new list on each call; its size equals getPenCount for the same level.
        return pens;
    }

    /**
     * Create a single pen area.
     */
    private static AnimalPenArea createPenArea(BlockPos anchor, int minX, int minZ, int maxX, int maxZ, int level, String name) {
        // Offset by +1 to get interior of pen (avoid fence)
        BlockPos min = anchor.offset(minX + 1, 1, minZ + 1);
        // The interior excludes the fence ring on every side and spans layers 1 to 3; for the
        // level 1 pen (2, 7, 10, 11) that is (3, 1, 8) to (9, 3, 10) from the anchor.
        BlockPos max = anchor.offset(maxX - 1, 3, maxZ - 1);
        return new AnimalPenArea(min, max, level, name);
    }
    /**
     * Get the number of pens for a farm level.
     */
    public static int getPenCount(int level) {
        // Counts follow the pen lists: levels 1 to 4 have as many pens as their number, and level
        // 5 has six.
        level = Math.max(1, Math.min(5, level));
        return switch (level) {
            case 1 -> 1;
            case 2 -> 2;
            case 3 -> 3;
            case 4 -> 4;
            case 5 -> 6;
            default -> 1;
        };
    }

    /**
     * Get suggested animal types based on farm level.
     */
    public static String[] getSuggestedAnimalTypes(int level) {
        // Unlike the other level methods, this one does not clamp, so 0 or 6 reach the default and
        // return an empty array. Within 1..5, each level extends the previous list, and the number
        // of types equals getPenCount.
        return switch (level) {
            case 1 -> new String[]{"minecraft:cow"};
            case 2 -> new String[]{"minecraft:cow", "minecraft:sheep"};
            case 3 -> new String[]{"minecraft:cow", "minecraft:sheep", "minecraft:pig"};
            case 4 -> new String[]{"minecraft:cow", "minecraft:sheep", "minecraft:pig", "minecraft:chicken"};
            case 5 -> new String[]{"minecraft:cow", "minecraft:sheep", "minecraft:pig", "minecraft:chicken", "minecraft:rabbit", "minecraft:goat"};
            default -> new String[]{};
        };
    }
}
