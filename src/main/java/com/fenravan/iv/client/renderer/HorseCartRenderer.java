/*
 * Draws a horse cart for a block entity by emitting textured, shaded boxes into the solid render
 * buffer. render is the only entry point: it turns the pose stack about the block centre to match
 * the block's FACING, then draws wheels, axle, frame, shafts and seat, then hands the same pose
 * and consumer to a subclass for cart-specific parts. Each part pushes its own pose, offsets or
 * rotates it, calls renderTexturedBox and pops, so later parts start from the cart-local frame
 * again. The bounding box and view distance are sized so the shafts, which reach past the block,
 * still render.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.level.block.HorseCartBlock;
import com.fenravan.iv.world.level.block.entity.HorseCartBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;

import org.joml.Matrix4f;

/**
 * Subclasses supply only renderSpecificEquipment; the protected part methods and texture constants
 * are there for them to reuse or override.
 */
public abstract class HorseCartRenderer<T extends HorseCartBlockEntity> implements BlockEntityRenderer<T> {
    /**
     * Vanilla block texture paths in the default namespace, resolved to atlas sprites through
     * getSprite when a part is drawn.
     */
    protected static final ResourceLocation OAK_PLANKS = ResourceLocation.withDefaultNamespace("block/oak_planks");
    protected static final ResourceLocation DARK_OAK_PLANKS = ResourceLocation.withDefaultNamespace("block/dark_oak_planks");
    protected static final ResourceLocation SPRUCE_PLANKS = ResourceLocation.withDefaultNamespace("block/spruce_planks");
    protected static final ResourceLocation STRIPPED_OAK_LOG = ResourceLocation.withDefaultNamespace("block/stripped_oak_log");
    protected static final ResourceLocation OAK_LOG = ResourceLocation.withDefaultNamespace("block/oak_log");
    protected static final ResourceLocation IRON_BLOCK = ResourceLocation.withDefaultNamespace("block/iron_block");
    protected static final ResourceLocation RAW_IRON_BLOCK = ResourceLocation.withDefaultNamespace("block/raw_iron_block");
    protected static final ResourceLocation SMOOTH_STONE = ResourceLocation.withDefaultNamespace("block/smooth_stone");
    protected static final ResourceLocation GRAY_CONCRETE = ResourceLocation.withDefaultNamespace("block/gray_concrete");
    protected static final ResourceLocation BROWN_WOOL = ResourceLocation.withDefaultNamespace("block/brown_wool");
    protected static final ResourceLocation WHITE_WOOL = ResourceLocation.withDefaultNamespace("block/white_wool");
    protected static final ResourceLocation YELLOW_WOOL = ResourceLocation.withDefaultNamespace("block/yellow_wool");
    protected static final ResourceLocation HAY_BLOCK_SIDE = ResourceLocation.withDefaultNamespace("block/hay_block_side");
    protected static final ResourceLocation BARREL_SIDE = ResourceLocation.withDefaultNamespace("block/barrel_side");
    protected static final ResourceLocation COPPER_BLOCK = ResourceLocation.withDefaultNamespace("block/copper_block");
    protected static final ResourceLocation WATER_STILL = ResourceLocation.withDefaultNamespace("block/water_still");
    protected static final ResourceLocation LIGHT_GRAY_CONCRETE = ResourceLocation.withDefaultNamespace("block/light_gray_concrete");
    
    /**
     * The context is not kept, because every texture comes from getSprite instead.
     */
    public HorseCartRenderer(BlockEntityRendererProvider.Context context) {
    }
    
    /**
     * Every part method looks up its sprites here on each frame, so overriding this changes the
     * textures of the whole cart.
     */
    protected TextureAtlasSprite getSprite(ResourceLocation location) {
        return SpriteCache.get(location);
    }
    
    @Override
    public void render(T blockEntity, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int combinedLight, int combinedOverlay) {
        // Skip missing or removed block entities
        if (blockEntity == null || blockEntity.isRemoved()) {
            return;
        }
        
        // All parts share this one solid-buffer consumer, so every box is drawn opaque.
        VertexConsumer consumer = bufferSource.getBuffer(RenderType.solid());
        
        // Get facing for proper rotation
        Direction facing = blockEntity.getBlockState().getValue(HorseCartBlock.FACING);
        float rotation = getFacingRotation(facing);
        
        // Rotating about (0.5, 0, 0.5) keeps the cart inside its own block: translate to the
        // centre, turn about Y, then translate back. The matching popPose at the end must stay, or
        // the rotation would leak into whatever the caller draws next.
        poseStack.pushPose();
        poseStack.translate(0.5, 0, 0.5);
        poseStack.mulPose(Axis.YP.rotationDegrees(rotation));
        poseStack.translate(-0.5, 0, -0.5);
        
        // Render wheels with hexagon wheel system and center hub
        renderWheelLeft(poseStack, consumer, combinedLight, -0.125f, 0.375f, 0.0f);
        // Both wheels sit at the same x and height; only z differs, putting one on each side of
        // the block at z 0 and z 1.
        renderWheelRight(poseStack, consumer, combinedLight, -0.125f, 0.375f, 1.0f);
        
        // Render axle connecting wheels
        renderAxle(poseStack, consumer, combinedLight);
        
        // Render cart frame
        renderFrame(poseStack, consumer, combinedLight);
        
        // Render shafts going to horse
        renderShafts(poseStack, consumer, combinedLight);
        
        // Render seat
        renderSeat(poseStack, consumer, combinedLight);
        
        // Render specific equipment based on cart type
        renderSpecificEquipment(poseStack, consumer, combinedLight);
        
        // renderSpecificEquipment is called before this pop, so subclass coordinates are already
        // cart-local and rotated by facing.
        poseStack.popPose();
    }
    
    /**
     * Called last in render with the facing rotation still applied; implementations should push
     * and pop their own poses as the base parts do.
     */
    protected abstract void renderSpecificEquipment(PoseStack poseStack, VertexConsumer consumer, int combinedLight);
    
    /**
     * Degrees about +Y for each horizontal facing; UP and DOWN fall to the default and draw
     * unrotated, the same as NORTH.
     */
    protected float getFacingRotation(Direction facing) {
        return switch (facing) {
            case NORTH -> 0f;
            case SOUTH -> 180f;
            case WEST -> 90f;
            case EAST -> 270f;
            default -> 0f;
        };
    }
    
    /**
     * Translates to the wheel position and draws the shared hexagon wheel there; it has the same
     * body as renderWheelRight, so the two differ only by the arguments render passes.
     */
    protected void renderWheelLeft(PoseStack poseStack, VertexConsumer consumer, int combinedLight, float x, float y, float z) {
        poseStack.pushPose();
        poseStack.translate(x, y, z);
        renderHexagonWheel(poseStack, consumer, combinedLight);
        poseStack.popPose();
    }
    
    protected void renderWheelRight(PoseStack poseStack, VertexConsumer consumer, int combinedLight, float x, float y, float z) {
        poseStack.pushPose();
        poseStack.translate(x, y, z);
        renderHexagonWheel(poseStack, consumer, combinedLight);
        poseStack.popPose();
    }
    
    /**
     * Builds the wheel in its local XY plane with the axle along Z, centred on the origin that the
     * wheel methods translate to.
     */
    protected void renderHexagonWheel(PoseStack poseStack, VertexConsumer consumer, int combinedLight) {
        TextureAtlasSprite logSprite = getSprite(STRIPPED_OAK_LOG);
        TextureAtlasSprite darkSprite = getSprite(DARK_OAK_PLANKS);
        TextureAtlasSprite ironSprite = getSprite(IRON_BLOCK);
        TextureAtlasSprite graySprite = getSprite(GRAY_CONCRETE);
        
        // Center hub (stripped oak log)
        poseStack.pushPose();
        // Offsetting by half the 0.125 size centres the hub on the origin in x and z; in y it runs
        // from 0 up to 0.125.
        poseStack.translate(-0.0625, 0, -0.0625);
        renderTexturedBox(poseStack, consumer, 0.125f, 0.125f, 0.125f, logSprite, combinedLight);
        poseStack.popPose();
        
        // Six spokes, angled 60 degrees apart
        for (int i = 0; i < 6; i++) {
            poseStack.pushPose();
            // Rotating about Z by i times 60 turns local +Y to 90, 150, 210, 270, 330 and 30
            // degrees. Those are the same six directions as the rim vertices below, so each spoke
            // meets a rim corner.
            poseStack.mulPose(Axis.ZP.rotationDegrees(i * 60));
            // The half-thickness offsets centre the spoke on its axis, and the 0.0625 lift starts
            // it just off the centre, so it spans radius 0.0625 to 0.375, which equals
            // spokeLength.
            poseStack.translate(-0.03125, 0.0625, -0.03125);
            renderTexturedBox(poseStack, consumer, 0.0625f, 0.3125f, 0.0625f, darkSprite, combinedLight);
            poseStack.popPose();
        }
        
        // Six connecting rim arcs (1/16 thick, 2/16 deep, stretching between spoke tips)
        float spokeLength = 0.375f;
        for (int i = 0; i < 6; i++) {
            // Vertices at i*60-90 degrees give the corners of a regular hexagon with radius
            // spokeLength. For i=0 the corner is (0, -0.375) and for i=1 it is about (0.3248,
            // -0.1875).
            float angle1 = (float) Math.toRadians(i * 60 - 90);
            float angle2 = (float) Math.toRadians((i + 1) * 60 - 90);
            float x1 = (float) Math.cos(angle1) * spokeLength;
            float y1 = (float) Math.sin(angle1) * spokeLength;
            float x2 = (float) Math.cos(angle2) * spokeLength;
            float y2 = (float) Math.sin(angle2) * spokeLength;
            
            poseStack.pushPose();
            poseStack.translate(x1, y1, -0.0625);
            // The segment's direction in degrees. For i=0, atan2(0.1875, 0.3248) gives 30, so the
            // box's x axis is laid along that edge.
            float arcAngle = (float) Math.toDegrees(Math.atan2(y2 - y1, x2 - x1));
            poseStack.mulPose(Axis.ZP.rotationDegrees(arcAngle));
            // A hexagon's edge equals its radius, so every segment comes out at 0.375. For
            // example, sqrt(0.3248² + 0.1875²) gives 0.375.
            float arcLength = (float) Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
            // With its corner at x1,y1 and the translate of -0.0625 in z, each rim box runs from
            // one vertex toward the next and is centred in depth on the wheel plane.
            renderTexturedBox(poseStack, consumer, arcLength, 0.0625f, 0.125f, graySprite, combinedLight);
            poseStack.popPose();
        }
        
        // Iron pegs around the rim
        for (int i = 0; i < 6; i++) {
            // Peg angles are multiples of 60 starting at 0, so they sit 30 degrees off the rim
            // vertices. Each peg's corner, not its centre, is placed at radius spokeLength.
            float angle = (float) Math.toRadians(i * 60);
            poseStack.pushPose();
            poseStack.translate(
                (float) Math.cos(angle) * spokeLength,
                (float) Math.sin(angle) * spokeLength,
                -0.03125
            );
            renderTexturedBox(poseStack, consumer, 0.0625f, 0.0625f, 0.0625f, ironSprite, combinedLight);
            poseStack.popPose();
        }
    }
    
    protected void renderAxle(PoseStack poseStack, VertexConsumer consumer, int combinedLight) {
        TextureAtlasSprite graySprite = getSprite(GRAY_CONCRETE);
        poseStack.pushPose();
        // The x range -0.1875 to -0.0625 matches the hub's x range at a wheel offset of -0.125.
        // The depth of 1.0 spans z 0 to 1, reaching from one wheel position to the other.
        poseStack.translate(-0.1875, 0.3125, 0.0);
        renderTexturedBox(poseStack, consumer, 0.125f, 0.125f, 1.0f, graySprite, combinedLight);
        poseStack.popPose();
    }
    
    protected void renderFrame(PoseStack poseStack, VertexConsumer consumer, int combinedLight) {
        // Cart frame made of oak planks
        TextureAtlasSprite oakSprite = getSprite(OAK_PLANKS);
        
        // Front/back frame
        poseStack.pushPose();
        // Every frame box starts at height 0.4375 (0.25 + 0.1875) and is 0.125 tall, so together
        // they form one layer from 0.4375 to 0.5625.
        poseStack.translate(0, 0.25 + 0.1875, 0.125);
        // This box covers x 0 to 0.1875 and z 0.125 to 0.875, along the low-x edge.
        renderTexturedBox(poseStack, consumer, 0.1875f, 0.125f, 0.75f, oakSprite, combinedLight);
        poseStack.popPose();
        
        poseStack.pushPose();
        poseStack.translate(0, 0.25 + 0.1875, 0.0625);
        // Cross rail along x from 0 to 0.9375 at z 0.0625 to 0.1875; the next box mirrors it at z
        // 0.8125 to 0.9375.
        renderTexturedBox(poseStack, consumer, 0.9375f, 0.125f, 0.125f, oakSprite, combinedLight);
        poseStack.popPose();
        
        poseStack.pushPose();
        poseStack.translate(0, 0.25 + 0.1875, 0.8125);
        renderTexturedBox(poseStack, consumer, 0.9375f, 0.125f, 0.125f, oakSprite, combinedLight);
        poseStack.popPose();
        
        // Side supports
        poseStack.pushPose();
        // Covers x 0.8125 to 0.9375 across z 0.0625 to 0.9375, closing the high-x edge between the
        // two rails.
        poseStack.translate(0.8125, 0.25 + 0.1875, 0.0625);
        renderTexturedBox(poseStack, consumer, 0.125f, 0.125f, 0.875f, oakSprite, combinedLight);
        poseStack.popPose();
    }
    
    protected void renderShafts(PoseStack poseStack, VertexConsumer consumer, int combinedLight) {
        // Shafts going to horse
        TextureAtlasSprite darkSprite = getSprite(DARK_OAK_PLANKS);
        TextureAtlasSprite ironSprite = getSprite(IRON_BLOCK);
        
        // Left shaft
        poseStack.pushPose();
        // Each shaft runs along x from -1.5 to 0.125, extending about one and a half blocks beyond
        // the block edge; the two shafts sit at z 0.1875 and 0.6875.
        poseStack.translate(-1.5, 0.5, 0.1875);
        renderTexturedBox(poseStack, consumer, 1.625f, 0.125f, 0.125f, darkSprite, combinedLight);
        poseStack.popPose();
        
        // Right shaft
        poseStack.pushPose();
        poseStack.translate(-1.5, 0.5, 0.6875);
        renderTexturedBox(poseStack, consumer, 1.625f, 0.125f, 0.125f, darkSprite, combinedLight);
        poseStack.popPose();
        
        // Connector between shafts
        poseStack.pushPose();
        // Its z range 0.3125 to 0.6875 exactly fills the gap between the inner faces of the two
        // shafts, and it sits one 1/16 lower than them.
        poseStack.translate(-1.5, 0.4375, 0.3125);
        renderTexturedBox(poseStack, consumer, 0.125f, 0.125f, 0.375f, darkSprite, combinedLight);
        poseStack.popPose();
        
        // Iron tip at ends
        poseStack.pushPose();
        // Each tip sits just past the shaft's end at x -1.5625 and just outside its side in z.
        // This makes -1.5625 the model's farthest point, which the render bounding box must cover.
        poseStack.translate(-1.5625, 0.5625, 0.125);
        renderTexturedBox(poseStack, consumer, 0.0625f, 0.0625f, 0.0625f, ironSprite, combinedLight);
        poseStack.popPose();
        
        poseStack.pushPose();
        poseStack.translate(-1.5625, 0.5625, 0.8125);
        renderTexturedBox(poseStack, consumer, 0.0625f, 0.0625f, 0.0625f, ironSprite, combinedLight);
        poseStack.popPose();
    }
    
    protected void renderSeat(PoseStack poseStack, VertexConsumer consumer, int combinedLight) {
        TextureAtlasSprite brownSprite = getSprite(BROWN_WOOL);
        TextureAtlasSprite oakSprite = getSprite(OAK_PLANKS);
        
        // Seat surface (brown wool, 1/16 tall)
        poseStack.pushPose();
        // The seat lies on top of the frame layer, which ends at 0.5625, and spans x 0.25 to
        // 0.625.
        poseStack.translate(0.25, 0.25 + 5/16f, 0.3125);
        renderTexturedBox(poseStack, consumer, 0.375f, 1/16f, 0.375f, brownSprite, combinedLight);
        poseStack.popPose();
        
        // Back rest (4/16 tall oak planks, 1/16 thick)
        poseStack.pushPose();
        // Starting at x 0.5625, the back rest uses the seat's last 1/16 in x and stands on the
        // seat's top face at 0.625.
        poseStack.translate(0.5625, 0.25 + 6/16f, 0.3125);
        renderTexturedBox(poseStack, consumer, 1/16f, 4/16f, 0.375f, oakSprite, combinedLight);
        poseStack.popPose();
    }
    
    /**
     * Emits six quads (24 vertices) for an axis-aligned box from the current pose origin to
     * (width, height, depth), so callers position it with translate and rotate first. Each face's
     * four vertices are given in order around the quad, and changing that order can reverse its
     * winding and so which side shows.
     */
    protected void renderTexturedBox(PoseStack poseStack, VertexConsumer consumer, float width, float height, float depth, 
            TextureAtlasSprite sprite, int combinedLight) {
        // Render box with UV mapping based on actual dimensions
        Matrix4f matrix = poseStack.last().pose();
        
        float u0 = sprite.getU0();
        float u1 = sprite.getU1();
        float v0 = sprite.getV0();
        float v1 = sprite.getV1();
        
        // Calculate UV range based on dimensions to avoid stretching
        float uRangeW = (u1 - u0) * width;
        float uRangeD = (u1 - u0) * depth;
        float vRange = (v1 - v0) * height;
        float vRangeD = (v1 - v0) * depth;
        
        float u0W = u0;
        // The min caps the range at the full sprite. A 1.625-long shaft therefore uses the whole
        // sprite once, stretched, rather than repeating it.
        float u1W = u0 + Math.min(uRangeW, u1 - u0);
        float u0D = u0;
        float u1D = u0 + Math.min(uRangeD, u1 - u0);
        float v0H = v0;
        float v1H = v0 + Math.min(vRange, v1 - v0);
        float v0D = v0;
        float v1D = v0 + Math.min(vRangeD, v1 - v0);
        
        float r = 1.0f, g = 1.0f, b = 1.0f;
        
        // Top and bottom faces use width x depth
        // Bottom face
        consumer.addVertex(matrix, 0, 0, 0).setColor(r * 0.5f, g * 0.5f, b * 0.5f, 1.0f).setUv(u0W, v0D).setNormal(0, -1, 0).setLight(combinedLight);
        consumer.addVertex(matrix, width, 0, 0).setColor(r * 0.5f, g * 0.5f, b * 0.5f, 1.0f).setUv(u1W, v0D).setNormal(0, -1, 0).setLight(combinedLight);
        consumer.addVertex(matrix, width, 0, depth).setColor(r * 0.5f, g * 0.5f, b * 0.5f, 1.0f).setUv(u1W, v1D).setNormal(0, -1, 0).setLight(combinedLight);
        consumer.addVertex(matrix, 0, 0, depth).setColor(r * 0.5f, g * 0.5f, b * 0.5f, 1.0f).setUv(u0W, v1D).setNormal(0, -1, 0).setLight(combinedLight);
        
        // Top face
        consumer.addVertex(matrix, 0, height, 0).setColor(r, g, b, 1.0f).setUv(u0W, v0D).setNormal(0, 1, 0).setLight(combinedLight);
        consumer.addVertex(matrix, 0, height, depth).setColor(r, g, b, 1.0f).setUv(u0W, v1D).setNormal(0, 1, 0).setLight(combinedLight);
        consumer.addVertex(matrix, width, height, depth).setColor(r, g, b, 1.0f).setUv(u1W, v1D).setNormal(0, 1, 0).setLight(combinedLight);
        consumer.addVertex(matrix, width, height, 0).setColor(r, g, b, 1.0f).setUv(u1W, v0D).setNormal(0, 1, 0).setLight(combinedLight);
        
        // Front face (width x height)
        consumer.addVertex(matrix, 0, 0, 0).setColor(r * 0.8f, g * 0.8f, b * 0.8f, 1.0f).setUv(u0W, v0H).setNormal(0, 0, -1).setLight(combinedLight);
        consumer.addVertex(matrix, 0, height, 0).setColor(r * 0.8f, g * 0.8f, b * 0.8f, 1.0f).setUv(u0W, v1H).setNormal(0, 0, -1).setLight(combinedLight);
        consumer.addVertex(matrix, width, height, 0).setColor(r * 0.8f, g * 0.8f, b * 0.8f, 1.0f).setUv(u1W, v1H).setNormal(0, 0, -1).setLight(combinedLight);
        consumer.addVertex(matrix, width, 0, 0).setColor(r * 0.8f, g * 0.8f, b * 0.8f, 1.0f).setUv(u1W, v0H).setNormal(0, 0, -1).setLight(combinedLight);
        
        // Back face (width x height)
        consumer.addVertex(matrix, 0, 0, depth).setColor(r * 0.8f, g * 0.8f, b * 0.8f, 1.0f).setUv(u0W, v0H).setNormal(0, 0, 1).setLight(combinedLight);
        consumer.addVertex(matrix, width, 0, depth).setColor(r * 0.8f, g * 0.8f, b * 0.8f, 1.0f).setUv(u1W, v0H).setNormal(0, 0, 1).setLight(combinedLight);
        consumer.addVertex(matrix, width, height, depth).setColor(r * 0.8f, g * 0.8f, b * 0.8f, 1.0f).setUv(u1W, v1H).setNormal(0, 0, 1).setLight(combinedLight);
        consumer.addVertex(matrix, 0, height, depth).setColor(r * 0.8f, g * 0.8f, b * 0.8f, 1.0f).setUv(u0W, v1H).setNormal(0, 0, 1).setLight(combinedLight);
        
        // Left face (depth x height)
        consumer.addVertex(matrix, 0, 0, 0).setColor(r * 0.6f, g * 0.6f, b * 0.6f, 1.0f).setUv(u0D, v0H).setNormal(-1, 0, 0).setLight(combinedLight);
        consumer.addVertex(matrix, 0, 0, depth).setColor(r * 0.6f, g * 0.6f, b * 0.6f, 1.0f).setUv(u1D, v0H).setNormal(-1, 0, 0).setLight(combinedLight);
        consumer.addVertex(matrix, 0, height, depth).setColor(r * 0.6f, g * 0.6f, b * 0.6f, 1.0f).setUv(u1D, v1H).setNormal(-1, 0, 0).setLight(combinedLight);
        consumer.addVertex(matrix, 0, height, 0).setColor(r * 0.6f, g * 0.6f, b * 0.6f, 1.0f).setUv(u0D, v1H).setNormal(-1, 0, 0).setLight(combinedLight);
        
        // Right face (depth x height)
        consumer.addVertex(matrix, width, 0, 0).setColor(r * 0.6f, g * 0.6f, b * 0.6f, 1.0f).setUv(u0D, v0H).setNormal(1, 0, 0).setLight(combinedLight);
        consumer.addVertex(matrix, width, height, 0).setColor(r * 0.6f, g * 0.6f, b * 0.6f, 1.0f).setUv(u0D, v1H).setNormal(1, 0, 0).setLight(combinedLight);
        consumer.addVertex(matrix, width, height, depth).setColor(r * 0.6f, g * 0.6f, b * 0.6f, 1.0f).setUv(u1D, v1H).setNormal(1, 0, 0).setLight(combinedLight);
        consumer.addVertex(matrix, width, 0, depth).setColor(r * 0.6f, g * 0.6f, b * 0.6f, 1.0f).setUv(u1D, v0H).setNormal(1, 0, 0).setLight(combinedLight);
    }
    
    /**
     * 96 blocks, in the same units as the render bounding box.
     */
    public int getViewDistance() {
        return 96;
    }
    
    @Override
    public boolean shouldRenderOffScreen(T blockEntity) {
        // With false, the cart is skipped whenever its bounding box is out of view, so that box
        // must enclose every part.
        return false;
    }
    
    @Override
    public AABB getRenderBoundingBox(T blockEntity) {
        // Extends from -2 to +3 blocks in x and z and from -1 to +3 in y around the block. The
        // shaft tips lie 2.0625 from the block centre at 0.5, so in any facing they reach at most
        // x or z 2.5625, which is still inside.
        BlockPos pos = blockEntity.getBlockPos();
        return new AABB(
            pos.getX() - 2, pos.getY() - 1, pos.getZ() - 2,
            pos.getX() + 3, pos.getY() + 3, pos.getZ() + 3
        );
    }
}
