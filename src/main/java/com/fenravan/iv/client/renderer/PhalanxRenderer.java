/*
 * Draws a rotating gun mount for a block entity. The pedestal, body, gun housing and barrel
 * cluster are built once into shared static meshes by ensureCacheBuilt. Each frame, render replays
 * those meshes under a pose stack turned by the block entity's interpolated yaw, pitch and barrel
 * spin, and draws the radar arm and status light directly. Before unwinding the stack, render
 * copies the muzzle transform so the flash can be drawn afterwards; it then draws bullets in
 * block-local coordinates into a cutout buffer and tracer halos into an emissive translucent
 * buffer, skipping distant ones. render writes cachedGlowU/V before glowSphere and vtx read them,
 * getRenderBoundingBox widens the culling bounds to cover the target and live bullets, and
 * clearCache empties the shared meshes so the next render rebuilds them.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.level.block.entity.military.PhalanxBlockEntity;
import com.fenravan.iv.world.level.block.military.PhalanxBlock;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Block entity renderer for the Phalanx CIWS.
 * Renders the mount with barrel rotation, turret/gun tracking, a status LED,
 * bullet and tracer visuals, muzzle flash and radar rotation.
 */
public class PhalanxRenderer implements BlockEntityRenderer<PhalanxBlockEntity> {

    /**
     * Vanilla block textures on the block atlas, used as flat material colours; every part is
     * drawn with RenderType buffers bound to InventoryMenu.BLOCK_ATLAS, so these sprites must live
     * on that atlas.
     */
    private static final ResourceLocation IRON_LOC = ResourceLocation.withDefaultNamespace("block/iron_block");
    private static final ResourceLocation WHITE_LOC = ResourceLocation.withDefaultNamespace("block/white_concrete");
    private static final ResourceLocation LIGHT_GRAY_LOC = ResourceLocation.withDefaultNamespace("block/light_gray_concrete");
    private static final ResourceLocation GRAY_LOC = ResourceLocation.withDefaultNamespace("block/gray_concrete");
    private static final ResourceLocation DARK_GRAY_LOC = ResourceLocation.withDefaultNamespace("block/polished_deepslate");
    private static final ResourceLocation BLACK_LOC = ResourceLocation.withDefaultNamespace("block/black_concrete");
    private static final ResourceLocation GLOW_LOC = ResourceLocation.withDefaultNamespace("block/glowstone");
    private static final ResourceLocation GOLD_LOC = ResourceLocation.withDefaultNamespace("block/gold_block");
    private static final ResourceLocation GREEN_LOC = ResourceLocation.withDefaultNamespace("block/green_concrete");
    private static final ResourceLocation RED_LOC = ResourceLocation.withDefaultNamespace("block/red_concrete");
    private static final ResourceLocation COPPER_LOC = ResourceLocation.withDefaultNamespace("block/copper_block");
    private static final ResourceLocation DEEPSLATE_LOC = ResourceLocation.withDefaultNamespace("block/deepslate");

    /**
     * Segment counts for round parts: SEG for most cylinders, SEG_HI for the large pedestal and
     * body shells where facets would show most.
     */
    private static final int SEG = 16;
    private static final int SEG_HI = 20;

    /**
     * Model dimensions in block units. PEDESTAL_H, TRAVERSE_H and BODY_H are also reused in render
     * to place the rotating parts on top of the cached meshes, so changing them moves both the
     * baked geometry and the live offsets.
     */
    private static final float PEDESTAL_R_BOT = 0.65F;
    private static final float PEDESTAL_R_TOP = 0.55F;
    private static final float PEDESTAL_H = 0.45F;
    private static final float TRAVERSE_R = 0.5F;
    private static final float TRAVERSE_H = 0.15F;
    private static final float BODY_R_BOT = 0.52F;
    private static final float BODY_R_TOP = 0.48F;
    private static final float BODY_H = 1.2F;
    private static final float RADAR_R = 0.42F;
    private static final float RADAR_H = 0.35F;
    private static final float RADAR_DOME_R = 0.35F;
    private static final float GUN_HOUSING_R = 0.16F;
    private static final float GUN_HOUSING_L = 1.0F;
    private static final float BARREL_R = 0.022F;
    private static final float BARREL_CIRCLE_R = 0.085F;
    private static final float BARREL_L = 1.6F;
    private static final float MUZZLE_BRAKE_R = 0.1F;
    private static final float MUZZLE_BRAKE_L = 0.08F;
    private static final float FLIR_R = 0.08F;
    private static final float FLIR_L = 0.15F;

    private static final int FULL_LIGHT = 0xF000F0;
    /**
     * Half-extents added around the block in getRenderBoundingBox when nothing is firing: 2 blocks
     * sideways and 3 vertically, which gives a 5x7x5 box.
     */
    private static final double IDLE_RENDER_XZ = 2.0;
    private static final double IDLE_RENDER_Y = 3.0;
    private static final double ACTIVE_EFFECT_PADDING = 2.0;
    /**
     * Squared distances, so they can be compared with Vec3.distanceToSqr without a square root:
     * ordinary bullets are skipped beyond 96 blocks, and tracer halos beyond 192, which equals
     * getViewDistance.
     */
    private static final double FULL_BULLET_RENDER_DISTANCE_SQ = 96.0 * 96.0;
    private static final double TRACER_GLOW_RENDER_DISTANCE_SQ = 192.0 * 192.0;
    /**
     * Centre of the glowstone sprite in atlas UV space. render writes these per instance before
     * glowSphere runs, and vtx reads them, so every halo vertex samples the same texel.
     */
    private float cachedGlowU = 0.0F;
    private float cachedGlowV = 0.0F;

    /**
     * The context is not used; all state lives in the static mesh caches and the per-instance glow
     * UVs.
     */
    public PhalanxRenderer(BlockEntityRendererProvider.Context context) {
    }

    /**
     * Nulls all four meshes together. Since ensureCacheBuilt tests only cachedPedestal, the next
     * render call rebuilds every mesh with the sprites current at that moment.
     */
    public static void clearCache() {
        cachedPedestal = null;
        cachedBodyAssembly = null;
        cachedGunHousing = null;
        cachedBarrels = null;
    }

    /**
     * Static, so one set of meshes is shared by every renderer instance and every mount; each
     * holds geometry in the part's own local frame, with no yaw, pitch or spin applied.
     */
    private static CachedMeshRenderer.PrecomputedMesh cachedPedestal = null;
    private static CachedMeshRenderer.PrecomputedMesh cachedBodyAssembly = null;
    private static CachedMeshRenderer.PrecomputedMesh cachedGunHousing = null;
    private static CachedMeshRenderer.PrecomputedMesh cachedBarrels = null;

    /**
     * Builds the four meshes lazily on the first render. The check uses cachedPedestal alone as
     * the built marker, which holds because clearCache clears all four at once and this method
     * assigns all four in one pass.
     */
    private void ensureCacheBuilt() {
        if (cachedPedestal != null) return;
        TextureAtlasSprite iron = getSprite(IRON_LOC);
        TextureAtlasSprite white = getSprite(WHITE_LOC);
        TextureAtlasSprite lgray = getSprite(LIGHT_GRAY_LOC);
        TextureAtlasSprite dgray = getSprite(DARK_GRAY_LOC);
        TextureAtlasSprite black = getSprite(BLACK_LOC);
        TextureAtlasSprite deep = getSprite(DEEPSLATE_LOC);
        TextureAtlasSprite glass = getSprite(ResourceLocation.withDefaultNamespace("block/tinted_glass"));

        // One identity PoseStack is shared by the four builds. Each build method pops every pose
        // it pushes, so each capture starts from identity and records coordinates relative to its
        // part's own origin. Light is passed as 0 here, while renderEntity is given the real light
        // and overlay at draw time.
        PoseStack buildPs = new PoseStack();

        CachedMeshRenderer.VertexCapture cap = new CachedMeshRenderer.VertexCapture();
        renderPedestal(buildPs, cap, iron, dgray, deep, 0);
        cachedPedestal = cap.buildMesh();

        CachedMeshRenderer.VertexCapture cap1 = new CachedMeshRenderer.VertexCapture();
        buildBodyAssembly(buildPs, cap1, iron, white, lgray, dgray, black, glass, 0);
        cachedBodyAssembly = cap1.buildMesh();

        CachedMeshRenderer.VertexCapture cap2 = new CachedMeshRenderer.VertexCapture();
        buildGunHousing(buildPs, cap2, iron, dgray, black, 0);
        cachedGunHousing = cap2.buildMesh();

        CachedMeshRenderer.VertexCapture cap3 = new CachedMeshRenderer.VertexCapture();
        buildBarrels(buildPs, cap3, dgray, black, 0);
        cachedBarrels = cap3.buildMesh();
    }

    /**
     * Body geometry relative to the top of the pedestal: a traverse ring at y=0, the tapered white
     * shell raised by TRAVERSE_H, then ribs, bands, side panels, the radar drum and a stepped dome
     * on top of the shell. render applies the yaw before replaying this mesh, so everything here
     * turns with the mount.
     */
    private void buildBodyAssembly(PoseStack ps, VertexConsumer vc,
            TextureAtlasSprite iron, TextureAtlasSprite white, TextureAtlasSprite lgray,
            TextureAtlasSprite dgray, TextureAtlasSprite black, TextureAtlasSprite glass,
            int light) {
        VehicleGeometryHelper.renderCylinderYCapped(ps, vc, SEG, TRAVERSE_R, TRAVERSE_H, dgray, light);
        ps.pushPose();
        ps.translate(0.0F, -0.02F, 0.0F);
        VehicleGeometryHelper.renderCylinderY(ps, vc, SEG, TRAVERSE_R + 0.04F, 0.04F, iron, light);
        ps.popPose();
        ps.pushPose();
        ps.translate(0.0F, TRAVERSE_H, 0.0F);
        renderTaperedCylinder(ps, vc, SEG_HI, BODY_R_BOT, BODY_R_TOP, BODY_H, white, light);
        renderCapY(ps, vc, SEG_HI, BODY_R_TOP, BODY_H, white, light, true);
        renderCapY(ps, vc, SEG_HI, BODY_R_BOT, 0.0F, white, light, false);
        // Four vertical ribs at 90-degree steps, set 0.005 outside the bottom radius so they do
        // not sink into the tapering shell.
        for (int i = 0; i < 4; i++) {
            float ang = (float) (i * Math.PI / 2.0);
            float sx = (float) Math.cos(ang) * (BODY_R_BOT + 0.005F);
            float sz = (float) Math.sin(ang) * (BODY_R_BOT + 0.005F);
            ps.pushPose();
            ps.translate(sx, 0.0F, sz);
            VehicleGeometryHelper.renderBox(ps, vc, -0.015F, 0.05F, -0.015F, 0.03F, BODY_H - 0.1F, 0.03F, lgray, light);
            ps.popPose();
        }
        for (int i = 0; i < 3; i++) {
            // Three bands evenly spaced from 0.15 to BODY_H-0.15: ringY is 0.15, 0.6 and 1.05.
            // ringR interpolates the taper at that height; for example at 0.6 it is 0.52 -
            // 0.04*0.5 = 0.50, and the band sits 0.01 outside that radius.
            float ringY = 0.15F + i * (BODY_H - 0.3F) / 2.0F;
            float ringR = BODY_R_BOT + (BODY_R_TOP - BODY_R_BOT) * (ringY / BODY_H);
            ps.pushPose();
            ps.translate(0.0F, ringY, 0.0F);
            VehicleGeometryHelper.renderCylinderY(ps, vc, SEG, ringR + 0.01F, 0.025F, lgray, light);
            ps.popPose();
        }
        ps.pushPose();
        ps.translate(BODY_R_BOT - 0.01F, 0.36F, -0.12F);
        VehicleGeometryHelper.renderBox(ps, vc, 0.0F, 0.0F, 0.0F, 0.03F, 0.3F, 0.24F, lgray, light);
        VehicleGeometryHelper.renderBox(ps, vc, 0.025F, 0.12F, 0.08F, 0.02F, 0.06F, 0.08F, iron, light);
        ps.popPose();
        ps.pushPose();
        ps.translate(-BODY_R_BOT + 0.05F, 0.05F, -0.1F);
        VehicleGeometryHelper.renderBox(ps, vc, 0.0F, 0.0F, 0.0F, 0.08F, 0.2F, 0.2F, dgray, light);
        ps.popPose();
        ps.pushPose();
        // Radar section, stacked on top of the body shell. Everything up to the matching pop is
        // relative to the shell top at BODY_H.
        ps.translate(0.0F, BODY_H, 0.0F);
        VehicleGeometryHelper.renderCylinderYCapped(ps, vc, SEG, RADAR_R, RADAR_H, lgray, light);
        ps.pushPose();
        ps.translate(0.0F, RADAR_H * 0.35F, 0.0F);
        VehicleGeometryHelper.renderCylinderY(ps, vc, SEG, RADAR_R + 0.015F, 0.08F, black, light);
        ps.popPose();
        // Five tapered bands stacked from the drum top, each narrowing to the next band's radius
        // and the last to 0.02. Their heights add up to 0.24, so the dome peak is RADAR_H + 0.24 =
        // 0.59 above the shell top, which is the domeTopY that render uses to seat the radar arm.
        float cumH = RADAR_H;
        float[] domeR = { RADAR_DOME_R, 0.3F, 0.22F, 0.12F, 0.04F };
        float[] domeH = { 0.06F, 0.06F, 0.05F, 0.04F, 0.03F };
        for (int i = 0; i < domeR.length; i++) {
            ps.pushPose();
            ps.translate(0.0F, cumH, 0.0F);
            float nextR = (i + 1 < domeR.length) ? domeR[i + 1] : 0.02F;
            renderTaperedCylinder(ps, vc, SEG, domeR[i], nextR, domeH[i], lgray, light);
            ps.popPose();
            cumH += domeH[i];
        }
        ps.pushPose();
        ps.translate(RADAR_R - 0.02F, RADAR_H * 0.5F, 0.0F);
        // The 90-degree Z rotation lays the Y-axis cylinder along the X axis, forming a round
        // sensor sticking out of the side of the drum; the glass disc below uses the same turn
        // further out at 0.55.
        ps.mulPose(Axis.ZP.rotationDegrees(90.0F));
        VehicleGeometryHelper.renderCylinderYCapped(ps, vc, 8, 0.08F, 0.15F, black, light);
        ps.popPose();
        ps.pushPose();
        ps.translate(0.55F, RADAR_H * 0.5F, 0.0F);
        ps.mulPose(Axis.ZP.rotationDegrees(90.0F));
        VehicleGeometryHelper.renderCylinderYCapped(ps, vc, 8, 0.07F, 0.02F, glass, light);
        ps.popPose();
        ps.popPose();
        ps.pushPose();
        // Two black strips on opposite sides of the shell, one at -X placed against the bottom
        // radius and one at +X placed against the top radius.
        ps.translate(-BODY_R_BOT + 0.02F, 0.1F, 0.0F);
        VehicleGeometryHelper.renderBox(ps, vc, 0.0F, 0.0F, -0.03F, 0.04F, 0.72F, 0.06F, black, light);
        ps.popPose();
        ps.pushPose();
        ps.translate(BODY_R_TOP - 0.02F, 0.1F, 0.0F);
        VehicleGeometryHelper.renderBox(ps, vc, 0.0F, 0.0F, -0.03F, 0.04F, 0.72F, 0.06F, black, light);
        ps.popPose();
        ps.popPose();
    }

    /**
     * Gun housing built along +Z from the pitch pivot: a capped tube, two iron collars, and a
     * muzzle brake at z=2.45, whose 0.08 length ends near 2.53. The barrels, offset 0.9 in render
     * and BARREL_L long, end at 2.5, inside the brake.
     */
    private void buildGunHousing(PoseStack ps, VertexConsumer vc,
            TextureAtlasSprite iron, TextureAtlasSprite dgray, TextureAtlasSprite black, int light) {
        VehicleGeometryHelper.renderCylinderZCapped(ps, vc, SEG, GUN_HOUSING_R, GUN_HOUSING_L, dgray, light);
        ps.pushPose();
        ps.translate(0.0F, 0.0F, -0.02F);
        VehicleGeometryHelper.renderCylinderZ(ps, vc, SEG, GUN_HOUSING_R + 0.03F, 0.06F, iron, light);
        ps.popPose();
        ps.pushPose();
        ps.translate(0.0F, 0.0F, 0.5F);
        VehicleGeometryHelper.renderCylinderZ(ps, vc, SEG, GUN_HOUSING_R + 0.02F, 0.04F, iron, light);
        ps.popPose();
        ps.pushPose();
        ps.translate(0.0F, 0.0F, 2.4499998F);
        VehicleGeometryHelper.renderCylinderZCapped(ps, vc, SEG, MUZZLE_BRAKE_R, MUZZLE_BRAKE_L, dgray, light);
        // Four small black slots at 90-degree steps around the brake, pulled in to 95% of its
        // radius so they sit on its surface.
        for (int i = 0; i < 4; i++) {
            float ang = (float) (i * Math.PI / 2.0);
            float sx = (float) Math.cos(ang) * MUZZLE_BRAKE_R;
            float sy = (float) Math.sin(ang) * MUZZLE_BRAKE_R;
            ps.pushPose();
            ps.translate(sx * 0.95F, sy * 0.95F, 0.01F);
            VehicleGeometryHelper.renderBox(ps, vc, -0.01F, -0.01F, 0.0F, 0.02F, 0.02F, 0.06F, black, light);
            ps.popPose();
        }
        ps.popPose();
    }

    /**
     * Six barrels, 6-sided each, on a 0.085 circle at 60-degree steps around the Z axis, plus a
     * thinner central rod of 1.44. They are built unrotated, so the barrelRot applied in render
     * spins the whole cluster about its axis.
     */
    private void buildBarrels(PoseStack ps, VertexConsumer vc,
            TextureAtlasSprite dgray, TextureAtlasSprite black, int light) {
        int numBarrels = 6;
        for (int i = 0; i < numBarrels; i++) {
            float ang = (float) (i * Math.PI * 2.0 / numBarrels);
            float bx = (float) Math.cos(ang) * BARREL_CIRCLE_R;
            float by = (float) Math.sin(ang) * BARREL_CIRCLE_R;
            ps.pushPose();
            ps.translate(bx, by, 0.0F);
            VehicleGeometryHelper.renderCylinderZCapped(ps, vc, 6, BARREL_R, BARREL_L, black, light);
            ps.popPose();
        }
        VehicleGeometryHelper.renderCylinderZCapped(ps, vc, 8, BARREL_R - 0.007F, 1.4399999F, dgray, light);
    }

    @Override
    public void render(PhalanxBlockEntity be, float pt, PoseStack ps,
            MultiBufferSource buf, int light, int overlay) {
        // Skips removed entities and any block state that is not a PhalanxBlock, since FACING is
        // read from that block's properties just below.
        if (be == null || be.isRemoved()) return;
        BlockState state = be.getBlockState();
        if (!(state.getBlock() instanceof PhalanxBlock)) return;
        ensureCacheBuilt();

        Direction facing = state.getValue(PhalanxBlock.FACING);
        // These getters take the partial tick pt, so yaw, pitch, radar and barrel angles move
        // smoothly between game ticks.
        float yaw = be.getYaw(pt);
        float pitch = be.getPitch(pt);
        float radarRot = be.getRadarRotation(pt);
        float barrelRot = be.getBarrelRotation(pt);
        boolean firing = be.isFiring();
        boolean flash = be.showMuzzleFlash();

        TextureAtlasSprite iron = getSprite(IRON_LOC);
        TextureAtlasSprite black = getSprite(BLACK_LOC);
        TextureAtlasSprite glow = getSprite(GLOW_LOC);
        TextureAtlasSprite gold = getSprite(GOLD_LOC);
        // Stores the glowstone sprite's centre UV for vtx. It must happen before the glowSphere
        // calls at the end of this method.
        cachedGlowU = (glow.getU0() + glow.getU1()) / 2.0F;
        cachedGlowV = (glow.getV0() + glow.getV1()) / 2.0F;

        // One cutout, no-cull buffer serves the cached meshes, radar arm, LED, flash boxes and
        // solid bullets. With no-cull, faces show whichever way their vertices wind.
        VertexConsumer vc = buf.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));
        Matrix4f muzzleMatrix = null;

        ps.pushPose();
        // Moves to the block's horizontal centre; y stays at the block floor, so the pedestal
        // stands on it.
        ps.translate(0.5, 0.0, 0.5);

        // The pedestal is drawn before the yaw rotation, so it stays fixed while everything above
        // turns.
        cachedPedestal.renderEntity(ps, vc, light, overlay);

        ps.pushPose();
        ps.translate(0.0F, PEDESTAL_H, 0.0F);
        // Body yaw about Y. The angle is negated, and computeTracerData uses the same -yaw when
        // placing the muzzle.
        ps.mulPose(Axis.YP.rotationDegrees(-yaw));
        cachedBodyAssembly.renderEntity(ps, vc, light, overlay);

        ps.pushPose();
        // The radar arm seat adds up to 0.15 (TRAVERSE_H) + BODY_H 1.2 + 0.59 (drum plus dome
        // bands) = 1.94, the dome peak of the cached body. The arm spins by radarRot on top of the
        // yaw.
        ps.translate(0.0F, 0.15F, 0.0F);
        ps.translate(0.0F, BODY_H, 0.0F);
        float domeTopY = 0.59F;
        ps.translate(0.0F, domeTopY, 0.0F);
        ps.mulPose(Axis.YP.rotationDegrees(radarRot));
        VehicleGeometryHelper.renderCylinderYCapped(ps, vc, 6, 0.025F, 0.12F, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -0.20F, 0.10F, -0.015F, 0.40F, 0.04F, 0.03F, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -0.03F, 0.08F, -0.04F, 0.06F, 0.06F, 0.03F, black, light);
        ps.popPose();

        ps.pushPose();
        // Gun pivot: TRAVERSE_H 0.15 + 0.42 above the body base and 0.52 forward, just outside the
        // 0.52 bottom radius of the shell. The pitch turns about X at that point, so the housing
        // and barrels tilt together.
        ps.translate(0.0F, TRAVERSE_H, 0.0F);
        float gunMountY = 0.42000002F;
        ps.translate(0.0F, gunMountY, 0.52F);
        ps.mulPose(Axis.XP.rotationDegrees(-pitch));
        cachedGunHousing.renderEntity(ps, vc, light, overlay);

        ps.pushPose();
        // Barrels start 0.9 along the housing and spin about their own Z axis by barrelRot, nested
        // inside the pitch so they stay aligned with the housing.
        ps.translate(0.0F, 0.0F, 0.9F);
        ps.mulPose(Axis.ZP.rotationDegrees(barrelRot));
        cachedBarrels.renderEntity(ps, vc, light, overlay);
        ps.popPose();

        // Copies the pose at z=2.55, just past the brake front near 2.53. The copy keeps the full
        // muzzle transform after the stack is popped, so the flash can be drawn later from it.
        if (flash || firing) {
            float muzzleTipZ = 2.55F;
            ps.pushPose();
            ps.translate(0.0F, 0.0F, muzzleTipZ);
            muzzleMatrix = new Matrix4f(ps.last().pose());
            ps.popPose();
        }

        ps.pushPose();
        // Status light on the back of the mount, opposite the gun: 1.2525 up and at z = -0.43,
        // just inside the top radius. It is still inside the pitched gun frame.
        ps.translate(0.0F, 1.2525F, -BODY_R_TOP + 0.05F);
        // Red when inactive or firing, green when active and idle. The colour arguments follow the
        // same rule: firing or inactive gives (0xFF,0x32,0x32), active and idle gives
        // (0x32,0xFF,0x32).
        TextureAtlasSprite led = !be.isActive() ? getSprite(RED_LOC) : firing ? getSprite(RED_LOC) : getSprite(GREEN_LOC);
        VehicleGeometryHelper.renderGlowBox(ps, vc, -0.04F, -0.03F, 0.0F, 0.08F, 0.06F, 0.02F,
                firing ? 0xFF : (be.isActive() ? 0x32 : 0xFF), be.isActive() ? (firing ? 0x32 : 0xFF) : 0x32, 0x32,
                0xFF, 0xF000F0, led);
        ps.popPose();

        // These pops unwind the gun, yaw and centring poses in reverse order, so ps is back at the
        // block's own origin. Bullet coordinates are stored relative to that origin.
        ps.popPose();

        ps.popPose();

        ps.popPose();

        // muzzleMatrix is set exactly when flash or firing is true, so hasEffects follows that
        // flag while also guarding the null matrix.
        boolean hasEffects = (flash || firing) && muzzleMatrix != null;
        boolean hasBullets = !be.getActiveBullets().isEmpty();
        net.minecraft.world.phys.Vec3 cameraPos = null;
        // The camera position is in world space, so the culling checks add the block origin to
        // each bullet's block-local position.
        cameraPos = net.minecraft.client.Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();

        // The block position hash offsets the phase so neighbouring mounts pulse out of step.
        // flashPulse ranges from 0.4 to 1.2; at its peak flashSz1 is 0.54 and flashSz2 is 0.84.
        float flashTime = (be.getBlockPos().hashCode() + pt * 10.0F);
        float flashPulse = 0.8F + 0.4F * (float) Math.sin(flashTime * 15.0F);
        float flashSz1 = 0.45F * flashPulse;
        float flashSz2 = 0.7F * flashPulse;

        PoseStack flashPs = null;
        if (hasEffects) {
            // A fresh stack whose top pose is the saved muzzle matrix, so the flash geometry below
            // is in muzzle space, with +Z pointing out of the barrels.
            flashPs = new PoseStack();
            flashPs.last().pose().set(muzzleMatrix);
        }

        if (hasEffects) {
            // Two thin crossed planes, one horizontal and one vertical, each flashSz2*2 wide and
            // flashSz1 deep along +Z, form a plus-shaped flash. The ±45-degree pair below is
            // smaller and more orange, and the last box is a small white core.
            VehicleGeometryHelper.renderGlowBox(flashPs, vc, -flashSz2, -0.02F, 0.0F, flashSz2 * 2.0F, 0.04F, flashSz1, 0xFF, 0xFF, 0x96, 0xFF, 0xF000F0, glow);
            VehicleGeometryHelper.renderGlowBox(flashPs, vc, -0.02F, -flashSz2, 0.0F, 0.04F, flashSz2 * 2.0F, flashSz1, 0xFF, 0xFF, 0x96, 0xFF, 0xF000F0, glow);

            flashPs.pushPose();
            flashPs.mulPose(Axis.ZP.rotationDegrees(45.0F));
            VehicleGeometryHelper.renderGlowBox(flashPs, vc, -flashSz1 * 0.7F, -0.015F, 0.0F, flashSz1 * 1.4F, 0.03F, flashSz1 * 0.8F, 0xFF, 0xDC, 0x64, 0xFF, 0xF000F0, glow);
            flashPs.popPose();
            flashPs.pushPose();
            flashPs.mulPose(Axis.ZP.rotationDegrees(-45.0F));
            VehicleGeometryHelper.renderGlowBox(flashPs, vc, -flashSz1 * 0.7F, -0.015F, 0.0F, flashSz1 * 1.4F, 0.03F, flashSz1 * 0.8F, 0xFF, 0xDC, 0x64, 0xFF, 0xF000F0, glow);
            flashPs.popPose();

            VehicleGeometryHelper.renderGlowBox(flashPs, vc, -0.06F, -0.06F, 0.0F, 0.12F, 0.12F, 0.05F, 0xFF, 0xFF, 0xFF, 0xFF, 0xF000F0, glow);
        }

        // Uses ps, now back at the block origin, because bullet coordinates are relative to the
        // block position.
        if (hasBullets) {
            renderBulletsSolid(ps, vc, be, pt, cameraPos);
        }

        if (hasEffects || hasBullets) {
            // The emissive translucent buffer is requested only when flash halos or bullets exist,
            // so idle mounts touch just the cutout buffer.
            VertexConsumer glowVc = buf.getBuffer(RenderType.entityTranslucentEmissive(InventoryMenu.BLOCK_ATLAS));

            if (hasEffects) {
                // Two layered halos centred slightly ahead of the muzzle: an outer orange one at
                // low alpha 0x46 with radius flashSz2*2.8 (about 1.96 at flashSz2 0.7), and a
                // brighter, smaller inner one.
                glowSphere(flashPs, glowVc, 0.0F, 0.0F, flashSz1 * 0.3F, flashSz2 * 2.8F, 0xFF, 0x78, 0x0A, 0x46);
                glowSphere(flashPs, glowVc, 0.0F, 0.0F, flashSz1 * 0.3F, flashSz2 * 1.8F, 0xFF, 0xC8, 0x32, 0x82);
            }

            if (hasBullets) {
                renderBulletsGlow(ps, glowVc, be, pt, cameraPos);
            }
        }
    }

    /**
     * Fixed base in block-local space: a dark drum tapering from 0.65 to 0.55 over 0.45 with both
     * ends capped, a wider iron flange sunk 0.04 below the floor, trim bands at the foot and the
     * top, and six bolts on a 0.71 circle.
     */
    private void renderPedestal(PoseStack ps, VertexConsumer vc, TextureAtlasSprite iron,
            TextureAtlasSprite dgray, TextureAtlasSprite deep, int light) {
        renderTaperedCylinder(ps, vc, SEG_HI, PEDESTAL_R_BOT, PEDESTAL_R_TOP, PEDESTAL_H, dgray, light);
        renderCapY(ps, vc, SEG_HI, PEDESTAL_R_BOT, 0.0F, dgray, light, false);
        renderCapY(ps, vc, SEG_HI, PEDESTAL_R_TOP, PEDESTAL_H, dgray, light, true);
        ps.pushPose();
        ps.translate(0.0F, -0.04F, 0.0F);
        VehicleGeometryHelper.renderCylinderYCapped(ps, vc, SEG, PEDESTAL_R_BOT + 0.10F, 0.04F, iron, light);
        ps.popPose();
        VehicleGeometryHelper.renderCylinderY(ps, vc, SEG, PEDESTAL_R_BOT + 0.03F, 0.05F, iron, light);
        ps.pushPose();
        ps.translate(0.0F, PEDESTAL_H - 0.05F, 0.0F);
        VehicleGeometryHelper.renderCylinderY(ps, vc, SEG, PEDESTAL_R_TOP + 0.03F, 0.05F, iron, light);
        ps.popPose();
        int numBolts = 6;
        for (int i = 0; i < numBolts; i++) {
            float ang = (float) (i * Math.PI * 2.0 / numBolts);
            float bx = (float) Math.cos(ang) * (PEDESTAL_R_BOT + 0.06F);
            float bz = (float) Math.sin(ang) * (PEDESTAL_R_BOT + 0.06F);
            ps.pushPose();
            ps.translate(bx, -0.04F, bz);
            VehicleGeometryHelper.renderCylinderYCapped(ps, vc, 6, 0.03F, 0.06F, iron, light);
            ps.popPose();
        }
    }

    /**
     * Side wall of a cone frustum: one quad per segment joins the bottom ring at y=0 to the top
     * ring at height. Index n wraps to 0 on the last segment to close the ring. The normal is
     * horizontal, so the slope of the taper is ignored in lighting.
     */
    private void renderTaperedCylinder(PoseStack ps, VertexConsumer vc, int segments,
            float rBot, float rTop, float height, TextureAtlasSprite sp, int light) {
        Matrix4f m = ps.last().pose();
        for (int i = 0; i < segments; i++) {
            int n = (i + 1) % segments;
            float x1b = rBot * VehicleGeometryHelper.cos(i, segments);
            float z1b = rBot * VehicleGeometryHelper.sin(i, segments);
            float x2b = rBot * VehicleGeometryHelper.cos(n, segments);
            float z2b = rBot * VehicleGeometryHelper.sin(n, segments);
            float x1t = rTop * VehicleGeometryHelper.cos(i, segments);
            float z1t = rTop * VehicleGeometryHelper.sin(i, segments);
            float x2t = rTop * VehicleGeometryHelper.cos(n, segments);
            float z2t = rTop * VehicleGeometryHelper.sin(n, segments);
            float nx = (VehicleGeometryHelper.cos(i, segments) + VehicleGeometryHelper.cos(n, segments)) / 2.0F;
            float nz = (VehicleGeometryHelper.sin(i, segments) + VehicleGeometryHelper.sin(n, segments)) / 2.0F;
            // The average of the two edge directions is shorter than the directions themselves, so
            // it is renormalised. The len guard avoids dividing by zero when the two directions
            // cancel out.
            float len = (float) Math.sqrt(nx * nx + nz * nz);
            if (len > 0.0F) { nx /= len; nz /= len; }
            VehicleGeometryHelper.addQuad(vc, m, x1b, 0.0F, z1b, x2b, 0.0F, z2b, x2t, height, z2t, x1t, height, z1t, sp, light, nx, 0.0F, nz);
        }
    }

    /**
     * Flat disc at height y, drawn as a triangle fan around the centre. For the bottom face the
     * two rim vertices are swapped and the normal points down, so the winding faces -Y.
     */
    private void renderCapY(PoseStack ps, VertexConsumer vc, int segments, float radius, float y,
            TextureAtlasSprite sp, int light, boolean top) {
        Matrix4f m = ps.last().pose();
        for (int i = 0; i < segments; i++) {
            int n = (i + 1) % segments;
            float x1 = radius * VehicleGeometryHelper.cos(i, segments);
            float z1 = radius * VehicleGeometryHelper.sin(i, segments);
            float x2 = radius * VehicleGeometryHelper.cos(n, segments);
            float z2 = radius * VehicleGeometryHelper.sin(n, segments);
            if (top) {
                VehicleGeometryHelper.addTri(vc, m, 0, y, 0, x1, y, z1, x2, y, z2, sp, light, 0, 1, 0);
            } else {
                VehicleGeometryHelper.addTri(vc, m, 0, y, 0, x2, y, z2, x1, y, z1, sp, light, 0, -1, 0);
            }
        }
    }

    /**
     * Returns block-local muzzle position, distance and direction angles toward the target, plus a
     * pulse and animation phase, packed as {mx, my, mz, beamLen, bYaw, bPitch, pulse, animT}. It
     * returns null with no target or when the target is within 0.5 of the muzzle. 1.02 equals
     * PEDESTAL_H + TRAVERSE_H + the 0.42 mount height, and 3.02 equals 0.52 + 0.9 + BARREL_L.
     */
    private float[] computeTracerData(PhalanxBlockEntity be, float pt) {
        net.minecraft.world.phys.Vec3 tgt = be.getTargetPosition();
        if (tgt == null) return null;
        float yaw = be.getYaw(pt);
        float pitch = be.getPitch(pt);
        float yawRad = (float) Math.toRadians(-yaw);
        float pitchRad = (float) Math.toRadians(-pitch);
        float muzzleDist = 3.02F;
        float gunH = 1.02F;
        float cosPitch = (float) Math.cos(pitchRad);
        float sinPitch = (float) Math.sin(pitchRad);
        float cosYaw = (float) Math.cos(yawRad);
        float sinYaw = (float) Math.sin(yawRad);
        float fwdZ = muzzleDist * cosPitch;
        float fwdY = muzzleDist * sinPitch;
        float mx = 0.5F + fwdZ * sinYaw;
        float my = gunH + fwdY;
        float mz = 0.5F + fwdZ * cosYaw;
        float ex = (float)(tgt.x - be.getBlockPos().getX());
        float ey = (float)(tgt.y - be.getBlockPos().getY());
        float ez = (float)(tgt.z - be.getBlockPos().getZ());
        float dx = ex - mx, dy = ey - my, dz = ez - mz;
        float beamLen = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (beamLen < 0.5F) return null;
        float dirX = dx / beamLen, dirY = dy / beamLen, dirZ = dz / beamLen;
        double hDist = Math.sqrt((double) dirX * dirX + (double) dirZ * dirZ);
        // A direction straight along +Z gives bYaw 0, and one along +X gives atan2(-1, 0) = -90
        // degrees. bPitch is measured from the horizontal part of the direction.
        float bYaw = (float) Math.toDegrees(Math.atan2(-dirX, dirZ));
        float bPitch = (float) Math.toDegrees(Math.atan2(dirY, hDist));
        float time = (be.getBlockPos().hashCode() & 0xFFF) + pt;
        float pulse = 0.8F + 0.2F * (float) Math.sin(time * 8.0F);
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        long gameTime = mc.level != null ? mc.level.getGameTime() : 0;
        // Cycles from 0 to 1 every 3 game ticks; for example gameTime%3 = 2 with pt 0.5 gives
        // 2.5/3 ≈ 0.83. The 0xFFF mask above keeps the hash-based time small so sin keeps float
        // precision.
        float animT = ((gameTime % 3 + pt) / 3.0f);
        return new float[]{mx, my, mz, beamLen, bYaw, bPitch, pulse, animT};
    }

    /**
     * Unit circle directions at 60-degree steps, computed once in the static block and shared by
     * every bullet.
     */
    private static final int BULLET_SIDES = 6;
    private static final float[] BULLET_COS = new float[BULLET_SIDES];
    private static final float[] BULLET_SIN = new float[BULLET_SIDES];
    static {
        for (int i = 0; i < BULLET_SIDES; i++) {
            double ang = i * 2.0 * Math.PI / BULLET_SIDES;
            BULLET_COS[i] = (float) Math.cos(ang);
            BULLET_SIN[i] = (float) Math.sin(ang);
        }
    }

    /**
     * Despite its name, this draws a six-sided pointed slug along the pose's Z axis, 2.5×radius
     * long: a nose cone from the tip to ring1, a body from ring1 to ring2, a taper to a
     * 0.85×radius base, and a flat base cap. With radius 0.04: tip at cz+0.05, ring1 at cz+0.0175,
     * ring2 at cz-0.01, base at cz-0.05. Every vertex samples the sprite's centre UV.
     */
    private void renderBulletSphere(PoseStack ps, VertexConsumer vc,
            float cx, float cy, float cz, float radius, int r, int g, int b, int a, TextureAtlasSprite sprite, int light) {
        Matrix4f m = ps.last().pose();
        float u = (sprite.getU0() + sprite.getU1()) / 2.0F;
        float v = (sprite.getV0() + sprite.getV1()) / 2.0F;
        float len = radius * 2.5F;
        float halfLen = len * 0.5F;

        float tipZ = cz + halfLen;
        float ring1Z = cz + halfLen * 0.35F;
        float ring2Z = cz - halfLen * 0.20F;
        float baseZ = cz - halfLen;

        float ring1R = radius * 0.55F;
        float ring2R = radius;

        for (int i = 0; i < BULLET_SIDES; i++) {
            int n = (i + 1) % BULLET_SIDES;
            float x1 = cx + BULLET_COS[i] * ring1R;
            float y1 = cy + BULLET_SIN[i] * ring1R;
            float x2 = cx + BULLET_COS[n] * ring1R;
            float y2 = cy + BULLET_SIN[n] * ring1R;
            // The tip vertex is emitted twice, so each four-vertex quad collapses into a triangle
            // in the quad-based buffer. The base cap below repeats its centre vertex the same way.
            vc.addVertex(m, cx, cy, tipZ).setColor(r, g, b, a).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(BULLET_COS[i], BULLET_SIN[i], 0.5F);
            vc.addVertex(m, cx, cy, tipZ).setColor(r, g, b, a).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(BULLET_COS[i], BULLET_SIN[i], 0.5F);
            vc.addVertex(m, x2, y2, ring1Z).setColor(r, g, b, a).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(BULLET_COS[n], BULLET_SIN[n], 0.3F);
            vc.addVertex(m, x1, y1, ring1Z).setColor(r, g, b, a).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(BULLET_COS[i], BULLET_SIN[i], 0.3F);
        }
        for (int i = 0; i < BULLET_SIDES; i++) {
            int n = (i + 1) % BULLET_SIDES;
            float x1a = cx + BULLET_COS[i] * ring1R, y1a = cy + BULLET_SIN[i] * ring1R;
            float x2a = cx + BULLET_COS[n] * ring1R, y2a = cy + BULLET_SIN[n] * ring1R;
            float x1b = cx + BULLET_COS[i] * ring2R, y1b = cy + BULLET_SIN[i] * ring2R;
            float x2b = cx + BULLET_COS[n] * ring2R, y2b = cy + BULLET_SIN[n] * ring2R;
            vc.addVertex(m, x1a, y1a, ring1Z).setColor(r, g, b, a).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(BULLET_COS[i], BULLET_SIN[i], 0.0F);
            vc.addVertex(m, x2a, y2a, ring1Z).setColor(r, g, b, a).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(BULLET_COS[n], BULLET_SIN[n], 0.0F);
            vc.addVertex(m, x2b, y2b, ring2Z).setColor(r, g, b, a).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(BULLET_COS[n], BULLET_SIN[n], 0.0F);
            vc.addVertex(m, x1b, y1b, ring2Z).setColor(r, g, b, a).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(BULLET_COS[i], BULLET_SIN[i], 0.0F);
        }
        float baseR = radius * 0.85F;
        for (int i = 0; i < BULLET_SIDES; i++) {
            int n = (i + 1) % BULLET_SIDES;
            float x1a = cx + BULLET_COS[i] * ring2R, y1a = cy + BULLET_SIN[i] * ring2R;
            float x2a = cx + BULLET_COS[n] * ring2R, y2a = cy + BULLET_SIN[n] * ring2R;
            float x1b = cx + BULLET_COS[i] * baseR, y1b = cy + BULLET_SIN[i] * baseR;
            float x2b = cx + BULLET_COS[n] * baseR, y2b = cy + BULLET_SIN[n] * baseR;
            vc.addVertex(m, x1a, y1a, ring2Z).setColor(r, g, b, a).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(BULLET_COS[i], BULLET_SIN[i], 0.0F);
            vc.addVertex(m, x2a, y2a, ring2Z).setColor(r, g, b, a).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(BULLET_COS[n], BULLET_SIN[n], 0.0F);
            vc.addVertex(m, x2b, y2b, baseZ).setColor(r, g, b, a).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(BULLET_COS[n], BULLET_SIN[n], -0.3F);
            vc.addVertex(m, x1b, y1b, baseZ).setColor(r, g, b, a).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(BULLET_COS[i], BULLET_SIN[i], -0.3F);
        }
        for (int i = 0; i < BULLET_SIDES; i++) {
            int n = (i + 1) % BULLET_SIDES;
            float x1 = cx + BULLET_COS[i] * baseR, y1 = cy + BULLET_SIN[i] * baseR;
            float x2 = cx + BULLET_COS[n] * baseR, y2 = cy + BULLET_SIN[n] * baseR;
            vc.addVertex(m, cx, cy, baseZ).setColor(r, g, b, a).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 0, -1);
            vc.addVertex(m, cx, cy, baseZ).setColor(r, g, b, a).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 0, -1);
            vc.addVertex(m, x1, y1, baseZ).setColor(r, g, b, a).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 0, -1);
            vc.addVertex(m, x2, y2, baseZ).setColor(r, g, b, a).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 0, -1);
        }
    }

    /**
     * Draws the solid bodies: tracers as larger gold slugs at radius 0.055, ordinary rounds as
     * grey iron slugs at radius 0.038, all at full brightness. Only non-tracers are dropped beyond
     * 96 blocks from the camera.
     */
    private void renderBulletsSolid(PoseStack ps, VertexConsumer vc, PhalanxBlockEntity be, float pt, net.minecraft.world.phys.Vec3 cameraPos) {
        java.util.List<PhalanxBlockEntity.ClientBullet> bullets = be.getActiveBullets();
        if (bullets.isEmpty()) return;

        TextureAtlasSprite iron = getSprite(IRON_LOC);
        TextureAtlasSprite gold = getSprite(GOLD_LOC);

        double originX = be.getBlockPos().getX();
        double originY = be.getBlockPos().getY();
        double originZ = be.getBlockPos().getZ();
        for (PhalanxBlockEntity.ClientBullet b : bullets) {
            // Steps back from the stored position along (dx,dy,dz) by 8×(1−pt). At pt 0 the bullet
            // is drawn 8 deltas behind, at pt 0.25 it is 6 behind, and at pt 1 it is at the stored
            // position.
            float bx = (float)(b.x - b.dx * 8.0 * (1.0 - pt));
            float by = (float)(b.y - b.dy * 8.0 * (1.0 - pt));
            float bz = (float)(b.z - b.dz * 8.0 * (1.0 - pt));
            if (!b.isTracer && cameraPos != null
                    && cameraPos.distanceToSqr(originX + bx, originY + by, originZ + bz) > FULL_BULLET_RENDER_DISTANCE_SQ) {
                continue;
            }
            if (b.isTracer) {
                renderBulletSphere(ps, vc, bx, by, bz, 0.055F, 0xFF, 0xC8, 0x32, 0xFF, gold, 0xF000F0);
            } else {
                renderBulletSphere(ps, vc, bx, by, bz, 0.038F, 0xB4, 0xAA, 0xA0, 0xFF, iron, 0xF000F0);
            }
        }
    }

    /**
     * Adds two translucent halos, radius 0.16 and 0.3, around tracer rounds only. It uses the same
     * interpolation as the solid pass and culls beyond 192 blocks.
     */
    private void renderBulletsGlow(PoseStack ps, VertexConsumer glowVc, PhalanxBlockEntity be, float pt, net.minecraft.world.phys.Vec3 cameraPos) {
        java.util.List<PhalanxBlockEntity.ClientBullet> bullets = be.getActiveBullets();
        if (bullets.isEmpty()) return;
        TextureAtlasSprite glow = getSprite(GLOW_LOC);
        double originX = be.getBlockPos().getX();
        double originY = be.getBlockPos().getY();
        double originZ = be.getBlockPos().getZ();

        for (PhalanxBlockEntity.ClientBullet b : bullets) {
            if (!b.isTracer) continue;
            float bx = (float)(b.x - b.dx * 8.0 * (1.0 - pt));
            float by = (float)(b.y - b.dy * 8.0 * (1.0 - pt));
            float bz = (float)(b.z - b.dz * 8.0 * (1.0 - pt));
            if (cameraPos != null && cameraPos.distanceToSqr(originX + bx, originY + by, originZ + bz) > TRACER_GLOW_RENDER_DISTANCE_SQ) {
                continue;
            }
            renderBulletSphere(ps, glowVc, bx, by, bz, 0.16F, 0xFF, 0xB4, 0x1E, 0x96, glow, 0xF000F0);
            renderBulletSphere(ps, glowVc, bx, by, bz, 0.3F, 0xFF, 0x64, 0x0A, 0x3C, glow, 0xF000F0);
        }
    }

    /**
     * Three axis-aligned squares crossing at the centre, in the XY, YZ and XZ planes: 12 vertices,
     * or three quads. The halo reads as a glow from any viewing angle without facing the camera.
     */
    private void glowSphere(PoseStack ps, VertexConsumer vc,
            float x, float y, float z, float r, int cr, int cg, int cb, int ca) {
        Matrix4f m = ps.last().pose();
        vtx(vc, m, x - r, y - r, z, cr, cg, cb, ca);
        vtx(vc, m, x - r, y + r, z, cr, cg, cb, ca);
        vtx(vc, m, x + r, y + r, z, cr, cg, cb, ca);
        vtx(vc, m, x + r, y - r, z, cr, cg, cb, ca);
        vtx(vc, m, x, y - r, z - r, cr, cg, cb, ca);
        vtx(vc, m, x, y + r, z - r, cr, cg, cb, ca);
        vtx(vc, m, x, y + r, z + r, cr, cg, cb, ca);
        vtx(vc, m, x, y - r, z + r, cr, cg, cb, ca);
        vtx(vc, m, x - r, y, z - r, cr, cg, cb, ca);
        vtx(vc, m, x - r, y, z + r, cr, cg, cb, ca);
        vtx(vc, m, x + r, y, z + r, cr, cg, cb, ca);
        vtx(vc, m, x + r, y, z - r, cr, cg, cb, ca);
    }

    /**
     * Every halo vertex uses full brightness, a fixed upward normal and the glowstone centre UV
     * stored by render.
     */
    private void vtx(VertexConsumer vc, Matrix4f m, float x, float y, float z,
            int r, int g, int b, int a) {
        vc.addVertex(m, x, y, z)
                .setColor(r, g, b, a).setUv(cachedGlowU, cachedGlowV)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(0xF000F0).setNormal(0, 1, 0);
    }

    private static TextureAtlasSprite getSprite(ResourceLocation loc) {
        return SpriteCache.get(loc);
    }

    @Override
    public int getViewDistance() {
        // Matches TRACER_GLOW_RENDER_DISTANCE_SQ (192 squared), so tracer halos are not culled
        // before the block entity itself drops out of range.
        return 192;
    }

    @Override
    public boolean shouldRenderOffScreen(PhalanxBlockEntity be) {
        // Returning false leaves visibility to getRenderBoundingBox, which is why that box grows
        // to cover the target and bullets.
        return false;
    }

    /**
     * Culling bounds: the block inflated by 2 sideways and 3 vertically, extended to the target ±2
     * while firing or flashing, and to each bullet ±0.5. For a block at (10,64,10) with target
     * (30,70,10), the result spans x 8..32, y 61..72, z 8..13. A null entity gets an empty box at
     * the world origin.
     */
    @Override
    public net.minecraft.world.phys.AABB getRenderBoundingBox(PhalanxBlockEntity be) {
        if (be == null) {
            return new net.minecraft.world.phys.AABB(0.0, 0.0, 0.0, 0.0, 0.0, 0.0);
        }
        net.minecraft.world.phys.AABB box = new net.minecraft.world.phys.AABB(be.getBlockPos())
                .inflate(IDLE_RENDER_XZ, IDLE_RENDER_Y, IDLE_RENDER_XZ);

        if (be.isFiring() || be.showMuzzleFlash()) {
            net.minecraft.world.phys.Vec3 target = be.getTargetPosition();
            if (target != null) {
                box = box.minmax(new net.minecraft.world.phys.AABB(target, target).inflate(ACTIVE_EFFECT_PADDING));
            }
        }

        java.util.List<PhalanxBlockEntity.ClientBullet> bullets = be.getActiveBullets();
        if (!bullets.isEmpty()) {
            double originX = be.getBlockPos().getX();
            double originY = be.getBlockPos().getY();
            double originZ = be.getBlockPos().getZ();
            for (PhalanxBlockEntity.ClientBullet b : bullets) {
                // Uses the stored bullet position without the partial-tick step-back, offset by
                // the block origin to reach world space.
                net.minecraft.world.phys.Vec3 bulletPos = new net.minecraft.world.phys.Vec3(originX + b.x, originY + b.y, originZ + b.z);
                box = box.minmax(new net.minecraft.world.phys.AABB(bulletPos, bulletPos).inflate(0.5));
            }
        }

        return box;
    }
}
