/*
 * Draws an animated oil pumpjack for a block entity out of boxes, cylinders and flat quads.
 * ensureCacheBuilt records every stationary part once into one static mesh shared by all
 * instances, using a fresh PoseStack and light 0, and render replays that mesh each frame before
 * drawing the moving parts live. render interpolates the crank angle, places the crank pin,
 * derives the walking-beam angle from it with calculateBeamAngle, and hands the pin and the angle
 * to the crank, beam, pitman and rod methods so their ends meet. Everything is drawn in one model
 * frame centred on the block and turned to its facing, and clearCache forces a rebuild.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.level.block.entity.OilPumpjackBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.phys.AABB;

import org.joml.Matrix4f;

/**
 * Oil Pumpjack (Nodding Donkey) BER, built from boxes and cylinders.
 * Two-layer system:
 *   1. Cached static mesh (foundation, posts, tank, pipes, fencing, etc.)
 *   2. Live transforms from BlockEntity state (crank angle and crank speed)
 *
 * Crank, walking beam, pitman arms and rod are re-transformed each frame.
 */
public class OilPumpjackRenderer implements BlockEntityRenderer<OilPumpjackBlockEntity> {

    // === Dimensions ===
    private static final float FOUND_X    = -3.5f;
    /**
     * Slab footprint in model units: x runs from FOUND_X = -3.5 to -3.5 + 5.0 = 1.5 and z from
     * -1.25 to 1.25. The fence, gravel and ground-band bounds further down are offsets from these
     * values, so changing them moves those too.
     */
    private static final float FOUND_W    = 5.0f;
    private static final float FOUND_D    = 2.5f;
    private static final float FOUND_H    = 0.25f;

    /**
     * The two A-frame legs start SAMSON_BASE_HALF_W = 0.8 either side of z = 0 at y 0.25 and meet
     * at SAMSON_HEIGHT = 4.5. That height is also the walking-beam pivot height, through PIVOT_Y.
     */
    private static final float SAMSON_HEIGHT = 4.5f;
    private static final float SAMSON_BASE_HALF_W = 0.80f;
    private static final float SAMSON_LEG_SIZE = 0.12f;
    private static final float SAMSON_X = -1.2f;

    /**
     * The beam runs from -BEAM_REAR to +BEAM_FRONT along its own x axis, 1.7 + 2.0 = 3.7 units in
     * total, with the pivot at local x = 0. The horse head hangs off the front end, and the
     * counterweight and pitman lugs sit toward the rear.
     */
    private static final float BEAM_FRONT = 2.0f;
    private static final float BEAM_REAR  = 1.7f;
    private static final float BEAM_H     = 0.22f;
    private static final float BEAM_W     = 0.14f;

    /**
     * The horse head is a half circle of mean radius 0.75 whose centre lies 0.75 behind
     * BEAM_FRONT, so its front end touches x = 2.0 and its back end x = 0.5. The 8 segments make
     * 22.5 degree steps, and HH_WIDTH is the radial thickness, split evenly inside and outside the
     * mean radius.
     */
    private static final float HH_RADIUS  = 0.75f;
    private static final int   HH_SEGMENTS = 8;
    private static final float HH_WIDTH   = 0.10f;

    /**
     * Counterweight block size along beam x, in height and in depth. renderCounterweight places it
     * at local x -1.6 to -0.9 and y 0.15 to 1.05 in the beam frame.
     */
    private static final float CW_W       = 0.70f;
    private static final float CW_H       = 0.90f;
    private static final float CW_D       = 0.55f;

    /**
     * The crank centre shares GB_X, so the gearbox output shaft lines up under it. The pin circles
     * at radius 0.35 around (-2.7, 1.0), which keeps it between about 3.808 - 0.35 = 3.46 and
     * 3.808 + 0.35 = 4.16 units from the pivot at (-1.2, 4.5).
     */
    private static final float CRANK_X    = -2.7f;
    private static final float CRANK_Y    = 1.0f;
    private static final float CRANK_RADIUS = 0.35f;
    private static final float CRANK_ARM_SIZE = 0.06f;

    /**
     * PITMAN_ATTACH is the distance along the beam from the pivot to the pitman bearing lugs,
     * which renderWalkingBeamAssembly draws at local x -BEAM_REAR + 0.35 = -1.35. PITMAN_LENGTH is
     * only the target length used when solving the beam angle; the drawn arm length is measured
     * each frame.
     */
    private static final float PITMAN_ATTACH = 1.35f;
    private static final float PITMAN_LENGTH = 3.70f;
    private static final float PITMAN_SIZE   = 0.05f;

    /**
     * The gearbox cube spans x -2.925 to -2.475, y 0.25 to 0.70 and z ±0.225. Its top at 0.70 plus
     * the 0.30 output shaft reaches CRANK_Y = 1.0.
     */
    private static final float GB_X       = -2.7f;
    private static final float GB_Y       = 0.25f;
    private static final float GB_SIZE    = 0.45f;

    /**
     * The motor axis height 0.45 equals the y of the gearbox input shaft. MOTOR_X lies 0.675
     * further along -x than the gearbox's -x face at -2.925, and that gap is the length given to
     * the connecting shaft.
     */
    private static final float MOTOR_X    = -3.6f;
    private static final float MOTOR_Y    = 0.45f;
    private static final float MOTOR_RADIUS = 0.18f;
    private static final float MOTOR_LEN  = 0.55f;

    /**
     * The wellhead is centred on x = 0, z = 0 of the model frame. The sucker rod, rod clamp and
     * bridle lower ends use a literal 0 for x, so they sit on the wellhead axis only while WH_X
     * stays 0.0.
     */
    private static final float WH_X       = 0.0f;
    private static final float WH_RADIUS  = 0.12f;
    private static final float WH_HEIGHT  = 0.45f;

    /**
     * The rod radius goes to an 8-sided cylinder. The bridle cables are square boxes 2 × 0.018 =
     * 0.036 thick, not cylinders.
     */
    private static final float ROD_RADIUS = 0.025f;
    private static final float CABLE_RADIUS = 0.018f;

    /**
     * Post height used by the posts, rails, mesh quads and gate frames. The fence footprint itself
     * is derived from the foundation constants in renderFencing and renderFencingDetails.
     */
    private static final float FENCE_H    = 1.10f;
    private static final float FENCE_POST_R = 0.03f;

    /**
     * The tank axis is at x 2.2, z 0. With baseY -0.05 and legH 0.35 its body starts at y 0.30,
     * and the 1.80 height puts its top at 2.10.
     */
    private static final float TANK_X     = 2.2f;
    private static final float TANK_Z     = 0.0f;
    private static final float TANK_RADIUS = 0.60f;
    private static final float TANK_HEIGHT = 1.80f;

    /**
     * Side counts for round parts: 12 for most cylinders, and 16 for the tank body, its top cap
     * and bands, and the crank disc and its rims.
     */
    private static final int CYL = 12;
    private static final int CYL_FINE = 16;

    // Walking beam pivot on top of the Samson post
    private static final float PIVOT_X = SAMSON_X;
    /**
     * The beam turns about the top of the Samson post, (-1.2, 4.5). calculateBeamAngle,
     * renderWalkingBeamAssembly, renderPitmanArm and renderCableAndRod all measure from this
     * point, so the moving parts stay joined only while they share it.
     */
    private static final float PIVOT_Y = SAMSON_HEIGHT;

    // === Cached static geometry ===
    private static CachedMeshRenderer.PrecomputedMesh cachedStatic;

    /**
     * The context is not kept. The renderer has no per-instance state, and the cached mesh is a
     * static field shared by every instance and every pumpjack.
     */
    public OilPumpjackRenderer(BlockEntityRendererProvider.Context context) {}

    /**
     * Dropping the reference makes the next render call rebuild the whole static mesh and re-read
     * every sprite. Until then the mesh keeps the sprites that were current when it was built.
     */
    public static void clearCache() {
        cachedStatic = null;
    }

    /**
     * Resolves a vanilla block texture path such as block/iron_block in the minecraft namespace
     * through SpriteCache. The result is used with the block-atlas buffer chosen in render.
     */
    private TextureAtlasSprite getSprite(String path) {
        return SpriteCache.get(ResourceLocation.withDefaultNamespace(path));
    }

    /**
     * Per-frame entry point: replays the static mesh, then draws the parts whose pose depends on
     * the crank angle. pt is the partial-tick fraction between game ticks.
     */
    @Override
    public void render(OilPumpjackBlockEntity be, float pt, PoseStack ps, MultiBufferSource buf, int light, int overlay) {
        // A missing or removed block entity draws nothing, and the cache is not built on its
        // behalf.
        if (be == null || be.isRemoved()) return;
        // Must run before cachedStatic.renderEntity below. On the first frame, or after
        // clearCache, it builds the whole mesh synchronously inside this call.
        ensureCacheBuilt();
        Direction facing = be.getFacing();
        // The crank angle is in degrees and is extrapolated from the last tick by speed times the
        // partial tick. For example, angle 30 with speed 6 at pt 0.5 gives 33. No wrapping is
        // applied, which sin, cos and the rotations tolerate.
        float crankAngle = be.getCrankAngle() + be.getCrankSpeed() * pt;
        // One translucent entity buffer on the block atlas serves both the cached mesh and the
        // live parts, so every sprite used must come from that atlas. The translucent type is what
        // lets the fence-fill and stain quads show their alpha.
        VertexConsumer vc = buf.getBuffer(RenderType.entityTranslucent(InventoryMenu.BLOCK_ATLAS));
        // Only the five sprites the moving parts need are fetched per frame; the static parts got
        // theirs once in ensureCacheBuilt.
        TextureAtlasSprite iron = getSprite("block/iron_block");
        TextureAtlasSprite gray = getSprite("block/gray_concrete");
        TextureAtlasSprite darkGray = getSprite("block/polished_deepslate");
        TextureAtlasSprite black = getSprite("block/black_concrete");
        TextureAtlasSprite copper = getSprite("block/copper_block");
        ps.pushPose();
        // Moves the origin to the centre of the block's bottom face, so the facing rotation below
        // turns the model about the block's vertical centre line rather than its corner.
        ps.translate(0.5, 0.0, 0.5);
        // South is the model's unrotated orientation. North turns it half way round, and east and
        // west turn it a quarter turn in opposite directions. UP and DOWN fall to the default and
        // draw like south.
        float facingRot = switch (facing) {
            case NORTH -> 180f;
            case SOUTH -> 0f;
            case WEST -> -90f;
            case EAST -> 90f;
            default -> 0f;
        };
        ps.mulPose(Axis.YP.rotationDegrees(facingRot));
        // The static mesh gets the live packed light but always NO_OVERLAY, not the overlay
        // argument. The live parts below take no overlay at all.
        cachedStatic.renderEntity(ps, vc, light, OverlayTexture.NO_OVERLAY);
        // Mth.sin and Mth.cos need radians, while renderCrankArm below is given the degree value
        // directly.
        float crankRad = (float) Math.toRadians(crankAngle);
        // At crank 0 the pin is straight above the crank centre, and it moves toward +x as the
        // angle grows: 0 gives (-2.7, 1.35), 90 gives (-2.35, 1.0) and 180 gives (-2.7, 0.65).
        float crankEndX = CRANK_X + CRANK_RADIUS * Mth.sin(crankRad);
        float crankEndY = CRANK_Y + CRANK_RADIUS * Mth.cos(crankRad);
        // Walking beam angle follows from the crank pin position
        float beamAngle = calculateBeamAngle(crankEndX, crankEndY);
        // Each part method wraps its own transforms in push and pop, so these four calls can run
        // in any order. The crank needs only the angle; the other three share beamAngle, and the
        // pitman also needs the pin position.
        renderCrankArm(ps, vc, light, crankAngle, iron, darkGray, copper);
        renderWalkingBeamAssembly(ps, vc, light, beamAngle, iron, gray, darkGray, black, copper);
        renderPitmanArm(ps, vc, light, crankEndX, crankEndY, beamAngle, iron);
        renderCableAndRod(ps, vc, light, beamAngle, iron, black);
        // Balances the pushPose made before the centring translate, so the caller's PoseStack is
        // left as it was.
        ps.popPose();
    }

    /**
     * Returns the beam rotation about +z at the pivot, in radians. With the pin at (-2.7, 1.35):
     * dx = -1.5, dy = -3.15, d ≈ 3.489, alpha ≈ -2.015. Then cosTheta ≈ (1.8225 + 12.1725 - 13.69)
     * / 9.420 ≈ 0.032, so theta ≈ 1.538 and the result is ≈ -6.695. That is -0.412 after a full
     * turn, and it draws the same because callers only take its sine, its cosine or a rotation.
     */
    private float calculateBeamAngle(float crankEndX, float crankEndY) {
        // Triangle pivot / pitman attach point / crank pin:
        //   pivot to attach point = PITMAN_ATTACH, attach point to crank pin = PITMAN_LENGTH.
        // Law of cosines gives the angle at the pivot between the crank pin and the attach point.
        float dx = crankEndX - PIVOT_X;
        float dy = crankEndY - PIVOT_Y;
        // d is the pivot-to-pin distance. With the current constants it stays between about 3.46
        // and 4.16, so it never reaches the zero that would divide below.
        float d = Mth.sqrt(dx * dx + dy * dy);
        float alpha = (float) Math.atan2(dy, dx);
        float cosTheta = (PITMAN_ATTACH * PITMAN_ATTACH + d * d - PITMAN_LENGTH * PITMAN_LENGTH) / (2 * PITMAN_ATTACH * d);
        // The triangle can only close when d lies between 3.70 - 1.35 = 2.35 and 3.70 + 1.35 =
        // 5.05. Outside that range the ratio leaves [-1, 1] and acos would give NaN, so clamping
        // holds the beam at the fully stretched or fully folded position instead. The current pin
        // range of 3.46 to 4.16 stays inside, so the clamp only matters if the dimensions change.
        cosTheta = Mth.clamp(cosTheta, -1.0f, 1.0f);
        float theta = (float) Math.acos(cosTheta);
        // alpha - theta is the direction from the pivot to the attach point, taking the one of the
        // two mirror solutions that lies clockwise of the pivot-to-pin line. The attach point sits
        // on the beam's -x side, so subtracting pi turns that direction into the beam's +x axis.
        return alpha - theta - (float) Math.PI;
    }

    /**
     * Builds cachedStatic once. Every method called here draws only geometry that does not depend
     * on the block entity, which is what lets one mesh serve every pumpjack and every facing.
     */
    private void ensureCacheBuilt() {
        // Already built: the existing mesh is reused as it is until clearCache nulls it.
        if (cachedStatic != null) return;
        TextureAtlasSprite iron = getSprite("block/iron_block");
        TextureAtlasSprite gray = getSprite("block/gray_concrete");
        TextureAtlasSprite darkGray = getSprite("block/polished_deepslate");
        TextureAtlasSprite black = getSprite("block/black_concrete");
        TextureAtlasSprite copper = getSprite("block/copper_block");
        TextureAtlasSprite concrete = getSprite("block/light_gray_concrete");
        TextureAtlasSprite green = getSprite("block/green_concrete");
        TextureAtlasSprite red = getSprite("block/red_concrete");
        TextureAtlasSprite yellow = getSprite("block/yellow_concrete");
        TextureAtlasSprite stone = getSprite("block/stone");
        TextureAtlasSprite gravel = getSprite("block/gravel");
        // A fresh PoseStack starts at the identity, so the captured vertices are in model
        // coordinates and the centring and facing transforms are applied at replay time. Each
        // static method must pop every pose it pushes, because all of them share this stack in
        // sequence.
        PoseStack buildPs = new PoseStack();
        // Collects the vertices emitted through the VertexConsumer calls below until buildMesh
        // turns them into the precomputed mesh.
        CachedMeshRenderer.VertexCapture cap = new CachedMeshRenderer.VertexCapture();
        // Foundation
        renderFoundation(buildPs, cap, 0, concrete, stone, iron, gravel);
        // Samson Post
        renderSamsonPost(buildPs, cap, 0, iron, darkGray, gray, copper);
        // Every part is captured with light 0; the real packed light is supplied to renderEntity
        // each frame.
        renderSamsonPostDetails(buildPs, cap, 0, iron, darkGray, copper, yellow);
        // Gearbox
        renderGearboxHousing(buildPs, cap, 0, darkGray, iron, copper);
        // Motor
        renderMotor(buildPs, cap, 0, green, iron, copper, black);
        renderMotorDetails(buildPs, cap, 0, green, iron, copper, darkGray, black);
        // Wellhead
        renderWellhead(buildPs, cap, 0, iron, copper, red, darkGray);
        renderWellheadDetails(buildPs, cap, 0, iron, copper, red, darkGray, yellow);
        // Fencing
        renderFencing(buildPs, cap, 0, iron, gray, darkGray);
        renderFencingDetails(buildPs, cap, 0, iron, darkGray, yellow, red);
        // Surface pipes
        renderSurfacePipes(buildPs, cap, 0, iron, copper, darkGray);
        renderPipeDetails(buildPs, cap, 0, iron, copper, darkGray, red);
        // Storage tank
        renderStorageTank(buildPs, cap, 0, gray, iron, darkGray, copper);
        renderTankDetails(buildPs, cap, 0, gray, iron, darkGray, copper, red);
        // Ground details
        renderGroundDetails(buildPs, cap, 0, gravel, stone, black);
        renderWarningSignsAndLabels(buildPs, cap, 0, yellow, red, black, iron);
        // Assigned only after every part has been captured, so if any step throws, cachedStatic
        // stays null and the next frame tries the build again.
        cachedStatic = cap.buildMesh();
    }

    // ======================================================================
    // FOUNDATION SLAB
    // ======================================================================

    private void renderFoundation(PoseStack ps, VertexConsumer vc, int light,
            TextureAtlasSprite concrete, TextureAtlasSprite stone,
            TextureAtlasSprite iron, TextureAtlasSprite gravel) {
        // Main slab
        VehicleGeometryHelper.renderBox(ps, vc, FOUND_X, -0.05f, -FOUND_D / 2, FOUND_W, FOUND_H, FOUND_D, concrete, light);
        // Edge trim band around the top perimeter
        float chamfer = 0.06f;
        // The trim sits on the slab's top face at y = -0.05 + 0.25 = 0.20 and overhangs its edges
        // by 0.06. The north and south strips are widened by 2 × 0.06 so they also cover the
        // corners, while the west and east strips span only the slab depth.
        float chamH = 0.05f;
        float botY = -0.05f + FOUND_H; // top surface of the slab
        // North
        VehicleGeometryHelper.renderBox(ps, vc, FOUND_X - chamfer, botY, -FOUND_D / 2 - chamfer,
                FOUND_W + chamfer * 2, chamH, chamfer, stone, light);
        // South
        VehicleGeometryHelper.renderBox(ps, vc, FOUND_X - chamfer, botY, FOUND_D / 2,
                FOUND_W + chamfer * 2, chamH, chamfer, stone, light);
        // West
        VehicleGeometryHelper.renderBox(ps, vc, FOUND_X - chamfer, botY, -FOUND_D / 2,
                chamfer, chamH, FOUND_D, stone, light);
        // East
        VehicleGeometryHelper.renderBox(ps, vc, FOUND_X + FOUND_W, botY, -FOUND_D / 2,
                chamfer, chamH, FOUND_D, stone, light);
        // Anchor bolts near the slab ends
        float boltSize = 0.08f;
        // The slab-end bolts sit 0.2 in from the -x end and 0.22 in from the +x end (0.3 less
        // their own 0.08 width). They are placed at z -0.4 and 0.4 - 0.08, so each pair spans -0.4
        // to -0.32 and 0.32 to 0.4, symmetric about z = 0.
        float boltH = 0.04f;
        float boltY = 0.25f;
        VehicleGeometryHelper.renderBox(ps, vc, FOUND_X + 0.2f, boltY, -0.4f,
                boltSize, boltH, boltSize, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, FOUND_X + 0.2f, boltY, 0.4f - boltSize,
                boltSize, boltH, boltSize, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, FOUND_X + FOUND_W - 0.3f, boltY, -0.4f,
                boltSize, boltH, boltSize, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, FOUND_X + FOUND_W - 0.3f, boltY, 0.4f - boltSize,
                boltSize, boltH, boltSize, iron, light);
        // Bolts around the Samson post base
        VehicleGeometryHelper.renderBox(ps, vc, SAMSON_X - 0.5f, boltY, -SAMSON_BASE_HALF_W - 0.1f,
                0.1f, boltH, 0.1f, iron, light);
        // The post-base bolts span z -0.9 to -0.8 and 0.8 to 0.9 (0.1 wide each), just outboard of
        // the leg centres at ±0.8. They come in pairs at x -1.7 and -0.8.
        VehicleGeometryHelper.renderBox(ps, vc, SAMSON_X - 0.5f, boltY, SAMSON_BASE_HALF_W,
                0.1f, boltH, 0.1f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, SAMSON_X + 0.4f, boltY, -SAMSON_BASE_HALF_W - 0.1f,
                0.1f, boltH, 0.1f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, SAMSON_X + 0.4f, boltY, SAMSON_BASE_HALF_W,
                0.1f, boltH, 0.1f, iron, light);
        // Gravel perimeter
        float gravelH = 0.03f;
        // The gravel sheet extends 0.8 past the slab in x and 0.6 in z on each side, from x -4.3
        // to 2.3 and z -1.85 to 1.85, at the slab's base height -0.05.
        VehicleGeometryHelper.renderBox(ps, vc, FOUND_X - 0.8f, -0.05f, -FOUND_D / 2 - 0.6f,
                FOUND_W + 1.6f, gravelH, FOUND_D + 1.2f, gravel, light);
    }

    // ======================================================================
    // SAMSON POST (main vertical support tower)
    // ======================================================================

    private void renderSamsonPost(PoseStack ps, VertexConsumer vc, int light,
            TextureAtlasSprite iron, TextureAtlasSprite darkGray,
            TextureAtlasSprite gray, TextureAtlasSprite copper) {
        // The legs rise 4.5 - 0.25 = 4.25 units. That rise and the 0.8 half base set every leg,
        // brace, rung and rail position below.
        float baseY = 0.25f; // top of foundation
        float topY = SAMSON_HEIGHT;
        float legSize = SAMSON_LEG_SIZE;
        // Main A-frame (two angled legs converging at center)
        // Left leg: base at (SAMSON_X, baseY, -BASE_HALF_W), tilted toward the top center
        ps.pushPose();
        // The -0.8 here and the 0.8 in the mirror leg stand for SAMSON_BASE_HALF_W. They must stay
        // equal to it, or the tilted leg tips will not meet at the apex.
        ps.translate(SAMSON_X, baseY, -0.8f);
        // The lean angle is atan(0.8 / 4.25) ≈ 10.66 degrees. A positive rotation about +x tips
        // the box's +y toward +z, so this leg leans from z = -0.8 toward the centre.
        float leftAngle = (float) Math.toDegrees(Math.atan2(SAMSON_BASE_HALF_W, topY - baseY));
        ps.mulPose(Axis.XP.rotationDegrees(leftAngle));
        // The box length is the slanted leg length sqrt(0.8² + 4.25²) ≈ 4.325, so after the tilt
        // its top lands at y 0.25 + 4.25 = 4.5, z -0.8 + 0.8 = 0, right under the bearing.
        float leftLen = Mth.sqrt(SAMSON_BASE_HALF_W * SAMSON_BASE_HALF_W + (topY - baseY) * (topY - baseY));
        VehicleGeometryHelper.renderBox(ps, vc, -legSize / 2, 0, -legSize / 2, legSize, leftLen, legSize, iron, light);
        ps.popPose();
        // Right leg (mirror)
        ps.pushPose();
        ps.translate(SAMSON_X, baseY, 0.8f);
        // The negative angle tips +y toward -z, mirroring the first leg from z = 0.8 to the same
        // apex.
        ps.mulPose(Axis.XP.rotationDegrees(-leftAngle));
        VehicleGeometryHelper.renderBox(ps, vc, -legSize / 2, 0, -legSize / 2, legSize, leftLen, legSize, iron, light);
        ps.popPose();
        // Top cap (mounting point for walking beam bearing)
        VehicleGeometryHelper.renderBox(ps, vc, SAMSON_X - 0.15f, topY - 0.08f, -0.12f,
                0.30f, 0.16f, 0.24f, darkGray, light);
        // Bearing housing at top
        ps.pushPose();
        ps.translate(SAMSON_X, topY, -0.14f);
        VehicleGeometryHelper.renderCylinderZ(ps, vc, CYL, 0.04f, 0.28f, copper, light);
        ps.popPose();
        // Cross braces at intervals
        float brace1Y = baseY + (topY - baseY) * 0.33f;
        // The legs narrow linearly, so at fraction f of the rise their centres are 0.8 × (1 - f)
        // from z = 0. The first brace, at f = 0.33 (y ≈ 1.65), therefore uses half width 0.8 ×
        // 0.67 ≈ 0.536 so that it ends on the legs.
        float brace1HalfZ = SAMSON_BASE_HALF_W * 0.67f;
        VehicleGeometryHelper.renderBox(ps, vc, SAMSON_X - legSize / 2, brace1Y, -brace1HalfZ,
                legSize, 0.06f, brace1HalfZ * 2, gray, light);
        // The same rule at f = 0.66 gives y ≈ 3.055 and half width 0.8 × 0.34 = 0.272.
        float brace2Y = baseY + (topY - baseY) * 0.66f;
        float brace2HalfZ = SAMSON_BASE_HALF_W * 0.34f;
        VehicleGeometryHelper.renderBox(ps, vc, SAMSON_X - legSize / 2, brace2Y, -brace2HalfZ,
                legSize, 0.06f, brace2HalfZ * 2, gray, light);
        // Diagonal braces
        ps.pushPose();
        ps.translate(SAMSON_X, brace1Y, -brace1HalfZ);
        // The diagonal runs from the lower brace's -z end to the upper brace's +z end: a rise of
        // 1.4025 over a z run of 0.536 + 0.272 = 0.808.
        float diagDy = brace2Y - brace1Y;
        float diagDz = brace1HalfZ + brace2HalfZ;
        float diagAngle = (float) Math.toDegrees(Math.atan2(diagDy, diagDz));
        float diagLen = Mth.sqrt(diagDy * diagDy + diagDz * diagDz);
        // atan2 gives the slope above horizontal (≈ 60.06 degrees), but the box is built along +y,
        // so it is tipped by the complement, 90 - 60.06 ≈ 29.94 degrees, toward +z. Its length of
        // ≈ 1.619 then ends exactly at y 3.055, z 0.272.
        ps.mulPose(Axis.XP.rotationDegrees(90 - diagAngle));
        VehicleGeometryHelper.renderBox(ps, vc, -0.02f, 0, -0.02f, 0.04f, diagLen, 0.04f, gray, light);
        ps.popPose();
        ps.pushPose();
        ps.translate(SAMSON_X, brace1Y, brace1HalfZ);
        // The mirror diagonal runs from the lower brace's +z end to the upper brace's -z end,
        // forming an X between the braces.
        ps.mulPose(Axis.XP.rotationDegrees(-(90 - diagAngle)));
        VehicleGeometryHelper.renderBox(ps, vc, -0.02f, 0, -0.02f, 0.04f, diagLen, 0.04f, gray, light);
        ps.popPose();
        // Ladder rungs along the +Z leg
        float ladderW = 0.35f;
        float ladderOffset = 0.08f;
        // Ten rungs split the rise into 11 equal steps, so none sits at the foot or at the apex.
        int rungs = 10;
        for (int i = 0; i < rungs; i++) {
            float rungY = baseY + (topY - baseY) * (i + 1) / (rungs + 1);
            // Each rung follows the +z leg inward, sitting at fraction (i + 1) / 11. For example,
            // i = 0 is at y ≈ 0.636, z ≈ 0.727 and i = 9 at y ≈ 4.114, z ≈ 0.073; each rung is
            // centred on that z and spans 0.35.
            float rungZ = SAMSON_BASE_HALF_W * (1.0f - (float)(i + 1) / (rungs + 1));
            VehicleGeometryHelper.renderBox(ps, vc, SAMSON_X + ladderOffset, rungY, rungZ - ladderW / 2,
                    0.03f, 0.03f, ladderW, iron, light);
        }
        // Ladder side rails
        float ladderAngle = (float) Math.toDegrees(Math.atan2(SAMSON_BASE_HALF_W, topY - baseY));
        float ladderLegLen = Mth.sqrt(SAMSON_BASE_HALF_W * SAMSON_BASE_HALF_W + (topY - baseY) * (topY - baseY));
        float railLen = ladderLegLen * 0.85f;
        float firstRungZ = SAMSON_BASE_HALF_W * (1.0f - 1.0f / (rungs + 1));
        for (int side = 0; side < 2; side++) {
            // The rails sit at the rung ends, ±0.175 from the first rung's centre z.
            float railZOff = side == 0 ? -ladderW / 2 : ladderW / 2;
            ps.pushPose();
            ps.translate(SAMSON_X + ladderOffset, baseY + 0.3f, firstRungZ + railZOff);
            ps.mulPose(Axis.XP.rotationDegrees(-ladderAngle));
            VehicleGeometryHelper.renderBox(ps, vc, -0.015f, 0, -0.015f,
                    0.03f, railLen, 0.03f, iron, light);
            ps.popPose();
        }
        // Leg base plates
        VehicleGeometryHelper.renderBox(ps, vc, SAMSON_X - 0.15f, baseY, -SAMSON_BASE_HALF_W - 0.1f,
                0.30f, 0.05f, 0.20f, iron, light);
        // 0.7 = SAMSON_BASE_HALF_W - 0.1, so each 0.20-deep plate is centred on a leg foot, at z
        // -0.8 and 0.8.
        VehicleGeometryHelper.renderBox(ps, vc, SAMSON_X - 0.15f, baseY, 0.7f,
                0.30f, 0.05f, 0.20f, iron, light);
    }

    private void renderSamsonPostDetails(PoseStack ps, VertexConsumer vc, int light,
            TextureAtlasSprite iron, TextureAtlasSprite darkGray,
            TextureAtlasSprite copper, TextureAtlasSprite yellow) {
        // Same leg-foot height as renderSamsonPost. The brackets use z -0.82 and 0.8 - 0.02 =
        // 0.78, so each 0.04-thick plate is centred on a leg foot at z ∓0.8.
        float baseY = 0.25f;
        // Leg base brackets
        VehicleGeometryHelper.renderBox(ps, vc, SAMSON_X - 0.1f, baseY + 0.05f, -0.82f, 0.2f, 0.25f, 0.04f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, SAMSON_X - 0.05f, baseY + 0.05f, -0.82f, 0.1f, 0.4f, 0.04f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, SAMSON_X - 0.1f, baseY + 0.05f, SAMSON_BASE_HALF_W - 0.02f, 0.2f, 0.25f, 0.04f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, SAMSON_X - 0.05f, baseY + 0.05f, SAMSON_BASE_HALF_W - 0.02f, 0.1f, 0.4f, 0.04f, iron, light);
        // Lubrication fittings row on the top cap
        float boltY = SAMSON_HEIGHT + 0.08f;
        // Four fittings 0.07 apart, from x -1.3 to -1.09, stand on the top cap, whose top is at
        // SAMSON_HEIGHT + 0.08 = 4.58.
        for (int i = 0; i < 4; i++) {
            float bx = SAMSON_X - 0.1f + i * 0.07f;
            ps.pushPose();
            ps.translate(bx, boltY, 0.0f);
            VehicleGeometryHelper.renderCylinderY(ps, vc, 6, 0.015f, 0.03f, copper, light);
            ps.popPose();
        }
        // Rest platform below the top cap
        float restY = 4.0f;
        float restW = 0.30f;
        float restD = 0.50f;
        VehicleGeometryHelper.renderBox(ps, vc, SAMSON_X - 0.15f, restY, -restD / 2,
                restW, 0.03f, restD, iron, light);
        // Rest mounting bracket
        VehicleGeometryHelper.renderBox(ps, vc, SAMSON_X - 0.03f, restY - 0.15f, -0.03f,
                0.06f, 0.15f, 0.06f, iron, light);
        // Yellow marking strips at the leg bases
        VehicleGeometryHelper.renderBox(ps, vc, SAMSON_X - 0.16f, baseY, -0.92f,
                0.32f, 0.02f, 0.04f, yellow, light);
        // The yellow strips at z -0.92 to -0.88 and 0.88 to 0.92 straddle the outer edges of the
        // base plates at ±0.9.
        VehicleGeometryHelper.renderBox(ps, vc, SAMSON_X - 0.16f, baseY, 0.88f,
                0.32f, 0.02f, 0.04f, yellow, light);
        // Bearing end fittings
        ps.pushPose();
        ps.translate(SAMSON_X + 0.16f, SAMSON_HEIGHT, 0.0f);
        VehicleGeometryHelper.renderCylinderX(ps, vc, 6, 0.015f, 0.04f, copper, light);
        ps.popPose();
    }

    // ======================================================================
    // GEARBOX ASSEMBLY
    // ======================================================================

    private void renderGearboxHousing(PoseStack ps, VertexConsumer vc, int light,
            TextureAtlasSprite darkGray, TextureAtlasSprite iron, TextureAtlasSprite copper) {
        // Central cube gearbox
        VehicleGeometryHelper.renderBox(ps, vc, GB_X - GB_SIZE / 2, GB_Y, -GB_SIZE / 2,
                GB_SIZE, GB_SIZE, GB_SIZE, darkGray, light);
        // Vertical shaft on top
        ps.pushPose();
        // The output shaft starts on the gearbox top at 0.70 and is 0.30 long, which reaches
        // CRANK_Y = 1.0 at the same x as the crank centre.
        ps.translate(GB_X, GB_Y + GB_SIZE, 0);
        VehicleGeometryHelper.renderCylinderY(ps, vc, CYL, 0.06f, 0.30f, iron, light);
        ps.popPose();
        // Input shaft toward the motor
        ps.pushPose();
        // Input shaft stub on the gearbox's -x face at x -2.925 and motor height 0.45, the same
        // start point as renderMotor's connecting shaft.
        ps.translate(GB_X - GB_SIZE / 2, MOTOR_Y, 0);
        VehicleGeometryHelper.renderCylinderX(ps, vc, CYL, 0.05f, 0.10f, iron, light);
        ps.popPose();
        // Mounting bolts at the base corners
        float bx0 = GB_X - GB_SIZE / 2 + 0.04f;
        float bx1 = GB_X + GB_SIZE / 2 - 0.08f;
        float bz0 = -GB_SIZE / 2 + 0.04f;
        float bz1 = GB_SIZE / 2 - 0.08f;
        VehicleGeometryHelper.renderBox(ps, vc, bx0, GB_Y, bz0, 0.04f, 0.03f, 0.04f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, bx1, GB_Y, bz0, 0.04f, 0.03f, 0.04f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, bx0, GB_Y, bz1, 0.04f, 0.03f, 0.04f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, bx1, GB_Y, bz1, 0.04f, 0.03f, 0.04f, iron, light);
        // Copper fitting on top
        ps.pushPose();
        ps.translate(GB_X + 0.1f, GB_Y + GB_SIZE, 0.10f);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 8, 0.03f, 0.04f,
                copper, light);
        ps.popPose();
        // Drain plug
        ps.pushPose();
        // The drain plug starts 0.01 off the +z face, at z 0.235, at the gearbox's base height.
        ps.translate(GB_X, GB_Y, GB_SIZE / 2 + 0.01f);
        VehicleGeometryHelper.renderCylinderZ(ps, vc, 6, 0.02f, 0.03f, copper, light);
        ps.popPose();
        // Small fitting on top
        ps.pushPose();
        ps.translate(GB_X - 0.1f, GB_Y + GB_SIZE, -0.08f);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 6, 0.02f, 0.06f, iron, light);
        ps.popPose();
        // Thin plate on the east face
        VehicleGeometryHelper.renderBox(ps, vc, GB_X + GB_SIZE / 2 + 0.001f, 0.52f,
                -0.08f, 0.002f, 0.06f, 0.16f, iron, light);
        // Base plate under the gearbox
        float stripeY = GB_Y;
        // The base plate is given zero height, so it is a flat sheet at y 0.25 that overhangs the
        // cube by 0.05 on each side.
        VehicleGeometryHelper.renderBox(ps, vc, GB_X - GB_SIZE / 2 - 0.05f, stripeY, -GB_SIZE / 2 - 0.05f,
                GB_SIZE + 0.1f, 0.0f, GB_SIZE + 0.1f, iron, light);
    }

    // ======================================================================
    // ELECTRIC MOTOR
    // ======================================================================

    private void renderMotor(PoseStack ps, VertexConsumer vc, int light,
            TextureAtlasSprite green, TextureAtlasSprite iron,
            TextureAtlasSprite copper, TextureAtlasSprite black) {
        // Horizontal cylinder
        ps.pushPose();
        // The motor body is a capped cylinder at (MOTOR_X, 0.45, 0). The rings, fins, feet and end
        // cover below are all laid out on the -x side of MOTOR_X, down to MOTOR_X - MOTOR_LEN =
        // -4.15.
        ps.translate(MOTOR_X, MOTOR_Y, 0);
        VehicleGeometryHelper.renderCylinderXCapped(ps, vc, CYL, MOTOR_RADIUS, MOTOR_LEN,
                green, light);
        ps.popPose();
        // End rings
        ps.pushPose();
        ps.translate(MOTOR_X, MOTOR_Y, 0);
        VehicleGeometryHelper.renderCylinderX(ps, vc, CYL, MOTOR_RADIUS + 0.03f, 0.04f, iron, light);
        ps.popPose();
        ps.pushPose();
        // The second ring sits at MOTOR_X - MOTOR_LEN + 0.04 = -4.11, one ring width in from that
        // far end.
        ps.translate(MOTOR_X - MOTOR_LEN + 0.04f, MOTOR_Y, 0);
        VehicleGeometryHelper.renderCylinderX(ps, vc, CYL, MOTOR_RADIUS + 0.03f, 0.04f, iron, light);
        ps.popPose();
        // Shaft between gearbox and motor
        ps.pushPose();
        ps.translate(GB_X - GB_SIZE / 2, MOTOR_Y, 0);
        // The shaft length is the gap from the gearbox's -x face at -2.925 to MOTOR_X = -3.6,
        // which is 0.675.
        VehicleGeometryHelper.renderCylinderX(ps, vc, CYL, 0.04f, (GB_X - GB_SIZE / 2) - MOTOR_X, iron, light);
        ps.popPose();
        // Motor feet
        float footY = GB_Y;
        // footH = 0.45 - 0.18 - 0.25 = 0.02 is the clearance under the motor body. Adding 0.18
        // makes each foot 0.20 tall, reaching from the base at 0.25 up to the motor axis at 0.45.
        float footH = MOTOR_Y - MOTOR_RADIUS - footY;
        VehicleGeometryHelper.renderBox(ps, vc, MOTOR_X - 0.13f, footY, -0.12f,
                0.08f, footH + 0.18f, 0.04f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, MOTOR_X - 0.13f, footY, 0.08f,
                0.08f, footH + 0.18f, 0.04f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, MOTOR_X - 0.5f, footY, -0.12f,
                0.08f, footH + 0.18f, 0.04f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, MOTOR_X - 0.5f, footY, 0.08f,
                0.08f, footH + 0.18f, 0.04f, iron, light);
        // Control box on top
        VehicleGeometryHelper.renderBox(ps, vc, MOTOR_X - 0.27f, MOTOR_Y + 0.18f, -0.06f,
                0.12f, 0.10f, 0.12f, iron, light);
        // Control panel piping
        ps.pushPose();
        // The pipe rises 0.30 from the top of the control box, at 0.45 + 0.18 + 0.10 = 0.73.
        ps.translate(MOTOR_X - 0.21f, MOTOR_Y + 0.28f, 0);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 6, 0.02f, 0.30f, iron, light);
        ps.popPose();
    }

    private void renderMotorDetails(PoseStack ps, VertexConsumer vc, int light,
            TextureAtlasSprite green, TextureAtlasSprite iron,
            TextureAtlasSprite copper, TextureAtlasSprite darkGray, TextureAtlasSprite black) {
        // Cooling fin rings along the motor body
        for (int i = 0; i < 5; i++) {
            // Five fins are spaced (0.55 - 0.12) / 4 = 0.1075 apart, from x -3.66 to -4.09, so the
            // first and last sit 0.06 inside the body ends at -3.6 and -4.15.
            float fx = MOTOR_X - 0.06f - i * (MOTOR_LEN - 0.12f) / 4.0f;
            ps.pushPose();
            ps.translate(fx, MOTOR_Y, 0);
            VehicleGeometryHelper.renderCylinderX(ps, vc, CYL, MOTOR_RADIUS + 0.015f, 0.015f,
                    iron, light);
            ps.popPose();
        }
        // End cover
        ps.pushPose();
        // The end cover starts 0.01 beyond the far end of the motor, at MOTOR_X - MOTOR_LEN =
        // -4.15.
        ps.translate(MOTOR_X - MOTOR_LEN - 0.01f, MOTOR_Y, 0);
        VehicleGeometryHelper.renderCylinderX(ps, vc, CYL, MOTOR_RADIUS + 0.02f, 0.03f, darkGray, light);
        ps.popPose();
        // Name plate on the motor side
        VehicleGeometryHelper.renderBox(ps, vc, MOTOR_X - 0.25f, GB_Y + 0.19f, -MOTOR_RADIUS - 0.002f,
                0.15f, 0.08f, 0.002f, iron, light);
        // Guard between motor and gearbox
        float mx0 = MOTOR_X;
        // The guard spans from MOTOR_X to the gearbox face in x, and 0.23 above and below the
        // motor axis (0.22 to 0.68). The side plate's height, my + 0.03 = 0.49, also covers the
        // top plate's thickness.
        float mx1 = GB_X - GB_SIZE / 2;
        float my0 = MOTOR_Y - 0.23f;
        float my1 = MOTOR_Y + 0.23f;
        float my = my1 - my0;
        VehicleGeometryHelper.renderBox(ps, vc, mx0, my0, -0.15f, mx1 - mx0, 0.03f, 0.30f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, mx0, my1, -0.15f, mx1 - mx0, 0.03f, 0.30f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, mx0, my0, 0.13f, mx1 - mx0, my + 0.03f, 0.02f, darkGray, light);
        // Status indicator light on top of the control pipe
        VehicleGeometryHelper.renderBox(ps, vc, MOTOR_X - 0.22f, MOTOR_Y + 0.56f, -0.025f,
                0.04f, 0.02f, 0.05f, iron, light);
    }

    // ======================================================================
    // WELLHEAD
    // ======================================================================

    private void renderWellhead(PoseStack ps, VertexConsumer vc, int light,
            TextureAtlasSprite iron, TextureAtlasSprite copper,
            TextureAtlasSprite red, TextureAtlasSprite darkGray) {
        // The wellhead parts are stacked by summing heights from the flange base at 0.25: flange
        // 0.06, casing 0.225, ring 0.05, dark section 0.15 and cap 0.04, ending at 0.775. Changing
        // one height means updating the offsets above it, here and in renderWellheadDetails.
        float baseY = 0.25f;
        float whR = WH_RADIUS;
        // Base flange
        ps.pushPose();
        ps.translate(WH_X, baseY, 0);
        VehicleGeometryHelper.renderCylinderYCapped(ps, vc, CYL, whR * 1.4f, 0.06f,
                iron, light);
        ps.popPose();
        // Casing
        ps.pushPose();
        ps.translate(WH_X, baseY + 0.06f, 0);
        VehicleGeometryHelper.renderCylinderY(ps, vc, CYL, whR, WH_HEIGHT * 0.50f, iron, light);
        ps.popPose();
        // Flange ring
        ps.pushPose();
        // The ring starts where the casing ends, at 0.25 + 0.06 + 0.225 = 0.535.
        ps.translate(WH_X, baseY + 0.06f + WH_HEIGHT * 0.50f, 0);
        VehicleGeometryHelper.renderCylinderYCapped(ps, vc, CYL, whR * 1.3f, 0.05f,
                iron, light);
        ps.popPose();
        // Additional casings stacked upward
        float sbY = baseY + 0.06f + WH_HEIGHT * 0.50f + 0.05f;
        // sbY = 0.585 is the top of the ring. The cap that follows starts 0.15 higher, at 0.735.
        ps.pushPose();
        ps.translate(WH_X, sbY, 0);
        VehicleGeometryHelper.renderCylinderY(ps, vc, CYL, whR * 1.1f, 0.15f, darkGray, light);
        ps.popPose();
        ps.pushPose();
        ps.translate(WH_X, sbY + 0.15f, 0);
        VehicleGeometryHelper.renderCylinderYCapped(ps, vc, CYL, whR * 0.9f, 0.04f,
                iron, light);
        ps.popPose();
        // Flowline outlet
        ps.pushPose();
        // The outlet at y 0.45 starts at z 0.12 with length 0.25. 0.12 + 0.25 = 0.37 is where the
        // flowline in renderSurfacePipes begins, at the same pipeY of 0.45.
        ps.translate(WH_X, baseY + 0.20f, 0.12f);
        VehicleGeometryHelper.renderCylinderZ(ps, vc, CYL, whR * 0.5f, 0.25f, iron, light);
        ps.popPose();
        // Flowline valve box
        VehicleGeometryHelper.renderBox(ps, vc, WH_X - 0.06f, baseY + 0.14f, 0.27f,
                0.12f, 0.12f, 0.08f, iron, light);
        // Valve cap on the valve box
        ps.pushPose();
        // The cap sits on the valve box's z centre, 0.27 + 0.04 = 0.31.
        ps.translate(WH_X, baseY + 0.26f + 0.04f, 0.31f);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 8, whR * 0.5f, 0.02f, red, light);
        ps.popPose();
        // Valve stem and handle
        ps.pushPose();
        // The stem sits at x 0.12 + 0.03 = 0.15, just beyond the casing radius, at y 0.60.
        ps.translate(WH_X + WH_RADIUS + 0.03f, baseY + 0.35f, 0);
        VehicleGeometryHelper.renderCylinderX(ps, vc, 8, whR * 0.25f, 0.02f, iron, light);
        ps.popPose();
    }

    private void renderWellheadDetails(PoseStack ps, VertexConsumer vc, int light,
            TextureAtlasSprite iron, TextureAtlasSprite copper,
            TextureAtlasSprite red, TextureAtlasSprite darkGray, TextureAtlasSprite yellow) {
        float baseY = 0.25f;
        // The studs sit on 85 percent of the base flange radius, 0.85 × (0.12 × 1.4) = 0.1428.
        // There are eight of them, 45 degrees apart starting on +x, standing on the flange top at
        // 0.31.
        float flangeR = WH_RADIUS * 1.4f;
        // Flange bolt studs (eight)
        for (int i = 0; i < 8; i++) {
            float angle = (float) (i * Math.PI * 2 / 8);
            float bx = WH_X + (flangeR * 0.85f) * Mth.cos(angle);
            float bz = (flangeR * 0.85f) * Mth.sin(angle);
            ps.pushPose();
            ps.translate(bx, baseY + 0.06f, bz);
            VehicleGeometryHelper.renderCylinderY(ps, vc, 4, 0.012f, 0.025f, copper, light);
            ps.popPose();
        }
        // Side fitting on the upper stack
        float sbTopY = baseY + 0.06f + WH_HEIGHT * 0.5f + 0.05f + 0.08f;
        // sbTopY = 0.665 lies near the middle of the dark section that runs from 0.585 to 0.735 in
        // renderWellhead. The sum repeats that method's offsets, so both must change together.
        ps.pushPose();
        ps.translate(WH_X + 0.142f, sbTopY, 0);
        VehicleGeometryHelper.renderCylinderX(ps, vc, 4, 0.01f, 0.03f, copper, light);
        ps.popPose();
        // Fitting on the opposite side of the casing
        ps.pushPose();
        ps.translate(WH_X - 0.13f, baseY + 0.25f, 0);
        VehicleGeometryHelper.renderCylinderX(ps, vc, 4, 0.015f, 0.04f, copper, light);
        ps.popPose();
        // Warning signage on front face of sleeve
        VehicleGeometryHelper.renderBox(ps, vc, WH_X - 0.04f, baseY + 0.08f, -0.17f,
                0.08f, 0.05f, 0.002f, yellow, light);
    }

    // ======================================================================
    // PERIMETER FENCING (chain link)
    // ======================================================================

    private void renderFencing(PoseStack ps, VertexConsumer vc, int light,
            TextureAtlasSprite iron, TextureAtlasSprite gray, TextureAtlasSprite darkGray) {
        // Fence rectangle: x from -3.5 - 1.2 = -4.7 to 1.5 + 1.5 = 3.0 and z ±(1.25 + 1.0) =
        // ±2.25, set at ground level -0.05. renderFencingDetails repeats these four expressions
        // and must match them.
        float fMinX = FOUND_X - 1.2f;
        float fMaxX = FOUND_X + FOUND_W + 1.5f;
        float fMinZ = -FOUND_D / 2 - 1.0f;
        float fMaxZ = FOUND_D / 2 + 1.0f;
        float fY = -0.05f;
        // Fence posts at corners and intervals
        renderFencePost(ps, vc, light, fMinX, fY, fMinZ, iron);
        renderFencePost(ps, vc, light, fMaxX, fY, fMinZ, iron);
        renderFencePost(ps, vc, light, fMinX, fY, fMaxZ, iron);
        renderFencePost(ps, vc, light, fMaxX, fY, fMaxZ, iron);
        // Mid posts along north and south
        float spacingX = fMaxX - fMinX;
        int postsX = 3;
        for (int i = 1; i <= postsX; i++) {
            // The mid posts divide the 7.7 span into quarters, at x ≈ -2.775, -0.85 and 1.075.
            float px = fMinX + spacingX * i / (postsX + 1);
            renderFencePost(ps, vc, light, px, fY, fMinZ, iron);
            renderFencePost(ps, vc, light, px, fY, fMaxZ, iron);
        }
        // Mid posts along east and west
        float spacingZ = fMaxZ - fMinZ;
        int postsZ = 1;
        for (int i = 1; i <= postsZ; i++) {
            // With one post per short side, it lands at the midpoint, z = 0.
            float pz = fMinZ + spacingZ * i / (postsZ + 1);
            renderFencePost(ps, vc, light, fMinX, fY, pz, iron);
            renderFencePost(ps, vc, light, fMaxX, fY, pz, iron);
        }
        // Horizontal rail top and bottom on all 4 sides
        float railH = 0.025f;
        // Each rail is centred on its fence line by the half-width offset. The top rails are at fY
        // + FENCE_H = 1.05 and the bottom rails at 0.00.
        float railW = 0.025f;
        // North rails
        VehicleGeometryHelper.renderBox(ps, vc, fMinX, fY + FENCE_H, fMinZ - railW / 2,
                fMaxX - fMinX, railH, railW, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, fMinX, fY + 0.05f, fMinZ - railW / 2,
                fMaxX - fMinX, railH, railW, iron, light);
        // South rails
        VehicleGeometryHelper.renderBox(ps, vc, fMinX, fY + FENCE_H, fMaxZ - railW / 2,
                fMaxX - fMinX, railH, railW, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, fMinX, fY + 0.05f, fMaxZ - railW / 2,
                fMaxX - fMinX, railH, railW, iron, light);
        // West rails
        VehicleGeometryHelper.renderBox(ps, vc, fMinX - railW / 2, fY + FENCE_H, fMinZ,
                railW, railH, fMaxZ - fMinZ, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, fMinX - railW / 2, fY + 0.05f, fMinZ,
                railW, railH, fMaxZ - fMinZ, iron, light);
        // East rails
        VehicleGeometryHelper.renderBox(ps, vc, fMaxX - railW / 2, fY + FENCE_H, fMinZ,
                railW, railH, fMaxZ - fMinZ, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, fMaxX - railW / 2, fY + 0.05f, fMinZ,
                railW, railH, fMaxZ - fMinZ, iron, light);
        // Chain-link fence fill planes (translucent quads)
        Matrix4f m = ps.last().pose();
        // The fill runs from 0.03 to 1.03, above the bottom rail and just under the top rail at
        // 1.05. A gray tint of 180 with alpha 100 of 255 makes it partly see-through, and each
        // face's normal points out of the fenced area.
        float meshBottom = fY + 0.08f;
        float meshTop = fY + FENCE_H - 0.02f;
        // North face (facing -Z)
        VehicleGeometryHelper.addColorQuad(vc, m,
                fMinX, meshBottom, fMinZ, fMaxX, meshBottom, fMinZ,
                fMaxX, meshTop, fMinZ, fMinX, meshTop, fMinZ,
                180, 180, 180, 100, gray, light, 0, 0, -1);
        // South face (facing +Z)
        VehicleGeometryHelper.addColorQuad(vc, m,
                fMinX, meshBottom, fMaxZ, fMaxX, meshBottom, fMaxZ,
                fMaxX, meshTop, fMaxZ, fMinX, meshTop, fMaxZ,
                180, 180, 180, 100, gray, light, 0, 0, 1);
        // West face (facing -X)
        VehicleGeometryHelper.addColorQuad(vc, m,
                fMinX, meshBottom, fMinZ, fMinX, meshBottom, fMaxZ,
                fMinX, meshTop, fMaxZ, fMinX, meshTop, fMinZ,
                180, 180, 180, 100, gray, light, -1, 0, 0);
        // East face (facing +X)
        VehicleGeometryHelper.addColorQuad(vc, m,
                fMaxX, meshBottom, fMinZ, fMaxX, meshBottom, fMaxZ,
                fMaxX, meshTop, fMaxZ, fMaxX, meshTop, fMinZ,
                180, 180, 180, 100, gray, light, 1, 0, 0);
    }

    /**
     * Draws one post at (x, y, z) inside its own push and pop, so the caller's stack is unchanged.
     * Callers pass the ground height -0.05 as y.
     */
    private void renderFencePost(PoseStack ps, VertexConsumer vc, int light,
            float x, float y, float z, TextureAtlasSprite iron) {
        ps.pushPose();
        ps.translate(x, y, z);
        // The post is 0.08 taller than FENCE_H. The cap is placed at local 1.16 to 1.19, so with y
        // = -0.05 it spans 1.11 to 1.14, above the 1.05 top rail.
        VehicleGeometryHelper.renderCylinderY(ps, vc, 6, FENCE_POST_R, FENCE_H + 0.08f, iron, light);
        // Cap
        VehicleGeometryHelper.renderBox(ps, vc, -0.04f, FENCE_H + 0.06f, -0.04f,
                0.08f, 0.03f, 0.08f, iron, light);
        ps.popPose();
    }

    private void renderFencingDetails(PoseStack ps, VertexConsumer vc, int light,
            TextureAtlasSprite iron, TextureAtlasSprite darkGray,
            TextureAtlasSprite yellow, TextureAtlasSprite red) {
        // The same rectangle as renderFencing, recomputed here; both copies must change together.
        float fMinX = FOUND_X - 1.2f;
        float fMaxX = FOUND_X + FOUND_W + 1.5f;
        float fMinZ = -FOUND_D / 2 - 1.0f;
        float fMaxZ = FOUND_D / 2 + 1.0f;
        // Barbed wire strands along the top
        float bwY = FENCE_H + 0.05f;
        // The barbed wire starts at y 1.15 with no fY offset, stacking three strands 0.035 apart
        // up to 1.22.
        float wireH = 0.01f;
        for (int w = 0; w < 3; w++) {
            float wy = bwY + w * 0.035f;
            VehicleGeometryHelper.renderBox(ps, vc, fMinX, wy, fMinZ - 0.005f, fMaxX - fMinX, wireH, 0.01f, darkGray, light);
            VehicleGeometryHelper.renderBox(ps, vc, fMinX, wy, fMaxZ - 0.005f, fMaxX - fMinX, wireH, 0.01f, darkGray, light);
            VehicleGeometryHelper.renderBox(ps, vc, fMinX - 0.005f, wy, fMinZ, 0.01f, wireH, fMaxZ - fMinZ, darkGray, light);
            VehicleGeometryHelper.renderBox(ps, vc, fMaxX - 0.005f, wy, fMinZ, 0.01f, wireH, fMaxZ - fMinZ, darkGray, light);
        }
        // Wire holders on the four corners
        for (float[] corner : new float[][]{
                {fMinX, fMinZ}, {fMaxX, fMinZ}, {fMinX, fMaxZ}, {fMaxX, fMaxZ}}) {
            // Each corner holder is a 0.03 square centred on the corner, rising 0.15 from y 1.10.
            VehicleGeometryHelper.renderBox(ps, vc, corner[0] - 0.015f, bwY - 0.05f, corner[1] - 0.015f,
                    0.03f, 0.15f, 0.03f, iron, light);
        }
        // Gate (on north face)
        float gateX1 = -0.50f;
        // The gate spans x -0.5 to 0.3 on the north line z = -2.25, with frames set 0.04 outside
        // it.
        float gateX2 = gateX1 + 0.80f;
        float gateY = -0.05f;
        // Left door frame
        VehicleGeometryHelper.renderBox(ps, vc, gateX1, gateY, fMinZ - 0.04f,
                0.03f, FENCE_H + 0.04f, 0.04f, iron, light);
        // Right door frame
        VehicleGeometryHelper.renderBox(ps, vc, gateX2, gateY, fMinZ - 0.04f,
                0.03f, FENCE_H + 0.04f, 0.04f, iron, light);
        // Gate cross rail
        VehicleGeometryHelper.renderBox(ps, vc, gateX1, gateY + 0.55f, fMinZ - 0.03f,
                gateX2 - gateX1, 0.03f, 0.03f, iron, light);
        // Gate hinges
        VehicleGeometryHelper.renderBox(ps, vc, gateX1 - 0.02f, gateY + 0.2f, fMinZ - 0.02f,
                0.04f, 0.06f, 0.03f, darkGray, light);
        // The hinges sit on the gateX1 frame, 0.2 above the ground and 0.2 below the fence top.
        // The latch sits on the gateX2 frame at the cross-rail height of 0.50.
        VehicleGeometryHelper.renderBox(ps, vc, gateX1 - 0.02f, gateY + FENCE_H - 0.2f, fMinZ - 0.02f,
                0.04f, 0.06f, 0.03f, darkGray, light);
        // Gate latch
        VehicleGeometryHelper.renderBox(ps, vc, gateX2 - 0.01f, gateY + 0.55f - 0.03f, fMinZ - 0.04f,
                0.03f, 0.06f, 0.04f, iron, light);
        // Warning signs on the north face
        VehicleGeometryHelper.renderBox(ps, vc, fMinX + 0.5f, gateY + 0.66f, fMinZ - 0.012f,
                0.25f, 0.15f, 0.01f, yellow, light);
        // Two signs 0.5 apart at x -4.2 and -3.7, both 0.012 outside the north fence line.
        VehicleGeometryHelper.renderBox(ps, vc, fMinX + 1.0f, gateY + 0.66f, fMinZ - 0.012f,
                0.25f, 0.15f, 0.01f, red, light);
    }

    // ======================================================================
    // SURFACE PIPES / FLOWLINES
    // ======================================================================

    private void renderSurfacePipes(PoseStack ps, VertexConsumer vc, int light,
            TextureAtlasSprite iron, TextureAtlasSprite copper, TextureAtlasSprite darkGray) {
        // All pipe work runs at y 0.45, the wellhead outlet height.
        float pipeY = 0.45f;
        float pipeR = 0.05f;
        // Main flowline from wellhead to storage tank
        ps.pushPose();
        // The first leg leaves the wellhead outlet end at z 0.37 and runs 0.40 to the corner at z
        // 0.77.
        ps.translate(WH_X, pipeY, 0.37f);
        VehicleGeometryHelper.renderCylinderZ(ps, vc, CYL, pipeR, 0.40f, iron, light);
        ps.popPose();
        // Horizontal run from wellhead toward tank
        float pipeEndX = TANK_X - 0.0f;
        ps.pushPose();
        ps.translate(TANK_X, pipeY, 0.77f);
        // Since pipeEndX equals TANK_X, this length reduces to TANK_X - WH_X = 2.2, the
        // wellhead-to-tank distance along z = 0.77.
        VehicleGeometryHelper.renderCylinderX(ps, vc, CYL, pipeR, pipeEndX - TANK_X - 0.0f + (TANK_X - WH_X), iron, light);
        ps.popPose();
        // Connect them at the corner
        ps.pushPose();
        // A short leg from z 0.6 to 0.77 (length 0.17) links the run to the tank side at x TANK_X.
        ps.translate(TANK_X, pipeY, 0.6f);
        VehicleGeometryHelper.renderCylinderZ(ps, vc, CYL, pipeR, 0.77f - 0.6f, iron, light);
        ps.popPose();
        // Pipe joints (elbow housings)
        float js = pipeR * 2.2f;
        float jh = js / 2;
        // Elbow cubes 0.11 on a side are centred on both corners of the run at z 0.77.
        VehicleGeometryHelper.renderBox(ps, vc, WH_X - jh, pipeY - jh, 0.77f - jh, js, js, js, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, TANK_X - jh, pipeY - jh, 0.77f - jh, js, js, js, iron, light);
        // Pipe support saddles
        for (int i = 0; i < 2; i++) {
            // Two saddles at one and two thirds of the way, x ≈ 0.733 and 1.467, each rising from
            // 0.25 to the pipe axis at 0.45.
            float sx = WH_X + (TANK_X - WH_X) * (i + 1) / 3.0f;
            float sz = 0.77f;
            VehicleGeometryHelper.renderBox(ps, vc, sx - 0.03f, 0.25f, sz - 0.03f, 0.06f, pipeY - 0.25f, 0.06f, iron, light);
        }
        // Gate valve on the run
        float valveX = WH_X + (TANK_X - WH_X) * 0.40f;
        // The valve sits at 40 percent of the run, x = 0.88, as a 0.12 cube centred on the pipe.
        // Its stem and handwheel stack on its top, at 0.51 and 0.61.
        float valveZ = 0.77f;
        VehicleGeometryHelper.renderBox(ps, vc, valveX - 0.06f, pipeY - 0.06f, valveZ - 0.06f,
                0.12f, 0.12f, 0.12f, darkGray, light);
        // Valve stem
        ps.pushPose();
        ps.translate(valveX, pipeY + 0.06f, valveZ);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 6, 0.015f, 0.10f, iron, light);
        ps.popPose();
        // Valve handwheel
        ps.pushPose();
        ps.translate(valveX, pipeY + 0.16f, valveZ);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 8, 0.05f, 0.015f, copper, light);
        ps.popPose();
    }

    private void renderPipeDetails(PoseStack ps, VertexConsumer vc, int light,
            TextureAtlasSprite iron, TextureAtlasSprite copper,
            TextureAtlasSprite darkGray, TextureAtlasSprite red) {
        // Same pipe height as renderSurfacePipes; the collar and valve positions repeat its run
        // from x 0 to 2.2 at z 0.77.
        float pipeY = 0.45f;
        // Collar on flowline leaving wellhead
        ps.pushPose();
        ps.translate(WH_X, pipeY, 0.37f);
        VehicleGeometryHelper.renderCylinderZ(ps, vc, CYL, 0.07f, 0.03f, iron, light);
        ps.popPose();
        // Collar at the corner of the run
        ps.pushPose();
        ps.translate(WH_X, pipeY, 0.75f);
        VehicleGeometryHelper.renderCylinderZ(ps, vc, CYL, 0.07f, 0.04f, iron, light);
        ps.popPose();
        // Tank inlet collar
        ps.pushPose();
        ps.translate(TANK_X, pipeY, 0.39f);
        VehicleGeometryHelper.renderCylinderZ(ps, vc, CYL, 0.07f, 0.03f, iron, light);
        ps.popPose();
        // Pressure relief valve on horizontal run
        float prvX = WH_X + (TANK_X - WH_X) * 0.70f;
        // The relief valve sits at 70 percent of the run, x = 1.54, standing on top of the pipe at
        // 0.50.
        float prvZ = 0.77f;
        ps.pushPose();
        ps.translate(prvX, pipeY + 0.05f, prvZ);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 6, 0.025f, 0.12f, copper, light);
        ps.popPose();
        // Side bleed valve
        float svX = WH_X + (TANK_X - WH_X) * 0.20f;
        // The bleed valve sits at 20 percent of the run, x = 0.44, and sticks out 0.05 toward +z
        // from the pipe axis.
        float svZ = 0.77f;
        ps.pushPose();
        ps.translate(svX, pipeY, svZ + 0.05f);
        VehicleGeometryHelper.renderCylinderZ(ps, vc, 4, 0.02f, 0.06f, copper, light);
        ps.popPose();
        // Pipe cradles (support brackets at intervals)
        for (int i = 0; i < 3; i++) {
            // The cradles sit at the middle of each third, x ≈ 0.367, 1.1 and 1.833, so they fall
            // between the saddles. Each cradle's top at 0.405 is just above the pipe bottom at
            // 0.40.
            float cx = WH_X + (TANK_X - WH_X) * (i + 0.5f) / 3.0f;
            float cz = 0.77f;
            VehicleGeometryHelper.renderBox(ps, vc, cx - 0.06f, pipeY - 0.065f, cz - 0.06f,
                    0.12f, 0.02f, 0.12f, iron, light);
        }
    }

    // ======================================================================
    // STORAGE TANK (on elevated steel stand)
    // ======================================================================

    private void renderStorageTank(PoseStack ps, VertexConsumer vc, int light,
            TextureAtlasSprite gray, TextureAtlasSprite iron,
            TextureAtlasSprite darkGray, TextureAtlasSprite copper) {
        // The tank assembly stands at ground level, -0.05. Its pad spans 1.5 × 1.5, centred on the
        // tank axis.
        float baseY = -0.05f;
        // Foundation pad for tank
        VehicleGeometryHelper.renderBox(ps, vc, TANK_X - 0.75f, baseY, -0.75f,
                1.50f, 0.10f, 1.50f, gray, light);
        // Steel stand legs (4 corners)
        float legInset = 0.36f;
        float legH = 0.35f;
        for (int i = 0; i < 4; i++) {
            // The legs sit at 45, 135, 225 and 315 degrees on radius 0.36, about ±0.255 from the
            // axis in both x and z, each centred by its 0.03 half width.
            float angle = (float) (Math.PI / 4 + i * Math.PI / 2);
            float lx = TANK_X + legInset * Mth.cos(angle);
            float lz = TANK_Z + legInset * Mth.sin(angle);
            VehicleGeometryHelper.renderBox(ps, vc, lx - 0.03f, baseY + 0.1f, lz - 0.03f,
                    0.06f, legH, 0.06f, iron, light);
        }
        // Cylindrical tank
        ps.pushPose();
        // The body starts at baseY + legH = 0.30 and rises 1.80 to 2.10. The items below derive
        // their heights from this same sum.
        ps.translate(TANK_X, baseY + legH, TANK_Z);
        VehicleGeometryHelper.renderCylinderYCapped(ps, vc, CYL_FINE, TANK_RADIUS, TANK_HEIGHT,
                gray, light);
        ps.popPose();
        // Top cap
        ps.pushPose();
        ps.translate(TANK_X, baseY + legH + TANK_HEIGHT, TANK_Z);
        VehicleGeometryHelper.renderCylinderYCapped(ps, vc, CYL_FINE, TANK_RADIUS, 0.04f, iron, light);
        ps.popPose();
        // Tank rings (horizontal bands)
        for (int i = 0; i < 3; i++) {
            // Three bands at quarters of the height: y = 0.30 + 1.8 × (i + 1) / 4 gives 0.75, 1.20
            // and 1.65.
            float bandY = baseY + legH + TANK_HEIGHT * (i + 1) / 4.0f;
            ps.pushPose();
            ps.translate(TANK_X, bandY, TANK_Z);
            VehicleGeometryHelper.renderCylinderY(ps, vc, CYL_FINE, TANK_RADIUS + 0.015f, 0.04f, iron, light);
            ps.popPose();
        }
        // Tank top inspection hatch
        ps.pushPose();
        // The roof items start at 2.14, on top of the 0.04 cap laid at 2.10.
        ps.translate(TANK_X + 0.10f, baseY + legH + TANK_HEIGHT + 0.04f, TANK_Z);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 8, 0.06f, 0.05f, darkGray, light);
        ps.popPose();
        // Small pipe on the tank top
        ps.pushPose();
        ps.translate(TANK_X - 0.15f, baseY + legH + TANK_HEIGHT + 0.04f, TANK_Z + 0.1f);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 6, 0.02f, 0.15f, iron, light);
        ps.popPose();
        // Level gauge fitting and bar
        ps.pushPose();
        // The gauge parts sit at x 2.2 + 0.6 plus small offsets, which puts them on the +x face of
        // the body. The bar spans y 0.50 to 1.58.
        ps.translate(TANK_X + TANK_RADIUS + 0.08f, baseY + legH + 0.10f, TANK_Z);
        VehicleGeometryHelper.renderCylinderX(ps, vc, 6, 0.025f, 0.08f, copper, light);
        ps.popPose();
        VehicleGeometryHelper.renderBox(ps, vc, TANK_X + TANK_RADIUS + 0.005f, baseY + legH + 0.2f, -0.02f,
                0.02f, 1.08f, 0.04f, iron, light);
        // Gauge tick marks
        for (int i = 0; i < 3; i++) {
            // Three ticks 1.8 × 0.18 = 0.324 apart, at y 0.60, 0.924 and 1.248.
            float my = baseY + legH + 0.3f + i * TANK_HEIGHT * 0.18f;
            VehicleGeometryHelper.renderBox(ps, vc, TANK_X + TANK_RADIUS + 0.025f, my, -0.01f,
                    0.01f, 0.02f, 0.02f, copper, light);
        }
        // Drain valve
        ps.pushPose();
        // The drain sits at z 0.60, the tank radius, on the tank's +z side.
        ps.translate(TANK_X, baseY + legH + 0.15f, TANK_Z + 0.60f);
        VehicleGeometryHelper.renderCylinderZ(ps, vc, CYL, 0.05f, 0.08f, iron, light);
        ps.popPose();
    }

    private void renderTankDetails(PoseStack ps, VertexConsumer vc, int light,
            TextureAtlasSprite gray, TextureAtlasSprite iron,
            TextureAtlasSprite darkGray, TextureAtlasSprite copper, TextureAtlasSprite red) {
        // baseY here is 0.30, the bottom of the tank body in renderStorageTank, so the offsets
        // below are heights up the tank wall.
        float baseY = -0.05f + 0.35f; // top of stand
        // Label plate on the tank's west side
        VehicleGeometryHelper.renderBox(ps, vc, TANK_X - 0.602f, baseY + 1.26f, -0.06f,
                0.002f, 0.08f, 0.12f, iron, light);
        // Vertical pipe along the west side
        ps.pushPose();
        // The pipe runs from y 1.43 to 1.83 (baseY + 1.53), just outside the -x wall at radius
        // 0.61.
        ps.translate(TANK_X - TANK_RADIUS - 0.01f, baseY + 1.53f - 0.4f, TANK_Z - 0.2f);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 6, 0.02f, 0.40f, iron, light);
        ps.popPose();
        // Copper fitting on the west side
        ps.pushPose();
        ps.translate(TANK_X - TANK_RADIUS - 0.01f, baseY + 0.30f, TANK_Z + 0.15f);
        VehicleGeometryHelper.renderCylinderX(ps, vc, 6, 0.03f, 0.06f, copper, light);
        ps.popPose();
        // Overflow stub on the east side
        ps.pushPose();
        ps.translate(TANK_X + TANK_RADIUS + 0.04f, baseY + 0.90f, TANK_Z + 0.10f);
        VehicleGeometryHelper.renderCylinderX(ps, vc, 6, 0.025f, 0.03f, darkGray, light);
        ps.popPose();
        // Small junction box
        VehicleGeometryHelper.renderBox(ps, vc, TANK_X + 0.30f, baseY - 0.02f, TANK_Z + 0.30f,
                0.04f, 0.04f, 0.04f, copper, light);
        // Conduit down from the junction box
        ps.pushPose();
        ps.translate(TANK_X + 0.32f, 0.25f, TANK_Z + 0.32f);
        // The conduit length, baseY - 0.25 = 0.05, runs from height 0.25 up to 0.30, beside the
        // junction box at 0.28 to 0.32.
        VehicleGeometryHelper.renderCylinderY(ps, vc, 4, 0.008f, baseY - 0.25f, copper, light);
        ps.popPose();
    }

    // ======================================================================
    // GROUND DETAILS
    // ======================================================================

    private void renderGroundDetails(PoseStack ps, VertexConsumer vc, int light,
            TextureAtlasSprite gravel, TextureAtlasSprite stone, TextureAtlasSprite black) {
        // Gravel perimeter band — broader surface
        float fMinX = FOUND_X - 1.5f;
        // The ground band is wider than the fence: x from -5.0 to 3.5 and z ±2.55. It extends 0.3
        // beyond the fence on three sides and 0.5 on the +x side.
        float fMaxX = FOUND_X + FOUND_W + 2.0f;
        float fMinZ = -FOUND_D / 2 - 1.3f;
        float fMaxZ = FOUND_D / 2 + 1.3f;
        // The band's top is at -0.08 + 0.03 = -0.05, level with the base of the slab and the
        // bottom of the foundation's gravel sheet.
        float gY = -0.08f; // sunk slightly below foundation
        VehicleGeometryHelper.renderBox(ps, vc, fMinX, gY, fMinZ, fMaxX - fMinX, 0.03f, fMaxZ - fMinZ,
                gravel, light);
        // Oil stain near wellhead base
        Matrix4f m = ps.last().pose();
        float stainRadius = 0.15f;
        // The stains lie at -0.04, 0.01 above the band top. They tint the black sprite brown, with
        // alpha 180 near the wellhead and 150 under the crank, and their normals point straight
        // up.
        float stainY = gY + 0.04f;
        float cx = WH_X;
        float cz = 0;
        VehicleGeometryHelper.addColorQuad(vc, m,
                cx - stainRadius, stainY, cz - stainRadius,
                cx + stainRadius, stainY, cz - stainRadius,
                cx + stainRadius, stainY, cz + stainRadius,
                cx - stainRadius, stainY, cz + stainRadius,
                40, 30, 20, 180, black, light, 0, 1, 0);
        // Small oil drip stain under the crank
        VehicleGeometryHelper.addColorQuad(vc, m,
                CRANK_X - 0.1f, stainY, -0.10f,
                CRANK_X + 0.1f, stainY, -0.10f,
                CRANK_X + 0.1f, stainY, 0.10f,
                CRANK_X - 0.1f, stainY, 0.10f,
                35, 25, 15, 150, black, light, 0, 1, 0);
        // Stone path at the north gate
        float pathZ = -FOUND_D / 2 - 1.0f;
        // The path slab spans x -1.0 to 0.0 and z -2.55 to -2.05, crossing the north fence line at
        // -2.25, where the gate is.
        VehicleGeometryHelper.renderBox(ps, vc, -1.0f, -0.07f, pathZ - 0.30f,
                1.00f, 0.02f, 0.50f, stone, light);
    }

    // ======================================================================
    // WARNING SIGNS AND LABELS
    // ======================================================================

    private void renderWarningSignsAndLabels(PoseStack ps, VertexConsumer vc, int light,
            TextureAtlasSprite yellow, TextureAtlasSprite red,
            TextureAtlasSprite black, TextureAtlasSprite iron) {
        // Warning sign on the Samson post
        VehicleGeometryHelper.renderBox(ps, vc, SAMSON_X + 0.061f, 1.8f, -0.15f - 0.30f,
                0.002f, 0.15f, 0.15f, yellow, light);
        // Nameplate on the wellhead casing
        VehicleGeometryHelper.renderBox(ps, vc, WH_X - 0.06f, 0.40f, -WH_RADIUS - 0.002f,
                0.12f, 0.06f, 0.002f, iron, light);
        // Red marker on top of the motor
        VehicleGeometryHelper.renderBox(ps, vc, MOTOR_X + 0.05f, MOTOR_Y + MOTOR_RADIUS + 0.002f, -0.03f,
                0.06f, 0.002f, 0.06f, red, light);
        // Yellow marker on the gearbox side
        VehicleGeometryHelper.renderBox(ps, vc, GB_X - GB_SIZE / 2 - 0.002f, 0.385f,
                -0.06f, 0.002f, 0.04f, 0.12f, yellow, light);
        // Black label on the tank
        VehicleGeometryHelper.renderBox(ps, vc, TANK_X + TANK_RADIUS + 0.003f, 1.36f, -0.10f,
                0.002f, 0.08f, 0.20f, black, light);
        // Yellow marker on top of the control box
        VehicleGeometryHelper.renderBox(ps, vc, MOTOR_X - 0.27f, MOTOR_Y + 0.281f, -0.06f,
                0.10f, 0.002f, 0.10f, yellow, light);
        // Red indicator on the control box side
        VehicleGeometryHelper.renderBox(ps, vc, MOTOR_X - 0.272f, 0.68f, -0.01f,
                0.002f, 0.02f, 0.02f, red, light);
    }

    // ======================================================================
    // CRANK
    // ======================================================================

    private void renderCrankArm(PoseStack ps, VertexConsumer vc, int light, float crankAngle,
            TextureAtlasSprite iron, TextureAtlasSprite darkGray, TextureAtlasSprite copper) {
        // --- DUAL CRANK ARMS (left and right) ---
        ps.pushPose();
        // Everything in this method is relative to the crank centre (-2.7, 1.0). The arms sit at z
        // ±0.22, outside the pitman arms at ±0.20.
        ps.translate(CRANK_X, CRANK_Y, 0);
        // Left crank arm
        ps.pushPose();
        ps.translate(0, 0, -0.22f);
        // Rotating by 90 - crankAngle about +z points the arm's +x along the pin direction. At
        // crank 0 the rotation is 90 degrees and the arm points up, matching crankEndY = CRANK_Y +
        // 0.35 in render.
        ps.mulPose(Axis.ZP.rotationDegrees(90 - crankAngle));
        // The arm box starts 0.06 behind the centre and is 0.35 + 0.06 long, so it ends at 0.35,
        // on the pin; its cross-section is 0.12 square.
        VehicleGeometryHelper.renderBox(ps, vc, -0.06f, -0.06f, -0.06f,
                CRANK_RADIUS + 0.06f, CRANK_ARM_SIZE * 2, CRANK_ARM_SIZE * 2,
                iron, light);
        // Left counterweight bob
        ps.pushPose();
        // The bob sits at 80 percent of the radius, 0.28 along the arm.
        ps.translate(CRANK_RADIUS * 0.80f, 0, 0);
        VehicleGeometryHelper.renderCylinderZ(ps, vc, CYL, 0.13f, 0.08f, darkGray, light);
        ps.popPose();
        // Crank pin connecting the arms to the pitman
        ps.pushPose();
        ps.translate(CRANK_RADIUS, 0, 0);
        // Only the left arm carries the pin. Its 0.44 length matches the 0.22 + 0.22 spacing
        // between the arms, and because it is inside the left arm's pose it turns with that arm.
        VehicleGeometryHelper.renderCylinderZ(ps, vc, CYL, 0.035f, 0.44f, copper, light);
        ps.popPose();
        ps.popPose();
        // Right crank arm
        ps.pushPose();
        // The right arm repeats the left at z 0.22 with the same rotation, but without the pin.
        ps.translate(0, 0, 0.22f);
        ps.mulPose(Axis.ZP.rotationDegrees(90 - crankAngle));
        VehicleGeometryHelper.renderBox(ps, vc, -0.06f, -0.06f, -0.06f,
                CRANK_RADIUS + 0.06f, CRANK_ARM_SIZE * 2, CRANK_ARM_SIZE * 2,
                iron, light);
        ps.pushPose();
        ps.translate(CRANK_RADIUS * 0.80f, 0, 0);
        VehicleGeometryHelper.renderCylinderZ(ps, vc, CYL, 0.13f, 0.08f, darkGray, light);
        ps.popPose();
        ps.popPose();
        // --- CRANK CENTER HUB ---
        ps.pushPose();
        // The hub is drawn without the crank rotation.
        ps.translate(0, 0, -0.24f);
        VehicleGeometryHelper.renderCylinderZ(ps, vc, CYL, 0.05f, 0.48f, iron, light);
        ps.popPose();
        // --- CENTRAL DISC (rotates with the crank) ---
        ps.pushPose();
        // The rotation comes before the z translate; the two commute here because a turn about z
        // leaves z offsets unchanged.
        ps.mulPose(Axis.ZP.rotationDegrees(90 - crankAngle));
        ps.translate(0, 0, -0.12f);
        VehicleGeometryHelper.renderCylinderZ(ps, vc, CYL_FINE, 0.3f, 0.24f, darkGray, light);
        // Disc rim rings
        VehicleGeometryHelper.renderCylinderZ(ps, vc, CYL_FINE, 0.32f, 0.04f, iron, light);
        ps.pushPose();
        // The second rim ring sits 0.2 further along z than the first, at local -0.12 + 0.2 =
        // 0.08.
        ps.translate(0, 0, 0.2f);
        VehicleGeometryHelper.renderCylinderZ(ps, vc, CYL_FINE, 0.32f, 0.04f, iron, light);
        ps.popPose();
        // Disc spokes (4, connecting hub to rim)
        for (int i = 0; i < 4; i++) {
            ps.pushPose();
            // Spokes at 0, 90, 180 and 270 degrees inside the rotated disc pose, so they turn with
            // the disc. Each runs radially from 0.05 to 0.28 and is 0.24 deep, like the disc.
            ps.mulPose(Axis.ZP.rotationDegrees(i * 90));
            VehicleGeometryHelper.renderBox(ps, vc, 0.05f, -0.02f, 0,
                    0.23f, 0.04f, 0.24f, iron, light);
            ps.popPose();
        }
        ps.popPose();
        // These two pops close the disc pose and the crank-centre pose, leaving the stack as
        // render passed it.
        ps.popPose();
    }

    // ======================================================================
    // WALKING BEAM ASSEMBLY
    // ======================================================================

    private void renderWalkingBeamAssembly(PoseStack ps, VertexConsumer vc, int light,
            float beamAngle, TextureAtlasSprite iron, TextureAtlasSprite gray,
            TextureAtlasSprite darkGray, TextureAtlasSprite black, TextureAtlasSprite copper) {
        // beamAngle arrives in radians, but the stack rotation takes degrees.
        float angleDeg = (float) Math.toDegrees(beamAngle);
        // --- WALKING BEAM ---
        ps.pushPose();
        ps.translate(PIVOT_X, PIVOT_Y, 0);
        // Everything up to the final pop in this method is in the beam frame, with the origin at
        // the pivot and x along the beam. A negative angle drops the front (+x) end, for example
        // by about 23.6 degrees at crank 0.
        ps.mulPose(Axis.ZP.rotationDegrees(angleDeg));
        // Main beam — I-beam cross section (flanges + web)
        float totalLen = BEAM_FRONT + BEAM_REAR;
        // The top flange spans y 0.11 to 0.15 and the bottom flange -0.15 to -0.11, with the web
        // between them from -0.11 to 0.11. The end plates span the full -0.15 to 0.15.
        float startX = -BEAM_REAR;
        // Top flange
        VehicleGeometryHelper.renderBox(ps, vc, startX, BEAM_H * 0.5f, -BEAM_W,
                totalLen, 0.04f, BEAM_W * 2f, iron, light);
        // Bottom flange
        VehicleGeometryHelper.renderBox(ps, vc, startX, -0.15f, -BEAM_W,
                totalLen, 0.04f, BEAM_W * 2f, iron, light);
        // Vertical web (center)
        VehicleGeometryHelper.renderBox(ps, vc, startX, -BEAM_H * 0.5f, -0.025f,
                totalLen, BEAM_H, 0.05f, gray, light);
        // Rear end plate
        VehicleGeometryHelper.renderBox(ps, vc, -BEAM_REAR - 0.03f, -0.15f, -BEAM_W,
                0.03f, 0.3f, BEAM_W * 2, iron, light);
        // Front end plate
        VehicleGeometryHelper.renderBox(ps, vc, BEAM_FRONT, -0.15f, -BEAM_W,
                0.03f, 0.3f, BEAM_W * 2, iron, light);
        // Pivot bearing shaft
        ps.pushPose();
        ps.translate(0, 0, -0.15f);
        VehicleGeometryHelper.renderCylinderZ(ps, vc, CYL, 0.06f, 0.3f, darkGray, light);
        ps.popPose();
        // Cross ribs
        for (int i = 0; i < 3; i++) {
            // Ribs at the three quarter points of the 3.7 length, x ≈ -0.775, 0.15 and 1.075, on
            // both outer faces.
            float ribX = startX + totalLen * (i + 1) / 4.0f;
            VehicleGeometryHelper.renderBox(ps, vc, ribX - 0.015f, -BEAM_H * 0.5f, -BEAM_W - 0.01f,
                    0.03f, BEAM_H, 0.01f, iron, light);
            VehicleGeometryHelper.renderBox(ps, vc, ribX - 0.015f, -BEAM_H * 0.5f, BEAM_W,
                    0.03f, BEAM_H, 0.01f, iron, light);
        }
        // --- PITMAN BEARING LUGS (under the rear of the beam) ---
        float yokeBearingY = -0.15f - 0.06f; // below the bottom flange
        // Left lug
        ps.pushPose();
        // The lug's x, -1.7 + 0.35 = -1.35, equals -PITMAN_ATTACH, and its y of -0.21 equals
        // -pitOffset in renderPitmanArm. These must agree for the pitman arms to end at the lugs.
        ps.translate(-BEAM_REAR + 0.35f, yokeBearingY, -BEAM_W - 0.08f);
        VehicleGeometryHelper.renderCylinderZ(ps, vc, 8, 0.05f, 0.04f, darkGray, light);
        ps.popPose();
        // Right lug (mirror)
        ps.pushPose();
        // The right lug starts at BEAM_W + 0.04 = 0.18 with length 0.04, mirroring the left lug,
        // which starts at -0.22.
        ps.translate(-BEAM_REAR + 0.35f, yokeBearingY, BEAM_W + 0.04f);
        VehicleGeometryHelper.renderCylinderZ(ps, vc, 8, 0.05f, 0.04f, darkGray, light);
        ps.popPose();
        // Pin connecting across beam
        ps.pushPose();
        // The pin starts at -0.22 with length 0.44, the same span as the pitman pins, so it
        // crosses both lugs.
        ps.translate(-BEAM_REAR + 0.35f, yokeBearingY, -BEAM_W - 0.08f);
        VehicleGeometryHelper.renderCylinderZ(ps, vc, 8, 0.02f, 0.44f, copper, light);
        ps.popPose();
        // --- HORSE HEAD (arc-shaped head at the front end) ---
        renderHorseHead(ps, vc, light, iron, gray, darkGray, black);
        // --- COUNTERWEIGHT BOX (on rear of beam) ---
        renderCounterweight(ps, vc, light, gray, iron, darkGray);
        // The horse head and counterweight are drawn before this pop, so they rotate rigidly with
        // the beam.
        ps.popPose();
    }

    /**
     * Draws the arc as flat quads in the beam frame: two cheek plates made of ring sectors, then
     * the outer and inner curved faces between them.
     */
    private void renderHorseHead(PoseStack ps, VertexConsumer vc, int light,
            TextureAtlasSprite iron, TextureAtlasSprite gray,
            TextureAtlasSprite darkGray, TextureAtlasSprite black) {
        float arcCenterX = BEAM_FRONT - HH_RADIUS;
        // The arc centre is at local (1.25, 0.11), level with the underside of the top flange, so
        // the half circle rises above the beam from x 2.0 round to x 0.5.
        float arcCenterY = 0.11f;
        // Cheek plates (flat arc-shaped plates on both sides)
        for (int side = 0; side < 2; side++) {
            // The cheek plates sit at z ±0.12 (0.16 of the radius), the same z span the curved
            // faces use.
            float cheekZ = side == 0 ? -HH_RADIUS * 0.16f : HH_RADIUS * 0.16f;
            // The matrix is read from the current beam pose, so these quads rotate with the beam
            // just as the boxes do.
            Matrix4f m = ps.last().pose();
            for (int i = 0; i < HH_SEGMENTS; i++) {
                // The angles run from 0 to pi, giving the upper half circle in steps of pi / 8 =
                // 22.5 degrees.
                float a1 = (float) (i * Math.PI / HH_SEGMENTS);
                float a2 = (float) ((i + 1) * Math.PI / HH_SEGMENTS);
                // Each sector uses radius 0.70 on the inside and 0.80 on the outside (0.75 ∓
                // 0.05).
                float x1a = arcCenterX + (HH_RADIUS - HH_WIDTH / 2) * Mth.cos(a1);
                float y1a = arcCenterY + (HH_RADIUS - HH_WIDTH / 2) * Mth.sin(a1);
                float x1o = arcCenterX + (HH_RADIUS + HH_WIDTH / 2) * Mth.cos(a1);
                float y1o = arcCenterY + (HH_RADIUS + HH_WIDTH / 2) * Mth.sin(a1);
                float x2a = arcCenterX + (HH_RADIUS - HH_WIDTH / 2) * Mth.cos(a2);
                float y2a = arcCenterY + (HH_RADIUS - HH_WIDTH / 2) * Mth.sin(a2);
                float x2o = arcCenterX + (HH_RADIUS + HH_WIDTH / 2) * Mth.cos(a2);
                float y2o = arcCenterY + (HH_RADIUS + HH_WIDTH / 2) * Mth.sin(a2);
                // The normals point away from the beam's centre plane: -z for the -z plate and +z
                // for the other.
                float nz = side == 0 ? -1f : 1f;
                // Cheek face quad
                VehicleGeometryHelper.addQuad(vc, m,
                        x1a, y1a, cheekZ,
                        x1o, y1o, cheekZ,
                        x2o, y2o, cheekZ,
                        x2a, y2a, cheekZ,
                        gray, light, 0, 0, nz);
            }
        }
        // Outer and inner arc faces connecting the cheek plates
        Matrix4f m = ps.last().pose();
        for (int i = 0; i < HH_SEGMENTS; i++) {
            float a1 = (float) (i * Math.PI / HH_SEGMENTS);
            float a2 = (float) ((i + 1) * Math.PI / HH_SEGMENTS);
            float x1o = arcCenterX + (HH_RADIUS + HH_WIDTH / 2) * Mth.cos(a1);
            float y1o = arcCenterY + (HH_RADIUS + HH_WIDTH / 2) * Mth.sin(a1);
            float x2o = arcCenterX + (HH_RADIUS + HH_WIDTH / 2) * Mth.cos(a2);
            float y2o = arcCenterY + (HH_RADIUS + HH_WIDTH / 2) * Mth.sin(a2);
            float z1 = -HH_RADIUS * 0.16f;
            float z2 = HH_RADIUS * 0.16f;
            // The outer face's normal is the radial direction at the middle of the segment, for
            // example 11.25 degrees for the first. The inner face uses its negation, pointing
            // toward the arc centre.
            float nx = Mth.cos((a1 + a2) / 2);
            float ny = Mth.sin((a1 + a2) / 2);
            VehicleGeometryHelper.addQuad(vc, m,
                    x1o, y1o, z1, x2o, y2o, z1,
                    x2o, y2o, z2, x1o, y1o, z2,
                    iron, light, nx, ny, 0);
            // Inner edge
            float x1i = arcCenterX + (HH_RADIUS - HH_WIDTH / 2) * Mth.cos(a1);
            float y1i = arcCenterY + (HH_RADIUS - HH_WIDTH / 2) * Mth.sin(a1);
            float x2i = arcCenterX + (HH_RADIUS - HH_WIDTH / 2) * Mth.cos(a2);
            float y2i = arcCenterY + (HH_RADIUS - HH_WIDTH / 2) * Mth.sin(a2);
            VehicleGeometryHelper.addQuad(vc, m,
                    x1i, y1i, z1, x2i, y2i, z1,
                    x2i, y2i, z2, x1i, y1i, z2,
                    iron, light, -nx, -ny, 0);
        }
        // Connecting block at the rear end of the arc
        float bottomX = arcCenterX - HH_RADIUS;
        // bottomX = 0.5 is the back end of the arc (angle pi), where a block and a gusset join it
        // to the beam. renderCableAndRod hangs the bridles from this same point.
        float bottomY = arcCenterY;
        VehicleGeometryHelper.renderBox(ps, vc, bottomX - 0.04f, bottomY - 0.06f, -0.04f,
                0.08f, 0.06f, 0.08f, iron, light);
        // Reinforcement gusset
        VehicleGeometryHelper.renderBox(ps, vc, bottomX - 0.06f, bottomY - 0.08f, -0.13f,
                0.12f, 0.02f, 0.26f, iron, light);
    }

    private void renderCounterweight(PoseStack ps, VertexConsumer vc, int light,
            TextureAtlasSprite gray, TextureAtlasSprite iron, TextureAtlasSprite darkGray) {
        float cwX = -1.6f;
        // The block spans local x -1.6 to -0.9 and y 0.15 to 1.05, above the rear part of the beam
        // around the pitman lug position at -1.35.
        float cwY = 0.15f;
        // Main solid block
        VehicleGeometryHelper.renderBox(ps, vc, cwX, cwY, -CW_D / 2,
                CW_W, CW_H, CW_D, gray, light);
        // Edge plating — iron trim band
        float trimH = 0.03f;
        // Top edge band
        VehicleGeometryHelper.renderBox(ps, vc, cwX - 0.01f, cwY + CW_H - trimH, -CW_D / 2 - 0.01f,
                CW_W + 0.02f, trimH, CW_D + 0.02f, iron, light);
        // Bottom edge band
        VehicleGeometryHelper.renderBox(ps, vc, cwX - 0.01f, cwY, -CW_D / 2 - 0.01f,
                CW_W + 0.02f, trimH, CW_D + 0.02f, iron, light);
        // Mounting saddle on the beam
        VehicleGeometryHelper.renderBox(ps, vc, cwX + 0.10f, 0.11f, -CW_D / 2 + 0.05f,
                CW_W - 0.2f, 0.08f, CW_D - 0.1f, iron, light);
        // Bolt heads on both faces (4 rows, 2 columns)
        float boltSize = 0.025f;
        for (int i = 0; i < 4; i++) {
            // Bolt rows sit at fifths of the height, y = 0.15 + 0.9 × (i + 1) / 5: 0.33, 0.51,
            // 0.69 and 0.87. They form columns near each end of both faces.
            float by = cwY + CW_H * (i + 1) / 5.0f;
            VehicleGeometryHelper.renderBox(ps, vc, cwX + 0.21f, by, -CW_D / 2 - 0.005f,
                    boltSize, boltSize, 0.005f, darkGray, light);
            VehicleGeometryHelper.renderBox(ps, vc, cwX + CW_W - 0.21f, by, -CW_D / 2 - 0.005f,
                    boltSize, boltSize, 0.005f, darkGray, light);
            // Opposite face bolts
            VehicleGeometryHelper.renderBox(ps, vc, cwX + 0.21f, by, CW_D / 2,
                    boltSize, boltSize, 0.005f, darkGray, light);
            VehicleGeometryHelper.renderBox(ps, vc, cwX + CW_W - 0.21f, by, CW_D / 2,
                    boltSize, boltSize, 0.005f, darkGray, light);
        }
        // Center strap on the -Z face
        VehicleGeometryHelper.renderBox(ps, vc, cwX + CW_W / 2 - 0.035f, cwY + trimH, -CW_D / 2 - 0.008f,
                0.07f, CW_H - trimH * 2, 0.008f, iron, light);
        // Center strap on the +Z face
        VehicleGeometryHelper.renderBox(ps, vc, cwX + CW_W / 2 - 0.035f, cwY + trimH, CW_D / 2,
                0.07f, CW_H - trimH * 2, 0.008f, iron, light);
    }

    // ======================================================================
    // PITMAN ARM
    // ======================================================================

    private void renderPitmanArm(PoseStack ps, VertexConsumer vc, int light,
            float crankEndX, float crankEndY, float beamAngle, TextureAtlasSprite iron) {
        // Pitman arm connects the crank pin to the bearing lugs under the rear of the beam.
        // Rotate the lug offset (-PITMAN_ATTACH, -pitOffset) by beamAngle, then add to pivot.
        float pitOffset = 0.15f + 0.06f;
        // At crank 0 (beam ≈ -0.412 rad, cos ≈ 0.916, sin ≈ -0.401) the lug comes out at about
        // (-2.521, 4.848).
        float pitAttachX = PIVOT_X - PITMAN_ATTACH * Mth.cos(beamAngle) + pitOffset * Mth.sin(beamAngle);
        float pitAttachY = PIVOT_Y - PITMAN_ATTACH * Mth.sin(beamAngle) - pitOffset * Mth.cos(beamAngle);
        // The arm length is measured each frame rather than fixed to PITMAN_LENGTH, so the box
        // always spans exactly from pin to lug. It is about 3.50 at crank 0 (pin at (-2.7, 1.35))
        // and about 3.49 at crank 180.
        float dx = pitAttachX - crankEndX;
        float dy = pitAttachY - crankEndY;
        float pitLen = Mth.sqrt(dx * dx + dy * dy);
        // atan2 gives the arm's direction from the pin, and rotating the +x box by it points the
        // box at the lug.
        float pitAngleDeg = (float) Math.toDegrees(Math.atan2(dy, dx));
        // === DUAL PITMAN ARMS (left and right) ===
        // Left pitman arm
        ps.pushPose();
        // Two arms at z ±0.20, each 0.10 square, one on each side of the beam.
        ps.translate(crankEndX, crankEndY, -0.20f);
        ps.mulPose(Axis.ZP.rotationDegrees(pitAngleDeg));
        VehicleGeometryHelper.renderBox(ps, vc, 0, -PITMAN_SIZE, -PITMAN_SIZE,
                pitLen, PITMAN_SIZE * 2, PITMAN_SIZE * 2, iron, light);
        ps.popPose();
        // Right pitman arm
        ps.pushPose();
        ps.translate(crankEndX, crankEndY, 0.20f);
        ps.mulPose(Axis.ZP.rotationDegrees(pitAngleDeg));
        VehicleGeometryHelper.renderBox(ps, vc, 0, -PITMAN_SIZE, -PITMAN_SIZE,
                pitLen, PITMAN_SIZE * 2, PITMAN_SIZE * 2, iron, light);
        ps.popPose();
        // Pin at crank end
        ps.pushPose();
        // Both pins start at z -0.22 with length 0.44, the same span as the crank pin and the lug
        // pin.
        ps.translate(crankEndX, crankEndY, -0.22f);
        VehicleGeometryHelper.renderCylinderZ(ps, vc, 8, PITMAN_SIZE * 0.5f, 0.44f, iron, light);
        ps.popPose();
        // Pin at beam end
        ps.pushPose();
        ps.translate(pitAttachX, pitAttachY, -0.22f);
        VehicleGeometryHelper.renderCylinderZ(ps, vc, 8, PITMAN_SIZE * 0.5f, 0.44f, iron, light);
        ps.popPose();
    }

    // ======================================================================
    // POLISHED ROD & PUMP CABLE
    // ======================================================================

    private void renderCableAndRod(PoseStack ps, VertexConsumer vc, int light,
            float beamAngle, TextureAtlasSprite iron, TextureAtlasSprite black) {
        // Horse head end on beam
        float blX = BEAM_FRONT - HH_RADIUS * 2;
        // blX = 2.0 - 1.5 = 0.5 and blY = 0.11 are the horse head's back end in the beam frame
        // (bottomX and bottomY in renderHorseHead). Rotating them by beamAngle and adding the
        // pivot gives their model position.
        float blY = 0.11f;
        // At crank 0 this gives about (-0.698, 4.401). The carrier-bar level is 0.08 below that,
        // and the clamp is 0.05 lower again, at about 4.27.
        float arcBottomX = PIVOT_X + blX * Mth.cos(beamAngle) - blY * Mth.sin(beamAngle);
        float arcBottomY = PIVOT_Y + blX * Mth.sin(beamAngle) + blY * Mth.cos(beamAngle);
        float carrierY = arcBottomY - 0.08f;
        float clampY = carrierY - 0.05f;
        // Polished sucker rod from clamp to well
        float rodTopY = clampY;
        float rodBottomY = 0.80f;
        // rodLen is only used as a guard; the rod itself is drawn at a fixed length. The check is
        // simply that the clamp is above y 0.80, and at crank 0 rodLen is about 3.47.
        float rodLen = rodTopY - rodBottomY;
        // When the clamp is at or below 0.80, nothing in this method is drawn.
        if (rodLen > 0) {
            // Two bridle cables connecting carrier bar to rod clamp
            float cableTopX1 = arcBottomX - 0.04f;
            float cableTopX2 = arcBottomX + 0.04f;
            float cableTopY = carrierY - 0.01f;
            // The bridles run from 0.04 either side of the horse-head end down to the clamp on the
            // wellhead axis at x 0, ending 0.02 above the clamp.
            float cableBottomX = 0;
            float cableBottomY = rodTopY + 0.02f;
            // Left bridle cable
            float cdx1 = cableBottomX - cableTopX1;
            float cdy1 = cableBottomY - cableTopY;
            float cableLen1 = Mth.sqrt(cdx1 * cdx1 + cdy1 * cdy1);
            // Each cable is a box along +x, turned to its own slope and stretched to the exact
            // distance, so both ends stay attached as the beam swings.
            float cableAngle1 = (float) Math.toDegrees(Math.atan2(cdy1, cdx1));
            ps.pushPose();
            // The cables are offset to z ∓0.03 so the pair does not overlap.
            ps.translate(cableTopX1, cableTopY, -0.03f);
            ps.mulPose(Axis.ZP.rotationDegrees(cableAngle1));
            VehicleGeometryHelper.renderBox(ps, vc, 0, -CABLE_RADIUS, -CABLE_RADIUS,
                    cableLen1, CABLE_RADIUS * 2, CABLE_RADIUS * 2, black, light);
            ps.popPose();
            // Right bridle cable
            float cdx2 = cableBottomX - cableTopX2;
            float cdy2 = cableBottomY - cableTopY;
            float cableLen2 = Mth.sqrt(cdx2 * cdx2 + cdy2 * cdy2);
            float cableAngle2 = (float) Math.toDegrees(Math.atan2(cdy2, cdx2));
            ps.pushPose();
            ps.translate(cableTopX2, cableTopY, 0.03f);
            ps.mulPose(Axis.ZP.rotationDegrees(cableAngle2));
            VehicleGeometryHelper.renderBox(ps, vc, 0, -CABLE_RADIUS, -CABLE_RADIUS,
                    cableLen2, CABLE_RADIUS * 2, CABLE_RADIUS * 2, black, light);
            ps.popPose();
            // Cable clamp to rod
            VehicleGeometryHelper.renderBox(ps, vc, -0.04f, clampY - 0.03f, -0.04f,
                    0.08f, 0.06f, 0.08f, iron, light);
            // Fixed-length polished sucker rod
            float rodFixedLen = 4.0f;
            ps.pushPose();
            // The 4.0 rod hangs below the clamp, so its lower end moves with it; at crank 0 it
            // spans y ≈ 0.27 to 4.27.
            ps.translate(0, clampY - rodFixedLen, 0);
            VehicleGeometryHelper.renderCylinderY(ps, vc, 8, ROD_RADIUS, rodFixedLen, iron, light);
            ps.popPose();
        }
    }

    /**
     * With false the renderer is not flagged to draw while its block is off screen, so its
     * visibility rests on the bounding box below.
     */
    @Override
    public boolean shouldRenderOffScreen(OilPumpjackBlockEntity blockEntity) {
        return false;
    }

    /**
     * Draw distance in blocks for this renderer.
     */
    public int getViewDistance() {
        return 128;
    }

    /**
     * The box runs from 6 below to 5 above the block's x, 1 below to 7 above in y, and 4 below to
     * 5 above in z, an 11 × 8 × 9 volume. It does not depend on facing, so the same box is used
     * for all four rotations.
     */
    @Override
    public AABB getRenderBoundingBox(OilPumpjackBlockEntity blockEntity) {
        return new AABB(
                blockEntity.getBlockPos().getX() - 6,
                blockEntity.getBlockPos().getY() - 1,
                blockEntity.getBlockPos().getZ() - 4,
                blockEntity.getBlockPos().getX() + 5,
                blockEntity.getBlockPos().getY() + 7,
                blockEntity.getBlockPos().getZ() + 5
        );
    }
}
