/*
 * Draws the robotic unload station in code each frame from coloured boxes textured with vanilla
 * block sprites, and animates it from joint angles read off the block entity. render drives
 * everything: it turns the whole model to the block's FACING, draws the static platform, cabinet
 * and pillar, then walks a nested PoseStack chain of base, shoulder, elbow and wrist so each
 * joint's rotation carries every part beyond it. It then draws the held item, and while the phase
 * is not IDLE a translucent marker at the synced target. Every solid part ends in
 * renderTexturedBox, which writes raw quads to a VertexConsumer, and the octagon prism is itself
 * several boxes. Every helper that moves the pose pushes and pops around its own offsets, so the
 * caller's pose is unchanged on return.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.level.block.RoboticUnloadStationBlock;
import com.fenravan.iv.world.level.block.entity.RoboticUnloadStationBlockEntity;
import com.fenravan.iv.world.level.block.entity.RoboticUnloadStationBlockEntity.AnimationPhase;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Renderer for Robotic Unload Station with realistic industrial robot arm
 */
public class RoboticUnloadStationRenderer implements BlockEntityRenderer<RoboticUnloadStationBlockEntity> {

    // Texture resource locations
    private static final ResourceLocation IRON_BLOCK = ResourceLocation.withDefaultNamespace("block/iron_block");
    /**
     * Sprite ids in the block atlas's "block/<name>" form, without a textures/ prefix or .png
     * suffix; together with IRON_BLOCK above they are all the textures the solid parts use, each
     * resolved through getSprite.
     */
    private static final ResourceLocation RAW_IRON_BLOCK = ResourceLocation.withDefaultNamespace("block/raw_iron_block");
    private static final ResourceLocation SMOOTH_STONE = ResourceLocation.withDefaultNamespace("block/smooth_stone");
    private static final ResourceLocation ORANGE_CONCRETE = ResourceLocation.withDefaultNamespace("block/orange_concrete");
    private static final ResourceLocation YELLOW_CONCRETE = ResourceLocation.withDefaultNamespace("block/yellow_concrete");
    private static final ResourceLocation RED_CONCRETE = ResourceLocation.withDefaultNamespace("block/red_concrete");
    private static final ResourceLocation LIME_CONCRETE = ResourceLocation.withDefaultNamespace("block/lime_concrete");
    private static final ResourceLocation GRAY_CONCRETE = ResourceLocation.withDefaultNamespace("block/gray_concrete");
    private static final ResourceLocation BLACK_CONCRETE = ResourceLocation.withDefaultNamespace("block/black_concrete");
    private static final ResourceLocation LIGHT_GRAY_CONCRETE = ResourceLocation.withDefaultNamespace("block/light_gray_concrete");

    public RoboticUnloadStationRenderer(BlockEntityRendererProvider.Context context) {
    }
    
    private TextureAtlasSprite getSprite(ResourceLocation location) {
        // Lookup is delegated to SpriteCache; each render helper calls this once per texture it
        // uses, on every frame.
        return SpriteCache.get(location);
    }

    @Override
    public void render(RoboticUnloadStationBlockEntity blockEntity, float partialTick, PoseStack poseStack,
                      MultiBufferSource bufferSource, int combinedLight, int combinedOverlay) {
        // Nothing has been pushed before this return, so bailing out here leaves the pose stack
        // balanced.
        if (blockEntity == null || blockEntity.isRemoved()) return;

        // One solid-layer consumer is shared by every textured part; the target marker fetches a
        // separate translucent buffer later because its colour carries alpha.
        VertexConsumer consumer = bufferSource.getBuffer(RenderType.solid());

        // Get block facing direction
        Direction facing = blockEntity.getBlockState().getValue(RoboticUnloadStationBlock.FACING);
        float facingRotation = getFacingRotation(facing);

        // Get animation values from block entity
        float baseRotation = blockEntity.getBaseRotation();
        // All joint values are read once, so every part in this frame uses the same snapshot; they
        // feed rotationDegrees directly, so they are degrees, and partialTick is not applied to
        // them.
        float shoulderAngle = blockEntity.getShoulderAngle();
        float elbowAngle = blockEntity.getElbowAngle();
        float wristAngle = blockEntity.getWristAngle();
        float gripperOpen = blockEntity.getGripperOpen();
        // heldItem must not be null, since isEmpty is called on it below without a check.
        ItemStack heldItem = blockEntity.getHeldItem();

        // Outermost push, matched by the last pop after the arm chain; everything drawn until then
        // is in the facing-rotated frame.
        poseStack.pushPose();

        // Apply facing rotation to entire robot
        poseStack.translate(0.5, 0, 0.5);
        // Translating to the block centre, rotating and translating back turns the model about the
        // vertical line through (0.5, 0.5) instead of swinging it around the block corner at (0,
        // 0).
        poseStack.mulPose(Axis.YP.rotationDegrees(facingRotation));
        poseStack.translate(-0.5, 0, -0.5);

        // Render base platform and support structure
        renderBasePlatform(poseStack, consumer, combinedLight);
        renderControlCabinet(poseStack, consumer, combinedLight);
        renderMainPillar(poseStack, consumer, combinedLight);
        // The turret applies baseRotation inside its own push, and the arm chain below applies the
        // same value again; both read the same variable, which keeps the turret and the arm
        // aligned.
        renderRotatingBase(poseStack, consumer, combinedLight, baseRotation);

        // Render robot arm with animations
        poseStack.pushPose();
        // 3.5 is the top of the rotating base (placed at y 3.0 with height 0.5), so the shoulder
        // pivot sits on it; change the two together.
        poseStack.translate(0.5, 3.5, 0.5); // Position at top of pillar
        poseStack.mulPose(Axis.YP.rotationDegrees(baseRotation)); // Base rotation

        // The shoulder housing is drawn before the shoulder pitch is applied, so it turns with the
        // base but does not tilt with the arm.
        renderShoulderJoint(poseStack, consumer, combinedLight);

        poseStack.pushPose();
        // Rotations about X nest, so elbowAngle and wristAngle are relative to the part before
        // them: shoulder 30, elbow 45 and wrist -20 leave the gripper pitched 55 degrees from
        // straight up, while all zeros point the whole arm straight up along +Y.
        poseStack.mulPose(Axis.XP.rotationDegrees(shoulderAngle)); // Shoulder pivot
        renderUpperArm(poseStack, consumer, combinedLight);

        // 2.0 equals the upper arm's box height in renderUpperArm, so the elbow pivot lands on the
        // arm's far end; the elbow housing is drawn here, before elbowAngle, so it tilts with the
        // upper arm only.
        poseStack.translate(0, 2.0, 0); // Move to elbow position
        renderElbowJoint(poseStack, consumer, combinedLight);

        poseStack.pushPose();
        poseStack.mulPose(Axis.XP.rotationDegrees(elbowAngle)); // Elbow pivot
        renderLowerArm(poseStack, consumer, combinedLight);

        // 1.75 matches the lower arm's box height in renderLowerArm; if either value changes
        // alone, the wrist no longer meets the end of the arm.
        poseStack.translate(0, 1.75, 0); // Move to wrist position
        renderWristJoint(poseStack, consumer, combinedLight);

        poseStack.pushPose();
        poseStack.mulPose(Axis.XP.rotationDegrees(wristAngle)); // Wrist pivot
        // Gripper parts are laid out along +Y from the wrist pivot, so they follow all four
        // rotations above.
        renderGripper(poseStack, consumer, combinedLight, gripperOpen);

        // Render held item overlay
        if (!heldItem.isEmpty()) {
            // Drawn while the wrist frame is still pushed, so the item rides with the gripper
            // through every joint rotation.
            renderHeldItem(poseStack, bufferSource, combinedLight, combinedOverlay, heldItem);
        }

        // Pops unwind in reverse push order; their count must equal the five pushes above, or the
        // unbalanced stack reaches whatever renders after this block entity.
        poseStack.popPose(); // End wrist
        poseStack.popPose(); // End elbow
        poseStack.popPose(); // End shoulder
        poseStack.popPose(); // End base rotation

        poseStack.popPose(); // End facing rotation

        // Render target position indicator
        AnimationPhase phase = blockEntity.getPhase();
        if (phase != AnimationPhase.IDLE) {
            Vec3 targetPos = blockEntity.getSyncedTargetPosition();
            // The null check lets a non-idle phase without a synced target draw no marker.
            if (targetPos != null) {
                renderTargetIndicator(poseStack, bufferSource, combinedLight, blockEntity.getBlockPos(), targetPos, phase);
            }
        }
    }

    /**
     * Draws a 0.2-block translucent cube centred on targetPos. dx and dz subtract the block origin
     * and the 0.5 centre, and the translate adds the 0.5 back, so the net x offset is target.x -
     * blockX - 0.1: for a station at (10, 64, 20) and a target at (12.5, 65, 18.5), dx is 2.0 and
     * the cube spans local x 2.4 to 2.6, world 12.4 to 12.6, centred on 12.5; y likewise spans
     * 64.9 to 65.1.
     */
    private void renderTargetIndicator(PoseStack poseStack, MultiBufferSource bufferSource, int light, BlockPos robotPos, Vec3 targetPos, AnimationPhase phase) {
        VertexConsumer consumer = bufferSource.getBuffer(RenderType.translucent());
        
        // Calculate relative position (robot is rendered at local 0,0,0)
        double dx = targetPos.x - robotPos.getX() - 0.5;
        double dy = targetPos.y - robotPos.getY();
        double dz = targetPos.z - robotPos.getZ() - 0.5;
        
        poseStack.pushPose();
        poseStack.translate(0.5 + dx - 0.1, dy - 0.1, 0.5 + dz - 0.1); // Center on target
        
        float r, g, b;
        // Phases not listed fall to gray; IDLE never reaches this switch because render filters it
        // out first.
        switch (phase) {
            case MOVING_TO_SOURCE, GRABBING -> { r = 0.2f; g = 1.0f; b = 0.2f; } // Green
            case LIFTING, MOVING_TO_PALLET -> { r = 1.0f; g = 0.8f; b = 0.0f; }  // Yellow
            case DROPPING -> { r = 0.2f; g = 0.5f; b = 1.0f; }                   // Blue
            default -> { r = 0.5f; g = 0.5f; b = 0.5f; }                         // Gray
        }
        
        // Alpha below 1 is what makes the marker see-through, which relies on the translucent
        // render type fetched above.
        float alpha = 0.4f;
        // The 0.2 size here is the same 0.2 that the translate removes as 0.1 per axis; change
        // them together to keep the cube centred on the target.
        renderTransparentCube(poseStack, consumer, 0.2f, r, g, b, alpha, light);
        
        poseStack.popPose();
    }

    /**
     * Emits six flat-coloured quads covering 0 to size on each axis from the current pose origin;
     * every vertex gets the same colour and alpha, each face spans the whole 0 to 1 UV square, and
     * each face's normal points out of the cube.
     */
    private void renderTransparentCube(PoseStack poseStack, VertexConsumer consumer, float size, float r, float g, float b, float a, int light) {
        // Vertex positions go through the top pose matrix, so the cube appears wherever the caller
        // has translated to.
        Matrix4f matrix = poseStack.last().pose();
        float min = 0.0f;
        float max = size;
        
        // Bottom (y = min)
        consumer.addVertex(matrix, min, min, min).setColor(r, g, b, a).setUv(0, 0).setNormal(0, -1, 0).setLight(light);
        consumer.addVertex(matrix, max, min, min).setColor(r, g, b, a).setUv(1, 0).setNormal(0, -1, 0).setLight(light);
        consumer.addVertex(matrix, max, min, max).setColor(r, g, b, a).setUv(1, 1).setNormal(0, -1, 0).setLight(light);
        consumer.addVertex(matrix, min, min, max).setColor(r, g, b, a).setUv(0, 1).setNormal(0, -1, 0).setLight(light);
        
        // Top (y = max)
        consumer.addVertex(matrix, min, max, min).setColor(r, g, b, a).setUv(0, 0).setNormal(0, 1, 0).setLight(light);
        consumer.addVertex(matrix, min, max, max).setColor(r, g, b, a).setUv(0, 1).setNormal(0, 1, 0).setLight(light);
        consumer.addVertex(matrix, max, max, max).setColor(r, g, b, a).setUv(1, 1).setNormal(0, 1, 0).setLight(light);
        consumer.addVertex(matrix, max, max, min).setColor(r, g, b, a).setUv(1, 0).setNormal(0, 1, 0).setLight(light);
        
        // North (z = min)
        consumer.addVertex(matrix, min, min, min).setColor(r, g, b, a).setUv(0, 0).setNormal(0, 0, -1).setLight(light);
        consumer.addVertex(matrix, min, max, min).setColor(r, g, b, a).setUv(0, 1).setNormal(0, 0, -1).setLight(light);
        consumer.addVertex(matrix, max, max, min).setColor(r, g, b, a).setUv(1, 1).setNormal(0, 0, -1).setLight(light);
        consumer.addVertex(matrix, max, min, min).setColor(r, g, b, a).setUv(1, 0).setNormal(0, 0, -1).setLight(light);
        
        // South (z = max)
        consumer.addVertex(matrix, min, min, max).setColor(r, g, b, a).setUv(0, 0).setNormal(0, 0, 1).setLight(light);
        consumer.addVertex(matrix, max, min, max).setColor(r, g, b, a).setUv(1, 0).setNormal(0, 0, 1).setLight(light);
        consumer.addVertex(matrix, max, max, max).setColor(r, g, b, a).setUv(1, 1).setNormal(0, 0, 1).setLight(light);
        consumer.addVertex(matrix, min, max, max).setColor(r, g, b, a).setUv(0, 1).setNormal(0, 0, 1).setLight(light);
        
        // West (x = min)
        consumer.addVertex(matrix, min, min, min).setColor(r, g, b, a).setUv(0, 0).setNormal(-1, 0, 0).setLight(light);
        consumer.addVertex(matrix, min, min, max).setColor(r, g, b, a).setUv(1, 0).setNormal(-1, 0, 0).setLight(light);
        consumer.addVertex(matrix, min, max, max).setColor(r, g, b, a).setUv(1, 1).setNormal(-1, 0, 0).setLight(light);
        consumer.addVertex(matrix, min, max, min).setColor(r, g, b, a).setUv(0, 1).setNormal(-1, 0, 0).setLight(light);
        
        // East (x = max)
        consumer.addVertex(matrix, max, min, min).setColor(r, g, b, a).setUv(0, 0).setNormal(1, 0, 0).setLight(light);
        consumer.addVertex(matrix, max, max, min).setColor(r, g, b, a).setUv(0, 1).setNormal(1, 0, 0).setLight(light);
        consumer.addVertex(matrix, max, max, max).setColor(r, g, b, a).setUv(1, 1).setNormal(1, 0, 0).setLight(light);
        consumer.addVertex(matrix, max, min, max).setColor(r, g, b, a).setUv(1, 0).setNormal(1, 0, 0).setLight(light);
    }

    /**
     * Called inside the wrist frame: 0.9 up the gripper axis places the item between the finger
     * bases, which span y 0.75 to 1.25, and halving the scale shrinks it to gripper size.
     */
    private void renderHeldItem(PoseStack poseStack, MultiBufferSource bufferSource, int light, int overlay, ItemStack stack) {
        poseStack.pushPose();
        // Position item at gripper location
        poseStack.translate(0, 0.9, 0);
        poseStack.scale(0.5f, 0.5f, 0.5f);
        
        // FIXED is the display context item frames use; the null level and seed 0 render the stack
        // without a world or seeded randomness, and the block's light and overlay values make the
        // item lit like the station.
        Minecraft.getInstance().getItemRenderer().renderStatic(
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

    /**
     * Maps horizontal FACING values to yaw degrees, NORTH 0, WEST 90, SOUTH 180 and EAST 270, so
     * the unrotated model is the NORTH orientation; any other value, such as UP or DOWN, falls to
     * 0 like NORTH.
     */
    private float getFacingRotation(Direction facing) {
        return switch (facing) {
            case NORTH -> 0;
            case SOUTH -> 180;
            case WEST -> 90;
            case EAST -> 270;
            default -> 0;
        };
    }

    /**
     * Draws everything at floor level in the facing frame, where the station's own block covers x
     * and z 0 to 1.
     */
    private void renderBasePlatform(PoseStack poseStack, VertexConsumer consumer, int light) {
        TextureAtlasSprite stoneSprite = getSprite(SMOOTH_STONE);
        TextureAtlasSprite yellowSprite = getSprite(YELLOW_CONCRETE);

        // Large stable base platform
        poseStack.pushPose();
        // The 2 by 2 slab starts half a block before the block origin, so it spans -0.5 to 1.5,
        // overhangs every side of the block by half a block and stays centred on (0.5, 0.5).
        poseStack.translate(-0.5, 0, -0.5);
        renderTexturedBox(poseStack, consumer, 2.0f, 0.25f, 2.0f, stoneSprite, light);
        poseStack.popPose();

        // Safety barriers on edges
        for (int i = 0; i < 4; i++) {
            poseStack.pushPose();
            // Each post is rotated about the block centre and then moved to (-0.375, -0.375), so
            // the four iterations place 0.125-wide posts at the four corners of a square spanning
            // -0.375 to 1.375, standing on the slab top at y 0.25.
            float angle = i * 90;
            poseStack.translate(0.5, 0, 0.5);
            poseStack.mulPose(Axis.YP.rotationDegrees(angle));
            poseStack.translate(-0.5, 0, -0.5);
            poseStack.translate(-0.375, 0.25, -0.375);
            renderTexturedBox(poseStack, consumer, 0.125f, 0.0625f, 0.125f, yellowSprite, light);
            poseStack.popPose();
        }

        // Warning stripes
        poseStack.pushPose();
        // The two stripes mirror each other about z = 0.5: one starts at z -0.375, the other ends
        // at 1.3125 + 0.0625 = 1.375, and both run x -0.375 to 1.375, matching the square of
        // posts.
        poseStack.translate(-0.375, 0.25, -0.375);
        renderTexturedBox(poseStack, consumer, 1.75f, 0.0625f, 0.0625f, yellowSprite, light);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(-0.375, 0.25, 1.3125);
        renderTexturedBox(poseStack, consumer, 1.75f, 0.0625f, 0.0625f, yellowSprite, light);
        poseStack.popPose();
    }

    /**
     * The cabinet sits on the slab top beyond the block's +x face, spanning x 1.0 to 1.375, y 0.25
     * to 1.0 and z 0.25 to 0.75; being in the facing frame, it turns with the station.
     */
    private void renderControlCabinet(PoseStack poseStack, VertexConsumer consumer, int light) {
        TextureAtlasSprite ironSprite = getSprite(IRON_BLOCK);
        TextureAtlasSprite redSprite = getSprite(RED_CONCRETE);
        TextureAtlasSprite greenSprite = getSprite(LIME_CONCRETE);
        TextureAtlasSprite graySprite = getSprite(GRAY_CONCRETE);

        // Main control cabinet
        poseStack.pushPose();
        poseStack.translate(1.0, 0.25, 0.25);
        renderTexturedBox(poseStack, consumer, 0.375f, 0.75f, 0.5f, ironSprite, light);
        poseStack.popPose();

        // Control panel details
        poseStack.pushPose();
        // Detail boxes are placed by absolute coordinates in the facing frame, not relative to the
        // cabinet, so moving the cabinet means moving each of them by the same amount.
        poseStack.translate(1.0, 0.5, 0.3125);
        renderTexturedBox(poseStack, consumer, 0.0625f, 0.125f, 0.125f, redSprite, light); // Red light
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(1.0, 0.5, 0.5);
        renderTexturedBox(poseStack, consumer, 0.0625f, 0.0625f, 0.0625f, greenSprite, light); // Green light
        poseStack.popPose();

        // Emergency stop button
        poseStack.pushPose();
        poseStack.translate(1.0, 0.375, 0.3125);
        renderTexturedBox(poseStack, consumer, 0.0625f, 0.0625f, 0.375f, graySprite, light);
        poseStack.popPose();
    }

    /**
     * The pillar spans x and z 0.125 to 0.875 and y 0.25 to 3.25, standing on the slab.
     */
    private void renderMainPillar(PoseStack poseStack, VertexConsumer consumer, int light) {
        TextureAtlasSprite ironSprite = getSprite(IRON_BLOCK);
        TextureAtlasSprite rawIronSprite = getSprite(RAW_IRON_BLOCK);
        TextureAtlasSprite lightGraySprite = getSprite(LIGHT_GRAY_CONCRETE);

        // Main vertical support pillar
        poseStack.pushPose();
        poseStack.translate(0.125, 0.25, 0.125);
        renderTexturedBox(poseStack, consumer, 0.75f, 3.0f, 0.75f, ironSprite, light);
        poseStack.popPose();

        // Vertical reinforcement ribs around the pillar
        for (int i = 0; i < 8; i++) {
            // Each rib is rotated about the pillar axis at (0.5, 0.5), centred on its ray by
            // -0.0625 (half its 0.125 width) and moved out 0.375, the pillar's half-width, so ribs
            // at 0, 90, 180 and 270 degrees lie flat on the faces and all eight reach radius
            // 0.4375.
            float angle = i * 45;
            poseStack.pushPose();
            poseStack.translate(0.5, 0.25, 0.5);
            poseStack.mulPose(Axis.YP.rotationDegrees(angle));
            poseStack.translate(-0.0625, 0, 0.375);
            renderTexturedBox(poseStack, consumer, 0.125f, 3.0f, 0.0625f, rawIronSprite, light);
            poseStack.popPose();
        }

        // Maintenance access platforms
        poseStack.pushPose();
        // The three collars at y 0.25, 1.5 and 2.75 are 0.875 wide from 0.0625, so each sticks out
        // 0.0625 past every pillar face, flush with the ribs' outer edge at radius 0.4375.
        poseStack.translate(0.0625, 0.25, 0.0625);
        renderTexturedBox(poseStack, consumer, 0.875f, 0.25f, 0.875f, lightGraySprite, light);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(0.0625, 1.5, 0.0625);
        renderTexturedBox(poseStack, consumer, 0.875f, 0.125f, 0.875f, lightGraySprite, light);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(0.0625, 2.75, 0.0625);
        renderTexturedBox(poseStack, consumer, 0.875f, 0.25f, 0.875f, lightGraySprite, light);
        poseStack.popPose();
    }

    /**
     * The turret spans y 3.0 to 3.5 and turns by the same rotation render applies to the arm
     * chain; the octagon is shifted by half its 0.75 size so it is centred on the pillar axis.
     */
    private void renderRotatingBase(PoseStack poseStack, VertexConsumer consumer, int light, float rotation) {
        TextureAtlasSprite rawIronSprite = getSprite(RAW_IRON_BLOCK);
        TextureAtlasSprite orangeSprite = getSprite(ORANGE_CONCRETE);

        poseStack.pushPose();
        poseStack.translate(0.5, 3.0, 0.5);
        poseStack.mulPose(Axis.YP.rotationDegrees(rotation));

        // Main rotating base platform (octagonal)
        poseStack.pushPose();
        poseStack.translate(-0.375, 0, -0.375);
        renderTexturedOctagonPrism(poseStack, consumer, 0.75f, 0.5f, rawIronSprite, light);
        poseStack.popPose();

        // Rotation indicator lights
        for (int i = 0; i < 8; i++) {
            poseStack.pushPose();
            // Each light is rotated i * 45 about the turret axis, centred on its ray by -0.03125
            // and moved out so its outer face reaches radius 0.3125 + 0.0625 = 0.375, the
            // octagon's half-width.
            poseStack.mulPose(Axis.YP.rotationDegrees(i * 45));
            poseStack.translate(-0.03125, 0.125, 0.3125);
            renderTexturedBox(poseStack, consumer, 0.0625f, 0.25f, 0.0625f, orangeSprite, light);
            poseStack.popPose();
        }

        poseStack.popPose();
    }

    /**
     * Runs in a frame already at the pivot and turned by baseRotation; the housing is offset by
     * half its 0.625 size on every axis, so it is centred on the pivot point.
     */
    private void renderShoulderJoint(PoseStack poseStack, VertexConsumer consumer, int light) {
        TextureAtlasSprite rawIronSprite = getSprite(RAW_IRON_BLOCK);
        TextureAtlasSprite graySprite = getSprite(GRAY_CONCRETE);

        // Shoulder housing
        poseStack.pushPose();
        poseStack.translate(-0.3125, -0.3125, -0.3125);
        renderTexturedOctagonPrism(poseStack, consumer, 0.625f, 0.625f, rawIronSprite, light);
        poseStack.popPose();

        // Shoulder mounting bolts
        poseStack.pushPose();
        // The two plates sit just outside the housing along z, at -0.375 to -0.3125 and 0.3125 to
        // 0.375, each centred on x and y.
        poseStack.translate(-0.125, -0.125, -0.375);
        renderTexturedBox(poseStack, consumer, 0.25f, 0.25f, 0.0625f, graySprite, light);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(-0.125, -0.125, 0.3125);
        renderTexturedBox(poseStack, consumer, 0.25f, 0.25f, 0.0625f, graySprite, light);
        poseStack.popPose();
    }

    /**
     * Runs in the frame already pitched by shoulderAngle with the pivot at the origin; every box
     * starts at or above y = 0, so the arm grows along +Y from the shoulder, and its main box is
     * 2.0 long to match the translate to the elbow in render.
     */
    private void renderUpperArm(PoseStack poseStack, VertexConsumer consumer, int light) {
        TextureAtlasSprite orangeSprite = getSprite(ORANGE_CONCRETE);
        TextureAtlasSprite ironSprite = getSprite(IRON_BLOCK);
        TextureAtlasSprite blackSprite = getSprite(BLACK_CONCRETE);
        TextureAtlasSprite graySprite = getSprite(GRAY_CONCRETE);

        // Main upper arm structure
        poseStack.pushPose();
        poseStack.translate(-0.25, 0, -0.1875);
        renderTexturedBox(poseStack, consumer, 0.5f, 2.0f, 0.375f, orangeSprite, light);
        poseStack.popPose();

        // Hydraulic/pneumatic pistons
        poseStack.pushPose();
        // The piston plates lie directly against the main box's z faces at ±0.1875, one spanning z
        // -0.25 to -0.1875 and the other 0.1875 to 0.25.
        poseStack.translate(-0.1875, 0.125, -0.25);
        renderTexturedBox(poseStack, consumer, 0.375f, 1.75f, 0.0625f, ironSprite, light);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(-0.1875, 0.125, 0.1875);
        renderTexturedBox(poseStack, consumer, 0.375f, 1.75f, 0.0625f, ironSprite, light);
        poseStack.popPose();

        // Cable management
        poseStack.pushPose();
        // The cable strip lies against the main box's +x face at 0.25 and the two cage sections
        // against its -x face at -0.25, so detail sits on all four sides of the arm.
        poseStack.translate(0.25, 0.25, -0.125);
        renderTexturedBox(poseStack, consumer, 0.0625f, 1.5f, 0.25f, blackSprite, light);
        poseStack.popPose();

        // Safety cage sections
        poseStack.pushPose();
        poseStack.translate(-0.3125, 0.375, -0.125);
        renderTexturedBox(poseStack, consumer, 0.0625f, 0.25f, 0.25f, graySprite, light);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(-0.3125, 1.25, -0.125);
        renderTexturedBox(poseStack, consumer, 0.0625f, 0.375f, 0.25f, graySprite, light);
        poseStack.popPose();
    }

    /**
     * Centred on the elbow pivot like the shoulder housing, at 0.5 instead of 0.625; render draws
     * it before elbowAngle, so it tilts with the upper arm only.
     */
    private void renderElbowJoint(PoseStack poseStack, VertexConsumer consumer, int light) {
        TextureAtlasSprite rawIronSprite = getSprite(RAW_IRON_BLOCK);
        TextureAtlasSprite orangeSprite = getSprite(ORANGE_CONCRETE);

        // Elbow housing (smaller than shoulder)
        poseStack.pushPose();
        poseStack.translate(-0.25, -0.25, -0.25);
        renderTexturedOctagonPrism(poseStack, consumer, 0.5f, 0.5f, rawIronSprite, light);
        poseStack.popPose();

        // Elbow rotation indicators
        poseStack.pushPose();
        // The indicators sit against the housing's z faces at ±0.25, one from -0.3125 to -0.25 and
        // one from 0.25 to 0.3125.
        poseStack.translate(-0.0625, -0.0625, -0.3125);
        renderTexturedBox(poseStack, consumer, 0.125f, 0.125f, 0.0625f, orangeSprite, light);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(-0.0625, -0.0625, 0.25);
        renderTexturedBox(poseStack, consumer, 0.125f, 0.125f, 0.0625f, orangeSprite, light);
        poseStack.popPose();
    }

    /**
     * Runs in the elbow frame with the pivot at the origin; the main box is 1.75 long to match the
     * translate to the wrist in render, and narrower than the upper arm, 0.375 by 0.25 against 0.5
     * by 0.375.
     */
    private void renderLowerArm(PoseStack poseStack, VertexConsumer consumer, int light) {
        TextureAtlasSprite orangeSprite = getSprite(ORANGE_CONCRETE);
        TextureAtlasSprite ironSprite = getSprite(IRON_BLOCK);
        TextureAtlasSprite blackSprite = getSprite(BLACK_CONCRETE);

        // Main lower arm structure
        poseStack.pushPose();
        poseStack.translate(-0.1875, 0, -0.125);
        renderTexturedBox(poseStack, consumer, 0.375f, 1.75f, 0.25f, orangeSprite, light);
        poseStack.popPose();

        // Articulated joints
        poseStack.pushPose();
        // The plates lie against the main box's z faces at ±0.125, and the sensor strip below lies
        // against its +x face at 0.1875.
        poseStack.translate(-0.125, 0.125, -0.1875);
        renderTexturedBox(poseStack, consumer, 0.25f, 1.5f, 0.0625f, ironSprite, light);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(-0.125, 0.125, 0.125);
        renderTexturedBox(poseStack, consumer, 0.25f, 1.5f, 0.0625f, ironSprite, light);
        poseStack.popPose();

        // Sensor array
        poseStack.pushPose();
        poseStack.translate(0.1875, 0.25, -0.0625);
        renderTexturedBox(poseStack, consumer, 0.0625f, 1.25f, 0.125f, blackSprite, light);
        poseStack.popPose();
    }

    /**
     * Centred on the wrist pivot by half its 0.375 size; render draws it before wristAngle, so it
     * tilts with the lower arm only.
     */
    private void renderWristJoint(PoseStack poseStack, VertexConsumer consumer, int light) {
        TextureAtlasSprite rawIronSprite = getSprite(RAW_IRON_BLOCK);

        // Wrist housing (smallest joint)
        poseStack.pushPose();
        poseStack.translate(-0.1875, -0.1875, -0.1875);
        renderTexturedOctagonPrism(poseStack, consumer, 0.375f, 0.375f, rawIronSprite, light);
        poseStack.popPose();
    }

    /**
     * Builds the gripper along +Y from the wrist pivot: mount from y 0 to 0.5, collar from 0.5 to
     * 0.75, then four fingers from 0.75 whose spacing follows openAmount.
     */
    private void renderGripper(PoseStack poseStack, VertexConsumer consumer, int light, float openAmount) {
        TextureAtlasSprite ironSprite = getSprite(IRON_BLOCK);
        TextureAtlasSprite graySprite = getSprite(GRAY_CONCRETE);
        TextureAtlasSprite redSprite = getSprite(RED_CONCRETE);

        // Gripper mount
        poseStack.pushPose();
        poseStack.translate(-0.125, 0, -0.125);
        renderTexturedBox(poseStack, consumer, 0.25f, 0.5f, 0.25f, ironSprite, light);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(-0.0625, 0.5, -0.0625);
        renderTexturedBox(poseStack, consumer, 0.125f, 0.25f, 0.125f, graySprite, light);
        poseStack.popPose();

        // Animated gripper fingers (4 fingers)
        float fingerSpread = 0.1f + (openAmount * 0.15f);
        
        // Front fingers
        poseStack.pushPose();
        // fingerSpread is 0.1 + openAmount * 0.15, so 0 gives 0.1, 0.5 gives 0.175 and 1 gives
        // 0.25. Each pair's inner faces sit at -spread and +spread, along x for this pair and
        // along z for the side pair, so the gap across a pair is 2 * spread: 0.2 closed, 0.5 at an
        // openAmount of 1.
        poseStack.translate(-fingerSpread - 0.0625, 0.75, -0.0625);
        renderTexturedBox(poseStack, consumer, 0.0625f, 0.5f, 0.125f, ironSprite, light);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(-fingerSpread - 0.0625, 1.125, -0.0625);
        // Tips start at y 1.125, overlapping the 0.5-long base finger (which ends at 0.75 + 0.5 =
        // 1.25) by 0.125; they tilt 15 degrees about Z for the x pair and about X for the z pair,
        // with opposite signs on opposite fingers so each pair is symmetric.
        poseStack.mulPose(Axis.ZP.rotationDegrees(15));
        renderTexturedBox(poseStack, consumer, 0.0625f, 0.375f, 0.125f, ironSprite, light);
        poseStack.popPose();

        // Back fingers  
        poseStack.pushPose();
        poseStack.translate(fingerSpread, 0.75, -0.0625);
        renderTexturedBox(poseStack, consumer, 0.0625f, 0.5f, 0.125f, ironSprite, light);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(fingerSpread, 1.125, -0.0625);
        poseStack.mulPose(Axis.ZP.rotationDegrees(-15));
        renderTexturedBox(poseStack, consumer, 0.0625f, 0.375f, 0.125f, ironSprite, light);
        poseStack.popPose();

        // Side fingers (90 degrees)
        poseStack.pushPose();
        poseStack.translate(-0.0625, 0.75, -fingerSpread - 0.0625);
        renderTexturedBox(poseStack, consumer, 0.125f, 0.5f, 0.0625f, ironSprite, light);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(-0.0625, 1.125, -fingerSpread - 0.0625);
        poseStack.mulPose(Axis.XP.rotationDegrees(-15));
        renderTexturedBox(poseStack, consumer, 0.125f, 0.375f, 0.0625f, ironSprite, light);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(-0.0625, 0.75, fingerSpread);
        renderTexturedBox(poseStack, consumer, 0.125f, 0.5f, 0.0625f, ironSprite, light);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(-0.0625, 1.125, fingerSpread);
        poseStack.mulPose(Axis.XP.rotationDegrees(15));
        renderTexturedBox(poseStack, consumer, 0.125f, 0.375f, 0.0625f, ironSprite, light);
        poseStack.popPose();

        // Status indicator
        poseStack.pushPose();
        poseStack.translate(-0.03125, 0.25, -0.03125);
        renderTexturedBox(poseStack, consumer, 0.0625f, 0.0625f, 0.0625f, redSprite, light);
        poseStack.popPose();
    }

    /**
     * Fills a size by size footprint with its corner at the current origin; every caller here
     * offsets by half the size to centre it. octagonInset, 0.293 * s, is s / (2 + √2), the corner
     * cut of a regular octagon in a square of side s: for s = 0.75 it is about 0.22, leaving a
     * middle about 0.31 wide.
     */
    private void renderTexturedOctagonPrism(PoseStack poseStack, VertexConsumer consumer, float size, float height, TextureAtlasSprite sprite, int light) {
        // Simplified octagon built from overlapping boxes
        float s = size;
        float octagonInset = s * 0.293f;
        
        poseStack.pushPose();
        poseStack.translate(octagonInset, 0, 0);
        // The two slabs form a plus shape covering the whole square except the four inset by inset
        // corner squares.
        renderTexturedBox(poseStack, consumer, s - (octagonInset * 2), height, s, sprite, light);
        poseStack.popPose();
        
        poseStack.pushPose();
        poseStack.translate(0, 0, octagonInset);
        renderTexturedBox(poseStack, consumer, s, height, s - (octagonInset * 2), sprite, light);
        poseStack.popPose();
        
        // Corner sections with textured rendering
        poseStack.pushPose();
        // Each of the four corner boxes has side inset * 1.414, that is inset times √2, and full
        // height; each is rotated 45 degrees about a vertical line through one corner of the
        // square, then shifted by the multiples of the inset written in its own translate.
        poseStack.translate(0, 0, 0);
        poseStack.mulPose(Axis.YP.rotationDegrees(45));
        poseStack.translate(0, 0, -octagonInset * 0.5f);
        renderTexturedBox(poseStack, consumer, octagonInset * 1.414f, height, octagonInset * 1.414f, sprite, light);
        poseStack.popPose();
        
        poseStack.pushPose();
        poseStack.translate(s, 0, 0);
        poseStack.mulPose(Axis.YP.rotationDegrees(45));
        poseStack.translate(-octagonInset * 0.707f, 0, -octagonInset * 0.5f);
        renderTexturedBox(poseStack, consumer, octagonInset * 1.414f, height, octagonInset * 1.414f, sprite, light);
        poseStack.popPose();
        
        poseStack.pushPose();
        poseStack.translate(0, 0, s);
        poseStack.mulPose(Axis.YP.rotationDegrees(45));
        poseStack.translate(0, 0, -octagonInset * 1.207f);
        renderTexturedBox(poseStack, consumer, octagonInset * 1.414f, height, octagonInset * 1.414f, sprite, light);
        poseStack.popPose();
        
        poseStack.pushPose();
        poseStack.translate(s, 0, s);
        poseStack.mulPose(Axis.YP.rotationDegrees(45));
        poseStack.translate(-octagonInset * 0.707f, 0, -octagonInset * 1.207f);
        renderTexturedBox(poseStack, consumer, octagonInset * 1.414f, height, octagonInset * 1.414f, sprite, light);
        poseStack.popPose();
    }

    /**
     * Writes one axis-aligned box from the current origin to (width, height, depth) as six quads
     * of four vertices each, textured with part of one sprite; the UVs are only meaningful against
     * the block atlas that RenderType.solid() draws with.
     */
    private void renderTexturedBox(PoseStack poseStack, VertexConsumer consumer, float width, float height, float depth, TextureAtlasSprite sprite, int light) {
        Matrix4f matrix = poseStack.last().pose();
        
        // Calculate UV coordinates for proper texture mapping
        float u0 = sprite.getU0();
        float u1 = sprite.getU1();
        float v0 = sprite.getV0();
        float v1 = sprite.getV1();
        
        // Scale UV spans by the box dimensions
        float uWidth = (u1 - u0) * width;
        float uDepth = (u1 - u0) * depth;
        float vHeight = (v1 - v0) * height;
        float vDepth = (v1 - v0) * depth;
        
        // Ensure UVs stay within sprite bounds
        float u0W = u0, u1W = u0 + Math.min(uWidth, u1 - u0);
        float u0D = u0, u1D = u0 + Math.min(uDepth, u1 - u0);
        float v0H = v0, v1H = v0 + Math.min(vHeight, v1 - v0);
        float v0D = v0, v1D = v0 + Math.min(vDepth, v1 - v0);
        
        // Bottom face (y = 0)
        consumer.addVertex(matrix, 0, 0, 0).setColor(0.5f, 0.5f, 0.5f, 1.0f).setUv(u0W, v0D).setNormal(0, -1, 0).setLight(light);
        consumer.addVertex(matrix, width, 0, 0).setColor(0.5f, 0.5f, 0.5f, 1.0f).setUv(u1W, v0D).setNormal(0, -1, 0).setLight(light);
        consumer.addVertex(matrix, width, 0, depth).setColor(0.5f, 0.5f, 0.5f, 1.0f).setUv(u1W, v1D).setNormal(0, -1, 0).setLight(light);
        consumer.addVertex(matrix, 0, 0, depth).setColor(0.5f, 0.5f, 0.5f, 1.0f).setUv(u0W, v1D).setNormal(0, -1, 0).setLight(light);
        
        // Top face (y = height)
        consumer.addVertex(matrix, 0, height, 0).setColor(1.0f, 1.0f, 1.0f, 1.0f).setUv(u0W, v0D).setNormal(0, 1, 0).setLight(light);
        consumer.addVertex(matrix, 0, height, depth).setColor(1.0f, 1.0f, 1.0f, 1.0f).setUv(u0W, v1D).setNormal(0, 1, 0).setLight(light);
        consumer.addVertex(matrix, width, height, depth).setColor(1.0f, 1.0f, 1.0f, 1.0f).setUv(u1W, v1D).setNormal(0, 1, 0).setLight(light);
        consumer.addVertex(matrix, width, height, 0).setColor(1.0f, 1.0f, 1.0f, 1.0f).setUv(u1W, v0D).setNormal(0, 1, 0).setLight(light);
        
        // Front face (z = 0)
        consumer.addVertex(matrix, 0, 0, 0).setColor(0.8f, 0.8f, 0.8f, 1.0f).setUv(u0W, v0H).setNormal(0, 0, -1).setLight(light);
        consumer.addVertex(matrix, 0, height, 0).setColor(0.8f, 0.8f, 0.8f, 1.0f).setUv(u0W, v1H).setNormal(0, 0, -1).setLight(light);
        consumer.addVertex(matrix, width, height, 0).setColor(0.8f, 0.8f, 0.8f, 1.0f).setUv(u1W, v1H).setNormal(0, 0, -1).setLight(light);
        consumer.addVertex(matrix, width, 0, 0).setColor(0.8f, 0.8f, 0.8f, 1.0f).setUv(u1W, v0H).setNormal(0, 0, -1).setLight(light);
        
        // Back face (z = depth)
        consumer.addVertex(matrix, 0, 0, depth).setColor(0.8f, 0.8f, 0.8f, 1.0f).setUv(u0W, v0H).setNormal(0, 0, 1).setLight(light);
        consumer.addVertex(matrix, width, 0, depth).setColor(0.8f, 0.8f, 0.8f, 1.0f).setUv(u1W, v0H).setNormal(0, 0, 1).setLight(light);
        consumer.addVertex(matrix, width, height, depth).setColor(0.8f, 0.8f, 0.8f, 1.0f).setUv(u1W, v1H).setNormal(0, 0, 1).setLight(light);
        consumer.addVertex(matrix, 0, height, depth).setColor(0.8f, 0.8f, 0.8f, 1.0f).setUv(u0W, v1H).setNormal(0, 0, 1).setLight(light);
        
        // Left face (x = 0)
        consumer.addVertex(matrix, 0, 0, 0).setColor(0.6f, 0.6f, 0.6f, 1.0f).setUv(u0D, v0H).setNormal(-1, 0, 0).setLight(light);
        consumer.addVertex(matrix, 0, 0, depth).setColor(0.6f, 0.6f, 0.6f, 1.0f).setUv(u1D, v0H).setNormal(-1, 0, 0).setLight(light);
        consumer.addVertex(matrix, 0, height, depth).setColor(0.6f, 0.6f, 0.6f, 1.0f).setUv(u1D, v1H).setNormal(-1, 0, 0).setLight(light);
        consumer.addVertex(matrix, 0, height, 0).setColor(0.6f, 0.6f, 0.6f, 1.0f).setUv(u0D, v1H).setNormal(-1, 0, 0).setLight(light);
        
        // Right face (x = width)
        consumer.addVertex(matrix, width, 0, 0).setColor(0.6f, 0.6f, 0.6f, 1.0f).setUv(u0D, v0H).setNormal(1, 0, 0).setLight(light);
        consumer.addVertex(matrix, width, height, 0).setColor(0.6f, 0.6f, 0.6f, 1.0f).setUv(u0D, v1H).setNormal(1, 0, 0).setLight(light);
        consumer.addVertex(matrix, width, height, depth).setColor(0.6f, 0.6f, 0.6f, 1.0f).setUv(u1D, v1H).setNormal(1, 0, 0).setLight(light);
        consumer.addVertex(matrix, width, 0, depth).setColor(0.6f, 0.6f, 0.6f, 1.0f).setUv(u1D, v0H).setNormal(1, 0, 0).setLight(light);
    }

    /**
     * The model reaches well above its own block (the turret top alone is at y 3.5), and this
     * raises the distance in blocks at which the renderer still runs from the interface default of
     * 64 to 128.
     */
    @Override
    public int getViewDistance() {
        return 128; // render distance for large industrial structure
    }
}
