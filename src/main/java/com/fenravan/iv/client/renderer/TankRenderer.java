/*
 * Draws the tank every frame from block-atlas sprites: a hull, a tracked suspension on each side,
 * a turret that turns on its own with a hinged hatch, and a lightning rod ringed by orbiting
 * clouds. The first render bakes the parts that never move (hull, rod, cloud and two tip orbs)
 * into static meshes that all tanks share. clearCache drops these meshes so that the next render
 * rebuilds them. Each render rotates the pose to the hull's yaw and draws the cached hull. Then it
 * draws both suspensions from the entity's wheel rotation and track offset, and finally the
 * turret, with the rod and clouds nested inside the turret's pose. Every pushPose has a matching
 * popPose, so the caller's PoseStack comes back unchanged.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.client.renderer.model.WeaponPalette;
import com.fenravan.iv.world.entity.vehicle.TankEntity;
import com.fenravan.iv.world.vehicle.TankGeometry;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.InventoryMenu;

import org.joml.Matrix4f;

/**
 * Renders the tank entity procedurally from block textures: hull, tracked suspension,
 * turret with hatch, and a lightning rod with orbiting storm clouds.
 */
public class TankRenderer extends EntityRenderer<TankEntity> {

    /**
     * Sprite locations built through WeaponPalette.loc and resolved through getSprite. The baked
     * meshes keep the UVs of the sprites that were current when they were built, while the live
     * parts look the sprites up on every render.
     */
    private static final ResourceLocation IRON_BLOCK = WeaponPalette.loc("block/netherite_block");
    private static final ResourceLocation DARK_GRAY = WeaponPalette.loc("block/blackstone");
    private static final ResourceLocation BLACK = WeaponPalette.loc("block/obsidian");
    private static final ResourceLocation DEEPSLATE = WeaponPalette.loc("block/polished_basalt_side");
    private static final ResourceLocation STONE = WeaponPalette.loc("block/polished_blackstone");
    private static final ResourceLocation OAK_PLANKS = WeaponPalette.loc("block/crimson_planks");
    private static final ResourceLocation STRIPPED_OAK = WeaponPalette.loc("block/stripped_crimson_stem");
    private static final ResourceLocation COPPER = WeaponPalette.loc("block/copper_block");
    private static final ResourceLocation TINTED_GLASS = WeaponPalette.loc("block/tinted_glass");
    private static final ResourceLocation LIGHT_GRAY = WeaponPalette.loc("block/quartz_block_side");
    private static final ResourceLocation CLOUD_PALE = WeaponPalette.loc("block/quartz_block_bottom");
    private static final ResourceLocation CLOUD_DARK = WeaponPalette.loc("block/basalt_top");

    // =========================================================================
    //  Tank geometry constants
    // =========================================================================

    // Hull dimensions
    private static final float HULL_LENGTH = 6.5f;
    /**
     * With these sizes, halfLen is 3.25 and halfWid is 1.7 in every method that halves them.
     */
    private static final float HULL_WIDTH = 3.4f;
    private static final float HULL_HEIGHT_LOWER = 0.8f;
    private static final float HULL_HEIGHT_UPPER = 0.5f;
    /**
     * Used twice: as the hull's bottom height in renderHull and as the road-wheel centre height in
     * renderSuspension.
     */
    private static final float GROUND_CLEARANCE = 0.45f;

    // Suspension constants
    private static final float TRACK_WIDTH = 0.55f;
    /**
     * These radii also fix the spin ratios hard-coded in renderSuspension and the track loop in
     * renderTrack, so changing one means re-deriving those numbers.
     */
    private static final float ROAD_WHEEL_RADIUS = 0.38f;
    private static final float DRIVE_WHEEL_RADIUS = 0.32f;
    private static final float IDLER_WHEEL_RADIUS = 0.30f;
    private static final float RETURN_ROLLER_RADIUS = 0.12f;

    // Turret geometry
    private static final float TURRET_WIDTH = 2.2f;
    private static final float TURRET_LENGTH = 2.8f;
    private static final float TURRET_HEIGHT = 0.7f;

    // Segment count for rounded procedural primitives.
    private static final int CYLINDER_SEGMENTS = 16;

    // ---- Lightning rod + storm cloud constants ----
    private static final float ROD_BASE_X = 0.0f;
    /**
     * Equals the cupola's translate height 0.76 plus its iron top section's height 0.25, so the
     * rod mount sits on top of the cupola.
     */
    private static final float ROD_BASE_TOP = 1.01f;   // rod mount height above the turret origin
    /**
     * Used as the top of the tapered tube, which starts at 0.26 inside the mount block.
     */
    private static final float ROD_HEIGHT = 2.80f;     // base → tip
    private static final float ROD_BASE_RADIUS = 0.16f;
    private static final float ROD_TIP_RADIUS = 0.05f;
    /**
     * X of the rod axis in every rod, strut and tip mesh; the pulsing pivot in renderLightningRod
     * assumes the rod stands at X 0.
     */
    private static final float ROD_X = 0.0f;
    /**
     * Horizontal distance from the rod axis to each cloud's centre before the cloud's own bob and
     * rise offsets are added.
     */
    private static final float CLOUD_ORBIT_RADIUS = 1.25f;
    /**
     * Orbit height above the rod mount, so the clouds circle at 1.01 + 2.016 above the turret
     * origin.
     */
    private static final float CLOUD_ORBIT_Y = 2.016f;
    /**
     * Clouds are spaced 360 / CLOUD_COUNT apart, which is 72 degrees for five.
     */
    private static final int CLOUD_COUNT = 5;
    private static final int DISCHARGE_TICKS = 12;

    // Vertical offset applied to the whole model.
    public static final float Y_GROUND_OFFSET = 0.0f;

    // ---- Cached static geometry -------------------------------------------------------

    /** All static hull geometry (shared by all tanks in the world). */
    private static CachedMeshRenderer.PrecomputedMesh cachedHull;

    // ---- Cached procedural meshes ------------------------------------------------------

    /** Static lightning rod (mount block + tapered rod + collars + tip struts). */
    private static CachedMeshRenderer.PrecomputedMesh cachedLightningRod;
    /** Static storm cloud: merged spheres baked into one mesh (rendered once per cloud). */
    private static CachedMeshRenderer.PrecomputedMesh cachedCloud;
    /** Tip orb mesh in its idle and charged states. */
    private static CachedMeshRenderer.PrecomputedMesh cachedTipIdle;
    /**
     * Both tip meshes are centred at height 2.86; render picks one of them per frame from the
     * reload state.
     */
    private static CachedMeshRenderer.PrecomputedMesh cachedTipCharged;

    /**
     * Holds no per-instance state; all geometry caches are static and shared by every tank.
     */
    public TankRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    /**
     * Clear all cached geometry — call after texture reload.
     */
    public static void clearCache() {
        // Nulling cachedHull is what triggers the rebuild, because ensureCacheBuilt tests only
        // that field.
        cachedHull = null;
        cachedLightningRod = null;
        cachedCloud = null;
        cachedTipIdle = null;
        cachedTipCharged = null;
    }

    /**
     * Build all static cached geometry on the first render call.
     * Uses {@link CachedMeshRenderer.VertexCapture} to intercept per-vertex draws.
     */
    private void ensureCacheBuilt() {
        // All five cache fields are assigned together below, so a non-null hull stands for a fully
        // built cache.
        if (cachedHull != null) return;

        // Resolve sprites
        TextureAtlasSprite iron = getSprite(IRON_BLOCK);
        // These sprites are baked into the hull mesh; the mesh keeps their UVs until clearCache
        // runs.
        TextureAtlasSprite darkGray = getSprite(DARK_GRAY);
        TextureAtlasSprite black = getSprite(BLACK);
        TextureAtlasSprite oak = getSprite(OAK_PLANKS);
        TextureAtlasSprite strippedOak = getSprite(STRIPPED_OAK);
        TextureAtlasSprite copper = getSprite(COPPER);
        TextureAtlasSprite lightGray = getSprite(LIGHT_GRAY);

        // Same derivation as in render: 3.25 and 1.7.
        float halfLen = HULL_LENGTH / 2f;
        float halfWid = HULL_WIDTH / 2f;
        // The capture stands in for a VertexConsumer, so renderHull writes into it exactly as it
        // would into a live buffer.
        CachedMeshRenderer.VertexCapture cap = new CachedMeshRenderer.VertexCapture();

        // The hull cache does NOT include the tracks/wheels (they rotate and translate per frame).
        PoseStack buildPs = new PoseStack();
        // A fresh PoseStack means the captured vertices are in the tank's local frame. The light
        // value 0 passed here is only a build-time value; render hands the real light to
        // renderEntity every frame.
        renderHull(buildPs, cap, iron, darkGray, black, lightGray, oak, strippedOak, copper, halfLen, halfWid, 0);
        // Build the cached mesh
        cachedHull = cap.buildMesh();

        // ---- Lightning rod (static) ----
        cachedLightningRod = buildLightningRod(getSprite(COPPER), darkGray, iron);

        // ---- Storm cloud prototype (static orb cluster) ----
        cachedCloud = buildCloud(getSprite(CLOUD_PALE), getSprite(CLOUD_DARK));

        // ---- Tip orb (two states) ----
        cachedTipIdle = buildTip(false, getSprite(WeaponPalette.loc("block/shroomlight")));
        // Two separate meshes, because the charged orb differs in radius, colour and sprite, not
        // just in scale.
        cachedTipCharged = buildTip(true, getSprite(WeaponPalette.loc("block/glowstone")));
    }

    /**
     * Bake the static lightning rod.
     */
    private CachedMeshRenderer.PrecomputedMesh buildLightningRod(
            TextureAtlasSprite copper, TextureAtlasSprite darkGray, TextureAtlasSprite iron) {
        // Every vertex goes through mb between beginBuild and endBuild; the mesh is returned only
        // after endBuild.
        CachedMeshRenderer.PrecomputedMesh mesh = new CachedMeshRenderer.PrecomputedMesh();
        CachedMeshRenderer.MeshBuilder mb = mesh.beginBuild();

        // Base block — dark gray mount, beveled.
        mb.boxBeveledSprite(ROD_X - 0.22f, -0.02f, -0.22f, ROD_X + 0.22f, 0.30f, 0.22f,
                0.05f, 0.35f, 0.35f, 0.38f, 1.0f, darkGray);

        // Tapered tube — 3 stages from base_y to tip_y.
        float y0 = 0.26f;
        // Three stages taper from radius 0.16 to 0.05. The boundaries fall at heights 0.26, 1.107,
        // 1.953 and 2.80, with radii 0.16, 0.123, 0.087 and 0.05.
        int stages = 3;
        for (int s = 0; s < stages; s++) {
            // t1 and t2 are the fractions of the way up for the bottom and top of stage s; for s =
            // 1 they are 1/3 and 2/3.
            float t1 = (float) s / stages;
            float t2 = (float) (s + 1) / stages;
            float r1 = Mth.lerp(t1, ROD_BASE_RADIUS, ROD_TIP_RADIUS);
            float r2 = Mth.lerp(t2, ROD_BASE_RADIUS, ROD_TIP_RADIUS);
            // Each stage is a truncated cone from r1 to r2, so neighbouring stages meet at the
            // same radius.
            mb.tubeSprite(ROD_X, y0 + (ROD_HEIGHT - y0) * t1, 0.0f,
                          ROD_X, y0 + (ROD_HEIGHT - y0) * t2, 0.0f, r1, r2, 10, copper);
            // ring collars between stages.
            if (s < stages - 1) {
                // Collars are drawn only between stages, so there are two: at 1.107 with radius
                // 0.193 and at 1.953 with radius 0.157, each 0.10 tall.
                float cy = y0 + (ROD_HEIGHT - y0) * t2;
                mb.tubeSprite(ROD_X, cy - 0.05f, 0.0f, ROD_X, cy + 0.05f, 0.0f,
                        r2 + 0.07f, 8, darkGray);
            }
        }
        // 4 thin copper struts splaying outward around the tip.
        for (int i = 0; i < 4; i++) {
            // i = 0 to 3 gives 0, 90, 180 and 270 degrees. Each strut runs from the rod axis at
            // height 2.62 to a point 0.18 out at height about 2.9.
            double ang = Math.PI * 2 * i / 4;
            mb.tubeSprite(ROD_X, 2.62f, 0.0f,
                    ROD_X + (float) Math.cos(ang) * 0.18f, 2.8999999f, (float) Math.sin(ang) * 0.18f,
                    0.035f, 5, copper);
        }
        // Ends the build after the base, three stages, two collars and four struts have been
        // written.
        mesh.endBuild();
        return mesh;
    }

    /**
     * Bake the storm cloud: overlapping sphere lobes, pale on top and dark underneath.
     */
    private CachedMeshRenderer.PrecomputedMesh buildCloud(
            TextureAtlasSprite pale, TextureAtlasSprite dark) {
        CachedMeshRenderer.PrecomputedMesh mesh = new CachedMeshRenderer.PrecomputedMesh();
        // The rows below are offsets from the cloud's own centre, so one mesh serves every cloud
        // in the orbit.
        CachedMeshRenderer.MeshBuilder mb = mesh.beginBuild();
        //  {dx, dy, dz, radius, dark?}
        float[][] lobes = {
            { 0.00f,  0.06f,  0.00f, 0.34f, 0 },
            { 0.30f,  0.00f,  0.10f, 0.26f, 0 },
            {-0.28f,  0.02f, -0.08f, 0.24f, 0 },
            { 0.06f, -0.12f,  0.22f, 0.22f, 1 },
            {-0.10f, -0.14f, -0.20f, 0.20f, 1 },
        };
        // The three rows with flag 0 sit at or above the centre and the two with flag 1 sit below
        // it, which gives a pale top and a dark underside.
        for (float[] l : lobes) {
            // The flag is stored as a float in the same array, so it is tested against 0.5 rather
            // than compared for equality.
            boolean isDark = l[4] > 0.5f;
            // Dark lobes get lower colour values as well as the dark sprite, so they stay darker
            // whatever the sprite's own brightness.
            mb.sphereSprite(l[0], l[1], l[2], l[3], 8, 6,
                    0.35f, isDark ? 0.52f : 0.88f, isDark ? 0.53f : 0.89f, isDark ? 0.58f : 0.94f, 1.0f,
                    isDark ? dark : pale);
        }
        mesh.endBuild();
        return mesh;
    }

    /**
     * Bake the tip orb.
     */
    private CachedMeshRenderer.PrecomputedMesh buildTip(boolean charged, TextureAtlasSprite sprite) {
        CachedMeshRenderer.PrecomputedMesh mesh = new CachedMeshRenderer.PrecomputedMesh();
        CachedMeshRenderer.MeshBuilder mb = mesh.beginBuild();
        // The charged orb has twice the idle radius, 0.20 against 0.10. Both are centred at 2.86,
        // just above the rod top at 2.80 and among the strut ends at about 2.9.
        float r = charged ? 0.20f : 0.10f;
        // Height 2.86 is also the pivot that renderLightningRod scales around while discharging;
        // the two must stay equal.
        mb.sphereSprite(ROD_X, 2.86f, 0.0f, r, 10, 7,
                0.0f, charged ? 1.0f : 0.55f, charged ? 1.0f : 0.75f, 1.0f, 1.0f, sprite);
        mesh.endBuild();
        return mesh;
    }

    @Override
    public void render(TankEntity tank, float yaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int light) {
        // The return comes before any pushPose, so nothing has to be popped on this path.
        if (tank == null || tank.isRemoved()) return;

        // The base renderer does its own part, such as the name tag, before the model is drawn.
        super.render(tank, yaw, partialTick, poseStack, bufferSource, light);

        // One consumer serves every live part and every cached mesh. It uses the block atlas,
        // which matches getTextureLocation, and the no-cull cutout type, so faces show from both
        // sides.
        VertexConsumer vc = bufferSource.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));

        // These sprites feed the parts rebuilt each frame (suspension, track and turret); the
        // cached meshes already hold their own.
        TextureAtlasSprite iron = getSprite(IRON_BLOCK);
        TextureAtlasSprite darkGray = getSprite(DARK_GRAY);
        TextureAtlasSprite black = getSprite(BLACK);
        TextureAtlasSprite deepslate = getSprite(DEEPSLATE);
        TextureAtlasSprite stone = getSprite(STONE);
        getSprite(OAK_PLANKS);
        getSprite(STRIPPED_OAK);
        getSprite(COPPER);
        TextureAtlasSprite glass = getSprite(TINTED_GLASS);
        TextureAtlasSprite lightGray = getSprite(LIGHT_GRAY);

        // wheelRot is used in degrees about each wheel's axle. trackOff is used in renderTrack as
        // a fraction of one sprite width of texture shift.
        float wheelRot = tank.getWheelRotation();
        float trackOff = tank.getTrackOffset();
        // Passed down to renderHatch, where it is read as degrees of opening.
        float hatchAngle = tank.getHatchAngle();

        float turRot;
        float gPitch;
        // When the local player is driving, the turret follows that player's own interpolated view
        // instead of the synced entity values.
        if (tank.getControllingPassenger() instanceof LocalPlayer lp) {
            float partialTargetYaw = Mth.lerp(partialTick, lp.yRotO, lp.getYRot());
            // The turret angle is relative to the hull: a player yaw of 120 with a hull yaw of 90
            // turns the turret 30 degrees.
            turRot = partialTargetYaw - yaw;
            float partialTargetPitch = Mth.lerp(partialTick, lp.xRotO, lp.getXRot());
            // Minecraft pitch is positive when looking down, so it is negated here. Looking down
            // 20 gives -20, which the clamp raises to -8; looking up 30 gives 30, which drops to
            // 15.
            gPitch = -partialTargetPitch;
            gPitch = Mth.clamp(gPitch, -8.0f, 15.0f);
        } else {
            // For any other rider, or none, the entity's own interpolated turret yaw and gun pitch
            // are used.
            turRot = tank.getTurretYaw(partialTick);
            gPitch = tank.getGunPitch(partialTick);
        }
        float halfLen = HULL_LENGTH / 2f;
        float halfWid = HULL_WIDTH / 2f;

        // Ensure static geometry is cached
        ensureCacheBuilt();

        // Opens the model pose; the last popPose in this method closes it.
        poseStack.pushPose();
        poseStack.translate(0f, Y_GROUND_OFFSET, 0f);
        // Turns the model about Y by 90 - yaw degrees; yaw 30 gives 60. Everything after this,
        // cached hull included, is in the local frame, where length runs along X and width along
        // Z.
        poseStack.mulPose(Axis.YP.rotationDegrees(-yaw + 90f));

        // ---- Hull (cached static geometry) ----
        cachedHull.renderEntity(poseStack, vc, light, OverlayTexture.NO_OVERLAY);

        // ---- Tracks & Wheels ----
        // Left track
        renderSuspension(poseStack, vc, iron, darkGray, black, stone, deepslate, halfLen, halfWid, wheelRot, trackOff, light, true);
        // Right track
        renderSuspension(poseStack, vc, iron, darkGray, black, stone, deepslate, halfLen, halfWid, wheelRot, trackOff, light, false);

        // Turret, rotated independently of the hull.
        poseStack.pushPose();
        // Height 1.75 equals GROUND_CLEARANCE + HULL_HEIGHT_LOWER + HULL_HEIGHT_UPPER (0.45 + 0.8
        // + 0.5), the deck height used in renderHull, so the turret sits on the hull roof 0.30
        // toward -X.
        poseStack.translate(-0.30, 1.75, 0.0);
        // The angle is negated to match the hull rotation's sign convention, so a positive turRot
        // turns the turret the same way as the view.
        poseStack.mulPose(Axis.YP.rotationDegrees(-turRot));
        // Drawn live each frame because the hatch angle changes.
        renderTurret(poseStack, vc, iron, darkGray, black, lightGray, glass, hatchAngle, light);

        // ---- Lightning rod + storm cloud (parented to turret) ----
        poseStack.pushPose();
        // The rod is pushed inside the turret pose, so it turns with the turret. It is lifted to
        // the cupola top before the rod and cloud meshes, which are built from height 0.
        poseStack.translate(0f, ROD_BASE_TOP, 0f);
        renderLightningRod(poseStack, vc, tank, partialTick, light);
        // Closes the rod pose.
        poseStack.popPose();

        // Closes the turret pose.
        poseStack.popPose();

        // Closes the model pose and leaves the caller's stack as it was.
        poseStack.popPose();
    }

    // =========================================================================
    //  Hull details: engine deck, antennas, storage boxes, lights, trim plates
    // =========================================================================

    private void renderHull(PoseStack ps, VertexConsumer vc,
                            TextureAtlasSprite iron, TextureAtlasSprite darkGray,
                            TextureAtlasSprite black, TextureAtlasSprite lightGray,
                            TextureAtlasSprite oak, TextureAtlasSprite strippedOak,
                            TextureAtlasSprite copper, float halfLen, float halfWid, int light) {
        // The Z-named values here are used as vertical coordinates: bottomZ is 0.45, topZ is 1.25
        // and turretZ is 1.75.
        float bottomZ = GROUND_CLEARANCE;
        float topZ = bottomZ + HULL_HEIGHT_LOWER;
        float turretZ = topZ + HULL_HEIGHT_UPPER;
        // The body between the tracks has a half-width of 1.7 - 0.55 = 1.15; the deck is inset
        // 0.05 further, to 1.10.
        float hullHalfWid = halfWid - TRACK_WIDTH;
        float deckWid = hullHalfWid - 0.05f;
        float frontTopX = -halfLen + 1.0f;
        // frontBottomX is -3.20 and frontBreakZ is 0.73; both place the front trim strip.
        float frontBottomX = -halfLen + 0.05f;
        float frontBreakZ = bottomZ + 0.28f;

        // Hull body shape shared via TankGeometry.
        TankGeometry.describeHull(new SpriteShapeSink(
                ps, vc,
                new TextureAtlasSprite[]{iron, darkGray},
                light));

        // Rear engine deck top (dark gray)
        float deckStart = halfLen - 2.0f;
        // In these calls renderBox takes a corner and then sizes along X, Y and Z. This deck spans
        // X 1.25 to 3.05 at height 1.75, 0.06 thick, and 2.2 wide.
        VehicleGeometryHelper.renderBox(ps, vc, deckStart, turretZ, -deckWid,
                1.8f, 0.06f, deckWid * 2f, darkGray, light);

        // Engine grille — 6 slats
        for (int i = 0; i < 6; i++) {
            // The slats start at X 1.45, 1.70, 1.95, 2.20, 2.45 and 2.70; the last one ends at
            // 2.82, inside the deck's end at 3.05.
            float fanX = deckStart + 0.2f + i * 0.25f;
            VehicleGeometryHelper.renderBox(ps, vc, fanX, turretZ + 0.06f, -deckWid + 0.2f,
                    0.12f, 0.04f, deckWid * 2f - 0.4f, black, light);
        }

        // Copper pipes along Z
        ps.pushPose();
        // Both pipes sit at X 2.75 and Z -1.0, at heights 1.45 and 1.60, near the left edge of the
        // body.
        ps.translate(halfLen - 0.5f, topZ + 0.2f, -hullHalfWid + 0.15f);
        VehicleGeometryHelper.renderCylinderZ(ps, vc, 16, 0.06f, 0.5f, copper, light);
        // Each translate is popped at once, because the boxes that follow use absolute hull
        // coordinates.
        ps.popPose();
        ps.pushPose();
        ps.translate(halfLen - 0.5f, topZ + 0.35f, -hullHalfWid + 0.15f);
        VehicleGeometryHelper.renderCylinderZ(ps, vc, 16, 0.05f, 0.45f, copper, light);
        ps.popPose();

        // Front storage boxes
        VehicleGeometryHelper.renderBox(ps, vc, -halfLen + 1.0f, topZ, -halfWid + 0.05f,
                0.7f, 0.25f, 0.3f, oak, light);
        // The front boxes start at Z -1.65, outside the body's half-width of 1.15, so they sit
        // over the left track.
        VehicleGeometryHelper.renderBox(ps, vc, -halfLen + 2.0f, topZ, -halfWid + 0.05f,
                0.5f, 0.2f, 0.25f, strippedOak, light);
        // Right side storage box
        VehicleGeometryHelper.renderBox(ps, vc, -halfLen + 1.0f, topZ, halfWid - 0.35f,
                0.7f, 0.25f, 0.3f, oak, light);

        // Small iron fittings on the storage boxes
        float frontLowerZ = topZ + 0.22f;
        // The fittings sit 0.01 out from the box's outer face, at Z -1.64, and rise just above the
        // box top at 1.50.
        VehicleGeometryHelper.renderBox(ps, vc, -halfLen + 1.15f, frontLowerZ, -halfWid + 0.06f,
                0.10f, 0.04f, 0.03f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -halfLen + 1.5f, frontLowerZ, -halfWid + 0.06f,
                0.10f, 0.04f, 0.03f, iron, light);
        // The rear fitting is set a little lower, at 1.43, because the smaller box it sits on is
        // only 0.2 tall.
        float rearFenderZ = topZ + 0.18f;
        VehicleGeometryHelper.renderBox(ps, vc, -halfLen + 2.15f, rearFenderZ, -halfWid + 0.06f,
                0.10f, 0.04f, 0.03f, iron, light);

        // The right-side fittings span Z 1.61 to 1.64, matching the left pair across the centre
        // line.
        float skirtZ = topZ + 0.22f;
        VehicleGeometryHelper.renderBox(ps, vc, -halfLen + 1.15f, skirtZ, halfWid - 0.09f,
                0.10f, 0.04f, 0.03f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -halfLen + 1.5f, skirtZ, halfWid - 0.09f,
                0.10f, 0.04f, 0.03f, iron, light);

        // Light clusters at the -X end
        VehicleGeometryHelper.renderBox(ps, vc, -halfLen - 0.05f, bottomZ + 0.15f, -0.5f,
                0.1f, 0.12f, 0.15f, darkGray, light);
        // Each end cluster is 0.1 deep and centred on the hull end. The two boxes are mirrored in
        // Z, spanning -0.50 to -0.35 and 0.35 to 0.50.
        VehicleGeometryHelper.renderBox(ps, vc, -halfLen - 0.05f, bottomZ + 0.15f, 0.35f,
                0.1f, 0.12f, 0.15f, darkGray, light);

        // Light clusters at the +X end
        VehicleGeometryHelper.renderBox(ps, vc, halfLen - 0.05f, bottomZ + 0.15f, -0.5f,
                0.1f, 0.12f, 0.15f, darkGray, light);
        // Same pair at +X, straddling X 3.25.
        VehicleGeometryHelper.renderBox(ps, vc, halfLen - 0.05f, bottomZ + 0.15f, 0.35f,
                0.1f, 0.12f, 0.15f, darkGray, light);

        // Front glacis trim strip.
        VehicleGeometryHelper.renderBox(ps, vc, frontBottomX - 0.02f, frontBreakZ - 0.03f, -hullHalfWid + 0.10f,
                0.04f, 0.06f, hullHalfWid * 2f - 0.20f, lightGray, light);

        // Rear plate.
        VehicleGeometryHelper.renderBox(ps, vc, halfLen - 0.06f, bottomZ + 0.05f, -hullHalfWid + 0.10f,
                0.06f, 0.70f, hullHalfWid * 2f - 0.20f, lightGray, light);
    }

    // =========================================================================
    //  Suspension: road wheels, drive wheels, idler wheels, return rollers
    // =========================================================================

    /**
     * Renders all suspension components for one side (left or right).
     *
     * Layout along X-axis (-X to +X):
     *   - Idler wheel
     *   - Road wheels (5 evenly spaced) with struts and dampers
     *   - Return rollers (top of track, 3) with brackets
     *   - Drive sprocket
     * followed by the track loop around them.
     */
    private void renderSuspension(PoseStack ps, VertexConsumer vc,
                                   TextureAtlasSprite iron, TextureAtlasSprite darkGray,
                                   TextureAtlasSprite black, TextureAtlasSprite stone,
                                   TextureAtlasSprite deepslate,
                                   float halfLen, float halfWid, float wheelRot,
                                   float trackOff, int light, boolean leftSide) {
        // side is -1 for the left track and +1 for the right one, and mirrors every Z offset in
        // this method.
        float side = leftSide ? -1f : 1f;
        // trackZ is ±1.425, the centre of a track band from 1.15 to 1.7 outside the body's
        // half-width.
        float trackZ = side * (halfWid - TRACK_WIDTH / 2f);
        float trackHalfW = TRACK_WIDTH / 2f;

        // ---- Road wheels (5 along X) ----
        float[] rwX = {
            -halfLen + 1.0f, -halfLen + 2.1f, -halfLen + 3.2f, -halfLen + 4.3f, -halfLen + 5.4f
        };

        // The wheel centre is at 0.45, so the lowest point of a 0.38 wheel is at 0.07.
        float rwY = GROUND_CLEARANCE;  // Road wheel center Y

        // Five centres at X -2.25, -1.15, -0.05, 1.05 and 2.15, spaced 1.1 apart.
        for (float rx : rwX) {
            // Wheel body — spins around its axis locally
            ps.pushPose();
            // The wheel is moved to its centre before renderRoadWheel rotates about local Z, so
            // the spin stays about the wheel's own axle.
            ps.translate(rx, rwY, trackZ);
            renderRoadWheel(ps, vc, ROAD_WHEEL_RADIUS, TRACK_WIDTH * 0.85f, wheelRot, iron, darkGray, stone, light, leftSide);
            ps.popPose();

            // Wheel strut (connects wheel to hull) - stays fixed
            float axleOffset = leftSide ? trackZ + trackHalfW * 0.5f : trackZ - trackHalfW * 0.5f;
            ps.pushPose();
            // The 0.03 offsets centre the 0.06-wide strut on the axle point.
            ps.translate(rx - 0.03f, rwY, axleOffset - 0.03f);
            // The strut height is 1.25 - 0.45 = 0.80, so it reaches topZ, the top of the lower
            // hull.
            VehicleGeometryHelper.renderBox(ps, vc, 0.0f, 0.0f, 0.0f,
                    0.06f, 1.25f - rwY, 0.06f,
                    iron, light);
            ps.popPose();

            // Shock absorber detail - stays fixed
            ps.pushPose();
            // The shock is set 0.07 further inboard than the strut, so the two stand side by side.
            float shockOffset = leftSide ? axleOffset + 0.07f : axleOffset - 0.07f;
            ps.translate(rx + 0.06f, rwY + 0.05f, shockOffset);
            VehicleGeometryHelper.renderCylinderY(ps, vc, 6, 0.018f,
                    1.25f - rwY - 0.1f, darkGray, light);
            ps.popPose();
        }

        // bottomY is 0.45 - 0.38 - 0.05 = 0.02, a reference that lines the end wheels up with the
        // road wheels' bottom.
        float bottomY = rwY - ROAD_WHEEL_RADIUS - 0.05f;

        // ---- Drive wheel ----
        float driveX = halfLen - 0.5f;
        // Drive centre (2.75, 0.39) and idler centre (-2.90, 0.37); both match the curve centres
        // renderTrack computes, so the track wraps these wheels.
        float driveY = bottomY + DRIVE_WHEEL_RADIUS + 0.05f;

        // ---- Idler wheel ----
        float idlerX = -halfLen + 0.35f;
        float idlerY = bottomY + IDLER_WHEEL_RADIUS + 0.05f;

        // Smaller wheels spin faster so their rims match the road wheels' surface speed.
        float driveRot = wheelRot * 1.1875f;
        float idlerRot = wheelRot * 1.2666667f;
        float retRot = wheelRot * 3.1666667f;

        ps.pushPose();
        ps.translate(driveX, driveY, trackZ);
        // The sprocket is 0.385 wide, narrower than the road wheels' 0.4675.
        renderDriveSprocket(ps, vc, DRIVE_WHEEL_RADIUS, TRACK_WIDTH * 0.7f, driveRot, iron, darkGray, light, leftSide);
        ps.popPose();

        ps.pushPose();
        ps.translate(idlerX, idlerY, trackZ);
        // The idler reuses the road-wheel model with its smaller radius and width.
        renderRoadWheel(ps, vc, IDLER_WHEEL_RADIUS, TRACK_WIDTH * 0.7f, idlerRot, iron, darkGray, stone, light, leftSide);
        ps.popPose();

        // ---- Return rollers (3 along top of track) ----
        float retRollerY = rwY + ROAD_WHEEL_RADIUS + 0.01f;
        // Rollers at X -1.45, -0.05 and 1.35; their centres are at retRollerY = 0.45 + 0.38 + 0.01
        // = 0.84.
        float[] retX = {
            -halfLen + 1.8f, -halfLen + 3.2f, -halfLen + 4.6f
        };

        for (float rx : retX) {
            ps.pushPose();
            ps.translate(rx, retRollerY, trackZ);
            // The roller width passed is the track's half-width, 0.275.
            renderReturnRoller(ps, vc, RETURN_ROLLER_RADIUS, trackHalfW, retRot, darkGray, light, leftSide);
            ps.popPose();

            // Bracket to hull — static
            float retShaftOffset = leftSide ? trackZ + trackHalfW * 0.5f : trackZ - trackHalfW * 0.5f;
            ps.pushPose();
            ps.translate(rx - 0.03f, retRollerY, retShaftOffset - 0.03f);
            // The bracket height is 1.25 - 0.84 = 0.41, reaching the same hull height as the
            // struts.
            VehicleGeometryHelper.renderBox(ps, vc, 0.0f, 0.0f, 0.0f,
                    0.06f, 1.25f - retRollerY, 0.06f,
                    iron, light);
            ps.popPose();
        }

        // ---- Track loop around the wheels ----
        renderTrack(ps, vc, halfLen, trackZ, rwY, retRollerY, rwX, trackOff, deepslate, light, leftSide);
    }

    // =========================================================================
    //  Road wheel: rubber tire, side ring, hub, spokes
    // =========================================================================

    private void renderRoadWheel(PoseStack ps, VertexConsumer vc,
                                  float radius, float width, float rotation,
                                  TextureAtlasSprite iron, TextureAtlasSprite darkGray,
                                  TextureAtlasSprite rubber, int light, boolean leftSide) {
        Matrix4f m = ps.last().pose();
        float halfW = width / 2f;
        // The far face is the one away from the hull: negative Z on the left side, positive on the
        // right.
        float farFaceZ = leftSide ? -halfW : halfW;   // side facing away from the hull
        float farFaceNormZ = leftSide ? -1f : 1f;

        ps.pushPose();
        // Pushes a Z rotation so the spin applies only to this wheel's faces; it is popped at the
        // end of the method.
        ps.mulPose(Axis.ZP.rotationDegrees(rotation));
        m = ps.last().pose();

        // Tire tread (rubber band around the rim)
        for (int i = 0; i < 16; i++) {
            // The modulo makes the last segment wrap from 15 back to 0 and close the ring.
            int j = (i + 1) % 16;
            float x1 = radius * VehicleGeometryHelper.cos(i, 16);
            float y1 = radius * VehicleGeometryHelper.sin(i, 16);
            float x2 = radius * VehicleGeometryHelper.cos(j, 16);
            float y2 = radius * VehicleGeometryHelper.sin(j, 16);
            // Each tread quad spans the full width, from -halfW to +halfW, with a radial normal
            // taken at the segment's first corner.
            VehicleGeometryHelper.addQuad(vc, m,
                    x1, y1, -halfW, x2, y2, -halfW, x2, y2, halfW, x1, y1, halfW,
                    rubber, light, VehicleGeometryHelper.cos(i, 16), VehicleGeometryHelper.sin(i, 16), 0.0f);
        }

        // Outer side ring — darkGray annulus with center opening for spokes/hub
        float innerRadius = radius * 0.55f;
        // The ring runs from the rim to 55% of the radius (0.209 on a road wheel) and is drawn
        // only on the far face.
        for (int i = 0; i < 16; i++) {
            int j = (i + 1) % 16;
            float xo1 = radius * VehicleGeometryHelper.cos(i, 16);
            float yo1 = radius * VehicleGeometryHelper.sin(i, 16);
            float xo2 = radius * VehicleGeometryHelper.cos(j, 16);
            float yo2 = radius * VehicleGeometryHelper.sin(j, 16);
            float xi1 = innerRadius * VehicleGeometryHelper.cos(i, 16);
            float yi1 = innerRadius * VehicleGeometryHelper.sin(i, 16);
            float xi2 = innerRadius * VehicleGeometryHelper.cos(j, 16);
            float yi2 = innerRadius * VehicleGeometryHelper.sin(j, 16);

            VehicleGeometryHelper.addQuad(vc, m,
                    xo1, yo1, farFaceZ, xo2, yo2, farFaceZ, xi2, yi2, farFaceZ, xi1, yi1, farFaceZ,
                    darkGray, light, 0.0f, 0.0f, farFaceNormZ);
        }

        // ---- Central hub (iron sprite, flat disc slightly inset from the outer face) ----
        float hubZ = farFaceZ - 0.01f * farFaceNormZ;
        // The hub at 25% of the radius sits inside the ring's opening. It is moved 0.01 toward the
        // hull, so it lies just behind the spokes, which share the ring's plane.
        float hubRadius = radius * 0.25f;
        for (int i = 0; i < 16; i++) {
            int j = (i + 1) % 16;
            float x1 = hubRadius * VehicleGeometryHelper.cos(i, 16);
            float y1 = hubRadius * VehicleGeometryHelper.sin(i, 16);
            float x2 = hubRadius * VehicleGeometryHelper.cos(j, 16);
            float y2 = hubRadius * VehicleGeometryHelper.sin(j, 16);
            // Sixteen triangles fanned from the centre make the disc.
            VehicleGeometryHelper.addTri(vc, m,
                    0.0f, 0.0f, hubZ, x1, y1, hubZ, x2, y2, hubZ,
                    iron, light, 0.0f, 0.0f, farFaceNormZ);
        }

        // ---- 6 Spokes (iron bars from the center outward) ----
        int nSpokes = 6;
        // The spokes reach 50% of the radius, 0.19 on a road wheel, just short of the ring's inner
        // edge at 0.209.
        float spokeWidth = 0.035f;
        float spokeLength = radius * 0.50f;
        for (int s = 0; s < nSpokes; s++) {
            // Six spokes, 60 degrees apart.
            double angle = Math.PI * 2 / nSpokes * s;
            float dx = (float) Math.cos(angle);
            float dy = (float) Math.sin(angle);

            // Perpendicular offset for spoke width
            float px = -dy * spokeWidth;
            // (px, py) is perpendicular to the spoke, so each spoke is 2 × 0.035 = 0.07 wide.
            float py = dx * spokeWidth;

            // The quad runs from one side of the centre out to the tip and back along the other
            // side.
            VehicleGeometryHelper.addQuad(vc, m,
                    px, py, farFaceZ, dx * spokeLength + px, dy * spokeLength + py, farFaceZ,
                    dx * spokeLength - px, dy * spokeLength - py, farFaceZ, -px, -py, farFaceZ,
                    iron, light, 0.0f, 0.0f, farFaceNormZ);
        }

        // Matches the pushPose before the rotation.
        ps.popPose();
    }

    // =========================================================================
    //  Drive sprocket: rim, teeth, hub disc and side ring
    // =========================================================================

    private void renderDriveSprocket(PoseStack ps, VertexConsumer vc,
                                      float radius, float width, float rotation,
                                      TextureAtlasSprite iron, TextureAtlasSprite darkGray,
                                      int light, boolean leftSide) {
        Matrix4f m = ps.last().pose();
        float halfW = width / 2f;
        float farFaceZ = leftSide ? -halfW : halfW;
        float farFaceNormZ = leftSide ? -1f : 1f;

        // Same pattern as the road wheel: the Z rotation is pushed and popped around all faces.
        ps.pushPose();
        ps.mulPose(Axis.ZP.rotationDegrees(rotation));
        m = ps.last().pose();

        // Rim band
        for (int i = 0; i < 16; i++) {
            int j = (i + 1) % 16;
            float x1 = radius * VehicleGeometryHelper.cos(i, 16);
            float y1 = radius * VehicleGeometryHelper.sin(i, 16);
            float x2 = radius * VehicleGeometryHelper.cos(j, 16);
            float y2 = radius * VehicleGeometryHelper.sin(j, 16);
            // The rim band is iron here, where the road wheel uses the rubber sprite.
            VehicleGeometryHelper.addQuad(vc, m,
                    x1, y1, -halfW, x2, y2, -halfW, x2, y2, halfW, x1, y1, halfW,
                    iron, light, VehicleGeometryHelper.cos(i, 16), VehicleGeometryHelper.sin(i, 16), 0.0f);
        }

        // Twelve teeth every 30 degrees, each standing 0.06 out from the rim and 0.10 wide.
        int teeth = 12;
        float toothHeight = 0.06f;
        float toothWidth = 0.05f;
        for (int t = 0; t < teeth; t++) {
            double angleStart = Math.PI * 2 / teeth * t;
            float cx = (float) Math.cos(angleStart);
            float cy = (float) Math.sin(angleStart);
            float baseX = radius * cx;
            float baseY = radius * cy;
            float tipX = (radius + toothHeight) * cx;
            float tipY = (radius + toothHeight) * cy;
            float perpX = -cy * toothWidth;
            float perpY = cx * toothWidth;
            // Each tooth is a flat plate at Z = -0.6 × halfW on both sides, not mirrored to the
            // far face.
            VehicleGeometryHelper.addQuad(vc, m,
                    baseX + perpX, baseY + perpY, -halfW * 0.6f,
                    tipX + perpX, tipY + perpY, -halfW * 0.6f,
                    tipX - perpX, tipY - perpY, -halfW * 0.6f,
                    baseX - perpX, baseY - perpY, -halfW * 0.6f,
                    darkGray, light, cx, cy, 0.0f);
        }

        // Hub disc; winding flipped on the right side so it faces outward.
        float hubRadius = radius * 0.5f;
        // The hub covers half the radius, 0.16 on the drive wheel, and the side ring starts
        // exactly at its edge, so the two do not overlap.
        for (int i = 0; i < 16; i++) {
            int j = (i + 1) % 16;
            float x1 = hubRadius * VehicleGeometryHelper.cos(i, 16);
            float y1 = hubRadius * VehicleGeometryHelper.sin(i, 16);
            float x2 = hubRadius * VehicleGeometryHelper.cos(j, 16);
            float y2 = hubRadius * VehicleGeometryHelper.sin(j, 16);
            if (leftSide) {
                VehicleGeometryHelper.addTri(vc, m, 0.0f, 0.0f, farFaceZ, x1, y1, farFaceZ, x2, y2, farFaceZ,
                        iron, light, 0.0f, 0.0f, farFaceNormZ);
            } else {
                VehicleGeometryHelper.addTri(vc, m, 0.0f, 0.0f, farFaceZ, x2, y2, farFaceZ, x1, y1, farFaceZ,
                        iron, light, 0.0f, 0.0f, farFaceNormZ);
            }
        }

        // Side ring between hub and rim
        for (int i = 0; i < 16; i++) {
            // This ring runs from the hub's edge out to the rim on the same far-face plane. The
            // right side swaps corner order for the same reason as the hub.
            int j = (i + 1) % 16;
            float xo1 = radius * VehicleGeometryHelper.cos(i, 16);
            float yo1 = radius * VehicleGeometryHelper.sin(i, 16);
            float xo2 = radius * VehicleGeometryHelper.cos(j, 16);
            float yo2 = radius * VehicleGeometryHelper.sin(j, 16);
            float xi1 = hubRadius * VehicleGeometryHelper.cos(i, 16);
            float yi1 = hubRadius * VehicleGeometryHelper.sin(i, 16);
            float xi2 = hubRadius * VehicleGeometryHelper.cos(j, 16);
            float yi2 = hubRadius * VehicleGeometryHelper.sin(j, 16);

            if (leftSide) {
                VehicleGeometryHelper.addQuad(vc, m,
                        xo1, yo1, farFaceZ,
                        xo2, yo2, farFaceZ,
                        xi2, yi2, farFaceZ,
                        xi1, yi1, farFaceZ,
                        iron, light, 0.0f, 0.0f, farFaceNormZ);
            } else {
                VehicleGeometryHelper.addQuad(vc, m,
                        xo2, yo2, farFaceZ,
                        xo1, yo1, farFaceZ,
                        xi1, yi1, farFaceZ,
                        xi2, yi2, farFaceZ,
                        iron, light, 0.0f, 0.0f, farFaceNormZ);
            }
        }
        // Matches the pushPose before the rotation.
        ps.popPose();
    }

    // =========================================================================
    //  Return roller: small cylinder
    // =========================================================================

    private void renderReturnRoller(PoseStack ps, VertexConsumer vc,
                                     float radius, float width, float rotation,
                                     TextureAtlasSprite sprite, int light, boolean leftSide) {
        Matrix4f m = ps.last().pose();
        float halfW = width / 2f;
        // The roller is 0.275 wide, so its faces are at ±0.1375.
        float farFaceZ = leftSide ? -halfW : halfW;
        float farFaceNormZ = leftSide ? -1f : 1f;
        ps.pushPose();
        ps.mulPose(Axis.ZP.rotationDegrees(rotation));
        m = ps.last().pose();

        // Roller surface
        for (int i = 0; i < 16; i++) {
            int j = (i + 1) % 16;
            float x1 = radius * VehicleGeometryHelper.cos(i, 16);
            float y1 = radius * VehicleGeometryHelper.sin(i, 16);
            float x2 = radius * VehicleGeometryHelper.cos(j, 16);
            float y2 = radius * VehicleGeometryHelper.sin(j, 16);
            // Uses one sprite for both surface and cap, unlike the wheels.
            VehicleGeometryHelper.addQuad(vc, m,
                    x1, y1, -halfW, x2, y2, -halfW, x2, y2, halfW, x1, y1, halfW,
                    sprite, light, VehicleGeometryHelper.cos(i, 16), VehicleGeometryHelper.sin(i, 16), 0.0f);
        }

        // Outer end cap; winding flipped on the right side so it faces outward.
        for (int i = 0; i < 16; i++) {
            int j = (i + 1) % 16;
            float x1 = radius * VehicleGeometryHelper.cos(i, 16);
            float y1 = radius * VehicleGeometryHelper.sin(i, 16);
            float x2 = radius * VehicleGeometryHelper.cos(j, 16);
            float y2 = radius * VehicleGeometryHelper.sin(j, 16);
            if (leftSide) {
                VehicleGeometryHelper.addTri(vc, m, 0.0f, 0.0f, farFaceZ, x1, y1, farFaceZ, x2, y2, farFaceZ,
                        sprite, light, 0.0f, 0.0f, farFaceNormZ);
            } else {
                VehicleGeometryHelper.addTri(vc, m, 0.0f, 0.0f, farFaceZ, x2, y2, farFaceZ, x1, y1, farFaceZ,
                        sprite, light, 0.0f, 0.0f, farFaceNormZ);
            }
        }
        // Matches the pushPose before the rotation.
        ps.popPose();
    }

    // =========================================================================
    //  Track: loop around the wheels (bottom + drive curve + top + idler curve).
    // =========================================================================

    private void renderTrack(PoseStack ps, VertexConsumer vc,
                             float halfLen, float trackZ, float rwY, float retY,
                             float[] rwX, float trackOff, TextureAtlasSprite sprite, int light,
                             boolean leftSide) {
        float trackHalfW = TRACK_WIDTH / 2f;
        // trackZInner is always the smaller Z and trackZOuter the larger one, on both sides. On
        // the left they are -1.7 and -1.15.
        float trackZInner = trackZ - trackHalfW;
        float trackZOuter = trackZ + trackHalfW;
        // Track thickness — links extend inward from the outer loop.
        float trackSquash = 0.08f;

        // All loop points stay in the suspension's local frame; the track geometry itself never
        // moves. Only its U offset animates.
        Matrix4f m = ps.last().pose();
        float uWidth = sprite.getU1() - sprite.getU0();
        // trackOff counts sprite widths: 1.0 shifts the texture by one whole sprite.
        float uOffset = trackOff * uWidth;

        // The loop's end centres are the idler X, -2.90, and the drive X, 2.75, the same values
        // renderSuspension uses.
        float frontTrackEndX = -halfLen + 0.35f;
        float rearTrackStartX = halfLen - 0.5f;
        // With a thickness of 0.08, bottomY is -0.01, the idler centre is 0.37 with radius 0.38,
        // and the drive centre is 0.39 with radius 0.40. Both curves therefore bottom out at
        // bottomY.
        float bottomY = rwY - ROAD_WHEEL_RADIUS - trackSquash;
        float idlerY = bottomY + IDLER_WHEEL_RADIUS + trackSquash;
        float driveY = bottomY + DRIVE_WHEEL_RADIUS + trackSquash;
        float idlerR = IDLER_WHEEL_RADIUS + trackSquash;
        float driveR = DRIVE_WHEEL_RADIUS + trackSquash;
        // The idler top is 0.75 and the drive top is 0.79, so topY becomes 0.75.
        float idlerTop = idlerY + idlerR;
        float driveTop = driveY + driveR;

        // Top run sits at the lower of the two end-wheel tops.
        float topY = Math.min(idlerTop, driveTop);

        // Each entry is an (x, y) point on the loop, in order around it.
        List<float[]> pts = new ArrayList<>();

        // Angles where the top run leaves the drive and idler curves.
        float rearTopAngle = (float) Math.asin((topY - driveY) / driveR);
        // rearTopAngle is asin((0.75 - 0.39)/0.40) = asin(0.9), about 1.12 rad, which puts
        // rearTopX at 2.75 + 0.40 × 0.436 ≈ 2.924. Taking the lower top keeps both asin arguments
        // at or below about 1.
        float rearTopX = rearTrackStartX + (float) Math.cos(rearTopAngle) * driveR;
        // For the idler, which sets topY, the asin argument is about 1, so the angle is about π/2
        // and frontTopX is about -2.90, straight above the idler.
        float frontTopAngle = Mth.PI - (float) Math.asin((topY - idlerY) / idlerR);
        float frontTopX = frontTrackEndX + (float) Math.cos(frontTopAngle) * idlerR;

        // Bottom run
        int bbn = 32;
        // The inclusive bound gives 33 points from X -2.90 to 2.75, about 0.177 apart.
        for (int i = 0; i <= bbn; i++) {
            float t = (float) i / bbn;
            pts.add(new float[]{frontTrackEndX + (rearTrackStartX - frontTrackEndX) * t, bottomY});
        }
        // Drive wheel curve
        int corn = 16;
        // The drive curve starts at -π/2, the bottom of the drive wheel, which lies on bottomY. It
        // starts at i = 1 so the last bottom point is not repeated.
        float bangle1a = -Mth.HALF_PI;
        float bangle1b = rearTopAngle;
        for (int i = 1; i <= corn; i++) {
            float t = (float) i / corn;
            double a = bangle1a + (bangle1b - bangle1a) * t;
            pts.add(new float[]{rearTrackStartX + (float) Math.cos(a) * driveR, driveY + (float) Math.sin(a) * driveR});
        }
        // Top run
        int topN = 28;
        // 28 points run back toward -X; starting at i = 1 again skips a duplicate of the curve's
        // last point.
        for (int i = 1; i <= topN; i++) {
            float t = (float) i / topN;
            pts.add(new float[]{rearTopX + (frontTopX - rearTopX) * t, topY});
        }
        // Idler curve (last point omitted; the loop closes onto the bottom run)
        float bangle2a = frontTopAngle;
        // The constant is 3π/2, so the idler arc sweeps from about π/2 over the front of the wheel
        // to its bottom. Stopping before t = 1 avoids repeating the first bottom point, giving 33
        // + 16 + 28 + 15 = 92 points.
        float bangle2b = 4.712389f;
        for (int i = 1; i < corn; i++) {
            float t = (float) i / corn;
            double a = bangle2a + (bangle2b - bangle2a) * t;
            pts.add(new float[]{frontTrackEndX + (float) Math.cos(a) * idlerR, idlerY + (float) Math.sin(a) * idlerR});
        }

        // Offset each loop point inward by the track thickness along the mitered normal.
        int n = pts.size();
        float[][] outerP = new float[n][2];
        float[][] innerP = new float[n][2];
        for (int i = 0; i < n; i++) {
            float[] c = pts.get(i);
            // Neighbours wrap around, so point 0 uses the last idler point as its predecessor and
            // the loop is treated as closed.
            float[] cp = pts.get((i - 1 + n) % n);
            float[] cn = pts.get((i + 1) % n);
            float dx1 = c[0] - cp[0];
            float dy1 = c[1] - cp[1];
            float dx2 = cn[0] - c[0];
            float dy2 = cn[1] - c[1];
            float l1 = (float) Math.sqrt(dx1 * dx1 + dy1 * dy1);
            float l2 = (float) Math.sqrt(dx2 * dx2 + dy2 * dy2);
            // Clamping the lengths keeps coincident points from dividing by zero.
            if (l1 < 0.0001f) l1 = 0.0001f;
            if (l2 < 0.0001f) l2 = 0.0001f;
            dx1 /= l1;
            dy1 /= l1;
            dx2 /= l2;
            dy2 /= l2;
            // (-dy, dx) is the left-hand normal of each direction. On the bottom run, travelling
            // +X, it is (0, 1), so innerP ends up 0.08 below the loop there.
            float n1x = -dy1, n1y = dx1, n2x = -dy2, n2y = dx2;
            float rx = n1x + n2x, ry = n1y + n2y;
            float rl = (float) Math.sqrt(rx * rx + ry * ry);
            // The two normals cancel only when the path doubles back; the first normal is then
            // used alone.
            if (rl < 0.0001f) {
                rx = n1x;
                ry = n1y;
            } else {
                rx /= rl;
                ry /= rl;
            }
            // coss is the cosine of half the turn between the two segments, and 1/coss stretches
            // the offset so both adjoining edges stay 0.08 thick. On a straight run mult is 1; at
            // a 90-degree corner it is about 1.414, an offset of about 0.113.
            float coss = rx * n1x + ry * n1y;
            if (coss < 0.3f) coss = 0.3f;
            float mult = 1f / coss;
            // The 2.5 cap is reached before the 0.3 floor on coss (which would give 3.33), so
            // sharp corners are offset at most 0.2.
            if (mult > 2.5f) mult = 2.5f;
            outerP[i][0] = c[0];
            outerP[i][1] = c[1];
            innerP[i][0] = c[0] - rx * trackSquash * mult;
            innerP[i][1] = c[1] - ry * trackSquash * mult;
        }

        // The wrap from the last point back to point 0 closes the loop, so 92 points give 92
        // segments.
        for (int i = 0; i < n; i++) {
            int ii = (i + 1) % n;
            float ox1 = outerP[i][0], oy1 = outerP[i][1];
            float ox2 = outerP[ii][0], oy2 = outerP[ii][1];
            float ix1 = innerP[i][0], iy1 = innerP[i][1];
            float ix2 = innerP[ii][0], iy2 = innerP[ii][1];
            float sdx = ox2 - ox1, sdy = oy2 - oy1;
            float ll = (float) Math.sqrt(sdx * sdx + sdy * sdy);
            // Zero-length segments are skipped so the normal below never divides by zero.
            if (ll < 0.0001f) continue;
            // Each segment gets its own left-hand normal for shading, separate from the mitered
            // normals used to place the points.
            float snx = -sdy / ll, sny = sdx / ll;
            addTrackSegment(vc, m, ox1, oy1, ox2, oy2, ix1, iy1, ix2, iy2, trackZInner, trackZOuter, sprite, uOffset, light, snx, sny, trackSquash);
        }
    }

    // =========================================================================
    //  Track segment: outer tread, inner face, side edges and guide ribs
    // =========================================================================

    /**
     * Renders one track segment between two loop points:
     * - Outer tread face
     * - Inner face
     * - Two side edges (at the inner and outer Z of the track)
     * - Two guide ribs on the inner face
     */
    private void addTrackSegment(VertexConsumer vc, Matrix4f m,
                                  float ox1, float oy1, float ox2, float oy2,
                                  float ix1, float iy1, float ix2, float iy2,
                                  float trackZInner, float trackZOuter,
                                  TextureAtlasSprite sprite, float uOffset, int light,
                                  float normX, float normY, float trackSquash) {
        // U values are wrapped into the sprite's atlas region. A shifted tread is split where the
        // texture wraps, so each part stays inside the sprite.
        float uWidth = sprite.getU1() - sprite.getU0();
        // frac is the fractional part of trackOff, kept in [0, 1): 2.3 gives 0.3 and -0.25 gives
        // 0.75. A zero-width sprite is treated as unshifted.
        float frac = uWidth > 0f ? uOffset / uWidth - Mth.floor(uOffset / uWidth) : 0f;
        // A whole-number offset maps the full sprite across the segment with no split.
        if (frac <= 0f) {
            emitTrackSegment(vc, m, ox1, oy1, ox2, oy2, ix1, iy1, ix2, iy2, trackZInner, trackZOuter,
                    sprite, sprite.getU0(), sprite.getU1(), light, normX, normY);
            return;
        }
        // With frac 0.3, t is 0.7. The first 70% of the segment shows U from 30% of the way across
        // the sprite to U1, and the last 30% shows U0 up to that point. Together they form one
        // full repeat shifted by 0.3.
        float uStart = sprite.getU0() + frac * uWidth;
        float t = 1f - frac;
        // Outer and inner split points use the same t, so the two parts share an edge.
        float oxs = Mth.lerp(t, ox1, ox2), oys = Mth.lerp(t, oy1, oy2);
        float ixs = Mth.lerp(t, ix1, ix2), iys = Mth.lerp(t, iy1, iy2);
        emitTrackSegment(vc, m, ox1, oy1, oxs, oys, ix1, iy1, ixs, iys, trackZInner, trackZOuter,
                sprite, uStart, sprite.getU1(), light, normX, normY);
        emitTrackSegment(vc, m, oxs, oys, ox2, oy2, ixs, iys, ix2, iy2, trackZInner, trackZOuter,
                sprite, sprite.getU0(), uStart, light, normX, normY);
    }

    /**
     * Writes five quads and two ribs as groups of four vertices, in quad order, for the quad-based
     * entity render type.
     */
    private void emitTrackSegment(VertexConsumer vc, Matrix4f m,
                                  float ox1, float oy1, float ox2, float oy2,
                                  float ix1, float iy1, float ix2, float iy2,
                                  float trackZInner, float trackZOuter,
                                  TextureAtlasSprite sprite, float u0, float u1, int light,
                                  float normX, float normY) {
        float v0 = sprite.getV0();
        float v1 = sprite.getV1();
        // vMid lets the side edges and ribs use only the lower half of the sprite's height.
        float vMid = (v0 + v1) / 2f;

        int overlay = OverlayTexture.NO_OVERLAY;

        // Tread colors: seam edge darker, pad edge brighter
        int seamR = 210, seamG = 210, seamB = 210, seamA = 255;
        // The vertex colours tint the texture: the edge at trackZInner is darker (210) than the
        // one at trackZOuter (240), shading the tread across its width.
        int padR = 240, padG = 240, padB = 240, padA = 255;

        // === Outer tread face ===
        vc.addVertex(m, ox1, oy1, trackZInner).setColor(seamR, seamG, seamB, seamA).setUv(u0, v1).setOverlay(overlay).setLight(light).setNormal(normX, normY, 0f);
        // The outer face is laid along the loop points from trackZInner to trackZOuter, with V
        // from v1 to v0.
        vc.addVertex(m, ox2, oy2, trackZInner).setColor(seamR, seamG, seamB, seamA).setUv(u1, v1).setOverlay(overlay).setLight(light).setNormal(normX, normY, 0f);
        vc.addVertex(m, ox2, oy2, trackZOuter).setColor(padR, padG, padB, padA).setUv(u1, v0).setOverlay(overlay).setLight(light).setNormal(normX, normY, 0f);
        vc.addVertex(m, ox1, oy1, trackZOuter).setColor(padR, padG, padB, padA).setUv(u0, v0).setOverlay(overlay).setLight(light).setNormal(normX, normY, 0f);

        // === Inner face ===
        vc.addVertex(m, ix1, iy1, trackZOuter).setColor(175,175,175,255).setUv(u0, v0).setOverlay(overlay).setLight(light).setNormal(-normX, -normY, 0f);
        // The inner face lists its corners in reverse order with the normal negated, so it faces
        // away from the outer face.
        vc.addVertex(m, ix2, iy2, trackZOuter).setColor(175,175,175,255).setUv(u1, v0).setOverlay(overlay).setLight(light).setNormal(-normX, -normY, 0f);
        vc.addVertex(m, ix2, iy2, trackZInner).setColor(175,175,175,255).setUv(u1, v1).setOverlay(overlay).setLight(light).setNormal(-normX, -normY, 0f);
        vc.addVertex(m, ix1, iy1, trackZInner).setColor(175,175,175,255).setUv(u0, v1).setOverlay(overlay).setLight(light).setNormal(-normX, -normY, 0f);
        // Side edge at trackZInner (local -Z face)
        vc.addVertex(m, ox1, oy1, trackZInner).setColor(190,190,190,255).setUv(u0, v1).setOverlay(overlay).setLight(light).setNormal(0f, 0f, -1f);
        // Each side edge joins the outer and inner points at a single Z and closes the track's
        // cross-section there.
        vc.addVertex(m, ix1, iy1, trackZInner).setColor(190,190,190,255).setUv(u0, vMid).setOverlay(overlay).setLight(light).setNormal(0f, 0f, -1f);
        vc.addVertex(m, ix2, iy2, trackZInner).setColor(190,190,190,255).setUv(u1, vMid).setOverlay(overlay).setLight(light).setNormal(0f, 0f, -1f);
        vc.addVertex(m, ox2, oy2, trackZInner).setColor(190,190,190,255).setUv(u1, v1).setOverlay(overlay).setLight(light).setNormal(0f, 0f, -1f);
        // Side edge at trackZOuter (local +Z face)
        vc.addVertex(m, ox2, oy2, trackZOuter).setColor(190,190,190,255).setUv(u1, v1).setOverlay(overlay).setLight(light).setNormal(0f, 0f, 1f);
        // The +Z edge lists its corners in the reverse of the -Z edge's order, matching its
        // opposite normal.
        vc.addVertex(m, ix2, iy2, trackZOuter).setColor(190,190,190,255).setUv(u1, vMid).setOverlay(overlay).setLight(light).setNormal(0f, 0f, 1f);
        vc.addVertex(m, ix1, iy1, trackZOuter).setColor(190,190,190,255).setUv(u0, vMid).setOverlay(overlay).setLight(light).setNormal(0f, 0f, 1f);
        vc.addVertex(m, ox1, oy1, trackZOuter).setColor(190,190,190,255).setUv(u0, v1).setOverlay(overlay).setLight(light).setNormal(0f, 0f, 1f);

        // === Guide ribs (2 strips raised from the inner face) ===
        float ribH = 0.03f;
        float ribW = 0.05f;
        // The track is 0.55 wide, so each rib is inset 0.121 from its edge and is 0.05 wide.
        float trackDim = trackZOuter - trackZInner;
        float guideInset = trackDim * 0.22f;

        // The rib surfaces are moved 0.03 from the inner points against the segment normal, so
        // they stand proud of the inner face.
        float gx1 = ix1 - normX * ribH;
        float gy1 = iy1 - normY * ribH;
        float gx2 = ix2 - normX * ribH;
        float gy2 = iy2 - normY * ribH;

        // Guide rib 1 (near the inner edge)
        float g1a = trackZInner + guideInset;
        // Rib 1 spans trackZInner + 0.121 to + 0.171; rib 2 mirrors it from the outer edge. Each
        // rib is one flat quad with no sides.
        float g1b = g1a + ribW;
        vc.addVertex(m, gx1, gy1, g1a).setColor(150,150,150,255).setUv(u0,vMid).setOverlay(overlay).setLight(light).setNormal(-normX,-normY,0f);
        vc.addVertex(m, gx2, gy2, g1a).setColor(150,150,150,255).setUv(u1,vMid).setOverlay(overlay).setLight(light).setNormal(-normX,-normY,0f);
        vc.addVertex(m, gx2, gy2, g1b).setColor(150,150,150,255).setUv(u1,v1).setOverlay(overlay).setLight(light).setNormal(-normX,-normY,0f);
        vc.addVertex(m, gx1, gy1, g1b).setColor(150,150,150,255).setUv(u0,v1).setOverlay(overlay).setLight(light).setNormal(-normX,-normY,0f);

        // Guide rib 2 (near the outer edge)
        float g2b = trackZOuter - guideInset;
        float g2a = g2b - ribW;
        vc.addVertex(m, gx1, gy1, g2a).setColor(150,150,150,255).setUv(u0,vMid).setOverlay(overlay).setLight(light).setNormal(-normX,-normY,0f);
        vc.addVertex(m, gx2, gy2, g2a).setColor(150,150,150,255).setUv(u1,vMid).setOverlay(overlay).setLight(light).setNormal(-normX,-normY,0f);
        vc.addVertex(m, gx2, gy2, g2b).setColor(150,150,150,255).setUv(u1,v1).setOverlay(overlay).setLight(light).setNormal(-normX,-normY,0f);
        vc.addVertex(m, gx1, gy1, g2b).setColor(150,150,150,255).setUv(u0,v1).setOverlay(overlay).setLight(light).setNormal(-normX,-normY,0f);
    }

    // =========================================================================
    //  Turret with chamfered front, cupola and hinged hatch
    // =========================================================================

    private void renderTurret(PoseStack ps, VertexConsumer vc,
                               TextureAtlasSprite iron, TextureAtlasSprite darkGray,
                               TextureAtlasSprite black, TextureAtlasSprite lightGray,
                               TextureAtlasSprite glass, float hatchAngle, int light) {
        // hw is half the turret's length along X (1.4) and tw half its width along Z (1.1); the
        // height is 0.7.
        float hw = TURRET_LENGTH / 2f;
        float tw = TURRET_WIDTH / 2f;
        float th = TURRET_HEIGHT;

        // The front chamfer runs 0.65 along X, so the full-width section starts at X -0.75.
        float glacisSlope = 0.65f;

        // Turret deck (slightly larger than the body for overhang)
        VehicleGeometryHelper.renderBox(ps, vc, -hw - 0.08f, -0.06f, -tw - 0.08f,
                TURRET_LENGTH + 0.16f, 0.06f, TURRET_WIDTH + 0.16f,
                darkGray, light);

        // Turret ring
        ps.pushPose();
        // The ring cylinder is 0.825 in radius and starts 0.04 below the turret origin, under the
        // deck box.
        ps.translate(0f, -0.04f, 0f);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 16, tw * 0.75f, 0.08f, darkGray, light);
        ps.popPose();
        ps.pushPose();
        ps.translate(0f, -0.005f, 0f);
        // Turned 90 degrees about X before the black ring, which spans radius 0.748 to 0.803, is
        // drawn just under the origin.
        ps.mulPose(Axis.XP.rotationDegrees(90f));
        VehicleGeometryHelper.renderRing(ps, vc, 16, tw * 0.68f, tw * 0.73f, 0f, black, light, 1f);
        ps.popPose();

        // =====================================================================
        // Chamfered profile — narrow front, wide rear
        // =====================================================================
        // Half-widths at each X position
        float hwFront = tw * 0.45f;      // narrow front
        // The outline in plan runs from half-width 0.495 at the front, out to 1.1 where the
        // chamfer ends, then back in to 1.05 at the rear.
        float hwRear  = tw - 0.05f;      // rear, slightly narrower than the widest point

        // X where the front chamfer ends
        float sltStart = -hw + glacisSlope;

        float BOTTOM_Y = 0f;
        float TOP_Y    = th;

        // fy and ry are half-widths along Z, not Y coordinates.
        float fy = hwFront;                // front
        float ry = hwRear;                 // rear

        // The matrix is read after the ring's pose has been popped, so the wall quads below are in
        // the turret's own frame.
        Matrix4f m = ps.last().pose();

        // FRONT FACE (X = -hw)
        VehicleGeometryHelper.addQuad(vc, m, -hw, BOTTOM_Y, -fy,  -hw, TOP_Y, -fy,  -hw, TOP_Y, fy,   -hw, BOTTOM_Y, fy,
            iron, light, -1f, 0f, 0f);

        // Left front chamfer
        VehicleGeometryHelper.addQuad(vc, m, -hw, BOTTOM_Y, -fy,  -hw, TOP_Y, -fy,  sltStart, TOP_Y, -tw,  sltStart, BOTTOM_Y, -tw,
            iron, light, -0.71f, 0f, -0.71f);

        // Left side
        VehicleGeometryHelper.addQuad(vc, m, sltStart, BOTTOM_Y, -tw,  sltStart, TOP_Y, -tw,  hw, TOP_Y, -ry,  hw, BOTTOM_Y, -ry,
            iron, light, 0f, 0f, -1f);

        // REAR FACE (X = hw)
        VehicleGeometryHelper.addQuad(vc, m, hw, BOTTOM_Y, -ry,  hw, TOP_Y, -ry,  hw, TOP_Y, ry,   hw, BOTTOM_Y, ry,
            iron, light, 1f, 0f, 0f);

        // Right side
        VehicleGeometryHelper.addQuad(vc, m, hw, BOTTOM_Y, ry,  hw, TOP_Y, ry,  sltStart, TOP_Y, tw,  sltStart, BOTTOM_Y, tw,
            iron, light, 0f, 0f, 1f);

        // Right front chamfer
        VehicleGeometryHelper.addQuad(vc, m, sltStart, BOTTOM_Y, tw,  sltStart, TOP_Y, tw,  -hw, TOP_Y, fy,  -hw, BOTTOM_Y, fy,
            iron, light, -0.71f, 0f, 0.71f);

        // Roof — raised slightly above the side walls
        float roofY = TOP_Y + 0.02f;
        // The roof is split into two quads because the outline has six corners; it sits at 0.72,
        // 0.02 above the walls.
        VehicleGeometryHelper.addQuad(vc, m, -hw, roofY, -fy,  sltStart, roofY, -tw,  sltStart, roofY, tw,  -hw, roofY, fy,
            darkGray, light, 0f, 1f, 0f);
        // The rear roof quad shares its front edge with the chamfer quad's rear edge, at X -0.75.
        VehicleGeometryHelper.addQuad(vc, m, sltStart, roofY, -tw,  hw, roofY, -ry,  hw, roofY, ry,  sltStart, roofY, tw,
            darkGray, light, 0f, 1f, 0f);

        // BOTTOM faces (flat)
        // Front bottom
        VehicleGeometryHelper.addQuad(vc, m, -hw, BOTTOM_Y, fy,  sltStart, BOTTOM_Y, tw,  sltStart, BOTTOM_Y, -tw,  -hw, BOTTOM_Y, -fy,
            iron, light, 0f, -1f, 0f);
        // Rear bottom
        VehicleGeometryHelper.addQuad(vc, m, sltStart, BOTTOM_Y, tw,  hw, BOTTOM_Y, ry,  hw, BOTTOM_Y, -ry,  sltStart, BOTTOM_Y, -tw,
            iron, light, 0f, -1f, 0f);

        // Cupola on the turret roof
        float baseRadius = 0.34f;
        // The cupola origin at 0.76 is 0.04 above the roof. The dark base is 0.18 tall with radius
        // 0.34; the iron top section has radius 0.245 and height 0.25.
        float baseHeight = 0.18f;
        ps.pushPose();
        ps.translate(0f, 0.76f, 0f);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 16, baseRadius, baseHeight, darkGray, light);
        // Narrower iron top section, slightly taller than the base
        VehicleGeometryHelper.renderCylinderY(ps, vc, 16, baseRadius * 0.72f, baseHeight + 0.07f, iron, light);
        // Four iron posts around the cupola at 45° offsets
        int hatchCount = 4;
        float hatchOffsetR = baseRadius;
        for (int h = 0; h < hatchCount; h++) {
            // The angles come out as 45, 135, 225 and 315 degrees, placing one post in each
            // quadrant on the base's rim.
            double ha = Math.PI * 0.5 * h + Math.PI * 0.25;
            float hx = (float) Math.cos(ha) * hatchOffsetR;
            float hz = (float) Math.sin(ha) * hatchOffsetR;
            // Each post is 0.06 square and 0.20 tall, starting 0.02 below the cupola origin.
            VehicleGeometryHelper.renderBox(ps, vc, hx - 0.03f, -0.02f, hz - 0.03f,
                    0.06f, baseHeight + 0.02f, 0.06f, iron, light);
        }
        // Hinged cupola hatch
        renderHatch(ps, vc, baseRadius, 0.02f, hatchAngle, iron, darkGray, light);
        // Pops the cupola pose, so the slits and antennas below use turret coordinates.
        ps.popPose();

        // Front vision slit
        float slitZ = -0.3f;
        float slitX = -hw - 0.02f;
        // The front slit sits 0.02 proud of the front face at X -1.4, 0.6 wide in Z and 0.08 tall
        // at height 0.28.
        VehicleGeometryHelper.renderBox(ps, vc, slitX, 0.28f, slitZ,
                0.06f, 0.08f, 0.6f, glass, light);
        // Side vision slits — left and right
        VehicleGeometryHelper.renderBox(ps, vc, -0.2f, 0.28f, -tw - 0.02f,
                0.4f, 0.08f, 0.06f, glass, light);
        // The side slits straddle the side walls where their Z, between 1.1 and 1.05, is about
        // 1.08.
        VehicleGeometryHelper.renderBox(ps, vc, -0.2f, 0.28f, tw - 0.04f,
                0.4f, 0.08f, 0.06f, glass, light);

        // These rails sit at cupola-base height, just outside the walls on each side.
        VehicleGeometryHelper.renderBox(ps, vc, -0.4f, 0.76f, -tw - 0.05f,
                0.5f, 0.04f, 0.04f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -0.4f, 0.76f, tw + 0.01f,
                0.5f, 0.04f, 0.04f, darkGray, light);

        // Antennas
        VehicleGeometryHelper.renderBox(ps, vc, hw - 0.4f, 0.76f, -0.4f,
                0.03f, 1.2f, 0.03f, black, light);
        // The antennas stand at X 1.0 and rise 1.2 and 0.9 from the cupola-base height.
        VehicleGeometryHelper.renderBox(ps, vc, hw - 0.4f, 0.76f, 0.3f,
                0.03f, 0.9f, 0.03f, black, light);

        // These side boxes span X 0.2 to 1.0 and hang outside each wall, at Z -1.25 to -1.10 and
        // 1.10 to 1.25.
        VehicleGeometryHelper.renderBox(ps, vc, 0f + 0.2f, 0.1f, -tw - 0.15f,
                0.8f, 0.35f, 0.15f, lightGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, 0f + 0.2f, 0.1f, tw, 0.8f, 0.35f, 0.15f, lightGray, light);

    }

    // =========================================================================
    //  Cupola hatch — hinged lid made of slightly curved plates
    // =========================================================================

    /**
     * Renders the cupola hatch lid as 6 plate segments, each tilted a little
     * further to give a curved lid, hinged at one edge and rotated open by hatchAngle.
     *
     * @param cupolaRadius cupola radius
     * @param totalH height of the hatch hinge above the cupola base
     * @param hatchAngle opening angle in degrees (0 = closed)
     */
    private void renderHatch(PoseStack ps, VertexConsumer vc,
                              float cupolaRadius, float totalH,
                              float hatchAngle,
                              TextureAtlasSprite iron, TextureAtlasSprite darkGray,
                              int light) {
        // The lid's half-size is 65% of the cupola radius: 0.221 for a radius of 0.34, so it is
        // 0.442 across in both X and Z.
        float hatchR = cupolaRadius * 0.65f;

        ps.pushPose();
        // The hinge line runs along Z at the lid's -X edge, so turning about Z swings the lid up
        // from that edge.
        ps.translate(-hatchR, totalH + 0.04f, 0f);
        ps.mulPose(Axis.ZP.rotationDegrees(-hatchAngle));

        int plates = 6;
        // Six plates share the lid's length, each about 0.074 along X, and are drawn 95% wide,
        // which leaves small gaps.
        float plateW = (hatchR * 2f) / plates;
        // Each step turns by rotPerPlate / plates, 2.5 degrees. After all six steps the total is
        // 15 degrees, and plates 2 to 6 are drawn at 2.5 to 12.5.
        float rotPerPlate = 15.0f;

        for (int h = 0; h < plates; h++) {
            VehicleGeometryHelper.renderBox(ps, vc, 0f, 0f, -hatchR * 0.9f,
                    plateW * 0.95f, 0.04f, hatchR * 1.8f,
                    iron, light);
            // The translate and rotation build up in the same pose, so each plate starts at the
            // far edge of the one before and follows its tilt.
            ps.translate(plateW, 0f, 0f);
            ps.mulPose(Axis.ZP.rotationDegrees(-rotPerPlate / plates));
        }

        // Handle
        VehicleGeometryHelper.renderBox(ps, vc, -plateW * 0.3f, 0.04f, -0.03f,
                0.15f, 0.06f, 0.06f, darkGray, light);

        // Pops everything built up in the loop, including the lid's opening rotation.
        ps.popPose();
    }

    // =========================================================================
    //  Lightning rod + storm cloud (parented to turret)
    // =========================================================================

    private void renderLightningRod(PoseStack ps,
                                    VertexConsumer vc, TankEntity tank, float partialTick, int light) {
        int reload = tank.getReloadTicks();
        // More than 68 reload ticks means discharging, 0 or fewer means ready, and 1 to 68 means
        // recharging. Each state changes the tip and the cloud speed.
        boolean discharging = reload > 68;
        boolean ready = reload <= 0;
        // Partial ticks are added so that the pulse, bob and spin move smoothly between ticks.
        float age = tank.tickCount + partialTick;

        // Static rod — cached.
        cachedLightningRod.renderEntity(ps, vc, light, OverlayTexture.NO_OVERLAY);

        // Tip orb — cached, charged look when ready or discharging, pulsing while discharging.
        ps.pushPose();
        // Scales about the orb's centre at height 2.86: move there, scale, move back. p swings
        // between 0.65 and 1.35, a full cycle about every 3.3 ticks.
        if (discharging) {
            float p = 1f + Mth.sin(age * 1.9f) * 0.35f;
            ps.translate(0f, 2.86f, 0f);
            ps.scale(p, p, p);
            ps.translate(-0f, -2.86f, 0f);
        }
        // The charged orb shows when ready or discharging; the idle orb shows only while
        // recharging.
        CachedMeshRenderer.PrecomputedMesh tipMesh = (ready || discharging) ? cachedTipCharged : cachedTipIdle;
        // Full-bright light makes the orb glow whatever the light level around the tank.
        tipMesh.renderEntity(ps, vc, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
        ps.popPose();

        // ---- Storm clouds orbiting the rod; faster while reloading ----
        float spin = age * (ready ? 0.55f : 1.6f);
        // The clouds orbit at 0.55 degrees per tick when ready (a full turn in about 655 ticks)
        // and at 1.6 degrees per tick otherwise (about 225 ticks).
        for (int i = 0; i < CLOUD_COUNT; i++) {
            // 0, 72, 144, 216 and 288 degrees spread the five clouds evenly.
            float angle = i * (360f / CLOUD_COUNT);
            // bob lifts the whole orbit point by up to ±0.18 and rise adds up to ±0.12 after the
            // turn. Each cloud gets its own phase from i, so they do not move in step.
            float bob = Mth.sin(age * 0.05f + i * 1.7f) * 0.18f;
            float rise = Mth.sin(age * 0.04f + i * 2.3f) * 0.12f;
            ps.pushPose();
            // The orbit centre sits on the rod axis above the mount.
            ps.translate(0f, CLOUD_ORBIT_Y + bob, 0f);
            ps.mulPose(Axis.YP.rotationDegrees(spin + angle));
            // The cloud is moved out along the rotated X axis to the orbit radius.
            ps.translate(CLOUD_ORBIT_RADIUS, rise, 0f);
            // Turning back by 0.6 × spin leaves each cloud's net heading at angle + 0.4 × spin, so
            // it turns more slowly than it orbits.
            ps.mulPose(Axis.YP.rotationDegrees(-spin * 0.6f));
            // The same baked cloud mesh is drawn once per orbit slot.
            cachedCloud.renderEntity(ps, vc, light, OverlayTexture.NO_OVERLAY);
            ps.popPose();
        }
    }

    private TextureAtlasSprite getSprite(ResourceLocation tex) {
        // SpriteCache.get looks up each location, on every call here.
        return SpriteCache.get(tex);
    }

    @Override
    public ResourceLocation getTextureLocation(TankEntity entity) {
        // The block atlas is returned because every sprite used here, baked or live, is taken from
        // it.
        return InventoryMenu.BLOCK_ATLAS;
    }
}
