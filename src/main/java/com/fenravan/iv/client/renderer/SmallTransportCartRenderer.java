/*
 * Draws the small transport cart block entity each frame from hand-built textured cuboids, plus up
 * to two carried blocks. render turns the pose by the block's FACING angle about the block centre
 * and calls the part methods in turn on one solid-layer consumer. It then restores the pose and
 * hands off to renderStoredBlocks, which applies the same turn itself. Every part method wraps
 * each cuboid in a push/pop pair so its translation never carries into the next part, and all
 * geometry ends in renderTexturedBox, which writes one box's six faces in the current pose. The
 * render bounding box is widened so parts that reach past the block, such as the handles, are
 * still drawn.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.level.block.TransportCartBlock;
import com.fenravan.iv.world.level.block.entity.SmallTransportCartBlockEntity;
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
 * Renderer for small transport cart block entity
 * Handles rendering stored blocks and the cart itself
 */
public class SmallTransportCartRenderer implements BlockEntityRenderer<SmallTransportCartBlockEntity> {

    /**
     * Block texture locations in the default namespace. Each part method turns them into sprites
     * through getSprite every time it draws, so several parts share these six textures.
     */
    private static final ResourceLocation OAK_PLANKS = ResourceLocation.withDefaultNamespace("block/oak_planks");
    private static final ResourceLocation DARK_OAK_PLANKS = ResourceLocation.withDefaultNamespace("block/dark_oak_planks");
    private static final ResourceLocation STRIPPED_OAK_LOG = ResourceLocation.withDefaultNamespace("block/stripped_oak_log");
    private static final ResourceLocation IRON_BLOCK = ResourceLocation.withDefaultNamespace("block/iron_block");
    private static final ResourceLocation GRAY_CONCRETE = ResourceLocation.withDefaultNamespace("block/gray_concrete");
    private static final ResourceLocation BROWN_WOOL = ResourceLocation.withDefaultNamespace("block/brown_wool");
    /**
     * Taken from the running client instance rather than the provider context, and used only to
     * draw the carried items.
     */
    private final ItemRenderer itemRenderer;

    public SmallTransportCartRenderer(BlockEntityRendererProvider.Context context) {
        this.itemRenderer = Minecraft.getInstance().getItemRenderer();
    }

    /**
     * Delegates sprite lookup to SpriteCache. Part methods call this at the start of every draw
     * instead of holding sprites in fields.
     */
    private TextureAtlasSprite getSprite(ResourceLocation location) {
        return SpriteCache.get(location);
    }

    @Override
    public void render(SmallTransportCartBlockEntity blockEntity, float partialTicks, PoseStack poseStack,
                      MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        // Nothing is drawn for a missing or removed entity, and the return comes before any push,
        // so the pose stack stays balanced.
        if (blockEntity == null || blockEntity.isRemoved())
            return;

        // Render the cart model using solid buffer with textured boxes
        VertexConsumer solidConsumer = bufferSource.getBuffer(RenderType.solid());

        // Get cart facing direction
        Direction facing = blockEntity.getBlockState().getValue(TransportCartBlock.FACING);
        // renderStoredBlocks computes this same angle again, so the cart body and its cargo turn
        // together; for example, a SOUTH-facing cart turns 180 degrees.
        float rotation = this.getFacingRotation(facing);

        // Pushed so the facing turn applies only to the cart parts. The matching pop below
        // restores the caller's pose before the cargo pass, which applies its own turn.
        poseStack.pushPose();

        // Rotate around block center
        poseStack.translate(0.5, 0, 0.5);
        // Translating to the centre, turning, then translating back rotates about the vertical
        // line through x 0.5, z 0.5, so the model stays inside its block. A turn about the corner
        // would swing it into the neighbour. With 180 degrees, local x 0.25 ends up at 0.75.
        poseStack.mulPose(Axis.YP.rotationDegrees(rotation));
        poseStack.translate(-0.5, 0, -0.5);

        // Render wheels (left and right) - hexagonal wheels with rims
        this.renderWheelLeft(poseStack, solidConsumer, packedLight, 0.125f, 5f/16f, 1f/16f); // Front-Left
        // Both wheel calls use x 0.125 and y 5/16 and differ only in Z: 1/16 for the call above
        // and 14/16 here, which places the wheels near the block's two Z edges.
        this.renderWheelRight(poseStack, solidConsumer, packedLight, 0.125F, 5f/16f, 14f/16f); // Front-Right
        
        // Render axle (metal rod connecting wheels)
        this.renderAxle(poseStack, solidConsumer, packedLight);

        // Render main frame (cart body foundation)
        this.renderMainFrame(poseStack, solidConsumer, packedLight);

        // Render compact cargo bed (small area for storing blocks)
        this.renderSmallCargoBed(poseStack, solidConsumer, packedLight);

        // Render small side walls and front panel
        this.renderSmallSideWalls(poseStack, solidConsumer, packedLight);

        // Render handle bars (hand rails)
        this.renderHandles(poseStack, solidConsumer, packedLight);

        // Render corner metal braces
        this.renderCornerBraces(poseStack, solidConsumer, packedLight);

        // Render wheel guards (mudguards)
        this.renderWheelGuards(poseStack, solidConsumer, packedLight);

        // Must pair with the push above, so the cargo pass starts again from the caller's pose.
        poseStack.popPose();

        // Render stored blocks in 2 slots
        this.renderStoredBlocks(blockEntity, poseStack, bufferSource, packedLight, packedOverlay, facing);
    }

    /**
     * Render all stored blocks in their respective slots
     */
    private void renderStoredBlocks(SmallTransportCartBlockEntity blockEntity, PoseStack poseStack,
                                    MultiBufferSource bufferSource, int packedLight, int packedOverlay,
                                    Direction facing) {
        // Recomputed from the same facing as in render, because the body's turn was popped before
        // this call.
        float rotation = this.getFacingRotation(facing);

        // Only slots 0 and 1 are read.
        for (int slot = 0; slot < 2; slot++) {
            ItemStack stack = blockEntity.getItem(slot);
            // Empty stacks and items that are not BlockItems are skipped, so such a slot shows
            // nothing.
            if (!stack.isEmpty() && stack.getItem() instanceof BlockItem) {
                // Each item gets its own push/pop so the translate and 0.4 scale of slot 0 do not
                // compound into slot 1.
                poseStack.pushPose();

                // Rotate to match cart facing
                poseStack.translate(0.5, 0, 0.5);
                poseStack.mulPose(Axis.YP.rotationDegrees(rotation));
                poseStack.translate(-0.5, 0, -0.5);

                // Position blocks in 2 slots: from bottom (y=0.5) to top (y=0.9)
                float x = 0.5F; // Center X
                // Slot 0 gives y = 0.5 and slot 1 gives y = 0.5 + 0.4 = 0.9, a step equal to the
                // scale factor below, so the second block sits above the first.
                float y = 0.5F + (slot * 0.4F);
                float z = 0.5F; // Center Z

                // x and z stay at the block centre, which the facing turn leaves in place, so only
                // the item's orientation changes with facing.
                poseStack.translate(x, y, z);
                poseStack.scale(0.4F, 0.4F, 0.4F); // Scale blocks to fit in small frame

                // Render the item block
                this.itemRenderer.renderStatic(
                    stack,
                    ItemDisplayContext.FIXED,
                    packedLight,
                    packedOverlay,
                    poseStack,
                    bufferSource,
                    null,
                    0
                );

                poseStack.popPose();
            }
        }
    }

    /**
     * Get rotation angle based on facing direction
     */
    private float getFacingRotation(Direction facing) {
        // Maps horizontal facings to a turn about +Y in degrees: NORTH 0, WEST 90, SOUTH 180, EAST
        // 270. UP and DOWN fall to the default and get 0, the same as NORTH.
        return switch (facing) {
            case NORTH -> 0.0F;
            case SOUTH -> 180.0F;
            case WEST -> 90.0F;
            case EAST -> 270.0F;
            default -> 0.0F;
        };
    }

    /**
     * Render left wheel - hexagonal wood wheel with rim
     */
    private void renderWheelLeft(PoseStack poseStack, VertexConsumer consumer, int packedLight, 
                                   float offsetX, float offsetY, float offsetZ) {
        // Moves the origin to the given offset so the wheel's hub sits there, then draws the wheel
        // and restores the pose.
        poseStack.pushPose();
        poseStack.translate(offsetX, offsetY, offsetZ);
        this.renderHexagonWheel(poseStack, consumer, packedLight);
        poseStack.popPose();
    }

    /**
     * Render right wheel - hexagonal wood wheel with rim
     */
    private void renderWheelRight(PoseStack poseStack, VertexConsumer consumer, int packedLight, 
                                    float offsetX, float offsetY, float offsetZ) {
        // Same steps as renderWheelLeft; which side the wheel lands on is set only by the offset
        // passed in.
        poseStack.pushPose();
        poseStack.translate(offsetX, offsetY, offsetZ);
        this.renderHexagonWheel(poseStack, consumer, packedLight);
        poseStack.popPose();
    }

    /**
     * Render hexagonal wheel with wood spokes and metal rim
     */
    private void renderHexagonWheel(PoseStack poseStack, VertexConsumer consumer, int packedLight) {
        // Builds one wheel in the local XY plane around the origin, with thickness along Z, so the
        // caller's translation picks the hub position.
        TextureAtlasSprite logSprite = this.getSprite(STRIPPED_OAK_LOG);
        TextureAtlasSprite plankSprite = this.getSprite(DARK_OAK_PLANKS);
        TextureAtlasSprite metalSprite = this.getSprite(GRAY_CONCRETE);
        TextureAtlasSprite ironSprite = this.getSprite(IRON_BLOCK);

        // Wheel dimensions (X is width, Y is height, Z is thickness/depth)
        float wheelRadius = 0.30F;
        float wheelThick = 0.10F;

        // Center hub (small cube)
        poseStack.pushPose();
        // Shifting by half the 0.10 hub width centres the cube on the origin in X and Z; in Y it
        // runs from 0 to 0.10.
        poseStack.translate(-0.05, 0, -0.05);
        this.renderTexturedBox(poseStack, consumer, wheelThick, wheelThick, wheelThick, logSprite, packedLight);
        poseStack.popPose();

        // 6 wooden spokes radiating from hub (all at same Z)
        for (int spoke = 0; spoke < 6; spoke++) {
            poseStack.pushPose();
            // Each spoke turns a further 60 degrees about Z, so the six spokes cover the full
            // circle at 0, 60, ..., 300 degrees.
            poseStack.mulPose(Axis.ZP.rotationDegrees(spoke * 60));
            // Spokes: thin in X and Z, long in Y (from hub outward)
            float spokeLength = 0.25F;
            float spokeThick = 0.05F;
            // In the turned frame this centres the spoke's 0.05 cross-section on the axis and
            // starts it 0.05 out from the origin, so it reaches 0.05 + 0.25 = 0.30, the rim
            // radius.
            poseStack.translate(-spokeThick/2, wheelThick/2, -spokeThick/2);
            this.renderTexturedBox(poseStack, consumer, spokeThick, spokeLength, spokeThick, plankSprite, packedLight);
            poseStack.popPose();
        }

        // Hexagonal rim - 6 straight segments (all at same Z)
        float rimVertices = 6;
        for (int i = 0; i < rimVertices; i++) {
            // Vertices sit at -90, -30, 30, 90, 150 and 210 degrees, so the first is straight
            // below the hub. Segment i joins vertex i to vertex i+1, and i = 5 closes back to -90.
            float angle1 = (float)Math.toRadians(i * 60 - 90);
            float angle2 = (float)Math.toRadians((i + 1) * 60 - 90);

            // For i = 0 this gives (0, -0.30) for the first vertex and about (0.26, -0.15) for the
            // second.
            float x1 = (float)Math.cos(angle1) * wheelRadius;
            float y1 = (float)Math.sin(angle1) * wheelRadius;
            float x2 = (float)Math.cos(angle2) * wheelRadius;
            float y2 = (float)Math.sin(angle2) * wheelRadius;

            poseStack.pushPose();
            // Each segment box starts at its first vertex. The -0.05 Z shift centres the 0.1-thick
            // box on the wheel plane.
            poseStack.translate(x1, y1, -0.05);
            // The direction from the first vertex to the second gives the turn that lays the box's
            // X edge along the side. For i = 0, atan2(0.15, 0.26) is 30 degrees.
            float segmentAngle = (float)Math.toDegrees(Math.atan2(y2 - y1, x2 - x1));
            poseStack.mulPose(Axis.ZP.rotationDegrees(segmentAngle));
            
            // In a regular hexagon every side equals the radius, so each segment comes out 0.30
            // long.
            float segmentLength = (float)Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
            this.renderTexturedBox(poseStack, consumer, segmentLength, 0.05F, 0.1F, metalSprite, packedLight);
            poseStack.popPose();
        }

        // Metal bolts on rim
        for (int i = 0; i < 6; i++) {
            // Bolt angles 0, 60, ..., 300 fall halfway between the rim vertex angles, and each
            // bolt is placed at the full 0.30 radius.
            float angle = (float)Math.toRadians(i * 60);
            float boltX = (float)Math.cos(angle) * wheelRadius;
            float boltY = (float)Math.sin(angle) * wheelRadius;

            poseStack.pushPose();
            // Subtracting 0.025 centres the 0.05 bolt on its point in X and Y; in Z it runs from
            // -0.03 to 0.03.
            poseStack.translate(boltX - 0.025F, boltY - 0.025F, -0.03F);
            this.renderTexturedBox(poseStack, consumer, 0.05F, 0.05F, 0.06F, ironSprite, packedLight);
            poseStack.popPose();
        }
    }

    /**
     * Render axle - metal rod connecting the two wheels
     */
    private void renderAxle(PoseStack poseStack, VertexConsumer consumer, int packedLight) {
        // Positions here are in sixty-fourths of a block. The axle starts at (0.0625, 0.25,
        // 0.0625), and its 0.875 length runs along Z to 0.9375.
        TextureAtlasSprite metalSprite = this.getSprite(GRAY_CONCRETE);
        TextureAtlasSprite ironSprite = this.getSprite(IRON_BLOCK);

        // Main axle (from wheel to wheel) - horizontal
        poseStack.pushPose();
        poseStack.translate(4f/64f, 16f/64f, 4f/64f);
        this.renderTexturedBox(poseStack, consumer, 0.125F, 0.125F, 0.875F, metalSprite, packedLight);
        poseStack.popPose();

        // Axle caps for aesthetics
        poseStack.pushPose();
        // This cap fills Z 0 to 0.0625, just before the axle's start.
        poseStack.translate(4f/64f, 20f/64f, 0);
        this.renderTexturedBox(poseStack, consumer, 0.05F, 0.05F, 0.0625F, ironSprite, packedLight);
        poseStack.popPose();

        poseStack.pushPose();
        // 60/64 = 0.9375 is where the axle ends, so this cap fills Z 0.9375 to 1.0.
        poseStack.translate(4f/64f, 20f/64f, 60f/64f);
        this.renderTexturedBox(poseStack, consumer, 0.05F, 0.05F, 0.0625F, ironSprite, packedLight);
        poseStack.popPose();
    }

    /**
     * Render main frame - horizontal beams forming cart skeleton
     */
    private void renderMainFrame(PoseStack poseStack, VertexConsumer consumer, int packedLight) {
        // Frame positions are in sixteenths while box sizes are in block units, so a size of
        // 0.0625 is one sixteenth. All beams lie at y 6/16 with a thickness of one sixteenth.
        TextureAtlasSprite woodSprite = this.getSprite(OAK_PLANKS);

        // Side rail front (left)
        poseStack.pushPose();
        poseStack.translate(3f/16f, 6f/16f, 2f/16f);
        // This beam is 0.125 wide in X and runs along Z from 2/16 to 14/16.
        this.renderTexturedBox(poseStack, consumer, 0.125F, 0.0625F, 0.75F, woodSprite, packedLight);
        poseStack.popPose();

        // Side rail rear (left)
        poseStack.pushPose();
        poseStack.translate(3f/16f, 6f/16f, 1f/16f);
        this.renderTexturedBox(poseStack, consumer, 0.625F, 0.0625F, 0.0625F, woodSprite, packedLight);
        poseStack.popPose();

        // Side rail front (right)
        poseStack.pushPose();
        poseStack.translate(3f/16f, 6f/16f, 14f/16f);
        this.renderTexturedBox(poseStack, consumer, 0.625F, 0.0625F, 0.0625F, woodSprite, packedLight);
        poseStack.popPose();

        // Frame support bar (cross beam)
        poseStack.pushPose();
        // The cross beam spans Z from 1/16 to 15/16 at x 12/16, under the front wall drawn later.
        poseStack.translate(12f/16f, 6f/16f, 1f/16f);
        this.renderTexturedBox(poseStack, consumer, 0.0625F, 0.0625F, 0.875F, woodSprite, packedLight);
        poseStack.popPose();
    }

    /**
     * Render small cargo bed - compact wooden platform for storing blocks
     */
    private void renderSmallCargoBed(PoseStack poseStack, VertexConsumer consumer, int packedLight) {
        TextureAtlasSprite plankSprite = this.getSprite(OAK_PLANKS);
        TextureAtlasSprite darkPlankSprite = this.getSprite(DARK_OAK_PLANKS);

        // Bottom platform (horizontal planks) - smaller than regular cart
        for (int i = 0; i < 4; i++) {
            poseStack.pushPose();
            // Each plank is 3/16 deep and the Z start steps by 3/16, so the four planks tile Z
            // from 2/16 to 14/16 with no gap; plank i = 3 starts at 11/16.
            poseStack.translate(5f/16f, 7f/16f, 2f/16f + i * 3f/16f);
            this.renderTexturedBox(poseStack, consumer, 0.5F, 0.0625F, 0.1875F, plankSprite, packedLight);
            poseStack.popPose();
        }

        // Support beams under the bed
        poseStack.pushPose();
        // The two support beams sit at y 6/16, directly beneath the planks that start at 7/16, and
        // run along Z from 3/16 to 13/16.
        poseStack.translate(4f/16f, 6f/16f, 3f/16f);
        this.renderTexturedBox(poseStack, consumer, 0.0625F, 0.0625F, 0.625F, darkPlankSprite, packedLight);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(9f/16f, 6f/16f, 3f/16f);
        this.renderTexturedBox(poseStack, consumer, 0.0625F, 0.0625F, 0.625F, darkPlankSprite, packedLight);
        poseStack.popPose();
    }

    /**
     * Render small side walls and front panel
     */
    private void renderSmallSideWalls(PoseStack poseStack, VertexConsumer consumer, int packedLight) {
        // Walls start at y 8/16, the top of the cargo bed planks, and rise 0.25 to 12/16.
        TextureAtlasSprite woodSprite = this.getSprite(OAK_PLANKS);
        TextureAtlasSprite darkWoodSprite = this.getSprite(DARK_OAK_PLANKS);

        // Left wall (small height - only holds 2 blocks)
        poseStack.pushPose();
        poseStack.translate(5f/16f, 8f/16f, 1f/16f);
        this.renderTexturedBox(poseStack, consumer, 0.5F, 0.25F, 0.0625F, woodSprite, packedLight);
        poseStack.popPose();

        // Right wall
        poseStack.pushPose();
        poseStack.translate(5f/16f, 8f/16f, 14f/16f);
        this.renderTexturedBox(poseStack, consumer, 0.5F, 0.25F, 0.0625F, woodSprite, packedLight);
        poseStack.popPose();

        // Front wall
        poseStack.pushPose();
        poseStack.translate(12f/16f, 8f/16f, 2f/16f);
        this.renderTexturedBox(poseStack, consumer, 0.0625F, 0.25F, 0.75F, woodSprite, packedLight);
        poseStack.popPose();

        // Wall trim (top edge)
        poseStack.pushPose();
        // A y of 12/16 is the walls' top edge, so the trim caps the two long walls.
        poseStack.translate(5f/16f, 12f/16f, 1f/16f);
        this.renderTexturedBox(poseStack, consumer, 0.5F, 0.0625F, 0.0625F, darkWoodSprite, packedLight);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(5f/16f, 12f/16f, 14f/16f);
        this.renderTexturedBox(poseStack, consumer, 0.5F, 0.0625F, 0.0625F, darkWoodSprite, packedLight);
        poseStack.popPose();
    }

    /**
     * Render hand bars (handles for pushing the cart)
     */
    private void renderHandles(PoseStack poseStack, VertexConsumer consumer, int packedLight) {
        // The handle parts use negative X, reaching up to half a block outside the cart's block
        // space; getRenderBoundingBox extends a full block past each side, which covers them.
        TextureAtlasSprite darkWoodSprite = this.getSprite(DARK_OAK_PLANKS);
        TextureAtlasSprite logSprite = this.getSprite(STRIPPED_OAK_LOG);
        TextureAtlasSprite woolSprite = this.getSprite(BROWN_WOOL);
        TextureAtlasSprite ironSprite = this.getSprite(IRON_BLOCK);

        // Main handle frame (long horizontal beams)
        poseStack.pushPose();
        // Each long beam runs along X from -8/16 to 4/16, joining the handle to the cart body.
        poseStack.translate(-8f/16f, 6f/16f, 4f/16f);
        this.renderTexturedBox(poseStack, consumer, 0.75F, 0.0625F, 0.0625F, darkWoodSprite, packedLight);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(-8f/16f, 6f/16f, 11f/16f);
        this.renderTexturedBox(poseStack, consumer, 0.75F, 0.0625F, 0.0625F, darkWoodSprite, packedLight);
        poseStack.popPose();

        // Horizontal crossbeam
        poseStack.pushPose();
        // The crossbeam at x -9/16 spans Z 5/16 to 11/16, which is the gap between the inner faces
        // of the two long beams.
        poseStack.translate(-9f/16f, 6f/16f, 5f/16f);
        this.renderTexturedBox(poseStack, consumer, 0.0625F, 0.0625F, 0.375F, darkWoodSprite, packedLight);
        poseStack.popPose();

        // Handle grips (wooden posts)
        poseStack.pushPose();
        // Grips rise 2/16 from y 7/16, the top of the beams.
        poseStack.translate(-8f/16f, 7f/16f, 4f/16f);
        this.renderTexturedBox(poseStack, consumer, 0.0625F, 0.125F, 0.0625F, logSprite, packedLight);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(-8f/16f, 7f/16f, 11f/16f);
        this.renderTexturedBox(poseStack, consumer, 0.0625F, 0.125F, 0.0625F, logSprite, packedLight);
        poseStack.popPose();

        // Grip end caps (wool)
        poseStack.pushPose();
        // Caps start at y 9/16, the top of the grips, and are 2/16 long in X.
        poseStack.translate(-8f/16f, 9f/16f, 4f/16f);
        this.renderTexturedBox(poseStack, consumer, 0.125F, 0.0625F, 0.0625F, woolSprite, packedLight);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(-8f/16f, 9f/16f, 11f/16f);
        this.renderTexturedBox(poseStack, consumer, 0.125F, 0.0625F, 0.0625F, woolSprite, packedLight);
        poseStack.popPose();

        // Handle brackets (metal joints)
        poseStack.pushPose();
        poseStack.translate(-9f/16f, 7f/16f, 3f/16f);
        this.renderTexturedBox(poseStack, consumer, 0.0625F, 0.0625F, 0.0625F, ironSprite, packedLight);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(-9f/16f, 7f/16f, 12f/16f);
        this.renderTexturedBox(poseStack, consumer, 0.0625F, 0.0625F, 0.0625F, ironSprite, packedLight);
        poseStack.popPose();
    }

    /**
     * Render corner braces - wooden posts with metal caps at cart corners
     */
    private void renderCornerBraces(PoseStack poseStack, VertexConsumer consumer, int packedLight) {
        // Braces rise 5/16 from y 8/16 to 13/16. They stand at x 5/16 and 12/16 and at the block's
        // two Z edges.
        TextureAtlasSprite logSprite = this.getSprite(STRIPPED_OAK_LOG);
        TextureAtlasSprite ironSprite = this.getSprite(IRON_BLOCK);

        // Front-left corner brace
        poseStack.pushPose();
        poseStack.translate(5f/16f, 8f/16f, 0);
        this.renderTexturedBox(poseStack, consumer, 0.0625F, 0.3125F, 0.0625F, logSprite, packedLight);
        poseStack.popPose();

        // Rear-left corner brace
        poseStack.pushPose();
        poseStack.translate(5f/16f, 8f/16f, 15f/16f);
        this.renderTexturedBox(poseStack, consumer, 0.0625F, 0.3125F, 0.0625F, logSprite, packedLight);
        poseStack.popPose();

        // Front-right corner brace
        poseStack.pushPose();
        poseStack.translate(12f/16f, 8f/16f, 0);
        this.renderTexturedBox(poseStack, consumer, 0.0625F, 0.3125F, 0.0625F, logSprite, packedLight);
        poseStack.popPose();

        // Rear-right corner brace
        poseStack.pushPose();
        poseStack.translate(12f/16f, 8f/16f, 15f/16f);
        this.renderTexturedBox(poseStack, consumer, 0.0625F, 0.3125F, 0.0625F, logSprite, packedLight);
        poseStack.popPose();

        // Metal corner caps
        poseStack.pushPose();
        // Each iron cap sits one sixteenth outside its brace in X, at x 4/16 and 13/16, at the
        // braces' base height.
        poseStack.translate(4f/16f, 8f/16f, 0);
        this.renderTexturedBox(poseStack, consumer, 0.0625F, 0.0625F, 0.0625F, ironSprite, packedLight);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(4f/16f, 8f/16f, 15f/16f);
        this.renderTexturedBox(poseStack, consumer, 0.0625F, 0.0625F, 0.0625F, ironSprite, packedLight);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(13f/16f, 8f/16f, 0);
        this.renderTexturedBox(poseStack, consumer, 0.0625F, 0.0625F, 0.0625F, ironSprite, packedLight);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(13f/16f, 8f/16f, 15f/16f);
        this.renderTexturedBox(poseStack, consumer, 0.0625F, 0.0625F, 0.0625F, ironSprite, packedLight);
        poseStack.popPose();
    }

    /**
     * Render wheel guards - protective pieces above wheels
     */
    private void renderWheelGuards(PoseStack poseStack, VertexConsumer consumer, int packedLight) {
        // Guards cover X 1/16 to 3/16, around the wheel hub at x 0.125, and sit at the block's two
        // Z edges like the wheels.
        TextureAtlasSprite woodSprite = this.getSprite(OAK_PLANKS);
        TextureAtlasSprite darkWoodSprite = this.getSprite(DARK_OAK_PLANKS);

        // Left wheel guard (rectangular)
        poseStack.pushPose();
        poseStack.translate(1f/16f, 8f/16f, 0);
        this.renderTexturedBox(poseStack, consumer, 0.125F, 0.1875F, 0.0625F, woodSprite, packedLight);
        poseStack.popPose();

        // Right wheel guard (rectangular)
        poseStack.pushPose();
        poseStack.translate(1f/16f, 8f/16f, 15f/16f);
        this.renderTexturedBox(poseStack, consumer, 0.125F, 0.1875F, 0.0625F, woodSprite, packedLight);
        poseStack.popPose();

        // Guard top trim
        poseStack.pushPose();
        // The pose is translated before the turn, so the trim pivots about its own corner at
        // (-1/16, 10/16) rather than the block origin.
        poseStack.translate(-1f/16f, 10f/16f, 0);
        poseStack.mulPose(Axis.ZP.rotationDegrees(30)); // Slight angle
        this.renderTexturedBox(poseStack, consumer, 0.1875F, 0.0625F, 0.0625F, darkWoodSprite, packedLight);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(-1f/16f, 10f/16f, 15f/16f);
        poseStack.mulPose(Axis.ZP.rotationDegrees(30)); // Slight angle
        this.renderTexturedBox(poseStack, consumer, 0.1875F, 0.0625F, 0.0625F, darkWoodSprite, packedLight);
        poseStack.popPose();
    }

    /**
     * Render a textured box (cuboid)
     */
    private void renderTexturedBox(PoseStack poseStack, VertexConsumer consumer, float sizeX, float sizeY, float sizeZ,
                                   TextureAtlasSprite sprite, int packedLight) {
        // Draws an axis-aligned box from the current origin to (sizeX, sizeY, sizeZ) as six quads
        // of four vertices, each with its own normal and packed light. The per-face colour tints
        // the texture: 1.0 on top, 0.8 north and south, 0.6 west and east, and 0.5 beneath.
        Matrix4f matrix = poseStack.last().pose();
        
        // Get sprite UV coordinates - sample specific regions instead of entire texture
        float minU = sprite.getU0();
        float maxU = sprite.getU1();
        float minV = sprite.getV0();
        float maxV = sprite.getV1();
        
        // UV span of the full sprite
        float uPerUnit = (maxU - minU);
        float vPerUnit = (maxV - minV);
        
        // Calculate scaled UVs based on box dimensions
        float uWidth = uPerUnit * sizeX;
        // A size of 1.0 maps to the whole sprite, so the UV spans scale with the box's size in
        // blocks. For example, a box 0.5 wide takes the first half of the sprite in U.
        float uDepth = uPerUnit * sizeZ;
        float vHeight = vPerUnit * sizeY;
        float vDepth = vPerUnit * sizeZ;
        
        // Clamp to prevent texture bleeding
        float uMinWidth = minU;
        // Math.min caps each span at the sprite's full span, so a box longer than one block
        // stretches the whole sprite rather than reaching past it. Every range starts at the
        // sprite's min corner. The west and east faces use the depth range for U because their
        // horizontal edge runs along Z.
        float uMaxWidth = minU + Math.min(uWidth, maxU - minU);
        float uMinDepth = minU;
        float uMaxDepth = minU + Math.min(uDepth, maxU - minU);
        float vMinHeight = minV;
        float vMaxHeight = minV + Math.min(vHeight, maxV - minV);
        float vMinDepth = minV;
        float vMaxDepth = minV + Math.min(vDepth, maxV - minV);

        // Bottom face (darker)
        consumer.addVertex(matrix, 0, 0, 0).setColor(0.5f, 0.5f, 0.5f, 1.0f).setUv(uMinWidth, vMinDepth).setNormal(0, -1, 0).setLight(packedLight);
        consumer.addVertex(matrix, sizeX, 0, 0).setColor(0.5f, 0.5f, 0.5f, 1.0f).setUv(uMaxWidth, vMinDepth).setNormal(0, -1, 0).setLight(packedLight);
        consumer.addVertex(matrix, sizeX, 0, sizeZ).setColor(0.5f, 0.5f, 0.5f, 1.0f).setUv(uMaxWidth, vMaxDepth).setNormal(0, -1, 0).setLight(packedLight);
        consumer.addVertex(matrix, 0, 0, sizeZ).setColor(0.5f, 0.5f, 0.5f, 1.0f).setUv(uMinWidth, vMaxDepth).setNormal(0, -1, 0).setLight(packedLight);

        // Top face (lighter)
        consumer.addVertex(matrix, 0, sizeY, 0).setColor(1.0f, 1.0f, 1.0f, 1.0f).setUv(uMinWidth, vMinDepth).setNormal(0, 1, 0).setLight(packedLight);
        consumer.addVertex(matrix, 0, sizeY, sizeZ).setColor(1.0f, 1.0f, 1.0f, 1.0f).setUv(uMinWidth, vMaxDepth).setNormal(0, 1, 0).setLight(packedLight);
        consumer.addVertex(matrix, sizeX, sizeY, sizeZ).setColor(1.0f, 1.0f, 1.0f, 1.0f).setUv(uMaxWidth, vMaxDepth).setNormal(0, 1, 0).setLight(packedLight);
        consumer.addVertex(matrix, sizeX, sizeY, 0).setColor(1.0f, 1.0f, 1.0f, 1.0f).setUv(uMaxWidth, vMinDepth).setNormal(0, 1, 0).setLight(packedLight);

        // North face (medium)
        consumer.addVertex(matrix, 0, 0, 0).setColor(0.8f, 0.8f, 0.8f, 1.0f).setUv(uMinWidth, vMinHeight).setNormal(0, 0, -1).setLight(packedLight);
        consumer.addVertex(matrix, 0, sizeY, 0).setColor(0.8f, 0.8f, 0.8f, 1.0f).setUv(uMinWidth, vMaxHeight).setNormal(0, 0, -1).setLight(packedLight);
        consumer.addVertex(matrix, sizeX, sizeY, 0).setColor(0.8f, 0.8f, 0.8f, 1.0f).setUv(uMaxWidth, vMaxHeight).setNormal(0, 0, -1).setLight(packedLight);
        consumer.addVertex(matrix, sizeX, 0, 0).setColor(0.8f, 0.8f, 0.8f, 1.0f).setUv(uMaxWidth, vMinHeight).setNormal(0, 0, -1).setLight(packedLight);

        // South face (medium)
        consumer.addVertex(matrix, 0, 0, sizeZ).setColor(0.8f, 0.8f, 0.8f, 1.0f).setUv(uMinWidth, vMinHeight).setNormal(0, 0, 1).setLight(packedLight);
        consumer.addVertex(matrix, sizeX, 0, sizeZ).setColor(0.8f, 0.8f, 0.8f, 1.0f).setUv(uMaxWidth, vMinHeight).setNormal(0, 0, 1).setLight(packedLight);
        consumer.addVertex(matrix, sizeX, sizeY, sizeZ).setColor(0.8f, 0.8f, 0.8f, 1.0f).setUv(uMaxWidth, vMaxHeight).setNormal(0, 0, 1).setLight(packedLight);
        consumer.addVertex(matrix, 0, sizeY, sizeZ).setColor(0.8f, 0.8f, 0.8f, 1.0f).setUv(uMinWidth, vMaxHeight).setNormal(0, 0, 1).setLight(packedLight);

        // West face (medium)
        consumer.addVertex(matrix, 0, 0, 0).setColor(0.6f, 0.6f, 0.6f, 1.0f).setUv(uMinDepth, vMinHeight).setNormal(-1, 0, 0).setLight(packedLight);
        consumer.addVertex(matrix, 0, 0, sizeZ).setColor(0.6f, 0.6f, 0.6f, 1.0f).setUv(uMaxDepth, vMinHeight).setNormal(-1, 0, 0).setLight(packedLight);
        consumer.addVertex(matrix, 0, sizeY, sizeZ).setColor(0.6f, 0.6f, 0.6f, 1.0f).setUv(uMaxDepth, vMaxHeight).setNormal(-1, 0, 0).setLight(packedLight);
        consumer.addVertex(matrix, 0, sizeY, 0).setColor(0.6f, 0.6f, 0.6f, 1.0f).setUv(uMinDepth, vMaxHeight).setNormal(-1, 0, 0).setLight(packedLight);

        // East face (medium)
        consumer.addVertex(matrix, sizeX, 0, 0).setColor(0.6f, 0.6f, 0.6f, 1.0f).setUv(uMinDepth, vMinHeight).setNormal(1, 0, 0).setLight(packedLight);
        consumer.addVertex(matrix, sizeX, sizeY, 0).setColor(0.6f, 0.6f, 0.6f, 1.0f).setUv(uMinDepth, vMaxHeight).setNormal(1, 0, 0).setLight(packedLight);
        consumer.addVertex(matrix, sizeX, sizeY, sizeZ).setColor(0.6f, 0.6f, 0.6f, 1.0f).setUv(uMaxDepth, vMaxHeight).setNormal(1, 0, 0).setLight(packedLight);
        consumer.addVertex(matrix, sizeX, 0, sizeZ).setColor(0.6f, 0.6f, 0.6f, 1.0f).setUv(uMaxDepth, vMinHeight).setNormal(1, 0, 0).setLight(packedLight);
    }

    @Override
    public int getViewDistance() {
        // Cart block entities more than 96 blocks from the camera are not drawn.
        return 96;
    }

    @Override
    public boolean shouldRenderOffScreen(SmallTransportCartBlockEntity blockEntity) {
        // Drawing is not forced when the box is out of view; culling relies on the box from
        // getRenderBoundingBox below.
        return false;
    }

    @Override
    public AABB getRenderBoundingBox(SmallTransportCartBlockEntity blockEntity) {
        // Spans from one block below each coordinate to two above, a 3 by 3 by 3 box centred on
        // the cart. Parts that stick out in any horizontal facing, such as the handles, therefore
        // keep the cart from being culled while they are still in view.
        BlockPos pos = blockEntity.getBlockPos();
        return new AABB(pos.getX() - 1, pos.getY() - 1, pos.getZ() - 1,
                        pos.getX() + 2, pos.getY() + 2, pos.getZ() + 2);
    }
}
