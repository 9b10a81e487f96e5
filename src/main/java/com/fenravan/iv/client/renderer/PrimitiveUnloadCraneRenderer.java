/*
 * Draws a wooden jib crane on the client each frame for a crane block entity, building cylinders
 * and boxes by hand into the solid render buffer with sprites looked up for vanilla block
 * textures. render reads the block's facing and the entity's arm rotation, hook height and held
 * item, then turns the whole model to match the facing. It draws the fixed base, post, legs and
 * hub, then turns the jib, ropes, load platform, counterweight and held item together by the arm
 * angle. The hook height feeds the rope lengths, the platform height and the item height, so they
 * move as one, and every part helper pushes and pops its own pose so the two outer poses in render
 * stay balanced.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.level.block.PrimitiveUnloadCraneBlock;
import com.fenravan.iv.world.level.block.entity.PrimitiveUnloadCraneBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix4f;

/**
 * Model space is block-local: x and z run 0 to 1 across the crane's own block, and before the
 * facing turn the jib reaches to about x -5.5 on the load side and x 1.3 on the counterweight
 * side.
 */
public class PrimitiveUnloadCraneRenderer implements BlockEntityRenderer<PrimitiveUnloadCraneBlockEntity> {
    
    // Texture locations - vanilla textures
    private static final ResourceLocation OAK_LOG = ResourceLocation.withDefaultNamespace("block/oak_log");
    private static final ResourceLocation STRIPPED_OAK_LOG = ResourceLocation.withDefaultNamespace("block/stripped_oak_log");
    private static final ResourceLocation DARK_OAK_LOG = ResourceLocation.withDefaultNamespace("block/dark_oak_log");
    private static final ResourceLocation SPRUCE_LOG = ResourceLocation.withDefaultNamespace("block/spruce_log");
    private static final ResourceLocation OAK_PLANKS = ResourceLocation.withDefaultNamespace("block/oak_planks");
    private static final ResourceLocation DARK_OAK_PLANKS = ResourceLocation.withDefaultNamespace("block/dark_oak_planks");
    private static final ResourceLocation IRON_BLOCK = ResourceLocation.withDefaultNamespace("block/iron_block");
    private static final ResourceLocation BROWN_WOOL = ResourceLocation.withDefaultNamespace("block/brown_wool");
    
    // Crane dimensions
    private static final float MAIN_POST_RADIUS = 0.12f;
    /**
     * Sizes are in blocks; the radii feed renderCylinder, which puts each cylinder's axis at the
     * current pose origin.
     */
    private static final float SUPPORT_POST_RADIUS = 0.08f;
    private static final float ARM_RADIUS = 0.07f;
    private static final float ROPE_RADIUS = 0.025f;
    /**
     * The main post starts on top of the 0.125-thick base, so it ends at y 3.625 and overlaps the
     * hub drawn from 3.375 to 3.575.
     */
    private static final float FRAME_HEIGHT = 3.5f;
    /**
     * The jib is drawn from the hub centre at x 0.5 towards -X, so it ends at x -5.5, just past
     * the pulley wheel at -5.3 that the load rope and platform line up with.
     */
    private static final float ARM_LENGTH = 6.0f;
    
    /**
     * Each cylinder emits four vertices per segment for its side, its top cap and its bottom cap,
     * so eight segments give 96 vertices per cylinder; changing this changes both smoothness and
     * vertex count for every round part.
     */
    private static final int CYLINDER_SEGMENTS = 8;
    
    public PrimitiveUnloadCraneRenderer(BlockEntityRendererProvider.Context context) {
    }
    
    /**
     * Every part helper looks its sprites up through this on each call, so no sprite is held in a
     * field of the renderer.
     */
    private TextureAtlasSprite getSprite(ResourceLocation location) {
        return SpriteCache.get(location);
    }
    
    @Override
    public void render(
            PrimitiveUnloadCraneBlockEntity blockEntity,
            float partialTick,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int combinedLight,
            int combinedOverlay
    ) {
        // A null or removed entity returns before any pose is pushed, so there is nothing to pop.
        if (blockEntity == null || blockEntity.isRemoved()) {
            return;
        }
        
        // One solid-layer consumer is shared by every hand-built part; the held item instead gets
        // the whole buffer source, since the vanilla block and item renderers choose their own
        // layers.
        VertexConsumer consumer = bufferSource.getBuffer(RenderType.solid());
        // getValue throws if the state lacks FACING, so this renderer must only be bound to
        // entities whose block carries that property.
        Direction facing = blockEntity.getBlockState().getValue(PrimitiveUnloadCraneBlock.FACING);
        float facingRotation = getFacingRotation(facing);
        float armRotation = blockEntity.getArmRotation();
        float hookHeight = blockEntity.getHookHeight();
        ItemStack heldItem = blockEntity.getHeldItem();
        
        // This outer pose holds the facing turn for every part and is popped at the very end.
        poseStack.pushPose();
        
        // Apply facing rotation
        poseStack.translate(0.5, 0, 0.5);
        // Translating to the block centre, rotating about Y and translating back turns the model
        // about the vertical line through the block centre rather than the block corner, so the
        // post stays on its own block for every facing.
        poseStack.mulPose(Axis.YP.rotationDegrees(facingRotation));
        poseStack.translate(-0.5, 0, -0.5);
        
        // ===== STATIC COMPONENTS =====
        
        // 1. Base platform
        renderBasePlatform(poseStack, consumer, combinedLight);
        
        // 2. Main post
        renderMainPost(poseStack, consumer, combinedLight);
        
        // 3. Support legs and cross braces
        renderTripodSupports(poseStack, consumer, combinedLight);
        
        // 4. Rotation hub
        renderRotationHub(poseStack, consumer, combinedLight);
        
        // ===== ROTATING COMPONENTS (turn around the main post by the arm rotation) =====
        poseStack.pushPose();
        // The inner pose pivots the moving parts about the vertical line through the post at x
        // 0.5, z 0.5; the 3.3 and -3.3 in y cancel for a turn about Y, so only the x and z offsets
        // set the pivot, and everything drawn before the next pop turns with the arm.
        poseStack.translate(0.5, 3.3, 0.5);
        poseStack.mulPose(Axis.YP.rotationDegrees(armRotation));
        poseStack.translate(-0.5, -3.3, -0.5);
        
        // 5. Horizontal arm
        renderHorizontalArm(poseStack, consumer, combinedLight);
        
        // 6. Arm braces
        renderArmBraces(poseStack, consumer, combinedLight);
        
        // 7. Pulley system
        renderPulleySystem(poseStack, consumer, combinedLight, hookHeight);
        
        // 8. Load platform
        renderLoadPlatform(poseStack, consumer, combinedLight, hookHeight);
        
        // 9. Counterweight
        renderCounterweight(poseStack, consumer, combinedLight);
        
        // 10. Held item (at hook position)
        if (!heldItem.isEmpty()) {
            // Drawn inside the arm pose, the item swings with the jib and rises and falls with the
            // hook.
            renderHeldItem(poseStack, bufferSource, heldItem, hookHeight, combinedLight);
        }
        
        // Popping the arm pose first and the facing pose last mirrors the two pushes, so the
        // caller's pose stack is handed back unchanged for later renderers.
        poseStack.popPose();
        
        poseStack.popPose();
    }
    
    /**
     * Maps the horizontal facing to a Y rotation in degrees: NORTH 0, WEST 90, SOUTH 180, EAST
     * 270; UP and DOWN fall to the default of 0, the same as NORTH.
     */
    private float getFacingRotation(Direction facing) {
        return switch (facing) {
            case NORTH -> 0f;
            case SOUTH -> 180f;
            case WEST -> 90f;
            case EAST -> 270f;
            default -> 0f;
        };
    }
    
    private void renderBasePlatform(PoseStack poseStack, VertexConsumer consumer, int light) {
        TextureAtlasSprite planks = getSprite(OAK_PLANKS);
        
        // Wooden base platform - 1 x 0.125 x 0.75
        poseStack.pushPose();
        // The 1 by 0.125 by 0.75 box starts at x -0.25 and z 0.125, so it covers x -0.25 to 0.75
        // and z 0.125 to 0.875, centred on the post in z but shifted a quarter block towards the
        // jib side in x.
        poseStack.translate(-0.25, 0, 0.125);
        renderTexturedBox(poseStack, consumer, 1.0f, 0.125f, 0.75f, planks, light);
        poseStack.popPose();
    }
    
    private void renderMainPost(PoseStack poseStack, VertexConsumer consumer, int light) {
        TextureAtlasSprite log = getSprite(STRIPPED_OAK_LOG);
        
        // Main support post from base to rotation hub
        poseStack.pushPose();
        // The post axis sits at the block centre and starts at y 0.125, on the base platform's top
        // face.
        poseStack.translate(0.5, 0.125, 0.5);
        renderCylinder(poseStack, consumer, MAIN_POST_RADIUS, FRAME_HEIGHT, log, light);
        poseStack.popPose();
    }
    
    private void renderTripodSupports(PoseStack poseStack, VertexConsumer consumer, int light) {
        TextureAtlasSprite darkLog = getSprite(SPRUCE_LOG);
        
        // Two longer legs on the +X side
        poseStack.pushPose();
        // The -18 degree Z turn leans these legs' tops out towards +X, and the 5 and -5 degree X
        // turns lean the z 0.15 and z 0.85 legs in towards the middle along z; with length 2.8, a
        // leg's top ends about 0.86 blocks further out in x than its foot.
        poseStack.translate(0.85, 0.125, 0.15);
        poseStack.mulPose(Axis.ZP.rotationDegrees(-18));
        poseStack.mulPose(Axis.XP.rotationDegrees(5));
        renderCylinder(poseStack, consumer, SUPPORT_POST_RADIUS, 2.8f, darkLog, light);
        poseStack.popPose();
        
        poseStack.pushPose();
        poseStack.translate(0.85, 0.125, 0.85);
        poseStack.mulPose(Axis.ZP.rotationDegrees(-18));
        poseStack.mulPose(Axis.XP.rotationDegrees(-5));
        renderCylinder(poseStack, consumer, SUPPORT_POST_RADIUS, 2.8f, darkLog, light);
        poseStack.popPose();
        
        // Two shorter legs on the -X side
        poseStack.pushPose();
        poseStack.translate(0.15, 0.125, 0.15);
        // The -X legs lean the other way with +20 degrees about Z and are shorter at 2.2, so their
        // tops end about 0.75 blocks out towards -X.
        poseStack.mulPose(Axis.ZP.rotationDegrees(20));
        poseStack.mulPose(Axis.XP.rotationDegrees(5));
        renderCylinder(poseStack, consumer, SUPPORT_POST_RADIUS, 2.2f, darkLog, light);
        poseStack.popPose();
        
        poseStack.pushPose();
        poseStack.translate(0.15, 0.125, 0.85);
        poseStack.mulPose(Axis.ZP.rotationDegrees(20));
        poseStack.mulPose(Axis.XP.rotationDegrees(-5));
        renderCylinder(poseStack, consumer, SUPPORT_POST_RADIUS, 2.2f, darkLog, light);
        poseStack.popPose();
        
        // Cross braces between the legs
        poseStack.pushPose();
        poseStack.translate(0.2, 1.5, 0.5);
        poseStack.mulPose(Axis.YP.rotationDegrees(90));
        renderCylinder(poseStack, consumer, 0.04f, 0.6f, darkLog, light);
        poseStack.popPose();
        
        poseStack.pushPose();
        poseStack.translate(0.8, 1.5, 0.5);
        poseStack.mulPose(Axis.YP.rotationDegrees(90));
        renderCylinder(poseStack, consumer, 0.04f, 0.6f, darkLog, light);
        poseStack.popPose();
    }
    
    private void renderRotationHub(PoseStack poseStack, VertexConsumer consumer, int light) {
        TextureAtlasSprite darkPlanks = getSprite(DARK_OAK_PLANKS);
        TextureAtlasSprite iron = getSprite(IRON_BLOCK);
        
        // Central rotation hub
        poseStack.pushPose();
        // The hub is a 0.2-tall disc from y 3.375 to 3.575, and the iron bearing is stacked on it
        // from 3.575 to 3.675; the second translate must match the hub top to keep the two
        // touching.
        poseStack.translate(0.5, 3.375, 0.5);
        renderCylinder(poseStack, consumer, 0.25f, 0.2f, darkPlanks, light);
        poseStack.popPose();
        
        // Iron bearing on top
        poseStack.pushPose();
        poseStack.translate(0.5, 3.575, 0.5);
        renderCylinder(poseStack, consumer, 0.18f, 0.1f, iron, light);
        poseStack.popPose();
    }
    
    private void renderHorizontalArm(PoseStack poseStack, VertexConsumer consumer, int light) {
        TextureAtlasSprite log = getSprite(STRIPPED_OAK_LOG);
        
        // Main horizontal arm from rotation hub towards the load side
        poseStack.pushPose();
        // Rotating +90 degrees about Z maps the cylinder's +Y axis to -X, so the 6-block arm runs
        // from x 0.5 to -5.5 at height 3.3.
        poseStack.translate(0.5, 3.3, 0.5);
        
        // Lay the cylinder along the -X direction
        poseStack.mulPose(Axis.ZP.rotationDegrees(90));
        
        renderCylinder(poseStack, consumer, ARM_RADIUS, ARM_LENGTH, log, light);
        
        poseStack.popPose();
        
        // Counterweight arm extension
        poseStack.pushPose();
        poseStack.translate(0.5, 3.3, 0.5);
        
        // The -90 degree turn maps +Y to +X instead, so this 0.8-block stub runs from x 0.5 to
        // 1.3, above the counterweight hung at x 1.0 to 1.3.
        poseStack.mulPose(Axis.ZP.rotationDegrees(-90));
        
        renderCylinder(poseStack, consumer, 0.063f, 0.8f, log, light);
        
        poseStack.popPose();
    }
    
    private void renderArmBraces(PoseStack poseStack, VertexConsumer consumer, int light) {
        TextureAtlasSprite darkLog = getSprite(DARK_OAK_LOG);
        
        // Diagonal braces from arm to rotation hub
        poseStack.pushPose();
        // A +55 degree Z turn tips each brace's top towards -X, so from its foot at y 2.7 the
        // 0.7-long brace rises about 0.4 and reaches about 0.57 towards the load side; the two
        // copies differ only in z, 0.45 and 0.55, flanking the post.
        poseStack.translate(0.5, 2.7, 0.45);
        
        poseStack.mulPose(Axis.ZP.rotationDegrees(55));
        
        renderCylinder(poseStack, consumer, 0.05f, 0.7f, darkLog, light);
        
        poseStack.popPose();
        
        poseStack.pushPose();
        poseStack.translate(0.5, 2.7, 0.55);
        
        poseStack.mulPose(Axis.ZP.rotationDegrees(55));
        
        renderCylinder(poseStack, consumer, 0.05f, 0.7f, darkLog, light);
        
        poseStack.popPose();
        
        // Brace under the load arm
        poseStack.pushPose();
        poseStack.translate(-1.0, 2.7, 0.5);
        
        // Here -45 degrees tips the top towards +X, so the 1-block brace climbs from x -1.0, y 2.7
        // to about x -0.29, y 3.41, crossing the arm from below.
        poseStack.mulPose(Axis.ZP.rotationDegrees(-45));
        
        renderCylinder(poseStack, consumer, 0.04f, 1.0f, darkLog, light);
        
        poseStack.popPose();
    }
    
    private void renderPulleySystem(
            PoseStack poseStack, 
            VertexConsumer consumer, 
            int light
    ) {
        renderPulleySystem(poseStack, consumer, light, 3.0f);
    }
    
    /**
     * Draws two iron pulley wheels, the load rope from the hook up to the jib-end pulley, the rope
     * along the jib and the counterweight rope, with both vertical rope lengths derived from
     * hookHeight.
     */
    private void renderPulleySystem(
            PoseStack poseStack, 
            VertexConsumer consumer, 
            int light,
            float hookHeight
    ) {
        TextureAtlasSprite rope = getSprite(BROWN_WOOL);
        TextureAtlasSprite iron = getSprite(IRON_BLOCK);
        
        // Pulley wheel at arm end
        poseStack.pushPose();
        poseStack.translate(-5.3, 3.3, 0.5);
        // A +90 degree X turn maps +Y to +Z, so each wheel is a short cylinder whose axle runs
        // along z from 0.5.
        poseStack.mulPose(Axis.XP.rotationDegrees(90));
        renderCylinder(poseStack, consumer, 0.12f, 0.15f, iron, light);
        poseStack.popPose();
        
        // Pulley wheel at rotation hub
        poseStack.pushPose();
        poseStack.translate(0, 3.3, 0.5);
        poseStack.mulPose(Axis.XP.rotationDegrees(90));
        renderCylinder(poseStack, consumer, 0.1f, 0.12f, iron, light);
        poseStack.popPose();
        
        // Main load rope - extends from hook position to pulley
        float loadRopeLength = 3.15f - hookHeight;
        
        // The load rope starts 0.1 above the hook height, on the platform top, and its length of
        // 3.15 - hookHeight puts its top at 3.25 for any height; with hookHeight 1.0 it is 2.15
        // long and spans y 1.1 to 3.25.
        poseStack.pushPose();
        poseStack.translate(-5.3, hookHeight + 0.1, 0.5);
        renderCylinder(poseStack, consumer, ROPE_RADIUS, loadRopeLength, rope, light);
        poseStack.popPose();
        
        // Rope from pulley to arm
        poseStack.pushPose();
        poseStack.translate(0, 3.35, 0.5);
        // Turned to -X like the arm, this 5.3-long rope runs from the hub pulley at x 0 to the end
        // pulley at x -5.3, just above the arm at y 3.35.
        poseStack.mulPose(Axis.ZP.rotationDegrees(90));
        renderCylinder(poseStack, consumer, ROPE_RADIUS, 5.3f, rope, light);
        poseStack.popPose();
        
        // Counterweight rope
        float cwRopeLength = 1.35f + (3.0f - hookHeight) * 0.5f;
        // The counterweight rope's top stays at 3.35, the sum of cwY and its length, while its
        // foot drops by half of however far the hook sits below 3.0; with hookHeight 3.0 it is
        // 1.35 long from y 2.0, and with hookHeight 1.0 it is 2.35 long from y 1.0.
        float cwY = 3.3f - 1.3f - (3.0f - hookHeight) * 0.5f;
        
        poseStack.pushPose();
        poseStack.translate(1.1, cwY, 0.5);
        renderCylinder(poseStack, consumer, ROPE_RADIUS, cwRopeLength, rope, light);
        poseStack.popPose();
    }
    
    private void renderLoadPlatform(
            PoseStack poseStack, 
            VertexConsumer consumer, 
            int light
    ) {
        renderLoadPlatform(poseStack, consumer, light, 0.0f);
    }
    
    /**
     * Draws the load platform, its two iron rails and the hook with their base at hookHeight, so
     * the floor spans y hookHeight to hookHeight + 0.1.
     */
    private void renderLoadPlatform(
            PoseStack poseStack, 
            VertexConsumer consumer, 
            int light,
            float hookHeight
    ) {
        TextureAtlasSprite planks = getSprite(OAK_PLANKS);
        TextureAtlasSprite iron = getSprite(IRON_BLOCK);
        float loadY = hookHeight;
        
        float platWidth = 1.5f;
        float platHeight = 0.1f;
        float platDepth = 0.75f;
        
        // Platform floor
        poseStack.pushPose();
        // The 1.5 by 0.75 floor spans x -6.0 to -4.5, around the pulley line at -5.3, and z 0.125
        // to 0.875, centred on the jib line at z 0.5.
        poseStack.translate(-6.0, loadY, 0.125);
        renderTexturedBox(poseStack, consumer, platWidth, platHeight, platDepth, planks, light);
        poseStack.popPose();
        
        // Platform rails
        poseStack.pushPose();
        poseStack.translate(-6.0, loadY + platHeight, 0.125);
        renderTexturedBox(poseStack, consumer, 0.05f, 0.05f, platDepth, iron, light);
        poseStack.popPose();
        
        poseStack.pushPose();
        // This rail starts at -4.55 so its 0.05 width ends flush with the floor edge at -4.5,
        // mirroring the rail at the -6.0 edge.
        poseStack.translate(-4.55, loadY + platHeight, 0.125);
        renderTexturedBox(poseStack, consumer, 0.05f, 0.05f, platDepth, iron, light);
        poseStack.popPose();
        
        // Hook under the rope
        poseStack.pushPose();
        // The hook sits on the platform top under the rope foot at x -5.3; its X turn lays the
        // small iron cylinder along z.
        poseStack.translate(-5.3, loadY + platHeight, 0.5);
        poseStack.mulPose(Axis.XP.rotationDegrees(90));
        renderCylinder(poseStack, consumer, 0.04f, 0.08f, iron, light);
        poseStack.popPose();
    }
    
    /**
     * Draws the held stack at the jib end 0.05 above the platform top, through the vanilla block
     * renderer for block items and the item renderer for everything else.
     */
    private void renderHeldItem(
            PoseStack poseStack, 
            MultiBufferSource bufferSource, 
            ItemStack item, 
            float hookHeight,
            int light
    ) {
        float loadY = hookHeight;
        
        poseStack.pushPose();
        poseStack.translate(-5.3, loadY + 0.15f, 0.5);
        
        // Block items are drawn as their block's default state at half size, so any other state of
        // the block is not shown; the unit cube drawn from the pose origin shrinks to 0.5 on each
        // side.
        if (item.getItem() instanceof BlockItem blockItem) {
            poseStack.scale(0.5f, 0.5f, 0.5f);
            BlockState blockState = blockItem.getBlock().defaultBlockState();
            BlockRenderDispatcher blockRenderer = Minecraft.getInstance().getBlockRenderer();
            blockRenderer.renderSingleBlock(blockState, poseStack, bufferSource, light, OverlayTexture.NO_OVERLAY);
        } else {
            // Other items are drawn in the FIXED display context at 0.4 scale, with a null level
            // and seed 0 passed to renderStatic.
            poseStack.scale(0.4f, 0.4f, 0.4f);
            ItemRenderer itemRenderer = Minecraft.getInstance().getItemRenderer();
            itemRenderer.renderStatic(
                item, 
                ItemDisplayContext.FIXED, 
                light,
                OverlayTexture.NO_OVERLAY,
                poseStack,
                bufferSource,
                null,
                0
            );
        }
        
        poseStack.popPose();
    }
    
    private void renderCounterweight(
            PoseStack poseStack, 
            VertexConsumer consumer, 
            int light
    ) {
        TextureAtlasSprite darkPlanks = getSprite(DARK_OAK_PLANKS);
        TextureAtlasSprite iron = getSprite(IRON_BLOCK);
        // The counterweight base sits 1.3 below the arm height of 3.3, at y 2.0, which is where
        // the counterweight rope's foot lands when hookHeight is 3.0.
        float cwBaseY = 3.3f - 1.3f;
        
        // Counterweight block
        poseStack.pushPose();
        // The 0.3-wide block spans x 1.0 to 1.3 and z 0.35 to 0.65, centred on the jib line at z
        // 0.5, and rises 0.6 from its base.
        poseStack.translate(1.0, cwBaseY, 0.35);
        renderTexturedBox(poseStack, consumer, 0.3f, 0.6f, 0.3f, darkPlanks, light);
        poseStack.popPose();
        
        // Iron bands
        poseStack.pushPose();
        // Each band is 0.02 wider than the block and starts 0.01 outside it in x and z, so its
        // faces stand just proud of the block's faces; the bands sit 0.2 and 0.4 above the base.
        poseStack.translate(0.99, cwBaseY + 0.2, 0.34);
        renderTexturedBox(poseStack, consumer, 0.32f, 0.05f, 0.32f, iron, light);
        poseStack.popPose();
        
        poseStack.pushPose();
        poseStack.translate(0.99, cwBaseY + 0.4, 0.34);
        renderTexturedBox(poseStack, consumer, 0.32f, 0.05f, 0.32f, iron, light);
        poseStack.popPose();
    }
    
    /**
     * Renders a cylinder along the Y axis with top and bottom caps.
     */
    private void renderCylinder(
            PoseStack poseStack,
            VertexConsumer consumer,
            float radius,
            float height,
            TextureAtlasSprite sprite,
            int light
    ) {
        // Vertices are baked with the current pose matrix, so the axis runs along the pose's +Y
        // from its origin, and callers place and tilt the cylinder by translating and rotating
        // before the call.
        Matrix4f matrix = poseStack.last().pose();
        
        float u0 = sprite.getU0();
        float u1 = sprite.getU1();
        float v0 = sprite.getV0();
        float v1 = sprite.getV1();
        
        // Render side faces
        for (int i = 0; i < CYLINDER_SEGMENTS; i++) {
            // Each of the eight segments covers 45 degrees; segment 0 spans 0 to 45 degrees.
            float angle1 = (float) (i * Math.PI * 2.0 / CYLINDER_SEGMENTS);
            float angle2 = (float) ((i + 1) * Math.PI * 2.0 / CYLINDER_SEGMENTS);
            
            float x1 = (float) Math.cos(angle1) * radius;
            float z1 = (float) Math.sin(angle1) * radius;
            float x2 = (float) Math.cos(angle2) * radius;
            float z2 = (float) Math.sin(angle2) * radius;
            
            // The side normal points at the segment's mid-angle; for segment 0 that is 22.5
            // degrees, giving nx of about 0.92 and nz of about 0.38.
            float nx = (float) Math.cos((angle1 + angle2) / 2f);
            float nz = (float) Math.sin((angle1 + angle2) / 2f);
            
            // The sprite's U range is split into equal slices so one copy of the texture wraps
            // once around the side, while the full V range stretches along the height whatever it
            // is.
            float uu0 = u0 + (u1 - u0) * i / CYLINDER_SEGMENTS;
            float uu1 = u0 + (u1 - u0) * (i + 1) / CYLINDER_SEGMENTS;
            
            // Faces pointing along ±X get a tint of 1.0 and faces along ±Z get 0.7; segment 0 gets
            // about 0.98, a baked tint applied on top of the light value.
            float shade = 0.7f + 0.3f * Math.abs(nx);
            
            consumer.addVertex(matrix, x1, 0, z1).setColor(shade, shade, shade, 1f).setUv(uu0, v0).setNormal(nx, 0, nz).setLight(light);
            consumer.addVertex(matrix, x1, height, z1).setColor(shade, shade, shade, 1f).setUv(uu0, v1).setNormal(nx, 0, nz).setLight(light);
            consumer.addVertex(matrix, x2, height, z2).setColor(shade, shade, shade, 1f).setUv(uu1, v1).setNormal(nx, 0, nz).setLight(light);
            consumer.addVertex(matrix, x2, 0, z2).setColor(shade, shade, shade, 1f).setUv(uu1, v0).setNormal(nx, 0, nz).setLight(light);
        }
        
        // Render top cap, each segment as a quad with a repeated last vertex
        float centerU = (u0 + u1) / 2f;
        // Cap UVs map the disc onto the sprite's inscribed circle: the centre vertex takes the
        // sprite's middle and a rim vertex at angle a takes 0.5 + 0.5 cos a of the U range and 0.5
        // + 0.5 sin a of the V range.
        float centerV = (v0 + v1) / 2f;
        
        // The solid layer takes quads, so each cap triangle is sent as four vertices with the last
        // rim vertex repeated, collapsing the fourth corner onto the third.
        for (int i = 0; i < CYLINDER_SEGMENTS; i++) {
            float angle1 = (float) (i * Math.PI * 2.0 / CYLINDER_SEGMENTS);
            float angle2 = (float) ((i + 1) * Math.PI * 2.0 / CYLINDER_SEGMENTS);
            
            float x1 = (float) Math.cos(angle1) * radius;
            float z1 = (float) Math.sin(angle1) * radius;
            float x2 = (float) Math.cos(angle2) * radius;
            float z2 = (float) Math.sin(angle2) * radius;
            
            // Triangle: center, edge2, edge1
            consumer.addVertex(matrix, 0, height, 0).setColor(1f, 1f, 1f, 1f).setUv(centerU, centerV).setNormal(0, 1, 0).setLight(light);
            consumer.addVertex(matrix, x2, height, z2).setColor(1f, 1f, 1f, 1f).setUv(u0 + (u1 - u0) * (0.5f + 0.5f * (float) Math.cos(angle2)), 
                                                                                     v0 + (v1 - v0) * (0.5f + 0.5f * (float) Math.sin(angle2))).setNormal(0, 1, 0).setLight(light);
            consumer.addVertex(matrix, x1, height, z1).setColor(1f, 1f, 1f, 1f).setUv(u0 + (u1 - u0) * (0.5f + 0.5f * (float) Math.cos(angle1)), 
                                                                                     v0 + (v1 - v0) * (0.5f + 0.5f * (float) Math.sin(angle1))).setNormal(0, 1, 0).setLight(light);
            consumer.addVertex(matrix, x1, height, z1).setColor(1f, 1f, 1f, 1f).setUv(u0 + (u1 - u0) * (0.5f + 0.5f * (float) Math.cos(angle1)), 
                                                                                     v0 + (v1 - v0) * (0.5f + 0.5f * (float) Math.sin(angle1))).setNormal(0, 1, 0).setLight(light);
        }
        
        // Render bottom cap, each segment as a quad with a repeated last vertex
        for (int i = 0; i < CYLINDER_SEGMENTS; i++) {
            // The same segment angles as the side are used, so the bottom cap's rim meets the side
            // quads' lower edges, tinted 0.5 to half the top's brightness.
            float angle1 = (float) (i * Math.PI * 2.0 / CYLINDER_SEGMENTS);
            float angle2 = (float) ((i + 1) * Math.PI * 2.0 / CYLINDER_SEGMENTS);
            
            float x1 = (float) Math.cos(angle1) * radius;
            float z1 = (float) Math.sin(angle1) * radius;
            float x2 = (float) Math.cos(angle2) * radius;
            float z2 = (float) Math.sin(angle2) * radius;
            
            // The bottom cap lists edge1 before edge2, the reverse of the top cap, so its winding
            // faces downward. Keep that order if the segment math changes, or the bottom face will
            // face into the cylinder.
            consumer.addVertex(matrix, 0, 0, 0).setColor(0.5f, 0.5f, 0.5f, 1f).setUv(centerU, centerV).setNormal(0, -1, 0).setLight(light);
            consumer.addVertex(matrix, x1, 0, z1).setColor(0.5f, 0.5f, 0.5f, 1f).setUv(u0 + (u1 - u0) * (0.5f + 0.5f * (float) Math.cos(angle1)), 
                                                                                     v0 + (v1 - v0) * (0.5f + 0.5f * (float) Math.sin(angle1))).setNormal(0, -1, 0).setLight(light);
            consumer.addVertex(matrix, x2, 0, z2).setColor(0.5f, 0.5f, 0.5f, 1f).setUv(u0 + (u1 - u0) * (0.5f + 0.5f * (float) Math.cos(angle2)), 
                                                                                     v0 + (v1 - v0) * (0.5f + 0.5f * (float) Math.sin(angle2))).setNormal(0, -1, 0).setLight(light);
            consumer.addVertex(matrix, x2, 0, z2).setColor(0.5f, 0.5f, 0.5f, 1f).setUv(u0 + (u1 - u0) * (0.5f + 0.5f * (float) Math.cos(angle2)), 
                                                                                     v0 + (v1 - v0) * (0.5f + 0.5f * (float) Math.sin(angle2))).setNormal(0, -1, 0).setLight(light);
        }
    }
    
    /**
     * Draws an axis-aligned box from the pose origin to (sizeX, sizeY, sizeZ) as six quads with a
     * fixed tint per face: 0.5 bottom, 1.0 top, 0.8 front and back, 0.6 left and right.
     */
    private void renderTexturedBox(
            PoseStack poseStack, 
            VertexConsumer consumer, 
            float sizeX, 
            float sizeY, 
            float sizeZ,
            TextureAtlasSprite sprite,
            int light
    ) {
        // As in renderCylinder, the pose's current matrix is baked into every vertex, so callers
        // place the box's corner by translating first.
        Matrix4f matrix = poseStack.last().pose();
        
        float u0 = sprite.getU0();
        float u1 = sprite.getU1();
        float v0 = sprite.getV0();
        float v1 = sprite.getV1();
        
        // Texture is cut in proportion to size so one block of length shows one full sprite width;
        // for the 1 by 0.125 by 0.75 base, the top shows all of U and three quarters of V, and
        // each side face shows one eighth of V.
        float uScaleX = (u1 - u0) * sizeX;
        float vScaleZ = (v1 - v0) * sizeZ;
        float uScaleZ = (u1 - u0) * sizeZ;
        float vScaleY = (v1 - v0) * sizeY;
        
        float u0X = u0;
        // The min caps each span at one full sprite, so a length above 1, such as the 1.5-wide
        // load platform, stretches the whole sprite instead of tiling it; top and bottom take U
        // from X and V from Z, front and back X and Y, left and right Z and Y.
        float u1X = u0 + Math.min(uScaleX, u1 - u0);
        float u0Z = u0;
        float u1Z = u0 + Math.min(uScaleZ, u1 - u0);
        float v0Y = v0;
        float v1Y = v0 + Math.min(vScaleY, v1 - v0);
        float v0Z = v0;
        float v1Z = v0 + Math.min(vScaleZ, v1 - v0);
        
        // Bottom
        consumer.addVertex(matrix, 0, 0, 0).setColor(0.5f, 0.5f, 0.5f, 1f).setUv(u0X, v0Z).setNormal(0, -1, 0).setLight(light);
        consumer.addVertex(matrix, sizeX, 0, 0).setColor(0.5f, 0.5f, 0.5f, 1f).setUv(u1X, v0Z).setNormal(0, -1, 0).setLight(light);
        consumer.addVertex(matrix, sizeX, 0, sizeZ).setColor(0.5f, 0.5f, 0.5f, 1f).setUv(u1X, v1Z).setNormal(0, -1, 0).setLight(light);
        consumer.addVertex(matrix, 0, 0, sizeZ).setColor(0.5f, 0.5f, 0.5f, 1f).setUv(u0X, v1Z).setNormal(0, -1, 0).setLight(light);
        
        // Top
        consumer.addVertex(matrix, 0, sizeY, 0).setColor(1f, 1f, 1f, 1f).setUv(u0X, v0Z).setNormal(0, 1, 0).setLight(light);
        consumer.addVertex(matrix, 0, sizeY, sizeZ).setColor(1f, 1f, 1f, 1f).setUv(u0X, v1Z).setNormal(0, 1, 0).setLight(light);
        consumer.addVertex(matrix, sizeX, sizeY, sizeZ).setColor(1f, 1f, 1f, 1f).setUv(u1X, v1Z).setNormal(0, 1, 0).setLight(light);
        consumer.addVertex(matrix, sizeX, sizeY, 0).setColor(1f, 1f, 1f, 1f).setUv(u1X, v0Z).setNormal(0, 1, 0).setLight(light);
        
        // Front
        consumer.addVertex(matrix, 0, 0, 0).setColor(0.8f, 0.8f, 0.8f, 1f).setUv(u0X, v0Y).setNormal(0, 0, -1).setLight(light);
        consumer.addVertex(matrix, 0, sizeY, 0).setColor(0.8f, 0.8f, 0.8f, 1f).setUv(u0X, v1Y).setNormal(0, 0, -1).setLight(light);
        consumer.addVertex(matrix, sizeX, sizeY, 0).setColor(0.8f, 0.8f, 0.8f, 1f).setUv(u1X, v1Y).setNormal(0, 0, -1).setLight(light);
        consumer.addVertex(matrix, sizeX, 0, 0).setColor(0.8f, 0.8f, 0.8f, 1f).setUv(u1X, v0Y).setNormal(0, 0, -1).setLight(light);
        
        // Back
        consumer.addVertex(matrix, 0, 0, sizeZ).setColor(0.8f, 0.8f, 0.8f, 1f).setUv(u0X, v0Y).setNormal(0, 0, 1).setLight(light);
        consumer.addVertex(matrix, sizeX, 0, sizeZ).setColor(0.8f, 0.8f, 0.8f, 1f).setUv(u1X, v0Y).setNormal(0, 0, 1).setLight(light);
        consumer.addVertex(matrix, sizeX, sizeY, sizeZ).setColor(0.8f, 0.8f, 0.8f, 1f).setUv(u1X, v1Y).setNormal(0, 0, 1).setLight(light);
        consumer.addVertex(matrix, 0, sizeY, sizeZ).setColor(0.8f, 0.8f, 0.8f, 1f).setUv(u0X, v1Y).setNormal(0, 0, 1).setLight(light);
        
        // Left
        consumer.addVertex(matrix, 0, 0, 0).setColor(0.6f, 0.6f, 0.6f, 1f).setUv(u0Z, v0Y).setNormal(-1, 0, 0).setLight(light);
        consumer.addVertex(matrix, 0, 0, sizeZ).setColor(0.6f, 0.6f, 0.6f, 1f).setUv(u1Z, v0Y).setNormal(-1, 0, 0).setLight(light);
        consumer.addVertex(matrix, 0, sizeY, sizeZ).setColor(0.6f, 0.6f, 0.6f, 1f).setUv(u1Z, v1Y).setNormal(-1, 0, 0).setLight(light);
        consumer.addVertex(matrix, 0, sizeY, 0).setColor(0.6f, 0.6f, 0.6f, 1f).setUv(u0Z, v1Y).setNormal(-1, 0, 0).setLight(light);
        
        // Right
        consumer.addVertex(matrix, sizeX, 0, 0).setColor(0.6f, 0.6f, 0.6f, 1f).setUv(u0Z, v0Y).setNormal(1, 0, 0).setLight(light);
        consumer.addVertex(matrix, sizeX, sizeY, 0).setColor(0.6f, 0.6f, 0.6f, 1f).setUv(u0Z, v1Y).setNormal(1, 0, 0).setLight(light);
        consumer.addVertex(matrix, sizeX, sizeY, sizeZ).setColor(0.6f, 0.6f, 0.6f, 1f).setUv(u1Z, v1Y).setNormal(1, 0, 0).setLight(light);
        consumer.addVertex(matrix, sizeX, 0, sizeZ).setColor(0.6f, 0.6f, 0.6f, 1f).setUv(u1Z, v0Y).setNormal(1, 0, 0).setLight(light);
    }
    
    @Override
    public int getViewDistance() {
        // The jib reaches more than five blocks past its own block, so the crane stays drawn up to
        // 128 blocks away rather than the interface default of 64.
        return 128;
    }
}
