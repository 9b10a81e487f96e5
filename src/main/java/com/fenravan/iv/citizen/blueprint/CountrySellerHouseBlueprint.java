/*
 * Builds an in-memory plan for an 11 by 11 house with three storeys and a stepped hip roof by
 * filling a BuildBlueprint with block states at offsets from an anchor position.
 * createCountrySellerHouse creates the blueprint and passes it, with the anchor, through seven
 * private builders in a fixed order: foundation, ground floor, first floor, second floor, roof,
 * stairs, then decorations. Every builder only calls addBlock with anchor-relative offsets, so the
 * whole plan moves with the anchor. WIDTH and DEPTH bound every footprint loop and the roof
 * layers. Two static helpers report a marker offset and an overall size without needing a
 * blueprint.
 */
package com.fenravan.iv.citizen.blueprint;

import com.fenravan.iv.registry.ModBlocks;
import com.fenravan.iv.world.level.block.ChairBlock;
import com.fenravan.iv.world.level.block.KitchenTableBlock;
import com.fenravan.iv.world.level.block.RoofBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.PipeBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CountrySellerHouseBlueprint {
    private static final Logger LOGGER = LoggerFactory.getLogger(CountrySellerHouseBlueprint.class);
    
    /**
     * The footprint spans x from 0 to WIDTH-1 and z from 0 to DEPTH-1 relative to the anchor. The
     * outer walls sit on those edge indices.
     */
    private static final int WIDTH = 11;
    /**
     * Read only by getStructureDimensions; no builder loop uses it.
     */
    private static final int HEIGHT = 15;
    private static final int DEPTH = 11;
    
    /**
     * The anchor is the minimum-x, minimum-z corner at ground-floor level. Blocks reach from y =
     * -3 for the foundation to y = 19 for the roof slab. The ground floor covers y 0 to 4, the
     * first floor y 5 to 9, the second floor y 10 to 13, and the roof y 14 to 19. The two stair
     * flights land inside openings left in the floors above them.
     */
    public static BuildBlueprint createCountrySellerHouse(BlockPos anchor) {
        BuildBlueprint blueprint = new BuildBlueprint("CountrySellerHouse", anchor, "3-Story Country Seller House with decorations");
        
        LOGGER.info("Creating Country Seller House blueprint at {}", anchor);
        
        buildFoundation(blueprint, anchor);
        
        buildGroundFloor(blueprint, anchor);
        
        buildFirstFloor(blueprint, anchor);
        
        buildSecondFloor(blueprint, anchor);
        
        buildRoof(blueprint, anchor);
        
        buildStaircase(blueprint, anchor);
        
        addDecorations(blueprint, anchor);
        
        return blueprint;
    }
    
    private static void buildFoundation(BuildBlueprint blueprint, BlockPos anchor) {
        // Lays three full 11 by 11 layers of stone bricks at y -3 to -1, which is 363 blocks.
        // Their priority of 100 is the highest value this class passes to addBlock.
        for (int y = -3; y <= -1; y++) {
            for (int x = 0; x < WIDTH; x++) {
                for (int z = 0; z < DEPTH; z++) {
                    BlockPos pos = anchor.offset(x, y, z);
                    blueprint.addBlock(pos, Blocks.STONE_BRICKS.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.SOLID);
                }
            }
        }
        
        // Adds a cobblestone pad 3 wide (x 4 to 6) and 2 deep (z -2 and -1) just outside the
        // footprint, centred on the door column x = 5 in the z = 0 wall.
        for (int z = -2; z < 0; z++) {
            for (int x = 4; x <= 6; x++) {
                BlockPos pos = anchor.offset(x, -1, z);
                blueprint.addBlock(pos, Blocks.COBBLESTONE.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.SOLID);
            }
        }
    }
    
    private static void buildGroundFloor(BuildBlueprint blueprint, BlockPos anchor) {
        for (int x = 0; x < WIDTH; x++) {
            for (int z = 0; z < DEPTH; z++) {
                BlockPos pos = anchor.offset(x, 0, z);
                blueprint.addBlock(pos, Blocks.OAK_PLANKS.defaultBlockState(), 95, BuildBlockEntry.BlockCategory.SOLID);
            }
        }
        
        for (int y = 1; y <= 4; y++) {
            for (int x = 0; x < WIDTH; x++) {
                for (int z = 0; z < DEPTH; z++) {
                    // Only perimeter cells get blocks. The interior of each wall row is left
                    // unset, so rooms stay open.
                    if (x == 0 || x == WIDTH - 1 || z == 0 || z == DEPTH - 1) {
                        BlockPos pos = anchor.offset(x, y, z);
                        
                        // The door takes column x = 5 of the z = 0 wall. y = 1 gets the lower half
                        // and y = 2 the upper half, both with the same facing so the two halves
                        // match.
                        if (z == 0 && x == 5 && (y == 1 || y == 2)) {
                            if (y == 1) {
                                BlockState door = Blocks.OAK_DOOR.defaultBlockState()
                                    .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH)
                                    .setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.LOWER);
                                blueprint.addBlock(pos, door, 90, BuildBlockEntry.BlockCategory.DECORATION);
                            } else {
                                BlockState door = Blocks.OAK_DOOR.defaultBlockState()
                                    .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH)
                                    .setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.UPPER);
                                blueprint.addBlock(pos, door, 90, BuildBlockEntry.BlockCategory.DECORATION);
                            }
                        }
                        else if (y >= 2 && y <= 3) {
                            // On the x = 0 and x = 10 walls, two 2-wide windows sit at z 3-4 and
                            // 7-8. NORTH and SOUTH are set true so the panes join along a wall
                            // that runs north to south.
                            if ((x == 0 || x == WIDTH - 1) && ((z >= 3 && z <= 4) || (z >= 7 && z <= 8))) {
                                BlockState glass = Blocks.GLASS_PANE.defaultBlockState().setValue(PipeBlock.NORTH, true).setValue(PipeBlock.SOUTH, true);
                                blueprint.addBlock(pos, glass, 90, BuildBlockEntry.BlockCategory.DECORATION);
                            } else if ((z == 0 || z == DEPTH - 1) && ((x >= 2 && x <= 3) || (x >= 7 && x <= 8))) {
                                BlockState glass = Blocks.GLASS_PANE.defaultBlockState().setValue(PipeBlock.EAST, true).setValue(PipeBlock.WEST, true);
                                blueprint.addBlock(pos, glass, 90, BuildBlockEntry.BlockCategory.DECORATION);
                            } else {
                                blueprint.addBlock(pos, Blocks.STONE_BRICKS.defaultBlockState(), 90, BuildBlockEntry.BlockCategory.SOLID);
                            }
                        } else {
                            // Rows y = 1 and y = 4, and every wall cell outside the door and
                            // window ranges, end up as stone bricks.
                            blueprint.addBlock(pos, Blocks.STONE_BRICKS.defaultBlockState(), 90, BuildBlockEntry.BlockCategory.SOLID);
                        }
                    }
                }
            }
        }
    }
    
    private static void buildFirstFloor(BuildBlueprint blueprint, BlockPos anchor) {
        for (int x = 0; x < WIDTH; x++) {
            for (int z = 0; z < DEPTH; z++) {
                // Leaves a 1 by 4 stairwell at x = 2, z 3 to 6 in the y = 5 floor. The
                // ground-floor flight along x = 2 ends at (2, 5, 6), inside this opening.
                if (x == 2 && z >= 3 && z <= 6) {
                    continue;
                }
                BlockPos pos = anchor.offset(x, 5, z);
                blueprint.addBlock(pos, Blocks.SPRUCE_PLANKS.defaultBlockState(), 95, BuildBlockEntry.BlockCategory.SOLID);
            }
        }
        
        for (int y = 6; y <= 9; y++) {
            for (int x = 0; x < WIDTH; x++) {
                for (int z = 0; z < DEPTH; z++) {
                    if (x == 0 || x == WIDTH - 1 || z == 0 || z == DEPTH - 1) {
                        BlockPos pos = anchor.offset(x, y, z);
                        
                        // Walls here span y 6 to 9, with window rows at y 7 and 8.
                        if (y == 7 || y == 8) {
                            if ((x == 0 || x == WIDTH - 1) && ((z >= 3 && z <= 4) || (z >= 7 && z <= 8))) {
                                BlockState glass = Blocks.GLASS_PANE.defaultBlockState().setValue(PipeBlock.NORTH, true).setValue(PipeBlock.SOUTH, true);
                                blueprint.addBlock(pos, glass, 90, BuildBlockEntry.BlockCategory.DECORATION);
                            } else if ((z == 0 || z == DEPTH - 1) && ((x >= 3 && x <= 4) || (x >= 7 && x <= 8))) {
                                BlockState glass = Blocks.GLASS_PANE.defaultBlockState().setValue(PipeBlock.EAST, true).setValue(PipeBlock.WEST, true);
                                blueprint.addBlock(pos, glass, 90, BuildBlockEntry.BlockCategory.DECORATION);
                            } else {
                                blueprint.addBlock(pos, Blocks.SPRUCE_PLANKS.defaultBlockState(), 90, BuildBlockEntry.BlockCategory.SOLID);
                            }
                        } else {
                            blueprint.addBlock(pos, Blocks.SPRUCE_PLANKS.defaultBlockState(), 90, BuildBlockEntry.BlockCategory.SOLID);
                        }
                    }
                }
            }
        }
    }
    
    private static void buildSecondFloor(BuildBlueprint blueprint, BlockPos anchor) {
        for (int x = 0; x < WIDTH; x++) {
            for (int z = 0; z < DEPTH; z++) {
                // Opens x = 8, z 3 to 6 in the y = 10 floor for the second flight, whose top step
                // is at (8, 10, 6).
                if (x == 8 && z >= 3 && z <= 6) {
                    continue;
                }
                BlockPos pos = anchor.offset(x, 10, z);
                blueprint.addBlock(pos, Blocks.DARK_OAK_PLANKS.defaultBlockState(), 95, BuildBlockEntry.BlockCategory.SOLID);
            }
        }
        
        // Only three wall rows (y 11 to 13) are built here. The roof's first layer at y = 14 sits
        // directly on the y = 13 row.
        for (int y = 11; y <= 13; y++) {
            for (int x = 0; x < WIDTH; x++) {
                for (int z = 0; z < DEPTH; z++) {
                    if (x == 0 || x == WIDTH - 1 || z == 0 || z == DEPTH - 1) {
                        BlockPos pos = anchor.offset(x, y, z);
                        
                        if (y == 11 || y == 12) {
                            // Each wall gets a single window 3 wide at index 4 to 6, centred on
                            // the 11-wide wall, for y 11 and 12.
                            if ((x == 0 || x == WIDTH - 1) && (z >= 4 && z <= 6)) {
                                BlockState glass = Blocks.GLASS_PANE.defaultBlockState().setValue(PipeBlock.NORTH, true).setValue(PipeBlock.SOUTH, true);
                                blueprint.addBlock(pos, glass, 90, BuildBlockEntry.BlockCategory.DECORATION);
                            } else if ((z == 0 || z == DEPTH - 1) && (x >= 4 && x <= 6)) {
                                BlockState glass = Blocks.GLASS_PANE.defaultBlockState().setValue(PipeBlock.EAST, true).setValue(PipeBlock.WEST, true);
                                blueprint.addBlock(pos, glass, 90, BuildBlockEntry.BlockCategory.DECORATION);
                            } else {
                                blueprint.addBlock(pos, Blocks.DARK_OAK_PLANKS.defaultBlockState(), 90, BuildBlockEntry.BlockCategory.SOLID);
                            }
                        } else {
                            blueprint.addBlock(pos, Blocks.DARK_OAK_PLANKS.defaultBlockState(), 90, BuildBlockEntry.BlockCategory.SOLID);
                        }
                    }
                }
            }
        }
        
        // Places the table at the room centre (5, 11, 5), the same offset that getMarkerOffset
        // returns.
        BlockPos tablePos = anchor.offset(5, 11, 5);
        BlockState table = ModBlocks.KITCHEN_TABLE.get().defaultBlockState()
            .setValue(KitchenTableBlock.FACING, Direction.SOUTH);
        blueprint.addBlock(tablePos, table, 85, BuildBlockEntry.BlockCategory.DECORATION);
        
        // The chair sits one block south of the table (+z) and faces north, toward it.
        BlockPos chairPos = anchor.offset(5, 11, 6);
        BlockState chair = ModBlocks.CHAIR.get().defaultBlockState()
            .setValue(ChairBlock.FACING, Direction.NORTH);
        blueprint.addBlock(chairPos, chair, 85, BuildBlockEntry.BlockCategory.DECORATION);
        
    }
    
    /**
     * Each layer fills a square that shrinks by one block on every side per step. The border gets
     * clay tiles facing the centre, and the inside gets dark oak planks, so every layer is solid.
     * For the 11 by 11 footprint, layer 0 at y = 14 covers x and z 0 to 10, and layer 4 at y = 18
     * covers 4 to 6 with one plank at (5, 18, 5).
     */
    private static void buildRoof(BuildBlueprint blueprint, BlockPos anchor) {
        int roofBaseY = 14;
        
        int wallInset = 1;
        // maxInset is 11 / 2 = 5, so the loop runs for layers 0 to 4.
        int maxInset = Math.min(WIDTH, DEPTH) / 2;
        
        // Each layer steps one block inward on every side.
        for (int layer = 0; layer < maxInset; layer++) {
            int y = roofBaseY + layer;
            int inset = layer;
            
            if (inset * 2 >= WIDTH - wallInset || inset * 2 >= DEPTH - wallInset) {
                break;
            }
            
            // This is the north edge row (z = inset) and includes both corners. SOUTH points its
            // tiles toward the centre.
            for (int x = inset; x < WIDTH - inset; x++) {
                blueprint.addBlock(anchor.offset(x, y, inset), 
                    ModBlocks.ROOF_CLAY_TILE.get().defaultBlockState()
                        .setValue(RoofBlock.FACING, Direction.SOUTH), 
                    88, BuildBlockEntry.BlockCategory.ROOF);
            }
            
            for (int x = inset; x < WIDTH - inset; x++) {
                blueprint.addBlock(anchor.offset(x, y, DEPTH - 1 - inset), 
                    ModBlocks.ROOF_CLAY_TILE.get().defaultBlockState()
                        .setValue(RoofBlock.FACING, Direction.NORTH), 
                    88, BuildBlockEntry.BlockCategory.ROOF);
            }
            
            // The side columns start at inset+1 and stop before DEPTH-1-inset. This way the corner
            // cells, already set by the two rows, are not added a second time.
            for (int z = inset + 1; z < DEPTH - 1 - inset; z++) {
                blueprint.addBlock(anchor.offset(inset, y, z), 
                    ModBlocks.ROOF_CLAY_TILE.get().defaultBlockState()
                        .setValue(RoofBlock.FACING, Direction.EAST), 
                    88, BuildBlockEntry.BlockCategory.ROOF);
            }
            
            for (int z = inset + 1; z < DEPTH - 1 - inset; z++) {
                blueprint.addBlock(anchor.offset(WIDTH - 1 - inset, y, z), 
                    ModBlocks.ROOF_CLAY_TILE.get().defaultBlockState()
                        .setValue(RoofBlock.FACING, Direction.WEST), 
                    88, BuildBlockEntry.BlockCategory.ROOF);
            }
            
            // Fills the inside of the ring. Layer 0 adds 9 by 9 = 81 planks, and layer 4 adds just
            // one.
            for (int x = inset + 1; x < WIDTH - 1 - inset; x++) {
                for (int z = inset + 1; z < DEPTH - 1 - inset; z++) {
                    blueprint.addBlock(anchor.offset(x, y, z), 
                        Blocks.DARK_OAK_PLANKS.defaultBlockState(), 85, BuildBlockEntry.BlockCategory.ROOF);
                }
            }
        }
        
        // Slab cap above the last layer
        int ridgeY = roofBaseY + maxInset;
        // ridgeY is 14 + 5 = 19. Since 10 < 11, the loop runs x and z from 5 to 5 only, which
        // places a single slab at (5, 19, 5) on top of the last plank.
        if (maxInset * 2 < WIDTH && maxInset * 2 < DEPTH) {
            for (int x = maxInset; x < WIDTH - maxInset; x++) {
                for (int z = maxInset; z < DEPTH - maxInset; z++) {
                    blueprint.addBlock(anchor.offset(x, ridgeY, z), 
                        Blocks.DARK_OAK_SLAB.defaultBlockState(), 85, BuildBlockEntry.BlockCategory.ROOF);
                }
            }
        }
    }
    
    private static void buildStaircase(BuildBlueprint blueprint, BlockPos anchor) {
        // Each step rises one in y and moves one in +z. The ground flight goes from (2, 1, 2) to
        // (2, 5, 6), and its last step lies in the first-floor opening.
        for (int i = 0; i < 5; i++) {
            int z = 2 + i;
            int y = 1 + i;
            BlockPos pos = anchor.offset(2, y, z);
            
            BlockState stair = Blocks.OAK_STAIRS.defaultBlockState()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH);
            // Stairs use the SOLID category, unlike the other furnishings, which are DECORATION.
            blueprint.addBlock(pos, stair, 88, BuildBlockEntry.BlockCategory.SOLID);
        }
        
        // The second flight uses x = 8, from (8, 6, 2) to (8, 10, 6), so it lies on the opposite
        // side from the lower flight.
        for (int i = 0; i < 5; i++) {
            int z = 2 + i;
            int y = 6 + i;
            BlockPos pos = anchor.offset(8, y, z);
            
            BlockState stair = Blocks.SPRUCE_STAIRS.defaultBlockState()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH);
            blueprint.addBlock(pos, stair, 88, BuildBlockEntry.BlockCategory.SOLID);
        }
        
    }
    
    /**
     * Pots go one block above the floors at y = 0 and y = 5, at inside cells next to the walls.
     */
    private static void addDecorations(BuildBlueprint blueprint, BlockPos anchor) {
        addFlowerPot(blueprint, anchor.offset(1, 1, 1));
        addFlowerPot(blueprint, anchor.offset(WIDTH - 2, 1, 1));
        addFlowerPot(blueprint, anchor.offset(1, 6, 2));
        addFlowerPot(blueprint, anchor.offset(WIDTH - 2, 6, 8));
        
        // Builds a 2 by 2 bookshelf block against the north wall (z = 0) of the second floor, at x
        // 1 and 2 and y 11 and 12.
        blueprint.addBlock(anchor.offset(1, 11, 1), 
            Blocks.BOOKSHELF.defaultBlockState(), 85, BuildBlockEntry.BlockCategory.DECORATION);
        blueprint.addBlock(anchor.offset(2, 11, 1), 
            Blocks.BOOKSHELF.defaultBlockState(), 85, BuildBlockEntry.BlockCategory.DECORATION);
        blueprint.addBlock(anchor.offset(1, 12, 1), 
            Blocks.BOOKSHELF.defaultBlockState(), 85, BuildBlockEntry.BlockCategory.DECORATION);
        blueprint.addBlock(anchor.offset(2, 12, 1), 
            Blocks.BOOKSHELF.defaultBlockState(), 85, BuildBlockEntry.BlockCategory.DECORATION);
        
        // The chest takes the inside north-east corner (9, 11, 1) and faces south, into the room.
        BlockState chest = Blocks.CHEST.defaultBlockState()
            .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH);
        blueprint.addBlock(anchor.offset(WIDTH - 2, 11, 1), 
            chest, 85, BuildBlockEntry.BlockCategory.DECORATION);
        
        addTorches(blueprint, anchor);
    }
    
    private static void addFlowerPot(BuildBlueprint blueprint, BlockPos pos) {
        blueprint.addBlock(pos, Blocks.POTTED_POPPY.defaultBlockState(), 80, BuildBlockEntry.BlockCategory.DECORATION);
    }
    
    /**
     * Places one torch per side wall on each storey, at mid-wall z = 11 / 2 = 5 and heights y 3, 8
     * and 12. Torches at x = 1 face EAST, away from the x = 0 wall, and torches at x = 9 face
     * WEST, away from the x = 10 wall.
     */
    private static void addTorches(BuildBlueprint blueprint, BlockPos anchor) {
        addWallTorch(blueprint, anchor.offset(1, 3, DEPTH / 2), Direction.EAST);
        addWallTorch(blueprint, anchor.offset(WIDTH - 2, 3, DEPTH / 2), Direction.WEST);
        addWallTorch(blueprint, anchor.offset(1, 8, DEPTH / 2), Direction.EAST);
        addWallTorch(blueprint, anchor.offset(WIDTH - 2, 8, DEPTH / 2), Direction.WEST);
        addWallTorch(blueprint, anchor.offset(1, 12, DEPTH / 2), Direction.EAST);
        addWallTorch(blueprint, anchor.offset(WIDTH - 2, 12, DEPTH / 2), Direction.WEST);
    }
    
    /**
     * A wall torch's facing points away from the block it hangs on. The caller must therefore pass
     * the direction from the wall toward the room.
     */
    private static void addWallTorch(BuildBlueprint blueprint, BlockPos pos, Direction facing) {
        BlockState torch = Blocks.WALL_TORCH.defaultBlockState()
            .setValue(BlockStateProperties.HORIZONTAL_FACING, facing);
        blueprint.addBlock(pos, torch, 80, BuildBlockEntry.BlockCategory.DECORATION);
    }
    
    /**
     * A new array is built on each call, holding the table's offset (5, 11, 5).
     */
    public static int[] getMarkerOffset() {
        return new int[]{5, 11, 5};
    }
    
    /**
     * With the current constants this returns {11, 19, 13}. The depth is two more than DEPTH, the
     * same count as the cobblestone rows at z -2 and -1.
     */
    public static int[] getStructureDimensions() {
        return new int[]{WIDTH, HEIGHT + 4, DEPTH + 2};
    }
}
