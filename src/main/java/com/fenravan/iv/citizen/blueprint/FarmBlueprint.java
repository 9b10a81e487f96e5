/*
 * Assembles a BuildBlueprint describing a farm compound in one of five sizes, as block states at
 * offsets from an anchor position. createFarm clamps the requested level to 1–5 and dispatches to
 * a per-level builder. Each builder lays a grass square at y=0, then calls shared helpers for the
 * perimeter fence, the farmland fields and the barn, adding a silo from level 3 and a windmill at
 * level 5, before placing workstations, lanterns and the marker block. Every helper appends
 * through bp.addBlock and tags each entry with a category constant, and later steps often pass
 * positions already given grass, fence or wall entries. getStructureDimensions and getMarkerOffset
 * return tables that must match what the builders actually place.
 */
package com.fenravan.iv.citizen.blueprint;

import com.fenravan.iv.registry.ModBlocks;
import com.fenravan.iv.world.level.block.RoofBlock;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.PipeBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Farm Blueprint Generator - Agricultural Buildings
 * 
 * Creates a farm complex:
 * - Barn with pointed thatch roof and interior storage
 * - Farmland fields with water holes
 * - Composters, crafting table, cauldron and barrels
 * - Silo (level 3+) and windmill (level 5)
 * 
 * Levels:
 * Level 1: Basic farm (13x13)
 * Level 2: Medium farm (17x17)
 * Level 3: Large farm with silo (21x21)
 * Level 4: Huge farm with silo (25x25)
 * Level 5: Ultimate farm with silo and windmill (29x29)
 * 
 * Marker block: Farm block inside the barn
 */
public class FarmBlueprint {

    private static final Logger LOGGER = LoggerFactory.getLogger(FarmBlueprint.class);

    /**
     * Local aliases so each addBlock call can name its BuildBlockEntry category briefly; every
     * block placed in this class carries one of these seven.
     */
    private static final BuildBlockEntry.BlockCategory CATEGORY_SOLID = BuildBlockEntry.BlockCategory.SOLID;
    private static final BuildBlockEntry.BlockCategory CATEGORY_MECHANICAL = BuildBlockEntry.BlockCategory.MECHANICAL;
    private static final BuildBlockEntry.BlockCategory CATEGORY_DETAIL = BuildBlockEntry.BlockCategory.DETAIL;
    private static final BuildBlockEntry.BlockCategory CATEGORY_TORCH = BuildBlockEntry.BlockCategory.TORCH;
    private static final BuildBlockEntry.BlockCategory CATEGORY_FLUID = BuildBlockEntry.BlockCategory.FLUID;
    private static final BuildBlockEntry.BlockCategory CATEGORY_DECORATION = BuildBlockEntry.BlockCategory.DECORATION;
    private static final BuildBlockEntry.BlockCategory CATEGORY_ROOF = BuildBlockEntry.BlockCategory.ROOF;

    /**
     * Create farm blueprint at anchor position
     */
    public static BuildBlueprint createFarm(BlockPos anchor) {
        // Callers that give no level get the 13x13 layout of createFarmLevel1.
        return createFarm(anchor, 1); // Default to level 1
    }

    /**
     * Create farm blueprint at anchor position with specific level
     */
    public static BuildBlueprint createFarm(BlockPos anchor, int level) {
        // Clamp level to valid range
        level = Math.max(1, Math.min(5, level));

        LOGGER.info("Creating Farm Level {} at {}", level, anchor);

        // After the clamp above, only 1 to 5 reach this switch; for example, a request for level 0
        // builds level 1 and level 9 builds level 5.
        return switch (level) {
            case 1 -> createFarmLevel1(anchor);
            case 2 -> createFarmLevel2(anchor);
            case 3 -> createFarmLevel3(anchor);
            case 4 -> createFarmLevel4(anchor);
            case 5 -> createFarmLevel5(anchor);
            default -> createFarmLevel1(anchor);
        };
    }

    /**
     * Level 1: Basic Farm (13x6x13 - field + small barn)
     */
    private static BuildBlueprint createFarmLevel1(BlockPos anchor) {
        // Every builder follows the same order: grass ground, optional corner blocks, fence,
        // fields, barn, optional silo and windmill, workstations, lanterns, then marker. The
        // marker at (3,1,3) is the barn centre, startX + w/2 and startZ + d/2 with startX = startZ
        // = 1 and w = d = 5, and it must stay equal to getMarkerOffset(1).
        BuildBlueprint bp = new BuildBlueprint("Farm Level 1", anchor, "13x6x13 - Basic Farm");
        int W = 13, D = 13;

        // GROUND: 13x13 grass base
        for (int x = 0; x < W; x++) {
            for (int z = 0; z < D; z++) {
                // Grass covers the whole square at y=0; the field and the barn floor later add
                // entries at some of these same positions.
                bp.addBlock(anchor.offset(x, 0, z), Blocks.GRASS_BLOCK.defaultBlockState(), 10, CATEGORY_SOLID);
            }
        }

        // FENCE: Perimeter fence
        buildFence(bp, anchor, W, D, 1);

        // FIELD: farmland area (x:1-6, z:7-11)
        buildFarmland(bp, anchor, 1, 7, 6, 11);

        // BARN: 5x5 barn on left side (x:1-5, z:1-5)
        buildBarnWithPointedRoof(bp, anchor, 1, 1, 5, 5, 4, Blocks.SPRUCE_PLANKS.defaultBlockState());

        // WORKSTATIONS: Composters, crafting table and cauldron beside the barn
        bp.addBlock(anchor.offset(8, 1, 1), Blocks.COMPOSTER.defaultBlockState(), 150, CATEGORY_MECHANICAL);
        bp.addBlock(anchor.offset(9, 1, 1), Blocks.COMPOSTER.defaultBlockState(), 150, CATEGORY_MECHANICAL);
        bp.addBlock(anchor.offset(10, 1, 1), Blocks.CRAFTING_TABLE.defaultBlockState(), 150, CATEGORY_MECHANICAL);
        bp.addBlock(anchor.offset(11, 1, 1), Blocks.WATER_CAULDRON.defaultBlockState(), 150, CATEGORY_MECHANICAL);

        // TORCHES on perimeter corners
        bp.addBlock(anchor.offset(0, 2, 0), Blocks.OAK_FENCE.defaultBlockState(), 50, CATEGORY_DETAIL);
        // Each corner gets a fence post at y=2 stacked on the perimeter fence at y=1, with a
        // lantern on top at y=3.
        bp.addBlock(anchor.offset(0, 3, 0), Blocks.LANTERN.defaultBlockState(), 400, CATEGORY_TORCH);

        bp.addBlock(anchor.offset(W - 1, 2, 0), Blocks.OAK_FENCE.defaultBlockState(), 50, CATEGORY_DETAIL);
        bp.addBlock(anchor.offset(W - 1, 3, 0), Blocks.LANTERN.defaultBlockState(), 400, CATEGORY_TORCH);

        bp.addBlock(anchor.offset(0, 2, D - 1), Blocks.OAK_FENCE.defaultBlockState(), 50, CATEGORY_DETAIL);
        bp.addBlock(anchor.offset(0, 3, D - 1), Blocks.LANTERN.defaultBlockState(), 400, CATEGORY_TORCH);

        bp.addBlock(anchor.offset(W - 1, 2, D - 1), Blocks.OAK_FENCE.defaultBlockState(), 50, CATEGORY_DETAIL);
        bp.addBlock(anchor.offset(W - 1, 3, D - 1), Blocks.LANTERN.defaultBlockState(), 400, CATEGORY_TORCH);

        // MARKER: Farm block inside the barn
        bp.addBlock(anchor.offset(3, 1, 3), ModBlocks.FARM.get().defaultBlockState(), 500, CATEGORY_MECHANICAL);

        LOGGER.info("Farm Level 1 created with {} blocks", bp.getTotalBlocks());
        return bp;
    }

    /**
     * Level 2: Medium Farm (17x7x17 - field + medium barn)
     */
    private static BuildBlueprint createFarmLevel2(BlockPos anchor) {
        // Same plan as level 1 scaled to 17x17: a 7x7 barn with wall height 5, a field over x 1–8
        // and z 9–15, and a barrel added to the workstation row. The marker at (4,1,4) is again
        // the barn centre (1 + 7/2) and matches getMarkerOffset(2).
        BuildBlueprint bp = new BuildBlueprint("Farm Level 2", anchor, "17x7x17 - Medium Farm");
        int W = 17, D = 17;

        // GROUND: 17x17 grass base
        for (int x = 0; x < W; x++) {
            for (int z = 0; z < D; z++) {
                bp.addBlock(anchor.offset(x, 0, z), Blocks.GRASS_BLOCK.defaultBlockState(), 10, CATEGORY_SOLID);
            }
        }

        // FOUNDATION: Iron corners
        bp.addBlock(anchor.offset(0, 0, 0), Blocks.IRON_BLOCK.defaultBlockState(), 100, CATEGORY_SOLID);
        // Corner blocks go at y=0 on the four corners, positions the grass loop above already
        // filled.
        bp.addBlock(anchor.offset(W - 1, 0, 0), Blocks.IRON_BLOCK.defaultBlockState(), 100, CATEGORY_SOLID);
        bp.addBlock(anchor.offset(0, 0, D - 1), Blocks.IRON_BLOCK.defaultBlockState(), 100, CATEGORY_SOLID);
        bp.addBlock(anchor.offset(W - 1, 0, D - 1), Blocks.IRON_BLOCK.defaultBlockState(), 100, CATEGORY_SOLID);

        // FENCE: Perimeter fence
        buildFence(bp, anchor, W, D, 1);

        // FIELD: farmland area (x:1-8, z:9-15)
        buildFarmland(bp, anchor, 1, 9, 8, 15);

        // BARN: 7x7 barn on left side (x:1-7, z:1-7)
        buildBarnWithPointedRoof(bp, anchor, 1, 1, 7, 7, 5, Blocks.SPRUCE_PLANKS.defaultBlockState());

        // WORKSTATIONS: Composters, crafting table, cauldron and barrel beside the barn
        bp.addBlock(anchor.offset(10, 1, 1), Blocks.COMPOSTER.defaultBlockState(), 150, CATEGORY_MECHANICAL);
        bp.addBlock(anchor.offset(11, 1, 1), Blocks.COMPOSTER.defaultBlockState(), 150, CATEGORY_MECHANICAL);
        bp.addBlock(anchor.offset(12, 1, 1), Blocks.CRAFTING_TABLE.defaultBlockState(), 150, CATEGORY_MECHANICAL);
        bp.addBlock(anchor.offset(13, 1, 1), Blocks.WATER_CAULDRON.defaultBlockState(), 150, CATEGORY_MECHANICAL);
        bp.addBlock(anchor.offset(14, 1, 1), Blocks.BARREL.defaultBlockState(), 150, CATEGORY_MECHANICAL);

        // TORCHES on all corners
        bp.addBlock(anchor.offset(0, 2, 0), Blocks.OAK_FENCE.defaultBlockState(), 50, CATEGORY_DETAIL);
        bp.addBlock(anchor.offset(0, 3, 0), Blocks.LANTERN.defaultBlockState(), 400, CATEGORY_TORCH);

        bp.addBlock(anchor.offset(W - 1, 2, 0), Blocks.OAK_FENCE.defaultBlockState(), 50, CATEGORY_DETAIL);
        bp.addBlock(anchor.offset(W - 1, 3, 0), Blocks.LANTERN.defaultBlockState(), 400, CATEGORY_TORCH);

        bp.addBlock(anchor.offset(0, 2, D - 1), Blocks.OAK_FENCE.defaultBlockState(), 50, CATEGORY_DETAIL);
        bp.addBlock(anchor.offset(0, 3, D - 1), Blocks.LANTERN.defaultBlockState(), 400, CATEGORY_TORCH);

        bp.addBlock(anchor.offset(W - 1, 2, D - 1), Blocks.OAK_FENCE.defaultBlockState(), 50, CATEGORY_DETAIL);
        bp.addBlock(anchor.offset(W - 1, 3, D - 1), Blocks.LANTERN.defaultBlockState(), 400, CATEGORY_TORCH);

        // Additional torches
        bp.addBlock(anchor.offset(W / 2, 2, D - 1), Blocks.OAK_FENCE.defaultBlockState(), 50, CATEGORY_DETAIL);
        // This extra lamp is at x = 17/2 = 8 on the far side z=16 only; the near side's midpoint
        // x=8 holds the fence gate placed by buildFence.
        bp.addBlock(anchor.offset(W / 2, 3, D - 1), Blocks.LANTERN.defaultBlockState(), 400, CATEGORY_TORCH);

        // MARKER: Farm block inside the barn
        bp.addBlock(anchor.offset(4, 1, 4), ModBlocks.FARM.get().defaultBlockState(), 500, CATEGORY_MECHANICAL);

        LOGGER.info("Farm Level 2 created with {} blocks", bp.getTotalBlocks());
        return bp;
    }

    /**
     * Level 3: Large Farm (21x8x21 - field + barn + silo)
     */
    private static BuildBlueprint createFarmLevel3(BlockPos anchor) {
        // Level 3 adds a silo and switches to addFarmLighting. The silo call centres a radius-3
        // disc at x = W-4 = 17, z = 4, so it spans x 14–20 and z 1–7, with walls up to y=5 and its
        // slab roof at y=6.
        BuildBlueprint bp = new BuildBlueprint("Farm Level 3", anchor, "21x8x21 - Large Farm with Silo");
        int W = 21, D = 21;

        // GROUND: 21x21 grass base
        for (int x = 0; x < W; x++) {
            for (int z = 0; z < D; z++) {
                bp.addBlock(anchor.offset(x, 0, z), Blocks.GRASS_BLOCK.defaultBlockState(), 10, CATEGORY_SOLID);
            }
        }

        // FOUNDATION: Gold corners
        bp.addBlock(anchor.offset(0, 0, 0), Blocks.GOLD_BLOCK.defaultBlockState(), 100, CATEGORY_SOLID);
        bp.addBlock(anchor.offset(W - 1, 0, 0), Blocks.GOLD_BLOCK.defaultBlockState(), 100, CATEGORY_SOLID);
        bp.addBlock(anchor.offset(0, 0, D - 1), Blocks.GOLD_BLOCK.defaultBlockState(), 100, CATEGORY_SOLID);
        bp.addBlock(anchor.offset(W - 1, 0, D - 1), Blocks.GOLD_BLOCK.defaultBlockState(), 100, CATEGORY_SOLID);

        // FENCE: Perimeter fence
        buildFence(bp, anchor, W, D, 1);

        // FIELD: farmland area (x:1-10, z:11-19)
        buildFarmland(bp, anchor, 1, 11, 10, 19);

        // BARN: 9x9 barn on left side (x:1-9, z:1-9)
        buildBarnWithPointedRoof(bp, anchor, 1, 1, 9, 9, 6, Blocks.SPRUCE_PLANKS.defaultBlockState());

        // SILO: radius 3 grain storage
        buildSilo(bp, anchor, W - 4, 4, 3, 6);

        // WORKSTATIONS: Composters, crafting table and cauldron beside the barn
        bp.addBlock(anchor.offset(12, 1, 1), Blocks.COMPOSTER.defaultBlockState(), 150, CATEGORY_MECHANICAL);
        // The workstation row starts at x=12, past the 9-wide barn that ends at x=9; the cauldron
        // moves to a second row at z=2.
        bp.addBlock(anchor.offset(13, 1, 1), Blocks.COMPOSTER.defaultBlockState(), 150, CATEGORY_MECHANICAL);
        bp.addBlock(anchor.offset(14, 1, 1), Blocks.CRAFTING_TABLE.defaultBlockState(), 150, CATEGORY_MECHANICAL);
        bp.addBlock(anchor.offset(12, 1, 2), Blocks.WATER_CAULDRON.defaultBlockState(), 150, CATEGORY_MECHANICAL);

        // TORCHES on perimeter
        addFarmLighting(bp, anchor, W, D);

        // MARKER: Farm block inside the barn
        bp.addBlock(anchor.offset(5, 1, 5), ModBlocks.FARM.get().defaultBlockState(), 500, CATEGORY_MECHANICAL);

        LOGGER.info("Farm Level 3 created with {} blocks", bp.getTotalBlocks());
        return bp;
    }

    /**
     * Level 4: Huge Farm (25x9x25 - large field + large barn + silo)
     */
    private static BuildBlueprint createFarmLevel4(BlockPos anchor) {
        // Level 4 splits the field into two adjacent plots, x 1–12 and x 13–23, both over z 13–23,
        // so each gets its own water hole from buildFarmland's 9-cell pattern. The radius-4 silo
        // is centred at (W-5, 5) = (20, 5), spans x 16–24 and z 1–9, and has its roof at y=7.
        BuildBlueprint bp = new BuildBlueprint("Farm Level 4", anchor, "25x9x25 - Huge Farm");
        int W = 25, D = 25;

        // GROUND: 25x25 grass base
        for (int x = 0; x < W; x++) {
            for (int z = 0; z < D; z++) {
                bp.addBlock(anchor.offset(x, 0, z), Blocks.GRASS_BLOCK.defaultBlockState(), 10, CATEGORY_SOLID);
            }
        }

        // FOUNDATION: Diamond corners
        bp.addBlock(anchor.offset(0, 0, 0), Blocks.DIAMOND_BLOCK.defaultBlockState(), 100, CATEGORY_SOLID);
        bp.addBlock(anchor.offset(W - 1, 0, 0), Blocks.DIAMOND_BLOCK.defaultBlockState(), 100, CATEGORY_SOLID);
        bp.addBlock(anchor.offset(0, 0, D - 1), Blocks.DIAMOND_BLOCK.defaultBlockState(), 100, CATEGORY_SOLID);
        bp.addBlock(anchor.offset(W - 1, 0, D - 1), Blocks.DIAMOND_BLOCK.defaultBlockState(), 100, CATEGORY_SOLID);

        // FENCE: Perimeter fence
        buildFence(bp, anchor, W, D, 1);

        // FIELD: Two adjacent farmland areas
        buildFarmland(bp, anchor, 1, 13, 12, 23);
        // Because relX restarts at minX, this plot's water hole lands at x = 13 + 4 = 17, z = 13 +
        // 4 = 17, while the first plot's lands at (5, 17).
        buildFarmland(bp, anchor, 13, 13, 23, 23);

        // BARN: 11x11 large barn on left side (x:1-11, z:1-11)
        buildBarnWithPointedRoof(bp, anchor, 1, 1, 11, 11, 7, Blocks.SPRUCE_PLANKS.defaultBlockState());

        // LARGE SILO: radius 4 grain storage
        buildSilo(bp, anchor, W - 5, 5, 4, 7);

        // WORKSTATIONS: Composters, crafting table, cauldron and barrels beside the barn
        bp.addBlock(anchor.offset(14, 1, 1), Blocks.COMPOSTER.defaultBlockState(), 150, CATEGORY_MECHANICAL);
        bp.addBlock(anchor.offset(15, 1, 1), Blocks.COMPOSTER.defaultBlockState(), 150, CATEGORY_MECHANICAL);
        bp.addBlock(anchor.offset(16, 1, 1), Blocks.CRAFTING_TABLE.defaultBlockState(), 150, CATEGORY_MECHANICAL);
        bp.addBlock(anchor.offset(17, 1, 1), Blocks.WATER_CAULDRON.defaultBlockState(), 150, CATEGORY_MECHANICAL);
        bp.addBlock(anchor.offset(14, 1, 2), Blocks.BARREL.defaultBlockState(), 150, CATEGORY_MECHANICAL);
        bp.addBlock(anchor.offset(15, 1, 2), Blocks.BARREL.defaultBlockState(), 150, CATEGORY_MECHANICAL);

        // TORCHES on all perimeter
        addFarmLighting(bp, anchor, W, D);

        // MARKER: Farm block inside the barn
        bp.addBlock(anchor.offset(6, 1, 6), ModBlocks.FARM.get().defaultBlockState(), 500, CATEGORY_MECHANICAL);

        LOGGER.info("Farm Level 4 created with {} blocks", bp.getTotalBlocks());
        return bp;
    }

    /**
     * Level 5: Ultimate Farm (29x10x29 - huge field + large barn + silo + windmill)
     */
    private static BuildBlueprint createFarmLevel5(BlockPos anchor) {
        // Level 5 adds the windmill on top of the level 4 features. The radius-5 silo centred at
        // (23, 6) spans x 18–28 and z 1–11 with its roof at y=8. The windmill's 2x2 tower occupies
        // x 14–15 and z 14–15 up to y=9, with its slab platform at y=10.
        BuildBlueprint bp = new BuildBlueprint("Farm Level 5", anchor, "29x10x29 - Ultimate Farm with Windmill");
        int W = 29, D = 29;

        // GROUND: 29x29 grass base
        for (int x = 0; x < W; x++) {
            for (int z = 0; z < D; z++) {
                bp.addBlock(anchor.offset(x, 0, z), Blocks.GRASS_BLOCK.defaultBlockState(), 10, CATEGORY_SOLID);
            }
        }

        // FOUNDATION: Netherite corners
        bp.addBlock(anchor.offset(0, 0, 0), Blocks.NETHERITE_BLOCK.defaultBlockState(), 100, CATEGORY_SOLID);
        bp.addBlock(anchor.offset(W - 1, 0, 0), Blocks.NETHERITE_BLOCK.defaultBlockState(), 100, CATEGORY_SOLID);
        bp.addBlock(anchor.offset(0, 0, D - 1), Blocks.NETHERITE_BLOCK.defaultBlockState(), 100, CATEGORY_SOLID);
        bp.addBlock(anchor.offset(W - 1, 0, D - 1), Blocks.NETHERITE_BLOCK.defaultBlockState(), 100, CATEGORY_SOLID);

        // FENCE: Perimeter fence
        buildFence(bp, anchor, W, D, 1);

        // FIELD: Two large adjacent farmland areas
        buildFarmland(bp, anchor, 1, 15, 14, 27);
        // The first plot is 14 wide (relX 0–13), so both relX 4 and 13 satisfy relX % 9 == 4:
        // water goes at x 5 and 14, while relZ 0–12 gives only z 19. The second plot adds one more
        // hole at (19, 19), three in total.
        buildFarmland(bp, anchor, 15, 15, 27, 27);

        // BARN: Large 13x13 barn on left side (x:1-13, z:1-13)
        buildBarnWithPointedRoof(bp, anchor, 1, 1, 13, 13, 8, Blocks.SPRUCE_PLANKS.defaultBlockState());

        // LARGE SILO: radius 5 grain storage
        buildSilo(bp, anchor, W - 6, 6, 5, 8);

        // WINDMILL: Simple windmill structure
        buildWindmill(bp, anchor, 14, 14, 10);

        // WORKSTATIONS: Composters, crafting table, cauldron and barrels beside the barn
        bp.addBlock(anchor.offset(16, 1, 1), Blocks.COMPOSTER.defaultBlockState(), 150, CATEGORY_MECHANICAL);
        // Workstations begin at x=16, three past the barn's east wall at x=13, with the barrels in
        // a second row at z=2.
        bp.addBlock(anchor.offset(17, 1, 1), Blocks.COMPOSTER.defaultBlockState(), 150, CATEGORY_MECHANICAL);
        bp.addBlock(anchor.offset(18, 1, 1), Blocks.CRAFTING_TABLE.defaultBlockState(), 150, CATEGORY_MECHANICAL);
        bp.addBlock(anchor.offset(19, 1, 1), Blocks.WATER_CAULDRON.defaultBlockState(), 150, CATEGORY_MECHANICAL);
        bp.addBlock(anchor.offset(16, 1, 2), Blocks.BARREL.defaultBlockState(), 150, CATEGORY_MECHANICAL);
        bp.addBlock(anchor.offset(17, 1, 2), Blocks.BARREL.defaultBlockState(), 150, CATEGORY_MECHANICAL);
        bp.addBlock(anchor.offset(18, 1, 2), Blocks.BARREL.defaultBlockState(), 150, CATEGORY_MECHANICAL);

        // TORCHES and GLOWSTONE for ultimate farm
        addFarmLighting(bp, anchor, W, D);
        bp.addBlock(anchor.offset(W / 2, 8, D / 2), Blocks.GLOWSTONE.defaultBlockState(), 400, CATEGORY_TORCH);

        // MARKER: Farm block inside the barn
        bp.addBlock(anchor.offset(7, 1, 7), ModBlocks.FARM.get().defaultBlockState(), 500, CATEGORY_MECHANICAL);

        LOGGER.info("Farm Level 5 created with {} blocks", bp.getTotalBlocks());
        return bp;
    }

    /**
     * Build fence perimeter
     */
    private static void buildFence(BuildBlueprint bp, BlockPos anchor, int W, int D, int y) {
        // North and South walls
        for (int x = 0; x < W; x++) {
            // The first loop gives both z edges their full width, corners included; for W = D = 13
            // that is 26 positions here plus 22 from the side loop, 48 in all.
            bp.addBlock(anchor.offset(x, y, 0), Blocks.OAK_FENCE.defaultBlockState(), 100, CATEGORY_DETAIL);
            bp.addBlock(anchor.offset(x, y, D - 1), Blocks.OAK_FENCE.defaultBlockState(), 100, CATEGORY_DETAIL);
        }

        // West and East walls
        for (int z = 1; z < D - 1; z++) {
            // Side walls run z from 1 to D-2 so the corners from the loop above are not added
            // twice. The gate afterwards goes at (W/2, y, 0), a position already given a fence
            // entry, for example x=6 when W=13.
            bp.addBlock(anchor.offset(0, y, z), Blocks.OAK_FENCE.defaultBlockState(), 100, CATEGORY_DETAIL);
            bp.addBlock(anchor.offset(W - 1, y, z), Blocks.OAK_FENCE.defaultBlockState(), 100, CATEGORY_DETAIL);
        }

        // Fence gate at the center of the z=0 side
        bp.addBlock(anchor.offset(W / 2, y, 0), Blocks.OAK_FENCE_GATE.defaultBlockState(), 100, CATEGORY_DETAIL);
    }

    /**
     * Build farmland area with water holes
     */
    private static void buildFarmland(BuildBlueprint bp, BlockPos anchor, int minX, int minZ, int maxX, int maxZ) {
        // Bounds are inclusive on both axes, and every cell is placed at y=0, so the field takes
        // the place of the ground layer rather than sitting on it. Level 1's call with x 1–6 and z
        // 7–11 gives 6 × 5 = 30 cells.
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                // Water hole at the center of each 9x9 cell
                int relX = x - minX;
                int relZ = z - minZ;

                // The two modulo tests pick offset 4 in each 9-cell stretch, counted from the
                // plot's own min corner, so a plot narrower than 5 cells on either axis gets no
                // water. In level 1, relX 0–5 and relZ 0–4 leave exactly one hole at (5, 0, 11).
                if (relX % 9 == 4 && relZ % 9 == 4) {
                    // Water hole for irrigation
                    bp.addBlock(anchor.offset(x, 0, z), Blocks.WATER.defaultBlockState(), 200, CATEGORY_FLUID);
                } else {
                    // Regular farmland
                    bp.addBlock(anchor.offset(x, 0, z), Blocks.FARMLAND.defaultBlockState(), 150, CATEGORY_SOLID);
                }
            }
        }
    }

    /**
     * Build barn with pointed thatch roof
     */
    private static void buildBarnWithPointedRoof(BuildBlueprint bp, BlockPos anchor, int startX, int startZ, int w,
            int d, int wallHeight, BlockState wallBlock) {
        // FLOOR
        for (int x = 0; x < w; x++) {
            // The cobblestone floor spans the full w x d footprint at y=0, including the cells the
            // walls stand on.
            for (int z = 0; z < d; z++) {
                bp.addBlock(anchor.offset(startX + x, 0, startZ + z), Blocks.COBBLESTONE.defaultBlockState(), 100,
                        CATEGORY_SOLID);
            }
        }

        // WALLS (4 sides)
        for (int y = 1; y <= wallHeight; y++) {
            // North and South walls
            for (int x = 0; x < w; x++) {
                // Walls run from y=1 up to y=wallHeight inclusive; these z edges include the
                // corners, and the side loop below starts at z=1 and stops before d-1 so corner
                // columns are not repeated.
                bp.addBlock(anchor.offset(startX + x, y, startZ), wallBlock, 90, CATEGORY_SOLID);
                bp.addBlock(anchor.offset(startX + x, y, startZ + d - 1), wallBlock, 90, CATEGORY_SOLID);
            }

            // West and East walls
            for (int z = 1; z < d - 1; z++) {
                bp.addBlock(anchor.offset(startX, y, startZ + z), wallBlock, 90, CATEGORY_SOLID);
                bp.addBlock(anchor.offset(startX + w - 1, y, startZ + z), wallBlock, 90, CATEGORY_SOLID);
            }
        }

        // DOOR: Center of the startZ wall (2 blocks high)
        int doorX = startX + w / 2;
        // The door is centred on the startZ wall: for startX=1 and w=5 that is x=3. Its two halves
        // are given after the wall loop, at y=1 and y=2, positions the walls already used.
        int doorZ = startZ;
        // Both halves are set explicitly: HALF marks the lower and upper block, and both share
        // FACING SOUTH, toward +z, the side of the startZ wall where the barn interior lies.
        BlockState doorLower = Blocks.SPRUCE_DOOR.defaultBlockState()
                .setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER)
                .setValue(DoorBlock.FACING, Direction.SOUTH);
        BlockState doorUpper = Blocks.SPRUCE_DOOR.defaultBlockState()
                .setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER)
                .setValue(DoorBlock.FACING, Direction.SOUTH);
        bp.addBlock(anchor.offset(doorX, 1, doorZ), doorLower, 200, CATEGORY_DETAIL);
        bp.addBlock(anchor.offset(doorX, 2, doorZ), doorUpper, 200, CATEGORY_DETAIL);

        // WINDOWS: Glass panes on side walls
        if (w >= 5) {
            // The panes sit in the west and east walls, which run along z, so NORTH and SOUTH are
            // set to join them to the wall blocks on either side.
            BlockState glassNS = Blocks.GLASS_PANE.defaultBlockState()
                    .setValue(PipeBlock.NORTH, true)
                    .setValue(PipeBlock.SOUTH, true);
            // Windows are at y=2, halfway along the wall at z = startZ + d/2; for level 1 that is
            // (1,2,3) and (5,2,3).
            bp.addBlock(anchor.offset(startX, 2, startZ + d / 2), glassNS, 90, CATEGORY_DECORATION);
            bp.addBlock(anchor.offset(startX + w - 1, 2, startZ + d / 2), glassNS, 90, CATEGORY_DECORATION);
        }

        // POINTED THATCH ROOF
        int roofStartY = wallHeight + 1;
        // Each layer steps one block inward, so min(w,d)/2 layers fit: w = d = 5 gives 2 layers,
        // at y = 5 and 6 for level 1's wallHeight of 4.
        int roofLayers = Math.min(w, d) / 2;
        BlockState roofBlock = ModBlocks.ROOF_THATCH.get().defaultBlockState();

        for (int layer = 0; layer < roofLayers; layer++) {
            int y = roofStartY + layer;
            int inset = layer;

            // Stops once the inset ring would no longer leave an interior between opposite edges.
            if (inset * 2 >= w - 1 || inset * 2 >= d - 1)
                break;

            // North and South edges (horizontal roof)
            for (int x = inset; x < w - inset; x++) {
                // The startZ and far edges span the full inset width, corners included, and each
                // RoofBlock faces inward: SOUTH on the startZ side and NORTH on the far side.
                bp.addBlock(anchor.offset(startX + x, y, startZ + inset),
                        roofBlock.setValue(RoofBlock.FACING, Direction.SOUTH), 80, CATEGORY_ROOF);
                bp.addBlock(anchor.offset(startX + x, y, startZ + d - 1 - inset),
                        roofBlock.setValue(RoofBlock.FACING, Direction.NORTH), 80, CATEGORY_ROOF);
            }

            // West and East edges (vertical roof slopes)
            for (int z = inset + 1; z < d - 1 - inset; z++) {
                // Side edges skip the two corner cells the loop above already covered, and face
                // EAST on the startX side and WEST on the far side, again inward.
                bp.addBlock(anchor.offset(startX + inset, y, startZ + z),
                        roofBlock.setValue(RoofBlock.FACING, Direction.EAST), 80, CATEGORY_ROOF);
                bp.addBlock(anchor.offset(startX + w - 1 - inset, y, startZ + z),
                        roofBlock.setValue(RoofBlock.FACING, Direction.WEST), 80, CATEGORY_ROOF);
            }

            // Fill center
            for (int x = inset + 1; x < w - 1 - inset; x++) {
                for (int z = inset + 1; z < d - 1 - inset; z++) {
                    // Planks fill everything inside the ring on each layer. On layer 0 this forms
                    // a flat ceiling at y = wallHeight + 1, directly above the hanging lantern at
                    // y = wallHeight in the barn centre. For w=5, layer 0 fills x 1–3 and z 1–3,
                    // and layer 1 fills only (2,2).
                    bp.addBlock(anchor.offset(startX + x, y, startZ + z), Blocks.SPRUCE_PLANKS.defaultBlockState(), 75,
                            CATEGORY_ROOF);
                }
            }
        }

        // Top ridge
        int topY = roofStartY + roofLayers;
        // The cap goes one level above the last layer, at inset roofLayers. For an odd side such
        // as 5, 2 × 2 = 4 < 5, so a single slab lands at barn offset x 2, z 2 and y 7. For an even
        // side such as 6, 2 × 3 = 6 is not less than 6 and no cap is placed.
        int finalInset = roofLayers;
        if (finalInset * 2 < w && finalInset * 2 < d) {
            for (int x = finalInset; x < w - finalInset; x++) {
                for (int z = finalInset; z < d - finalInset; z++) {
                    bp.addBlock(anchor.offset(startX + x, topY, startZ + z), Blocks.SPRUCE_SLAB.defaultBlockState(),
                            70,
                            CATEGORY_ROOF);
                }
            }
        }

        // INTERIOR STORAGE
        bp.addBlock(anchor.offset(startX + 1, 1, startZ + 1), Blocks.CHEST.defaultBlockState(), 150, CATEGORY_MECHANICAL);
        // The two chests sit side by side in the inner corner next to the startX and startZ walls.
        bp.addBlock(anchor.offset(startX + 2, 1, startZ + 1), Blocks.CHEST.defaultBlockState(), 150, CATEGORY_MECHANICAL);

        // The barrel is added only for barns at least 5 wide; every level here passes 5 or more,
        // so it always appears.
        if (w >= 5) {
            bp.addBlock(anchor.offset(startX + 1, 1, startZ + 2), Blocks.BARREL.defaultBlockState(), 150, CATEGORY_MECHANICAL);
        }

        // INTERIOR TORCH
        bp.addBlock(anchor.offset(startX + w / 2, wallHeight, startZ + d / 2), Blocks.LANTERN.defaultBlockState().setValue(BlockStateProperties.HANGING, true), 400, CATEGORY_TORCH);
    }

    /**
     * Build grain silo (tall cylindrical structure)
     */
    private static void buildSilo(BuildBlueprint bp, BlockPos anchor, int startX, int startZ, int radius, int height) {
        // Simple circular silo
        for (int y = 0; y < height; y++) {
            // Each y layer scans the square from -radius to radius around (startX, startZ) and
            // keeps the cells with x² + z² ≤ radius², a filled disc.
            for (int x = -radius; x <= radius; x++) {
                for (int z = -radius; z <= radius; z++) {
                    if (x * x + z * z <= radius * radius) {
                        // Ground level or walls
                        if (y == 0) {
                            // y=0 gets the whole disc in stone bricks; above it, only cells with
                            // x² + z² ≥ (radius-1)² become brick, which leaves the interior
                            // hollow. For radius 3, offset (2,0) has 4 ≥ 4 and is wall, while
                            // (1,1) has 2 < 4 and stays empty. The wall rises through y =
                            // height-1.
                            bp.addBlock(anchor.offset(startX + x, y, startZ + z), Blocks.STONE_BRICKS.defaultBlockState(), 100, CATEGORY_SOLID);
                        } else if (x * x + z * z >= (radius - 1) * (radius - 1)) {
                            // Outer walls
                            bp.addBlock(anchor.offset(startX + x, y, startZ + z), Blocks.BRICKS.defaultBlockState(), 100, CATEGORY_SOLID);
                        }
                    }
                }
            }
        }

        // Flat slab roof
        for (int x = -radius; x <= radius; x++) {
            // The roof slab disc uses the same test one level above the last wall layer, at y =
            // height.
            for (int z = -radius; z <= radius; z++) {
                if (x * x + z * z <= radius * radius) {
                    bp.addBlock(anchor.offset(startX + x, height, startZ + z), Blocks.BRICK_SLAB.defaultBlockState(), 80, CATEGORY_ROOF);
                }
            }
        }

        // Grain inside (hay blocks)
        bp.addBlock(anchor.offset(startX, 1, startZ), Blocks.HAY_BLOCK.defaultBlockState(), 150, CATEGORY_SOLID);
        // Two hay blocks stack in the hollow centre at y=1 and 2. The centre's distance of 0 is
        // below (radius-1)² for every radius of 2 or more, so no wall entry shares these
        // positions.
        bp.addBlock(anchor.offset(startX, 2, startZ), Blocks.HAY_BLOCK.defaultBlockState(), 150, CATEGORY_SOLID);
    }

    /**
     * Build simple windmill
     */
    private static void buildWindmill(BuildBlueprint bp, BlockPos anchor, int startX, int startZ, int height) {
        // Central tower
        for (int y = 0; y < height; y++) {
            // The tower is a 2x2 column of logs from y=0 to y=height-1, covering startX..startX+1
            // and startZ..startZ+1.
            bp.addBlock(anchor.offset(startX, y, startZ), Blocks.OAK_LOG.defaultBlockState(), 100, CATEGORY_SOLID);
            bp.addBlock(anchor.offset(startX + 1, y, startZ), Blocks.OAK_LOG.defaultBlockState(), 100, CATEGORY_SOLID);
            bp.addBlock(anchor.offset(startX, y, startZ + 1), Blocks.OAK_LOG.defaultBlockState(), 100, CATEGORY_SOLID);
            bp.addBlock(anchor.offset(startX + 1, y, startZ + 1), Blocks.OAK_LOG.defaultBlockState(), 100, CATEGORY_SOLID);
        }

        // Top platform
        bp.addBlock(anchor.offset(startX, height, startZ), Blocks.OAK_SLAB.defaultBlockState(), 80, CATEGORY_ROOF);
        // Slabs cap the tower at y=height.
        bp.addBlock(anchor.offset(startX + 1, height, startZ), Blocks.OAK_SLAB.defaultBlockState(), 80, CATEGORY_ROOF);
        bp.addBlock(anchor.offset(startX, height, startZ + 1), Blocks.OAK_SLAB.defaultBlockState(), 80, CATEGORY_ROOF);
        bp.addBlock(anchor.offset(startX + 1, height, startZ + 1), Blocks.OAK_SLAB.defaultBlockState(), 80, CATEGORY_ROOF);

        // Windmill blades (simple cross pattern)
        int bladeY = height - 2;
        // Four 4-plank arms at y = height-2 extend from different tower columns, forming a
        // pinwheel: -x from the startZ row, +x from the startZ+1 row, -z from the startX column
        // and +z from the startX+1 column. With level 5's arguments (14, 14, 10) they sit at y=8,
        // for example x 10–13 at z=14.
        for (int i = 1; i <= 4; i++) {
            bp.addBlock(anchor.offset(startX - i, bladeY, startZ), Blocks.OAK_PLANKS.defaultBlockState(), 100, CATEGORY_DECORATION);
            bp.addBlock(anchor.offset(startX + 1 + i, bladeY, startZ + 1), Blocks.OAK_PLANKS.defaultBlockState(), 100, CATEGORY_DECORATION);
            bp.addBlock(anchor.offset(startX, bladeY, startZ - i), Blocks.OAK_PLANKS.defaultBlockState(), 100, CATEGORY_DECORATION);
            bp.addBlock(anchor.offset(startX + 1, bladeY, startZ + 1 + i), Blocks.OAK_PLANKS.defaultBlockState(), 100, CATEGORY_DECORATION);
        }
    }

    /**
     * Add standard farm lighting
     */
    private static void addFarmLighting(BuildBlueprint bp, BlockPos anchor, int W, int D) {
        // Corner torches
        bp.addBlock(anchor.offset(0, 2, 0), Blocks.OAK_FENCE.defaultBlockState(), 50, CATEGORY_DETAIL);
        // Corner posts and lanterns here match the inline ones of levels 1 and 2: a fence at y=2
        // on the corner fence, with a lantern at y=3.
        bp.addBlock(anchor.offset(0, 3, 0), Blocks.LANTERN.defaultBlockState(), 400, CATEGORY_TORCH);

        bp.addBlock(anchor.offset(W - 1, 2, 0), Blocks.OAK_FENCE.defaultBlockState(), 50, CATEGORY_DETAIL);
        bp.addBlock(anchor.offset(W - 1, 3, 0), Blocks.LANTERN.defaultBlockState(), 400, CATEGORY_TORCH);

        bp.addBlock(anchor.offset(0, 2, D - 1), Blocks.OAK_FENCE.defaultBlockState(), 50, CATEGORY_DETAIL);
        bp.addBlock(anchor.offset(0, 3, D - 1), Blocks.LANTERN.defaultBlockState(), 400, CATEGORY_TORCH);

        bp.addBlock(anchor.offset(W - 1, 2, D - 1), Blocks.OAK_FENCE.defaultBlockState(), 50, CATEGORY_DETAIL);
        bp.addBlock(anchor.offset(W - 1, 3, D - 1), Blocks.LANTERN.defaultBlockState(), 400, CATEGORY_TORCH);

        // Mid-wall torches
        if (W > 15) {
            // Widths above 15 (levels 3–5 here) add a midpoint lamp on each z side. The near side
            // uses x = W/2 + 1, which puts the post on a plain fence block instead of the gate at
            // W/2; for W=21 that is x=11, while the far side uses x=10.
            bp.addBlock(anchor.offset(W / 2 + 1, 2, 0), Blocks.OAK_FENCE.defaultBlockState(), 50, CATEGORY_DETAIL);
            bp.addBlock(anchor.offset(W / 2 + 1, 3, 0), Blocks.LANTERN.defaultBlockState(), 400, CATEGORY_TORCH);

            bp.addBlock(anchor.offset(W / 2, 2, D - 1), Blocks.OAK_FENCE.defaultBlockState(), 50, CATEGORY_DETAIL);
            bp.addBlock(anchor.offset(W / 2, 3, D - 1), Blocks.LANTERN.defaultBlockState(), 400, CATEGORY_TORCH);
        }
    }

    /**
     * Get all required resources for farm
     */
    public static Map<String, Integer> getRequiredResources() {
        // Returns a fresh map of fixed counts keyed by display name. The numbers do not depend on
        // level, so a level 5 farm reports the same totals as level 1, and callers may modify the
        // map without affecting later calls.
        Map<String, Integer> resources = new HashMap<>();

        resources.put("Oak Fence", 56);
        resources.put("Oak Fence Gate", 1);
        resources.put("Farmland", 100);
        resources.put("Water Bucket", 9);
        resources.put("Spruce Planks", 80);
        resources.put("Spruce Stairs", 40);
        resources.put("Spruce Slab", 16);
        resources.put("Cobblestone", 25);
        resources.put("Glass Pane", 2);
        resources.put("Chest", 2);
        resources.put("Barrel", 1);
        resources.put("Composter", 2);
        resources.put("Crafting Table", 1);
        resources.put("Cauldron", 1);
        resources.put("Lantern", 4);

        return resources;
    }

    /**
     * Get structure dimensions for a farm level
     * 
     * @return int[]{width, height, depth}
     */
    public static int[] getStructureDimensions(int level) {
        // Out-of-range levels clamp the same way as in createFarm, so both always describe the
        // same layout.
        level = Math.max(1, Math.min(5, level));
        return switch (level) {
            // Height runs from the ground at y=0 up to and including the barn roof ridge.
            case 1 -> new int[] { 13, 8, 13 };
            // Heights follow the barn: with wallHeight h, the roof layers start at y = h + 1 and
            // the cap sits at y = h + 1 + min(w,d)/2. Level 2's wallHeight of 5 and 7-wide barn
            // put the cap at 6 + 3 = 9, so y 0–9 is 10 tall. Level 5's windmill platform at y=10
            // stays below that level's cap at y=15.
            case 2 -> new int[] { 17, 10, 17 };
            case 3 -> new int[] { 21, 12, 21 };
            case 4 -> new int[] { 25, 14, 25 };
            case 5 -> new int[] { 29, 16, 29 };
            default -> new int[] { 13, 8, 13 };
        };
    }

    /**
     * Get marker block position offset from anchor
     * 
     * @return int[]{x, y, z}
     */
    public static int[] getMarkerOffset(int level) {
        level = Math.max(1, Math.min(5, level));
        return switch (level) {
            // Each offset is the barn centre, 1 + w/2 on both axes at y=1, matching the FARM block
            // each createFarmLevel method adds; level 3's 9-wide barn gives 1 + 4 = 5. Changing a
            // barn size or start in a builder means updating this table too.
            case 1 -> new int[] { 3, 1, 3 };
            case 2 -> new int[] { 4, 1, 4 };
            case 3 -> new int[] { 5, 1, 5 };
            case 4 -> new int[] { 6, 1, 6 };
            case 5 -> new int[] { 7, 1, 7 };
            default -> new int[] { 3, 1, 3 };
        };
    }
}
