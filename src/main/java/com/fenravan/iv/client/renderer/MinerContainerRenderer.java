package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.level.block.MinerContainerBlock;
import com.fenravan.iv.world.level.block.entity.MinerContainerBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

/**
 * Client-side renderer for Miner Container blocks.
 * Draws a pallet representation around the Miner Container and renders items stacked up to 4 layers high.
 */
public class MinerContainerRenderer implements BlockEntityRenderer<MinerContainerBlockEntity> {
    
    // Pallet constants
    private static final float PALLET_HEIGHT = 5.0f / 16.0f; // 0.3125 blocks high (5 pixels)
    /**
     * Beams sit directly under the deck planks, so the planks are drawn at this height; the beams
     * plus planks, 3/16 + 2/16 = 5/16, equal PALLET_HEIGHT.
     */
    private static final float BEAM_HEIGHT = 3.0f / 16.0f; // 0.1875 blocks high (3 pixels)
    private static final float PLANK_THICK = 2.0f / 16.0f; // 0.125 blocks high (2 pixels)
    /**
     * Each pallet owns this many consecutive slots, and slot % 4 picks the stack layer, so this
     * value and LAYERS must stay equal or layers get skipped or overlap.
     */
    private static final int SLOTS_PER_PALLET = 4;
    private static final int LAYERS = 4;
    /**
     * Layer n of a pallet sits at PALLET_HEIGHT + n blocks, so slot 3 on a pallet rests at 3.3125
     * above the pallet base.
     */
    private static final float LAYER_HEIGHT = 1.0f; // full block per layer

    private final ItemRenderer itemRenderer;
    private final BlockRenderDispatcher blockRenderer;
    
    public MinerContainerRenderer(BlockEntityRendererProvider.Context context) {
        this.itemRenderer = Minecraft.getInstance().getItemRenderer();
        this.blockRenderer = context.getBlockRenderDispatcher();
    }
    
    @Override
    public void render(MinerContainerBlockEntity blockEntity, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int combinedLight, int combinedOverlay) {
        // Safety check: ensure block entity is valid before rendering
        if (blockEntity == null) {
            return; // Block entity is null, skip rendering
        }
        
        // Check if block entity has been removed
        if (blockEntity.isRemoved()) {
            return; // Block has been removed, skip rendering
        }
        
        // Get the block state to check connections
        BlockState state = blockEntity.getBlockState();
        // These four connection properties only decide which cross beams are drawn; item placement
        // instead comes from the connected-pallet search in renderItems.
        boolean north = state.getValue(MinerContainerBlock.NORTH);
        boolean south = state.getValue(MinerContainerBlock.SOUTH);
        boolean east = state.getValue(MinerContainerBlock.EAST);
        boolean west = state.getValue(MinerContainerBlock.WEST);
        
        // Draw pallet representation
        renderPallet(poseStack, bufferSource, combinedLight, north, south, east, west);
        
        // Only the master container renders the items of the connected pallets
        if (blockEntity.isMaster()) {
            // Items for every connected pallet are drawn from the master's origin, so a non-master
            // drawing them too would draw each stack twice.
            renderItems(blockEntity, poseStack, bufferSource, combinedLight, combinedOverlay);
        }
    }
    
    private void renderPallet(PoseStack poseStack, MultiBufferSource bufferSource,
                             int light, boolean north, boolean south, boolean east, boolean west) {
        // Use stripped logs and oak planks to represent the pallet
        BlockState strippedLog = Blocks.STRIPPED_OAK_LOG.defaultBlockState();
        BlockState oakPlanks = Blocks.OAK_PLANKS.defaultBlockState();
        
        // Pallet dimensions in blocks
        float beamWidth = 0.15f;
        float plankWidth = 0.18f;
        float plankGap = 0.03f;
        
        // Draw three main beams running along the X-axis (edges and center)
        float[] beamZ = {0.0f, 0.5f - beamWidth * 0.5f, 1.0f - beamWidth};
        for (float z : beamZ) {
            poseStack.pushPose();
            poseStack.translate(0, 0, z);
            poseStack.scale(1.0f, BEAM_HEIGHT, beamWidth);
            blockRenderer.renderSingleBlock(strippedLog, poseStack, bufferSource, light, OverlayTexture.NO_OVERLAY);
            poseStack.popPose();
        }
        
        // Draw deck planks on top of the beams, centered along Z
        int numPlanks = SLOTS_PER_PALLET; // 4 planks
        // 4 * 0.18 + 3 * 0.03 = 0.81, which leaves 0.095 of margin on each side once the deck is
        // centred.
        float totalWidth = numPlanks * plankWidth + (numPlanks - 1) * plankGap;
        float startZ = (1.0f - totalWidth) * 0.5f;
        
        for (int i = 0; i < numPlanks; i++) {
            float zPos = startZ + i * (plankWidth + plankGap);
            poseStack.pushPose();
            poseStack.translate(0, BEAM_HEIGHT, zPos);
            poseStack.scale(1.0f, PLANK_THICK, plankWidth);
            blockRenderer.renderSingleBlock(oakPlanks, poseStack, bufferSource, light, OverlayTexture.NO_OVERLAY);
            poseStack.popPose();
        }
        
        // Draw connections to adjacent pallets
        float crossBeamWidth = 0.1f;
        if (north) {
            // Connection to north neighbor
            poseStack.pushPose();
            // Each cross beam is half a block long, starting just outside this block's face, so it
            // meets the neighbour's matching half and forms one full bridge.
            poseStack.translate(0.5f - crossBeamWidth * 0.5f, 0, -0.5f);
            poseStack.scale(crossBeamWidth, BEAM_HEIGHT * 0.8f, 0.5f);
            blockRenderer.renderSingleBlock(strippedLog, poseStack, bufferSource, light, OverlayTexture.NO_OVERLAY);
            poseStack.popPose();
        }
        if (south) {
            // Connection to south neighbor
            poseStack.pushPose();
            poseStack.translate(0.5f - crossBeamWidth * 0.5f, 0, 1.0f);
            poseStack.scale(crossBeamWidth, BEAM_HEIGHT * 0.8f, 0.5f);
            blockRenderer.renderSingleBlock(strippedLog, poseStack, bufferSource, light, OverlayTexture.NO_OVERLAY);
            poseStack.popPose();
        }
        if (east) {
            // Connection to east neighbor
            poseStack.pushPose();
            poseStack.translate(1.0f, 0, 0.5f - crossBeamWidth * 0.5f);
            poseStack.scale(0.5f, BEAM_HEIGHT * 0.8f, crossBeamWidth);
            blockRenderer.renderSingleBlock(strippedLog, poseStack, bufferSource, light, OverlayTexture.NO_OVERLAY);
            poseStack.popPose();
        }
        if (west) {
            // Connection to west neighbor
            poseStack.pushPose();
            poseStack.translate(-0.5f, 0, 0.5f - crossBeamWidth * 0.5f);
            poseStack.scale(0.5f, BEAM_HEIGHT * 0.8f, crossBeamWidth);
            blockRenderer.renderSingleBlock(strippedLog, poseStack, bufferSource, light, OverlayTexture.NO_OVERLAY);
            poseStack.popPose();
        }
    }
    
    /**
     * Slot s maps to pallet s / 4 in the sorted list and to layer s % 4 on it, so slots 0 to 3
     * fill the first pallet from bottom to top.
     */
    private void renderItems(MinerContainerBlockEntity blockEntity, PoseStack poseStack,
                           MultiBufferSource bufferSource, int light, int overlay) {
        // Render items in slots for this miner container
        int activeSlots = blockEntity.getActiveSlots();
        
        // The pallet search needs a level, and while none is attached nothing can be placed.
        if (blockEntity.getLevel() == null) return;
        Set<BlockPos> connected = MinerContainerBlock.getConnectedPallets(blockEntity.getLevel(), blockEntity.getBlockPos());
        // Sort pallets to have stable placement: sort by X then Z
        List<BlockPos> palletList = connected.stream()
            .sorted((a, b) -> {
                if (a.getX() != b.getX()) return Integer.compare(a.getX(), b.getX());
                return Integer.compare(a.getZ(), b.getZ());
            })
            .toList();
        
        for (int slot = 0; slot < activeSlots; slot++) {
            ItemStack stack = blockEntity.getItem(slot);
            if (stack.isEmpty()) continue;
            
            // Skip secondary slots - they're not visible (only primary slots are visible)
            if (blockEntity.isSecondarySlot(slot)) continue;
            
            int palletIndex = slot / SLOTS_PER_PALLET;
            int layer = slot % SLOTS_PER_PALLET;
            // More active slots than connected pallets can hold leaves the extra stacks undrawn
            // instead of indexing past the list.
            if (palletIndex >= palletList.size()) continue; // safety
            BlockPos palletPos = palletList.get(palletIndex);
            
            // Calculate position relative to this miner container's position
            float offsetX = (float) palletPos.getX() - blockEntity.getBlockPos().getX();
            float offsetZ = (float) palletPos.getZ() - blockEntity.getBlockPos().getZ();
            float x = offsetX;
            float y = PALLET_HEIGHT + layer * LAYER_HEIGHT;
            float z = offsetZ;
            
            MinerContainerBlockEntity.DisplayMode mode = blockEntity.getDisplayMode(stack);
            
            poseStack.pushPose();
            poseStack.translate(x, y, z);
            
            // Check if this is a block item that needs special rendering
            if (stack.getItem() instanceof BlockItem blockItem) {
                // Handle special block types
                if (blockItem.getBlock() instanceof DoorBlock doorBlock) {
                    // Render full door as two blocks (lower and upper)
                    renderDoor(doorBlock, poseStack, bufferSource, light);
                } else if (blockItem.getBlock() instanceof BedBlock bedBlock) {
                    // Render full bed as two blocks (foot and head), touching
                    // Find the adjacent pallet position for this bed (the second slot)
                    BlockPos adjacentPallet = findAdjacentPallet(palletPos, connected);
                    // The bed picks the first connected horizontal neighbour, which can be a
                    // pallet already holding other items.
                    if (adjacentPallet != null) {
                        Direction bedDir = getDirectionToNeighbor(palletPos, adjacentPallet);
                        renderBed(bedBlock, bedDir, poseStack, bufferSource, light);
                    }
                    // If no adjacent pallet found, bed just won't render (safety fallback)
                } else {
                    // Render other block items at original size (not scaled down)
                    renderBlockOriginalSize(blockItem.getBlock().defaultBlockState(), poseStack, bufferSource, light);
                }
            } else {
                // Render regular items based on display mode
                switch (mode) {
                    // Only non-block items reach this switch; block items ignore the display mode.
                    case CRATE:
                        renderCrate(stack, poseStack, bufferSource, light, overlay, slot);
                        break;
                    case SACK:
                        renderSack(stack, poseStack, bufferSource, light, overlay, slot);
                        break;
                    default:
                        renderCrate(stack, poseStack, bufferSource, light, overlay, slot);
                        break;
                }
            }
            
            poseStack.popPose();
        }
    }
    
    /**
     * Finds an adjacent pallet position for rendering two-block items like beds.
     * Returns the adjacent position if one exists, otherwise null.
     */
    private BlockPos findAdjacentPallet(BlockPos pos, Set<BlockPos> connected) {
        // Check all four horizontal directions
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            // Neighbours are tried in Direction.Plane.HORIZONTAL order, so with more than one
            // neighbour the same one always wins.
            BlockPos neighbor = pos.relative(dir);
            if (connected.contains(neighbor)) {
                return neighbor;
            }
        }
        return null;
    }
    
    /**
     * Gets the direction from one pallet position to another adjacent pallet position.
     */
    private Direction getDirectionToNeighbor(BlockPos from, BlockPos to) {
        // Inputs are expected to be one step apart horizontally; any other pair with dx == 0 and
        // dz <= 0, including the same position twice, resolves to NORTH.
        int dx = to.getX() - from.getX();
        int dz = to.getZ() - from.getZ();
        if (dx > 0) return Direction.EAST;
        if (dx < 0) return Direction.WEST;
        if (dz > 0) return Direction.SOUTH;
        return Direction.NORTH;
    }

    private void renderBlockOriginalSize(BlockState state, PoseStack poseStack,
                                       MultiBufferSource bufferSource, int light) {
        // Render any block at its original size (full block size)
        poseStack.pushPose();
        blockRenderer.renderSingleBlock(state, poseStack, bufferSource, light, OverlayTexture.NO_OVERLAY);
        poseStack.popPose();
    }
    
    /**
     * The door occupies its own slot's layer plus the block above, so it overlaps whatever is
     * rendered in the next layer up.
     */
    private void renderDoor(DoorBlock doorBlock, PoseStack poseStack, 
                          MultiBufferSource bufferSource, int light) {
        BlockState lowerState = doorBlock.defaultBlockState().setValue(
            DoorBlock.HALF,
            DoubleBlockHalf.LOWER);
        BlockState upperState = doorBlock.defaultBlockState().setValue(
            DoorBlock.HALF,
            DoubleBlockHalf.UPPER);
        
        // Render lower half
        poseStack.pushPose();
        blockRenderer.renderSingleBlock(lowerState, poseStack, bufferSource, light, OverlayTexture.NO_OVERLAY);
        poseStack.popPose();
        
        // Render upper half (one block higher)
        poseStack.pushPose();
        poseStack.translate(0, 1.0f, 0);
        blockRenderer.renderSingleBlock(upperState, poseStack, bufferSource, light, OverlayTexture.NO_OVERLAY);
        poseStack.popPose();
    }
    
    /**
     * The head is drawn one block along facing, which was derived as the direction from this
     * pallet to its neighbour, so the head lands on that neighbour pallet.
     */
    private void renderBed(BedBlock bedBlock, Direction facing, PoseStack poseStack,
                          MultiBufferSource bufferSource, int light) {
        // Foot of bed
        BlockState footState = bedBlock.defaultBlockState()
            .setValue(BedBlock.PART, BedPart.FOOT)
            .setValue(BedBlock.FACING, facing);
        
        // Head of bed (one block to the side, touching)
        BlockState headState = bedBlock.defaultBlockState()
            .setValue(BedBlock.PART, BedPart.HEAD)
            .setValue(BedBlock.FACING, facing);
        
        // Render foot
        poseStack.pushPose();
        blockRenderer.renderSingleBlock(footState, poseStack, bufferSource, light, OverlayTexture.NO_OVERLAY);
        poseStack.popPose();
        
        // Render head (one block away in the direction the bed faces)
        poseStack.pushPose();
        // Offset by one block in the facing direction
        poseStack.translate(facing.getStepX(), 0, facing.getStepZ());
        blockRenderer.renderSingleBlock(headState, poseStack, bufferSource, light, OverlayTexture.NO_OVERLAY);
        poseStack.popPose();
    }
    
    /**
     * All crate geometry is built around the slot centre (0.5, 0.5) with a 0.9-wide footprint,
     * which leaves a 0.05 margin on each side of the block.
     */
    private void renderCrate(ItemStack stack, 
                           PoseStack poseStack,
                           MultiBufferSource bufferSource, int light, int overlay, int slot) {
        // Use a combination of blocks to create a crate around the item
        BlockState oakPlanks = Blocks.OAK_PLANKS.defaultBlockState();
        BlockState strippedLog = Blocks.STRIPPED_OAK_LOG.defaultBlockState();
        
        // Crate dimensions in blocks
        float baseSize = 0.9f;
        float baseHeight = 0.08f;  // Base platform height
        float slatHeight = 0.2f;  // Height of each slat
        float wallThick = 0.08f;  // Wall thickness
        float crateHeight = 0.7f;  // Total crate height
        float postSize = 0.1f;     // Size of corner posts
        
        poseStack.pushPose();
        // Offset to center the crate in the slot (pallet position)
        poseStack.translate(0.5f, 0, 0.5f);
        
        // Draw base platform (oak planks) - centered at origin
        poseStack.pushPose();
        poseStack.translate(-baseSize * 0.5f, 0, -baseSize * 0.5f);
        poseStack.scale(baseSize, baseHeight, baseSize);
        blockRenderer.renderSingleBlock(oakPlanks, poseStack, bufferSource, light, OverlayTexture.NO_OVERLAY);
        poseStack.popPose();
        
        // Draw corner posts (oak planks) - 4 corners
        float halfSize = baseSize * 0.5f - postSize * 0.5f;
        float[][] corners = {
            {-halfSize, -halfSize},
            {halfSize, -halfSize},
            {-halfSize, halfSize},
            {halfSize, halfSize}
        };
        
        for (float[] corner : corners) {
            poseStack.pushPose();
            poseStack.translate(corner[0] - postSize * 0.5f, baseHeight, corner[1] - postSize * 0.5f);
            poseStack.scale(postSize, crateHeight, postSize);
            blockRenderer.renderSingleBlock(oakPlanks, poseStack, bufferSource, light, OverlayTexture.NO_OVERLAY);
            poseStack.popPose();
        }
        
        // Draw horizontal slats (stripped logs) - 3 levels on each side
        float slatWidth = baseSize - postSize * 2.0f;
        for (int level = 0; level < 3; level++) {
            // Slats are 0.2 high with 0.05 gaps, so the three levels start at 0.08, 0.33 and 0.58
            // and reach 0.78, the same height as the posts' tops.
            float slatY = baseHeight + level * (slatHeight + 0.05f);
            
            // North side
            poseStack.pushPose();
            poseStack.translate(-slatWidth * 0.5f, slatY, -halfSize - wallThick * 0.5f);
            poseStack.scale(slatWidth, slatHeight, wallThick);
            blockRenderer.renderSingleBlock(strippedLog, poseStack, bufferSource, light, OverlayTexture.NO_OVERLAY);
            poseStack.popPose();
            
            // South side
            poseStack.pushPose();
            poseStack.translate(-slatWidth * 0.5f, slatY, halfSize - wallThick * 0.5f);
            poseStack.scale(slatWidth, slatHeight, wallThick);
            blockRenderer.renderSingleBlock(strippedLog, poseStack, bufferSource, light, OverlayTexture.NO_OVERLAY);
            poseStack.popPose();
            
            // West side
            poseStack.pushPose();
            poseStack.translate(-halfSize - wallThick * 0.5f, slatY, -slatWidth * 0.5f);
            poseStack.scale(wallThick, slatHeight, slatWidth);
            blockRenderer.renderSingleBlock(strippedLog, poseStack, bufferSource, light, OverlayTexture.NO_OVERLAY);
            poseStack.popPose();
            
            // East side
            poseStack.pushPose();
            poseStack.translate(halfSize - wallThick * 0.5f, slatY, -slatWidth * 0.5f);
            poseStack.scale(wallThick, slatHeight, slatWidth);
            blockRenderer.renderSingleBlock(strippedLog, poseStack, bufferSource, light, OverlayTexture.NO_OVERLAY);
            poseStack.popPose();
        }
        
        poseStack.popPose();
        
        // Render the item inside the crate
        float itemScale = 0.25f;
        // The seed depends only on the slot, so a slot's rotation and item model variant stay
        // fixed across frames; slot 1 gives 12345 % 360 = 105 degrees.
        int seed = slot * 12345;
        poseStack.pushPose();
        poseStack.translate(0.5f, baseHeight + crateHeight * 0.4f, 0.5f);
        poseStack.scale(itemScale, itemScale, itemScale);
        poseStack.mulPose(Axis.XP.rotationDegrees(-90));  // Lay item flat in crate
        // Rotate items so they aren't always facing the same way
        poseStack.mulPose(Axis.ZP.rotationDegrees(seed % 360));
        itemRenderer.renderStatic(stack, ItemDisplayContext.FIXED, light, overlay,
                                 poseStack, bufferSource, null, seed);
        poseStack.popPose();
    }
    
    private void renderSack(ItemStack stack,
                          PoseStack poseStack,
                          MultiBufferSource bufferSource, int light, int overlay, int slot) {
        // Use brown wool and brown terracotta for a hexagonal sack
        BlockState brownWool = Blocks.BROWN_WOOL.defaultBlockState();
        BlockState brownTerracotta = Blocks.BROWN_TERRACOTTA.defaultBlockState();
        
        // Hexagonal sack dimensions
        float radius = 0.45f;
        float height = 0.8f; 
        float wallThick = 0.1f; 
        float floorThick = 0.08f;  
        int sides = 6; 
        // 0.866025 is cos 30 degrees, so for a regular hexagon the apothem is 0.45 * 0.866 ≈ 0.39.
        float apothem = radius * 0.866025f;  // Distance from center to flat side
        
        poseStack.pushPose();
        // Offset to center the sack in the slot (pallet position)
        poseStack.translate(0.5f, 0, 0.5f);
        
        // Draw square floor under the hexagon
        float floorSize = apothem * 1.8f;
        poseStack.pushPose();
        poseStack.translate(-floorSize * 0.5f, 0, -floorSize * 0.5f);
        poseStack.scale(floorSize, floorThick, floorSize);
        blockRenderer.renderSingleBlock(brownTerracotta, poseStack, bufferSource, light, OverlayTexture.NO_OVERLAY);
        poseStack.popPose();
        
        // Draw hexagonal wall using a series of rectangular segments
        // Each side of the hexagon gets a rectangular panel
        for (int i = 0; i < sides; i++) {
            // Panel i is centred on the flat side whose outward normal lies at i * 60 degrees.
            float angleDeg = i * 60.0f;
            float angleRad = (float)Math.toRadians(angleDeg);
            
            // Position each wall panel at apothem distance from center
            float midX = apothem * (float)Math.cos(angleRad);
            float midZ = apothem * (float)Math.sin(angleRad);
            
            // Each wall panel is a thin rectangle
            poseStack.pushPose();
            poseStack.translate(midX, floorThick, midZ);

            // Rotate so the panel's length axis lies along the hexagon side
            poseStack.mulPose(Axis.YP.rotationDegrees(-angleDeg + 90));
            
            // Scale to create a panel from edge to edge (giving the hexagon shape)
            poseStack.translate(-(radius + wallThick) * 0.5f, 0, -wallThick * 0.5f);
            poseStack.scale(radius + wallThick, height, wallThick);
            blockRenderer.renderSingleBlock(brownWool, poseStack, bufferSource, light, OverlayTexture.NO_OVERLAY);
            poseStack.popPose();
        }
        
        poseStack.popPose();
        
        // Render the item inside the sack
        float itemScale = 0.2f;
        int seed = slot * 12345;
        poseStack.pushPose();
        poseStack.translate(0.5f, floorThick + height * 0.5f, 0.5f);
        poseStack.scale(itemScale, itemScale, itemScale);
        poseStack.mulPose(Axis.XP.rotationDegrees(-50));  // Tilt items in sack
        // Rotate items so they aren't always facing the same way
        poseStack.mulPose(Axis.ZP.rotationDegrees(seed % 360));
        itemRenderer.renderStatic(stack, ItemDisplayContext.FIXED, light, overlay,
                                 poseStack, bufferSource, null, seed);
        poseStack.popPose();
    }
    
    @Override
    public int getViewDistance() {
        // Pallets and items are drawn from up to 96 blocks away.
        return 96;
    }
}
