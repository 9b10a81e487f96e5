package com.fenravan.iv.citizen.blueprint;

import com.fenravan.iv.registry.ModBlocks;
import com.fenravan.iv.world.level.block.BuildersHutBlock;
import com.fenravan.iv.world.level.block.RoofBlock;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.PipeBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Property;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates the Builder's Hut structure.
 *
 * <p>The hut is a 7×7 plank building with 3-block walls, a pointed clay-tile
 * roof, storage that grows with the level, a small workspace and the
 * BuildersHutBlock marker at its centre.</p>
 */
public class BuildersHutBlueprint {
	private static final Logger LOGGER = LoggerFactory.getLogger(BuildersHutBlueprint.class);

	// Footprint and wall height, the same for all levels
	private static final int W = 7;
	private static final int D = 7;
	private static final int WALL_H = 3;

	/**
	 * Generate the Builder’s Hut Level 1 blueprint anchored at {@code anchor}.
	 *
	 * <p>{@code anchor} is the hut's north-west ground corner; the marker is
	 * placed at {@code anchor + offset(3, 1, 3)}.</p>
	 *
	 * @param anchor World position of the building's north-west ground corner
	 * @return A complete BuildBlueprint
	 */
	public static BuildBlueprint createBuildersHut(BlockPos anchor) {
		return createBuildersHut(anchor, 1);
	}

	/**
	 * Generate the Builder’s Hut at a given level (1-5, clamped).
	 * Each level adds 2 chests and 2 barrels to the base 2 chests and 3 barrels.
	 * Level 2+: iron block accents
	 * Level 3+: gold block accents
	 * Level 4+: diamond block accents
	 * Level 5: netherite block accents + glowstone
	 */
	public static BuildBlueprint createBuildersHut(BlockPos anchor, int level) {
		// Levels outside 1-5 are clamped, so 0 builds level 1 and 9 builds level 5;
		// addLevelStorage relies on this, as it has slots for at most 10 chests and 11 barrels.
		level = Math.max(1, Math.min(5, level));
		// Scale storage with level
		int chestCount = 2 + (level - 1) * 2;
		int barrelCount = 3 + (level - 1) * 2;

		BuildBlueprint bp = new BuildBlueprint(
				"BuildersHut Level " + level,
				anchor,
				"Builder workspace with " + chestCount + " chests and " + barrelCount + " barrels");

		LOGGER.info("Creating Builder's Hut Level {} with {} chests and {} barrels at {}",
				level, chestCount, barrelCount, anchor);

		// Walls are added before the door so the door step can put air and then the door at wall
		// positions (3,1,0) and (3,2,0), which already hold planks.
		buildFoundation(bp, anchor);
		buildWalls(bp, anchor);
		addEntranceStairs(bp, anchor);
		placeDoor(bp, anchor, 3, 1, 0, Direction.SOUTH);
		addWindows(bp, anchor);
		// The roof starts one block above the top wall row: WALL_H + 1 = y 4.
		buildPointedRoof(bp, anchor, WALL_H + 1);
		addLevelStorage(bp, anchor, level);

		// ---- WORKSPACE (Y+1) ----
		bp.addBlock(anchor.offset(5, 1, 1),
				Blocks.CRAFTING_TABLE.defaultBlockState(),
				150, BuildBlockEntry.BlockCategory.MECHANICAL);
		bp.addBlock(anchor.offset(5, 1, 2),
				Blocks.STONECUTTER.defaultBlockState(),
				150, BuildBlockEntry.BlockCategory.MECHANICAL);

		// ---- DECORATIVE ----
		bp.addBlock(anchor.offset(3, 1, 5),
				Blocks.LECTERN.defaultBlockState(),
				150, BuildBlockEntry.BlockCategory.MECHANICAL);
		// The fence stands on the marker at (3,1,3) and holds the lantern at (3,3,3). At level 5
		// the glowstone from addLevelDecorations is added at that same lantern position.
		bp.addBlock(anchor.offset(3, 2, 3),
				Blocks.OAK_FENCE.defaultBlockState(),
				89, BuildBlockEntry.BlockCategory.SOLID);
		bp.addBlock(anchor.offset(3, 3, 3),
				Blocks.LANTERN.defaultBlockState(),
				400, BuildBlockEntry.BlockCategory.TORCH);

		// Level-based decorative accents
		addLevelDecorations(bp, anchor, level);

		// ---- MARKER BLOCK ----
		bp.addBlock(anchor.offset(3, 1, 3),
				ModBlocks.BUILDERS_HUT.get().defaultBlockState(),
				500, BuildBlockEntry.BlockCategory.MECHANICAL);

		// The total counts every entry added, including positions that are added more than once,
		// such as the door cells and the window cells in the walls.
		LOGGER.info("Builder's Hut Level {} blueprint created with {} blocks", level, bp.getTotalBlocks());
		return bp;
	}

	// =========================================================================
	// Internal helpers
	// =========================================================================

	private static void buildFoundation(BuildBlueprint bp, BlockPos anchor) {
		for (int x = 0; x < W; x++) {
			for (int z = 0; z < D; z++) {
				bp.addBlock(anchor.offset(x, 0, z),
						Blocks.OAK_PLANKS.defaultBlockState(),
						100, BuildBlockEntry.BlockCategory.SOLID);
			}
		}
	}

	/**
	 * This builds a hollow 7x7 ring at y 1..3, one block high per pass. The north and south rows
	 * include the corners, and the east and west loops skip them, so each wall cell is added once
	 * per layer.
	 */
	private static void buildWalls(BuildBlueprint bp, BlockPos anchor) {
		for (int y = 1; y <= WALL_H; y++) {
			// North + south
			for (int x = 0; x < W; x++) {
				bp.addBlock(anchor.offset(x, y, 0),
						Blocks.OAK_PLANKS.defaultBlockState(),
						90, BuildBlockEntry.BlockCategory.SOLID);
				bp.addBlock(anchor.offset(x, y, D - 1),
						Blocks.OAK_PLANKS.defaultBlockState(),
						90, BuildBlockEntry.BlockCategory.SOLID);
			}
			// East + west (skip corners)
			for (int z = 1; z < D - 1; z++) {
				bp.addBlock(anchor.offset(0, y, z),
						Blocks.OAK_PLANKS.defaultBlockState(),
						90, BuildBlockEntry.BlockCategory.SOLID);
				bp.addBlock(anchor.offset(W - 1, y, z),
						Blocks.OAK_PLANKS.defaultBlockState(),
						90, BuildBlockEntry.BlockCategory.SOLID);
			}
		}
	}

	/**
	 * The stairs sit at z = -1, outside the north wall, in front of the door at x = 3. They are on
	 * the ground layer, y 0.
	 */
	private static void addEntranceStairs(BuildBlueprint bp, BlockPos anchor) {
		// Three stair blocks in front of the door, outside the foundation
		BlockState stair = Blocks.COBBLESTONE_STAIRS.defaultBlockState()
				.setValue(StairBlock.FACING, Direction.SOUTH);
		bp.addBlock(anchor.offset(2, 0, -1), stair, 100, BuildBlockEntry.BlockCategory.DETAIL);
		bp.addBlock(anchor.offset(3, 0, -1), stair, 100, BuildBlockEntry.BlockCategory.DETAIL);
		bp.addBlock(anchor.offset(4, 0, -1), stair, 100, BuildBlockEntry.BlockCategory.DETAIL);
	}

	/**
	 * For each door cell, the air entry comes first at priority 200 and the door half follows at
	 * 210. The lower half goes at y and the upper half at y + 1, and both halves share the same
	 * facing.
	 */
	private static void placeDoor(BuildBlueprint bp, BlockPos anchor,
			int x, int y, int z, Direction facing) {
		// Clear door opening
		bp.addBlock(anchor.offset(x, y, z),
				Blocks.AIR.defaultBlockState(),
				200, BuildBlockEntry.BlockCategory.SOLID);
		bp.addBlock(anchor.offset(x, y + 1, z),
				Blocks.AIR.defaultBlockState(),
				200, BuildBlockEntry.BlockCategory.SOLID);

		// With the door in the north wall at z = 0 and facing SOUTH, the door faces the stairs at
		// z = -1.
		BlockState doorLower = Blocks.OAK_DOOR.defaultBlockState()
				.setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER)
				.setValue(DoorBlock.FACING, facing);
		BlockState doorUpper = Blocks.OAK_DOOR.defaultBlockState()
				.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER)
				.setValue(DoorBlock.FACING, facing);
		bp.addBlock(anchor.offset(x, y, z), doorLower, 210, BuildBlockEntry.BlockCategory.DETAIL);
		bp.addBlock(anchor.offset(x, y + 1, z), doorUpper, 210, BuildBlockEntry.BlockCategory.DETAIL);
	}

	private static void addWindows(BuildBlueprint bp, BlockPos anchor) {
		// North and south wall panes connect east-west along the wall. The side wall panes below
		// connect north-south. All panes are at y 2, in cells the walls already fill.
		BlockState glassEW = Blocks.GLASS_PANE.defaultBlockState()
				.setValue(PipeBlock.EAST, true)
				.setValue(PipeBlock.WEST, true);
		BlockState glassNS = Blocks.GLASS_PANE.defaultBlockState()
				.setValue(PipeBlock.NORTH, true)
				.setValue(PipeBlock.SOUTH, true);

		// North wall windows
		bp.addBlock(anchor.offset(2, 2, 0), glassEW, 95, BuildBlockEntry.BlockCategory.DECORATION);
		bp.addBlock(anchor.offset(4, 2, 0), glassEW, 95, BuildBlockEntry.BlockCategory.DECORATION);

		// South wall windows
		bp.addBlock(anchor.offset(2, 2, D - 1), glassEW, 95, BuildBlockEntry.BlockCategory.DECORATION);
		bp.addBlock(anchor.offset(4, 2, D - 1), glassEW, 95, BuildBlockEntry.BlockCategory.DECORATION);

		// East/west side windows (on the side walls)
		bp.addBlock(anchor.offset(0, 2, 3), glassNS, 95, BuildBlockEntry.BlockCategory.DECORATION);
		bp.addBlock(anchor.offset(W - 1, 2, 3), glassNS, 95, BuildBlockEntry.BlockCategory.DECORATION);
	}

	/**
	 * With a 7x7 footprint, roofHeight = 7 / 2 = 3. Layers at y 4, 5 and 6 have insets 0, 1 and 2,
	 * giving rings of 7x7, 5x5 and 3x3 filled with planks. A single slab then caps the roof at (3,
	 * 7, 3).
	 */
	private static void buildPointedRoof(BuildBlueprint bp, BlockPos anchor, int startY) {
		BlockState roofBlock = ModBlocks.ROOF_CLAY_TILE.get().defaultBlockState();
		BlockState solid = Blocks.OAK_PLANKS.defaultBlockState();
		BlockState slab = Blocks.OAK_SLAB.defaultBlockState();
		int minDim = Math.min(W, D);
		int roofHeight = minDim / 2;

		for (int layer = 0; layer < roofHeight; layer++) {
			int y = startY + layer;
			int inset = layer;
			// This stops a layer whose ring would be too narrow to hold an interior. For 7x7 it
			// never triggers, because the largest inset is 2 and 4 < 6.
			if (inset * 2 >= W - 1 || inset * 2 >= D - 1)
				break;
			// The ridge tiles face inward. The north edge faces SOUTH and the south edge faces
			// NORTH, and these rows include the layer's corners.
			for (int x = inset; x < W - inset; x++) {
				bp.addBlock(anchor.offset(x, y, inset),
						roofBlock.setValue(RoofBlock.FACING, Direction.SOUTH), 80,
						BuildBlockEntry.BlockCategory.ROOF);
				bp.addBlock(anchor.offset(x, y, D - 1 - inset),
						roofBlock.setValue(RoofBlock.FACING, Direction.NORTH), 80,
						BuildBlockEntry.BlockCategory.ROOF);
			}
			for (int z = inset + 1; z < D - 1 - inset; z++) {
				bp.addBlock(anchor.offset(inset, y, z),
						roofBlock.setValue(RoofBlock.FACING, Direction.EAST), 80,
						BuildBlockEntry.BlockCategory.ROOF);
				bp.addBlock(anchor.offset(W - 1 - inset, y, z),
						roofBlock.setValue(RoofBlock.FACING, Direction.WEST), 80,
						BuildBlockEntry.BlockCategory.ROOF);
			}
			for (int x = inset + 1; x < W - 1 - inset; x++) {
				for (int z = inset + 1; z < D - 1 - inset; z++) {
					bp.addBlock(anchor.offset(x, y, z), solid, 75,
							BuildBlockEntry.BlockCategory.ROOF);
				}
			}
		}
		int topY = startY + roofHeight;
		int finalInset = roofHeight;
		// finalInset 3 gives 6 < 7, so a 1x1 slab is placed. An even footprint such as 8x8 would
		// give 4 with 8 < 8 false, and no slab would be placed.
		if (finalInset * 2 < W && finalInset * 2 < D) {
			for (int x = finalInset; x < W - finalInset; x++) {
				for (int z = finalInset; z < D - finalInset; z++) {
					bp.addBlock(anchor.offset(x, topY, z), slab, 70,
							BuildBlockEntry.BlockCategory.ROOF);
				}
			}
		}
	}

	/**
	 * Slots are filled in a fixed order, with chests and barrels each counted separately. Level 1
	 * uses the first 2 chest slots and the first 3 barrel slots. Each further level enables 2 more
	 * of each. There are exactly 10 chest slots and 11 barrel slots, so a count above that is left
	 * unplaced.
	 */
	private static void addLevelStorage(BuildBlueprint bp, BlockPos anchor, int level) {
		// Scale storage based on level
		int chestCount = 2 + (level - 1) * 2;
		int barrelCount = 3 + (level - 1) * 2;

		int chestIdx = 0;
		int barrelIdx = 0;

		// Primary row
		if (chestIdx < chestCount) {
			// No storage slot overlaps the marker at (3,1,3), the lectern at (3,1,5), or the
			// workbench cells at (5,1,1) and (5,1,2).
			bp.addBlock(anchor.offset(1, 1, 5), Blocks.CHEST.defaultBlockState(), 150,
					BuildBlockEntry.BlockCategory.MECHANICAL);
			chestIdx++;
		}
		if (chestIdx < chestCount) {
			bp.addBlock(anchor.offset(2, 1, 5), Blocks.CHEST.defaultBlockState(), 150,
					BuildBlockEntry.BlockCategory.MECHANICAL);
			chestIdx++;
		}
		if (barrelIdx < barrelCount) {
			bp.addBlock(anchor.offset(4, 1, 5), Blocks.BARREL.defaultBlockState(), 150,
					BuildBlockEntry.BlockCategory.MECHANICAL);
			barrelIdx++;
		}
		if (barrelIdx < barrelCount) {
			bp.addBlock(anchor.offset(5, 1, 5), Blocks.BARREL.defaultBlockState(), 150,
					BuildBlockEntry.BlockCategory.MECHANICAL);
			barrelIdx++;
		}
		if (barrelIdx < barrelCount) {
			bp.addBlock(anchor.offset(5, 1, 3), Blocks.BARREL.defaultBlockState(), 150,
					BuildBlockEntry.BlockCategory.MECHANICAL);
			barrelIdx++;
		}

		// West wall row
		if (chestIdx < chestCount) {
			bp.addBlock(anchor.offset(1, 1, 1), Blocks.CHEST.defaultBlockState(), 150,
					BuildBlockEntry.BlockCategory.MECHANICAL);
			chestIdx++;
		}
		if (chestIdx < chestCount) {
			bp.addBlock(anchor.offset(1, 1, 2), Blocks.CHEST.defaultBlockState(), 150,
					BuildBlockEntry.BlockCategory.MECHANICAL);
			chestIdx++;
		}
		if (barrelIdx < barrelCount) {
			bp.addBlock(anchor.offset(5, 1, 4), Blocks.BARREL.defaultBlockState(), 150,
					BuildBlockEntry.BlockCategory.MECHANICAL);
			barrelIdx++;
		}
		if (barrelIdx < barrelCount) {
			bp.addBlock(anchor.offset(1, 1, 3), Blocks.BARREL.defaultBlockState(), 150,
					BuildBlockEntry.BlockCategory.MECHANICAL);
			barrelIdx++;
		}
		if (chestIdx < chestCount) {
			bp.addBlock(anchor.offset(1, 1, 4), Blocks.CHEST.defaultBlockState(), 150,
					BuildBlockEntry.BlockCategory.MECHANICAL);
			chestIdx++;
		}

		// Extra storage for higher levels
		if (chestIdx < chestCount) {
			bp.addBlock(anchor.offset(2, 1, 1), Blocks.CHEST.defaultBlockState(), 150,
					BuildBlockEntry.BlockCategory.MECHANICAL);
			chestIdx++;
		}
		if (barrelIdx < barrelCount) {
			bp.addBlock(anchor.offset(4, 1, 1), Blocks.BARREL.defaultBlockState(), 150,
					BuildBlockEntry.BlockCategory.MECHANICAL);
			barrelIdx++;
		}
		if (barrelIdx < barrelCount) {
			bp.addBlock(anchor.offset(4, 2, 1), Blocks.BARREL.defaultBlockState(), 150,
					BuildBlockEntry.BlockCategory.MECHANICAL);
			barrelIdx++;
		}

		// Level 4+: More storage
		if (chestIdx < chestCount) {
			bp.addBlock(anchor.offset(4, 1, 3), Blocks.CHEST.defaultBlockState(), 150,
					BuildBlockEntry.BlockCategory.MECHANICAL);
			chestIdx++;
		}
		if (chestIdx < chestCount) {
			bp.addBlock(anchor.offset(4, 1, 4), Blocks.CHEST.defaultBlockState(), 150,
					BuildBlockEntry.BlockCategory.MECHANICAL);
			chestIdx++;
		}
		if (barrelIdx < barrelCount) {
			bp.addBlock(anchor.offset(2, 1, 3), Blocks.BARREL.defaultBlockState(), 150,
					BuildBlockEntry.BlockCategory.MECHANICAL);
			barrelIdx++;
		}
		if (barrelIdx < barrelCount) {
			bp.addBlock(anchor.offset(2, 1, 4), Blocks.BARREL.defaultBlockState(), 150,
					BuildBlockEntry.BlockCategory.MECHANICAL);
			barrelIdx++;
		}

		// Level 5: Even more
		if (chestIdx < chestCount) {
			bp.addBlock(anchor.offset(3, 1, 4), Blocks.CHEST.defaultBlockState(), 150,
					BuildBlockEntry.BlockCategory.MECHANICAL);
			chestIdx++;
		}
		if (chestIdx < chestCount) {
			bp.addBlock(anchor.offset(4, 1, 2), Blocks.CHEST.defaultBlockState(), 150,
					BuildBlockEntry.BlockCategory.MECHANICAL);
			chestIdx++;
		}
		if (barrelIdx < barrelCount) {
			bp.addBlock(anchor.offset(3, 1, 2), Blocks.BARREL.defaultBlockState(), 150,
					BuildBlockEntry.BlockCategory.MECHANICAL);
			barrelIdx++;
		}
		if (barrelIdx < barrelCount) {
			bp.addBlock(anchor.offset(2, 1, 2), Blocks.BARREL.defaultBlockState(), 150,
					BuildBlockEntry.BlockCategory.MECHANICAL);
			barrelIdx++;
		}
	}

	/**
	 * Add level-based decorative accents to the Builder's Hut.
	 */
	private static void addLevelDecorations(BuildBlueprint bp, BlockPos anchor, int level) {
		// Level 2+: Iron block accents at corners
		if (level >= 2) {
			bp.addBlock(anchor.offset(-1, 1, -1),
					Blocks.IRON_BLOCK.defaultBlockState(),
					90, BuildBlockEntry.BlockCategory.SOLID);
			bp.addBlock(anchor.offset(W, 1, -1),
					Blocks.IRON_BLOCK.defaultBlockState(),
					90, BuildBlockEntry.BlockCategory.SOLID);
		}

		// Level 3+: Gold block accents
		if (level >= 3) {
			bp.addBlock(anchor.offset(-1, 1, D),
					Blocks.GOLD_BLOCK.defaultBlockState(),
					90, BuildBlockEntry.BlockCategory.SOLID);
			bp.addBlock(anchor.offset(W, 1, D),
					Blocks.GOLD_BLOCK.defaultBlockState(),
					90, BuildBlockEntry.BlockCategory.SOLID);
		}

		// Level 4+: Diamond block accents
		if (level >= 4) {
			bp.addBlock(anchor.offset(-1, 2, -1),
					Blocks.DIAMOND_BLOCK.defaultBlockState(),
					90, BuildBlockEntry.BlockCategory.SOLID);
			bp.addBlock(anchor.offset(W, 2, -1),
					Blocks.DIAMOND_BLOCK.defaultBlockState(),
					90, BuildBlockEntry.BlockCategory.SOLID);
		}

		// Level 5: Netherite block accents + glowstone
		if (level >= 5) {
			bp.addBlock(anchor.offset(-1, 2, D),
					Blocks.NETHERITE_BLOCK.defaultBlockState(),
					90, BuildBlockEntry.BlockCategory.SOLID);
			bp.addBlock(anchor.offset(W, 2, D),
					Blocks.NETHERITE_BLOCK.defaultBlockState(),
					90, BuildBlockEntry.BlockCategory.SOLID);
			// This uses the lantern's cell at (3,3,3), so both entries exist for that position at
			// level 5.
			bp.addBlock(anchor.offset(3, 3, 3),
					Blocks.GLOWSTONE.defaultBlockState(),
					400, BuildBlockEntry.BlockCategory.TORCH);
		}
	}

	/**
	 * Get the materials required to build this Builder's Hut, for display in UI
	 * or checklist.
	 * 
	 * @return Map of material name -> count
	 */
	public static Map<String, Integer> getRequiredResources() {
		// These are fixed level-1 figures. Chests 2 and Barrel 3 match level 1, and higher levels
		// are not reflected.
		Map<String, Integer> resources = new HashMap<>();
		resources.put("Oak Planks", 148);
		resources.put("Roof Clay Tile", 48);
		resources.put("Cobblestone Stairs", 3);
		resources.put("Oak Slab", 1);
		resources.put("Oak Fence", 1);
		resources.put("Glass Pane", 6);
		resources.put("Chest", 2);
		resources.put("Barrel", 3);
		resources.put("Crafting Table", 1);
		resources.put("Stonecutter", 1);
		resources.put("Lectern", 1);
		resources.put("Lantern", 1);
		resources.put("Oak Door", 1);
		return resources;
	}

	/**
	 * Get the dimensions of the Builder's Hut for placement calculations.
	 * 
	 * @param level Building level (1-5)
	 * @return Array of [width, depth, height] in blocks
	 */
	public static int[] getStructureDimensions(int level) {
		// All levels use the same size
		return new int[] { W, D, WALL_H + 4 };
	}

	/**
	 * Get the center offset of the Builder's Hut marker block.
	 * Used to center the building footprint on a chosen location.
	 * 
	 * @param level Building level (1-5)
	 * @return Offset from anchor to marker block [x, y, z]
	 */
	public static int[] getMarkerOffset(int level) {
		// With integer division, 7 / 2 = 3, which gives (3,1,3), the same cell where
		// createBuildersHut places the marker. The level argument is ignored.
		return new int[] { W / 2, 1, D / 2 };
	}
}
