/*
 * Draws a tracked vehicle entity with a pitching cannon on a turning turret, building every part
 * from textured boxes, quads, cylinders and rings on the block atlas. Geometry that never changes
 * shape (hull and cannon) is captured once into two shared static meshes by ensureCacheBuilt and
 * replayed each frame. Suspension, tracks and turret are emitted live because they read the
 * entity's wheel rotation, track offset and hatch angle. render nests the pose stack hull, then
 * turret, then cannon, so each child inherits its parent's rotation. Turret yaw and gun pitch come
 * from the local driving player when there is one, otherwise from the entity.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.client.renderer.model.WeaponPalette;
import com.fenravan.iv.world.entity.vehicle.EnderPearlCannonEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.player.LocalPlayer;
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

public class EnderPearlCannonRenderer extends EntityRenderer<EnderPearlCannonEntity> {

    /**
     * Each field resolves a block texture path through WeaponPalette.loc; the field name only
     * marks the slot the draw methods use, while the path string decides the texture actually
     * sampled.
     */
    private static final ResourceLocation MOSS_BLOCK = WeaponPalette.loc("block/end_stone_bricks");
    private static final ResourceLocation DARK_GRAY = WeaponPalette.loc("block/purpur_block");
    private static final ResourceLocation BLACK = WeaponPalette.loc("block/obsidian");
    private static final ResourceLocation DEEPSLATE = WeaponPalette.loc("block/polished_basalt_side");
    private static final ResourceLocation STONE = WeaponPalette.loc("block/polished_blackstone");
    private static final ResourceLocation IRON_BLOCK = WeaponPalette.loc("block/netherite_block");
    private static final ResourceLocation RED_CONCRETE = WeaponPalette.loc("block/crying_obsidian");
    private static final ResourceLocation WHITE_CONCRETE = WeaponPalette.loc("block/quartz_block_side");
    private static final ResourceLocation YELLOW_CONCRETE = WeaponPalette.loc("block/amethyst_block");
    private static final ResourceLocation TINTED_GLASS = WeaponPalette.loc("block/tinted_glass");
    private static final ResourceLocation COPPER = WeaponPalette.loc("block/gold_block");
    private static final ResourceLocation OAK_PLANKS = WeaponPalette.loc("block/crimson_planks");
    private static final ResourceLocation LIGHT_GRAY = WeaponPalette.loc("block/quartz_block_side");

    /**
     * With these sizes halfLength is 3.75 and halfWidth 1.8. The lower hull runs from y 0.45 to
     * upperY 1.35, and the body between the tracks reaches 1.25 either side of the centerline
     * (halfWidth minus TRACK_WIDTH).
     */
    private static final float HULL_LENGTH = 7.5f;
    private static final float HULL_WIDTH = 3.6f;
    private static final float HULL_HEIGHT_LOWER = 0.9f;
    private static final float HULL_HEIGHT_UPPER = 1.2f;
    /**
     * GROUND_CLEARANCE is also the road wheel axle height (wheelY) in renderSuspension and
     * renderTrack, so raising it lifts the hull, the wheels and the whole track loop together.
     */
    private static final float GROUND_CLEARANCE = 0.45f;
    /**
     * Puts each track center at ±1.525. The wheel widths 0.4675, 0.385 and 0.275 and the arm inset
     * 0.1375 equal 0.85, 0.7, 0.5 and 0.25 of this value but are written as literals, so changing
     * TRACK_WIDTH does not resize them.
     */
    private static final float TRACK_WIDTH = 0.55f;

    /**
     * Sets the track's ground run (wheelY minus this radius minus the track thickness) and is the
     * numerator of the spin ratios in renderSuspension: 0.38/0.32 = 1.1875, 0.38/0.30 ≈ 1.2667,
     * 0.38/0.12 ≈ 3.1667. Those ratios are literals and must be edited with any radius change.
     */
    private static final float ROAD_WHEEL_RADIUS = 0.38f;

    /**
     * renderTrack wraps its rear curve at this radius plus the 0.08 track thickness, a 0.40 arc
     * centred at y 0.39.
     */
    private static final float DRIVE_WHEEL_RADIUS = 0.32f;

    /**
     * The track's front curve uses this plus 0.08, a 0.38 arc centred at y 0.37; its top at 0.75
     * is lower than the sprocket's 0.79, so it sets the height of the track's top run.
     */
    private static final float IDLER_WHEEL_RADIUS = 0.30f;

    /**
     * Return rollers sit at y 0.84 and spin 3.1667 times as fast as the road wheels.
     */
    private static final float RETURN_ROLLER_RADIUS = 0.12f;

    /**
     * halfTW 1.4 shapes the turret walls; the same value also sizes the foundation plate in X
     * (plus 0.70) and Z (plus 0.30).
     */
    private static final float TURRET_WIDTH = 2.8f;

    /**
     * halfTL is 1.6; the chamfered front corners end 0.7 back, at x −0.9.
     */
    private static final float TURRET_LENGTH = 3.2f;
    /**
     * Wall height of the turret; render also uses half of it, 0.5, as the height of the gun's
     * pitch pivot.
     */
    private static final float TURRET_HEIGHT = 1.0f;

    private static final float BARREL_RADIUS = 0.12f;
    /**
     * Reaches the cannon only through axisX = 0.62 × 6.5 = 4.03, the distance from the pitch pivot
     * to the muzzle.
     */
    private static final float BARREL_LENGTH = 6.5f;

    /**
     * Facet count for most round parts; the dampers use 6 and the pylon segments 8.
     */
    private static final int CYLINDER_SEGMENTS = 16;

    /**
     * Added to the pose before any rotation in render; at 0 the model's y 0 sits at the entity
     * position.
     */
    public static final float Y_GROUND_OFFSET = 0.0f;

    // Static cached meshes (built once, reused every frame)
    private static CachedMeshRenderer.PrecomputedMesh cachedHull;
    /**
     * Both meshes are static, so every renderer instance shares them. They are built together and
     * only cachedHull is tested, so they must be set and cleared as a pair.
     */
    private static CachedMeshRenderer.PrecomputedMesh cachedCannon;

    public EnderPearlCannonRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    /**
     * Drops both meshes; the next render call rebuilds them through ensureCacheBuilt with freshly
     * fetched sprites.
     */
    public static void clearCache() {
        cachedHull = null;
        cachedCannon = null;
    }

    /**
     * Runs renderHull and renderCannon against VertexCapture objects instead of a live buffer,
     * then freezes each capture into a PrecomputedMesh. Light 0 is passed while building; render
     * supplies the real packed light to renderEntity each frame.
     */
    private void ensureCacheBuilt() {
        // Once built, every later frame pays only this check.
        if (cachedHull != null) return;

        TextureAtlasSprite mossSprite = getSprite(MOSS_BLOCK);
        TextureAtlasSprite darkGraySprite = getSprite(DARK_GRAY);
        TextureAtlasSprite blackSprite = getSprite(BLACK);
        TextureAtlasSprite ironSprite = getSprite(IRON_BLOCK);
        TextureAtlasSprite redSprite = getSprite(RED_CONCRETE);
        TextureAtlasSprite whiteSprite = getSprite(WHITE_CONCRETE);
        TextureAtlasSprite copperSprite = getSprite(COPPER);
        TextureAtlasSprite oakSprite = getSprite(OAK_PLANKS);
        TextureAtlasSprite glassSprite = getSprite(TINTED_GLASS);
        TextureAtlasSprite lightGraySprite = getSprite(LIGHT_GRAY);

        // These half sizes must match those in render so the live wheels and tracks line up with
        // the cached hull.
        float halfLength = HULL_LENGTH / 2;
        float halfWidth = HULL_WIDTH / 2;

        // A fresh PoseStack starts at identity, so the captured vertices are in model space and
        // get placed by the pose handed to renderEntity at draw time.
        PoseStack buildPs = new PoseStack();

        CachedMeshRenderer.VertexCapture cap = new CachedMeshRenderer.VertexCapture();
        renderHull(buildPs, cap, mossSprite, darkGraySprite, blackSprite, lightGraySprite,
            oakSprite, ironSprite, copperSprite, glassSprite, redSprite, halfLength, halfWidth,
            0);
        // Freezes everything renderHull emitted into the shared hull mesh.
        cachedHull = cap.buildMesh();

        // buildPs is reused for the cannon; this works only because renderHull pops every pose it
        // pushes, leaving the stack at identity. A leftover push in renderHull would carry its
        // transform into the cannon mesh.
        CachedMeshRenderer.VertexCapture cap1 = new CachedMeshRenderer.VertexCapture();
        renderCannon(buildPs, cap1, mossSprite, darkGraySprite, blackSprite, ironSprite,
            redSprite, whiteSprite, 0);
        cachedCannon = cap1.buildMesh();
    }

    /**
     * Reads sprites and per-frame state, makes sure the cache exists, then draws hull, both
     * suspension sides, turret and cannon under nested poses.
     */
    @Override
    public void render(EnderPearlCannonEntity entity, float entityYaw, float partialTick, PoseStack ps, MultiBufferSource bufferSource, int packedLight) {
        // A missing or removed entity draws nothing, not even what super.render would add.
        if (entity == null || entity.isRemoved()) return;

        super.render(entity, entityYaw, partialTick, ps, bufferSource, packedLight);

        // Every part shares this one consumer, so every sprite used must live on the block atlas.
        // entityCutoutNoCull draws both sides of each face, so a quad's winding does not hide it.
        VertexConsumer vc = bufferSource.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));

        TextureAtlasSprite mossSprite = getSprite(MOSS_BLOCK);
        TextureAtlasSprite darkGraySprite = getSprite(DARK_GRAY);
        TextureAtlasSprite blackSprite = getSprite(BLACK);
        TextureAtlasSprite deepslateSprite = getSprite(DEEPSLATE);
        TextureAtlasSprite stoneSprite = getSprite(STONE);
        TextureAtlasSprite ironSprite = getSprite(IRON_BLOCK);
        TextureAtlasSprite redSprite = getSprite(RED_CONCRETE);
        getSprite(WHITE_CONCRETE);
        TextureAtlasSprite yellowSprite = getSprite(YELLOW_CONCRETE);
        TextureAtlasSprite glassSprite = getSprite(TINTED_GLASS);
        getSprite(COPPER);
        TextureAtlasSprite oakSprite = getSprite(OAK_PLANKS);
        getSprite(LIGHT_GRAY);

        // wheelRotation and hatchAngle are fed to rotationDegrees, so they are in degrees;
        // trackOffset scrolls the track texture in sprite widths.
        float wheelRotation = entity.getWheelRotation();
        float trackOffset = entity.getTrackOffset();
        float hatchAngle = entity.getHatchAngle();
        float turretYaw;
        float gunPitch;

        // While the local player drives, aim follows that player's own view interpolated by
        // partialTick, so turret and gun track the camera between ticks; any other case, including
        // another player driving, reads the entity's interpolated values.
        if (entity.getControllingPassenger() instanceof LocalPlayer lp) {
            // The result is relative to the hull: player yaw 120 on a hull at yaw 90 gives
            // turretYaw 30, which is then applied on top of the hull rotation.
            turretYaw = Mth.lerp(partialTick, lp.yRotO, lp.getYRot()) - entityYaw;
            // Minecraft pitch is negative when looking up, so negating gives elevation: looking 30
            // degrees up (xRot −30) yields gunPitch 30.
            gunPitch = -Mth.lerp(partialTick, lp.xRotO, lp.getXRot());
            // Looking level or down yields 5 and looking 80 degrees up yields 70; this clamp
            // applies only on the local-player path, entity values are used as returned.
            gunPitch = Mth.clamp(gunPitch, 5f, 70f);
        } else {
            turretYaw = entity.getTurretYaw(partialTick);
            gunPitch = entity.getGunPitch(partialTick);
        }

        // Same half sizes as ensureCacheBuilt, needed for the live suspension to meet the cached
        // hull.
        float halfLength = HULL_LENGTH / 2;
        float halfWidth = HULL_WIDTH / 2;

        // Ensure static cache is built (once, cached for all instances)
        ensureCacheBuilt();

        // Outermost pose: ground offset and hull rotation, inherited by everything drawn below.
        // The three pushes here are matched by the three pops at the end, innermost first.
        ps.pushPose();
        ps.translate(0, Y_GROUND_OFFSET, 0);
        // The model's front (glacis, headlights, muzzle) faces −X; this turns it by the negated
        // entity yaw plus a fixed quarter turn about +Y.
        ps.mulPose(Axis.YP.rotationDegrees(-entityYaw + 90f));

        // Hull (static — cached as precomputed mesh)
        cachedHull.renderEntity(ps, vc, packedLight, OverlayTexture.NO_OVERLAY);
        // Dynamic wheels (suspension arms, rollers, sprockets, track)
        renderSuspension(ps, vc, mossSprite, darkGraySprite, blackSprite, stoneSprite, deepslateSprite,
            halfLength, halfWidth, wheelRotation, trackOffset, packedLight, true);
        // Same call with leftSide false, which flips the track's Z side and which wheel face gets
        // the hub detail.
        renderSuspension(ps, vc, mossSprite, darkGraySprite, blackSprite, stoneSprite, deepslateSprite,
            halfLength, halfWidth, wheelRotation, trackOffset, packedLight, false);

        // fightTopY in renderHull is upperY + 1.2 = 2.55, so the turret floor sits 0.06 above the
        // fighting-compartment roof; this literal is not derived from the hull constants and must
        // be edited if they change.
        float turretBaseY = 2.61f;
        ps.pushPose();
        // The turret pivot sits 0.3 toward the front of the hull center, and the yaw turns about
        // this point.
        ps.translate(-0.3, turretBaseY, 0);
        // Applied after the hull rotation, so turretYaw is measured relative to the hull.
        ps.mulPose(Axis.YP.rotationDegrees(-turretYaw));

        // Turret (dynamic — hatch angle changes)
        renderTurret(ps, vc, mossSprite, darkGraySprite, blackSprite, ironSprite, yellowSprite, glassSprite, redSprite, oakSprite, hatchAngle, packedLight);

        // The cannon pose is pushed inside the turret pose, so the gun turns with the turret
        // before pitching.
        ps.pushPose();
        // Pitch pivot at x −0.96 in turret space, at half the turret height (0.5).
        ps.translate(-0.96f, TURRET_HEIGHT / 2, 0.0);
        // Rotating about Z by −gunPitch raises points on −X: the muzzle at x −4.03 rises by
        // 4.03·sin(gunPitch), about 2.0 blocks at 30 degrees.
        ps.mulPose(Axis.ZP.rotationDegrees(-gunPitch));
        // Cannon (static — cached as precomputed mesh)
        cachedCannon.renderEntity(ps, vc, packedLight, OverlayTexture.NO_OVERLAY);
        // Pops the cannon pitch.
        ps.popPose();

        // Pops the turret pose.
        ps.popPose();

        // Pops the hull pose, leaving the caller's stack as it was.
        ps.popPose();
    }

    /**
     * Emits every static hull part into vc; it is called only from ensureCacheBuilt, with an
     * identity pose and light 0, and must leave the pose stack balanced.
     */
    private void renderHull(PoseStack ps, VertexConsumer vc,
                             TextureAtlasSprite moss, TextureAtlasSprite darkGray, TextureAtlasSprite black,
                             TextureAtlasSprite lightGray,
                             TextureAtlasSprite oak, TextureAtlasSprite iron, TextureAtlasSprite copper,
                             TextureAtlasSprite glass, TextureAtlasSprite red,
                             float halfLength, float halfWidth, int light) {
        // lowerY is 0.45 and upperY 1.35 with the current constants.
        float lowerY = GROUND_CLEARANCE;
        float upperY = lowerY + HULL_HEIGHT_LOWER;
        // 1.25: the lower body sits between the inner edges of the two tracks.
        float innerHalfWidth = halfWidth - TRACK_WIDTH;
        // Taken once at entry: every addQuad below uses this matrix, so those quads ignore any
        // transform pushed later and are only added while the stack is back at entry level.
        // renderBox calls read ps themselves.
        Matrix4f hullMatrix = ps.last().pose();

        // --- Lower hull body and glacis (angled front plate) ---
        float innerLower = -innerHalfWidth;
        float innerUpper = innerHalfWidth;
        // glacisBottomX is −3.7 and glacisFrontX −2.55; the glacis wedge fills the space ahead of
        // the main box.
        float glacisBottomX = -halfLength + 0.05f;
        float glacisFrontX = -halfLength + 1.2f;
        // The main box starts at −2.55 and is 6.0 long, ending at 3.45; the rear armor plate
        // further down covers the last stretch.
        VehicleGeometryHelper.renderBox(ps, vc, glacisFrontX, lowerY, innerLower, 6.0f, HULL_HEIGHT_LOWER, innerUpper - innerLower, moss, light);
        // A 0.04-thick belly plate over the full 7.5 length, just under lowerY.
        VehicleGeometryHelper.renderBox(ps, vc, -halfLength, lowerY - 0.04f, innerLower, HULL_LENGTH, 0.04f, innerUpper - innerLower, darkGray, light);
        // Gentle trapezoid glacis: mostly vertical, slight forward lean
        float glacisKnickY = lowerY + HULL_HEIGHT_LOWER * 0.35f;
        {
            // Front face: mostly vertical (slight forward lean)
            VehicleGeometryHelper.addQuad(vc, hullMatrix, glacisBottomX, glacisKnickY, innerLower, glacisBottomX, glacisKnickY, innerUpper, glacisFrontX, upperY, innerUpper, glacisFrontX, upperY, innerLower, moss, light, -0.5f, 0.87f, 0);
            // glacisKnickY is 0.765. This strip runs from the hull nose at (−3.75, 0.45) up to the
            // knee at (−3.7, 0.765); the quad above it continues from the knee to the glacis top
            // at (−2.55, 1.35).
            VehicleGeometryHelper.addQuad(vc, hullMatrix, -halfLength, lowerY, innerLower, -halfLength, lowerY, innerUpper, glacisBottomX, glacisKnickY, innerUpper, glacisBottomX, glacisKnickY, innerLower, moss, light, -0.94f, 0.34f, 0);
            // The flank walls use the four profile points (nose base, knee, glacis top, base under
            // the top) so the sides follow the bent profile; the next quad is the +Z mirror with
            // reversed order.
            VehicleGeometryHelper.addQuad(vc, hullMatrix, -halfLength, lowerY, innerLower, glacisBottomX, glacisKnickY, innerLower, glacisFrontX, upperY, innerLower, glacisFrontX, lowerY, innerLower, moss, light, 0, 0, -1);
            VehicleGeometryHelper.addQuad(vc, hullMatrix, glacisFrontX, lowerY, innerUpper, glacisFrontX, upperY, innerUpper, glacisBottomX, glacisKnickY, innerUpper, -halfLength, lowerY, innerUpper, moss, light, 0, 0, 1);
            // Closes the wedge's underside from −3.75 to −2.55.
            VehicleGeometryHelper.addQuad(vc, hullMatrix, -halfLength, lowerY, innerLower, glacisFrontX, lowerY, innerLower, glacisFrontX, lowerY, innerUpper, -halfLength, lowerY, innerUpper, moss, light, 0, -1, 0);
        }

        // --- Upper hull: fighting compartment and engine deck ---
        float uhFront = -halfLength + 0.6f;
        // stepX = −3.15 + 0.504 × 7.5 = 0.63: the fighting compartment spans −3.15 to 0.63 and the
        // engine deck 0.63 to uhRear 3.15.
        float stepX = uhFront + HULL_LENGTH * 0.504f;
        float uhRear = halfLength - 0.6f;
        // fightTopY is 2.55 and engineTopY 2.01, so the deck steps down 0.54 at stepX.
        float fightTopY = upperY + 1.2f;
        float engineTopY = upperY + 0.66f;
        // 1.2: 0.05 inside the tracks' inner edge.
        float upperInnerHW = halfWidth - TRACK_WIDTH - 0.05f;

        // Rear section: slightly lower deck, narrower (engine deck)
        float upperTopHW = upperInnerHW - 0.10f;
        // The roofs are narrower than the base (1.1 and 1.12 against 1.2), so the side quads lean
        // inward as they rise.
        float engineTopHW = upperInnerHW - 0.08f;

        // Fighting compartment floor and roof
        VehicleGeometryHelper.renderBox(ps, vc, uhFront, upperY - 0.02f, -upperInnerHW, stepX - uhFront + 0.10f, 0.04f, upperInnerHW * 2, moss, light);
        // Roof slab at fightTopY; the quads below join the 1.2-wide base at upperY to this
        // 1.1-wide top.
        VehicleGeometryHelper.renderBox(ps, vc, uhFront + 0.05f, fightTopY, -upperTopHW, stepX - uhFront - 0.05f, 0.04f, upperTopHW * 2, darkGray, light);
        // Faint slope from track level to front deck
        VehicleGeometryHelper.addQuad(vc, hullMatrix, uhFront, upperY, -upperInnerHW, stepX, upperY, -upperInnerHW, stepX, fightTopY, -upperTopHW, uhFront, fightTopY, -upperTopHW, moss, light, 0, 0.18f, -0.98f);
        VehicleGeometryHelper.addQuad(vc, hullMatrix, uhFront, fightTopY, upperTopHW, stepX, fightTopY, upperTopHW, stepX, upperY, upperInnerHW, uhFront, upperY, upperInnerHW, moss, light, 0, 0.18f, 0.98f);
        // Front wall of the upper hull at uhFront, facing −X.
        VehicleGeometryHelper.addQuad(vc, hullMatrix, uhFront, upperY, -upperInnerHW, uhFront, fightTopY, -upperTopHW, uhFront, fightTopY, upperTopHW, uhFront, upperY, upperInnerHW, moss, light, -1, 0, 0);

        // Step at X=stepX: deck steps DOWN to the engine deck
        VehicleGeometryHelper.renderBox(ps, vc, stepX - 0.05f, upperY - 0.02f, -upperInnerHW, uhRear - stepX + 0.10f, 0.04f, upperInnerHW * 2, moss, light);
        // Engine roof slab inset 0.05 from stepX and from uhRear.
        VehicleGeometryHelper.renderBox(ps, vc, stepX + 0.05f, engineTopY, -engineTopHW, uhRear - stepX - 0.10f, 0.04f, engineTopHW * 2, darkGray, light);
        // Faint slope from track level to engine deck
        VehicleGeometryHelper.addQuad(vc, hullMatrix, stepX, upperY, -upperInnerHW, uhRear, upperY, -upperInnerHW, uhRear, engineTopY, -engineTopHW, stepX, engineTopY, -engineTopHW, moss, light, 0, 0.15f, -0.99f);
        VehicleGeometryHelper.addQuad(vc, hullMatrix, stepX, engineTopY, engineTopHW, uhRear, engineTopY, engineTopHW, uhRear, upperY, upperInnerHW, stepX, upperY, upperInnerHW, moss, light, 0, 0.15f, 0.99f);
        // Vertical riser at stepX from the engine top (2.01) to the fighting top (2.55), facing +X
        // toward the engine deck.
        VehicleGeometryHelper.addQuad(vc, hullMatrix, stepX, engineTopY, -engineTopHW, stepX, fightTopY, -upperTopHW, stepX, fightTopY, upperTopHW, stepX, engineTopY, engineTopHW, moss, light, 1, 0, 0);
        // Thin horizontal strip from stepX − 0.05 to stepX at engine-top height, closing the gap
        // under the riser.
        VehicleGeometryHelper.addQuad(vc, hullMatrix, stepX, engineTopY, -engineTopHW, stepX, engineTopY, engineTopHW, stepX - 0.05f, engineTopY, engineTopHW, stepX - 0.05f, engineTopY, -engineTopHW, darkGray, light, 0, 1, 0);

        // Rear: engine deck end slope
        VehicleGeometryHelper.addQuad(vc, hullMatrix, uhRear, upperY, upperInnerHW, uhRear, engineTopY, engineTopHW, uhRear, engineTopY, -engineTopHW, uhRear, upperY, -upperInnerHW, moss, light, 1, 0, 0);

        // Engine deck grill slats (6 slats)
        for (int i = 0; i < 6; i++) {
            // Slats start at 0.93 and step 0.28, so the sixth starts at 2.33 and ends at 2.45,
            // short of uhRear 3.15.
            float slatX = stepX + 0.3f + i * 0.28f;
            // Raised 0.04 so they rest on the 0.04-thick roof slab instead of sinking into it;
            // each is inset 0.15 from the deck sides.
            VehicleGeometryHelper.renderBox(ps, vc, slatX, engineTopY + 0.04f, -engineTopHW + 0.15f, 0.12f, 0.04f, engineTopHW * 2 - 0.3f, black, light);
        }

        // Rear armor plate
        VehicleGeometryHelper.renderBox(ps, vc, halfLength - 0.1f, lowerY, -innerHalfWidth - 0.1f, 0.15f, upperY - lowerY + 0.3f, innerHalfWidth * 2 + 0.2f, moss, light);

        // Fender plates (over tracks)
        VehicleGeometryHelper.renderBox(ps, vc, -halfLength + 0.15f, upperY - 0.02f, -halfWidth, HULL_LENGTH - 0.3f, 0.08f, TRACK_WIDTH + 0.08f, darkGray, light);
        // One plate over each track, 0.08 wider than TRACK_WIDTH and 0.15 short of each hull end;
        // this one ends at +halfWidth.
        VehicleGeometryHelper.renderBox(ps, vc, -halfLength + 0.15f, upperY - 0.02f, halfWidth - TRACK_WIDTH - 0.08f, HULL_LENGTH - 0.3f, 0.08f, TRACK_WIDTH + 0.08f, darkGray, light);

        // Angled fender covers and side skirts
        {
            // Each part here pushes its own pose, offsets, tilts a few degrees about X, draws one
            // box and pops, so no tilt leaks into the next part or into later hullMatrix quads.
            // Tilt signs mirror between the −Z and +Z sides.
            ps.pushPose();
            // Fender covers tilt 5 degrees and skirts 3 degrees, with opposite sign on each side.
            ps.translate(0, upperY + 0.06f, -halfWidth + 0.08f);
            ps.mulPose(Axis.XP.rotationDegrees(-5));
            VehicleGeometryHelper.renderBox(ps, vc, -halfLength + 0.40f, 0, 0, 6.7f, 0.025f, 0.45000002f, darkGray, light);
            ps.popPose();
            ps.pushPose();
            ps.translate(0, upperY + 0.06f, halfWidth - TRACK_WIDTH + 0.02f);
            ps.mulPose(Axis.XP.rotationDegrees(5));
            VehicleGeometryHelper.renderBox(ps, vc, -halfLength + 0.40f, 0, 0, 6.7f, 0.025f, 0.45000002f, darkGray, light);
            ps.popPose();
            ps.pushPose();
            ps.translate(0, lowerY + HULL_HEIGHT_LOWER - 0.03f, -halfWidth - 0.03f);
            ps.mulPose(Axis.XP.rotationDegrees(3));
            // The skirt box hangs from y −0.78 up to the pivot, so the tilt swings its lower edge
            // outward or inward rather than its top.
            VehicleGeometryHelper.renderBox(ps, vc, -halfLength + 0.70f, -0.78f, 0, 6.1f, 0.78f, 0.04f, moss, light);
            ps.popPose();
            ps.pushPose();
            ps.translate(0, lowerY + HULL_HEIGHT_LOWER - 0.03f, halfWidth + 0.03f);
            ps.mulPose(Axis.XP.rotationDegrees(-3));
            VehicleGeometryHelper.renderBox(ps, vc, -halfLength + 0.70f, -0.78f, -0.04f, 6.1f, 0.78f, 0.04f, moss, light);
            ps.popPose();
        }

        // Tow cable mounts
        for (int i = 0; i < 5; i++) {
            // Five bracket pairs at x −2.55, −1.35, −0.15, 1.05 and 2.25, one on each outer side.
            float bracketX = -halfLength + 1.2f + i * 1.2f;
            VehicleGeometryHelper.renderBox(ps, vc, bracketX, lowerY + 0.1f, -halfWidth - 0.03f, 0.08f, 0.7f, 0.06f, iron, light);
            VehicleGeometryHelper.renderBox(ps, vc, bracketX, lowerY + 0.1f, halfWidth - 0.03f, 0.08f, 0.7f, 0.06f, iron, light);
        }

        // --- Panel lines and seams ---
        // Horizontal seam line where lower hull meets upper hull (main deck level)
        VehicleGeometryHelper.renderBox(ps, vc, uhFront, upperY - 0.01f, -innerHalfWidth - 0.01f, stepX - uhFront, 0.025f, 0.025f, lightGray, light);
        // Seam strips along the top of the lower hull from uhFront to stepX; the −Z strip starts
        // 0.01 outside its wall and this one 0.015 inside, so each stands slightly proud of its
        // side.
        VehicleGeometryHelper.renderBox(ps, vc, uhFront, upperY - 0.01f, innerHalfWidth - 0.015f, stepX - uhFront, 0.025f, 0.025f, lightGray, light);
        // Horizontal seam at glacis-to-lower-hull junction
        VehicleGeometryHelper.renderBox(ps, vc, glacisBottomX - 0.02f, glacisKnickY - 0.02f, -innerHalfWidth + 0.08f, 0.04f, 0.04f, innerHalfWidth * 2 - 0.16f, lightGray, light);
        // Vertical seam at main deck step (deck steps down from front to rear)
        VehicleGeometryHelper.renderBox(ps, vc, stepX - 0.015f, engineTopY - 0.01f, -engineTopHW + 0.05f, 0.03f, fightTopY - engineTopY + 0.02f, 0.03f, lightGray, light);
        // Seam posts at stepX rise from engineTopY to fightTopY plus 0.02, 0.56 tall.
        VehicleGeometryHelper.renderBox(ps, vc, stepX - 0.015f, engineTopY - 0.01f, engineTopHW - 0.08f, 0.03f, fightTopY - engineTopY + 0.02f, 0.03f, lightGray, light);
        // Angled corner bevel at hull step — connects fighting compartment top to track level
        float bevelSize = 0.06f;
        // Left corner bevel (step top to track level)
        VehicleGeometryHelper.addQuad(vc, hullMatrix, uhFront + 0.10f, fightTopY + 0.04f, -upperTopHW, stepX - 0.10f, fightTopY + 0.04f, -upperTopHW, stepX - 0.10f, fightTopY - bevelSize, -upperTopHW - bevelSize, uhFront + 0.10f, fightTopY - bevelSize, -upperTopHW - bevelSize, moss, light, 0, 0.71f, -0.71f);
        // Right corner bevel
        VehicleGeometryHelper.addQuad(vc, hullMatrix, uhFront + 0.10f, fightTopY - bevelSize, upperTopHW + bevelSize, stepX - 0.10f, fightTopY - bevelSize, upperTopHW + bevelSize, stepX - 0.10f, fightTopY + 0.04f, upperTopHW, uhFront + 0.10f, fightTopY + 0.04f, upperTopHW, moss, light, 0, 0.71f, 0.71f);
        // Front deck leading edge bevel (track level to deck)
        VehicleGeometryHelper.addQuad(vc, hullMatrix, uhFront, upperY + bevelSize, -upperInnerHW + bevelSize, stepX, upperY + bevelSize, -upperInnerHW + bevelSize, stepX, upperY, -upperInnerHW, uhFront, upperY, -upperInnerHW, moss, light, 0, 0.71f, -0.71f);
        VehicleGeometryHelper.addQuad(vc, hullMatrix, uhFront, upperY, upperInnerHW, stepX, upperY, upperInnerHW, stepX, upperY + bevelSize, upperInnerHW - bevelSize, uhFront, upperY + bevelSize, upperInnerHW - bevelSize, moss, light, 0, 0.71f, 0.71f);
        // Engine deck edge bevels
        VehicleGeometryHelper.addQuad(vc, hullMatrix, stepX + 0.10f, engineTopY + 0.04f, -engineTopHW, uhRear - 0.10f, engineTopY + 0.04f, -engineTopHW, uhRear - 0.10f, engineTopY - bevelSize * 0.7f, -engineTopHW - bevelSize * 0.7f, stepX + 0.10f, engineTopY - bevelSize * 0.7f, -engineTopHW - bevelSize * 0.7f, moss, light, 0, 0.71f, -0.71f);
        // Engine deck bevels use 0.7 of bevelSize, 0.042 deep.
        VehicleGeometryHelper.addQuad(vc, hullMatrix, stepX + 0.10f, engineTopY - bevelSize * 0.7f, engineTopHW + bevelSize * 0.7f, uhRear - 0.10f, engineTopY - bevelSize * 0.7f, engineTopHW + bevelSize * 0.7f, uhRear - 0.10f, engineTopY + 0.04f, engineTopHW, stepX + 0.10f, engineTopY + 0.04f, engineTopHW, moss, light, 0, 0.71f, 0.71f);
        // Front-to-top transition bevel
        VehicleGeometryHelper.addQuad(vc, hullMatrix, uhFront, fightTopY + 0.04f, -upperTopHW, uhFront, fightTopY + 0.04f, upperTopHW, uhFront - bevelSize, fightTopY - bevelSize, upperTopHW, uhFront - bevelSize, fightTopY - bevelSize, -upperTopHW, moss, light, -0.71f, 0.71f, 0);
        // Flanking ribs on fighting compartment sides
        VehicleGeometryHelper.renderBox(ps, vc, uhFront + 0.30f, upperY + 0.78000003f, -upperInnerHW - 0.02f, stepX - uhFront - 0.60f, 0.035f, 0.035f, moss, light);
        // Ribs run 3.18 long from x −2.85, at heights 1.77 and 2.13 on each side.
        VehicleGeometryHelper.renderBox(ps, vc, uhFront + 0.30f, upperY + 0.42000002f, -upperInnerHW - 0.02f, stepX - uhFront - 0.60f, 0.035f, 0.035f, moss, light);
        VehicleGeometryHelper.renderBox(ps, vc, uhFront + 0.30f, upperY + 0.78000003f, upperInnerHW - 0.015f, stepX - uhFront - 0.60f, 0.035f, 0.035f, moss, light);
        VehicleGeometryHelper.renderBox(ps, vc, uhFront + 0.30f, upperY + 0.42000002f, upperInnerHW - 0.015f, stepX - uhFront - 0.60f, 0.035f, 0.035f, moss, light);
        for (int i = 0; i < 3; i++) {
            // Spacing (3.78 − 1.60)/2 = 1.09 places the three ribs at −2.35, −1.26 and −0.17, 0.80
            // in from each end of the compartment.
            float ribX = uhFront + 0.80f + i * (stepX - uhFront - 1.60f) / 2;
            VehicleGeometryHelper.renderBox(ps, vc, ribX, upperY + 0.10f, -upperInnerHW - 0.02f, 0.04f, 1.0f, 0.03f, darkGray, light);
            VehicleGeometryHelper.renderBox(ps, vc, ribX, upperY + 0.10f, upperInnerHW - 0.01f, 0.04f, 1.0f, 0.03f, darkGray, light);
        }
        // Rivet details along fighting compartment sides
        for (int i = 0; i < 8; i++) {
            // Dividing by 7 puts the eighth rivet exactly at stepX − 0.40: spacing about 0.426,
            // from −2.75 to 0.23.
            float boltX = uhFront + 0.40f + i * (stepX - uhFront - 0.8f) / 7;
            VehicleGeometryHelper.renderBox(ps, vc, boltX, upperY + 0.03f, -upperInnerHW - 0.025f, 0.025f, 0.025f, 0.025f, iron, light);
            VehicleGeometryHelper.renderBox(ps, vc, boltX, upperY + 0.03f, upperInnerHW, 0.025f, 0.025f, 0.025f, iron, light);
        }

        // --- Side panels with vents ---
        // Exhaust vents on fender
        ps.pushPose();
        // renderCylinderZ takes no position, so the pipe goes wherever this translate puts the
        // origin: x 3.25 near the rear, on the −Z inner side.
        ps.translate(halfLength - 0.5f, upperY + 0.20f, -innerHalfWidth + 0.12f);
        VehicleGeometryHelper.renderCylinderZ(ps, vc, CYLINDER_SEGMENTS, 0.07f, 0.55f, copper, light);
        ps.popPose();
        ps.pushPose();
        ps.translate(halfLength - 0.5f, upperY + 0.38f, -innerHalfWidth + 0.12f);
        VehicleGeometryHelper.renderCylinderZ(ps, vc, CYLINDER_SEGMENTS, 0.06f, 0.50f, copper, light);
        ps.popPose();

        // --- Storage boxes on the fenders ---
        VehicleGeometryHelper.renderBox(ps, vc, -halfLength + 1.0f, upperY + 0.02f, -halfWidth + 0.05f, 0.8f, 0.28f, 0.32f, oak, light);
        // Four storage boxes on fender level, two per side; on the +Z side the second sits toward
        // the rear at x 1.95.
        VehicleGeometryHelper.renderBox(ps, vc, -halfLength + 2.2f, upperY + 0.02f, -halfWidth + 0.05f, 0.6f, 0.22f, 0.28f, oak, light);
        VehicleGeometryHelper.renderBox(ps, vc, -halfLength + 1.0f, upperY + 0.02f, halfWidth - 0.37f, 0.8f, 0.28f, 0.32f, oak, light);
        VehicleGeometryHelper.renderBox(ps, vc, halfLength - 1.8f, upperY + 0.02f, halfWidth - 0.37f, 0.6f, 0.22f, 0.28f, oak, light);

        // Storage box handles
        VehicleGeometryHelper.renderBox(ps, vc, -halfLength + 1.2f, upperY + 0.26f, -halfWidth + 0.06f, 0.10f, 0.04f, 0.03f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -halfLength + 1.55f, upperY + 0.26f, -halfWidth + 0.06f, 0.10f, 0.04f, 0.03f, iron, light);

        // --- Headlights ---
        VehicleGeometryHelper.renderBox(ps, vc, -halfLength - 0.05f, lowerY + 0.15f, -0.50f, 0.12f, 0.14f, 0.18f, darkGray, light);
        // Headlights stick 0.05 past the front face; the taillights below mirror them at the rear.
        VehicleGeometryHelper.renderBox(ps, vc, -halfLength - 0.05f, lowerY + 0.15f, 0.32f, 0.12f, 0.14f, 0.18f, darkGray, light);

        // --- Taillights ---
        VehicleGeometryHelper.renderBox(ps, vc, halfLength + 0.05f, lowerY + 0.15f, -0.50f, 0.12f, 0.14f, 0.18f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, halfLength + 0.05f, lowerY + 0.15f, 0.32f, 0.12f, 0.14f, 0.18f, darkGray, light);

        // Side windows on the upper hull
        VehicleGeometryHelper.renderBox(ps, vc, -halfLength + 2.5f, upperY + 0.54f, -innerHalfWidth - 0.02f, 0.35f, 0.08f, 0.06f, glass, light);
        VehicleGeometryHelper.renderBox(ps, vc, -halfLength + 3.5f, upperY + 0.54f, -innerHalfWidth - 0.02f, 0.35f, 0.08f, 0.06f, glass, light);
        VehicleGeometryHelper.renderBox(ps, vc, -halfLength + 2.5f, upperY + 0.54f, innerHalfWidth - 0.04f, 0.35f, 0.08f, 0.06f, glass, light);
        VehicleGeometryHelper.renderBox(ps, vc, -halfLength + 3.5f, upperY + 0.54f, innerHalfWidth - 0.04f, 0.35f, 0.08f, 0.06f, glass, light);

        // --- Rear plate ---
        VehicleGeometryHelper.renderBox(ps, vc, halfLength - 0.06f, lowerY + 0.05f, -innerHalfWidth + 0.05f, 0.06f, 0.82f, (innerHalfWidth) * 2 - 0.1f, lightGray, light);

        // --- Registration number ---
        float numY = upperY + 0.66f;
        // Digits sit on the −Z side wall 0.025 outside innerHalfWidth, starting at x 0.25 with
        // their top at y 2.01.
        float numZ = -innerHalfWidth - 0.025f;
        float numStartX = -halfLength + 4.0f;
        // "3" digit
        VehicleGeometryHelper.renderBox(ps, vc, numStartX, numY, numZ, 0.12f, 0.03f, 0.02f, lightGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, numStartX + 0.09f, numY - 0.12f, numZ, 0.03f, 0.12f, 0.02f, lightGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, numStartX, numY - 0.12f, numZ, 0.12f, 0.03f, 0.02f, lightGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, numStartX + 0.09f, numY - 0.24f, numZ, 0.03f, 0.12f, 0.02f, lightGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, numStartX, numY - 0.24f, numZ, 0.12f, 0.03f, 0.02f, lightGray, light);
        // "0" digit
        {
            // Each digit is 0.12 wide on a 0.18 pitch, built from 0.03-thick bars at numY, numY −
            // 0.12 and numY − 0.24.
            float ox = numStartX + 0.18f;
            VehicleGeometryHelper.renderBox(ps, vc, ox, numY, numZ, 0.12f, 0.03f, 0.02f, lightGray, light);
            VehicleGeometryHelper.renderBox(ps, vc, ox, numY - 0.24f, numZ, 0.12f, 0.03f, 0.02f, lightGray, light);
            VehicleGeometryHelper.renderBox(ps, vc, ox, numY - 0.24f, numZ, 0.03f, 0.24f, 0.02f, lightGray, light);
            VehicleGeometryHelper.renderBox(ps, vc, ox + 0.09f, numY - 0.24f, numZ, 0.03f, 0.24f, 0.02f, lightGray, light);
        }
        // "3" digit
        {
            float tx = numStartX + 0.36f;
            VehicleGeometryHelper.renderBox(ps, vc, tx, numY, numZ, 0.12f, 0.03f, 0.02f, lightGray, light);
            VehicleGeometryHelper.renderBox(ps, vc, tx + 0.09f, numY - 0.12f, numZ, 0.03f, 0.12f, 0.02f, lightGray, light);
            VehicleGeometryHelper.renderBox(ps, vc, tx, numY - 0.12f, numZ, 0.12f, 0.03f, 0.02f, lightGray, light);
            VehicleGeometryHelper.renderBox(ps, vc, tx + 0.09f, numY - 0.24f, numZ, 0.03f, 0.12f, 0.02f, lightGray, light);
            VehicleGeometryHelper.renderBox(ps, vc, tx, numY - 0.24f, numZ, 0.12f, 0.03f, 0.02f, lightGray, light);
        }
    }

    /**
     * Emits one side's wheels, arms, dampers, sprocket, idler, return rollers and track every
     * frame from wheelRot and trackOff. Each part pushes, translates to its axle in the hull
     * frame, draws and pops.
     */
    private void renderSuspension(PoseStack ps, VertexConsumer vc,
                                    TextureAtlasSprite moss, TextureAtlasSprite darkGray, TextureAtlasSprite black,
                                    TextureAtlasSprite stone, TextureAtlasSprite deepslate,
                                    float halfLength, float halfWidth,
                                    float wheelRot, float trackOff, int light, boolean leftSide) {
        // leftSide maps to −Z.
        float sideSign = leftSide ? -1 : 1;
        // ±1.525 with the current constants.
        float trackCenterZ = sideSign * (halfWidth - TRACK_WIDTH / 2);

        // Six road wheels on a 1.0 pitch from −2.85 to 2.15; the same array is passed to
        // renderTrack.
        float[] roadWheelX = {
            -halfLength + 0.9f,
            -halfLength + 1.9f,
            -halfLength + 2.9f,
            -halfLength + 3.9f,
            -halfLength + 4.9f,
            -halfLength + 5.9f
        };

        // Wheel axles at 0.45, so wheel bottoms sit at 0.07.
        float wheelY = GROUND_CLEARANCE;

        for (float rwX : roadWheelX) {
            ps.pushPose();
            // Wheel body at track center
            ps.translate(rwX, wheelY, trackCenterZ);
            // Each road wheel is pushed to its own axle and then rotated by renderRoadWheel about
            // Z.
            renderRoadWheel(ps, vc, ROAD_WHEEL_RADIUS, 0.46750003f, wheelRot,
                    moss, darkGray, stone, light, leftSide);
            ps.popPose();

            // Suspension arm — extends from wheel axle straight up to hull
            float armZ = leftSide ? trackCenterZ + 0.1375f
                                  : trackCenterZ - 0.1375f;
            // The arm is set 0.1375 from the track center toward the hull centerline on both sides
            // (z ∓1.3875); the −0.03 shifts center its 0.06 cross-section on that point.
            ps.pushPose();
            ps.translate(rwX - 0.03f, wheelY, armZ - 0.03f);
            // Height 1.35 − 0.45 = 0.9 takes the arm from the axle up to upperY, the fender level.
            VehicleGeometryHelper.renderBox(ps, vc, 0, 0, 0, 0.06f, 1.3499999f - wheelY, 0.06f, moss, light);
            ps.popPose();

            // Side spring (vertical shock absorber), outside the arm
            ps.pushPose();
            // The damper sits 0.07 further toward the centerline than the arm, 0.06 along x and
            // 0.05 above the axle; its 0.8 height ends 0.05 below upperY.
            float damperZ = leftSide ? armZ + 0.07f : armZ - 0.07f;
            ps.translate(rwX + 0.06f, wheelY + 0.05f, damperZ);
            VehicleGeometryHelper.renderCylinderY(ps, vc, 6, 0.018f,
                    1.3499999f - wheelY - 0.10f, darkGray, light);
            ps.popPose();
        }

        // bottomY is 0.02 here with a 0.05 margin. renderTrack computes its own bottom with
        // thickness 0.08 (−0.01) yet reaches the same centres: 0.02 + 0.32 + 0.05 and −0.01 + 0.32
        // + 0.08 both give 0.39. The two formulas must be kept in step.
        float bottomY = wheelY - ROAD_WHEEL_RADIUS - 0.05f;

        // Sprocket center at y 0.39.
        float driveWheelY = bottomY + DRIVE_WHEEL_RADIUS + 0.05f;
        // Idler center at y 0.37.
        float idlerWheelY = bottomY + IDLER_WHEEL_RADIUS + 0.05f;

        // Smaller wheels spin faster (road wheel radius / own radius)
        float driveRot = wheelRot * 1.1875f;
        // Worked example: wheelRot 90 gives sprocket 106.875, idler 114 and return rollers 285
        // degrees.
        float idlerRot = wheelRot * 1.2666667f;
        float returnRot = wheelRot * 3.1666667f;

        ps.pushPose();
        // The sprocket sits at x 3.25; renderTrack uses the same x for its rear curve.
        ps.translate(halfLength - 0.5f, driveWheelY, trackCenterZ);
        renderDriveSprocket(ps, vc, DRIVE_WHEEL_RADIUS, 0.385f, driveRot,
                moss, darkGray, light, leftSide);
        ps.popPose();

        ps.pushPose();
        // The idler at x −3.4 reuses the road wheel drawing at its own radius and width.
        ps.translate(-halfLength + 0.35f, idlerWheelY, trackCenterZ);
        renderRoadWheel(ps, vc, IDLER_WHEEL_RADIUS, 0.385f, idlerRot,
                moss, darkGray, stone, light, leftSide);
        ps.popPose();

        // 0.84, just above the road wheel tops at 0.83.
        float returnY = wheelY + ROAD_WHEEL_RADIUS + 0.01f;
        // Rollers at x −1.95, −0.35 and 1.25; these positions are not passed to renderTrack.
        float[] returnX = {-halfLength + 1.8f, -halfLength + 3.4f, -halfLength + 5.0f};
        for (float rrX : returnX) {
            ps.pushPose();
            ps.translate(rrX, returnY, trackCenterZ);
            renderReturnRoller(ps, vc, RETURN_ROLLER_RADIUS, 0.275f, returnRot,
                    darkGray, light, leftSide);
            ps.popPose();

            // Same arm offset as the road wheels
            float bracketZ = leftSide ? trackCenterZ + 0.1375f
                                      : trackCenterZ - 0.1375f;
            ps.pushPose();
            ps.translate(rrX - 0.03f, returnY, bracketZ - 0.03f);
            // Bracket rises from the roller axle to upperY, 0.51 tall.
            VehicleGeometryHelper.renderBox(ps, vc, 0, 0, 0, 0.06f, 1.3499999f - returnY, 0.06f, moss, light);
            ps.popPose();
        }

        // Drawn last for each side, from the same halfLength, trackCenterZ and wheelY as the
        // wheels.
        renderTrack(ps, vc, halfLength, trackCenterZ, wheelY, returnY, roadWheelX, trackOff, deepslate, light, leftSide);
    }

    /**
     * Draws a tread of 16 quads, then on one face a ring, a hub disc and six spokes, all inside a
     * pose rotated about Z by rotation degrees. The other face is left open. Serves both road
     * wheels and the idler.
     */
    private void renderRoadWheel(PoseStack ps, VertexConsumer vc, float radius, float width, float rotation,
                                   TextureAtlasSprite iron, TextureAtlasSprite darkGray, TextureAtlasSprite rubber,
                                   int light, boolean leftSide) {
        // Re-read after the rotation below, so the quads use the spun pose.
        Matrix4f matrix = ps.last().pose();
        float halfW = width / 2;
        // The decorated face is at +halfW on the right and −halfW on the left; since the left
        // track sits at negative Z, it always faces away from the hull.
        float sideOffset = leftSide ? -halfW : halfW;
        // Axis normal matching the decorated face.
        float normalZ = leftSide ? -1 : 1;

        ps.pushPose();
        // Spins about Z, the axle axis; the pop at the end undoes it.
        ps.mulPose(Axis.ZP.rotationDegrees(rotation));
        matrix = ps.last().pose();

        for (int i = 0; i < CYLINDER_SEGMENTS; i++) {
            // next wraps to 0 on the last segment so the tread closes.
            int next = (i + 1) % CYLINDER_SEGMENTS;
            float x1 = radius * VehicleGeometryHelper.cos(i, CYLINDER_SEGMENTS);
            float y1 = radius * VehicleGeometryHelper.sin(i, CYLINDER_SEGMENTS);
            float x2 = radius * VehicleGeometryHelper.cos(next, CYLINDER_SEGMENTS);
            float y2 = radius * VehicleGeometryHelper.sin(next, CYLINDER_SEGMENTS);
            // Tread quads span the full width; their normal is taken at the segment's start angle
            // i, not its middle.
            VehicleGeometryHelper.addQuad(vc, matrix, x1, y1, -halfW, x2, y2, -halfW, x2, y2, halfW, x1, y1, halfW, rubber, light, VehicleGeometryHelper.cos(i, CYLINDER_SEGMENTS), VehicleGeometryHelper.sin(i, CYLINDER_SEGMENTS), 0);
        }

        // The face ring runs from full radius in to 0.55 of it, 0.209 to 0.38 for a road wheel.
        float innerRadius = radius * 0.55f;
        for (int i = 0; i < CYLINDER_SEGMENTS; i++) {
            int next = (i + 1) % CYLINDER_SEGMENTS;
            float ox1 = radius * VehicleGeometryHelper.cos(i, CYLINDER_SEGMENTS);
            float oy1 = radius * VehicleGeometryHelper.sin(i, CYLINDER_SEGMENTS);
            float ox2 = radius * VehicleGeometryHelper.cos(next, CYLINDER_SEGMENTS);
            float oy2 = radius * VehicleGeometryHelper.sin(next, CYLINDER_SEGMENTS);
            float ix1 = innerRadius * VehicleGeometryHelper.cos(i, CYLINDER_SEGMENTS);
            float iy1 = innerRadius * VehicleGeometryHelper.sin(i, CYLINDER_SEGMENTS);
            float ix2 = innerRadius * VehicleGeometryHelper.cos(next, CYLINDER_SEGMENTS);
            float iy2 = innerRadius * VehicleGeometryHelper.sin(next, CYLINDER_SEGMENTS);
            VehicleGeometryHelper.addQuad(vc, matrix, ox1, oy1, sideOffset, ox2, oy2, sideOffset, ix2, iy2, sideOffset, ix1, iy1, sideOffset, darkGray, light, 0, 0, normalZ);
        }

        // 0.25 of the radius (0.095 for a road wheel), drawn 0.01 back from the face toward the
        // wheel center on either side.
        float hubRadius = radius * 0.25f;
        for (int i = 0; i < CYLINDER_SEGMENTS; i++) {
            int next = (i + 1) % CYLINDER_SEGMENTS;
            float x1 = hubRadius * VehicleGeometryHelper.cos(i, CYLINDER_SEGMENTS);
            float y1 = hubRadius * VehicleGeometryHelper.sin(i, CYLINDER_SEGMENTS);
            float x2 = hubRadius * VehicleGeometryHelper.cos(next, CYLINDER_SEGMENTS);
            float y2 = hubRadius * VehicleGeometryHelper.sin(next, CYLINDER_SEGMENTS);
            VehicleGeometryHelper.addTri(vc, matrix, 0, 0, sideOffset - 0.01f * normalZ, x1, y1, sideOffset - 0.01f * normalZ, x2, y2, sideOffset - 0.01f * normalZ, iron, light, 0, 0, normalZ);
        }

        // Six spokes 60 degrees apart, each a 0.07-wide quad from the center out to half the
        // radius, drawn on the face plane.
        int spokes = 6;
        float spokeW = 0.035f;
        float spokeLen = radius * 0.5f;
        for (int i = 0; i < spokes; i++) {
            double angle = (2 * Math.PI / spokes) * i;
            float dx = (float)Math.cos(angle);
            float dy = (float)Math.sin(angle);
            // (px, py) is the spoke direction turned 90 degrees and scaled to half the spoke
            // width, giving the two long edges.
            float px = -dy * spokeW;
            float py = dx * spokeW;
            VehicleGeometryHelper.addQuad(vc, matrix, px, py, sideOffset,
                dx * spokeLen + px, dy * spokeLen + py, sideOffset,
                dx * spokeLen - px, dy * spokeLen - py, sideOffset,
                -px, -py, sideOffset, iron, light, 0, 0, normalZ);
        }

        // Restores the caller's pose so the next part's translate starts from the hull frame.
        ps.popPose();
    }

    /**
     * Draws a tread, twelve radial teeth, a hub disc and a face ring inside a pose spun about Z by
     * rotation degrees.
     */
    private void renderDriveSprocket(PoseStack ps, VertexConsumer vc, float radius, float width, float rotation,
                                      TextureAtlasSprite iron, TextureAtlasSprite darkGray,
                                      int light, boolean leftSide) {
        Matrix4f matrix = ps.last().pose();
        float halfW = width / 2;
        float sideOffset = leftSide ? -halfW : halfW;
        float normalZ = leftSide ? -1 : 1;

        ps.pushPose();
        // Spin about the axle; the matrix is read again right after so every quad is spun.
        ps.mulPose(Axis.ZP.rotationDegrees(rotation));
        matrix = ps.last().pose();

        for (int i = 0; i < CYLINDER_SEGMENTS; i++) {
            int next = (i + 1) % CYLINDER_SEGMENTS;
            float x1 = radius * VehicleGeometryHelper.cos(i, CYLINDER_SEGMENTS);
            float y1 = radius * VehicleGeometryHelper.sin(i, CYLINDER_SEGMENTS);
            float x2 = radius * VehicleGeometryHelper.cos(next, CYLINDER_SEGMENTS);
            float y2 = radius * VehicleGeometryHelper.sin(next, CYLINDER_SEGMENTS);
            VehicleGeometryHelper.addQuad(vc, matrix, x1, y1, -halfW, x2, y2, -halfW, x2, y2, halfW, x1, y1, halfW, iron, light, VehicleGeometryHelper.cos(i, CYLINDER_SEGMENTS), VehicleGeometryHelper.sin(i, CYLINDER_SEGMENTS), 0);
        }

        // Twelve teeth 30 degrees apart, each a flat plate from the rim out 0.06 and 0.10 wide,
        // all in the plane z = −0.6·halfW whichever side is drawn.
        int teeth = 12;
        float toothHeight = 0.06f;
        float toothWidth = 0.05f;
        for (int i = 0; i < teeth; i++) {
            double angle = (2 * Math.PI / teeth) * i;
            float cx = (float)Math.cos(angle);
            float cy = (float)Math.sin(angle);
            float bx = radius * cx;
            float by = radius * cy;
            float tx = (radius + toothHeight) * cx;
            float ty = (radius + toothHeight) * cy;
            float px = -cy * toothWidth;
            float py = cx * toothWidth;
            // Normal (cx, cy) points radially outward along the tooth.
            VehicleGeometryHelper.addQuad(vc, matrix, bx + px, by + py, -halfW * 0.6f, tx + px, ty + py, -halfW * 0.6f, tx - px, ty - py, -halfW * 0.6f, bx - px, by - py, -halfW * 0.6f, darkGray, light, cx, cy, 0);
        }

        // Hub disc out to 0.16 plus the ring from 0.16 to 0.32 cover the whole face.
        float hubRadius = radius * 0.5f;
        for (int i = 0; i < CYLINDER_SEGMENTS; i++) {
            int next = (i + 1) % CYLINDER_SEGMENTS;
            float x1 = hubRadius * VehicleGeometryHelper.cos(i, CYLINDER_SEGMENTS);
            float y1 = hubRadius * VehicleGeometryHelper.sin(i, CYLINDER_SEGMENTS);
            float x2 = hubRadius * VehicleGeometryHelper.cos(next, CYLINDER_SEGMENTS);
            float y2 = hubRadius * VehicleGeometryHelper.sin(next, CYLINDER_SEGMENTS);
            // On the right side the face and normalZ point the other way, so the vertex order is
            // reversed there.
            if (leftSide) {
                VehicleGeometryHelper.addTri(vc, matrix, 0, 0, sideOffset, x1, y1, sideOffset, x2, y2, sideOffset, iron, light, 0, 0, normalZ);
            } else {
                VehicleGeometryHelper.addTri(vc, matrix, 0, 0, sideOffset, x2, y2, sideOffset, x1, y1, sideOffset, iron, light, 0, 0, normalZ);
            }
        }

        for (int i = 0; i < CYLINDER_SEGMENTS; i++) {
            int next = (i + 1) % CYLINDER_SEGMENTS;
            float ox1 = radius * VehicleGeometryHelper.cos(i, CYLINDER_SEGMENTS);
            float oy1 = radius * VehicleGeometryHelper.sin(i, CYLINDER_SEGMENTS);
            float ox2 = radius * VehicleGeometryHelper.cos(next, CYLINDER_SEGMENTS);
            float oy2 = radius * VehicleGeometryHelper.sin(next, CYLINDER_SEGMENTS);
            float ix1 = hubRadius * VehicleGeometryHelper.cos(i, CYLINDER_SEGMENTS);
            float iy1 = hubRadius * VehicleGeometryHelper.sin(i, CYLINDER_SEGMENTS);
            float ix2 = hubRadius * VehicleGeometryHelper.cos(next, CYLINDER_SEGMENTS);
            float iy2 = hubRadius * VehicleGeometryHelper.sin(next, CYLINDER_SEGMENTS);
            // Same side swap for the face ring.
            if (leftSide) {
                VehicleGeometryHelper.addQuad(vc, matrix, ox1, oy1, sideOffset, ox2, oy2, sideOffset, ix2, iy2, sideOffset, ix1, iy1, sideOffset, iron, light, 0, 0, normalZ);
            } else {
                VehicleGeometryHelper.addQuad(vc, matrix, ox2, oy2, sideOffset, ox1, oy1, sideOffset, ix1, iy1, sideOffset, ix2, iy2, sideOffset, iron, light, 0, 0, normalZ);
            }
        }

        ps.popPose();
    }

    /**
     * A plain roller: tread and a solid disc on the outward face, both in one sprite, spun about
     * Z.
     */
    private void renderReturnRoller(PoseStack ps, VertexConsumer vc, float radius, float width, float rotation,
                                     TextureAtlasSprite sprite, int light, boolean leftSide) {
        Matrix4f matrix = ps.last().pose();
        float halfW = width / 2;
        float sideOffset = leftSide ? -halfW : halfW;
        float normalZ = leftSide ? -1 : 1;

        ps.pushPose();
        ps.mulPose(Axis.ZP.rotationDegrees(rotation));
        matrix = ps.last().pose();

        // Tread quads across the full width with radial normals.
        for (int i = 0; i < CYLINDER_SEGMENTS; i++) {
            int next = (i + 1) % CYLINDER_SEGMENTS;
            float x1 = radius * VehicleGeometryHelper.cos(i, CYLINDER_SEGMENTS);
            float y1 = radius * VehicleGeometryHelper.sin(i, CYLINDER_SEGMENTS);
            float x2 = radius * VehicleGeometryHelper.cos(next, CYLINDER_SEGMENTS);
            float y2 = radius * VehicleGeometryHelper.sin(next, CYLINDER_SEGMENTS);
            VehicleGeometryHelper.addQuad(vc, matrix, x1, y1, -halfW, x2, y2, -halfW, x2, y2, halfW, x1, y1, halfW, sprite, light, VehicleGeometryHelper.cos(i, CYLINDER_SEGMENTS), VehicleGeometryHelper.sin(i, CYLINDER_SEGMENTS), 0);
        }

        // Full disc from the center to the rim on the outward face.
        for (int i = 0; i < CYLINDER_SEGMENTS; i++) {
            int next = (i + 1) % CYLINDER_SEGMENTS;
            float x1 = radius * VehicleGeometryHelper.cos(i, CYLINDER_SEGMENTS);
            float y1 = radius * VehicleGeometryHelper.sin(i, CYLINDER_SEGMENTS);
            float x2 = radius * VehicleGeometryHelper.cos(next, CYLINDER_SEGMENTS);
            float y2 = radius * VehicleGeometryHelper.sin(next, CYLINDER_SEGMENTS);
            // Vertex order swapped per side, as on the sprocket hub.
            if (leftSide) {
                VehicleGeometryHelper.addTri(vc, matrix, 0, 0, sideOffset, x1, y1, sideOffset, x2, y2, sideOffset, sprite, light, 0, 0, normalZ);
            } else {
                VehicleGeometryHelper.addTri(vc, matrix, 0, 0, sideOffset, x2, y2, sideOffset, x1, y1, sideOffset, sprite, light, 0, 0, normalZ);
            }
        }

        ps.popPose();
    }

    /**
     * Builds a closed 2D loop in the XY plane (ground run, curve round the sprocket, top run,
     * curve round the idler), offsets a second loop inward by the thickness with mitered joints,
     * then extrudes each segment across the track width with addTrackSegment.
     */
    private void renderTrack(PoseStack ps, VertexConsumer vc,
                              float halfLength, float trackZ, float wheelY, float returnY,
                              float[] roadWheelX, float trackOffset,
                              TextureAtlasSprite trackSprite, int light, boolean leftSide) {
        // Inner and outer Z edges of the track, 0.275 either side of trackZ.
        float trackHalfW = TRACK_WIDTH / 2;
        float zInner = trackZ - trackHalfW;
        float zOuter = trackZ + trackHalfW;
        // 0.08 sets both how far the ground run sits below the road wheels and the gap between the
        // outer and inner paths.
        float trackThickness = 0.08f;

        Matrix4f matrix = ps.last().pose();

        // Worked example for the scroll below: trackOffset 2.3 leaves fraction 0.3, so uvOff is
        // 0.3·uRange; −0.25 floors to −1 and leaves 0.75, so negative offsets also land in [0,
        // uRange).
        float uRange = trackSprite.getU1() - trackSprite.getU0();
        // The track scroll is a U shift measured in sprite widths, wrapped to one sprite width.
        // Each segment samples a window half the sprite's U range wide, and the shift slides that
        // window across the sprite so the UVs stay inside it.
        float uvOff = (trackOffset - Mth.floor(trackOffset)) * uRange;

        // Idler x −3.4 and drive x 3.25, the same literals renderSuspension uses for those wheels.
        float idlerX = -halfLength + 0.35f;
        float driveX = halfLength - 0.5f;
        // bottomY −0.01, 0.08 below the road wheel bottoms at 0.07.
        float bottomY = wheelY - ROAD_WHEEL_RADIUS - trackThickness;
        // Centres come out at 0.37 and 0.39, matching the wheels drawn in renderSuspension.
        float idlerY = bottomY + IDLER_WHEEL_RADIUS + trackThickness;
        float driveY = bottomY + DRIVE_WHEEL_RADIUS + trackThickness;

        // Loop radii 0.38 at the idler and 0.40 at the sprocket.
        float idlerR = IDLER_WHEEL_RADIUS + trackThickness;
        float driveR = DRIVE_WHEEL_RADIUS + trackThickness;

        // Shared top level (the lower of the two wheel tops)
        float idlerTop = idlerY + idlerR;
        float driveTop = driveY + driveR;
        // Idler top 0.75 against sprocket top 0.79 gives topY 0.75; the straight run then touches
        // the idler curve at its top and meets the sprocket curve partway round.
        float topY = Math.min(idlerTop, driveTop);

        // Build the outer track path: bottom run → rear curve → top run → front curve
        List<float[]> pathPoints = new ArrayList<>();

        // Compute the two top endpoints
        float rearCurveTopAngle = (float)Math.asin((topY - driveY) / driveR);
        // asin((0.75 − 0.39)/0.40) = asin(0.9) ≈ 1.12 rad (about 64 degrees), so the top run
        // leaves the sprocket at x ≈ 3.25 + 0.40·cos ≈ 3.42. Taking the lower top keeps the asin
        // argument within [−1, 1].
        float rearCurveTopX = driveX + (float)Math.cos(rearCurveTopAngle) * driveR;
        // (0.75 − 0.37)/0.38 = 1, so the angle is π/2 and the top run ends right above the idler
        // center at x −3.4; the π − form picks the front (−X) side of the idler in general.
        float frontCurveTopAngle = (float)Math.PI - (float)Math.asin((topY - idlerY) / idlerR);
        float frontCurveTopX = idlerX + (float)Math.cos(frontCurveTopAngle) * idlerR;

        // 1. Bottom road wheel contour (idler → drive along bottom)
        int bottomSegs = 36;
        // 37 points, i from 0 to 36 inclusive, from (−3.4, −0.01) to (3.25, −0.01).
        for (int i = 0; i <= bottomSegs; i++) {
            float t = i / (float)bottomSegs;
            pathPoints.add(new float[]{idlerX + (driveX - idlerX) * t, bottomY});
        }

        // 2. Rear curve (drive wheel, from bottom around to top)
        int curveSegs = 16;
        // −π/2 is the sprocket bottom (3.25, 0.39 − 0.40 = −0.01), already the last ground point,
        // so the loop starts at i = 1 and adds no duplicate.
        float rearStartAngle = (float)(-Math.PI / 2);
        float rearEndAngle = rearCurveTopAngle;
        // Sweeps counterclockwise up the rear to the top angle.
        for (int i = 1; i <= curveSegs; i++) {
            float t = i / (float)curveSegs;
            double a = rearStartAngle + (rearEndAngle - rearStartAngle) * t;
            pathPoints.add(new float[]{driveX + (float)Math.cos(a) * driveR, driveY + (float)Math.sin(a) * driveR});
        }

        // 3. Straight top run (rear to front)
        int topSegs = 32;
        // Starts at i = 1 because rearCurveTopX is already the last rear-curve point; runs toward
        // −X.
        for (int i = 1; i <= topSegs; i++) {
            float t = i / (float)topSegs;
            pathPoints.add(new float[]{rearCurveTopX + (frontCurveTopX - rearCurveTopX) * t, topY});
        }

        // 4. Front curve (idler wheel, from top around to bottom)
        float frontStartAngle = frontCurveTopAngle;
        // 3π/2 is the idler bottom (−3.4, −0.01), the very first path point.
        float frontEndAngle = (float)(Math.PI * 3 / 2);
        // Stops at i < 16 so that first point is not repeated; the wrap-around segment closes the
        // loop. These 15 points finish the path.
        for (int i = 1; i < curveSegs; i++) {
            float t = i / (float)curveSegs;
            double a = frontStartAngle + (frontEndAngle - frontStartAngle) * t;
            pathPoints.add(new float[]{idlerX + (float)Math.cos(a) * idlerR, idlerY + (float)Math.sin(a) * idlerR});
        }

        // === Extrude outer and inner parallel paths with per-point miter joints ===
        int n = pathPoints.size();
        float[][] outerPoints = new float[n][2];
        float[][] innerPoints = new float[n][2];

        for (int i = 0; i < n; i++) {
            float[] curr = pathPoints.get(i);
            // prev and next wrap modulo n, so the first and last points get proper joints too.
            float[] prev = pathPoints.get((i - 1 + n) % n);
            float[] next = pathPoints.get((i + 1) % n);

            // Forward and backward direction vectors
            float dx1 = curr[0] - prev[0], dy1 = curr[1] - prev[1];
            float dx2 = next[0] - curr[0], dy2 = next[1] - curr[1];
            float len1 = (float)Math.sqrt(dx1 * dx1 + dy1 * dy1);
            float len2 = (float)Math.sqrt(dx2 * dx2 + dy2 * dy2);
            // Clamping to 1e-4 avoids dividing by zero if two points coincide.
            if (len1 < 1e-4f) len1 = 1e-4f;
            if (len2 < 1e-4f) len2 = 1e-4f;
            dx1 /= len1; dy1 /= len1;
            dx2 /= len2; dy2 /= len2;

            // Normal (perpendicular) for each segment: rotate 90° CCW
            float nx1 = -dy1, ny1 = dx1;
            float nx2 = -dy2, ny2 = dx2;

            // Miter vector = sum of the two normals (normalized)
            float nx = nx1 + nx2, ny = ny1 + ny2;
            float nlen = (float)Math.sqrt(nx * nx + ny * ny);
            // The summed normals nearly cancel only when the two segments reverse direction.
            if (nlen < 1e-4f) {
                // Nearly opposite segments (U-turn) — use segment-1 normal
                nx = nx1; ny = ny1;
            } else {
                nx /= nlen; ny /= nlen;
            }

            // Miter factor = 1 / (miter · segment-normal)
            float dot = nx * nx1 + ny * ny1;
            // With dot at least 0.30 the scale could reach 3.33; the cap below stops it at 2.5.
            if (dot < 0.30f) dot = 0.30f;  // clamp for sharp corners
            float miterScale = 1f / dot;
            if (miterScale > 2.5f) miterScale = 2.5f;   // cap excessive miter on sharp corners

            outerPoints[i][0] = curr[0];
            outerPoints[i][1] = curr[1];
            // The outer path is the loop itself; the inner point moves 0.08·miterScale along the
            // miter.
            innerPoints[i][0] = curr[0] + nx * trackThickness * miterScale;
            innerPoints[i][1] = curr[1] + ny * trackThickness * miterScale;
        }

        // Build 3D quads connecting the two 2D paths (going around once, closing back to start)
        for (int i = 0; i < n; i++) {
            // next wraps, so segment 99 joins the last front-curve point back to the first ground
            // point.
            int next = (i + 1) % n;
            float ox1 = outerPoints[i][0], oy1 = outerPoints[i][1];
            float ox2 = outerPoints[next][0], oy2 = outerPoints[next][1];
            float ix1 = innerPoints[i][0], iy1 = innerPoints[i][1];
            float ix2 = innerPoints[next][0], iy2 = innerPoints[next][1];

            // The normal below, (dy, −dx)/segLen, is the right-hand one, pointing out of the loop
            // (down on the ground run), opposite to the offset normal above.
            float dx = ox2 - ox1, dy = oy2 - oy1;
            float segLen = (float)Math.sqrt(dx * dx + dy * dy);
            // Zero-length segments are skipped.
            if (segLen < 1e-4f) continue;
            // 2D normal for this segment
            float nx = dy / segLen;
            float ny = -dx / segLen;

            // Every segment gets the same uvOff, so the whole loop's texture slides together.
            addTrackSegment(vc, matrix,
                ox1, oy1, ox2, oy2,
                ix1, iy1, ix2, iy2,
                zInner, zOuter, trackSprite, uvOff, light,
                nx, ny, trackThickness);
        }
    }

    /**
     * Writes six four-vertex quads straight to vc: outer tread, underside, inner wall, outer wall
     * and two guide horns, with per-vertex tint and one shared U span along the segment.
     */
    private void addTrackSegment(VertexConsumer vc, Matrix4f matrix,
                                  float ox1, float oy1, float ox2, float oy2,
                                  float ix1, float iy1, float ix2, float iy2,
                                  float zInner, float zOuter,
                                  TextureAtlasSprite sprite, float uvOff, int light,
                                  float nx, float ny, float thickness) {
        // uvOff lies in [0, uRange), so u0 runs from U0 to just under U0 + uRange/2 and u1 = u0 +
        // uRange/2 stays below U1. Every segment maps the same half-width slice whatever its
        // length.
        float u0 = sprite.getU0() + uvOff / 2;
        float u1 = u0 + (sprite.getU1() - sprite.getU0()) / 2;
        float v0 = sprite.getV0();
        float v1 = sprite.getV1();
        // The walls and horns use v1 to vMid, half the sprite's height.
        float vMid = (v0 + v1) / 2;
        int ov = OverlayTexture.NO_OVERLAY;

        // Color tint: top lighter (tread pattern), sides/bottom darker
        int seamR = 210, seamG = 210, seamB = 210;   // tread top surface
        // These tints multiply the sprite: the tread grades from 210 at zInner to 240 at zOuter
        // across the width, the underside is 175, walls 190 and horns 150.
        int padR = 240, padG = 240, padB = 240;       // track pad (base texture)
        int belowR = 175, belowG = 175, belowB = 175; // underside
        // The tread uses normal (nx, ny) facing away from the wheels, the underside (−nx, −ny)
        // with its vertices in reverse order, the inner wall −Z and the outer wall +Z.
        int sideR = 190, sideG = 190, sideB = 190;    // side faces

        // === OUTER SURFACE (tread) ===
        vc.addVertex(matrix, ox1, oy1, zInner).setColor(seamR, seamG, seamB, 255).setUv(u0, v1).setOverlay(ov).setLight(light).setNormal(nx, ny, 0);
        vc.addVertex(matrix, ox2, oy2, zInner).setColor(seamR, seamG, seamB, 255).setUv(u1, v1).setOverlay(ov).setLight(light).setNormal(nx, ny, 0);
        vc.addVertex(matrix, ox2, oy2, zOuter).setColor(padR, padG, padB, 255).setUv(u1, v0).setOverlay(ov).setLight(light).setNormal(nx, ny, 0);
        vc.addVertex(matrix, ox1, oy1, zOuter).setColor(padR, padG, padB, 255).setUv(u0, v0).setOverlay(ov).setLight(light).setNormal(nx, ny, 0);

        // === UNDERSIDE (inner path, facing the wheels) ===
        vc.addVertex(matrix, ix1, iy1, zOuter).setColor(belowR, belowG, belowB, 255).setUv(u0, v0).setOverlay(ov).setLight(light).setNormal(-nx, -ny, 0);
        vc.addVertex(matrix, ix2, iy2, zOuter).setColor(belowR, belowG, belowB, 255).setUv(u1, v0).setOverlay(ov).setLight(light).setNormal(-nx, -ny, 0);
        vc.addVertex(matrix, ix2, iy2, zInner).setColor(belowR, belowG, belowB, 255).setUv(u1, v1).setOverlay(ov).setLight(light).setNormal(-nx, -ny, 0);
        vc.addVertex(matrix, ix1, iy1, zInner).setColor(belowR, belowG, belowB, 255).setUv(u0, v1).setOverlay(ov).setLight(light).setNormal(-nx, -ny, 0);

        // === INNER SIDE ===
        vc.addVertex(matrix, ox1, oy1, zInner).setColor(sideR, sideG, sideB, 255).setUv(u0, v1).setOverlay(ov).setLight(light).setNormal(0, 0, -1);
        vc.addVertex(matrix, ix1, iy1, zInner).setColor(sideR, sideG, sideB, 255).setUv(u0, vMid).setOverlay(ov).setLight(light).setNormal(0, 0, -1);
        vc.addVertex(matrix, ix2, iy2, zInner).setColor(sideR, sideG, sideB, 255).setUv(u1, vMid).setOverlay(ov).setLight(light).setNormal(0, 0, -1);
        vc.addVertex(matrix, ox2, oy2, zInner).setColor(sideR, sideG, sideB, 255).setUv(u1, v1).setOverlay(ov).setLight(light).setNormal(0, 0, -1);

        // === OUTER SIDE (visible from outside) ===
        vc.addVertex(matrix, ox2, oy2, zOuter).setColor(sideR, sideG, sideB, 255).setUv(u1, v1).setOverlay(ov).setLight(light).setNormal(0, 0, 1);
        vc.addVertex(matrix, ix2, iy2, zOuter).setColor(sideR, sideG, sideB, 255).setUv(u1, vMid).setOverlay(ov).setLight(light).setNormal(0, 0, 1);
        vc.addVertex(matrix, ix1, iy1, zOuter).setColor(sideR, sideG, sideB, 255).setUv(u0, vMid).setOverlay(ov).setLight(light).setNormal(0, 0, 1);
        vc.addVertex(matrix, ox1, oy1, zOuter).setColor(sideR, sideG, sideB, 255).setUv(u0, v1).setOverlay(ov).setLight(light).setNormal(0, 0, 1);

        // === GUIDE HORNS (two ridges below the underside, inset from each edge) ===
        float guideH = 0.03f;
        float guideW = 0.05f;
        float trackW = zOuter - zInner;
        // With TRACK_WIDTH 0.55 the inset is 0.121: one horn spans zInner + 0.121 to + 0.171, the
        // other zOuter − 0.171 to − 0.121. The horn points are the inner path moved 0.03 against
        // the outward normal, toward the wheels.
        float guideInset = trackW * 0.22f; // distance from each track edge inward to the guide

        // First guide (near zInner, just inside the inner edge)
        float gx1 = ix1 - nx * guideH, gy1 = iy1 - ny * guideH;
        float gx2 = ix2 - nx * guideH, gy2 = iy2 - ny * guideH;
        // Use a medium brightness so the guides blend with the track body
        int gR = 150, gG = 150, gB = 150;
        // Each horn is a single flat quad with no side walls.
        float g1a = zInner + guideInset, g1b = g1a + guideW;
        vc.addVertex(matrix, gx1, gy1, g1a).setColor(gR, gG, gB, 255).setUv(u0, vMid).setOverlay(ov).setLight(light).setNormal(-nx, -ny, 0);
        vc.addVertex(matrix, gx2, gy2, g1a).setColor(gR, gG, gB, 255).setUv(u1, vMid).setOverlay(ov).setLight(light).setNormal(-nx, -ny, 0);
        vc.addVertex(matrix, gx2, gy2, g1b).setColor(gR, gG, gB, 255).setUv(u1, v1).setOverlay(ov).setLight(light).setNormal(-nx, -ny, 0);
        vc.addVertex(matrix, gx1, gy1, g1b).setColor(gR, gG, gB, 255).setUv(u0, v1).setOverlay(ov).setLight(light).setNormal(-nx, -ny, 0);
        // Second guide (near zOuter, just inside the outer edge)
        float g2b = zOuter - guideInset, g2a = g2b - guideW;
        vc.addVertex(matrix, gx1, gy1, g2a).setColor(gR, gG, gB, 255).setUv(u0, vMid).setOverlay(ov).setLight(light).setNormal(-nx, -ny, 0);
        vc.addVertex(matrix, gx2, gy2, g2a).setColor(gR, gG, gB, 255).setUv(u1, vMid).setOverlay(ov).setLight(light).setNormal(-nx, -ny, 0);
        vc.addVertex(matrix, gx2, gy2, g2b).setColor(gR, gG, gB, 255).setUv(u1, v1).setOverlay(ov).setLight(light).setNormal(-nx, -ny, 0);
        vc.addVertex(matrix, gx1, gy1, g2b).setColor(gR, gG, gB, 255).setUv(u0, v1).setOverlay(ov).setLight(light).setNormal(-nx, -ny, 0);
    }

    /**
     * Drawn every frame in the turret pose; of its inputs only hatchAngle varies, and it reaches
     * only renderHatch.
     */
    private void renderTurret(PoseStack ps, VertexConsumer vc,
                                TextureAtlasSprite moss, TextureAtlasSprite darkGray, TextureAtlasSprite black,
                                TextureAtlasSprite iron, TextureAtlasSprite yellow,
                                TextureAtlasSprite glass, TextureAtlasSprite red, TextureAtlasSprite oak,
                                float hatchAngle, int light) {
        // halfTL 1.6 and halfTW 1.4.
        float halfTL = TURRET_LENGTH / 2;
        float halfTW = TURRET_WIDTH / 2;

        // Turret foundation (ring mount)
        VehicleGeometryHelper.renderBox(ps, vc, -halfTL - 0.15f, -0.12f, -halfTW - 0.15f, TURRET_WIDTH + 0.70f, 0.12f, TURRET_WIDTH + 0.30f, darkGray, light);
        // A smaller 0.04-thick plate laid on the foundation.
        VehicleGeometryHelper.renderBox(ps, vc, -halfTL - 0.05f, -0.04f, -halfTW - 0.05f, TURRET_WIDTH + 0.50f, 0.04f, TURRET_WIDTH + 0.10f, moss, light);

        // Turret ring cylinder (visual base)
        ps.pushPose();
        // Ring cylinder of radius 1.092 and height 0.14, starting at y −0.06.
        ps.translate(0, -0.06f, 0);
        VehicleGeometryHelper.renderCylinderY(ps, vc, CYLINDER_SEGMENTS, halfTW * 0.78f, 0.14f, darkGray, light);
        ps.popPose();

        // Turret ring interior decking
        ps.pushPose();
        ps.translate(0, -0.005f, 0);
        // The 90-degree turn about X is what lays this ring flat, spanning radius 1.036 to 1.12.
        ps.mulPose(Axis.XP.rotationDegrees(90));
        VehicleGeometryHelper.renderRing(ps, vc, CYLINDER_SEGMENTS, halfTW * 0.74f, halfTW * 0.80f, 0, black, light, 1);
        ps.popPose();

        // --- Main turret shape ---
        float frontHW = halfTW * 0.5f;  // front end (half width)
        // Outline: front ±0.7 at x −1.6, widest ±1.4 at chamferX −0.9, rear ±1.35 at x 1.6.
        float rearHW = halfTW - 0.05f;  // bustle (wider at rear)
        float chamferLen = 0.7f;        // length of the front corner chamfers
        float chamferX = -halfTL + chamferLen;
        float th = TURRET_HEIGHT;

        // Captured before the cupola push; every wall, roof, floor and slope quad uses it.
        Matrix4f turretMatrix = ps.last().pose();
        // === Walls (6 faces with chamfers) ===

        // Front face
        VehicleGeometryHelper.addQuad(vc, turretMatrix, -halfTL, 0, -frontHW, -halfTL, th, -frontHW, -halfTL, th, frontHW, -halfTL, 0, frontHW, moss, light, -1, 0, 0);
        // Front-left chamfer
        VehicleGeometryHelper.addQuad(vc, turretMatrix, -halfTL, 0, -frontHW, -halfTL, th, -frontHW, chamferX, th, -halfTW, chamferX, 0, -halfTW, moss, light, -0.71f, 0, -0.71f);
        // Left side
        VehicleGeometryHelper.addQuad(vc, turretMatrix, chamferX, 0, -halfTW, chamferX, th, -halfTW, halfTL, th, -rearHW, halfTL, 0, -rearHW, moss, light, 0, 0, -1);
        // Rear face
        VehicleGeometryHelper.addQuad(vc, turretMatrix, halfTL, 0, -rearHW, halfTL, th, -rearHW, halfTL, th, rearHW, halfTL, 0, rearHW, moss, light, 1, 0, 0);
        // Right side
        VehicleGeometryHelper.addQuad(vc, turretMatrix, halfTL, 0, rearHW, halfTL, th, rearHW, chamferX, th, halfTW, chamferX, 0, halfTW, moss, light, 0, 0, 1);
        // Front-right chamfer
        VehicleGeometryHelper.addQuad(vc, turretMatrix, chamferX, 0, halfTW, chamferX, th, halfTW, -halfTL, th, frontHW, -halfTL, 0, frontHW, moss, light, -0.71f, 0, 0.71f);

        // === Roof (flat core, sloped edges on both sides and the rear) ===
        float bevel = 0.05f; // per-side bevel depth
        // The roof sits 0.02 above the wall tops; the slopes run from its edge down to 0.95 and
        // 0.05 outward, overhanging the walls.
        float roofY = th + 0.02f;

        // Flat core roof
        VehicleGeometryHelper.addQuad(vc, turretMatrix, -halfTL, roofY, -frontHW, chamferX, roofY, -halfTW, chamferX, roofY, halfTW, -halfTL, roofY, frontHW, darkGray, light, 0, 1, 0);
        // The roof is split at chamferX into the front trapezoid and the rear section, matching
        // the wall outline.
        VehicleGeometryHelper.addQuad(vc, turretMatrix, chamferX, roofY, -halfTW, halfTL, roofY, -rearHW, halfTL, roofY, rearHW, chamferX, roofY, halfTW, darkGray, light, 0, 1, 0);

        // Floor
        VehicleGeometryHelper.addQuad(vc, turretMatrix, -halfTL, 0, frontHW, chamferX, 0, halfTW, chamferX, 0, -halfTW, -halfTL, 0, -frontHW, moss, light, 0, -1, 0);
        // The floor repeats the roof outline at y 0 in reverse order for a downward normal.
        VehicleGeometryHelper.addQuad(vc, turretMatrix, chamferX, 0, halfTW, halfTL, 0, rearHW, halfTL, 0, -rearHW, chamferX, 0, -halfTW, moss, light, 0, -1, 0);

        // Left slope
        VehicleGeometryHelper.addQuad(vc, turretMatrix, chamferX, roofY, -halfTW, halfTL, roofY, -rearHW, halfTL, th - bevel, -rearHW - bevel, chamferX, th - bevel, -halfTW - bevel, moss, light, 0, 0.71f, -0.71f);

        // Right slope
        VehicleGeometryHelper.addQuad(vc, turretMatrix, chamferX, th - bevel, halfTW + bevel, halfTL, th - bevel, rearHW + bevel, halfTL, roofY, rearHW, chamferX, roofY, halfTW, moss, light, 0, 0.71f, 0.71f);

        // Rear slope
        VehicleGeometryHelper.addQuad(vc, turretMatrix, halfTL, roofY, -rearHW, halfTL, roofY, rearHW, halfTL + bevel, th - bevel, rearHW, halfTL + bevel, th - bevel, -rearHW, moss, light, 0.71f, 0.71f, 0);

        // Side rails
        VehicleGeometryHelper.renderBox(ps, vc, chamferX + 0.05f, th * 0.5f, -halfTW - 0.025f, halfTL - chamferX - 0.4f, 0.025f, 0.025f, darkGray, light);
        // Rails at half height, 2.1 long from x −0.85.
        VehicleGeometryHelper.renderBox(ps, vc, chamferX + 0.05f, th * 0.5f, halfTW, halfTL - chamferX - 0.4f, 0.025f, 0.025f, darkGray, light);

        // Side stripes
        VehicleGeometryHelper.renderBox(ps, vc, chamferX + 0.1f, th * 0.15f, -halfTW - 0.02f, halfTL - chamferX - 0.6f, th * 0.6f, 0.03f, yellow, light);
        VehicleGeometryHelper.renderBox(ps, vc, chamferX + 0.1f, th * 0.15f, halfTW - 0.01f, halfTL - chamferX - 0.6f, th * 0.6f, 0.03f, yellow, light);

        // Commander's cupola
        float cupolaRadius = 0.38f;
        // Cupola at (0.3, 1.06): a 0.28 cylinder topped by a 0.04 ring, so the hatch hinge sits at
        // local y 0.32.
        float cupolaHeight = 0.28f;
        ps.pushPose();
        // Periscopes, base ring and hatch are all placed relative to this origin.
        ps.translate(0.3f, 1.06f, 0);
        VehicleGeometryHelper.renderCylinderY(ps, vc, CYLINDER_SEGMENTS, cupolaRadius, cupolaHeight, moss, light);
        // Base ring
        VehicleGeometryHelper.renderBox(ps, vc, -cupolaRadius, cupolaHeight, -cupolaRadius, cupolaRadius * 2, 0.04f, cupolaRadius * 2, darkGray, light);
        // Periscopes (long protruding vision blocks)
        for (int i = 0; i < 6; i++) {
            // Six periscopes 60 degrees apart at radius 0.40, just outside the 0.38 cylinder.
            double periAngle = (2 * Math.PI / 6) * i;
            float periX = (float)Math.cos(periAngle) * (cupolaRadius + 0.02f);
            float periZ = (float)Math.sin(periAngle) * (cupolaRadius + 0.02f);
            // Boxes are centred on each point by the half-size offsets, at 0.126 above the cupola
            // base.
            VehicleGeometryHelper.renderBox(ps, vc, periX - 0.035f, cupolaHeight * 0.45f, periZ - 0.025f, 0.07f, 0.055f, 0.05f, glass, light);
        }
        // Dynamic hatch
        renderHatch(ps, vc, cupolaRadius, cupolaHeight, hatchAngle, moss, darkGray, light);
        // Pops the cupola origin; renderHatch has already popped its own pose.
        ps.popPose();

        // --- Vision blocks ---
        VehicleGeometryHelper.renderBox(ps, vc, -halfTL - 0.02f, 0.4f, -0.3f, 0.06f, 0.08f, 0.6f, glass, light);  // front window
        // The front block lies on the front face at x −1.62; the side blocks are 0.4 long centred
        // at x 0.
        VehicleGeometryHelper.renderBox(ps, vc, -0.2f, 0.4f, -halfTW - 0.02f, 0.4f, 0.08f, 0.06f, glass, light);  // left window
        VehicleGeometryHelper.renderBox(ps, vc, -0.2f, 0.4f, halfTW - 0.04f, 0.4f, 0.08f, 0.06f, glass, light);  // right window

        // --- Roof rails ---
        VehicleGeometryHelper.renderBox(ps, vc, -0.5f, 1.06f, -halfTW - 0.06f, 0.6f, 0.04f, 0.04f, red, light);
        // Each side rail is a 0.6 bar at y 1.06 just outside halfTW, on two posts from 0.96.
        VehicleGeometryHelper.renderBox(ps, vc, -0.5f, 1.06f, halfTW + 0.02f, 0.6f, 0.04f, 0.04f, red, light);
        VehicleGeometryHelper.renderBox(ps, vc, -0.5f, 0.96f, -halfTW - 0.06f, 0.04f, 0.1f, 0.04f, red, light);
        VehicleGeometryHelper.renderBox(ps, vc, 0.06f, 0.96f, -halfTW - 0.06f, 0.04f, 0.1f, 0.04f, red, light);
        VehicleGeometryHelper.renderBox(ps, vc, -0.5f, 0.96f, halfTW + 0.02f, 0.04f, 0.1f, 0.04f, red, light);
        VehicleGeometryHelper.renderBox(ps, vc, 0.06f, 0.96f, halfTW + 0.02f, 0.04f, 0.1f, 0.04f, red, light);

        // --- Antenna (tall mast) ---
        VehicleGeometryHelper.renderBox(ps, vc, halfTL - 0.4f, 1.06f, -0.3f, 0.03f, 1.5f, 0.03f, black, light);

        // --- Storage boxes at the rear corners ---
        VehicleGeometryHelper.renderBox(ps, vc, halfTL - 0.6f, 0.10f, -halfTW + 0.10f, 0.55f, 0.35f, 0.40f, oak, light);
        // Rear boxes span x 1.0 to 1.55, inset 0.1 from each side wall.
        VehicleGeometryHelper.renderBox(ps, vc, halfTL - 0.6f, 0.10f, halfTW - 0.50f, 0.55f, 0.35f, 0.40f, oak, light);

        // --- Rear roof box ---
        VehicleGeometryHelper.renderBox(ps, vc, 0.5f, 1.02f, -halfTW + 0.3f, 0.6f, 0.2f, halfTW * 2 - 0.6f, darkGray, light);
    }

    /**
     * A lid hinged at the cupola's −X edge, turned about Z by hatchAngle degrees, made of six
     * boxes each bent a little more than the last.
     */
    private void renderHatch(PoseStack ps, VertexConsumer vc, float cupolaRadius, float cupolaHeight, float hatchAngle, TextureAtlasSprite iron, TextureAtlasSprite darkGray, int light) {
        // 0.65 × 0.38 ≈ 0.247.
        float hatchRadius = cupolaRadius * 0.65f;

        ps.pushPose();
        // Hinge line at x −0.247, y 0.32, on top of the base ring.
        ps.translate(-hatchRadius, cupolaHeight + 0.04f, 0);
        // The whole lid turns about the hinge's Z axis by −hatchAngle.
        ps.mulPose(Axis.ZP.rotationDegrees(-hatchAngle));

        // Each step is totalWidth / 6 ≈ 0.082 and each box 0.95 of that.
        int segments = 6;
        float totalWidth = hatchRadius * 2;
        float segWidth = totalWidth / segments;
        // Spread over six segments this is 2.5 degrees per joint.
        float maxCurve = 15.0f;

        for (int i = 0; i < segments; i++) {
            // Lid segment, slightly shorter than the step so neighbors meet
            VehicleGeometryHelper.renderBox(ps, vc, 0, 0, -hatchRadius * 0.9f, segWidth * 0.95f, 0.04f, hatchRadius * 1.8f, iron, light);

            // Advance to the next segment and bend the lid, spreading the curve over all segments
            ps.translate(segWidth, 0, 0);
            // Translating before rotating makes each box hinge at the previous box's far end; the
            // bend reaches 15 degrees after the last segment.
            ps.mulPose(Axis.ZP.rotationDegrees(-maxCurve / segments));
        }

        // Handle
        VehicleGeometryHelper.renderBox(ps, vc, -segWidth * 0.3f, 0.04f, -0.03f, 0.15f, 0.06f, 0.06f, darkGray, light);

        // Also discards the six translations and bends from the loop, which is why the handle
        // lands at the lid's far end, pulled back by 0.3 of a segment.
        ps.popPose();
    }

    /**
     * Called only while building the cache, at an identity pose; the spine points along −X from
     * the pitch pivot, and render applies the pitch each frame.
     */
    private void renderCannon(PoseStack ps, VertexConsumer vc,
                               TextureAtlasSprite moss, TextureAtlasSprite darkGray, TextureAtlasSprite black,
                               TextureAtlasSprite iron, TextureAtlasSprite red, TextureAtlasSprite white, int light) {
        // Ender cannon: a glass lumen with four bowed pylons, rings along the spine,
        // an amethyst core and a ring-shaped muzzle.
        TextureAtlasSprite endStone = getSprite(WeaponPalette.loc("block/purpur_block"));
        // Sprites are looked up by path here, once per cache build.
        TextureAtlasSprite endGlow = getSprite(WeaponPalette.loc("block/crying_obsidian"));
        TextureAtlasSprite endPale = getSprite(WeaponPalette.loc("block/end_stone_bricks"));
        TextureAtlasSprite crystal = getSprite(WeaponPalette.loc("block/amethyst_block"));
        TextureAtlasSprite glass = getSprite(WeaponPalette.loc("block/tinted_glass"));

        float portStart = -0.3f;                    // left end, anchored in the turret breech
        float axisX = BARREL_LENGTH * 0.62f;        // spine length ≈ 4.0 blocks
        // Radius of the glass tube; the pylons start 0.16 off the axis, just outside it.
        float barrelRadius = 0.138f;

        // ===== Turret port: breech block + glowing portal =====
        VehicleGeometryHelper.renderBox(ps, vc, -0.35f, -0.30f, -0.50f, 0.50f, 0.60f, 1.00f, endStone, light);
        VehicleGeometryHelper.renderBox(ps, vc, -0.42f, -0.22f, -0.38f, 0.10f, 0.44f, 0.76f, endGlow, light);

        // ===== Central lumen — tinted glass tube running the spine =====
        ps.pushPose();
        // The tube starts at portStart −0.3 and is axisX − 0.3 = 3.73 long.
        ps.translate(portStart, 0, 0);
        VehicleGeometryHelper.renderCylinderX(ps, vc, CYLINDER_SEGMENTS, barrelRadius,
            axisX - 0.3f, glass, light);
        ps.popPose();

        // ===== Four pylons bowing out toward the muzzle =====
        // Two on top, two on the bottom; each is broken into segments for a
        // slight bend toward the muzzle, the last one glowing.
        int pylonSegments = 4;
        // Every pylon segment except the last uses this stone.
        TextureAtlasSprite pylonStone = endStone;
        // How far the pylons bow out toward the muzzle
        float outerLand = 0.3f;
        // One pylon per diagonal quadrant around the spine: p 0 (+y, +z), 1 (−y, +z), 2 (−y, −z),
        // 3 (+y, −z).
        for (int p = 0; p < 4; p++) {
            float sSign = (p == 0 || p == 3) ? 1f : -1f;   // vertical sign
            float zSign = p < 2 ? 1f : -1f;                // lateral sign
            float sy = sSign * 0.16f;
            float sz = zSign * 0.16f;
            float startX = portStart;
            for (int seg = 0; seg < pylonSegments; seg++) {
                // t is 0.25, 0.5, 0.75 and 1.
                float t = (seg + 1) / (float) pylonSegments;
                // Segment ends at x −1.2325, −2.165, −3.0975 and −4.03, the muzzle.
                float nx2 = portStart - (axisX - 0.3f) * t;        // toward muzzle
                // The spread grows with t squared: 0.17875, 0.235, 0.32875, 0.46, so the bow
                // steepens toward the muzzle.
                float spread = 0.16f + outerLand * t * t;          // outer corner bows out
                float ny2 = sSign * spread;
                float nz2 = zSign * spread;
                // Radius tapers from 0.055·(1 − 0.35·0.25) ≈ 0.050 to 0.036 at the muzzle.
                renderPylonSegment(ps, vc, startX, sy, sz, nx2, ny2, nz2,
                    0.055f * (1 - t * 0.35f),
                    seg == pylonSegments - 1 ? endGlow : pylonStone, light);
                // Each segment starts where the last ended, so the pylon is one continuous bent
                // rod starting at (−0.3, ±0.16, ±0.16).
                startX = nx2; sy = ny2; sz = nz2;
            }
        }

        // ===== Barrel bands breaking the spine =====
        for (int i = 0; i < 3; i++) {
            // Uses the pylon formula, so the bands sit at the first three pylon joints: x −1.2325,
            // −2.165, −3.0975.
            float t = (i + 1) / (float) (pylonSegments);
            float px = portStart - (axisX - 0.3f) * t;
            // Ring radius from the same spread, inner r − 0.03 and outer r + 0.06; the middle band
            // (i = 1) gets the pale sprite.
            float r = 0.16f + outerLand * t * t;
            ps.pushPose();
            ps.translate(px, 0, 0);
            ps.mulPose(Axis.YP.rotationDegrees(90));  // stand the ring across the spine
            // i == 1 picks the pale sprite; the last argument −1 matches the other cross rings.
            VehicleGeometryHelper.renderRing(ps, vc, CYLINDER_SEGMENTS,
                r - 0.03f, r + 0.06f, 0, i == 1 ? endPale : pylonStone, light, -1);
            ps.popPose();
        }

        // ===== Amethyst crystal core mounted along the spine =====
        float coreX = -axisX * 0.55f;
        // coreX is −2.2165 (0.55 × 4.03), next to the middle band at −2.165.
        ps.pushPose();
        ps.translate(coreX, 0, 0);
        // 35 degrees about Z then 20 about Y tilt the cube so a corner faces out.
        ps.mulPose(Axis.ZP.rotationDegrees(35));
        ps.mulPose(Axis.YP.rotationDegrees(20));
        VehicleGeometryHelper.renderBox(ps, vc, -0.09f, -0.09f, -0.09f, 0.18f, 0.18f, 0.18f, crystal, light);
        ps.popPose();
        // Ring around the crystal
        ps.pushPose();
        // A ring of 0.14 to 0.19 stood across the spine at the crystal.
        ps.translate(coreX, 0, 0);
        ps.mulPose(Axis.YP.rotationDegrees(90));
        VehicleGeometryHelper.renderRing(ps, vc, CYLINDER_SEGMENTS, 0.14f, 0.19f, 0, endGlow, light, -1);
        ps.popPose();

        // ===== Muzzle ===== — a tilted outer ring with a glowing inner ring
        ps.pushPose();
        // The muzzle sits at −4.03, where the pylons end.
        ps.translate(-axisX, 0, 0);
        // The 22-degree tilt is applied before the Y turn that stands the rings across the spine.
        ps.mulPose(Axis.ZP.rotationDegrees(22));   // slightly tilted
        ps.mulPose(Axis.YP.rotationDegrees(90));
        // Outer ring
        VehicleGeometryHelper.renderRing(ps, vc, CYLINDER_SEGMENTS,
            0.4f, 0.56f, 0, endStone, light, -1);
        // Glowing inner ring
        VehicleGeometryHelper.renderRing(ps, vc, CYLINDER_SEGMENTS,
            0.34f, 0.4f, 0.02f, endGlow, light, -1);
        ps.popPose();

        // Breech block behind the turret port
        VehicleGeometryHelper.renderBox(ps, vc, 0.15f, -0.18f, -0.22f, 0.55f, 0.36f, 0.44f, endStone, light);
        // Breech blocks on +X behind the pivot: the first spans 0.15 to 0.70 and the glowing cap
        // 0.62 to 0.78, overlapping it.
        VehicleGeometryHelper.renderBox(ps, vc, 0.62f, -0.10f, -0.14f, 0.16f, 0.20f, 0.28f, endGlow, light);
    }

    // Draws a single pylon segment as a cylinder
    // running from (x1,y1,z1) to (x2,y2,z2) with the given radius.
    private void renderPylonSegment(PoseStack ps, VertexConsumer vc,
                                     float x1, float y1, float z1, float x2, float y2, float z2,
                                     float radius, TextureAtlasSprite sprite, int light) {
        // Direction and length of the segment.
        float dx = x2 - x1, dy = y2 - y1, dz = z2 - z1;
        float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Returns before the asin below divides by a near-zero length.
        if (len < 1e-5f) return;
        ps.pushPose();
        // The cylinder starts at the segment's first point.
        ps.translate(x1, y1, z1);
        // Local +X -> (dx,dy,dz):  first rotate about Y, then about Z.
        ps.mulPose(Axis.YP.rotation((float) Math.atan2(-dz, dx)));
        // Because mulPose post-multiplies, local +X is turned by Z first to (cosφ, sinφ, 0), then
        // by Y to (dx, dy, dz)/len. Example: (−0.3, 0.16, 0.16) to (−1.2325, 0.17875, 0.17875)
        // gives yaw ≈ −3.12 rad, pointing nearly along −X, plus a small upward tilt.
        ps.mulPose(Axis.ZP.rotation((float) Math.asin(dy / len)));
        VehicleGeometryHelper.renderCylinderX(ps, vc, 8, radius, len, sprite, light);
        ps.popPose();
    }

    /**
     * All sprite lookups in this renderer go through SpriteCache.get.
     */
    private TextureAtlasSprite getSprite(ResourceLocation texture) {
        return SpriteCache.get(texture);
    }

    /**
     * Returns the block atlas, the same atlas the render type in render binds.
     */
    @Override
    public ResourceLocation getTextureLocation(EnderPearlCannonEntity entity) {
        return InventoryMenu.BLOCK_ATLAS;
    }

}
