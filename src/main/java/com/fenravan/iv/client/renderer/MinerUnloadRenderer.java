/*
 * Draws a machine block's animated robotic arm and, when a cart has been detected, an opening
 * chest at the cart's position, all from animation values read off the block entity each frame.
 * render builds the arm as a chain of pose-stack transforms (facing, base yaw, elbow, wrist), so
 * each joint inherits every rotation before it, and the held item is drawn at the gripper's frame.
 * The chest is drawn after that chain is popped, from the block origin. Arm pieces are untextured
 * shaded boxes emitted by renderBox; the chest reuses the vanilla chest model and texture.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.level.block.MinerUnloadBlock;
import com.fenravan.iv.world.level.block.entity.MinerUnloadBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;

@SuppressWarnings("null")
public class MinerUnloadRenderer implements BlockEntityRenderer<MinerUnloadBlockEntity> {

    /**
     * Colors are ARGB, but renderBox reads only the RGB bytes and always draws fully opaque.
     */
    private static final int ARM_COLOR = 0xFF606870;
    private static final int JOINT_COLOR = 0xFFB87333;
    private static final int GRIPPER_COLOR = 0xFF909898;
    private static final int GRIPPER_TIP_COLOR = 0xFF202020;
    private static final ResourceLocation CHEST_TEXTURE = ResourceLocation.withDefaultNamespace(
            "textures/entity/chest/normal.png");

    /**
     * Baked once per renderer and shared by every block entity it draws, so render must set the
     * lid and lock rotations before each chest draw.
     */
    private final ModelPart chestLid;
    private final ModelPart chestBase;
    private final ModelPart chestLock;
    private final ItemRenderer itemRenderer;

    /**
     * Takes the item renderer from the client singleton, so this can only be constructed on the
     * client.
     */
    public MinerUnloadRenderer(BlockEntityRendererProvider.Context context) {
        ModelPart chestModel = context.bakeLayer(ModelLayers.CHEST);
        this.chestBase = chestModel.getChild("bottom");
        this.chestLid = chestModel.getChild("lid");
        this.chestLock = chestModel.getChild("lock");
        this.itemRenderer = Minecraft.getInstance().getItemRenderer();
    }

    @Override
    public void render(MinerUnloadBlockEntity blockEntity, float partialTick, PoseStack poseStack,
            MultiBufferSource bufferSource, int combinedLight, int combinedOverlay) {
        if (blockEntity == null || blockEntity.isRemoved()) {
            return;
        }

        float armBaseRotation = blockEntity.getArmBaseRotation();
        float armElbowAngle = blockEntity.getArmElbowAngle();
        float armWristAngle = blockEntity.getArmWristAngle();
        float gripperOpen = blockEntity.getGripperOpen();
        float chestLidAngle = blockEntity.getChestLidAngle();

        // Untextured coloured quads; renderBox writes four vertices per face to fit this quad
        // format.
        VertexConsumer consumer = bufferSource.getBuffer(RenderType.debugQuads());
        Direction facing = blockEntity.getBlockState().getValue(MinerUnloadBlock.FACING);
        float facingRotation = getFacingRotation(facing);

        poseStack.pushPose();

        // Moves to the block's centre at 14/16 height, turns to the block's facing, then shifts to
        // the arm's mount point in facing-local space, so the offset follows the block's rotation.
        poseStack.translate(0.5, 0.875, 0.5);
        poseStack.mulPose(Axis.YP.rotationDegrees(facingRotation));
        poseStack.translate(0.28125, 0, -0.15625);

        // Every transform after this stacks on the base yaw, so later pieces swing with it.
        poseStack.mulPose(Axis.YP.rotationDegrees(armBaseRotation));
        renderArmBasePivot(poseStack, consumer, combinedLight);

        // Raises the shoulder to the top of the 0.125-tall pivot box.
        poseStack.translate(0, 0.125, 0);
        renderUpperArm(poseStack, consumer, combinedLight);

        // Elbow pivot sits 0.4 blocks along local -X from the shoulder.
        poseStack.translate(-0.4, 0, 0);
        renderElbowJoint(poseStack, consumer, combinedLight);

        // Rotation about Z swings the lower arm within the arm's vertical plane; the wrist,
        // gripper and item below inherit it.
        poseStack.mulPose(Axis.ZP.rotationDegrees(armElbowAngle));
        renderLowerArm(poseStack, consumer, combinedLight);

        // Drops to the lower arm's far end, which is 0.35 below the elbow.
        poseStack.translate(0, -0.35, 0);
        renderWristJoint(poseStack, consumer, combinedLight);

        poseStack.mulPose(Axis.ZP.rotationDegrees(armWristAngle));
        renderGripper(poseStack, consumer, combinedLight, gripperOpen);

        ItemStack heldItem = blockEntity.getHeldItem();
        if (!heldItem.isEmpty()) {
            renderHeldItem(poseStack, bufferSource, combinedLight, heldItem);
        }

        poseStack.popPose();

        // Drawn outside the arm's push/pop so it starts from the block origin rather than the
        // gripper frame.
        if (blockEntity.hasDetectedCart()) {
            renderAnimatedChest(blockEntity, poseStack, bufferSource, combinedLight, chestLidAngle);
        }
    }

    private void renderAnimatedChest(MinerUnloadBlockEntity blockEntity, PoseStack poseStack,
                                      MultiBufferSource bufferSource, int light, float lidAngle) {
        poseStack.pushPose();

        Direction facing = blockEntity.getBlockState().getValue(MinerUnloadBlock.FACING);
        // Cart position is made block-relative because the pose stack starts at the block's
        // minimum corner; for example, a cart at x 100.5 over a block at x 100 gives 0.5.
        double cartX = blockEntity.getCartX() - blockEntity.getBlockPos().getX();
        double cartY = blockEntity.getCartY() - blockEntity.getBlockPos().getY();
        double cartZ = blockEntity.getCartZ() - blockEntity.getBlockPos().getZ();

        poseStack.translate(cartX, cartY + 0.125, cartZ);

        float chestRotation = getChestRotationForFacing(facing);
        poseStack.mulPose(Axis.YP.rotationDegrees(chestRotation));

        // The half-unit shift after scaling centres the model's 0..1 footprint on the cart point,
        // making the chest 0.75 blocks across.
        poseStack.scale(0.75f, 0.75f, 0.75f);
        poseStack.translate(-0.5, 0, -0.5);

        // Cubic easing of the lid opening
        float lidRotation = lidAngle / 90f;
        // Treats lidAngle as degrees out of 90; for example, 45 gives 0.5, cubed to 0.125, so xRot
        // is about -0.196 rad (11.25 degrees) and the lid opens slowly at first. Nothing clamps
        // the value, and cubing keeps its sign.
        lidRotation = lidRotation * lidRotation * lidRotation;
        
        chestLid.xRot = -(lidRotation * ((float)Math.PI / 2f));
        // The lock is a separate part, so it copies the lid's rotation to stay on the lid's front.
        chestLock.xRot = chestLid.xRot;

        // Uses a textured buffer separate from the arm's debug quads.
        VertexConsumer vertexConsumer = bufferSource.getBuffer(RenderType.entityCutout(CHEST_TEXTURE));
        
        chestBase.render(poseStack, vertexConsumer, light, OverlayTexture.NO_OVERLAY);
        chestLid.render(poseStack, vertexConsumer, light, OverlayTexture.NO_OVERLAY);
        chestLock.render(poseStack, vertexConsumer, light, OverlayTexture.NO_OVERLAY);

        poseStack.popPose();
    }

    /**
     * UP and DOWN fall to the default and get no rotation.
     */
    private float getFacingRotation(Direction facing) {
        return switch (facing) {
            case NORTH -> 0.0f;
            case SOUTH -> 180.0f;
            case WEST -> 90.0f;
            case EAST -> 270.0f;
            default -> 0.0f;
        };
    }

    /**
     * For each horizontal facing this is the arm's rotation plus 90 degrees, so the chest turns 90
     * degrees away from the arm's frame.
     */
    private float getChestRotationForFacing(Direction facing) {
        return switch (facing) {
            case NORTH -> 90.0f;
            case SOUTH -> 270.0f;
            case WEST -> 180.0f;
            case EAST -> 0.0f;
            default -> 0.0f;
        };
    }

    /**
     * Drawn a quarter block below the wrist frame at half size; passing a null level with seed 0
     * gives a fixed, level-independent render.
     */
    private void renderHeldItem(PoseStack poseStack, MultiBufferSource bufferSource, int light, ItemStack stack) {
        poseStack.pushPose();
        poseStack.translate(0, -0.25, 0);
        poseStack.scale(0.5f, 0.5f, 0.5f);
        
        itemRenderer.renderStatic(stack, ItemDisplayContext.FIXED, light, OverlayTexture.NO_OVERLAY,
            poseStack, bufferSource, null, 0);
        
        poseStack.popPose();
    }

    /**
     * Each piece pushes and pops around its own offset so only the joint transforms carry down the
     * chain. Offsetting by minus half the width and depth centres the box on the pivot, because
     * renderBox draws from its origin corner.
     */
    private void renderArmBasePivot(PoseStack poseStack, VertexConsumer consumer, int light) {
        poseStack.pushPose();
        poseStack.translate(-0.09375, 0, -0.09375);
        renderBox(poseStack, consumer, 0.1875f, 0.125f, 0.1875f, JOINT_COLOR, light);
        poseStack.popPose();
    }

    /**
     * Spans x from -0.5 to 0 behind the shoulder, centred in Y and Z.
     */
    private void renderUpperArm(PoseStack poseStack, VertexConsumer consumer, int light) {
        poseStack.pushPose();
        poseStack.translate(-0.5, -0.03125, -0.03125);
        renderBox(poseStack, consumer, 0.5f, 0.0625f, 0.0625f, ARM_COLOR, light);
        poseStack.popPose();
    }

    private void renderElbowJoint(PoseStack poseStack, VertexConsumer consumer, int light) {
        poseStack.pushPose();
        poseStack.translate(-0.0625, -0.09375, -0.09375);
        renderBox(poseStack, consumer, 0.125f, 0.1875f, 0.1875f, JOINT_COLOR, light);
        poseStack.popPose();
    }

    /**
     * Hangs from the elbow, spanning y from -0.35 to 0.
     */
    private void renderLowerArm(PoseStack poseStack, VertexConsumer consumer, int light) {
        poseStack.pushPose();
        poseStack.translate(-0.03125, -0.35, -0.03125);
        renderBox(poseStack, consumer, 0.0625f, 0.35f, 0.0625f, ARM_COLOR, light);
        poseStack.popPose();
    }

    private void renderWristJoint(PoseStack poseStack, VertexConsumer consumer, int light) {
        poseStack.pushPose();
        poseStack.translate(-0.09375, -0.0625, -0.09375);
        renderBox(poseStack, consumer, 0.1875f, 0.0625f, 0.1875f, JOINT_COLOR, light);
        poseStack.popPose();
    }

    /**
     * openAmount scales a 0.08 maximum spread. Closed, the fingers span x -0.15..-0.0875 and
     * 0.09375..0.15625; at 1 each moves 0.08 outward. The value is not clamped.
     */
    private void renderGripper(PoseStack poseStack, VertexConsumer consumer, int light, float openAmount) {
        float maxOpen = 0.08f;
        float offset = openAmount * maxOpen;

        poseStack.pushPose();
        poseStack.translate(-0.15 - offset, -0.15, -0.03125);
        renderBox(poseStack, consumer, 0.0625f, 0.15f, 0.0625f, GRIPPER_COLOR, light);
        // Steps down below the finger and inset by 1/64, which centres the 0.03125-wide tip on the
        // 0.0625-wide finger; the tip spans y -0.2125..-0.15.
        poseStack.translate(0.015625, -0.0625, 0);
        renderBox(poseStack, consumer, 0.03125f, 0.0625f, 0.0625f, GRIPPER_TIP_COLOR, light);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(0.09375 + offset, -0.15, -0.03125);
        renderBox(poseStack, consumer, 0.0625f, 0.15f, 0.0625f, GRIPPER_COLOR, light);
        poseStack.translate(0.015625, -0.0625, 0);
        renderBox(poseStack, consumer, 0.03125f, 0.0625f, 0.0625f, GRIPPER_TIP_COLOR, light);
        poseStack.popPose();

        poseStack.pushPose();
        // Grows by offset and shifts left by half of it so it stays centred on x = 0 and meets
        // both fingers; at offset 0.08 it spans -0.13375..0.13375.
        poseStack.translate(-0.09375 - offset / 2, -0.03125, -0.03125);
        renderBox(poseStack, consumer, 0.1875f + offset, 0.03125f, 0.0625f, GRIPPER_COLOR, light);
        poseStack.popPose();
    }

    /**
     * Emits six axis-aligned quads (24 vertices) from the local origin to (width, height, depth).
     * Fixed brightness per face fakes lighting: bottom 0.5, top full, Z faces 0.8, X faces 0.6.
     * UVs run 0..1 on every face.
     */
    private void renderBox(PoseStack poseStack, VertexConsumer consumer, float width, float height, float depth,
            int color, int light) {
        Matrix4f matrix = poseStack.last().pose();
        // Extracts 8-bit channels; for JOINT_COLOR, red is 0xB8 = 184, so about 0.72.
        float r = ((color >> 16) & 0xFF) / 255.0f;
        float g = ((color >> 8) & 0xFF) / 255.0f;
        float b = (color & 0xFF) / 255.0f;
        float a = 1.0f;

        // The bottom face is darkest, at half brightness.
        consumer.addVertex(matrix, 0, 0, 0).setColor(r * 0.5f, g * 0.5f, b * 0.5f, a).setUv(0, 0).setNormal(0, -1, 0).setLight(light);
        consumer.addVertex(matrix, width, 0, 0).setColor(r * 0.5f, g * 0.5f, b * 0.5f, a).setUv(1, 0).setNormal(0, -1, 0).setLight(light);
        consumer.addVertex(matrix, width, 0, depth).setColor(r * 0.5f, g * 0.5f, b * 0.5f, a).setUv(1, 1).setNormal(0, -1, 0).setLight(light);
        consumer.addVertex(matrix, 0, 0, depth).setColor(r * 0.5f, g * 0.5f, b * 0.5f, a).setUv(0, 1).setNormal(0, -1, 0).setLight(light);

        consumer.addVertex(matrix, 0, height, 0).setColor(r, g, b, a).setUv(0, 0).setNormal(0, 1, 0).setLight(light);
        consumer.addVertex(matrix, 0, height, depth).setColor(r, g, b, a).setUv(0, 1).setNormal(0, 1, 0).setLight(light);
        consumer.addVertex(matrix, width, height, depth).setColor(r, g, b, a).setUv(1, 1).setNormal(0, 1, 0).setLight(light);
        consumer.addVertex(matrix, width, height, 0).setColor(r, g, b, a).setUv(1, 0).setNormal(0, 1, 0).setLight(light);

        // The faces at z = 0 and z = depth use 0.8 brightness.
        consumer.addVertex(matrix, 0, 0, 0).setColor(r * 0.8f, g * 0.8f, b * 0.8f, a).setUv(0, 0).setNormal(0, 0, -1).setLight(light);
        consumer.addVertex(matrix, 0, height, 0).setColor(r * 0.8f, g * 0.8f, b * 0.8f, a).setUv(0, 1).setNormal(0, 0, -1).setLight(light);
        consumer.addVertex(matrix, width, height, 0).setColor(r * 0.8f, g * 0.8f, b * 0.8f, a).setUv(1, 1).setNormal(0, 0, -1).setLight(light);
        consumer.addVertex(matrix, width, 0, 0).setColor(r * 0.8f, g * 0.8f, b * 0.8f, a).setUv(1, 0).setNormal(0, 0, -1).setLight(light);

        consumer.addVertex(matrix, 0, 0, depth).setColor(r * 0.8f, g * 0.8f, b * 0.8f, a).setUv(0, 0).setNormal(0, 0, 1).setLight(light);
        consumer.addVertex(matrix, width, 0, depth).setColor(r * 0.8f, g * 0.8f, b * 0.8f, a).setUv(1, 0).setNormal(0, 0, 1).setLight(light);
        consumer.addVertex(matrix, width, height, depth).setColor(r * 0.8f, g * 0.8f, b * 0.8f, a).setUv(1, 1).setNormal(0, 0, 1).setLight(light);
        consumer.addVertex(matrix, 0, height, depth).setColor(r * 0.8f, g * 0.8f, b * 0.8f, a).setUv(0, 1).setNormal(0, 0, 1).setLight(light);

        // The faces at x = 0 and x = width use 0.6, darker than the Z faces, so adjacent sides
        // read apart.
        consumer.addVertex(matrix, 0, 0, 0).setColor(r * 0.6f, g * 0.6f, b * 0.6f, a).setUv(0, 0).setNormal(-1, 0, 0).setLight(light);
        consumer.addVertex(matrix, 0, 0, depth).setColor(r * 0.6f, g * 0.6f, b * 0.6f, a).setUv(1, 0).setNormal(-1, 0, 0).setLight(light);
        consumer.addVertex(matrix, 0, height, depth).setColor(r * 0.6f, g * 0.6f, b * 0.6f, a).setUv(1, 1).setNormal(-1, 0, 0).setLight(light);
        consumer.addVertex(matrix, 0, height, 0).setColor(r * 0.6f, g * 0.6f, b * 0.6f, a).setUv(0, 1).setNormal(-1, 0, 0).setLight(light);

        consumer.addVertex(matrix, width, 0, 0).setColor(r * 0.6f, g * 0.6f, b * 0.6f, a).setUv(0, 0).setNormal(1, 0, 0).setLight(light);
        consumer.addVertex(matrix, width, height, 0).setColor(r * 0.6f, g * 0.6f, b * 0.6f, a).setUv(0, 1).setNormal(1, 0, 0).setLight(light);
        consumer.addVertex(matrix, width, height, depth).setColor(r * 0.6f, g * 0.6f, b * 0.6f, a).setUv(1, 1).setNormal(1, 0, 0).setLight(light);
        consumer.addVertex(matrix, width, 0, depth).setColor(r * 0.6f, g * 0.6f, b * 0.6f, a).setUv(1, 0).setNormal(1, 0, 0).setLight(light);
    }

    /**
     * Keeps the arm and chest drawn from up to 64 blocks away.
     */
    @Override
    public int getViewDistance() {
        return 64;
    }
}
