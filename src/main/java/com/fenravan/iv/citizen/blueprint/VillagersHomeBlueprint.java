/*
 * Builds the block lists for five sizes of a villager house, and answers layout questions about
 * those houses. createVillagersHome clamps the level to 1..5 and hands off to one builder per
 * level. Each builder fills a new BuildBlueprint through shared helpers in a fixed order:
 * foundation, corner blocks from Level 2 on, outer walls, entrance, windows and roof, then
 * interior walls, doors, kitchen, bathroom, beds, furniture and lights. Every placement is an
 * addBlock call with an offset from origin, a block state, a number and a category, and many
 * positions are added more than once with different numbers. The static query methods return
 * hard-coded offsets and boxes written to match the builders' coordinates, so a layout change in a
 * builder needs the same change there. populateRecordCabinets works on the live world after
 * building and puts a disc into each empty record cabinet it finds near a position.
 */
package com.fenravan.iv.citizen.blueprint;

import com.fenravan.iv.registry.ModBlocks;
import com.fenravan.iv.registry.ModItems;
import com.fenravan.iv.world.level.block.ChairBlock;
import com.fenravan.iv.world.level.block.FridgeBlock;
import com.fenravan.iv.world.level.block.KitchenCabinetBlock;
import com.fenravan.iv.world.level.block.KitchenCounterBlock;
import com.fenravan.iv.world.level.block.KitchenCounterCornerBlock;
import com.fenravan.iv.world.level.block.KitchenSinkBlock;
import com.fenravan.iv.world.level.block.KitchenTableBlock;
import com.fenravan.iv.world.level.block.RecordCabinetBlock;
import com.fenravan.iv.world.level.block.RoofBlock;
import com.fenravan.iv.world.level.block.ShowerBlock;
import com.fenravan.iv.world.level.block.SinkBlock;
import com.fenravan.iv.world.level.block.StoveTopBlock;
import com.fenravan.iv.world.level.block.ToasterBlock;
import com.fenravan.iv.world.level.block.ToiletBlock;
import com.fenravan.iv.world.level.block.ToiletPaperHolderBlock;
import com.fenravan.iv.world.level.block.TowelHolderBlock;
import com.fenravan.iv.world.level.block.doors.AbstractSwingDoorBlock;
import com.fenravan.iv.world.level.block.entity.RecordCabinetBlockEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.PipeBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Defines Villagers Home blueprints for levels 1-5.
 * 
 * Level = Beds:
 * - Level 1: 4 beds, 1 floor, 15x6x17
 * - Level 2: 6 beds, 1 floor, 17x6x17
 * - Level 3: 8 beds, 2 floors, 17x10x19
 * - Level 4: 10 beds, 2 floors, 19x10x21
 * - Level 5: 12 beds, 2 floors, 21x10x23
 * 
 * All versions include: foundation, walls, pointed roof, furnished kitchen,
 * bathroom with shower, doors on all entrances, windows, ceiling lights,
 * and villagers home block marker.
 */
public class VillagersHomeBlueprint {

    /**
     * Used by createVillagersHome and by each level builder, which logs the size of its finished
     * blueprint.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(VillagersHomeBlueprint.class);

    /**
     * Single-argument form that builds the Level 1 house at origin, the same as passing level 1.
     */
    public static BuildBlueprint createVillagersHome(BlockPos origin) {
        return createVillagersHome(origin, 1);
    }

    /**
     * Clamps the level before dispatching, so 0 or a negative value builds Level 1 and 6 or more
     * builds Level 5. The static query methods further down take level unclamped and use their own
     * default case for values outside 1..5.
     */
    public static BuildBlueprint createVillagersHome(BlockPos origin, int level) {
        // Example: level 9 gives min(5, 9) = 5, then max(1, 5) = 5; level -3 gives min(5, -3) =
        // -3, then max(1, -3) = 1.
        level = Math.max(1, Math.min(5, level));
        LOGGER.info("Creating Villagers Home Level {} at {}", level, origin);
        
        // Each case builds a new blueprint; nothing is cached between calls.
        switch (level) {
            case 1: return createLevel1(origin);
            case 2: return createLevel2(origin);
            case 3: return createLevel3(origin);
            case 4: return createLevel4(origin);
            case 5: return createLevel5(origin);
            default: return createLevel1(origin);
        }
    }

    // =========================================================================
    // LEVEL 1: 4 Beds, 1 Floor, 15x6x17
    // =========================================================================
    private static BuildBlueprint createLevel1(BlockPos origin) {
        // The third constructor argument is a text label. The geometry below comes only from W, D
        // and H, not from this text.
        BuildBlueprint bp = new BuildBlueprint("Villagers Home Level 1", origin, "15x6x17 - 4 Beds");
        // W runs along x (0..14), D along z (0..16). H = 5 is the top wall row, so the walls fill
        // y 1..5 and the roof starts at y 6. The 6 in the label counts the rows y 0..5.
        final int W = 15, D = 17, H = 5;
        
        // Cobblestone over the full 15x17 footprint at y 0. Some of these positions are added
        // again later, for example by the bathroom floor.
        buildFoundation(bp, origin, W, D, Blocks.COBBLESTONE.defaultBlockState());
        // Oak logs in the four corner columns and planks everywhere else along the edge, for y
        // 1..5.
        buildExteriorWalls(bp, origin, W, D, H, Blocks.OAK_PLANKS.defaultBlockState(), Blocks.OAK_LOG.defaultBlockState());
        // Three steps at z = -1, one block outside the front wall, on x 6..8 around the door
        // column.
        addEntranceStairs(bp, origin, W);
        // The front door at (7,1,0) lines up with the steps and with the corridor that the hallway
        // walls leave at x = 7.
        placeEntranceDoor(bp, origin, W / 2, 1, 0, Direction.SOUTH);
        // Ground-floor panes at y 2..3, added on positions the wall call has already added.
        addWindows(bp, origin, W, D, 2, 3);
        // The roof starts one row above the top wall row. With min(15,17) / 2 = 7 layers it steps
        // in up to y 12 and gets a slab cap at y 13.
        buildPointedRoof(bp, origin, W, D, H + 1, ModBlocks.ROOF_CLAY_TILE.get().defaultBlockState(), 
                         Blocks.OAK_PLANKS.defaultBlockState(), Blocks.OAK_SLAB.defaultBlockState());
        
        // Hallway divider walls z=1-11
        buildHallwayWallsZ(bp, origin, W / 2 - 1, 1, 12, H);
        // Together with the wall at x = 6, this leaves a one-block corridor at x = 7 that lines up
        // with the front door.
        buildHallwayWallsZ(bp, origin, W / 2 + 1, 1, 12, H);
        // The kitchen door is cut into the x = 6 hallway wall at z = 3, inside the z 1..4 band the
        // kitchen fills. placeCustomDoor adds air at this wall position and then adds the door.
        placeKitchenDoor(bp, origin, W / 2 - 1, 1, 3, Direction.EAST);
        // Mirror of the kitchen door in the x = 8 wall, opening to the bathroom side.
        placeBathroomDoor(bp, origin, W / 2 + 1, 1, 3, Direction.WEST);
        
        // Kitchen/bathroom walls z=5
        buildInternalWallZ(bp, origin, 1, W / 2 - 2, 5, H);
        // Right half of the z = 5 wall, covering x 9..13. With the left half (x 1..5) it separates
        // the kitchen and bathroom from the bedrooms, while x 6..8 stays part of the hallway.
        buildInternalWallZ(bp, origin, W / 2 + 2, W - 2, 5, H);
        // The kitchen is anchored at (1,1,1), and its furniture fills x 1..5, z 1..4. That is the
        // same box getKitchenRegions reports for the ground floor.
        buildKitchen(bp, origin, 1, 1, 1);
        // The bathroom is anchored at x = W - 4 = 11. Its diorite cell covers x 11..13, and its
        // fixtures sit two blocks west at x 9..10.
        buildBathroom(bp, origin, W - 4, 1, 1);
        
        // Bedroom dividers z=10, doors at y=1
        buildInternalWallZ(bp, origin, 1, W / 2 - 2, 10, H);
        // Second divider at z = 10 on x 9..13. Each bedroom is then the band z 6..9 between the z
        // = 5 and z = 10 walls.
        buildInternalWallZ(bp, origin, W / 2 + 2, W - 2, 10, H);
        // Doors at z = 7 in the two hallway walls lead into the left and right bedrooms. Their
        // offsets are the first two entries of getBedroomDoorOffsets.
        placeBedroomDoor(bp, origin, W / 2 - 1, 1, 7, Direction.EAST);
        placeBedroomDoor(bp, origin, W / 2 + 1, 1, 7, Direction.WEST);
        
        // Bedroom 1: Red + Blue
        placeSingleBed(bp, origin, 2, 1, 6, Blocks.RED_BED.defaultBlockState(), Direction.EAST);
        // The given spot is the foot and the head goes one block in the facing direction, so this
        // bed covers (2,1,8) and (3,1,8).
        placeSingleBed(bp, origin, 2, 1, 8, Blocks.BLUE_BED.defaultBlockState(), Direction.EAST);
        // Chest and barrel go at x = 5, between the bed heads at x = 3 and the hallway wall at x =
        // 6.
        bp.addBlock(origin.offset(5, 1, 6), Blocks.CHEST.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.MECHANICAL);
        bp.addBlock(origin.offset(5, 1, 8), Blocks.BARREL.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.MECHANICAL);
        
        // Bedroom 2: Green + Yellow
        placeSingleBed(bp, origin, W - 4, 1, 6, Blocks.GREEN_BED.defaultBlockState(), Direction.WEST);
        // The right-hand beds face WEST: the foot is at x = W - 4 = 11 and the head at x = 10,
        // mirroring the left room.
        placeSingleBed(bp, origin, W - 4, 1, 8, Blocks.YELLOW_BED.defaultBlockState(), Direction.WEST);
        // Storage goes at x = W - 6 = 9, just west of the bed heads at x = 10 and next to the
        // hallway wall at x = 8.
        bp.addBlock(origin.offset(W - 6, 1, 6), Blocks.CHEST.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.MECHANICAL);
        bp.addBlock(origin.offset(W - 6, 1, 8), Blocks.BARREL.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.MECHANICAL);
        
        // Villagers home marker
        bp.addBlock(origin.offset(W / 2, 1, D - 4),
                ModBlocks.VILLAGERS_HOME.get().defaultBlockState(), 500, BuildBlockEntry.BlockCategory.MECHANICAL);
        
        // Records and furniture
        bp.addBlock(origin.offset(2, 1, D - 2), Blocks.BOOKSHELF.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.DECORATION);
        // A 2x2 bookshelf block at x 2..3, y 1..2, on the row z = D - 2 = 15, in front of the back
        // wall at z = 16.
        bp.addBlock(origin.offset(3, 1, D - 2), Blocks.BOOKSHELF.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(origin.offset(2, 2, D - 2), Blocks.BOOKSHELF.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(origin.offset(3, 2, D - 2), Blocks.BOOKSHELF.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.DECORATION);
        // Record cabinet at (12,1,15) facing SOUTH. populateRecordCabinets can later put a disc
        // into it in the live world if it is empty.
        bp.addBlock(origin.offset(W - 3, 1, D - 2),
                ModBlocks.RECORD_CABINET.get().defaultBlockState()
                        .setValue(RecordCabinetBlock.FACING, Direction.SOUTH),
                100, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(origin.offset(W - 3, 2, D - 2), Blocks.BOOKSHELF.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.DECORATION);
        // One state is reused for every north-facing chair. A BlockState is immutable, so sharing
        // it between addBlock calls cannot let one placement change another.
        BlockState chairNorth = ModBlocks.CHAIR.get().defaultBlockState().setValue(ChairBlock.FACING, Direction.NORTH);
        // Chairs at x = 5 and x = 9 sit on either side of the flower pot at x = 7, all on row z =
        // 15.
        bp.addBlock(origin.offset(W / 2 - 2, 1, D - 2), chairNorth, 100, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(origin.offset(W / 2 + 2, 1, D - 2), chairNorth, 100, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(origin.offset(W / 2, 1, D - 2), Blocks.FLOWER_POT.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.DECORATION);
        
        // Lanterns on the top wall row y = 5, hanging just under the first roof layer at y 6.
        addCeilingLights(bp, origin, W, D, H);
        
        // getTotalBlocks is read after the last addBlock call, so the logged count is for the
        // finished blueprint.
        LOGGER.info("Villagers Home Level 1 created with {} blocks, 4 beds", bp.getTotalBlocks());
        return bp;
    }

    // =========================================================================
    // LEVEL 2: 6 Beds, 1 Floor, 17x6x17
    // =========================================================================
    private static BuildBlueprint createLevel2(BlockPos origin) {
        BuildBlueprint bp = new BuildBlueprint("Villagers Home Level 2", origin, "17x6x17 - 6 Beds");
        // Same depth as Level 1 but two blocks wider. W / 2 = 8 moves the hallway walls to x 7 and
        // 9 and the corridor to x 8.
        final int W = 17, D = 17, H = 5;
        
        buildFoundation(bp, origin, W, D, Blocks.COBBLESTONE.defaultBlockState());
        // Iron blocks at the four foundation corners. They are added after the cobblestone at the
        // same positions, with 100 against its 10.
        addCornerBlocks(bp, origin, W, D, Blocks.IRON_BLOCK.defaultBlockState());
        buildExteriorWalls(bp, origin, W, D, H, Blocks.OAK_PLANKS.defaultBlockState(), Blocks.OAK_LOG.defaultBlockState());
        addEntranceStairs(bp, origin, W);
        placeEntranceDoor(bp, origin, W / 2, 1, 0, Direction.SOUTH);
        addWindows(bp, origin, W, D, 2, 3);
        buildPointedRoof(bp, origin, W, D, H + 1, ModBlocks.ROOF_CLAY_TILE.get().defaultBlockState(), 
                         Blocks.OAK_PLANKS.defaultBlockState(), Blocks.OAK_SLAB.defaultBlockState());
        
        // Hallway divider walls z=1-11
        buildHallwayWallsZ(bp, origin, W / 2 - 1, 1, 12, H);
        // The hallway walls are at x = 7 and x = 9 here because W / 2 = 8.
        buildHallwayWallsZ(bp, origin, W / 2 + 1, 1, 12, H);
        placeKitchenDoor(bp, origin, W / 2 - 1, 1, 3, Direction.EAST);
        placeBathroomDoor(bp, origin, W / 2 + 1, 1, 3, Direction.WEST);
        
        // Kitchen/bathroom walls z=5
        buildInternalWallZ(bp, origin, 1, W / 2 - 2, 5, H);
        // The right half of the z = 5 wall now runs x 10..15.
        buildInternalWallZ(bp, origin, W / 2 + 2, W - 2, 5, H);
        buildKitchen(bp, origin, 1, 1, 1);
        // startX = W - 4 = 13, so the diorite cell covers x 13..15 and the fixtures go at x
        // 11..12.
        buildBathroom(bp, origin, W - 4, 1, 1);
        
        // Bedroom dividers z=10, doors at y=1
        buildInternalWallZ(bp, origin, 1, W / 2 - 2, 10, H);
        // The right bedroom divider also spans x 10..15.
        buildInternalWallZ(bp, origin, W / 2 + 2, W - 2, 10, H);
        placeBedroomDoor(bp, origin, W / 2 - 1, 1, 7, Direction.EAST);
        placeBedroomDoor(bp, origin, W / 2 + 1, 1, 7, Direction.WEST);
        
        // Bedroom 1: Red + Blue
        placeSingleBed(bp, origin, 2, 1, 6, Blocks.RED_BED.defaultBlockState(), Direction.EAST);
        placeSingleBed(bp, origin, 2, 1, 8, Blocks.BLUE_BED.defaultBlockState(), Direction.EAST);
        bp.addBlock(origin.offset(5, 1, 6), Blocks.CHEST.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.MECHANICAL);
        bp.addBlock(origin.offset(5, 1, 8), Blocks.BARREL.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.MECHANICAL);
        
        // Bedroom 2: Green + Yellow
        placeSingleBed(bp, origin, W - 4, 1, 6, Blocks.GREEN_BED.defaultBlockState(), Direction.WEST);
        placeSingleBed(bp, origin, W - 4, 1, 8, Blocks.YELLOW_BED.defaultBlockState(), Direction.WEST);
        bp.addBlock(origin.offset(W - 6, 1, 6), Blocks.CHEST.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.MECHANICAL);
        bp.addBlock(origin.offset(W - 6, 1, 8), Blocks.BARREL.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.MECHANICAL);
        
        // Bedroom 3: Purple + Cyan (bottom-left)
        buildInternalWallZ(bp, origin, 1, 5, D - 5, H);
        // Door at x = 3 in the new z = D - 5 = 12 wall, facing NORTH. It is the third entry of
        // getBedroomDoorOffsets for Level 2 and the one getDoorAnchorForRoom returns for room 2.
        placeBedroomDoor(bp, origin, 3, 1, D - 5, Direction.NORTH);
        // Side wall at x = 6 for z 12..15, because the exclusive upper bound is D - 1 = 16. It
        // closes the room's east side from the z = 12 wall to the back wall.
        buildHallwayWallsZ(bp, origin, 6, D - 5, D - 1, H);
        // Second door into the same room at (6,1,14), in the side wall. It is the fourth door
        // entry for this level.
        placeBedroomDoor(bp, origin, 6, 1, D - 3, Direction.WEST);
        // These beds start at x = 1, against the west wall: (1,1,13)-(2,1,13) here and
        // (1,1,15)-(2,1,15) next.
        placeSingleBed(bp, origin, 1, 1, D - 4, Blocks.PURPLE_BED.defaultBlockState(), Direction.EAST);
        placeSingleBed(bp, origin, 1, 1, D - 2, Blocks.CYAN_BED.defaultBlockState(), Direction.EAST);
        // The chest at (1,1,14) sits on the column of the two bed feet, between them.
        bp.addBlock(origin.offset(1, 1, D - 3), Blocks.CHEST.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.MECHANICAL);
        
        // Villagers home marker and records
        bp.addBlock(origin.offset(W / 2, 1, D - 4),
                ModBlocks.VILLAGERS_HOME.get().defaultBlockState(), 500, BuildBlockEntry.BlockCategory.MECHANICAL);
        
        // The back-row bookshelves move to the right side, x 13..14, because the new bottom-left
        // bedroom fills x 1..5 at z 13..15.
        bp.addBlock(origin.offset(W - 3, 1, D - 2), Blocks.BOOKSHELF.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(origin.offset(W - 4, 1, D - 2), Blocks.BOOKSHELF.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(origin.offset(W - 3, 2, D - 2), Blocks.BOOKSHELF.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(origin.offset(W - 4, 2, D - 2), Blocks.BOOKSHELF.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.DECORATION);
        // Record cabinet at (14,1,13), with a jukebox above it at y 2.
        bp.addBlock(origin.offset(W - 3, 1, D - 4),
                ModBlocks.RECORD_CABINET.get().defaultBlockState()
                        .setValue(RecordCabinetBlock.FACING, Direction.SOUTH),
                100, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(origin.offset(W - 3, 2, D - 4), Blocks.JUKEBOX.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.MECHANICAL);
        bp.addBlock(origin.offset(6, 1, D - 2), Blocks.OAK_PLANKS.defaultBlockState(), 90, BuildBlockEntry.BlockCategory.SOLID);
        BlockState chairNorth = ModBlocks.CHAIR.get().defaultBlockState().setValue(ChairBlock.FACING, Direction.NORTH);
        // Chairs at x = 7 and x = 10 flank the flower pot at x = 8 on the back row.
        bp.addBlock(origin.offset(7, 1, D - 2), chairNorth, 100, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(origin.offset(W / 2 + 2, 1, D - 2), chairNorth, 100, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(origin.offset(W / 2, 1, D - 2), Blocks.FLOWER_POT.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.DECORATION);
        
        // Same five lantern spots as Level 1, shifted by the wider W: x 3 and 13, z 3 and 13,
        // centre (8,8).
        addCeilingLights(bp, origin, W, D, H);
        
        LOGGER.info("Villagers Home Level 2 created with {} blocks, 6 beds", bp.getTotalBlocks());
        return bp;
    }

    // =========================================================================
    // LEVEL 3: 8 Beds, 2 Floors, 17x10x19
    // =========================================================================
    private static BuildBlueprint createLevel3(BlockPos origin) {
        BuildBlueprint bp = new BuildBlueprint("Villagers Home Level 3", origin, "17x10x19 - 8 Beds (2 Floors)");
        // Two storeys. floorY = 5 is the floor between them, H = 9 is the top wall row, and the
        // roof starts at y 10.
        final int W = 17, D = 19, H = 9, floorY = 5;
        
        // Stone bricks replace cobblestone for the foundation from this level on.
        buildFoundation(bp, origin, W, D, Blocks.STONE_BRICKS.defaultBlockState());
        // Gold corner blocks on the foundation row, added after the stone bricks at the same
        // positions.
        addCornerBlocks(bp, origin, W, D, Blocks.GOLD_BLOCK.defaultBlockState());
        buildExteriorWalls(bp, origin, W, D, H, Blocks.OAK_PLANKS.defaultBlockState(), Blocks.OAK_LOG.defaultBlockState());
        addEntranceStairs(bp, origin, W);
        placeEntranceDoor(bp, origin, W / 2, 1, 0, Direction.SOUTH);
        addWindows(bp, origin, W, D, 2, 3);
        // Upper-floor panes at y 7..8, the same columns as the ground row of windows.
        addWindows(bp, origin, W, D, 7, 8);
        buildPointedRoof(bp, origin, W, D, H + 1, ModBlocks.ROOF_CLAY_TILE.get().defaultBlockState(), 
                         Blocks.OAK_PLANKS.defaultBlockState(), Blocks.OAK_SLAB.defaultBlockState());
        
        // ===== FLOOR 1 INTERIOR =====
        buildIntermediateFloor(bp, origin, W, D, floorY, W - 5, W - 3, D - 7, D - 4);
        
        // Ground-floor interior walls are 4 high (y 1..4), so they end right under the
        // intermediate floor at y 5.
        buildHallwayWallsZ(bp, origin, W / 2 - 1, 1, 12, 4);
        buildHallwayWallsZ(bp, origin, W / 2 + 1, 1, 12, 4);
        placeKitchenDoor(bp, origin, W / 2 - 1, 1, 3, Direction.EAST);
        placeBathroomDoor(bp, origin, W / 2 + 1, 1, 3, Direction.WEST);
        
        // The height here is also 4, for the same reason.
        buildInternalWallZ(bp, origin, 1, W / 2 - 2, 5, 4);
        buildInternalWallZ(bp, origin, W / 2 + 2, W - 2, 5, 4);
        // Ground kitchen at floor y 1. The upper one below uses floor2.
        buildKitchen(bp, origin, 1, 1, 1);
        // The ground bathroom floor is added on the foundation row y 0.
        buildBathroom(bp, origin, W - 4, 1, 1);
        
        // Bedroom dividers at z = 10 for the ground floor, again 4 high.
        buildInternalWallZ(bp, origin, 1, W / 2 - 2, 10, 4);
        buildInternalWallZ(bp, origin, W / 2 + 2, W - 2, 10, 4);
        placeBedroomDoor(bp, origin, W / 2 - 1, 1, 7, Direction.EAST);
        placeBedroomDoor(bp, origin, W / 2 + 1, 1, 7, Direction.WEST);
        
        placeSingleBed(bp, origin, 2, 1, 6, Blocks.RED_BED.defaultBlockState(), Direction.EAST);
        placeSingleBed(bp, origin, 2, 1, 8, Blocks.BLUE_BED.defaultBlockState(), Direction.EAST);
        bp.addBlock(origin.offset(5, 1, 6), Blocks.CHEST.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.MECHANICAL);
        bp.addBlock(origin.offset(5, 1, 8), Blocks.BARREL.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.MECHANICAL);
        placeSingleBed(bp, origin, W - 4, 1, 6, Blocks.GREEN_BED.defaultBlockState(), Direction.WEST);
        placeSingleBed(bp, origin, W - 4, 1, 8, Blocks.YELLOW_BED.defaultBlockState(), Direction.WEST);
        bp.addBlock(origin.offset(W - 6, 1, 6), Blocks.CHEST.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.MECHANICAL);
        bp.addBlock(origin.offset(W - 6, 1, 8), Blocks.BARREL.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.MECHANICAL);
        
        // Stairs rise from y 1 to y 4. The bottom step is at z = D - 4 = 15 and the top at z = D -
        // 7 = 12, in columns x = 14 and 13, inside the floor hole x 12..14, z 12..15.
        buildInternalStaircase(bp, origin, W - 3, 1, D - 7, floorY);
        
        // Stairwell landing and side walls
        {
            // sx is the stairs' east column, the same x passed to buildInternalStaircase.
            int sx = W - 3;
            // Spruce slabs for the landing.
            BlockState triLight = Blocks.SPRUCE_SLAB.defaultBlockState();
            // Landing slabs at the top of the stairs, flush with the upper floor
            bp.addBlock(origin.offset(sx, floorY, D - 8), triLight, 100, BuildBlockEntry.BlockCategory.SOLID);
            // The landing is at z = D - 8 = 11, one block north of the top step at z = 12. The
            // intermediate floor already added planks at both spots with 50; the slabs are added
            // there with 100.
            bp.addBlock(origin.offset(sx - 1, floorY, D - 8), triLight, 100, BuildBlockEntry.BlockCategory.SOLID);
            // Upper floor edge west of the stairwell
            for (int dz = D - 7; dz <= D - 4; dz++) {
                // x = sx - 2 = 12 is the hole's west column. Refilling it at the floor row leaves
                // an opening only over the two stair columns, x 13..14.
                bp.addBlock(origin.offset(sx - 2, floorY, dz), Blocks.SPRUCE_PLANKS.defaultBlockState(), 85, BuildBlockEntry.BlockCategory.SOLID);
            }
            // Wall west of the stairwell
            for (int fy = 1; fy < floorY; fy++) {
                for (int dz = D - 7; dz <= D - 4; dz++) {
                    // A solid plank wall under that edge, y 1..4, between the stairwell and the
                    // ground-floor room to its west.
                    bp.addBlock(origin.offset(sx - 2, fy, dz), Blocks.OAK_PLANKS.defaultBlockState(), 85, BuildBlockEntry.BlockCategory.SOLID);
                }
            }
            // Wall east of the stairwell, left open beside the bottom step
            for (int fy = 1; fy < floorY; fy++) {
                for (int dz = D - 7; dz <= D - 4; dz++) {
                    // z = D - 4 is the bottom step's row (startZ + height - 1 = 12 + 3), so column
                    // x = 15 gets air there on all four rows. The air uses 200, the same number
                    // placeCustomDoor uses when clearing.
                    if (dz == D - 4) {
                        bp.addBlock(origin.offset(sx + 1, fy, dz), Blocks.AIR.defaultBlockState(), 200, BuildBlockEntry.BlockCategory.SOLID);
                    } else {
                        bp.addBlock(origin.offset(sx + 1, fy, dz), Blocks.OAK_PLANKS.defaultBlockState(), 85, BuildBlockEntry.BlockCategory.SOLID);
                    }
                }
            }
        }
        
        // Villagers home marker - Floor 1
        bp.addBlock(origin.offset(W / 2, 1, D - 4),
                ModBlocks.VILLAGERS_HOME.get().defaultBlockState(), 500, BuildBlockEntry.BlockCategory.MECHANICAL);
        
        // Back-row bookshelves at x 2..3 come back here, because this level has no bottom-left
        // bedroom on the ground floor.
        bp.addBlock(origin.offset(2, 1, D - 2), Blocks.BOOKSHELF.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(origin.offset(3, 1, D - 2), Blocks.BOOKSHELF.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(origin.offset(2, 2, D - 2), Blocks.BOOKSHELF.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(origin.offset(3, 2, D - 2), Blocks.BOOKSHELF.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.DECORATION);
        // Record cabinet at (6,1,17), with a jukebox above it at y 2.
        bp.addBlock(origin.offset(W / 2 - 2, 1, D - 2),
                ModBlocks.RECORD_CABINET.get().defaultBlockState()
                        .setValue(RecordCabinetBlock.FACING, Direction.SOUTH),
                100, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(origin.offset(W / 2 - 2, 2, D - 2), Blocks.JUKEBOX.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.MECHANICAL);
        BlockState chairNorth = ModBlocks.CHAIR.get().defaultBlockState().setValue(ChairBlock.FACING, Direction.NORTH);
        // Chairs at (8,1,17) and (9,1,17), beside the cabinet column.
        bp.addBlock(origin.offset(W / 2, 1, D - 2), chairNorth, 100, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(origin.offset(W / 2 + 1, 1, D - 2), chairNorth, 100, BuildBlockEntry.BlockCategory.DECORATION);
        
        // ===== FLOOR 2 INTERIOR =====
        int floor2 = floorY + 1;
        
        // The AtY variants take a start y and a row count with an exclusive end, so floor2 = 6
        // with 4 gives rows 6..9, ending at the top wall row H = 9.
        buildHallwayWallsZAtY(bp, origin, W / 2 - 1, 1, 12, floor2, 4);
        buildHallwayWallsZAtY(bp, origin, W / 2 + 1, 1, 12, floor2, 4);
        // Upper kitchen and bathroom doors at y 6. getKitchenDoorOffsets and
        // getBathroomDoorOffsets report them with a hard-coded y of 6.
        placeKitchenDoor(bp, origin, W / 2 - 1, floor2, 3, Direction.EAST);
        placeBathroomDoor(bp, origin, W / 2 + 1, floor2, 3, Direction.WEST);
        
        buildInternalWallZAtY(bp, origin, 1, W / 2 - 2, 5, floor2, 4);
        buildInternalWallZAtY(bp, origin, W / 2 + 2, W - 2, 5, floor2, 4);
        // The upper kitchen stands on the intermediate floor at y 5. With floorY 6 its wall
        // cabinets land at y 8.
        buildKitchen(bp, origin, 1, floor2, 1);
        // buildBathroom puts its floor at floorY - 1, so here the diorite is added on
        // intermediate-floor positions at y 5, with 50 against the planks' 50.
        buildBathroom(bp, origin, W - 4, floor2, 1);
        
        buildInternalWallZAtY(bp, origin, 1, W / 2 - 2, 10, floor2, 4);
        buildInternalWallZAtY(bp, origin, W / 2 + 2, W - 2, 10, floor2, 4);
        placeBedroomDoor(bp, origin, W / 2 - 1, floor2, 7, Direction.EAST);
        placeBedroomDoor(bp, origin, W / 2 + 1, floor2, 7, Direction.WEST);
        
        // Bedroom 1: Purple + Cyan
        placeSingleBed(bp, origin, 2, floor2, 6, Blocks.PURPLE_BED.defaultBlockState(), Direction.EAST);
        // Upper beds use purple and cyan, which Level 2 used for its bottom-left room.
        placeSingleBed(bp, origin, 2, floor2, 8, Blocks.CYAN_BED.defaultBlockState(), Direction.EAST);
        bp.addBlock(origin.offset(5, floor2, 6), Blocks.CHEST.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.MECHANICAL);
        bp.addBlock(origin.offset(5, floor2, 8), Blocks.BARREL.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.MECHANICAL);
        
        // Bedroom 2: Orange + Lime
        placeSingleBed(bp, origin, W - 4, floor2, 6, Blocks.ORANGE_BED.defaultBlockState(), Direction.WEST);
        placeSingleBed(bp, origin, W - 4, floor2, 8, Blocks.LIME_BED.defaultBlockState(), Direction.WEST);
        // Right-room storage at x = W - 6 = 11 on the upper floor.
        bp.addBlock(origin.offset(W - 6, floor2, 6), Blocks.CHEST.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.MECHANICAL);
        bp.addBlock(origin.offset(W - 6, floor2, 8), Blocks.BARREL.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.MECHANICAL);
        
        // Records and furniture - Floor 2
        bp.addBlock(origin.offset(2, floor2, D - 2), Blocks.BOOKSHELF.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.DECORATION);
        // Same back-row set as the ground floor, shifted up by floor2, so these sit right above
        // the ground-floor bookshelves.
        bp.addBlock(origin.offset(3, floor2, D - 2), Blocks.BOOKSHELF.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(origin.offset(2, floor2 + 1, D - 2), Blocks.BOOKSHELF.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(origin.offset(3, floor2 + 1, D - 2), Blocks.BOOKSHELF.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(origin.offset(W / 2 - 2, floor2, D - 2),
                ModBlocks.RECORD_CABINET.get().defaultBlockState()
                        .setValue(RecordCabinetBlock.FACING, Direction.SOUTH),
                100, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(origin.offset(W / 2 - 2, floor2 + 1, D - 2), Blocks.JUKEBOX.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.MECHANICAL);
        // chairNorth from the ground floor is reused, since a state carries no position.
        bp.addBlock(origin.offset(W / 2, floor2, D - 2), chairNorth, 100, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(origin.offset(W / 2 + 1, floor2, D - 2), chairNorth, 100, BuildBlockEntry.BlockCategory.DECORATION);
        
        // Ceiling lights for both floors
        addCeilingLights(bp, origin, W, D, floorY - 1);
        // Upper lights at y = H = 9, right under the first roof layer at y 10. The call before it
        // uses floorY - 1 = 4, under the intermediate floor.
        addCeilingLights(bp, origin, W, D, H);
        
        LOGGER.info("Villagers Home Level 3 created with {} blocks, 8 beds", bp.getTotalBlocks());
        return bp;
    }

    // =========================================================================
    // LEVEL 4: 10 Beds, 2 Floors, 19x10x21
    // =========================================================================
    private static BuildBlueprint createLevel4(BlockPos origin) {
        BuildBlueprint bp = new BuildBlueprint("Villagers Home Level 4", origin, "19x10x21 - 10 Beds (2 Floors)");
        // 19 wide and 21 deep. The extra depth leaves room behind the z = 10 bedrooms for a third
        // ground bedroom at z 17..19.
        final int W = 19, D = 21, H = 9, floorY = 5;
        
        buildFoundation(bp, origin, W, D, Blocks.STONE_BRICKS.defaultBlockState());
        // Diamond corner blocks on the foundation row.
        addCornerBlocks(bp, origin, W, D, Blocks.DIAMOND_BLOCK.defaultBlockState());
        buildExteriorWalls(bp, origin, W, D, H, Blocks.OAK_PLANKS.defaultBlockState(), Blocks.OAK_LOG.defaultBlockState());
        addEntranceStairs(bp, origin, W);
        placeEntranceDoor(bp, origin, W / 2, 1, 0, Direction.SOUTH);
        addWindows(bp, origin, W, D, 2, 3);
        addWindows(bp, origin, W, D, 7, 8);
        buildPointedRoof(bp, origin, W, D, H + 1, ModBlocks.ROOF_CLAY_TILE.get().defaultBlockState(), 
                         Blocks.OAK_PLANKS.defaultBlockState(), Blocks.OAK_SLAB.defaultBlockState());
        
        // ===== FLOOR 1 INTERIOR =====
        buildIntermediateFloor(bp, origin, W, D, floorY, W - 5, W - 3, D - 7, D - 4);
        
        // W / 2 = 9, so the hallway walls stand at x 8 and 10.
        buildHallwayWallsZ(bp, origin, W / 2 - 1, 1, 12, 4);
        buildHallwayWallsZ(bp, origin, W / 2 + 1, 1, 12, 4);
        placeKitchenDoor(bp, origin, W / 2 - 1, 1, 3, Direction.EAST);
        placeBathroomDoor(bp, origin, W / 2 + 1, 1, 3, Direction.WEST);
        
        buildInternalWallZ(bp, origin, 1, W / 2 - 2, 5, 4);
        buildInternalWallZ(bp, origin, W / 2 + 2, W - 2, 5, 4);
        buildKitchen(bp, origin, 1, 1, 1);
        buildBathroom(bp, origin, W - 4, 1, 1);
        
        buildInternalWallZ(bp, origin, 1, W / 2 - 2, 10, 4);
        buildInternalWallZ(bp, origin, W / 2 + 2, W - 2, 10, 4);
        placeBedroomDoor(bp, origin, W / 2 - 1, 1, 7, Direction.EAST);
        placeBedroomDoor(bp, origin, W / 2 + 1, 1, 7, Direction.WEST);
        
        placeSingleBed(bp, origin, 2, 1, 6, Blocks.RED_BED.defaultBlockState(), Direction.EAST);
        placeSingleBed(bp, origin, 2, 1, 8, Blocks.BLUE_BED.defaultBlockState(), Direction.EAST);
        bp.addBlock(origin.offset(5, 1, 6), Blocks.CHEST.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.MECHANICAL);
        bp.addBlock(origin.offset(5, 1, 8), Blocks.BARREL.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.MECHANICAL);
        placeSingleBed(bp, origin, W - 4, 1, 6, Blocks.GREEN_BED.defaultBlockState(), Direction.WEST);
        placeSingleBed(bp, origin, W - 4, 1, 8, Blocks.YELLOW_BED.defaultBlockState(), Direction.WEST);
        bp.addBlock(origin.offset(W - 6, 1, 6), Blocks.CHEST.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.MECHANICAL);
        bp.addBlock(origin.offset(W - 6, 1, 8), Blocks.BARREL.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.MECHANICAL);
        
        // This wall runs x 1..6, so it reaches the column of the x = 6 side wall added below.
        buildInternalWallZ(bp, origin, 1, 6, D - 5, 4);
        // Room door at (3,1,16), the third entry in getBedroomDoorOffsets for Level 4.
        placeBedroomDoor(bp, origin, 3, 1, D - 5, Direction.NORTH);
        // Side wall at x = 6 for y 1..4 and z 17..19, written inline with the same planks and
        // number as the wall helpers.
        for (int y = 1; y <= 4; y++) {
            for (int z = D - 4; z <= D - 2; z++) {
                bp.addBlock(origin.offset(6, y, z), Blocks.OAK_PLANKS.defaultBlockState(), 85, BuildBlockEntry.BlockCategory.SOLID);
            }
        }
        // Side door at (6,1,18), the fourth door entry. getDoorAnchorForRoom skips it when mapping
        // the upper rooms.
        placeBedroomDoor(bp, origin, 6, 1, D - 3, Direction.WEST);
        // The feet are at x = 2 and the heads at x = 3, on rows z 17 and 19.
        placeSingleBed(bp, origin, 2, 1, D - 4, Blocks.PURPLE_BED.defaultBlockState(), Direction.EAST);
        placeSingleBed(bp, origin, 2, 1, D - 2, Blocks.CYAN_BED.defaultBlockState(), Direction.EAST);
        // Chest at (5,1,17) and barrel at (5,1,19), one per bed row, beside the x = 6 wall.
        bp.addBlock(origin.offset(5, 1, D - 4), Blocks.CHEST.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.MECHANICAL);
        bp.addBlock(origin.offset(5, 1, D - 2), Blocks.BARREL.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.MECHANICAL);
        
        // The stairs here are at sx = 16 and x 15, for z 14..17. The hole is x 14..16, z 14..17.
        buildInternalStaircase(bp, origin, W - 3, 1, D - 7, floorY);
        
        // Stairwell landing and side walls
        {
            // Same stairwell work as Level 3, with offsets taken from W and D: landing at z 13,
            // west edge at x 14, open column at (17, y, 17).
            int sx = W - 3;
            BlockState tri = Blocks.SPRUCE_SLAB.defaultBlockState();
            bp.addBlock(origin.offset(sx, floorY, D - 8), tri, 100, BuildBlockEntry.BlockCategory.SOLID);
            bp.addBlock(origin.offset(sx - 1, floorY, D - 8), tri, 100, BuildBlockEntry.BlockCategory.SOLID);
            // Upper floor edge west of the stairwell
            for (int zz = D - 7; zz <= D - 4; zz++) {
                bp.addBlock(origin.offset(sx - 2, floorY, zz), Blocks.SPRUCE_PLANKS.defaultBlockState(), 85, BuildBlockEntry.BlockCategory.SOLID);
            }
            for (int fy = 1; fy < floorY; fy++) {
                for (int zz = D - 7; zz <= D - 4; zz++) {
                    bp.addBlock(origin.offset(sx - 2, fy, zz), Blocks.OAK_PLANKS.defaultBlockState(), 85, BuildBlockEntry.BlockCategory.SOLID);
                }
            }
            // Wall east of the stairwell, left open beside the bottom step
            for (int fy = 1; fy < floorY; fy++) {
                for (int zz = D - 7; zz <= D - 4; zz++) {
                    if (zz == D - 4) {
                        bp.addBlock(origin.offset(sx + 1, fy, zz), Blocks.AIR.defaultBlockState(), 200, BuildBlockEntry.BlockCategory.SOLID);
                    } else {
                        bp.addBlock(origin.offset(sx + 1, fy, zz), Blocks.OAK_PLANKS.defaultBlockState(), 85, BuildBlockEntry.BlockCategory.SOLID);
                    }
                }
            }
        }
        
        // Villagers home marker - Floor 1
        bp.addBlock(origin.offset(W / 2, 1, D - 4),
                ModBlocks.VILLAGERS_HOME.get().defaultBlockState(), 500, BuildBlockEntry.BlockCategory.MECHANICAL);
        
        // Bookshelf pairs at x 7 and x 11 on the back row z 19, on either side of the chairs at x
        // 9 and 10.
        bp.addBlock(origin.offset(W / 2 - 2, 1, D - 2), Blocks.BOOKSHELF.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(origin.offset(W / 2 - 2, 2, D - 2), Blocks.BOOKSHELF.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(origin.offset(W / 2 + 2, 1, D - 2), Blocks.BOOKSHELF.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(origin.offset(W / 2 + 2, 2, D - 2), Blocks.BOOKSHELF.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.DECORATION);
        // Record cabinet at (6,1,19) facing SOUTH, with a jukebox above it.
        bp.addBlock(origin.offset(W / 2 - 3, 1, D - 2),
                ModBlocks.RECORD_CABINET.get().defaultBlockState()
                        .setValue(RecordCabinetBlock.FACING, Direction.SOUTH),
                100, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(origin.offset(W / 2 - 3, 2, D - 2), Blocks.JUKEBOX.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.MECHANICAL);
        BlockState chairNorth = ModBlocks.CHAIR.get().defaultBlockState().setValue(ChairBlock.FACING, Direction.NORTH);
        // Chairs at (9,1,19) and (10,1,19).
        bp.addBlock(origin.offset(W / 2, 1, D - 2), chairNorth, 100, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(origin.offset(W / 2 + 1, 1, D - 2), chairNorth, 100, BuildBlockEntry.BlockCategory.DECORATION);
        
        // ===== FLOOR 2 INTERIOR =====
        int floor2 = floorY + 1;
        
        // Upper hallway walls at x 8 and 10, rows 6..9.
        buildHallwayWallsZAtY(bp, origin, W / 2 - 1, 1, 12, floor2, 4);
        buildHallwayWallsZAtY(bp, origin, W / 2 + 1, 1, 12, floor2, 4);
        placeKitchenDoor(bp, origin, W / 2 - 1, floor2, 3, Direction.EAST);
        placeBathroomDoor(bp, origin, W / 2 + 1, floor2, 3, Direction.WEST);
        
        buildInternalWallZAtY(bp, origin, 1, W / 2 - 2, 5, floor2, 4);
        buildInternalWallZAtY(bp, origin, W / 2 + 2, W - 2, 5, floor2, 4);
        buildKitchen(bp, origin, 1, floor2, 1);
        buildBathroom(bp, origin, W - 4, floor2, 1);
        
        buildInternalWallZAtY(bp, origin, 1, W / 2 - 2, 10, floor2, 4);
        buildInternalWallZAtY(bp, origin, W / 2 + 2, W - 2, 10, floor2, 4);
        placeBedroomDoor(bp, origin, W / 2 - 1, floor2, 7, Direction.EAST);
        placeBedroomDoor(bp, origin, W / 2 + 1, floor2, 7, Direction.WEST);
        
        // Bedroom 1: Orange + Lime
        placeSingleBed(bp, origin, 2, floor2, 6, Blocks.ORANGE_BED.defaultBlockState(), Direction.EAST);
        // Orange and lime move to the upper left room here; the upper right room gets pink and
        // magenta.
        placeSingleBed(bp, origin, 2, floor2, 8, Blocks.LIME_BED.defaultBlockState(), Direction.EAST);
        bp.addBlock(origin.offset(5, floor2, 6), Blocks.CHEST.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.MECHANICAL);
        bp.addBlock(origin.offset(5, floor2, 8), Blocks.BARREL.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.MECHANICAL);
        // Bedroom 2: Pink + Magenta
        placeSingleBed(bp, origin, W - 4, floor2, 6, Blocks.PINK_BED.defaultBlockState(), Direction.WEST);
        placeSingleBed(bp, origin, W - 4, floor2, 8, Blocks.MAGENTA_BED.defaultBlockState(), Direction.WEST);
        bp.addBlock(origin.offset(W - 6, floor2, 6), Blocks.CHEST.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.MECHANICAL);
        bp.addBlock(origin.offset(W - 6, floor2, 8), Blocks.BARREL.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.MECHANICAL);
        
        // Records and furniture - Floor 2
        bp.addBlock(origin.offset(W / 2 - 2, floor2, D - 2), Blocks.BOOKSHELF.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(origin.offset(W / 2 - 2, floor2 + 1, D - 2), Blocks.BOOKSHELF.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(origin.offset(W / 2 + 2, floor2, D - 2), Blocks.BOOKSHELF.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(origin.offset(W / 2 + 2, floor2 + 1, D - 2), Blocks.BOOKSHELF.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.DECORATION);
        // Record cabinet at (12,6,15) facing NORTH, with a jukebox on top of it and two
        // bookshelves behind it at z = 16.
        bp.addBlock(origin.offset(W - 7, floor2, D - 6),
                ModBlocks.RECORD_CABINET.get().defaultBlockState()
                        .setValue(RecordCabinetBlock.FACING, Direction.NORTH),
                100, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(origin.offset(W - 7, floor2 + 1, D - 6), Blocks.JUKEBOX.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.MECHANICAL);
        bp.addBlock(origin.offset(W - 7, floor2, D - 5), Blocks.BOOKSHELF.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(origin.offset(W - 7, floor2 + 1, D - 5), Blocks.BOOKSHELF.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.DECORATION);
        // Upper chairs sit on row z = D - 4 = 17, not on the back row used downstairs.
        bp.addBlock(origin.offset(W / 2, floor2, D - 4), chairNorth, 100, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(origin.offset(W / 2 + 1, floor2, D - 4), chairNorth, 100, BuildBlockEntry.BlockCategory.DECORATION);
        
        // Ceiling lights for both floors
        addCeilingLights(bp, origin, W, D, floorY - 1);
        // Lanterns at y 4 under the intermediate floor and at y 9 under the roof.
        addCeilingLights(bp, origin, W, D, H);
        
        LOGGER.info("Villagers Home Level 4 created with {} blocks, 10 beds", bp.getTotalBlocks());
        return bp;
    }

    // =========================================================================
    // LEVEL 5: 12 Beds, 2 Floors, 21x10x23
    // =========================================================================
    private static BuildBlueprint createLevel5(BlockPos origin) {
        BuildBlueprint bp = new BuildBlueprint("Villagers Home Level 5", origin, "21x10x23 - 12 Beds (2 Floors)");
        // 21 by 23. The same plan as Level 4, plus a bottom-left bedroom on the upper floor.
        final int W = 21, D = 23, H = 9, floorY = 5;
        
        buildFoundation(bp, origin, W, D, Blocks.STONE_BRICKS.defaultBlockState());
        // Netherite corner blocks on the foundation row.
        addCornerBlocks(bp, origin, W, D, Blocks.NETHERITE_BLOCK.defaultBlockState());
        buildExteriorWalls(bp, origin, W, D, H, Blocks.OAK_PLANKS.defaultBlockState(), Blocks.OAK_LOG.defaultBlockState());
        addEntranceStairs(bp, origin, W);
        placeEntranceDoor(bp, origin, W / 2, 1, 0, Direction.SOUTH);
        addWindows(bp, origin, W, D, 2, 3);
        addWindows(bp, origin, W, D, 7, 8);
        buildPointedRoof(bp, origin, W, D, H + 1, ModBlocks.ROOF_CLAY_TILE.get().defaultBlockState(), 
                         Blocks.OAK_PLANKS.defaultBlockState(), Blocks.OAK_SLAB.defaultBlockState());
        
        // ===== FLOOR 1 INTERIOR =====
        buildIntermediateFloor(bp, origin, W, D, floorY, W - 5, W - 3, D - 7, D - 4);
        
        buildHallwayWallsZ(bp, origin, W / 2 - 1, 1, 12, 4);
        buildHallwayWallsZ(bp, origin, W / 2 + 1, 1, 12, 4);
        placeKitchenDoor(bp, origin, W / 2 - 1, 1, 3, Direction.EAST);
        placeBathroomDoor(bp, origin, W / 2 + 1, 1, 3, Direction.WEST);
        
        buildInternalWallZ(bp, origin, 1, W / 2 - 2, 5, 4);
        buildInternalWallZ(bp, origin, W / 2 + 2, W - 2, 5, 4);
        buildKitchen(bp, origin, 1, 1, 1);
        buildBathroom(bp, origin, W - 4, 1, 1);
        
        buildInternalWallZ(bp, origin, 1, W / 2 - 2, 10, 4);
        buildInternalWallZ(bp, origin, W / 2 + 2, W - 2, 10, 4);
        placeBedroomDoor(bp, origin, W / 2 - 1, 1, 7, Direction.EAST);
        placeBedroomDoor(bp, origin, W / 2 + 1, 1, 7, Direction.WEST);
        
        placeSingleBed(bp, origin, 2, 1, 6, Blocks.RED_BED.defaultBlockState(), Direction.EAST);
        placeSingleBed(bp, origin, 2, 1, 8, Blocks.BLUE_BED.defaultBlockState(), Direction.EAST);
        bp.addBlock(origin.offset(5, 1, 6), Blocks.CHEST.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.MECHANICAL);
        bp.addBlock(origin.offset(5, 1, 8), Blocks.BARREL.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.MECHANICAL);
        placeSingleBed(bp, origin, W - 4, 1, 6, Blocks.GREEN_BED.defaultBlockState(), Direction.WEST);
        placeSingleBed(bp, origin, W - 4, 1, 8, Blocks.YELLOW_BED.defaultBlockState(), Direction.WEST);
        bp.addBlock(origin.offset(W - 6, 1, 6), Blocks.CHEST.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.MECHANICAL);
        bp.addBlock(origin.offset(W - 6, 1, 8), Blocks.BARREL.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.MECHANICAL);
        
        // Ground bottom-left room: wall at z = D - 5 = 18 on x 1..6, with the side wall at x = 6
        // for z 19..21.
        buildInternalWallZ(bp, origin, 1, 6, D - 5, 4);
        placeBedroomDoor(bp, origin, 3, 1, D - 5, Direction.NORTH);
        for (int y = 1; y <= 4; y++) {
            for (int z = D - 4; z <= D - 2; z++) {
                bp.addBlock(origin.offset(6, y, z), Blocks.OAK_PLANKS.defaultBlockState(), 85, BuildBlockEntry.BlockCategory.SOLID);
            }
        }
        placeBedroomDoor(bp, origin, 6, 1, D - 3, Direction.WEST);
        placeSingleBed(bp, origin, 2, 1, D - 4, Blocks.PURPLE_BED.defaultBlockState(), Direction.EAST);
        placeSingleBed(bp, origin, 2, 1, D - 2, Blocks.CYAN_BED.defaultBlockState(), Direction.EAST);
        bp.addBlock(origin.offset(5, 1, D - 4), Blocks.CHEST.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.MECHANICAL);
        bp.addBlock(origin.offset(5, 1, D - 2), Blocks.BARREL.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.MECHANICAL);
        
        // Stairs at x 18 and 17, for z 16..19. The hole is x 16..18, z 16..19.
        buildInternalStaircase(bp, origin, W - 3, 1, D - 7, floorY);
        
        // Stairwell landing and side walls
        {
            // Landing at z 15, west edge at x 16, open column at (19, y, 19).
            int sx = W - 3;
            BlockState tri = Blocks.SPRUCE_SLAB.defaultBlockState();
            bp.addBlock(origin.offset(sx, floorY, D - 8), tri, 100, BuildBlockEntry.BlockCategory.SOLID);
            bp.addBlock(origin.offset(sx - 1, floorY, D - 8), tri, 100, BuildBlockEntry.BlockCategory.SOLID);
            // Upper floor edge west of the stairwell
            for (int zz = D - 7; zz <= D - 4; zz++) {
                bp.addBlock(origin.offset(sx - 2, floorY, zz), Blocks.SPRUCE_PLANKS.defaultBlockState(), 85, BuildBlockEntry.BlockCategory.SOLID);
            }
            for (int fy = 1; fy < floorY; fy++) {
                for (int zz = D - 7; zz <= D - 4; zz++) {
                    bp.addBlock(origin.offset(sx - 2, fy, zz), Blocks.OAK_PLANKS.defaultBlockState(), 85, BuildBlockEntry.BlockCategory.SOLID);
                }
            }
            // Wall east of the stairwell, left open beside the bottom step
            for (int fy = 1; fy < floorY; fy++) {
                for (int zz = D - 7; zz <= D - 4; zz++) {
                    if (zz == D - 4) {
                        bp.addBlock(origin.offset(sx + 1, fy, zz), Blocks.AIR.defaultBlockState(), 200, BuildBlockEntry.BlockCategory.SOLID);
                    } else {
                        bp.addBlock(origin.offset(sx + 1, fy, zz), Blocks.OAK_PLANKS.defaultBlockState(), 85, BuildBlockEntry.BlockCategory.SOLID);
                    }
                }
            }
        }
        
        // Villagers home marker - Floor 1
        bp.addBlock(origin.offset(W / 2, 1, D - 4),
                ModBlocks.VILLAGERS_HOME.get().defaultBlockState(), 500, BuildBlockEntry.BlockCategory.MECHANICAL);
        
        bp.addBlock(origin.offset(W / 2 - 2, 1, D - 2), Blocks.BOOKSHELF.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(origin.offset(W / 2 - 2, 2, D - 2), Blocks.BOOKSHELF.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(origin.offset(W / 2 + 2, 1, D - 2), Blocks.BOOKSHELF.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(origin.offset(W / 2 + 2, 2, D - 2), Blocks.BOOKSHELF.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(origin.offset(W / 2 - 3, 1, D - 2),
                ModBlocks.RECORD_CABINET.get().defaultBlockState()
                        .setValue(RecordCabinetBlock.FACING, Direction.SOUTH),
                100, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(origin.offset(W / 2 - 3, 2, D - 2), Blocks.JUKEBOX.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.MECHANICAL);
        BlockState chairNorth = ModBlocks.CHAIR.get().defaultBlockState().setValue(ChairBlock.FACING, Direction.NORTH);
        bp.addBlock(origin.offset(W / 2, 1, D - 2), chairNorth, 100, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(origin.offset(W / 2 + 1, 1, D - 2), chairNorth, 100, BuildBlockEntry.BlockCategory.DECORATION);
        
        // ===== FLOOR 2 INTERIOR =====
        int floor2 = floorY + 1;
        
        // Upper hallway walls at x 9 and 11, rows 6..9.
        buildHallwayWallsZAtY(bp, origin, W / 2 - 1, 1, 12, floor2, 4);
        buildHallwayWallsZAtY(bp, origin, W / 2 + 1, 1, 12, floor2, 4);
        placeKitchenDoor(bp, origin, W / 2 - 1, floor2, 3, Direction.EAST);
        placeBathroomDoor(bp, origin, W / 2 + 1, floor2, 3, Direction.WEST);
        
        buildInternalWallZAtY(bp, origin, 1, W / 2 - 2, 5, floor2, 4);
        buildInternalWallZAtY(bp, origin, W / 2 + 2, W - 2, 5, floor2, 4);
        buildKitchen(bp, origin, 1, floor2, 1);
        buildBathroom(bp, origin, W - 4, floor2, 1);
        
        buildInternalWallZAtY(bp, origin, 1, W / 2 - 2, 10, floor2, 4);
        buildInternalWallZAtY(bp, origin, W / 2 + 2, W - 2, 10, floor2, 4);
        placeBedroomDoor(bp, origin, W / 2 - 1, floor2, 7, Direction.EAST);
        placeBedroomDoor(bp, origin, W / 2 + 1, floor2, 7, Direction.WEST);
        
        // Bedroom 1: Orange + Lime
        placeSingleBed(bp, origin, 2, floor2, 6, Blocks.ORANGE_BED.defaultBlockState(), Direction.EAST);
        placeSingleBed(bp, origin, 2, floor2, 8, Blocks.LIME_BED.defaultBlockState(), Direction.EAST);
        bp.addBlock(origin.offset(5, floor2, 6), Blocks.CHEST.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.MECHANICAL);
        bp.addBlock(origin.offset(5, floor2, 8), Blocks.BARREL.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.MECHANICAL);
        // Bedroom 2: Pink + Magenta
        placeSingleBed(bp, origin, W - 4, floor2, 6, Blocks.PINK_BED.defaultBlockState(), Direction.WEST);
        placeSingleBed(bp, origin, W - 4, floor2, 8, Blocks.MAGENTA_BED.defaultBlockState(), Direction.WEST);
        bp.addBlock(origin.offset(W - 6, floor2, 6), Blocks.CHEST.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.MECHANICAL);
        bp.addBlock(origin.offset(W - 6, floor2, 8), Blocks.BARREL.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.MECHANICAL);
        
        // Bedroom 3: Light Blue + Brown (bottom-left)
        buildInternalWallZAtY(bp, origin, 1, 6, D - 5, floor2, 4);
        // Upper bottom-left door at (3,6,18). It and the side door below are the last two entries
        // of getBedroomDoorOffsets for Level 5.
        placeBedroomDoor(bp, origin, 3, floor2, D - 5, Direction.NORTH);
        // floor2..floor2 + 3 covers y 6..9, the same four rows the AtY walls use.
        for (int y = floor2; y <= floor2 + 3; y++) {
            for (int z = D - 4; z <= D - 2; z++) {
                bp.addBlock(origin.offset(6, y, z), Blocks.OAK_PLANKS.defaultBlockState(), 85, BuildBlockEntry.BlockCategory.SOLID);
            }
        }
        placeBedroomDoor(bp, origin, 6, floor2, D - 3, Direction.WEST);
        // Feet at x = 2 on rows z 19 and 21, heads at x = 3.
        placeSingleBed(bp, origin, 2, floor2, D - 4, Blocks.LIGHT_BLUE_BED.defaultBlockState(), Direction.EAST);
        placeSingleBed(bp, origin, 2, floor2, D - 2, Blocks.BROWN_BED.defaultBlockState(), Direction.EAST);
        // Chest at (5,6,19) and barrel at (5,6,21).
        bp.addBlock(origin.offset(5, floor2, D - 4), Blocks.CHEST.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.MECHANICAL);
        bp.addBlock(origin.offset(5, floor2, D - 2), Blocks.BARREL.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.MECHANICAL);
        
        // Records and furniture - Floor 2
        bp.addBlock(origin.offset(W / 2 - 2, floor2, D - 2), Blocks.BOOKSHELF.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(origin.offset(W / 2 - 2, floor2 + 1, D - 2), Blocks.BOOKSHELF.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(origin.offset(W / 2 + 2, floor2, D - 2), Blocks.BOOKSHELF.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(origin.offset(W / 2 + 2, floor2 + 1, D - 2), Blocks.BOOKSHELF.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(origin.offset(W - 7, floor2, D - 6),
                ModBlocks.RECORD_CABINET.get().defaultBlockState()
                        .setValue(RecordCabinetBlock.FACING, Direction.NORTH),
                100, BuildBlockEntry.BlockCategory.DECORATION);
        // Jukebox on the cabinet at (14,6,17), with bookshelves behind both at z = 18.
        bp.addBlock(origin.offset(W - 7, floor2 + 1, D - 6), Blocks.JUKEBOX.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.MECHANICAL);
        bp.addBlock(origin.offset(W - 7, floor2, D - 5), Blocks.BOOKSHELF.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(origin.offset(W - 7, floor2 + 1, D - 5), Blocks.BOOKSHELF.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(origin.offset(W / 2, floor2, D - 4), chairNorth, 100, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(origin.offset(W / 2 + 1, floor2, D - 4), chairNorth, 100, BuildBlockEntry.BlockCategory.DECORATION);
        // Glowstone ceiling lights for both floors
        addCeilingLightsWithGlowstone(bp, origin, W, D, floorY - 1);
        // Full glowstone blocks instead of hanging lanterns, at the same five spots and heights as
        // the other levels.
        addCeilingLightsWithGlowstone(bp, origin, W, D, H);
        
        LOGGER.info("Villagers Home Level 5 created with {} blocks, 12 beds", bp.getTotalBlocks());
        return bp;
    }

    // =========================================================================
    // SHARED HELPER METHODS
    // =========================================================================

    private static void buildFoundation(BuildBlueprint bp, BlockPos origin, int W, int D, BlockState fill) {
        // Covers every x in 0..W-1 and z in 0..D-1 at y 0, including the positions under the
        // walls. 10 is the lowest number passed to addBlock anywhere in this class.
        for (int x = 0; x < W; x++) {
            for (int z = 0; z < D; z++) {
                bp.addBlock(origin.offset(x, 0, z), fill, 10, BuildBlockEntry.BlockCategory.SOLID);
            }
        }
    }

    /**
     * Adds the four corner positions of the y 0 footprint again with the given block and 100. The
     * foundation entries there were added first with 10.
     */
    private static void addCornerBlocks(BuildBlueprint bp, BlockPos origin, int W, int D, BlockState block) {
        bp.addBlock(origin.offset(0, 0, 0), block, 100, BuildBlockEntry.BlockCategory.SOLID);
        bp.addBlock(origin.offset(W - 1, 0, 0), block, 100, BuildBlockEntry.BlockCategory.SOLID);
        bp.addBlock(origin.offset(0, 0, D - 1), block, 100, BuildBlockEntry.BlockCategory.SOLID);
        bp.addBlock(origin.offset(W - 1, 0, D - 1), block, 100, BuildBlockEntry.BlockCategory.SOLID);
    }

    /**
     * Builds the four outer walls as hollow rings for y 1..H. In each row the four corner columns
     * get corner and the other edge positions get wall, all with 90.
     */
    private static void buildExteriorWalls(BuildBlueprint bp, BlockPos origin, int W, int D, int H,
                                            BlockState wall, BlockState corner) {
        for (int y = 1; y <= H; y++) {
            bp.addBlock(origin.offset(0, y, 0), corner, 90, BuildBlockEntry.BlockCategory.SOLID);
            bp.addBlock(origin.offset(W - 1, y, 0), corner, 90, BuildBlockEntry.BlockCategory.SOLID);
            bp.addBlock(origin.offset(0, y, D - 1), corner, 90, BuildBlockEntry.BlockCategory.SOLID);
            bp.addBlock(origin.offset(W - 1, y, D - 1), corner, 90, BuildBlockEntry.BlockCategory.SOLID);
            
            // x runs 1..W-2, so the corner columns, already added just above, are left out of the
            // front and back runs.
            for (int x = 1; x < W - 1; x++) {
                bp.addBlock(origin.offset(x, y, 0), wall, 90, BuildBlockEntry.BlockCategory.SOLID);
                bp.addBlock(origin.offset(x, y, D - 1), wall, 90, BuildBlockEntry.BlockCategory.SOLID);
            }
            // z likewise runs 1..D-2, so the side runs skip the corners too.
            for (int z = 1; z < D - 1; z++) {
                bp.addBlock(origin.offset(0, y, z), wall, 90, BuildBlockEntry.BlockCategory.SOLID);
                bp.addBlock(origin.offset(W - 1, y, z), wall, 90, BuildBlockEntry.BlockCategory.SOLID);
            }
        }
    }

    /**
     * Adds three SOUTH-facing cobblestone stairs in front of the door column.
     */
    private static void addEntranceStairs(BuildBlueprint bp, BlockPos origin, int W) {
        BlockState stairState = Blocks.COBBLESTONE_STAIRS.defaultBlockState()
                .setValue(StairBlock.FACING, Direction.SOUTH);
        // y 0 and z -1: level with the foundation and one block in front of it, so the blueprint
        // reaches outside the W x D footprint here.
        bp.addBlock(origin.offset(W / 2 - 1, 0, -1), stairState, 100, BuildBlockEntry.BlockCategory.DETAIL);
        bp.addBlock(origin.offset(W / 2, 0, -1), stairState, 100, BuildBlockEntry.BlockCategory.DETAIL);
        bp.addBlock(origin.offset(W / 2 + 1, 0, -1), stairState, 100, BuildBlockEntry.BlockCategory.DETAIL);
    }

    /**
     * Places a custom swing door (lower + upper halves) with the given facing,
     * after clearing the two blocks it occupies.
     */
    private static void placeCustomDoor(BuildBlueprint bp, BlockPos origin,
                                         int x, int y, int z, Direction facing,
                                         Block doorBlock) {
        // Clear 2 blocks of space
        bp.addBlock(origin.offset(x, y, z), Blocks.AIR.defaultBlockState(),
                200, BuildBlockEntry.BlockCategory.SOLID);
        bp.addBlock(origin.offset(x, y + 1, z), Blocks.AIR.defaultBlockState(),
                200, BuildBlockEntry.BlockCategory.SOLID);

        // Both halves are built from the block's default state and then given HALF and FACING, so
        // they differ only in HALF.
        BlockState lower = doorBlock.defaultBlockState()
                .setValue(AbstractSwingDoorBlock.HALF, DoubleBlockHalf.LOWER)
                .setValue(AbstractSwingDoorBlock.FACING, facing);
        BlockState upper = doorBlock.defaultBlockState()
                .setValue(AbstractSwingDoorBlock.HALF, DoubleBlockHalf.UPPER)
                .setValue(AbstractSwingDoorBlock.FACING, facing);

        // The door halves go on the two positions just cleared, with 210 against the air's 200 and
        // against the wall entries added earlier (85 or 90 in this class).
        bp.addBlock(origin.offset(x, y, z), lower,
                210, BuildBlockEntry.BlockCategory.DETAIL);
        bp.addBlock(origin.offset(x, y + 1, z), upper,
                210, BuildBlockEntry.BlockCategory.DETAIL);
    }

    /**
     * The four door wrappers differ only in which registered door block they pass to
     * placeCustomDoor.
     */
    private static void placeEntranceDoor(BuildBlueprint bp, BlockPos origin,
                                           int x, int y, int z, Direction facing) {
        placeCustomDoor(bp, origin, x, y, z, facing, ModBlocks.ENTRANCE_DOOR.get());
    }

    private static void placeBedroomDoor(BuildBlueprint bp, BlockPos origin,
                                          int x, int y, int z, Direction facing) {
        placeCustomDoor(bp, origin, x, y, z, facing, ModBlocks.BEDROOM_DOOR.get());
    }

    private static void placeBathroomDoor(BuildBlueprint bp, BlockPos origin,
                                           int x, int y, int z, Direction facing) {
        placeCustomDoor(bp, origin, x, y, z, facing, ModBlocks.BATHROOM_DOOR.get());
    }

    private static void placeKitchenDoor(BuildBlueprint bp, BlockPos origin,
                                          int x, int y, int z, Direction facing) {
        placeCustomDoor(bp, origin, x, y, z, facing, ModBlocks.KITCHEN_DOOR.get());
    }

    /**
     * Adds fixed pairs of panes on all four outer walls for each row from startY to endY
     * inclusive. Each pane uses 95, above the walls' 90.
     */
    private static void addWindows(BuildBlueprint bp, BlockPos origin, int W, int D, int startY, int endY) {
        // Front and back panes get EAST and WEST set, side panes NORTH and SOUTH, so each pane's
        // state already joins toward its neighbours along the wall line.
        BlockState glassPaneEW = Blocks.GLASS_PANE.defaultBlockState()
                .setValue(PipeBlock.EAST, true)
                .setValue(PipeBlock.WEST, true);
        BlockState glassPaneNS = Blocks.GLASS_PANE.defaultBlockState()
                .setValue(PipeBlock.NORTH, true)
                .setValue(PipeBlock.SOUTH, true);
        
        for (int y = startY; y <= endY; y++) {
            // With W >= 9, the right pair starts at W - 4 >= 5 and cannot overlap the left pair at
            // x 2..3. Every level here is at least 15 wide and 17 deep, so both branches run for
            // every level.
            if (W >= 9) {
                // Front wall windows
                bp.addBlock(origin.offset(2, y, 0), glassPaneEW, 95, BuildBlockEntry.BlockCategory.DECORATION);
                bp.addBlock(origin.offset(3, y, 0), glassPaneEW, 95, BuildBlockEntry.BlockCategory.DECORATION);
                bp.addBlock(origin.offset(W - 3, y, 0), glassPaneEW, 95, BuildBlockEntry.BlockCategory.DECORATION);
                bp.addBlock(origin.offset(W - 4, y, 0), glassPaneEW, 95, BuildBlockEntry.BlockCategory.DECORATION);
                // Back wall windows
                bp.addBlock(origin.offset(2, y, D - 1), glassPaneEW, 95, BuildBlockEntry.BlockCategory.DECORATION);
                bp.addBlock(origin.offset(3, y, D - 1), glassPaneEW, 95, BuildBlockEntry.BlockCategory.DECORATION);
                bp.addBlock(origin.offset(W - 3, y, D - 1), glassPaneEW, 95, BuildBlockEntry.BlockCategory.DECORATION);
                bp.addBlock(origin.offset(W - 4, y, D - 1), glassPaneEW, 95, BuildBlockEntry.BlockCategory.DECORATION);
            }
            // Side panes at z 3..4 and z D-5..D-4, for example z 12..13 when D = 17.
            if (D >= 9) {
                // Left wall windows
                bp.addBlock(origin.offset(0, y, 3), glassPaneNS, 95, BuildBlockEntry.BlockCategory.DECORATION);
                bp.addBlock(origin.offset(0, y, 4), glassPaneNS, 95, BuildBlockEntry.BlockCategory.DECORATION);
                bp.addBlock(origin.offset(0, y, D - 4), glassPaneNS, 95, BuildBlockEntry.BlockCategory.DECORATION);
                bp.addBlock(origin.offset(0, y, D - 5), glassPaneNS, 95, BuildBlockEntry.BlockCategory.DECORATION);
                // Right wall windows
                bp.addBlock(origin.offset(W - 1, y, 3), glassPaneNS, 95, BuildBlockEntry.BlockCategory.DECORATION);
                bp.addBlock(origin.offset(W - 1, y, 4), glassPaneNS, 95, BuildBlockEntry.BlockCategory.DECORATION);
                bp.addBlock(origin.offset(W - 1, y, D - 4), glassPaneNS, 95, BuildBlockEntry.BlockCategory.DECORATION);
                bp.addBlock(origin.offset(W - 1, y, D - 5), glassPaneNS, 95, BuildBlockEntry.BlockCategory.DECORATION);
            }
        }
    }

    /**
     * Builds a hip roof in layers. Each layer is one row higher and one block further in on every
     * side. A layer puts OUTER-shaped corner pieces at its four corners, edge pieces facing SOUTH
     * along z1, NORTH along z2, EAST along x1 and WEST along x2, and fills its inside with
     * roofByTriangle, so every layer is solid. For 15x17 starting at y 6 there are 7 layers at y
     * 6..12, and the last one spans x 6..8, z 6..10.
     */
    private static void buildPointedRoof(BuildBlueprint bp, BlockPos origin, int W, int D, int startY, BlockState roofBlock, BlockState roofByTriangle, BlockState slabState) {
        // One layer per inset step until the shorter side runs out: min(15,17) / 2 = 7 and
        // min(21,23) / 2 = 10.
        int maxHeight = Math.min(W, D) / 2;
        
        for (int layer = 0; layer < maxHeight; layer++) {
            int y = startY + layer;
            int inset = layer;
            if (inset * 2 >= W - 1 || inset * 2 >= D - 1) break;
            
            // Layer bounds. Inset 0 is the full footprint over the wall tops, and each later layer
            // drops one block from every side.
            int x1 = inset, x2 = W - 1 - inset;
            int z1 = inset, z2 = D - 1 - inset;
            
            // setValue returns a new state, so roofBlock itself is never changed. The edge pieces
            // below keep whatever SHAPE the passed-in state has.
            bp.addBlock(origin.offset(x1, y, z1), roofBlock.setValue(RoofBlock.FACING, Direction.SOUTH).setValue(RoofBlock.SHAPE, RoofBlock.RoofShape.OUTER_LEFT), 81, BuildBlockEntry.BlockCategory.ROOF);
            bp.addBlock(origin.offset(x2, y, z1), roofBlock.setValue(RoofBlock.FACING, Direction.SOUTH).setValue(RoofBlock.SHAPE, RoofBlock.RoofShape.OUTER_RIGHT), 81, BuildBlockEntry.BlockCategory.ROOF);
            bp.addBlock(origin.offset(x1, y, z2), roofBlock.setValue(RoofBlock.FACING, Direction.NORTH).setValue(RoofBlock.SHAPE, RoofBlock.RoofShape.OUTER_RIGHT), 81, BuildBlockEntry.BlockCategory.ROOF);
            bp.addBlock(origin.offset(x2, y, z2), roofBlock.setValue(RoofBlock.FACING, Direction.NORTH).setValue(RoofBlock.SHAPE, RoofBlock.RoofShape.OUTER_LEFT), 81, BuildBlockEntry.BlockCategory.ROOF);
            
            for (int x = x1 + 1; x < x2; x++) {
                bp.addBlock(origin.offset(x, y, z1), roofBlock.setValue(RoofBlock.FACING, Direction.SOUTH), 80, BuildBlockEntry.BlockCategory.ROOF);
                bp.addBlock(origin.offset(x, y, z2), roofBlock.setValue(RoofBlock.FACING, Direction.NORTH), 80, BuildBlockEntry.BlockCategory.ROOF);
            }
            for (int z = z1 + 1; z < z2; z++) {
                bp.addBlock(origin.offset(x1, y, z), roofBlock.setValue(RoofBlock.FACING, Direction.EAST), 80, BuildBlockEntry.BlockCategory.ROOF);
                bp.addBlock(origin.offset(x2, y, z), roofBlock.setValue(RoofBlock.FACING, Direction.WEST), 80, BuildBlockEntry.BlockCategory.ROOF);
            }
            // Interior fill for this layer. On layer 0 it covers x 1..W-2, z 1..D-2, right above
            // the top wall row.
            for (int x = x1 + 1; x < x2; x++) {
                for (int z = z1 + 1; z < z2; z++) {
                    bp.addBlock(origin.offset(x, y, z), roofByTriangle, 75, BuildBlockEntry.BlockCategory.ROOF);
                }
            }
        }

        // Cap one row above the last layer, with inset = maxHeight. For 15x17 this puts slabs at y
        // 13, x 7, z 7..9. The test fails when the shorter side is even: a 16-wide roof has inset
        // 8 and 16 < 16 is false, so it gets no cap.
        int y = startY + maxHeight;
        int inset = maxHeight;
        if (inset * 2 < W && inset * 2 < D) {
            for (int x = inset; x < W - inset; x++) {
                for (int z = inset; z < D - inset; z++) {
                    bp.addBlock(origin.offset(x, y, z), slabState, 70, BuildBlockEntry.BlockCategory.ROOF);
                }
            }
        }
    }

    /**
     * Fills the plane inside the walls (x 1..W-2, z 1..D-2) at height y with spruce planks and 50,
     * skipping the inclusive hole rectangle. For Level 3 the hole is x 12..14, z 12..15.
     */
    private static void buildIntermediateFloor(BuildBlueprint bp, BlockPos origin, int W, int D, int y,
                                                int holeX1, int holeX2, int holeZ1, int holeZ2) {
        for (int x = 1; x < W - 1; x++) {
            for (int z = 1; z < D - 1; z++) {
                if (x >= holeX1 && x <= holeX2 && z >= holeZ1 && z <= holeZ2) continue;
                bp.addBlock(origin.offset(x, y, z), Blocks.SPRUCE_PLANKS.defaultBlockState(),
                        50, BuildBlockEntry.BlockCategory.SOLID);
            }
        }
    }

    /**
     * Builds a two-wide staircase rising toward -z. Step i is at y startY + i and z startZ +
     * height - 1 - i, in columns x and x - 1, with planks underneath down to startY. For startY 1,
     * targetY 5, startZ 12: steps at (y1,z15), (y2,z14), (y3,z13) and (y4,z12), with 0, 1, 2 and 3
     * planks under them. The top step is one row below targetY.
     */
    private static void buildInternalStaircase(BuildBlueprint bp, BlockPos origin, int x, int startY, int startZ, int targetY) {
        // If targetY <= startY, height is 0 or less and the loop adds nothing.
        int height = targetY - startY;
        for (int i = 0; i < height; i++) {
            // A new state on each pass, all facing NORTH.
            BlockState stair = Blocks.OAK_STAIRS.defaultBlockState().setValue(StairBlock.FACING, Direction.NORTH);
            bp.addBlock(origin.offset(x, startY + i, startZ + height - 1 - i), stair, 100, BuildBlockEntry.BlockCategory.SOLID);
            bp.addBlock(origin.offset(x - 1, startY + i, startZ + height - 1 - i), stair, 100, BuildBlockEntry.BlockCategory.SOLID);
            
            // fillY stops below the step's own row, so each step rests on a solid column reaching
            // down to startY.
            for (int fillY = startY; fillY < startY + i; fillY++) {
                bp.addBlock(origin.offset(x, fillY, startZ + height - 1 - i), Blocks.OAK_PLANKS.defaultBlockState(), 95, BuildBlockEntry.BlockCategory.SOLID);
                bp.addBlock(origin.offset(x - 1, fillY, startZ + height - 1 - i), Blocks.OAK_PLANKS.defaultBlockState(), 95, BuildBlockEntry.BlockCategory.SOLID);
            }
        }
    }

    /**
     * Wall along z at column x: z from z1 up to but not including z2, and y from 1 up to height
     * inclusive. Called with 1 and 12, it covers z 1..11.
     */
    private static void buildHallwayWallsZ(BuildBlueprint bp, BlockPos origin, int x, int z1, int z2, int height) {
        for (int y = 1; y <= height; y++) {
            for (int z = z1; z < z2; z++) {
                bp.addBlock(origin.offset(x, y, z), Blocks.OAK_PLANKS.defaultBlockState(), 85, BuildBlockEntry.BlockCategory.SOLID);
            }
        }
    }
    
    /**
     * Same wall as buildHallwayWallsZ, but it starts at startY and covers height rows,
     * startY..startY + height - 1.
     */
    private static void buildHallwayWallsZAtY(BuildBlueprint bp, BlockPos origin, int x, int z1, int z2, int startY, int height) {
        for (int y = startY; y < startY + height; y++) {
            for (int z = z1; z < z2; z++) {
                bp.addBlock(origin.offset(x, y, z), Blocks.OAK_PLANKS.defaultBlockState(), 85, BuildBlockEntry.BlockCategory.SOLID);
            }
        }
    }

    /**
     * Wall along x at row z: x1..x2 inclusive at both ends, unlike the z bound of
     * buildHallwayWallsZ, for y 1..H.
     */
    private static void buildInternalWallZ(BuildBlueprint bp, BlockPos origin, int x1, int x2, int z, int H) {
        for (int y = 1; y <= H; y++) {
            for (int x = x1; x <= x2; x++) {
                bp.addBlock(origin.offset(x, y, z), Blocks.OAK_PLANKS.defaultBlockState(), 85, BuildBlockEntry.BlockCategory.SOLID);
            }
        }
    }
    
    /**
     * Same as buildInternalWallZ but over rows startY..startY + height - 1.
     */
    private static void buildInternalWallZAtY(BuildBlueprint bp, BlockPos origin, int x1, int x2, int z, int startY, int height) {
        for (int y = startY; y < startY + height; y++) {
            for (int x = x1; x <= x2; x++) {
                bp.addBlock(origin.offset(x, y, z), Blocks.OAK_PLANKS.defaultBlockState(), 85, BuildBlockEntry.BlockCategory.SOLID);
            }
        }
    }

    /**
     * Adds a two-block bed: the foot at (x,y,z) and the head one block toward facing, both with
     * that facing. The head gets 151, one above the foot's 150.
     */
    private static void placeSingleBed(BuildBlueprint bp, BlockPos origin, int x, int y, int z,
                                       BlockState bedBlock, Direction facing) {
        BlockState foot = bedBlock.setValue(BedBlock.PART, BedPart.FOOT).setValue(BedBlock.FACING, facing);
        BlockState head = bedBlock.setValue(BedBlock.PART, BedPart.HEAD).setValue(BedBlock.FACING, facing);
        BlockPos footPos = origin.offset(x, y, z);
        // relative(facing) moves one block, so EAST raises x and WEST lowers it. A foot at
        // (11,1,6) facing WEST gives a head at (10,1,6).
        BlockPos headPos = footPos.relative(facing);
        bp.addBlock(footPos, foot, 150, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(headPos, head, 151, BuildBlockEntry.BlockCategory.DECORATION);
    }

    /**
     * Lays out an L-shaped kitchen from the corner at (startX, floorY, startZ). A counter row runs
     * along z = startZ toward +x and ends in a fridge, and a short run goes along x = startX
     * toward +z and ends in the stove. Wall cabinets sit two rows up, and a table with chairs goes
     * on row startZ + 3. Everything fits in x startX..startX+4, z startZ..startZ+3, which from (1,
     * y, 1) is the x 1..5, z 1..4 box in getKitchenRegions.
     */
    private static void buildKitchen(BuildBlueprint bp, BlockPos origin, int startX, int floorY, int startZ) {
        // Row 1: Corner + counters + sink (facing SOUTH)
        BlockState corner = ModBlocks.KITCHEN_COUNTER_CORNER.get().defaultBlockState().setValue(KitchenCounterCornerBlock.FACING, Direction.SOUTH);
        bp.addBlock(origin.offset(startX, floorY, startZ), corner, 100, BuildBlockEntry.BlockCategory.DECORATION);
        BlockState counterSouth = ModBlocks.KITCHEN_COUNTER.get().defaultBlockState().setValue(KitchenCounterBlock.FACING, Direction.SOUTH);
        bp.addBlock(origin.offset(startX + 1, floorY, startZ), counterSouth, 100, BuildBlockEntry.BlockCategory.DECORATION);
        // Toaster on counter at index 1
        BlockState toaster = ModBlocks.TOASTER.get().defaultBlockState().setValue(ToasterBlock.FACING, Direction.SOUTH);
        // The toaster stands on the counter at startX + 1, one row up, with 101 against the
        // counter's 100.
        bp.addBlock(origin.offset(startX + 1, floorY + 1, startZ), toaster, 101, BuildBlockEntry.BlockCategory.MECHANICAL);
        BlockState kitchenSink = ModBlocks.KITCHEN_SINK.get().defaultBlockState().setValue(KitchenSinkBlock.FACING, Direction.SOUTH);
        bp.addBlock(origin.offset(startX + 2, floorY, startZ), kitchenSink, 100, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(origin.offset(startX + 3, floorY, startZ), counterSouth, 100, BuildBlockEntry.BlockCategory.DECORATION);
        // Fridge (lower and upper half)
        BlockState fridgeBot = ModBlocks.FRIDGE.get().defaultBlockState().setValue(FridgeBlock.FACING, Direction.NORTH).setValue(FridgeBlock.HALF, DoubleBlockHalf.LOWER);
        BlockState fridgeTop = ModBlocks.FRIDGE.get().defaultBlockState().setValue(FridgeBlock.FACING, Direction.NORTH).setValue(FridgeBlock.HALF, DoubleBlockHalf.UPPER);
        // Both fridge halves go at startX + 4, the end of the counter row, facing NORTH while the
        // counters face SOUTH. The upper half gets 101.
        bp.addBlock(origin.offset(startX + 4, floorY, startZ), fridgeBot, 100, BuildBlockEntry.BlockCategory.MECHANICAL);
        bp.addBlock(origin.offset(startX + 4, floorY + 1, startZ), fridgeTop, 101, BuildBlockEntry.BlockCategory.MECHANICAL);
        
        // Row 2: Stove + counter (facing EAST)
        BlockState stove = ModBlocks.STOVE_TOP.get().defaultBlockState().setValue(StoveTopBlock.FACING, Direction.EAST);
        // Stove at startZ + 2 and the east-facing counter at startZ + 1, so the corner piece at
        // startZ joins the two runs.
        bp.addBlock(origin.offset(startX, floorY, startZ + 2), stove, 100, BuildBlockEntry.BlockCategory.MECHANICAL);
        BlockState counterEast = ModBlocks.KITCHEN_COUNTER.get().defaultBlockState().setValue(KitchenCounterBlock.FACING, Direction.EAST);
        bp.addBlock(origin.offset(startX, floorY, startZ + 1), counterEast, 100, BuildBlockEntry.BlockCategory.DECORATION);
        
        // Cabinets
        BlockState cabinetS = ModBlocks.KITCHEN_CABINET.get().defaultBlockState().setValue(KitchenCabinetBlock.FACING, Direction.SOUTH);
        BlockState cabinetE = ModBlocks.KITCHEN_CABINET.get().defaultBlockState().setValue(KitchenCabinetBlock.FACING, Direction.EAST);
        // Wall cabinets at floorY + 2, above the counters at startX + 1 and startX + 3 and above
        // the short run at startZ + 1 and startZ + 2. None goes above the sink, fridge or corner.
        bp.addBlock(origin.offset(startX + 1, floorY + 2, startZ), cabinetS, 102, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(origin.offset(startX + 3, floorY + 2, startZ), cabinetS, 102, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(origin.offset(startX, floorY + 2, startZ + 1), cabinetE, 102, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(origin.offset(startX, floorY + 2, startZ + 2), cabinetE, 102, BuildBlockEntry.BlockCategory.DECORATION);
        
        // Table area: 1 chair + 1 table + 1 table + 1 chair
        BlockState chairWest = ModBlocks.CHAIR.get().defaultBlockState().setValue(ChairBlock.FACING, Direction.WEST);
        BlockState chairEast = ModBlocks.CHAIR.get().defaultBlockState().setValue(ChairBlock.FACING, Direction.EAST);
        BlockState kitchenTable = ModBlocks.KITCHEN_TABLE.get().defaultBlockState().setValue(KitchenTableBlock.FACING, Direction.SOUTH);
        BlockState placeSettingEast = ModBlocks.PLACE_SETTING.get().defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.EAST);
        BlockState placeSettingWest = ModBlocks.PLACE_SETTING.get().defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.WEST);
        
        // Table row at startZ + 3. The chairs at startX + 1 and startX + 4 face inward toward the
        // two tables between them.
        bp.addBlock(origin.offset(startX + 1, floorY, startZ + 3), chairEast, 100, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(origin.offset(startX + 2, floorY, startZ + 3), kitchenTable, 100, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(origin.offset(startX + 3, floorY, startZ + 3), kitchenTable, 100, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(origin.offset(startX + 4, floorY, startZ + 3), chairWest, 100, BuildBlockEntry.BlockCategory.DECORATION);
        
        // Place settings on top of the tables
        bp.addBlock(origin.offset(startX + 2, floorY + 1, startZ + 3), placeSettingEast, 101, BuildBlockEntry.BlockCategory.DECORATION);
        // Each place setting has the same facing as the chair at its end of the table: EAST at
        // startX + 2, WEST at startX + 3.
        bp.addBlock(origin.offset(startX + 3, floorY + 1, startZ + 3), placeSettingWest, 101, BuildBlockEntry.BlockCategory.DECORATION);
    }

    /**
     * Builds a diorite cell at x startX..startX+2, z startZ..startZ+3 and places the other
     * fixtures at startX - 2 and startX - 1, west of it. The cell's walls are three rows high on
     * its east column and both end rows. On its west column only the two end blocks are added, so
     * startZ + 1..startZ + 2 stay open toward the room.
     */
    private static void buildBathroom(BuildBlueprint bp, BlockPos origin, int startX, int floorY, int startZ) {
        // Floor
        for (int x = 0; x <= 2; x++) {
            // The floor goes one row under floorY and covers only the cell: the foundation row y 0
            // on the ground floor, and the intermediate floor at y 5 upstairs. Its number is 50.
            for (int z = 0; z <= 3; z++) {
                bp.addBlock(origin.offset(startX + x, floorY - 1, startZ + z), Blocks.POLISHED_DIORITE.defaultBlockState(), 50, BuildBlockEntry.BlockCategory.SOLID);
            }
        }
        // Walls, 3 blocks high
        for (int y = 0; y < 3; y++) {
            for (int z = 0; z <= 3; z++) bp.addBlock(origin.offset(startX + 2, floorY + y, startZ + z), Blocks.POLISHED_DIORITE.defaultBlockState(), 60, BuildBlockEntry.BlockCategory.SOLID);
            for (int x = 0; x <= 2; x++) bp.addBlock(origin.offset(startX + x, floorY + y, startZ + 3), Blocks.POLISHED_DIORITE.defaultBlockState(), 60, BuildBlockEntry.BlockCategory.SOLID);
            for (int x = 0; x <= 2; x++) bp.addBlock(origin.offset(startX + x, floorY + y, startZ), Blocks.POLISHED_DIORITE.defaultBlockState(), 60, BuildBlockEntry.BlockCategory.SOLID);
            bp.addBlock(origin.offset(startX, floorY + y, startZ), Blocks.POLISHED_DIORITE.defaultBlockState(), 60, BuildBlockEntry.BlockCategory.SOLID);
            bp.addBlock(origin.offset(startX, floorY + y, startZ + 3), Blocks.POLISHED_DIORITE.defaultBlockState(), 60, BuildBlockEntry.BlockCategory.SOLID);
        }
        // Shower on floor (x=startX+1, y=floorY, z=startZ+2)
        BlockState showerState = ModBlocks.SHOWER.get().defaultBlockState().setValue(ShowerBlock.FACING, Direction.WEST);
        // The shower stands inside the cell at startX + 1, startZ + 2, facing WEST toward the open
        // side.
        bp.addBlock(origin.offset(startX + 1, floorY, startZ + 2), showerState, 100, BuildBlockEntry.BlockCategory.DECORATION);
        BlockState toiletState = ModBlocks.TOILET.get().defaultBlockState().setValue(ToiletBlock.FACING, Direction.SOUTH);
        // Toilet at startX - 2 on the startZ row and sink at startX - 2 on startZ + 3. For Level 1
        // these are (9, y, 1) and (9, y, 4), next to the hallway wall at x 8.
        bp.addBlock(origin.offset(startX - 2, floorY, startZ), toiletState, 100, BuildBlockEntry.BlockCategory.DECORATION);
        BlockState sinkState = ModBlocks.SINK.get().defaultBlockState().setValue(SinkBlock.FACING, Direction.NORTH);
        bp.addBlock(origin.offset(startX - 2, floorY, startZ + 3), sinkState, 100, BuildBlockEntry.BlockCategory.DECORATION);
        // Sink cabinet two blocks above the sink
        BlockState cabinetState = ModBlocks.BATHROOM_SINK_CABINET.get().defaultBlockState().setValue(KitchenCabinetBlock.FACING, Direction.NORTH);
        // The cabinet goes two rows above the sink, at floorY + 2, with 102.
        bp.addBlock(origin.offset(startX - 2, floorY + 2, startZ + 3), cabinetState, 102, BuildBlockEntry.BlockCategory.DECORATION);
        
        // Towel holder (with towel)
        BlockState towelHolder = ModBlocks.TOWEL_HOLDER.get().defaultBlockState()
                .setValue(TowelHolderBlock.FACING, Direction.EAST)
                .setValue(TowelHolderBlock.HAS_TOWEL, true)
                .setValue(TowelHolderBlock.COLOR, DyeColor.LIGHT_BLUE);
        // The towel holder and the paper holder hang at floorY + 1 on column startX - 1, beside
        // the diorite cell's two end rows, both facing EAST.
        bp.addBlock(origin.offset(startX - 1, floorY + 1, startZ + 3), towelHolder, 103, BuildBlockEntry.BlockCategory.DECORATION);
        
        // Toilet paper holder (with roll)
        BlockState paperHolder = ModBlocks.TOILET_PAPER_HOLDER.get().defaultBlockState()
                .setValue(ToiletPaperHolderBlock.FACING, Direction.EAST)
                .setValue(ToiletPaperHolderBlock.HAS_ROLL, true)
                .setValue(ToiletPaperHolderBlock.STAGE, 5);
        bp.addBlock(origin.offset(startX - 1, floorY + 1, startZ), paperHolder, 103, BuildBlockEntry.BlockCategory.DECORATION);
    }

    /**
     * Five lights at fixed insets from the footprint: (3,3), (W-4,3), (W/2,D/2), (3,D-4) and
     * (W-4,D-4), all at ceilingY. For Level 1 that is x 3 and 11, z 3 and 13, with the centre at
     * (7,8).
     */
    private static void addCeilingLights(BuildBlueprint bp, BlockPos origin, int W, int D, int ceilingY) {
        // Five hanging lanterns: four near the corners, one in the center
        BlockState hangingLantern = Blocks.LANTERN.defaultBlockState().setValue(BlockStateProperties.HANGING, true);
        bp.addBlock(origin.offset(3, ceilingY, 3), hangingLantern, 100, BuildBlockEntry.BlockCategory.TORCH);
        bp.addBlock(origin.offset(W - 4, ceilingY, 3), hangingLantern, 100, BuildBlockEntry.BlockCategory.TORCH);
        // For every level, W / 2 is the corridor column between the hallway walls, so the centre
        // light hangs over the hallway.
        bp.addBlock(origin.offset(W / 2, ceilingY, D / 2), hangingLantern, 100, BuildBlockEntry.BlockCategory.TORCH);
        bp.addBlock(origin.offset(3, ceilingY, D - 4), hangingLantern, 100, BuildBlockEntry.BlockCategory.TORCH);
        bp.addBlock(origin.offset(W - 4, ceilingY, D - 4), hangingLantern, 100, BuildBlockEntry.BlockCategory.TORCH);
    }

    /**
     * Same five spots as addCeilingLights, but with full glowstone blocks. Level 5 uses it for
     * both floors.
     */
    private static void addCeilingLightsWithGlowstone(BuildBlueprint bp, BlockPos origin, int W, int D, int ceilingY) {
        bp.addBlock(origin.offset(3, ceilingY, 3), Blocks.GLOWSTONE.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.TORCH);
        bp.addBlock(origin.offset(W - 4, ceilingY, 3), Blocks.GLOWSTONE.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.TORCH);
        bp.addBlock(origin.offset(W / 2, ceilingY, D / 2), Blocks.GLOWSTONE.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.TORCH);
        bp.addBlock(origin.offset(3, ceilingY, D - 4), Blocks.GLOWSTONE.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.TORCH);
        bp.addBlock(origin.offset(W - 4, ceilingY, D - 4), Blocks.GLOWSTONE.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.TORCH);
    }

    // =========================================================================
    // STATIC QUERY METHODS
    // =========================================================================

    public static int getBedCount(int level) {
        // The totals match the placeSingleBed calls in each builder: two per room, with 2, 3, 4, 5
        // and 6 rooms. Any other level returns 4.
        switch (level) {
            case 1: return 4;
            case 2: return 6;
            case 3: return 8;
            case 4: return 10;
            case 5: return 12;
            default: return 4;
        }
    }

    /**
     * Returns {W, height, D} per level. The middle value is H + 1 and covers the foundation row
     * through the top wall row; the roof rises above that. Any other level falls back to Level 1's
     * sizes.
     */
    public static int[] getDimensions(int level) {
        switch (level) {
            case 1: return new int[]{15, 6, 17};
            case 2: return new int[]{17, 6, 17};
            case 3: return new int[]{17, 10, 19};
            case 4: return new int[]{19, 10, 21};
            case 5: return new int[]{21, 10, 23};
            default: return new int[]{15, 6, 17};
        }
    }

    /**
     * Alias of getDimensions, which builds a new array on each call.
     */
    public static int[] getStructureDimensions(int level) {
        return getDimensions(level);
    }

    /**
     * Alias of getBedCount.
     */
    public static int getMaxBedsPerLevel(int level) {
        return getBedCount(level);
    }

    public static int[] getMarkerOffset(int level) {
        // (width/2, 1, depth - 4) = position of the villagers home marker block
        switch (level) {
            case 1: return new int[]{7, 1, 13};
            case 2: return new int[]{8, 1, 13};
            case 3: return new int[]{8, 1, 15};
            case 4: return new int[]{9, 1, 17};
            case 5: return new int[]{10, 1, 19};
            // Levels outside 1..5 get Level 1's marker offset.
            default: return new int[]{7, 1, 13};
        }
    }

    /**
     * Each row is {minX, minZ, maxX, maxZ, floorY} in blueprint offsets, all bounds inclusive, and
     * getRoomIndexForPosition reads them. Row order is the room index: ground rooms first, then
     * upper ones. A lower-left room sits at index 2 on its floor group, which is the layout
     * getDoorAnchorForRoom expects.
     */
    public static int[][] getBedroomRegions(int level) {
        switch (level) {
            case 1:
                // Level 1: the left room spans x 1..6 and the right room x 9..14, both z 6..9 on
                // floor 1.
                return new int[][]{
                    {1, 6, 6, 9, 1},
                    {9, 6, 14, 9, 1}
                };
            case 2:
                return new int[][]{
                    {1, 6, 6, 9, 1},
                    {11, 6, 16, 9, 1},
                    {1, 12, 6, 15, 1}
                };
            // Level 3 repeats the two ground rooms with floor 6, so indexes 2 and 3 are upstairs.
            case 3:
                return new int[][]{
                    {1, 6, 6, 9, 1},
                    {11, 6, 16, 9, 1},
                    {1, 6, 6, 9, 6},
                    {11, 6, 16, 9, 6}
                };
            // Level 4: index 2 is the ground lower-left room at z 16..19, and indexes 3 and 4 are
            // upstairs.
            case 4:
                return new int[][]{
                    {1, 6, 6, 9, 1},
                    {13, 6, 18, 9, 1},
                    {1, 16, 6, 19, 1},
                    {1, 6, 6, 9, 6},
                    {13, 6, 18, 9, 6}
                };
            // Level 5 adds index 5, the upper lower-left room at z 18..21 on floor 6.
            case 5:
                return new int[][]{
                    {1, 6, 6, 9, 1},
                    {15, 6, 20, 9, 1},
                    {1, 18, 6, 21, 1},
                    {1, 6, 6, 9, 6},
                    {15, 6, 20, 9, 6},
                    {1, 18, 6, 21, 6}
                };
            // Empty for any other level, so getRoomIndexForPosition returns -1 there.
            default:
                return new int[0][0];
        }
    }

    /**
     * Rows use the bedroom format. The box x 1..5, z 1..4 is the kitchen buildKitchen lays out
     * from (1, y, 1), and the two-storey levels add the same box on floor 6.
     */
    public static int[][] getKitchenRegions(int level) {
        switch (level) {
            case 1: return new int[][]{{1, 1, 5, 4, 1}};
            case 2: return new int[][]{{1, 1, 5, 4, 1}};
            case 3: return new int[][]{{1, 1, 5, 4, 1}, {1, 1, 5, 4, 6}};
            case 4: return new int[][]{{1, 1, 5, 4, 1}, {1, 1, 5, 4, 6}};
            case 5: return new int[][]{{1, 1, 5, 4, 1}, {1, 1, 5, 4, 6}};
            default: return new int[0][0];
        }
    }

    /**
     * Note the argument order: relZ comes before relY. A point counts when it lies inside a box's
     * x and z bounds and relY is from floor - 1 to floor + 2. Example: level 3 with relX 3, relZ 2
     * and relY 7 misses the first box (y 0..3) and matches the second (y 5..8), so the result is
     * true.
     */
    public static boolean isInKitchenRegion(int level, int relX, int relZ, int relY) {
        int[][] regions = getKitchenRegions(level);
        for (int[] r : regions) {
            // The y window starts one row below the floor value, so the floor row itself (y 0 or
            // 5) counts as inside.
            if (relY >= r[4] - 1 && relY <= r[4] + 2 &&
                relX >= r[0] && relX <= r[2] &&
                relZ >= r[1] && relZ <= r[3]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the index of the first bedroom box that holds the point, or -1. It uses the same
     * argument order and y window as isInKitchenRegion. Example: level 4 with (3, 18, 1) misses
     * boxes 0 and 1 and matches box 2, the ground lower-left room.
     */
    public static int getRoomIndexForPosition(int level, int relX, int relZ, int relY) {
        int[][] regions = getBedroomRegions(level);
        for (int i = 0; i < regions.length; i++) {
            int[] r = regions[i];
            // Null rows are passed over while i still advances, so later rooms keep their indexes.
            if (r == null) continue;
            if (relY >= r[4] - 1 && relY <= r[4] + 2 &&
                relX >= r[0] && relX <= r[2] &&
                relZ >= r[1] && relZ <= r[3]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A single front door at (W/2, 1, 0), the spot placeEntranceDoor uses, returned in a new list.
     */
    public static List<BlockPos> getEntranceDoorOffsets(int level) {
        List<BlockPos> doors = new ArrayList<>();
        int[] dims = getDimensions(level);
        int W = dims[0];
        doors.add(new BlockPos(W / 2, 1, 0));
        return doors;
    }

    /**
     * Ground door at (W/2 + 1, 1, 3), plus, from Level 3 on, a second one straight above it on the
     * upper floor.
     */
    public static List<BlockPos> getBathroomDoorOffsets(int level) {
        List<BlockPos> doors = new ArrayList<>();
        // 6 here is the upper floor's door row, floorY + 1 in the builders, not the builders'
        // floorY of 5.
        int floorY = 6;
        int W = getDimensions(level)[0];
        int doorX = W / 2 + 1;
        doors.add(new BlockPos(doorX, 1, 3));
        // Levels 3, 4 and 5 are the two-storey builds.
        if (level >= 3) {
            doors.add(new BlockPos(doorX, floorY, 3));
        }
        return doors;
    }

    /**
     * Mirror of getBathroomDoorOffsets at x = W/2 - 1, the kitchen side of the hallway.
     */
    public static List<BlockPos> getKitchenDoorOffsets(int level) {
        List<BlockPos> doors = new ArrayList<>();
        int floorY = 6;
        int W = getDimensions(level)[0];
        int doorX = W / 2 - 1;
        doors.add(new BlockPos(doorX, 1, 3));
        if (level >= 3) {
            doors.add(new BlockPos(doorX, floorY, 3));
        }
        return doors;
    }

    /**
     * The list order is fixed: the two ground hallway doors first, then the lower-left room doors
     * on Levels 2, 4 and 5, then the upper hallway doors from Level 3, then the upper lower-left
     * doors from Level 5. getDoorAnchorForRoom indexes into this order.
     */
    public static List<BlockPos> getBedroomDoorOffsets(int level) {
        List<BlockPos> doors = new ArrayList<>();
        int W = getDimensions(level)[0];
        int D = getDimensions(level)[2];
        // First come the two z = 7 hallway doors: for Level 1, (6,1,7) and (8,1,7).
        doors.add(new BlockPos(W / 2 - 1, 1, 7));
        doors.add(new BlockPos(W / 2 + 1, 1, 7));
        // Level 3 has no lower-left room, so the test leaves it out. The pair is the wall door at
        // (3,1,D-5) and the side door at (6,1,D-3).
        if (level == 2 || level >= 4) {
            doors.add(new BlockPos(3, 1, D - 5));
            doors.add(new BlockPos(6, 1, D - 3));
        }
        if (level >= 3) {
            doors.add(new BlockPos(W / 2 - 1, 6, 7));
            doors.add(new BlockPos(W / 2 + 1, 6, 7));
        }
        if (level >= 5) {
            doors.add(new BlockPos(3, 6, D - 5));
            doors.add(new BlockPos(6, 6, D - 3));
        }
        return doors;
    }

    /** Returns the bedroom door offset for the given room index, or null if there is none. */
    public static BlockPos getDoorAnchorForRoom(int level, int roomIndex) {
        // Example: Level 5 room 5, the upper lower-left room, maps to index 6 in the eight-entry
        // list, which is (3,6,18). Level 3 has no lower-left pair, so room 3 maps straight to
        // index 3, which is (9,6,7).
        List<BlockPos> doors = getBedroomDoorOffsets(level);
        // Rooms after the lower-left room skip its second door entry. A negative index, or one
        // past the end, gives null instead of throwing.
        int doorIndex = (level >= 4 && roomIndex > 2) ? roomIndex + 1 : roomIndex;
        // Level 2's lower-left room is its last room, so no later index needs to skip that room's
        // second door.
        return (!doors.isEmpty() && doorIndex >= 0 && doorIndex < doors.size()) ? doors.get(doorIndex) : null;
    }

    /**
     * Walks a box around origin in the live world and puts one disc item into each record cabinet
     * block entity that has no discs. It only runs on a ServerLevel and returns at once for any
     * other Level.
     */
    public static void populateRecordCabinets(Level level, BlockPos origin, int radius) {
        if (!(level instanceof ServerLevel)) return;
        // radius is capped at 15 but has no lower bound. A negative value makes the loops run zero
        // times, and 0 checks only the column at origin. At 15 the scan visits 31 x 9 x 31 = 8649
        // positions.
        radius = Math.min(15, radius);
        for (int dx = -radius; dx <= radius; dx++) {
            // The vertical range is fixed at origin y - 2 to y + 6, whatever the radius.
            for (int dy = -2; dy <= 6; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    BlockPos checkPos = origin.offset(dx, dy, dz);
                    // The pattern match binds cabinet only when the block entity is a
                    // RecordCabinetBlockEntity. Positions with no block entity or another kind are
                    // passed over.
                    if (level.getBlockEntity(checkPos) instanceof RecordCabinetBlockEntity cabinet) {
                        // Cabinets that already hold a disc are left as they are, so calling this
                        // again does not add more. Each insert uses a new ItemStack.
                        if (!cabinet.hasDiscs()) {
                            cabinet.insertDisc(new ItemStack(
                                    ModItems.DISC_VRRW_SUNRISE_DAY.get()));
                        }
                    }
                }
            }
        }
    }
}
