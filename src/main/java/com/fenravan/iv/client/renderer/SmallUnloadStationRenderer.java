/*
 * Draws an animated robot arm on a block from boxes, cylinders and discs, plus the item it
 * carries. render turns the pose to the block's FACING and draws the fixed pedestal, then nests
 * one transform per joint: the turret yaws by the base rotation, and shoulder, elbow and wrist
 * each translate by the previous link's length and pitch about local X by angles read from the
 * block entity, so every later part inherits all earlier rotations. Cylinder detail drops with the
 * camera's horizontal distance, and the render box is widened so the arm is not culled when it
 * reaches past its block.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.level.block.SmallUnloadStationBlock;
import com.fenravan.iv.world.level.block.entity.SmallUnloadStationBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

/**
 * Renders the Small Unload Station as a compact floor-mounted articulated arm.
 *
 * A fixed pedestal carries a turret rotated by the block entity's base rotation;
 * shoulder, elbow and wrist angles and the gripper opening come from the block entity,
 * and the held item is drawn inside the gripper.
 */
public class SmallUnloadStationRenderer implements BlockEntityRenderer<SmallUnloadStationBlockEntity> {

    private static final ResourceLocation STEEL =
        ResourceLocation.withDefaultNamespace("block/iron_block");
    private static final ResourceLocation HOUSING =
        ResourceLocation.withDefaultNamespace("block/gray_concrete");
    private static final ResourceLocation ACCENT =
        ResourceLocation.withDefaultNamespace("block/copper_block");

    /**
     * Heights in block units above the floor; the first arm joint sits at SHOULDER_Y, above a
     * turret column that narrows at COLUMN_TOP.
     */
    private static final float BASE_TOP = 0.38f;
    private static final float COLUMN_TOP = 1.0f;
    private static final float SHOULDER_Y = 1.6f;
    /**
     * Each link length is used both to draw the link and to move the pose up to the next joint.
     */
    private static final float UPPER_ARM = 0.9f;
    private static final float LOWER_ARM = 0.8f;
    private static final float WRIST = 0.25f;
    private static final float GRIPPER = 0.25f;
    private static final float LINK_RADIUS = 0.075f;

    /**
     * Taken from the context and used to draw the held stack.
     */
    private final ItemRenderer itemRenderer;

    public SmallUnloadStationRenderer(BlockEntityRendererProvider.Context context) {
        this.itemRenderer = context.getItemRenderer();
    }

    @Override
    public void render(SmallUnloadStationBlockEntity be, float partialTick,
                       PoseStack ps, MultiBufferSource bufferSource, int light, int overlay) {
        if (be == null || be.isRemoved()) return;
        int segments = segmentsFor(be);
        // All arm parts share one cutout, no-cull buffer on the block atlas; the held item gets
        // its own buffers from bufferSource.
        VertexConsumer vc = bufferSource.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));
        TextureAtlasSprite steel = SpriteCache.get(STEEL);
        TextureAtlasSprite housing = SpriteCache.get(HOUSING);
        TextureAtlasSprite accent = SpriteCache.get(ACCENT);
        Direction facing = be.getBlockState().hasProperty(SmallUnloadStationBlock.FACING)
            ? be.getBlockState().getValue(SmallUnloadStationBlock.FACING) : Direction.NORTH;

        ps.pushPose();
        // The origin moves to the centre of the floor so facing and base rotation spin about the
        // block's vertical centre line.
        ps.translate(0.5, 0.0, 0.5);
        ps.mulPose(Axis.YP.rotationDegrees(-facing.toYRot()));

        renderPedestal(ps, vc, housing, steel, light, segments);

        // The inner pose holds the turret and arm chain; it is popped first, then the facing pose,
        // leaving the stack as it came in.
        ps.pushPose();
        ps.mulPose(Axis.YP.rotationDegrees(be.getBaseRotation()));
        renderTurret(ps, vc, housing, accent, light, segments);

        // Each joint moves to its pivot, pitches about local X, then draws the hinge and the link
        // above it; later translations run along the already rotated Y axis.
        ps.translate(0.0, SHOULDER_Y, 0.0);
        ps.mulPose(Axis.XP.rotationDegrees(be.getShoulderAngle()));
        renderJoint(ps, vc, accent, light, segments);
        renderLink(ps, vc, steel, light, UPPER_ARM, segments);

        ps.translate(0.0, UPPER_ARM, 0.0);
        ps.mulPose(Axis.XP.rotationDegrees(be.getElbowAngle()));
        renderJoint(ps, vc, accent, light, segments);
        renderLink(ps, vc, steel, light, LOWER_ARM, segments);

        ps.translate(0.0, LOWER_ARM, 0.0);
        ps.mulPose(Axis.XP.rotationDegrees(be.getWristAngle()));
        renderJoint(ps, vc, accent, light, segments);
        renderGripper(ps, vc, steel, light, be.getGripperOpen());
        // Drawn after the wrist rotation, so the item moves with the gripper.
        renderHeldItem(ps, bufferSource, be.getHeldItem(), light, overlay);

        ps.popPose();
        ps.popPose();
    }

    // Fewer cylinder segments the farther the camera is (horizontal distance only).
    private int segmentsFor(SmallUnloadStationBlockEntity be) {
        Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
        double dx = be.getBlockPos().getX() + 0.5 - camera.getPosition().x;
        double dz = be.getBlockPos().getZ() + 0.5 - camera.getPosition().z;
        double distSq = dx * dx + dz * dz;
        // Squared distances are compared, avoiding a square root: past 40 blocks gives 6 segments,
        // past 18 gives 8, otherwise 12; a camera 20 blocks away gives 400 > 324, so 8.
        if (distSq > 40.0 * 40.0) return 6;
        if (distSq > 18.0 * 18.0) return 8;
        return 12;
    }

    private void renderPedestal(PoseStack ps, VertexConsumer vc,
                                TextureAtlasSprite housing, TextureAtlasSprite steel,
                                int light, int segments) {
        SawmillGeometry.box(ps, vc, steel, light, 16777215, -0.40f, 0.0f, -0.40f, 0.40f, 0.06f, 0.40f);
        SawmillGeometry.box(ps, vc, housing, light, 16777215, -0.34f, 0.06f, -0.34f, 0.34f, BASE_TOP, 0.34f);
        for (float x : new float[]{-0.33f, 0.33f})
            for (float z : new float[]{-0.33f, 0.33f})
                SawmillGeometry.box(ps, vc, steel, light, 16777215, x - 0.035f, 0.06f, z - 0.035f, x + 0.035f, 0.10f, z + 0.035f);
    }

    private void renderTurret(PoseStack ps, VertexConsumer vc,
                              TextureAtlasSprite housing, TextureAtlasSprite accent,
                              int light, int segments) {
        ps.pushPose();
        ps.translate(0.0, BASE_TOP, 0.0);
        // Pitching -90° about X maps local +Z to +Y, so the Z-axis cylinder and its cap disc stand
        // upright as a turntable rising 0.07 from BASE_TOP with radius 0.26.
        ps.mulPose(Axis.XP.rotationDegrees(-90.0f));
        SawmillGeometry.cylinderZ(ps, vc, accent, light, 16777215, 0.0f, 0.0f, 0.0f, 0.07f, 0.26f, segments);
        SawmillGeometry.discZ(ps, vc, accent, light, 16777215, 0.0f, 0.0f, 0.07f, 0.0f, 0.26f, segments, 1.0f);
        ps.popPose();
        // The column rises from 0.45 to COLUMN_TOP, then a narrower section reaches SHOULDER_Y;
        // the accent box sits on the -Z side of the column.
        SawmillGeometry.box(ps, vc, housing, light, 16777215, -0.13f, 0.45f, -0.13f, 0.13f, COLUMN_TOP, 0.13f);
        SawmillGeometry.box(ps, vc, housing, light, 16777215, -0.11f, COLUMN_TOP, -0.11f, 0.11f, SHOULDER_Y, 0.11f);
        SawmillGeometry.box(ps, vc, accent, light, 16777215, -0.09f, 1.32f, -0.30f, 0.09f, 1.5400001f, -0.12f);
    }

    private void renderJoint(PoseStack ps, VertexConsumer vc, TextureAtlasSprite accent,
                             int light, int segments) {
        ps.pushPose();
        // Yawing 90° about Y lays the Z-axis cylinder along local X, the axis the joints pitch
        // about, so the hinge spans x -0.10 to 0.10 with a cap disc at each end.
        ps.mulPose(Axis.YP.rotationDegrees(90.0f));
        SawmillGeometry.cylinderZ(ps, vc, accent, light, 16777215, 0.0f, 0.0f, -0.10f, 0.10f, 0.10f, segments);
        SawmillGeometry.discZ(ps, vc, accent, light, 16777215, 0.0f, 0.0f, -0.10f, 0.0f, 0.10f, segments, -1.0f);
        SawmillGeometry.discZ(ps, vc, accent, light, 16777215, 0.0f, 0.0f, 0.10f, 0.0f, 0.10f, segments, 1.0f);
        ps.popPose();
    }

    private void renderLink(PoseStack ps, VertexConsumer vc, TextureAtlasSprite steel,
                            int light, float length, int segments) {
        ps.pushPose();
        // The same -90° pitch as the turret turns z 0..length into y 0..length; the flat box
        // alongside leaves 0.08 clear at each end for the joints.
        ps.mulPose(Axis.XP.rotationDegrees(-90.0f));
        SawmillGeometry.cylinderZ(ps, vc, steel, light, 16777215, 0.0f, 0.0f, 0.0f, length, LINK_RADIUS, segments);
        ps.popPose();
        SawmillGeometry.box(ps, vc, steel, light, 16777215, -0.022f, 0.08f, -0.10f, 0.022f, length - 0.08f, 0.10f);
    }

    private void renderGripper(PoseStack ps, VertexConsumer vc, TextureAtlasSprite steel,
                               int light, float open) {
        SawmillGeometry.box(ps, vc, steel, light, 16777215, -0.07f, 0.0f, -0.07f, 0.07f, GRIPPER, 0.07f);
        // Finger offset from the centre grows with the opening: open 0 puts each finger 0.045 out,
        // open 1 puts it 0.12 out and tilts it 14° away from the centre.
        float spread = 0.045f + open * 0.075f;
        for (float side : new float[]{-1.0f, 1.0f}) {
            ps.pushPose();
            ps.translate(0.0, GRIPPER, side * spread);
            ps.mulPose(Axis.XP.rotationDegrees(side * open * 14.0f));
            SawmillGeometry.box(ps, vc, steel, light, 16777215, -0.035f, 0.0f, -0.022f, 0.035f, GRIPPER, 0.022f);
            // Each finger's tip block points toward the centre (z -0.05..0 on the + side, 0..0.05
            // on the - side) and covers the top 24% of the finger.
            SawmillGeometry.box(ps, vc, steel, light, 16777215, -0.035f, GRIPPER * 0.76f, side > 0.0f ? -0.05f : 0.0f,
                    0.035f, GRIPPER, side > 0.0f ? 0.0f : 0.05f);
            ps.popPose();
        }
    }

    private void renderHeldItem(PoseStack ps, MultiBufferSource bufferSource, ItemStack stack, int light, int overlay) {
        if (stack == null || stack.isEmpty()) return;
        ps.pushPose();
        // The item sits 0.3875 above the wrist joint, between the fingers, at 0.42 scale.
        ps.translate(0.0, GRIPPER * 1.55f, 0.0);
        ps.scale(0.42f, 0.42f, 0.42f);
        itemRenderer.renderStatic(stack, ItemDisplayContext.FIXED, light, overlay,
            ps, bufferSource, Minecraft.getInstance().level, 0);
        ps.popPose();
    }

    @Override
    public AABB getRenderBoundingBox(SmallUnloadStationBlockEntity be) {
        // Three blocks of margin on every side; an arm pointing straight up tops out at 1.6 + 0.9
        // + 0.8 + 0.5 (gripper body and fingers) = 3.8 above the floor, inside the box top at 4.
        return new AABB(be.getBlockPos()).inflate(3.0);
    }
}
