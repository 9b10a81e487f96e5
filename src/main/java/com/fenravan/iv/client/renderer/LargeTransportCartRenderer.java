/*
 * Draws a cart for a block entity out of axis-aligned textured boxes, with stored blocks shown on
 * top as small item models. render turns the pose about the block centre to match the block's
 * FACING value and calls each part method in turn. Each part method places its boxes with push,
 * translate and pop, then hands them to renderTexturedBox, which writes quads straight into the
 * solid buffer. A second pass draws the block items from the first six slots, using the same
 * rotation. The model reaches well outside its own cell, so a longer view distance and a wider
 * render box decide when it is drawn.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.level.block.TransportCartBlock;
import com.fenravan.iv.world.level.block.entity.LargeTransportCartBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

import org.joml.Matrix4f;

/**
 * Large Transport Cart Renderer built from textured boxes.
 * 
 * Uses 6 vanilla block textures:
 * 
 * - oak_planks = main frame, cargo floor, side walls, seat frame
 * - dark_oak_planks = wheel spokes, support beams, top rails, shafts
 * - stripped_oak_log = wheel hubs, corner posts
 * - iron_block = wheel studs, axle caps, braces, hooks, shaft attachments
 * - gray_concrete = wheel rims, axle
 * - brown_wool = seat cushion, ropes
 */
public class LargeTransportCartRenderer implements BlockEntityRenderer<LargeTransportCartBlockEntity> {
    // Texture locations for the blocks we use
    private static final ResourceLocation OAK_PLANKS = ResourceLocation.withDefaultNamespace("block/oak_planks");
    /**
     * Each location names a sprite in the vanilla block atlas; the part methods look them up
     * through getSprite on every render call instead of holding sprites in fields.
     */
    private static final ResourceLocation DARK_OAK_PLANKS = ResourceLocation.withDefaultNamespace("block/dark_oak_planks");
    private static final ResourceLocation STRIPPED_OAK_LOG = ResourceLocation.withDefaultNamespace("block/stripped_oak_log");
    private static final ResourceLocation IRON_BLOCK = ResourceLocation.withDefaultNamespace("block/iron_block");
    private static final ResourceLocation GRAY_CONCRETE = ResourceLocation.withDefaultNamespace("block/gray_concrete");
    private static final ResourceLocation BROWN_WOOL = ResourceLocation.withDefaultNamespace("block/brown_wool");
    
    /**
     * Shared by every call of renderStoredBlocks to draw the cargo stacks; it is taken from the
     * running client instance.
     */
    private final ItemRenderer itemRenderer;
    
    public LargeTransportCartRenderer(BlockEntityRendererProvider.Context context) {
        this.itemRenderer = Minecraft.getInstance().getItemRenderer();
    }
    
    /**
     * Get a texture sprite by resource location.
     */
    private TextureAtlasSprite getSprite(ResourceLocation location) {
        // Sprite lookup goes through SpriteCache, so every part method resolves its textures the
        // same way.
        return SpriteCache.get(location);
    }
    
    /**
     * Render the large transport cart.
     */
    @Override
    public void render(LargeTransportCartBlockEntity blockEntity, float partialTick, 
                       PoseStack poseStack, MultiBufferSource bufferSource, 
                       int combinedLight, int combinedOverlay) {
        // Nothing is drawn for a missing or removed entity; the pose stack is untouched on this
        // path, so no pop is owed.
        if (blockEntity == null || blockEntity.isRemoved()) {
            return;
        }
        
        // All cart boxes go into this one solid-layer buffer; the stored items later pick their
        // own buffers from bufferSource.
        VertexConsumer consumer = bufferSource.getBuffer(RenderType.solid());
        
        // Get facing direction for rotation
        Direction facing = blockEntity.getBlockState().getValue(TransportCartBlock.FACING);
        // NORTH, and any value the switch does not name, gives 0 degrees, so the layout written in
        // the part methods is the north-facing one.
        float facingRotation = getFacingRotation(facing);
        
        poseStack.pushPose();
        // Rotating between these two translations turns the model about the cell centre (0.5, 0.5
        // on X and Z) rather than the corner; without them a 180-degree turn would map x = 0.5 to
        // -0.5 and move the cart a whole block away.
        poseStack.translate(0.5, 0.0, 0.5);
        poseStack.mulPose(Axis.YP.rotationDegrees(facingRotation));
        poseStack.translate(-0.5, 0.0, -0.5);
        
        // 1. Hexagonal wheels
        renderWheelLeft(poseStack, consumer, combinedLight, -0.125f, 0.4375f, -0.0625f);
        // Both wheels get the same X and Y and differ only in Z (-0.0625 and 1.0), the same Z
        // values the axle caps use, so one wheel sits on each side.
        renderWheelRight(poseStack, consumer, combinedLight, -0.125f, 0.4375f, 1.0f);
        
        // 2. Gray axle with iron caps
        renderAxle(poseStack, consumer, combinedLight);
        
        // 3. Main frame (oak planks - light color for main structure)
        renderMainFrame(poseStack, consumer, combinedLight);
        
        // 4. Cargo bed (light oak)
        renderCargoBed(poseStack, consumer, combinedLight);
        
        // 5. Side walls (oak with dark oak rails)
        renderSideWalls(poseStack, consumer, combinedLight);
        
        // 6. Connecting shafts (dark oak)
        renderShafts(poseStack, consumer, combinedLight);
        
        // 7. Seat (brown wool)
        renderSeat(poseStack, consumer, combinedLight);
        
        // 8. Corner posts (stripped oak)
        renderCornerPosts(poseStack, consumer, combinedLight);
        
        // 9. Iron braces (iron blocks for connections)
        renderMetalBraces(poseStack, consumer, combinedLight);
        
        // 10. Hanging rope/hooks
        renderRopeHooks(poseStack, consumer, combinedLight);
        
        // Popping restores the caller's pose before the item pass applies its own rotation; every
        // push in the part methods is matched by a pop, so the stack depth here is what it was on
        // entry.
        poseStack.popPose();
        
        // Render stored blocks as 3D items
        renderStoredBlocks(blockEntity, poseStack, bufferSource, combinedLight, combinedOverlay, facing);
    }
    
    /**
     * Render the blocks stored in the cart as 3D item models.
     */
    private void renderStoredBlocks(LargeTransportCartBlockEntity blockEntity, PoseStack poseStack,
                                    MultiBufferSource bufferSource, int light, int overlay, Direction facing) {
        // The same facing is recomputed here so the cargo turns with the cart body.
        float facingRotation = getFacingRotation(facing);
        
        // Grid positions for 6 blocks in cargo bed
        // 3 columns × 2 rows
        for (int i = 0; i < 6; i++) {
            // Only slots 0 to 5 are drawn; the slot index alone decides the grid cell.
            ItemStack stack = blockEntity.getItem(i);
            // Empty slots and items that do not place a block are skipped, so the cell stays empty
            // and the other slots keep their positions.
            if (stack.isEmpty() || !(stack.getItem() instanceof BlockItem)) {
                continue;
            }
            
            // Each slot gets its own push and pop, so the rotation, offset and 0.30 scale start
            // fresh instead of building on the previous slot's.
            poseStack.pushPose();
            
            // Apply facing rotation around center
            poseStack.translate(0.5, 0, 0.5);
            poseStack.mulPose(Axis.YP.rotationDegrees(facingRotation));
            poseStack.translate(-0.5, 0, -0.5);
            
            // Calculate position in grid
            int col = i % 3;
            // Example: slot 4 gives col 1 and row 1, so x = 0.5 + 0.30 = 0.8 and y = 0.625 + 0.35
            // = 0.975.
            int row = i / 3;
            
            // Base position in cargo bed
            float x = 0.5f + (col * 0.30f);    // 0.5, 0.8, 1.1
            float y = 0.625f + (row * 0.35f);  // 0.625, 0.975
            // Every slot shares z = 0.5, so the second row stacks above the first rather than
            // behind it; row 0 starts at 0.625, the top surface of the cargo floor.
            float z = 0.5f;
            
            // The translation comes before the scale, so these offsets are in block units while
            // the model shrinks to 0.30 of its size.
            poseStack.translate(x, y, z);
            
            // Scale down to fit the cargo bed
            poseStack.scale(0.30f, 0.30f, 0.30f);
            
            // Render the item
            itemRenderer.renderStatic(
                stack,
                ItemDisplayContext.FIXED,
                light,
                overlay,
                poseStack,
                bufferSource,
                null,
                0
            );
            
            poseStack.popPose();
        }
    }
    
    /**
     * Maps the facing to a yaw about +Y: SOUTH 180, WEST 90, EAST 270, and NORTH or a vertical
     * value falls to the default of 0.
     */
    private float getFacingRotation(Direction direction) {
        return switch (direction) {
            case SOUTH -> 180.0f;
            case WEST -> 90.0f;
            case EAST -> 270.0f;
            default -> 0.0f;
        };
    }
    
    /**
     * Moves the pose to the wheel centre and draws one wheel there; the left and right variants
     * run the same steps, so only the arguments decide which side a wheel lands on.
     */
    private void renderWheelLeft(PoseStack poseStack, VertexConsumer consumer, int light, float x, float y, float z) {
        poseStack.pushPose();
        poseStack.translate(x, y, z);
        renderHexagonWheel(poseStack, consumer, light);
        poseStack.popPose();
    }
    
    private void renderWheelRight(PoseStack poseStack, VertexConsumer consumer, int light, float x, float y, float z) {
        poseStack.pushPose();
        poseStack.translate(x, y, z);
        renderHexagonWheel(poseStack, consumer, light);
        poseStack.popPose();
    }
    
    /**
     * Render a fantasy hexagonal wheel with spokes.
     */
    private void renderHexagonWheel(PoseStack poseStack, VertexConsumer consumer, int light) {
        // Every rotation in the wheel is about Z, so the wheel lies in the local XY plane and
        // faces along Z.
        TextureAtlasSprite stripped = getSprite(STRIPPED_OAK_LOG);
        TextureAtlasSprite darkOak = getSprite(DARK_OAK_PLANKS);
        TextureAtlasSprite gray = getSprite(GRAY_CONCRETE);
        TextureAtlasSprite iron = getSprite(IRON_BLOCK);
        
        float hubSize = 0.15f;
        float hubHeight = 0.15f;
        
        // Center hub
        poseStack.pushPose();
        // Shifting back by half the hub size centres the hub on the wheel origin in X and Z; it
        // rises from y = 0 to 0.15.
        poseStack.translate(-hubSize/2, 0, -hubSize/2);
        renderTexturedBox(poseStack, consumer, hubSize, hubHeight, hubSize, stripped, light);
        poseStack.popPose();
        
        // 6 spokes using oak (dark)
        for (int i = 0; i < 6; i++) {
            poseStack.pushPose();
            // Each spoke turns 60 degrees further about Z than the last, so the six spokes point
            // at 0 through 300 degrees.
            poseStack.mulPose(Axis.ZP.rotationDegrees(i * 60));
            float spokeLength = 0.375f;
            float spokeThick = 0.075f;
            // After the turn the box is centred on the spoke's axis and starts 0.075 from the
            // origin, so it reaches 0.45 along the rotated +Y, just past the 0.4375 rim radius.
            poseStack.translate(-spokeThick/2, hubHeight/2, -spokeThick/2);
            renderTexturedBox(poseStack, consumer, spokeThick, spokeLength, spokeThick, darkOak, light);
            poseStack.popPose();
        }
        
        // Hexagonal outer rim using gray blocks
        float rimRadius = 0.4375f;
        for (int i = 0; i < 6; i++) {
            // Vertices sit at i*60 - 90 degrees, so the first points straight down at (0, -0.4375)
            // and the second, at -30 degrees, is (0.3789, -0.2188).
            float angle1 = (float) Math.toRadians(i * 60 - 90);
            float angle2 = (float) Math.toRadians((i + 1) * 60 - 90);
            float x1 = (float) Math.cos(angle1) * rimRadius;
            float y1 = (float) Math.sin(angle1) * rimRadius;
            float x2 = (float) Math.cos(angle2) * rimRadius;
            float y2 = (float) Math.sin(angle2) * rimRadius;
            
            poseStack.pushPose();
            poseStack.translate(x1, y1, -0.075);
            // atan2 of the edge vector lines the box's local X up with the edge; for the first
            // edge it gives 30 degrees.
            float rimAngle = (float) Math.toDegrees(Math.atan2(y2 - y1, x2 - x1));
            poseStack.mulPose(Axis.ZP.rotationDegrees(rimAngle));
            // In a regular hexagon each edge equals the radius, so length comes out as 0.4375; the
            // -0.075 Z offset and 0.15 depth centre the rim on the wheel plane.
            float length = (float) Math.sqrt((x2-x1)*(x2-x1) + (y2-y1)*(y2-y1));
            renderTexturedBox(poseStack, consumer, length, 0.075f, 0.15f, gray, light);
            poseStack.popPose();
        }
        
        // Iron studs at hexagon points
        for (int i = 0; i < 6; i++) {
            // These angles are i*60 without the -90 offset the rim uses; for example, i = 0 places
            // a stud at (0.4375, 0).
            float angle = (float) Math.toRadians(i * 60);
            float sx = (float) Math.cos(angle) * rimRadius;
            float sy = (float) Math.sin(angle) * rimRadius;
            poseStack.pushPose();
            // Subtracting 0.03125, half the stud width, centres each 0.0625 stud on its point, and
            // -0.04 centres its 0.08 depth on the wheel plane.
            poseStack.translate(sx - 0.03125f, sy - 0.03125f, -0.04f);
            renderTexturedBox(poseStack, consumer, 0.0625f, 0.0625f, 0.08f, iron, light);
            poseStack.popPose();
        }
    }
    
    /**
     * Render the connecting axle with gray and iron.
     */
    private void renderAxle(PoseStack poseStack, VertexConsumer consumer, int light) {
        TextureAtlasSprite gray = getSprite(GRAY_CONCRETE);
        TextureAtlasSprite iron = getSprite(IRON_BLOCK);
        float wheelY = 0.4375f;
        float axleLength = 1.125f;
        float axleThick = 0.15f;
        
        // Main axle - gray
        poseStack.pushPose();
        // The axle runs from z -0.0625 to 1.0625, across both wheel offsets, and its X span of
        // -0.1875 to -0.0375 takes in the wheel centre at -0.125.
        poseStack.translate(-0.1875f, 0.375f, -0.0625f);
        renderTexturedBox(poseStack, consumer, axleThick, axleThick, axleLength, gray, light);
        poseStack.popPose();
        
        // Iron bearing caps
        poseStack.pushPose();
        // Both caps sit at the wheel-centre height and at x -0.25 to -0.1875, just outside the
        // axle, with Z values matching the two wheels.
        poseStack.translate(-0.25f, wheelY, -0.0625f);
        renderTexturedBox(poseStack, consumer, 0.0625f, 0.0625f, 0.0625f, iron, light);
        poseStack.popPose();
        poseStack.pushPose();
        poseStack.translate(-0.25f, wheelY, 1.0f);
        renderTexturedBox(poseStack, consumer, 0.0625f, 0.0625f, 0.0625f, iron, light);
        poseStack.popPose();
    }
    
    /**
     * Main frame using light oak planks.
     */
    private void renderMainFrame(PoseStack poseStack, VertexConsumer consumer, int light) {
        TextureAtlasSprite oak = getSprite(OAK_PLANKS);
        float frameHeight = 0.125f;
        float frameWidth = 0.1875f;
        
        // Main beam with wheel housings
        poseStack.pushPose();
        // Every frame piece fills y 0.5 to 0.625, so its top is level with the cargo floor and
        // with the base of the walls and seat.
        poseStack.translate(-0.0625f, 0.5f, 0.0625f);
        renderTexturedBox(poseStack, consumer, frameWidth, frameHeight, 0.875f, oak, light);
        poseStack.popPose();
        
        // Front cross beam
        poseStack.pushPose();
        poseStack.translate(-0.0625f, 0.5f, 0.0f);
        // The cross beams run from x -0.0625 to 1.3125, exactly the outer face of the side strut
        // (1.1875 + 0.125), so the frame closes into a rectangle that overhangs the cell by 0.3125
        // in +X.
        renderTexturedBox(poseStack, consumer, 1.375f, frameHeight, 0.125f, oak, light);
        poseStack.popPose();
        
        // Rear cross beam
        poseStack.pushPose();
        poseStack.translate(-0.0625f, 0.5f, 0.875f);
        renderTexturedBox(poseStack, consumer, 1.375f, frameHeight, 0.125f, oak, light);
        poseStack.popPose();
        
        // Side struts
        poseStack.pushPose();
        poseStack.translate(1.1875f, 0.5f, 0.0f);
        renderTexturedBox(poseStack, consumer, 0.125f, frameHeight, 1.0f, oak, light);
        poseStack.popPose();
    }
    
    /**
     * Cargo bed using light oak as floor.
     */
    private void renderCargoBed(PoseStack poseStack, VertexConsumer consumer, int light) {
        TextureAtlasSprite oak = getSprite(OAK_PLANKS);
        TextureAtlasSprite darkOak = getSprite(DARK_OAK_PLANKS);
        float bedY = 0.5625f;
        float bedLength = 1.0f;
        
        // Main floor using oak
        for (int i = 0; i < 5; i++) {
            poseStack.pushPose();
            // Five boards 0.175 deep start at z 0.0625 and end at 0.0625 + 5 * 0.175 = 0.9375,
            // matching the outer faces of the side walls; bedLength sets their X extent, 0.25 to
            // 1.25.
            poseStack.translate(0.25f, bedY, 0.0625f + (i * 0.175f));
            renderTexturedBox(poseStack, consumer, bedLength, 0.0625f, 0.175f, oak, light);
            poseStack.popPose();
        }
        
        // Support beams using dark oak
        poseStack.pushPose();
        // Both beams fill y 0.5 to 0.5625, the band just beneath the floor boards, and run from z
        // 0.125 to 0.875.
        poseStack.translate(0.125f, 0.5f, 0.125f);
        renderTexturedBox(poseStack, consumer, 0.0625f, 0.0625f, 0.75f, darkOak, light);
        poseStack.popPose();
        poseStack.pushPose();
        poseStack.translate(0.75f, 0.5f, 0.125f);
        renderTexturedBox(poseStack, consumer, 0.0625f, 0.0625f, 0.75f, darkOak, light);
        poseStack.popPose();
    }
    
    /**
     * Side walls using oak with dark oak rails.
     */
    private void renderSideWalls(PoseStack poseStack, VertexConsumer consumer, int light) {
        TextureAtlasSprite oak = getSprite(OAK_PLANKS);
        TextureAtlasSprite darkOak = getSprite(DARK_OAK_PLANKS);
        float wallHeight = 0.3125f;
        float wallY = 0.625f;
        float wallThick = 0.0625f;
        
        // Vertical planks on both sides - oak
        for (int i = 0; i < 3; i++) {
            // Planks start at x 0.3125, 0.625 and 0.9375; at 0.25 wide each leaves a 0.0625 gap,
            // and the last ends at 1.1875, where the back wall begins.
            float x = 0.3125f + (i * 0.3125f);
            poseStack.pushPose();
            poseStack.translate(x, wallY, 0.0625f);
            renderTexturedBox(poseStack, consumer, 0.25f, wallHeight, wallThick, oak, light);
            poseStack.popPose();
            poseStack.pushPose();
            // The two walls sit at z 0.0625 and 0.875, so their inner faces are 0.75 apart, the
            // same as the length of the back wall.
            poseStack.translate(x, wallY, 0.875f);
            renderTexturedBox(poseStack, consumer, 0.25f, wallHeight, wallThick, oak, light);
            poseStack.popPose();
        }
        
        // Back wall
        poseStack.pushPose();
        poseStack.translate(1.1875f, wallY, 0.125f);
        renderTexturedBox(poseStack, consumer, wallThick, wallHeight, 0.75f, oak, light);
        poseStack.popPose();
        
        // Top rails - dark oak
        poseStack.pushPose();
        // The rails sit on top of the walls, starting at y 0.9375, and run the full bed length
        // from x 0.25 to 1.25.
        poseStack.translate(0.25f, wallY + wallHeight, 0.0625f);
        renderTexturedBox(poseStack, consumer, 1.0f, wallThick, wallThick, darkOak, light);
        poseStack.popPose();
        poseStack.pushPose();
        poseStack.translate(0.25f, wallY + wallHeight, 0.875f);
        renderTexturedBox(poseStack, consumer, 1.0f, wallThick, wallThick, darkOak, light);
        poseStack.popPose();
    }
    
    /**
     * Corner posts using stripped oak log.
     */
    private void renderCornerPosts(PoseStack poseStack, VertexConsumer consumer, int light) {
        TextureAtlasSprite stripped = getSprite(STRIPPED_OAK_LOG);
        float postHeight = 0.375f;
        float postSize = 0.0625f;
        float postY = 0.625f;
        
        // Posts stand at x 0.25 and 1.1875 on each wall line; the front ones fill the 0.0625 gap
        // before the first plank at 0.3125, the rear ones share the back wall's x, and all rise
        // from y 0.625 to 1.0, up to the top of the rails.
        float[][] corners = {
            {0.25f, 0.0625f},
            {0.25f, 0.875f},
            {1.1875f, 0.0625f},
            {1.1875f, 0.875f}
        };
        
        for (float[] corner : corners) {
            poseStack.pushPose();
            poseStack.translate(corner[0], postY, corner[1]);
            renderTexturedBox(poseStack, consumer, postSize, postHeight, postSize, stripped, light);
            poseStack.popPose();
        }
    }
    
    /**
     * Metal braces using iron blocks.
     */
    private void renderMetalBraces(PoseStack poseStack, VertexConsumer consumer, int light) {
        TextureAtlasSprite iron = getSprite(IRON_BLOCK);
        float postSize = 0.0625f;
        float postY = 0.625f;
        
        // Lower corner braces
        float[][] corners = {
            {0.25f, 0.0f}, {0.25f, 0.9375f},
            {1.1875f, 0.0f}, {1.1875f, 0.9375f}
        };
        // Brace Z values of 0.0 and 0.9375 put each 0.0625 cube against the outer face of a corner
        // post, whose faces lie at 0.0625 and 0.9375.
        for (float[] c : corners) {
            poseStack.pushPose();
            poseStack.translate(c[0], postY, c[1]);
            renderTexturedBox(poseStack, consumer, postSize, postSize, postSize, iron, light);
            poseStack.popPose();
        }
        
        // Upper corner braces
        for (float[] c : corners) {
            poseStack.pushPose();
            // The same corner table is used 0.3125 higher, which puts the upper cubes at y 0.9375
            // to 1.0, level with the top rails.
            poseStack.translate(c[0], postY + 0.3125f, c[1]);
            renderTexturedBox(poseStack, consumer, postSize, postSize, postSize, iron, light);
            poseStack.popPose();
        }
    }
    
    /**
     * Rope and hooks using brown wool and iron.
     */
    private void renderRopeHooks(PoseStack poseStack, VertexConsumer consumer, int light) {
        TextureAtlasSprite iron = getSprite(IRON_BLOCK);
        TextureAtlasSprite rope = getSprite(BROWN_WOOL);  // Wool looks like fiber/rope!
        // The rope height is one hook height above the hook base, so the ropes rest on top of the
        // hooks at y 1.0.
        float hookY = 0.9375f;
        float ropeY = hookY + 0.0625f;
        
        // Hooks
        poseStack.pushPose();
        // Hooks stand at x 0.6875, near the middle of the bed, on the outermost Z strips: z 0 to
        // 0.03125 and 0.96875 to 1.0.
        poseStack.translate(0.6875f, hookY, 0.0f);
        renderTexturedBox(poseStack, consumer, 0.0625f, 0.0625f, 0.03125f, iron, light);
        poseStack.popPose();
        poseStack.pushPose();
        poseStack.translate(0.6875f, hookY, 0.96875f);
        renderTexturedBox(poseStack, consumer, 0.0625f, 0.0625f, 0.03125f, iron, light);
        poseStack.popPose();
        
        // Rope connecting hooks
        poseStack.pushPose();
        // Ropes are 0.03125 square and run from x 0.25 to 1.25, each lying just inside its hook
        // strip in Z.
        poseStack.translate(0.25f, ropeY, 0.03125f);
        renderTexturedBox(poseStack, consumer, 1.0f, 0.03125f, 0.03125f, rope, light);
        poseStack.popPose();
        poseStack.pushPose();
        poseStack.translate(0.25f, ropeY, 0.9375f);
        renderTexturedBox(poseStack, consumer, 1.0f, 0.03125f, 0.03125f, rope, light);
        poseStack.popPose();
    }
    
    /**
     * Shafts using dark oak and iron connectors.
     */
    private void renderShafts(PoseStack poseStack, VertexConsumer consumer, int light) {
        TextureAtlasSprite darkOak = getSprite(DARK_OAK_PLANKS);
        TextureAtlasSprite iron = getSprite(IRON_BLOCK);
        float shaftY = 0.5625f;
        float shaftDepth = 0.125f;
        
        // Shafts - dark oak
        poseStack.pushPose();
        // Both shafts run from x -1.625 to 0.125, reaching 1.625 blocks past the cell on the -X
        // side; getRenderBoundingBox must cover this reach.
        poseStack.translate(-1.625f, shaftY, 0.1875f);
        renderTexturedBox(poseStack, consumer, 1.75f, shaftDepth, shaftDepth, darkOak, light);
        poseStack.popPose();
        
        poseStack.pushPose();
        poseStack.translate(-1.625f, shaftY, 0.6875f);
        renderTexturedBox(poseStack, consumer, 1.75f, shaftDepth, shaftDepth, darkOak, light);
        poseStack.popPose();
        
        // Vertical supports - dark oak
        poseStack.pushPose();
        // This crosspiece spans z 0.3125 to 0.6875, exactly the gap between the shafts' inner
        // faces, and sits 0.0625 lower than them, at y 0.5 to 0.625.
        poseStack.translate(-1.625f, shaftY - 0.0625f, 0.3125f);
        renderTexturedBox(poseStack, consumer, shaftDepth, shaftDepth, 0.375f, darkOak, light);
        poseStack.popPose();
        
        poseStack.pushPose();
        // The second crosspiece, 0.1875 wide from x -0.125 to 0.0625, ties the shafts together
        // where they meet the frame.
        poseStack.translate(-0.125f, shaftY - 0.0625f, 0.3125f);
        renderTexturedBox(poseStack, consumer, 0.1875f, shaftDepth, 0.375f, darkOak, light);
        poseStack.popPose();
        
        // Iron attachment points
        poseStack.pushPose();
        // Iron cubes at x -1.6875 sit beyond the shaft tips and just outside each shaft in Z
        // (0.125 and 0.8125), 0.0625 above the shaft base.
        poseStack.translate(-1.6875f, shaftY + 0.0625f, 0.125f);
        renderTexturedBox(poseStack, consumer, 0.0625f, 0.0625f, 0.0625f, iron, light);
        poseStack.popPose();
        
        poseStack.pushPose();
        poseStack.translate(-1.6875f, shaftY + 0.0625f, 0.8125f);
        renderTexturedBox(poseStack, consumer, 0.0625f, 0.0625f, 0.0625f, iron, light);
        poseStack.popPose();
    }
    
    /**
     * Seat using brown wool and oak.
     */
    private void renderSeat(PoseStack poseStack, VertexConsumer consumer, int light) {
        TextureAtlasSprite wool = getSprite(BROWN_WOOL);
        TextureAtlasSprite oak = getSprite(OAK_PLANKS);
        float seatY = 0.625f;
        
        // Seat cushion - brown wool
        poseStack.pushPose();
        // The cushion spans x 0.0625 to 0.25 and z 0.25 to 0.75, resting on the frame top at y
        // 0.625.
        poseStack.translate(0.0625f, seatY, 0.25f);
        renderTexturedBox(poseStack, consumer, 0.1875f, 0.0625f, 0.5f, wool, light);
        poseStack.popPose();
        
        // Backrest - oak
        poseStack.pushPose();
        // The backrest stands on the cushion's rear strip, x 0.1875 to 0.25, and rises 0.25 from y
        // 0.6875.
        poseStack.translate(0.1875f, seatY + 0.0625f, 0.25f);
        renderTexturedBox(poseStack, consumer, 0.0625f, 0.25f, 0.5f, oak, light);
        poseStack.popPose();
        
        // Armrests using oak
        poseStack.pushPose();
        // The armrests at z 0.1875 and 0.75 are each 0.0625 deep, so they enclose the cushion's Z
        // span exactly and stand 0.125 tall.
        poseStack.translate(0.0625f, seatY, 0.1875f);
        renderTexturedBox(poseStack, consumer, 0.1875f, 0.125f, 0.0625f, oak, light);
        poseStack.popPose();
        
        poseStack.pushPose();
        poseStack.translate(0.0625f, seatY, 0.75f);
        renderTexturedBox(poseStack, consumer, 0.1875f, 0.125f, 0.0625f, oak, light);
        poseStack.popPose();
    }
    
    /**
     * Render a single textured box.
     * @param poseStack The pose stack
     * @param consumer Vertex consumer
     * @param sizeX Width
     * @param sizeY Height  
     * @param sizeZ Depth
     * @param sprite Texture sprite for UV mapping
     * @param light Light level
     */
    private void renderTexturedBox(PoseStack poseStack, VertexConsumer consumer, 
                                   float sizeX, float sizeY, float sizeZ, 
                                   TextureAtlasSprite sprite, int light) {
        // The box spans from the current pose's origin to (sizeX, sizeY, sizeZ), so callers
        // translate to its lowest corner first and any rotation in the pose carries to every
        // vertex; each group of four addVertex calls below forms one quad.
        Matrix4f matrix = poseStack.last().pose();
        
        // UV mapping
        float u0 = sprite.getU0();
        float u1 = sprite.getU1();
        float v0 = sprite.getV0();
        float v1 = sprite.getV1();
        
        // Scale UV based on block size
        float uScaleX = (u1 - u0) * sizeX;
        float uScaleZ = (u1 - u0) * sizeZ;
        float vScaleY = (v1 - v0) * sizeY;
        float vScaleZ = (v1 - v0) * sizeZ;
        
        // The clamp caps each span at the full sprite: a 1.375-long cross beam asks for 1.375
        // sprite widths and is cut back to u1, so faces longer than one block stretch a single
        // copy.
        float uMaxX = u0 + Math.min(uScaleX, u1 - u0);
        // uMaxZ serves the west and east faces, whose width runs along Z, while vMaxZ serves the
        // depth of the top and bottom faces.
        float uMaxZ = u0 + Math.min(uScaleZ, u1 - u0);
        float vMaxY = v0 + Math.min(vScaleY, v1 - v0);
        float vMaxZ = v0 + Math.min(vScaleZ, v1 - v0);
        
        // Colors for face brightness
        float topBright = 1.0f;
        // Fixed colour factors per face give the look of directional shading: top 1.0, north and
        // south 0.8, west and east 0.6, bottom 0.5. Every vertex gets the same packed light, so
        // each box is lit evenly.
        float sideBright = 0.8f;
        float endBright = 0.6f;
        float bottomBright = 0.5f;
        
        // Bottom face
        consumer.addVertex(matrix, 0, 0, 0).setColor(bottomBright, bottomBright, bottomBright, 1.0f).setUv(u0, v0).setNormal(0, -1, 0).setLight(light);
        consumer.addVertex(matrix, sizeX, 0, 0).setColor(bottomBright, bottomBright, bottomBright, 1.0f).setUv(uMaxX, v0).setNormal(0, -1, 0).setLight(light);
        consumer.addVertex(matrix, sizeX, 0, sizeZ).setColor(bottomBright, bottomBright, bottomBright, 1.0f).setUv(uMaxX, vMaxZ).setNormal(0, -1, 0).setLight(light);
        consumer.addVertex(matrix, 0, 0, sizeZ).setColor(bottomBright, bottomBright, bottomBright, 1.0f).setUv(u0, vMaxZ).setNormal(0, -1, 0).setLight(light);
        
        // Top face
        consumer.addVertex(matrix, 0, sizeY, 0).setColor(topBright, topBright, topBright, 1.0f).setUv(u0, v0).setNormal(0, 1, 0).setLight(light);
        consumer.addVertex(matrix, 0, sizeY, sizeZ).setColor(topBright, topBright, topBright, 1.0f).setUv(u0, vMaxZ).setNormal(0, 1, 0).setLight(light);
        consumer.addVertex(matrix, sizeX, sizeY, sizeZ).setColor(topBright, topBright, topBright, 1.0f).setUv(uMaxX, vMaxZ).setNormal(0, 1, 0).setLight(light);
        consumer.addVertex(matrix, sizeX, sizeY, 0).setColor(topBright, topBright, topBright, 1.0f).setUv(uMaxX, v0).setNormal(0, 1, 0).setLight(light);
        
        // North face (-Z)
        consumer.addVertex(matrix, 0, 0, 0).setColor(sideBright, sideBright, sideBright, 1.0f).setUv(u0, v0).setNormal(0, 0, -1).setLight(light);
        consumer.addVertex(matrix, 0, sizeY, 0).setColor(sideBright, sideBright, sideBright, 1.0f).setUv(u0, vMaxY).setNormal(0, 0, -1).setLight(light);
        consumer.addVertex(matrix, sizeX, sizeY, 0).setColor(sideBright, sideBright, sideBright, 1.0f).setUv(uMaxX, vMaxY).setNormal(0, 0, -1).setLight(light);
        consumer.addVertex(matrix, sizeX, 0, 0).setColor(sideBright, sideBright, sideBright, 1.0f).setUv(uMaxX, v0).setNormal(0, 0, -1).setLight(light);
        
        // South face (+Z)
        consumer.addVertex(matrix, 0, 0, sizeZ).setColor(sideBright, sideBright, sideBright, 1.0f).setUv(u0, v0).setNormal(0, 0, 1).setLight(light);
        consumer.addVertex(matrix, sizeX, 0, sizeZ).setColor(sideBright, sideBright, sideBright, 1.0f).setUv(uMaxX, v0).setNormal(0, 0, 1).setLight(light);
        consumer.addVertex(matrix, sizeX, sizeY, sizeZ).setColor(sideBright, sideBright, sideBright, 1.0f).setUv(uMaxX, vMaxY).setNormal(0, 0, 1).setLight(light);
        consumer.addVertex(matrix, 0, sizeY, sizeZ).setColor(sideBright, sideBright, sideBright, 1.0f).setUv(u0, vMaxY).setNormal(0, 0, 1).setLight(light);
        
        // West face (-X)
        consumer.addVertex(matrix, 0, 0, 0).setColor(endBright, endBright, endBright, 1.0f).setUv(u0, v0).setNormal(-1, 0, 0).setLight(light);
        consumer.addVertex(matrix, 0, 0, sizeZ).setColor(endBright, endBright, endBright, 1.0f).setUv(uMaxZ, v0).setNormal(-1, 0, 0).setLight(light);
        consumer.addVertex(matrix, 0, sizeY, sizeZ).setColor(endBright, endBright, endBright, 1.0f).setUv(uMaxZ, vMaxY).setNormal(-1, 0, 0).setLight(light);
        consumer.addVertex(matrix, 0, sizeY, 0).setColor(endBright, endBright, endBright, 1.0f).setUv(u0, vMaxY).setNormal(-1, 0, 0).setLight(light);
        
        // East face (+X)
        consumer.addVertex(matrix, sizeX, 0, 0).setColor(endBright, endBright, endBright, 1.0f).setUv(u0, v0).setNormal(1, 0, 0).setLight(light);
        consumer.addVertex(matrix, sizeX, sizeY, 0).setColor(endBright, endBright, endBright, 1.0f).setUv(u0, vMaxY).setNormal(1, 0, 0).setLight(light);
        consumer.addVertex(matrix, sizeX, sizeY, sizeZ).setColor(endBright, endBright, endBright, 1.0f).setUv(uMaxZ, vMaxY).setNormal(1, 0, 0).setLight(light);
        consumer.addVertex(matrix, sizeX, 0, sizeZ).setColor(endBright, endBright, endBright, 1.0f).setUv(uMaxZ, v0).setNormal(1, 0, 0).setLight(light);
    }
    
    @Override
    public int getViewDistance() {
        // The cart is not drawn when it is more than 96 blocks from the camera.
        return 96; // Long range for large cart
    }
    
    @Override
    public boolean shouldRenderOffScreen(LargeTransportCartBlockEntity blockEntity) {
        // Returning false leaves culling to the wider box from getRenderBoundingBox.
        return false;
    }
    
    @Override
    public AABB getRenderBoundingBox(LargeTransportCartBlockEntity blockEntity) {
        // The box spans 5 by 4 by 5 blocks around the cell. The farthest parts are the shaft-tip
        // irons at x -1.6875; a 180-degree facing mirrors them about the centre to 1 + 1.6875 =
        // 2.6875, still inside +3, and a 90- or 270-degree facing gives the same reach in Z.
        BlockPos pos = blockEntity.getBlockPos();
        // Large render bounds for off-screen culling (extends beyond 1x1x1 block)
        return new AABB(
            pos.getX() - 2, pos.getY() - 1, pos.getZ() - 2,
            pos.getX() + 3, pos.getY() + 3, pos.getZ() + 3
        );
    }
}
