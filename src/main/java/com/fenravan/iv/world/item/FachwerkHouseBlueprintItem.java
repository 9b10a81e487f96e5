/*
 * Builds a fixed half-timbered house when the item is used on a block, but only after checking
 * that every chunk under the footprint belongs to the user. useOn takes the block in front of the
 * clicked face as the origin and runs isHouseFootprintValid. It then calls buildFachwerkHouse,
 * which lays the foundation, walls, gables, roof and floor in that order, each along +x (16 wide)
 * and +z (12 deep) from the origin. Wall, corner, door and window cells are architecture structure
 * blocks whose block entity gets a type, an oak plank frame texture, a white terracotta infill and
 * a Y rotation. Roof blocks get their orientation from block state alone.
 */
package com.fenravan.iv.world.item;

import com.fenravan.iv.economy.ChunkOwnership;
import com.fenravan.iv.registry.ModBlocks;
import com.fenravan.iv.world.level.block.ArchitectureStructureBlock;
import com.fenravan.iv.world.level.block.ArchitectureStructureType;
import com.fenravan.iv.world.level.block.RoofBlock;
import com.fenravan.iv.world.level.block.entity.ArchitectureStructureBlockEntity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Baubauplan für ein Fachwerkhaus - 16x12 Blöcke mit Architecture Structure Blocks.
 * Spieler muss Owner aller beanspruchten Chunks sein.
 * Material: Eichenholz-Balken mit weisser Terrakotta Füllung
 */
public class FachwerkHouseBlueprintItem extends Item {
    
    /**
     * Frame and infill texture locations written into every structure block entity this item
     * places: walls, gables, corners, doors and windows.
     */
    private static final ResourceLocation OAK_PLANKS = ResourceLocation.withDefaultNamespace("block/oak_planks");
    private static final ResourceLocation WHITE_TERRACOTTA = ResourceLocation.withDefaultNamespace("block/white_terracotta");
    
    public FachwerkHouseBlueprintItem(Properties props) {
        super(props);
    }
    
    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        Level level = ctx.getLevel();
        // All checks and block writes run on the server only; the client just reports success, and
        // the server's result decides what actually happens.
        if (level.isClientSide) return InteractionResult.SUCCESS;
        
        BlockPos clicked = ctx.getClickedPos();
        Direction face = ctx.getClickedFace();
        // The origin is the block in front of the clicked face, so clicking the top of a block
        // puts the floor one block higher and the foundation row on the clicked block's own layer.
        BlockPos origin = clicked.relative(face);
        Direction facing = ctx.getHorizontalDirection();
        Player player = ctx.getPlayer();
        
        // ✅ PRÜFE: Footprint Ownership
        if (player == null || !isHouseFootprintValid(level, origin, player.getUUID())) {
            if (player != null) {
                player.displayClientMessage(
                    Component.translatable("msg.iv.placer.not_on_owned_chunk"),
                    true
                );
            }
            return InteractionResult.FAIL;
        }
        
        // Baue Haus mit Structure Blocks
        buildFachwerkHouse(level, origin, facing);
        
        if (player != null && !player.getAbilities().instabuild) {
            // The blueprint is used up only outside creative instabuild mode.
            ctx.getItemInHand().shrink(1);
        }
        
        // ✅ ERFOLGSMELDUNG
        if (player != null) {
            player.displayClientMessage(
                Component.translatable("message.intelligentvillagers.fachwerk.built")
                    .withStyle(ChatFormatting.GREEN),
                true
            );
        }
        
        return InteractionResult.CONSUME;
    }
    
    /**
     * Prüft ob Spieler alle beanspruchten Chunks besitzt.
     * Das Fachwerkhaus: 16 Blöcke breit, 12 tief, 5 hoch (Wände) plus Dach
     */
    private boolean isHouseFootprintValid(Level level, BlockPos origin, UUID playerId) {
        // A set, so each chunk is looked up once even though the 16 by 14 columns fall into only a
        // few chunks.
        Set<ChunkPos> chunks = new HashSet<>();
        
        // Grundfläche inkl. Dachüberstand: x 0..15, z -1..12
        for (int x = 0; x < 16; x++) {
            // z runs from -1 to 12 because the lowest roof course hangs one block past the front
            // wall (z=-1) and the back wall (z=12).
            for (int z = -1; z <= 12; z++) {
                // Prüfe Fundament (y=-1) und Kamm (y=12) gegen die Weltgrenzen
                BlockPos low = origin.offset(x, -1, z);
                // y=-1 is the foundation and y=12 is the ridge (wallHeight 5 + peak 6 + 1), the
                // lowest and highest rows the builder writes, so checking both covers every row
                // between them.
                BlockPos high = origin.offset(x, 12, z);
                
                if (!level.isInWorldBounds(low) || !level.isInWorldBounds(high)) {
                    return false;
                }
                
                // Chunk membership depends only on x and z, so any y would give the same chunk
                // here.
                ChunkPos chunk = new ChunkPos(origin.offset(x, 0, z));
                chunks.add(chunk);
            }
        }
        
        // Alle Chunks müssen dem Spieler gehören
        for (ChunkPos chunk : chunks) {
            // A single chunk not owned by this UUID rejects the whole house.
            if (!ChunkOwnership.isChunkOwnedBy(chunk, playerId)) {
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * Order matters where parts overlap: the roof starts at y=5, on the same row as the lowest
     * gable layer, and the floor comes last but covers only the interior, so it never meets the
     * wall ring.
     */
    private void buildFachwerkHouse(Level level, BlockPos origin, Direction facing) {
        int width = 16;
        int depth = 12;
        int wallHeight = 5;
        
        // 1. FUNDAMENT (Stein)
        buildFoundation(level, origin, width, depth);
        
        // 2. WÄNDE (Ring)
        buildWalls(level, origin, width, depth, wallHeight);
        
        // 2.5 GIEBEL (Spitze) - linke und rechte Seite
        buildGableWalls(level, origin, width, depth, wallHeight);
        
        // 3. DACH (Ziegel)
        buildRoof(level, origin, width, depth, wallHeight);
        
        // 4. BODEN (Planks)
        buildFloor(level, origin, width, depth);
    }
    
    private void buildFoundation(Level level, BlockPos origin, int width, int depth) {
        BlockState stone = Blocks.COBBLESTONE.defaultBlockState();
        for (int x = 0; x < width; x++) {
            for (int z = 0; z < depth; z++) {
                // Flag 3 notifies neighbours and sends the change to clients; the stone covers the
                // whole 16x12 footprint one row below the origin.
                level.setBlock(origin.offset(x, -1, z), stone, 3);
            }
        }
    }
    
    private void buildFloor(Level level, BlockPos origin, int width, int depth) {
        BlockState planks = Blocks.OAK_PLANKS.defaultBlockState();
        // Bounds stop one short of each edge (x 1..14, z 1..10), leaving the outer ring at y=0 to
        // the wall blocks.
        for (int x = 1; x < width - 1; x++) {
            for (int z = 1; z < depth - 1; z++) {
                level.setBlock(origin.offset(x, 0, z), planks, 3);
            }
        }
    }
    
    private void buildWalls(Level level, BlockPos origin, int width, int depth, int wallHeight) {
        // Wähle Wandtypen basierend auf Position
        
        // Vordere Wand (z=0) - mit Eichentor
        for (int y = 0; y < wallHeight; y++) {
            for (int x = 0; x < width; x++) {
                // The front row includes x=0 and x=15, which the corner columns later overwrite.
                placeFachwerkWall(level, origin.offset(x, y, 0), getWallPattern(x, y, width, wallHeight, true), 0.0f);
            }
        }
        
        // Hintere Wand (z=depth-1)
        for (int y = 0; y < wallHeight; y++) {
            for (int x = 0; x < width; x++) {
                placeFachwerkWall(level, origin.offset(x, y, depth - 1), getWallPattern(x, y, width, wallHeight, false), 180.0f);
            }
        }
        
        // Linke/rechte Wände (x=0, x=width-1)
        for (int y = 0; y < wallHeight; y++) {
            for (int z = 1; z < depth - 1; z++) {
                // Side walls skip z=0 and z=11, which the front and back walls already fill; pos
                // is z here, so z=4 and z=8 become vertical beams.
                placeFachwerkWall(level, origin.offset(0, y, z), getWallPattern(z, y, depth, wallHeight, false), 90.0f);
                placeFachwerkWall(level, origin.offset(width - 1, y, z), getWallPattern(z, y, depth, wallHeight, false), 270.0f);
            }
        }
        
        // Ecken (Corner blocks)
        placeFachwerkCorner(level, origin.offset(0, 0, 0), 90.0f, wallHeight);
        // Corner columns are placed after the wall loops, so they replace the wall cells at all
        // four corners for every one of the five rows.
        placeFachwerkCorner(level, origin.offset(width - 1, 0, 0), 0.0f, wallHeight);
        placeFachwerkCorner(level, origin.offset(0, 0, depth - 1), 180.0f, wallHeight);
        placeFachwerkCorner(level, origin.offset(width - 1, 0, depth - 1), 270.0f, wallHeight);
        
        // Tor platzieren (vordere Wand Mitte)
        placeDoor(level, origin.offset(width / 2 - 1, 0, 0), true);
        // width/2-1 and width/2 give x=7 and x=8, the two middle columns; row 0 gets the lower
        // door type and row 1 the upper one, replacing wall cells placed earlier.
        placeDoor(level, origin.offset(width / 2, 0, 0), true);
        placeDoor(level, origin.offset(width / 2 - 1, 1, 0), false);
        placeDoor(level, origin.offset(width / 2, 1, 0), false);
        
        // Fenster platzieren
        placeWindow(level, origin.offset(4, 2, 0), 0.0f);
        // width-5 is x=11, mirroring x=4; the side windows sit at depth/2, z=6, all on row 2.
        placeWindow(level, origin.offset(width - 5, 2, 0), 0.0f);
        placeWindow(level, origin.offset(4, 2, depth - 1), 180.0f);
        placeWindow(level, origin.offset(width - 5, 2, depth - 1), 180.0f);
        placeWindow(level, origin.offset(0, 2, depth / 2), 90.0f);
        placeWindow(level, origin.offset(width - 1, 2, depth / 2), 270.0f);
    }
    
    /**
     * Earlier checks win. Example with length 16 and height 5: pos 5, y 2 passes the row and edge
     * tests, 5%4 is 1, and y equals height/2, so it is a horizontal beam; pos 5, y 1 gives (5+1)%3
     * = 0, a cross; pos 5, y 3 gives 8%3 = 2, the right strut.
     */
    private ArchitectureStructureType getWallPattern(int pos, int y, int length, int height, boolean isFront) {
        // Abwechslungsreiches Fachwerk-Muster
        // Diagonalen wechseln sich ab für natürliches Aussehen
        
        if (y == 0) {
            return ArchitectureStructureType.FACHWERK_WALL_FULL; // Basis stabil
        }
        if (y == height - 1) {
            return ArchitectureStructureType.FACHWERK_WALL_BEAM_H; // Oben horizontaler Balken
        }
        
        if (pos == 0 || pos == length - 1) {
            return ArchitectureStructureType.FACHWERK_WALL_FULL; // Ecken voll
        }
        
        // Variiere je nach Position für natürliche Textur
        if (pos % 4 == 0) {
            return ArchitectureStructureType.FACHWERK_WALL_BEAM_V; // Vertikale Balken alle 4 Blöcke
        }
        if (y == height / 2) {
            return ArchitectureStructureType.FACHWERK_WALL_BEAM_H; // Horizontaler Balken in der Mitte
        }
        
        // Diagonalen variieren je nach Position
        if ((pos + y) % 3 == 0) {
            return ArchitectureStructureType.FACHWERK_WALL_CROSS;
        } else if ((pos + y) % 3 == 1) {
            return ArchitectureStructureType.FACHWERK_WALL_STREBE_L;
        } else {
            return ArchitectureStructureType.FACHWERK_WALL_STREBE_R;
        }
    }
    
    /**
     * The block state holds the type for the block itself, and the block entity repeats it
     * alongside textures and rotation. The entity exists only after setBlock, setChanged marks it
     * for saving, and sendBlockUpdated pushes the new data to clients.
     */
    private void placeFachwerkWall(Level level, BlockPos pos, ArchitectureStructureType type, float rotation) {
        BlockState state = ModBlocks.ARCHITECTURE_STRUCTURE.get().defaultBlockState()
            .setValue(ArchitectureStructureBlock.STRUCTURE_TYPE, type);
        level.setBlock(pos, state, 3);
        
        if (level.getBlockEntity(pos) instanceof ArchitectureStructureBlockEntity be) {
            be.setStructureType(type);
            be.setMaterialTexture(OAK_PLANKS);
            be.setInfillTexture(WHITE_TERRACOTTA);
            be.setRotationY(rotation);
            be.setChanged();
            level.sendBlockUpdated(pos, state, state, 3);
        }
    }
    
    /**
     * Stacks height corner cells upward from pos, each set up like a wall cell but with the corner
     * type.
     */
    private void placeFachwerkCorner(Level level, BlockPos pos, float rotation, int height) {
        for (int y = 0; y < height; y++) {
            BlockState state = ModBlocks.ARCHITECTURE_STRUCTURE.get().defaultBlockState()
                .setValue(ArchitectureStructureBlock.STRUCTURE_TYPE, ArchitectureStructureType.FACHWERK_WALL_CORNER);
            BlockPos cornerPos = pos.offset(0, y, 0);
            level.setBlock(cornerPos, state, 3);
            
            if (level.getBlockEntity(cornerPos) instanceof ArchitectureStructureBlockEntity be) {
                be.setStructureType(ArchitectureStructureType.FACHWERK_WALL_CORNER);
                be.setMaterialTexture(OAK_PLANKS);
                be.setInfillTexture(WHITE_TERRACOTTA);
                be.setRotationY(rotation);
                be.setChanged();
                level.sendBlockUpdated(cornerPos, state, state, 3);
            }
        }
    }
    
    private void placeDoor(Level level, BlockPos pos, boolean isBottom) {
        ArchitectureStructureType doorType = isBottom
            ? ArchitectureStructureType.FACHWERK_WALL_DOOR_DOWN : ArchitectureStructureType.FACHWERK_WALL_DOOR_UP;
        BlockState state = ModBlocks.ARCHITECTURE_STRUCTURE.get().defaultBlockState()
            .setValue(ArchitectureStructureBlock.STRUCTURE_TYPE, doorType);
        level.setBlock(pos, state, 3);
        
        if (level.getBlockEntity(pos) instanceof ArchitectureStructureBlockEntity be) {
            be.setStructureType(doorType);
            be.setMaterialTexture(OAK_PLANKS);
            be.setInfillTexture(WHITE_TERRACOTTA);
            // Doors occur only in the front wall, hence the fixed rotation of 0.
            be.setRotationY(0.0f);
            be.setChanged();
            level.sendBlockUpdated(pos, state, state, 3);
        }
    }
    
    private void placeWindow(Level level, BlockPos pos, float rotation) {
        BlockState state = ModBlocks.ARCHITECTURE_STRUCTURE.get().defaultBlockState()
            .setValue(ArchitectureStructureBlock.STRUCTURE_TYPE, ArchitectureStructureType.FACHWERK_WALL_WINDOW);
        level.setBlock(pos, state, 3);
        
        if (level.getBlockEntity(pos) instanceof ArchitectureStructureBlockEntity be) {
            be.setStructureType(ArchitectureStructureType.FACHWERK_WALL_WINDOW);
            be.setMaterialTexture(OAK_PLANKS);
            be.setInfillTexture(WHITE_TERRACOTTA);
            be.setRotationY(rotation);
            be.setChanged();
            level.sendBlockUpdated(pos, state, state, 3);
        }
    }
    
    private void buildGableWalls(Level level, BlockPos origin, int width, int depth, int wallHeight) {
        // Die Giebelwände gehen nach oben spitz zusammen bis zur Kammlinie
        
        // Spitze Höhe hängt von der Tiefe ab
        // Mit 12 Tiefe: 6 Etagen bis zur Kamm
        int roofPeakHeight = depth / 2;  // 6 Blöcke vom Dachstart bis Kamm
        
        // 45°-Winkel: pro Layer wird auf jeder Seite ein Block eingerückt
        for (int layer = 0; layer < roofPeakHeight; layer++) {
            // Gable rows start at y=5, directly above the top wall row at y=4.
            int y = wallHeight + layer;
            
            // Horizontal Reduziere die Grundfläche pro Layer
            // Layer 0: volle Breite, Layer 5: nur Mitte (1-2 Blöcke)
            int startZ = layer;  // Von vorne: Start bei layer
            // Each layer narrows by one block at both ends: layer 0 spans z 0..11 and layer 5 only
            // z 5..6, one block inside the roof course of the same height at z=layer-1 and
            // z=depth-layer.
            int endZ = depth - layer;  // Von hinten: Ende bei depth - layer
            
            // LINKER GIEBEL (x=0)
            for (int z = startZ; z < endZ; z++) {
                // Passes the offset within this layer and the layer's width; layer 1, for example,
                // spans z 1..10, a width of 10.
                ArchitectureStructureType pattern = getGablePattern(z - startZ, layer, endZ - startZ);
                placeFachwerkWall(level, origin.offset(0, y, z), pattern, 90.0f);
            }
            
            // RECHTER GIEBEL (x=width-1)
            for (int z = startZ; z < endZ; z++) {
                ArchitectureStructureType pattern = getGablePattern(z - startZ, layer, endZ - startZ);
                placeFachwerkWall(level, origin.offset(width - 1, y, z), pattern, 270.0f);
            }
        }
    }
    
    /**
     * Trace for depth 12: layer 0 is all horizontal beams. Layer 1 (width 10) has full ends and
     * alternates cross on even offsets with Mann on odd ones. Layer 4 (width 4) has full ends; pos
     * 1 gives (1+4)%2 = 1, the right strut, and pos 2 the left. Layer 5 (width 2) is only ends, so
     * full.
     */
    private ArchitectureStructureType getGablePattern(int pos, int layer, int width) {
        // Layer 0 zur Basis des Giebels: Horizontal Balken (grade)
        if (layer == 0) {
            return ArchitectureStructureType.FACHWERK_WALL_BEAM_H;
        }
        
        // Die Rändern sind vollflächig
        if (pos == 0 || pos == width - 1) {
            return ArchitectureStructureType.FACHWERK_WALL_FULL;
        }
        
        // Kleine Giebel (<=3 breit): Nur vollflächig
        if (width <= 3) {
            return ArchitectureStructureType.FACHWERK_WALL_FULL;
        }
        
        // Layer 1: Kreuz und Mann abwechselnd
        if (layer == 1 && width > 4) {
            return pos % 2 == 0 ? ArchitectureStructureType.FACHWERK_WALL_CROSS : ArchitectureStructureType.FACHWERK_WALL_MANN;
        }
        
        // Diagonalen (schräg!) - ALTERNIEREND für echte Spitzgiebel
        if ((pos + layer) % 2 == 0) {
            return ArchitectureStructureType.FACHWERK_WALL_STREBE_L;
        } else {
            return ArchitectureStructureType.FACHWERK_WALL_STREBE_R;
        }
    }
    
    /**
     * Lays both slopes one course per layer, each a full 16-block row, until they meet, then caps
     * the top with a row of planks.
     */
    private void buildRoof(Level level, BlockPos origin, int width, int depth, int wallHeight) {
        // Nutze RoofBlocks mit PROPERTY-BASED Shapes
        int roofStartY = wallHeight;
        int roofPeakHeight = depth / 2; // 6 Blöcke
        
        // RECHTER UND LINKER HANG
        // Beide von unten (z=-1 bzw. z=depth) nach oben, bis sich die Hänge treffen
        for (int layer = 0; ; layer++) {
            int y = roofStartY + layer;
            // Starting at z=-1 gives the one-block front overhang; the back slope starts at
            // z=depth, that is z=12.
            int z_from_front = layer - 1;      // Vorne
            int z_from_back = depth - layer;   // Hinten
            
            if (z_from_front >= z_from_back) break;
            
            // Vorderer Hang (von Norden nach Süden ansteigend)
            for (int x = 0; x < width; x++) {
                RoofBlock.RoofShape shape = RoofBlock.RoofShape.STRAIGHT;
                // The two end blocks of each row use the outer shapes, and the rest use the
                // straight shape.
                if (x == 0) shape = RoofBlock.RoofShape.OUTER_LEFT;
                else if (x == width - 1) shape = RoofBlock.RoofShape.OUTER_RIGHT;
                // The front slope faces south and the back slope north, so each rises toward the
                // middle.
                placeRoofWithShape(level, origin.offset(x, y, z_from_front), Direction.SOUTH, shape);
            }
            
            // Hinterer Hang (von Süden nach Norden ansteigend)
            for (int x = 0; x < width; x++) {
                RoofBlock.RoofShape shape = RoofBlock.RoofShape.STRAIGHT;
                if (x == 0) shape = RoofBlock.RoofShape.OUTER_LEFT;
                else if (x == width - 1) shape = RoofBlock.RoofShape.OUTER_RIGHT;
                placeRoofWithShape(level, origin.offset(x, y, z_from_back), Direction.NORTH, shape);
            }
        }
        
        // KAMM AM TOP (wo sich die Hänge treffen)
        // Genau das höchste Level für alle X-Positionen
        int ridgeY = roofStartY + roofPeakHeight + 1;
        int ridgeZ = depth / 2; // 6
        
        // Alle Balken am Kamm
        for (int x = 0; x < width; x++) {
            BlockState planks = Blocks.OAK_PLANKS.defaultBlockState();
            level.setBlock(origin.offset(x, ridgeY, ridgeZ), planks, 3);
        }
    }
    
    private void placeRoofWithShape(Level level, BlockPos pos, Direction facing, RoofBlock.RoofShape shape) {
        // Platziere mit den Blockstate-Properties direkt
        BlockState roofState = ModBlocks.ROOF_CLAY_TILE.get().defaultBlockState()
            .setValue(RoofBlock.FACING, facing)
            .setValue(RoofBlock.SHAPE, shape);
        // Roof blocks need no block entity setup; facing and shape come entirely from the block
        // state.
        level.setBlock(pos, roofState, 3);
    }
}
