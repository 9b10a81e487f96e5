/*
 * Renders a sixteen-unit, eight-wheeled launcher vehicle that carries a caged ghast, built from
 * boxes, cylinders, arcs and quads textured with block-atlas sprites. Geometry that never changes
 * is recorded once into five static precomputed meshes. Those meshes are shared by every renderer
 * instance until clearCache drops them, and each frame replays them. Parts that follow entity
 * state are drawn live on top: the two cabs with their swinging doors, the turning wheels, the
 * bobbing ghast with its calm or firing face, and the launch console's button and status lights.
 * Everything is placed in a vehicle frame: X runs along the length with the cab at negative X, Z
 * runs across, and Y is up.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.client.renderer.model.ChainMesh;
import com.fenravan.iv.client.renderer.model.GhastMesh;
import com.fenravan.iv.world.entity.vehicle.GhastLauncherEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.InventoryMenu;

import org.joml.Matrix4f;

/**
 * As an EntityRenderer, it is asked by the client whether to draw through shouldRender and is then
 * called through render for each visible launcher. All pieces, cached or live, are written into
 * one vertex consumer bound to the block atlas, so every sprite used here must come from that
 * atlas.
 */
public class GhastLauncherRenderer extends EntityRenderer<GhastLauncherEntity> {
    /**
     * Full length along X. Rails, trims and the drive shaft are laid out from -HALF_LENGTH over
     * this distance. HALF_LENGTH is written as its own literal rather than derived, so it has to
     * be kept at exactly half of this value by hand.
     */
    private static final float VEHICLE_LENGTH = 16.0f;
    private static final float HALF_LENGTH = 8.0f;
    /**
     * The hull is 4.5 wide at the front and 3.0 at the rear. Code elsewhere chooses between the
     * two with tests such as ax < -2.0f, because the tapered stretch of side panel between x = -4
     * and x = -2 ends at -2.
     */
    private static final float FRONT_HALF_WIDTH = 2.25f;
    private static final float REAR_HALF_WIDTH = 1.5f;
    private static final float CHASSIS_HEIGHT = 0.8f;
    private static final float GROUND_CLEARANCE = 0.5f;
    /**
     * Works out to -0.5. Wheel hubs, axles and the bottoms of the side rails all sit at this
     * height.
     */
    private static final float CHASSIS_BOTTOM = -GROUND_CLEARANCE;
    /**
     * Works out to 0.3, the same value as CAGE_FLOOR_Y (2 × 0.15). The cab roof height is computed
     * from CAGE_FLOOR_Y in one method and from CHASSIS_TOP in another, so roof fittings only land
     * on the roof while the two stay equal.
     */
    private static final float CHASSIS_TOP = CHASSIS_BOTTOM + CHASSIS_HEIGHT;

    private static final float CAB_HEIGHT = 2.35f;
    private static final float CAB_WIDTH = 1.8f;
    private static final float CAB_DEPTH = 2.5f;
    /**
     * Width of the engine bay between the two cabins. Each cabin's center sits half a cab width
     * plus half this gap from the centerline: 0.9 + 0.25 = 1.15 on either side.
     */
    private static final float ENGINE_GAP = 0.5f;

    /**
     * Hubs are placed at CHASSIS_BOTTOM (-0.5), so a 0.55 radius brings the bottom of the tread to
     * -1.05, the depth that Y_GROUND_OFFSET cancels.
     */
    private static final float WHEEL_RADIUS = 0.55f;
    private static final float WHEEL_WIDTH = 0.4f;

    private static final float FRAME_HEIGHT = 0.15f;

    private static final int CYL_SEGMENTS = 16;

    /**
     * Upward shift applied before anything is drawn. With hubs at -0.5 and a 0.55 radius, the
     * lowest point of a wheel is at -1.05, so adding 1.05 puts the wheel bottoms level with the
     * entity's position.
     */
    public static final float Y_GROUND_OFFSET = 1.05f;

    // Axle X positions
    private static final float AXLE_1_X = -6.5f;
    /**
     * Axles 1 and 2 sit under the wide front section (x < -2), and axles 3 and 4 under the narrow
     * rear. Axle 1 to axle 4 spans 6.0 - (-6.5) = 12.5, the same length used for the drive shaft
     * and the lines that run between the axles.
     */
    private static final float AXLE_2_X = -4.5f;
    private static final float AXLE_3_X = 4.0f;
    private static final float AXLE_4_X = 6.0f;

    /**
     * The cage spans x from -0.9 to 3.9 and z ±1.45 around this center. The ghast body, face and
     * chain end points are built around the same x, which is also the pivot used by
     * renderCapturedGhast, so the ghast turns in place instead of orbiting.
     */
    private static final float CAGE_CENTER_X = 1.5f;
    private static final float CAGE_HALF_LENGTH = 2.4f;
    private static final float CAGE_HALF_WIDTH = 1.45f;
    /**
     * Works out to 0.3, so the cage stands from 0.3 up to 0.3 + 3.6 = 3.9. The cabins also stand
     * on this height.
     */
    private static final float CAGE_FLOOR_Y = FRAME_HEIGHT * 2.0f;
    private static final float CAGE_HEIGHT = 3.6f;
    private static final float GHAST_SIZE = 1.8f;
    /**
     * Height of the ghast's center. The meshes are built about it and renderCapturedGhast pivots
     * about it, so the two must use the same value.
     */
    private static final float GHAST_CENTER_Y = 2.25f;

    /**
     * These are static, so one set of meshes serves every launcher and every renderer instance.
     * They are filled lazily on the first render and kept until clearCache nulls them. None of the
     * routines captured into them reads the entity, so the entity that triggers the build does not
     * change what is stored.
     */
    private static CachedMeshRenderer.PrecomputedMesh cachedChassis;
    private static CachedMeshRenderer.PrecomputedMesh cachedCage;
    private static CachedMeshRenderer.PrecomputedMesh cachedGhastBody;
    private static CachedMeshRenderer.PrecomputedMesh cachedFaceCalm;
    private static CachedMeshRenderer.PrecomputedMesh cachedFaceFiring;

    public GhastLauncherRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    /**
     * Nulls all five meshes together, which keeps them consistent with the single null test in
     * ensureCacheBuilt. The next render then rebuilds everything from freshly fetched sprites.
     */
    public static void clearCache() {
        cachedChassis = null;
        cachedCage = null;
        cachedGhastBody = null;
        cachedFaceCalm = null;
        cachedFaceFiring = null;
    }

    /**
     * Checks only cachedChassis, relying on the five fields being filled in one pass here and
     * cleared together in clearCache. The entity and partial tick are passed on to the capture
     * routines only because their signatures ask for them. Light is given as 0 while capturing;
     * the live light value is supplied later, when render calls renderEntity on each mesh.
     */
    private void ensureCacheBuilt(GhastLauncherEntity entity, float pt) {
        if (cachedChassis != null) return;
        // Pre-fetch all sprites so dispatchers can use the SAME set as the live path.
        TextureAtlasSprite GREEN       = getSprite("block/nether_bricks");
        TextureAtlasSprite IRON        = getSprite("block/netherite_block");
        TextureAtlasSprite GRAY        = getSprite("block/blackstone");
        TextureAtlasSprite DARK_GRAY   = getSprite("block/polished_blackstone");
        TextureAtlasSprite BLACK       = getSprite("block/obsidian");
        TextureAtlasSprite COPPER      = getSprite("block/gold_block");
        TextureAtlasSprite YELLOW      = getSprite("block/shroomlight");
        TextureAtlasSprite RED         = getSprite("block/magma");
        TextureAtlasSprite WHITE       = getSprite("block/quartz_block_side");
        TextureAtlasSprite OAK         = getSprite("block/stripped_crimson_stem");
        TextureAtlasSprite ORANGE      = getSprite("block/glowstone");
        // A new, identity PoseStack keeps the captured coordinates in the vehicle's own frame. The
        // live stack from render would bake one entity's lift and yaw into a mesh that every
        // launcher shares; here those are applied at replay time instead.
        PoseStack buildPs = new PoseStack();
        CachedMeshRenderer.VertexCapture cap = new CachedMeshRenderer.VertexCapture();
        // Each routine appends into the same capture in turn, so cachedChassis ends up as one mesh
        // holding all eleven groups of parts. The sprites are passed by position, and each routine
        // refers to them by its own parameter names.
        renderChassis(buildPs, cap, entity, pt, 0, GREEN, IRON, GRAY, DARK_GRAY, BLACK);
        renderDetails(buildPs, cap, entity, pt, 0, GREEN, IRON, GRAY, DARK_GRAY, BLACK, COPPER, YELLOW, RED, WHITE, ORANGE);
        renderChassisReinforcements(buildPs, cap, 0, IRON, DARK_GRAY, GRAY);
        renderCabExteriorDetails(buildPs, cap, 0, GREEN, IRON, DARK_GRAY, BLACK, WHITE, RED, COPPER);
        renderWheelDetails(buildPs, cap, 0, IRON, DARK_GRAY, BLACK, COPPER);
        renderHullStowage(buildPs, cap, 0, IRON, DARK_GRAY, BLACK, GREEN, OAK, COPPER, GRAY);
        renderDrivetrainDetails(buildPs, cap, 0, IRON, DARK_GRAY, BLACK, COPPER, GRAY);
        renderLightingDetails(buildPs, cap, 0, IRON, DARK_GRAY, BLACK, RED, WHITE, YELLOW, COPPER);
        renderCommunicationsEquipment(buildPs, cap, 0, IRON, DARK_GRAY, BLACK, COPPER, GREEN, WHITE);
        renderABCProtectionSystem(buildPs, cap, 0, IRON, DARK_GRAY, BLACK, GREEN, YELLOW, WHITE);
        renderMaintenanceAccessories(buildPs, cap, 0, IRON, DARK_GRAY, BLACK, COPPER, YELLOW, RED, WHITE);
        // Closes the capture into the chassis mesh. The cage, ghast body and two faces are built
        // as separate meshes. The ghast meshes are replayed under their own animated pose, and the
        // face mesh is chosen per frame by firing state.
        cachedChassis = cap.buildMesh();
        cachedCage = buildCageMesh(IRON, DARK_GRAY);
        cachedGhastBody = buildGhastMesh(WHITE, GRAY);
        // The two face meshes differ only in the mouth flag and the glow sprite.
        // renderCapturedGhast picks one of them each frame rather than rebuilding a face.
        cachedFaceCalm = buildFaceMesh(false, RED);
        cachedFaceFiring = buildFaceMesh(true, ORANGE);
    }

    /**
     * Builds the cage straight into a MeshBuilder between beginBuild and endBuild, with absolute
     * vehicle-frame coordinates and no PoseStack. With the current constants, x0 = -0.9, x1 = 3.9,
     * z = ±1.45, y0 = 0.3 and y1 = 3.9. Bar = 0.13 makes the posts and rails 0.26 thick.
     */
    private CachedMeshRenderer.PrecomputedMesh buildCageMesh(TextureAtlasSprite iron, TextureAtlasSprite darkIron) {
        CachedMeshRenderer.PrecomputedMesh mesh = new CachedMeshRenderer.PrecomputedMesh();
        CachedMeshRenderer.MeshBuilder mb = mesh.beginBuild();

        float x0 = CAGE_CENTER_X - CAGE_HALF_LENGTH;
        float x1 = CAGE_CENTER_X + CAGE_HALF_LENGTH;
        float z0 = -CAGE_HALF_WIDTH;
        float z1 = CAGE_HALF_WIDTH;
        float y0 = CAGE_FLOOR_Y;
        float y1 = CAGE_FLOOR_Y + CAGE_HEIGHT;
        float bar = 0.13f;

        // Floor plate under the cage. It overhangs each side by 0.15 and hangs 0.14 below the
        // floor, so its top face is flush with y0.
        mb.boxBeveledSprite(x0 - 0.15f, y0 - 0.14f, z0 - 0.15f, x1 + 0.15f, y0, z1 + 0.15f,
                0.04f, 0.55f, 0.55f, 0.58f, 1.0f, darkIron);

        // Four corner posts, one for each (x, z) pair. Each is centered on its corner and runs the
        // full height from y0 to y1.
        for (float px : new float[]{x0, x1}) {
            for (float pz : new float[]{z0, z1}) {
                mb.boxBeveledSprite(px - bar, y0, pz - bar, px + bar, y1, pz + bar,
                        0.035f, 0.72f, 0.72f, 0.75f, 1.0f, iron);
            }
        }
        // Two rings of rails, one 0.10 above the floor and one 0.10 below the top. In each ring,
        // the two long rails along X run past the posts by bar at both ends, and the two end rails
        // along Z span z0 to z1 between them.
        for (float ry : new float[]{y0 + 0.10f, y1 - 0.10f}) {
            mb.boxBeveledSprite(x0 - bar, ry - bar, z0 - bar, x1 + bar, ry + bar, z0 + bar,
                    0.03f, 0.70f, 0.70f, 0.73f, 1.0f, iron);
            mb.boxBeveledSprite(x0 - bar, ry - bar, z1 - bar, x1 + bar, ry + bar, z1 + bar,
                    0.03f, 0.70f, 0.70f, 0.73f, 1.0f, iron);
            mb.boxBeveledSprite(x0 - bar, ry - bar, z0, x0 + bar, ry + bar, z1,
                    0.03f, 0.70f, 0.70f, 0.73f, 1.0f, iron);
            mb.boxBeveledSprite(x1 - bar, ry - bar, z0, x1 + bar, ry + bar, z1,
                    0.03f, 0.70f, 0.70f, 0.73f, 1.0f, iron);
        }
        // Four intermediate bars on each long side, at fifths of the length: bx = -0.9 + 0.96·i
        // gives 0.06, 1.02, 1.98 and 2.94. The loop starts at 1 and stops before 5, so no bar
        // lands on a corner post. The short ends get no bars.
        for (int i = 1; i < 5; i++) {
            float bx = x0 + (x1 - x0) * i / 5.0f;
            for (float pz : new float[]{z0, z1}) {
                mb.tubeSprite(bx, y0, pz, bx, y1, pz, 0.055f, 6, iron);
            }
        }
        // The chains go into the same builder, so they belong to cachedCage. They are drawn with
        // the static cage pose, not with the swaying ghast.
        buildChains(mb, darkIron);
        mesh.endBuild();
        return mesh;
    }

    /**
     * Runs one chain from each top corner of the cage down to a point on the ghast, plus one chain
     * on each long side from low in the cage up to the ghast's underside. anchor = 1.8 × 0.42 =
     * 0.756 sets how far the attach points sit from the ghast's center.
     */
    private void buildChains(CachedMeshRenderer.MeshBuilder mb, TextureAtlasSprite chain) {
        ChainMesh.LinkStyle style = new ChainMesh.LinkStyle(0.30f, 0.17f, 0.035f, 4, 3);
        float x0 = CAGE_CENTER_X - CAGE_HALF_LENGTH;
        float x1 = CAGE_CENTER_X + CAGE_HALF_LENGTH;
        float z0 = -CAGE_HALF_WIDTH;
        float z1 = CAGE_HALF_WIDTH;
        // Chains hang from 0.20 below the cage top: 3.9 - 0.2 = 3.7.
        float top = CAGE_FLOOR_Y + CAGE_HEIGHT - 0.20f;
        float anchor = GHAST_SIZE * 0.42f;
        for (float px : new float[]{x0, x1}) {
            for (float pz : new float[]{z0, z1}) {
                // signum picks the ghast quadrant that faces this corner. For the corner (-0.9,
                // -1.45), the attach point is (1.5 - 0.756, -0.756) = (0.744, -0.756) at height
                // 2.25 + 0.4 × 0.756 ≈ 2.552. Corners are never on the center line, so signum
                // never returns 0 here.
                float sx = CAGE_CENTER_X + Math.signum(px - CAGE_CENTER_X) * anchor;
                float sz = Math.signum(pz) * anchor;
                ChainMesh.strand(mb, chain, style,
                        px, top, pz, sx, GHAST_CENTER_Y + anchor * 0.4f, sz, 0.12f);
            }
        }
        // The lower chains start at y 0.5 on the cage center line at each long side. They end
        // under the ghast at y = 2.25 - 0.756 = 1.494, z = ±0.6 × 0.756 ≈ ±0.454.
        for (float pz : new float[]{z0, z1}) {
            ChainMesh.strand(mb, chain, style,
                    CAGE_CENTER_X, 0.5f, pz,
                    CAGE_CENTER_X, GHAST_CENTER_Y - anchor, Math.signum(pz) * anchor * 0.6f, 0.08f);
        }
    }

    /**
     * Body and tentacles are placed at the cage center and GHAST_CENTER_Y, the same point
     * renderCapturedGhast pivots about. If one moved without the other, the sway would swing the
     * ghast around an off-center axis.
     */
    private CachedMeshRenderer.PrecomputedMesh buildGhastMesh(TextureAtlasSprite hide, TextureAtlasSprite tentacle) {
        CachedMeshRenderer.PrecomputedMesh mesh = new CachedMeshRenderer.PrecomputedMesh();
        CachedMeshRenderer.MeshBuilder mb = mesh.beginBuild();
        GhastMesh.Params p = ghastParams(false);
        GhastMesh.buildBody(mb, p, CAGE_CENTER_X, GHAST_CENTER_Y, 0f, hide);
        GhastMesh.buildTentacles(mb, p, CAGE_CENTER_X, GHAST_CENTER_Y, 0f, tentacle);
        mesh.endBuild();
        return mesh;
    }

    /**
     * Uses the same parameters as the body except for the mouth flag, so both face variants stay
     * aligned with the body they are drawn over.
     */
    private CachedMeshRenderer.PrecomputedMesh buildFaceMesh(boolean firing, TextureAtlasSprite glow) {
        CachedMeshRenderer.PrecomputedMesh mesh = new CachedMeshRenderer.PrecomputedMesh();
        CachedMeshRenderer.MeshBuilder mb = mesh.beginBuild();
        GhastMesh.buildFace(mb, ghastParams(firing), CAGE_CENTER_X, GHAST_CENTER_Y, 0f, glow);
        mesh.endBuild();
        return mesh;
    }

    /**
     * The one place that sets the ghast's size, tentacle length and mouth state. The body and both
     * faces read it, so a change here reaches every ghast mesh the next time the cache is built.
     */
    private static GhastMesh.Params ghastParams(boolean firing) {
        return GhastMesh.Params.captured(GHAST_SIZE).withTentacleLength(1.05f).withMouthOpen(firing);
    }

    /**
     * Culls only by the frustum test on the entity's culling box. The camera coordinates are not
     * read, so no distance cutoff is applied here.
     */
    @Override
    public boolean shouldRender(GhastLauncherEntity entity, Frustum frustum,
                                double camX, double camY, double camZ) {
        return frustum.isVisible(entity.getBoundingBoxForCulling());
    }

    /**
     * Draws one launcher: makes sure the shared cache exists, replays the static meshes, then adds
     * the state-driven parts. All of this happens inside one pushed pose that is popped at the
     * end.
     */
    @Override
    public void render(GhastLauncherEntity entity, float entityYaw, float partialTick, PoseStack ps,
                       MultiBufferSource buffer, int light) {

        // Returns before touching the buffer, so a null or removed entity draws nothing, including
        // whatever the base renderer would add.
        if (entity == null || entity.isRemoved()) return;

        // The base renderer runs with the stack exactly as received. The lift and yaw are pushed
        // only after it returns, so they do not affect its output.
        super.render(entity, entityYaw, partialTick, ps, buffer, light);
        ensureCacheBuilt(entity, partialTick);

        // entityCutoutNoCull over the block atlas lets every sprite share one buffer. Because back
        // faces are kept, single-sided quads such as the tapered hull panels, deck wedges and
        // button caps stay visible from both sides.
        VertexConsumer vc = buffer.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));

        // Sprites are fetched with the same paths as in ensureCacheBuilt, so the live parts match
        // the cached ones. GLASS and DEEPSLATE are used only by the cab, which is never cached.
        TextureAtlasSprite GREEN = getSprite("block/nether_bricks");
        TextureAtlasSprite IRON  = getSprite("block/netherite_block");
        TextureAtlasSprite GRAY  = getSprite("block/blackstone");
        TextureAtlasSprite DARK_GRAY = getSprite("block/polished_blackstone");
        TextureAtlasSprite BLACK = getSprite("block/obsidian");
        TextureAtlasSprite GLASS = getSprite("block/tinted_glass");
        TextureAtlasSprite COPPER = getSprite("block/gold_block");
        TextureAtlasSprite YELLOW = getSprite("block/shroomlight");
        TextureAtlasSprite RED   = getSprite("block/magma");
        TextureAtlasSprite WHITE = getSprite("block/quartz_block_side");
        TextureAtlasSprite OAK   = getSprite("block/stripped_crimson_stem");
        TextureAtlasSprite DEEPSLATE = getSprite("block/polished_basalt_side");
        getSprite("block/glowstone");

        // Entity state is read once here and handed to the live parts: the wheel angle in degrees,
        // the launch stage, and the two door progress values.
        float wheelRot = entity.getWheelRotation();
        int launchSeq = entity.getLaunchSequence();
        float leftDoorProgress = entity.getLeftDoorProgress();
        float rightDoorProgress = entity.getRightDoorProgress();

        ps.pushPose();
        ps.translate(0.0f, Y_GROUND_OFFSET, 0.0f);
        // Yaw is blended between the last and current tick by partialTick. For yRotO 10, yRot 20
        // and partialTick 0.5, the model turns by -15 + 90 = 75 degrees about Y. A pure lift along
        // Y and a turn about Y commute, so these two transforms could be swapped without changing
        // the result.
        ps.mulPose(Axis.YP.rotationDegrees(-Mth.lerp(partialTick, entity.yRotO, entity.getYRot()) + 90.0f));

        // The cached meshes carry no transforms of their own, so replaying them under this pose
        // gives them the lift and yaw just applied.
        cachedChassis.renderEntity(ps, vc, light, OverlayTexture.NO_OVERLAY);
        cachedCage.renderEntity(ps, vc, light, OverlayTexture.NO_OVERLAY);
        // The cab is drawn live because each door is rotated by its own progress value every
        // frame.
        renderSplitCab(ps, vc, entity, partialTick, light, GREEN, IRON, GRAY, DARK_GRAY, BLACK, GLASS, OAK, DEEPSLATE, WHITE, COPPER, RED, leftDoorProgress, rightDoorProgress);
        // The wheels are drawn live because wheelRot changes from frame to frame.
        renderWheels(ps, vc, entity, partialTick, light, BLACK, IRON, DARK_GRAY, COPPER, wheelRot);
        // The ghast's bob and sway depend on time and on launchSeq, so they are applied here
        // around the cached body and face.
        renderCapturedGhast(ps, vc, entity, partialTick, light, launchSeq);
        // The console reads the fire-button progress and the target and fed flags directly from
        // the entity, so it cannot be cached.
        renderLaunchConsole(ps, vc, entity, partialTick, light, IRON, DARK_GRAY, BLACK, RED, GREEN, YELLOW, launchSeq);

        // Pairs with the push above and hands the stack back unchanged.
        ps.popPose();
    }

    /**
     * Animates the cached ghast without rebuilding it. The body and face meshes are replayed under
     * a pose that adds a vertical bob and a turn about Y at the ghast's center.
     */
    private void renderCapturedGhast(PoseStack ps, VertexConsumer vc, GhastLauncherEntity entity,
                                     float partialTick, int light, int launchSeq) {
        // Any nonzero stage counts as firing. From stage 1 upward, the faster shake and the
        // open-mouth face are used.
        boolean firing = launchSeq > 0;
        // The entity's age plus partialTick gives a smooth time in ticks. The calm bob repeats
        // every 2π / 0.09 ≈ 70 ticks with an amplitude of 0.045. The sway repeats about every 2π /
        // 0.062 ≈ 101 ticks, reaching ±1.6 degrees.
        float time = entity.tickCount + partialTick;
        float bob = Mth.sin(time * 0.09f) * 0.045f;
        float sway = Mth.sin(time * 0.062f) * 1.6f;
        // While firing, faster terms are added on top of the calm motion: up to 0.05 more bob and
        // 3.5 more degrees of sway. The peak swing therefore grows to 5.1 degrees.
        if (firing) {
            bob += Mth.sin(time * 0.75f) * 0.05f;
            sway += Mth.sin(time * 0.9f) * 3.5f;
        }
        ps.pushPose();
        // The pose moves to the center including the bob, turns, then moves back without the bob.
        // The mesh, built in vehicle coordinates around that center, turns in place and keeps the
        // bob as a net vertical offset.
        ps.translate(CAGE_CENTER_X, GHAST_CENTER_Y + bob, 0.0f);
        ps.mulPose(Axis.YP.rotationDegrees(sway));
        ps.translate(-CAGE_CENTER_X, -GHAST_CENTER_Y, 0.0f);
        cachedGhastBody.renderEntity(ps, vc, light, OverlayTexture.NO_OVERLAY);
        // The face glows regardless of world light
        (firing ? cachedFaceFiring : cachedFaceCalm)
                .renderEntity(ps, vc, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
        ps.popPose();
    }

    /**
     * Draws the frame and hull shell during capture: two side rails with flanges, crossmembers,
     * hull side panels (wide front, tapered middle, narrow rear), the deck, wheel arches, mud
     * flaps, steps and bumpers. renderBox is called here with the low corner followed by extents
     * along X, Y and Z, as the rail spanning -8 to +8 shows.
     */
    private void renderChassis(PoseStack ps, VertexConsumer vc, GhastLauncherEntity entity,
                               float pt, int light, TextureAtlasSprite green, TextureAtlasSprite iron,
                               TextureAtlasSprite gray, TextureAtlasSprite darkGray, TextureAtlasSprite black) {

        float railY = CHASSIS_BOTTOM;
        // Rails are centered on z = ±0.6 and are 0.15 square, so they span from ±0.525 to ±0.675.
        float railInset = 0.6f;
        VehicleGeometryHelper.renderBox(ps, vc, -HALF_LENGTH, railY, -railInset - 0.075f,
                VEHICLE_LENGTH, FRAME_HEIGHT, FRAME_HEIGHT, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -HALF_LENGTH, railY, railInset - 0.075f,
                VEHICLE_LENGTH, FRAME_HEIGHT, FRAME_HEIGHT, iron, light);
        // Flanges are 0.20 wide and stand 0.002 clear of the rail faces above and below. This
        // keeps their faces off the rail faces' planes, where coincident surfaces would flicker.
        VehicleGeometryHelper.renderBox(ps, vc, -HALF_LENGTH, railY - 0.032f, -railInset - 0.1f,
                VEHICLE_LENGTH, 0.03f, 0.20f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -HALF_LENGTH, railY - 0.032f, railInset - 0.1f,
                VEHICLE_LENGTH, 0.03f, 0.20f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -HALF_LENGTH, railY + FRAME_HEIGHT + 0.002f, -railInset - 0.1f,
                VEHICLE_LENGTH, 0.03f, 0.20f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -HALF_LENGTH, railY + FRAME_HEIGHT + 0.002f, railInset - 0.1f,
                VEHICLE_LENGTH, 0.03f, 0.20f, iron, light);
        // Eight crossmembers at x = -7, -5, …, 7. Each is 1.05 long in Z, exactly the gap between
        // the inner rail faces, and gets a gusset plate just outside each rail.
        for (int i = 0; i < 8; i++) {
            float cx = -HALF_LENGTH + 1.0f + i * 2.0f;
            VehicleGeometryHelper.renderBox(ps, vc, cx, railY + 0.02f, -railInset + 0.075f,
                    0.1f, FRAME_HEIGHT - 0.04f, railInset * 2.0f - 0.15f, iron, light);
            VehicleGeometryHelper.renderBox(ps, vc, cx - 0.04f, railY + 0.001f, -railInset - 0.052f,
                    0.18f, 0.148f, 0.05f, iron, light);
            VehicleGeometryHelper.renderBox(ps, vc, cx - 0.04f, railY + 0.001f, railInset + 0.002f,
                    0.18f, 0.148f, 0.05f, iron, light);
        }
        float panelBottom = -0.35f;
        float panelHeight = 0.65f;
        // The front hull panels run from x -8 to -4 at the full front width. Each is 0.06 thick,
        // with its outer face on ±2.25.
        VehicleGeometryHelper.renderBox(ps, vc, -HALF_LENGTH, panelBottom, -FRONT_HALF_WIDTH, 4.0f, panelHeight, 0.06f, green, light);
        VehicleGeometryHelper.renderBox(ps, vc, -HALF_LENGTH, panelBottom, FRONT_HALF_WIDTH - 0.06f, 4.0f, panelHeight, 0.06f, green, light);
        // The tapered stretch from x -4 to -2 is made of four 0.5 segments whose half width is
        // lerped from 2.25 to 1.5. Segment 0 runs from 2.25 to 2.0625, and segment 3 from 1.6875
        // to 1.5. Each side is one quad with its normal set to -Z or +Z, and the vertex order is
        // mirrored between the two sides.
        for (int seg = 0; seg < 4; seg++) {
            float segStart = -4.0f + seg * 0.5f;
            float segEnd = segStart + 0.5f;
            float t1 = seg / 4.0f;
            float t2 = (seg + 1) / 4.0f;
            float z1 = Mth.lerp(t1, FRONT_HALF_WIDTH, REAR_HALF_WIDTH);
            float z2 = Mth.lerp(t2, FRONT_HALF_WIDTH, REAR_HALF_WIDTH);
            Matrix4f m = ps.last().pose();
            VehicleGeometryHelper.addQuad(vc, m,
                    segStart, panelBottom, -z1, segEnd, panelBottom, -z2, segEnd, CHASSIS_TOP, -z2, segStart, CHASSIS_TOP, -z1,
                    green, light, 0, 0, -1);
            VehicleGeometryHelper.addQuad(vc, m,
                    segStart, CHASSIS_TOP, z1, segEnd, CHASSIS_TOP, z2, segEnd, panelBottom, z2, segStart, panelBottom, z1,
                    green, light, 0, 0, 1);
        }
        // The narrow rear panels continue from x -2 for 10 units to the rear end at +8. A cap at x
        // 7.94 closes the gap between them.
        VehicleGeometryHelper.renderBox(ps, vc, -2.0f, panelBottom, -REAR_HALF_WIDTH, 10.0f, panelHeight, 0.06f, green, light);
        VehicleGeometryHelper.renderBox(ps, vc, -2.0f, panelBottom, REAR_HALF_WIDTH - 0.06f, 10.0f, panelHeight, 0.06f, green, light);
        VehicleGeometryHelper.renderBox(ps, vc, HALF_LENGTH - 0.06f, panelBottom, -REAR_HALF_WIDTH + 0.06f, 0.06f, panelHeight, REAR_HALF_WIDTH * 2 - 0.12f, green, light);
        // The front deck plate covers x -8 to -3.5 at the full front width. The tapered deck
        // wedges that follow begin exactly where it ends.
        VehicleGeometryHelper.renderBox(ps, vc, -HALF_LENGTH, 0.301f, -FRONT_HALF_WIDTH, 4.5f, 0.04f, 4.5f, green, light);
        Matrix4f dm = ps.last().pose();
        float deckY = 0.301f;
        float deckH = 0.04f;
        // Segments 1 to 3 (x -3.5 to -2) fill only the strip between the tapered edge and the rear
        // half width, with a top and a bottom face on each side. Segment 0 already lies under the
        // front plate, and the middle strip is covered by the gray plates that follow.
        for (int seg = 1; seg <= 3; seg++) {
            float segStart = -4.0f + seg * 0.5f;
            float segEnd = segStart + 0.5f;
            float tS = seg / 4.0f;
            float tE = (seg + 1) / 4.0f;
            float zS = Mth.lerp(tS, FRONT_HALF_WIDTH, REAR_HALF_WIDTH);
            float zE = Mth.lerp(tE, FRONT_HALF_WIDTH, REAR_HALF_WIDTH);
            VehicleGeometryHelper.addQuad(vc, dm, segStart, deckY + deckH, -zS, segEnd, deckY + deckH, -zE, segEnd, deckY + deckH, -REAR_HALF_WIDTH, segStart, deckY + deckH, -REAR_HALF_WIDTH, green, light, 0, 1, 0);
            VehicleGeometryHelper.addQuad(vc, dm, segStart, deckY, -REAR_HALF_WIDTH, segEnd, deckY, -REAR_HALF_WIDTH, segEnd, deckY, -zE, segStart, deckY, -zS, green, light, 0, -1, 0);
            VehicleGeometryHelper.addQuad(vc, dm, segStart, deckY + deckH, REAR_HALF_WIDTH, segEnd, deckY + deckH, REAR_HALF_WIDTH, segEnd, deckY + deckH, zE, segStart, deckY + deckH, zS, green, light, 0, 1, 0);
            VehicleGeometryHelper.addQuad(vc, dm, segStart, deckY, zS, segEnd, deckY, zE, segEnd, deckY, REAR_HALF_WIDTH, segStart, deckY, REAR_HALF_WIDTH, green, light, 0, -1, 0);
        }
        // Two gray plates cover the middle of the deck at the rear width: from -3.5 to 3.5, and
        // from 3.5 to 8.
        VehicleGeometryHelper.renderBox(ps, vc, -HALF_LENGTH + 4.5f, deckY, -REAR_HALF_WIDTH, 7.0f, deckH, REAR_HALF_WIDTH * 2, gray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -HALF_LENGTH + 4.5f + 7.0f, deckY, -REAR_HALF_WIDTH, 4.5f, deckH, REAR_HALF_WIDTH * 2, gray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -5.9f, -0.522f, -railInset + 0.1f, 0.79999995f, 0.02f, railInset * 2 - 0.2f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, 4.6f, -0.522f, -railInset + 0.1f, 0.79999995f, 0.02f, railInset * 2 - 0.2f, darkGray, light);
        float archRadius = 0.70000005f;
        // Each axle gets an arch on both sides. Axles in front of x = -2 use the front half width
        // and the others the rear one. The 0.06 offset moves each arch inward by one panel
        // thickness.
        float[] axleXs = {AXLE_1_X, AXLE_2_X, AXLE_3_X, AXLE_4_X};
        for (float ax : axleXs) {
            float leftZ = (ax < -2.0f) ? -FRONT_HALF_WIDTH : -REAR_HALF_WIDTH;
            ps.pushPose();
            ps.translate(ax, 0.050000012f, leftZ + 0.06f);
            VehicleGeometryHelper.renderArcX(ps, vc, 8, archRadius, 0f, (float) Math.PI, -0.5f, 0.5f, darkGray, light);
            ps.popPose();
            float rightZ = (ax < -2.0f) ? FRONT_HALF_WIDTH : REAR_HALF_WIDTH;
            ps.pushPose();
            ps.translate(ax, 0.050000012f, rightZ - 0.06f);
            VehicleGeometryHelper.renderArcX(ps, vc, 8, archRadius, 0f, (float) Math.PI, -0.5f, 0.5f, darkGray, light);
            ps.popPose();
        }
        for (float ax : axleXs) {
            // Mud flaps hang 0.6 behind each axle, toward +X. They use the same front-or-rear
            // width choice as the arches.
            float flapX = ax + 0.6f;
            float leftZ = (ax < -2.0f) ? (-FRONT_HALF_WIDTH - 0.02f) : (-REAR_HALF_WIDTH - 0.02f);
            float rightZ = (ax < -2.0f) ? (FRONT_HALF_WIDTH - 0.04f) : (REAR_HALF_WIDTH - 0.04f);
            VehicleGeometryHelper.renderBox(ps, vc, flapX, -0.6f, leftZ, 0.04f, 0.30f, 0.06f, black, light);
            VehicleGeometryHelper.renderBox(ps, vc, flapX, -0.6f, rightZ, 0.04f, 0.30f, 0.06f, black, light);
        }
        // Side steps run from x -7.7 to -3.9, just inside each front hull side. Each has three
        // supports spaced 1.4 apart.
        VehicleGeometryHelper.renderBox(ps, vc, -7.7f, -0.55f, -2.15f, 3.8f, 0.04f, 0.35f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -7.7f, -0.55f, 1.8f, 3.8f, 0.04f, 0.35f, iron, light);
        for (int i = 0; i < 3; i++) {
            float sx = -7.2f + i * 1.4f;
            VehicleGeometryHelper.renderBox(ps, vc, sx, -0.55f, -2.15f, 0.06f, 0.15f, 0.06f, iron, light);
            VehicleGeometryHelper.renderBox(ps, vc, sx, -0.55f, 2.09f, 0.06f, 0.15f, 0.06f, iron, light);
        }
        // The front bumper spans the full 4.5 width at x -8.15. The rear bumper, at x 8.0, spans
        // only the 3.0 rear width.
        VehicleGeometryHelper.renderBox(ps, vc, -8.15f, -0.5f, -2.25f, 0.15f, 0.2f, 4.5f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -8.18f, -0.45f, -0.8f, 0.05f, 0.1f, 0.1f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -8.18f, -0.45f, 0.7f, 0.05f, 0.1f, 0.1f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -8.05f, -0.3f, -2.15f, 0.05f, 0.06f, 4.3f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, 8.0f, -0.5f, -1.5f, 0.12f, 0.2f, 3.0f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, 8.12f, -0.48f, -0.15f, 0.20f, 0.12f, 0.30f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, 8.28f, -0.46f, -0.05f, 0.06f, 0.08f, 0.10f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -7.2f, 0.30200002f, -FRONT_HALF_WIDTH, 3.4f, 0.04f, 0.5f, green, light);
        VehicleGeometryHelper.renderBox(ps, vc, -7.2f, 0.30200002f, FRONT_HALF_WIDTH - 0.5f, 3.4f, 0.04f, 0.5f, green, light);
        VehicleGeometryHelper.renderBox(ps, vc, 3.3f, 0.30200002f, -REAR_HALF_WIDTH, 3.4f, 0.04f, 0.4f, green, light);
        VehicleGeometryHelper.renderBox(ps, vc, 3.3f, 0.30200002f, REAR_HALF_WIDTH - 0.4f, 3.4f, 0.04f, 0.4f, green, light);
        VehicleGeometryHelper.renderBox(ps, vc, -6.0f, -0.48f, -railInset - 0.08f, 0.4f, 0.08f, 0.01f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, 5.6f, -0.48f, railInset + 0.07f, 0.4f, 0.08f, 0.01f, darkGray, light);
    }

    /**
     * Splits the cab into two independent cabins with an engine bay between them. Their centers at
     * z = ±1.15 make the cabins span -2.05 to -0.25 and 0.25 to 2.05, and the bay fills ±0.25.
     * Both cabins stand on CAGE_FLOOR_Y, 0.3.
     */
    private void renderSplitCab(PoseStack ps, VertexConsumer vc, GhastLauncherEntity entity,
                                float pt, int light, TextureAtlasSprite green, TextureAtlasSprite iron,
                                TextureAtlasSprite gray, TextureAtlasSprite darkGray, TextureAtlasSprite black,
                                TextureAtlasSprite glass, TextureAtlasSprite oak, TextureAtlasSprite deepslate,
                                TextureAtlasSprite white, TextureAtlasSprite copper, TextureAtlasSprite red,
                                float leftDoorProgress, float rightDoorProgress) {

        float cabFrontX = -7.8f;
        float cabBottomY = CAGE_FLOOR_Y;
        float cabTopY = cabBottomY + CAB_HEIGHT;

        float leftCabCenterZ = -CAB_WIDTH / 2.0f - ENGINE_GAP / 2.0f;
        float rightCabCenterZ = CAB_WIDTH / 2.0f + ENGINE_GAP / 2.0f;

        // The left cabin is drawn as the driver side. Each cabin receives its own door progress,
        // so the two doors open independently.
        renderCabin(ps, vc, cabFrontX, cabBottomY, leftCabCenterZ, true, light, green, iron, gray, darkGray, black, glass, oak, white, copper, red, leftDoorProgress);
        renderCabin(ps, vc, cabFrontX, cabBottomY, rightCabCenterZ, false, light, green, iron, gray, darkGray, black, glass, oak, white, copper, red, rightDoorProgress);
        renderEngineBay(ps, vc, cabFrontX, cabBottomY, light, deepslate, darkGray, iron, black, copper);
    }

    /**
     * Builds one cabin: walls with an opening on the outer side, roof, floor, raked windshield, a
     * hinged door, windows, roof antennas, wipers, mirror and headlights, then its interior.
     * isDriver flips which Z side carries the door, mirror and outer window, so the two cabins
     * mirror each other.
     */
    private void renderCabin(PoseStack ps, VertexConsumer vc, float cabFrontX, float cabBottomY, float cabCenterZ,
                             boolean isDriver, int light, TextureAtlasSprite green, TextureAtlasSprite iron,
                             TextureAtlasSprite gray, TextureAtlasSprite darkGray, TextureAtlasSprite black,
                             TextureAtlasSprite glass, TextureAtlasSprite oak, TextureAtlasSprite white,
                             TextureAtlasSprite copper, TextureAtlasSprite red, float doorProgress) {

        float halfCabW = CAB_WIDTH / 2.0f;
        float cabLeft = cabCenterZ - halfCabW;
        float cabRight = cabCenterZ + halfCabW;
        float cabRearX = cabFrontX + CAB_DEPTH;
        float cabTopY = cabBottomY + CAB_HEIGHT;

        // The door opening runs from 0.2 to 1.2 behind the cab front and leaves 0.1 of wall above
        // and below. With cabBottomY at 0.3, that is y 0.4 to 2.55: 1.0 wide and 2.15 tall.
        float doorMinX = cabFrontX + 0.2f;
        float doorMaxX = cabFrontX + 1.2f;
        float doorMinY = cabBottomY + 0.1f;
        float doorMaxY = cabTopY - 0.1f;
        float doorWidth = doorMaxX - doorMinX;
        float doorHeight = doorMaxY - doorMinY;
        float wallThick = 0.06f;

        // The door wall is the outer side: cabLeft for the driver, or the wall one thickness in
        // from cabRight for the other cabin. The solid wall is the inner side, facing the engine
        // bay.
        float doorWallZ = isDriver ? cabLeft : cabRight - wallThick;
        float solidWallZ = isDriver ? cabRight - wallThick : cabLeft;

        VehicleGeometryHelper.renderBox(ps, vc, cabFrontX, cabBottomY, solidWallZ, CAB_DEPTH, CAB_HEIGHT, wallThick, green, light);

        // Door-side wall is built from strips around the door opening
        float frontStripLen = doorMinX - cabFrontX;
        // Each strip around the door opening is skipped when its size is nearly zero, so the
        // opening can be widened to a cab edge without emitting a flat box. With the current
        // values, the strips are 0.2 in front, 1.3 behind, and 0.1 above and below.
        if (frontStripLen > 0.001f) {
            VehicleGeometryHelper.renderBox(ps, vc, cabFrontX, cabBottomY, doorWallZ, frontStripLen, CAB_HEIGHT, wallThick, green, light);
        }
        
        float rearStripLen = cabRearX - doorMaxX;
        if (rearStripLen > 0.001f) {
            VehicleGeometryHelper.renderBox(ps, vc, doorMaxX, cabBottomY, doorWallZ, rearStripLen, CAB_HEIGHT, wallThick, green, light);
        }

        float topStripH = cabTopY - doorMaxY;
        if (topStripH > 0.001f) {
            VehicleGeometryHelper.renderBox(ps, vc, doorMinX, doorMaxY, doorWallZ, doorWidth, topStripH, wallThick, green, light);
        }
        
        float botStripH = doorMinY - cabBottomY;
        if (botStripH > 0.001f) {
            VehicleGeometryHelper.renderBox(ps, vc, doorMinX, cabBottomY, doorWallZ, doorWidth, botStripH, wallThick, green, light);
        }

        // The rear wall, roof and floor each span the full cabin footprint, CAB_DEPTH by
        // CAB_WIDTH.
        VehicleGeometryHelper.renderBox(ps, vc, cabRearX - 0.06f, cabBottomY, cabLeft, 0.06f, CAB_HEIGHT, CAB_WIDTH, green, light);
        VehicleGeometryHelper.renderBox(ps, vc, cabFrontX, cabTopY, cabLeft, CAB_DEPTH, 0.06f, CAB_WIDTH, green, light);
        VehicleGeometryHelper.renderBox(ps, vc, cabFrontX, cabBottomY, cabLeft, CAB_DEPTH, 0.04f, CAB_WIDTH, darkGray, light);
        // Below 45% of the cab height the front is a solid panel. Above that, the windshield leans
        // back 15 degrees about its bottom edge, with wsHeight = 2.65 - 1.3575 - 0.1 = 1.1925.
        float windshieldBottom = cabBottomY + CAB_HEIGHT * 0.45f;
        VehicleGeometryHelper.renderBox(ps, vc, cabFrontX - 0.04f, cabBottomY, cabLeft + 0.06f, 0.04f, windshieldBottom - cabBottomY, CAB_WIDTH - 0.12f, green, light);
        // The same transform is pushed twice, once for the glass and once for its frame. The frame
        // adds a top bar, a bottom bar and a center post, in leaned coordinates where z = 0 is the
        // cabin's center.
        ps.pushPose();
        ps.translate(cabFrontX - 0.04f, windshieldBottom, cabCenterZ);
        ps.mulPose(Axis.ZP.rotationDegrees(-15.0f));
        float wsHeight = cabTopY - windshieldBottom - 0.1f;
        VehicleGeometryHelper.renderBox(ps, vc, -0.02f, 0f, -halfCabW + 0.1f, 0.03f, wsHeight, CAB_WIDTH - 0.2f, glass, light);
        ps.popPose();
        ps.pushPose();
        ps.translate(cabFrontX - 0.04f, windshieldBottom, cabCenterZ);
        ps.mulPose(Axis.ZP.rotationDegrees(-15.0f));
        VehicleGeometryHelper.renderBox(ps, vc, -0.035f, wsHeight, -halfCabW + 0.06f, 0.05f, 0.04f, CAB_WIDTH - 0.12f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -0.035f, -0.04f, -halfCabW + 0.06f, 0.05f, 0.04f, CAB_WIDTH - 0.12f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -0.035f, 0f, -0.02f, 0.05f, wsHeight, 0.04f, iron, light);
        ps.popPose();
        float windowY1 = cabBottomY + 0.94f;
        float windowH = CAB_HEIGHT * 0.35f;

        // outerZ puts the exterior windows 0.01 beyond the outer wall: on the -Z side for the
        // driver and the +Z side for the other cabin.
        float outerZ = isDriver ? (cabLeft - 0.01f) : (cabRight + 0.01f);
        
        // Door swings open around its front hinge
        ps.pushPose();
        // The hinge sits at the front edge of the opening, on the outer face. The door is rotated
        // about a vertical line through this point.
        float hingeX = cabFrontX + 0.18f;
        float hingeZ = isDriver ? cabLeft : cabRight;
        // The rotation is applied only above 0.001, so a closed door is drawn with no transform at
        // all. Progress scales to as much as 80 degrees; 0.5 gives 40. The driver door turns by a
        // positive angle and the other by a negative one, which swings points behind the hinge
        // toward each cabin's own outer side.
        if (doorProgress > 0.001f) {
            ps.translate(hingeX, 0, hingeZ);
            float doorAngle = doorProgress * 80.0f;
            if (isDriver) {
                ps.mulPose(Axis.YP.rotationDegrees(doorAngle));
            } else {
                ps.mulPose(Axis.YP.rotationDegrees(-doorAngle));
            }
            ps.translate(-hingeX, 0, -hingeZ);
        }
        // Everything up to the following popPose rides on the door: the panel, face plate, handle,
        // three hinge plates, the door window and its frame.
        VehicleGeometryHelper.renderBox(ps, vc, doorMinX, doorMinY, doorWallZ, doorWidth, doorHeight, wallThick, green, light);
        float doorFaceZ = isDriver ? (cabLeft - 0.025f) : (cabRight + 0.025f - wallThick);
        VehicleGeometryHelper.renderBox(ps, vc, doorMinX + 0.05f, doorMinY + 0.05f, doorFaceZ, doorWidth - 0.1f, doorHeight - 0.1f, 0.01f, darkGray, light);
        float handleZ = isDriver ? (cabLeft - 0.03f) : (cabRight + 0.02f);
        VehicleGeometryHelper.renderBox(ps, vc, cabFrontX + 0.7f, cabBottomY + CAB_HEIGHT * 0.45f, handleZ, 0.12f, 0.04f, 0.03f, iron, light);
        for (int h = 0; h < 3; h++) {
            // Hinge plates sit at 0.5, 1.2 and 1.9 above the ground for a cabBottomY of 0.3.
            float hy = cabBottomY + 0.2f + h * 0.7f;
            VehicleGeometryHelper.renderBox(ps, vc, cabFrontX + 0.18f, hy, doorFaceZ, 0.04f, 0.08f, 0.02f, iron, light);
        }
        VehicleGeometryHelper.renderBox(ps, vc, cabFrontX + 0.3f, windowY1, outerZ, 0.7f, windowH, 0.02f, glass, light);
        VehicleGeometryHelper.renderBox(ps, vc, cabFrontX + 0.1f, windowY1 - 0.05f, outerZ - 0.01f, 0.2f, windowH + 0.1f, 0.03f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, cabFrontX + 1.0f, windowY1 - 0.05f, outerZ - 0.01f, 0.2f, windowH + 0.1f, 0.03f, iron, light);
        ps.popPose();
        // The rear side window is drawn after the door pose is popped, so it stays in place when
        // the door opens.
        VehicleGeometryHelper.renderBox(ps, vc, cabFrontX + 1.2f, windowY1, outerZ, 0.7f, windowH, 0.02f, glass, light);
        VehicleGeometryHelper.renderBox(ps, vc, cabFrontX + 1.9f, windowY1 - 0.05f, outerZ - 0.01f, 0.2f, windowH + 0.1f, 0.03f, iron, light);
        // The inner window is on the wall that faces the engine bay.
        float innerZ = isDriver ? (cabRight - 0.01f) : (cabLeft + 0.01f);
        VehicleGeometryHelper.renderBox(ps, vc, cabFrontX + 0.5f, windowY1, innerZ, 1.2f, windowH, 0.02f, glass, light);
        VehicleGeometryHelper.renderBox(ps, vc, cabRearX - 0.07f, windowY1 + 0.1f, cabLeft + 0.25f, 0.02f, windowH - 0.2f, CAB_WIDTH - 0.5f, glass, light);
        VehicleGeometryHelper.renderBox(ps, vc, cabFrontX + 0.2f, cabTopY + 0.06f, cabLeft + 0.2f, CAB_DEPTH - 0.4f, 0.03f, CAB_WIDTH - 0.4f, green, light);
        // The driver cabin gets a tall two-part antenna; the other cabin gets a single shorter one
        // further forward.
        if (isDriver) {
            ps.pushPose();
            ps.translate(cabFrontX + 1.5f, cabTopY + 0.06f, cabCenterZ);
            VehicleGeometryHelper.renderCylinderY(ps, vc, 6, 0.015f, 1.5f, iron, light);
            VehicleGeometryHelper.renderCylinderY(ps, vc, 4, 0.008f, 1.8f, darkGray, light);
            ps.popPose();
        } else {
            ps.pushPose();
            ps.translate(cabFrontX + 0.8f, cabTopY + 0.06f, cabCenterZ);
            VehicleGeometryHelper.renderCylinderY(ps, vc, 6, 0.015f, 1.2f, iron, light);
            ps.popPose();
        }
        // Wipers sit at 40% of the half width on either side of center and start a tenth of the
        // way up the windshield.
        float wiperY = windshieldBottom + wsHeight * 0.1f;
        float wiperZ1 = cabCenterZ - halfCabW * 0.4f;
        float wiperZ2 = cabCenterZ + halfCabW * 0.4f;
        VehicleGeometryHelper.renderBox(ps, vc, cabFrontX - 0.06f, wiperY, wiperZ1 - 0.005f, 0.02f, wsHeight * 0.6f, 0.01f, black, light);
        VehicleGeometryHelper.renderBox(ps, vc, cabFrontX - 0.06f, wiperY, wiperZ2 - 0.005f, 0.02f, wsHeight * 0.6f, 0.01f, black, light);
        // The driver mirror starts 0.25 outside the left wall and extends back to it. The other
        // starts 0.05 outside the right wall, so both stand off the outer sides.
        float mirrorZ = isDriver ? (cabLeft - 0.25f) : (cabRight + 0.05f);
        VehicleGeometryHelper.renderBox(ps, vc, cabFrontX + 0.15f, windowY1 + windowH * 0.5f, mirrorZ, 0.04f, 0.04f, 0.2f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, cabFrontX + 0.05f, windowY1 + windowH * 0.3f, mirrorZ - 0.02f, 0.02f, 0.15f, 0.12f, iron, light);
        // Headlights sit 0.3 above the cab floor, at 60% of the half width on either side of
        // center. The glow boxes take red, green, blue and alpha before the light value.
        float hlY = cabBottomY + 0.3f;
        float hl1Z = cabCenterZ - halfCabW * 0.6f;
        float hl2Z = cabCenterZ + halfCabW * 0.6f;
        VehicleGeometryHelper.renderGlowBox(ps, vc, cabFrontX - 0.08f, hlY, hl1Z - 0.08f, 0.04f, 0.16f, 0.16f, 255, 255, 220, 200, light);
        VehicleGeometryHelper.renderGlowBox(ps, vc, cabFrontX - 0.08f, hlY, hl2Z - 0.08f, 0.04f, 0.16f, 0.16f, 255, 255, 220, 200, light);
        VehicleGeometryHelper.renderBox(ps, vc, cabFrontX - 0.10f, hlY - 0.02f, hl1Z - 0.1f, 0.02f, 0.2f, 0.2f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, cabFrontX - 0.10f, hlY - 0.02f, hl2Z - 0.1f, 0.02f, 0.2f, 0.2f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, cabFrontX - 0.07f, hlY - 0.12f, hl1Z - 0.04f, 0.03f, 0.06f, 0.08f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, cabFrontX - 0.07f, hlY - 0.12f, hl2Z - 0.04f, 0.03f, 0.06f, 0.08f, darkGray, light);
        renderCabInterior(ps, vc, cabFrontX, cabBottomY, cabCenterZ, halfCabW, isDriver, light, darkGray, oak, iron, black, green, red, copper);
    }

    /**
     * Fills a cabin with a floor, a dashboard with gauges and seats. The driver side adds
     * steering, a gear lever, pedals and a terminal on the rear wall; the other side adds a radio
     * with two lights and a small table. Positions are relative to cabCenterZ, so the same code
     * serves both cabins.
     */
    private void renderCabInterior(PoseStack ps, VertexConsumer vc, float cabFrontX, float cabBottomY,
                                   float cabCenterZ, float halfCabW, boolean isDriver, int light,
                                   TextureAtlasSprite darkGray, TextureAtlasSprite oak, TextureAtlasSprite iron,
                                   TextureAtlasSprite black, TextureAtlasSprite green, TextureAtlasSprite red,
                                   TextureAtlasSprite copper) {
        float floorY = cabBottomY + 0.042f;
        float cabLeft = cabCenterZ - halfCabW;
        VehicleGeometryHelper.renderBox(ps, vc, cabFrontX + 0.06f, floorY, cabLeft + 0.06f,
                CAB_DEPTH - 0.12f, 0.02f, CAB_WIDTH - 0.12f, darkGray, light);
        // The dashboard sits at 35% of the cab height: 0.3 + 0.8225 = 1.1225 for a floor at 0.3.
        float dashY = cabBottomY + CAB_HEIGHT * 0.35f;
        VehicleGeometryHelper.renderBox(ps, vc, cabFrontX + 0.08f, dashY, cabLeft + 0.1f, 0.3f, 0.2f, CAB_WIDTH - 0.2f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, cabFrontX + 0.08f, dashY + 0.2f, cabLeft + 0.1f, 0.35f, 0.03f, CAB_WIDTH - 0.2f, darkGray, light);
        // Up to four gauges are placed 0.35 apart. The break drops any gauge whose far end would
        // pass 0.15 inside the far wall. With CAB_WIDTH 1.8, the fourth ends at cabLeft + 1.4,
        // below the limit of cabLeft + 1.65, so all four show; a narrower cab would lose the last
        // ones.
        for (int i = 0; i < 4; i++) {
            float instZ = cabLeft + 0.25f + i * 0.35f;
            if (instZ + 0.1f > cabCenterZ + halfCabW - 0.15f) break;
            ps.pushPose();
            // Each gauge has its own pushed pose, so its bezel and lit face are given in local
            // offsets from the gauge center.
            ps.translate(cabFrontX + 0.07f, dashY + 0.1f, instZ + 0.05f);
            VehicleGeometryHelper.renderCylinderX(ps, vc, 8, 0.05f, 0.02f, black, light);
            VehicleGeometryHelper.renderGlowBox(ps, vc, -0.025f, -0.03f, -0.03f, 0.005f, 0.06f, 0.06f, 100, 200, 100, 120, light);
            ps.popPose();
        }
        if (isDriver) {
            ps.pushPose();
            // The column is tilted 25 degrees about Z. The pose then moves 0.2 along the tilted
            // column, so the wheel, hub and spokes are laid out at its end in the tilted frame.
            ps.translate(cabFrontX + 0.25f, dashY + 0.3f, cabCenterZ);
            ps.mulPose(Axis.ZP.rotationDegrees(25.0f));
            VehicleGeometryHelper.renderCylinderX(ps, vc, 6, 0.02f, 0.2f, iron, light);
            ps.translate(-0.2f, 0, 0);
            VehicleGeometryHelper.renderCylinderY(ps, vc, 16, 0.15f, 0.02f, black, light);
            VehicleGeometryHelper.renderBox(ps, vc, -0.04f, -0.01f, -0.04f, 0.08f, 0.02f, 0.08f, iron, light);
            for (int s = 0; s < 3; s++) {
                // Three spokes 120 degrees apart at radius 0.12. For s = 1 the angle is 2π/3,
                // which gives the offset (-0.06, 0.104).
                float angle = (float) (s * Math.PI * 2 / 3);
                float sx = (float) Math.cos(angle) * 0.12f;
                float sz = (float) Math.sin(angle) * 0.12f;
                VehicleGeometryHelper.renderBox(ps, vc, sx - 0.01f, -0.005f, sz - 0.01f, 0.02f, 0.01f, 0.02f, iron, light);
            }
            ps.popPose();
            ps.pushPose();
            // The gear lever rises 0.35 from the floor beside the driver's seat, and a knob is
            // placed on top by moving up the same 0.35.
            ps.translate(cabFrontX + 0.6f, floorY, cabCenterZ + halfCabW * 0.3f);
            VehicleGeometryHelper.renderCylinderY(ps, vc, 6, 0.015f, 0.35f, iron, light);
            ps.translate(0, 0.35f, 0);
            VehicleGeometryHelper.renderCylinderY(ps, vc, 6, 0.025f, 0.03f, black, light);
            ps.popPose();
        } else {
            // The radio box on the passenger dash carries a green light and an amber light side by
            // side.
            VehicleGeometryHelper.renderBox(ps, vc, cabFrontX + 0.1f, dashY, cabCenterZ - 0.3f, 0.25f, 0.4f, 0.6f, darkGray, light);
            VehicleGeometryHelper.renderGlowBox(ps, vc, cabFrontX + 0.08f, dashY + 0.15f, cabCenterZ - 0.15f, 0.01f, 0.04f, 0.04f, 0, 255, 0, 180, light);
            VehicleGeometryHelper.renderGlowBox(ps, vc, cabFrontX + 0.08f, dashY + 0.15f, cabCenterZ + 0.05f, 0.01f, 0.04f, 0.04f, 255, 160, 0, 180, light);
            VehicleGeometryHelper.renderBox(ps, vc, cabFrontX + 0.8f, floorY + 0.35f, cabCenterZ - 0.2f, 0.5f, 0.02f, 0.4f, oak, light);
            ps.pushPose();
            ps.translate(cabFrontX + 1.05f, floorY, cabCenterZ);
            VehicleGeometryHelper.renderCylinderY(ps, vc, 6, 0.02f, 0.35f, iron, light);
            ps.popPose();
        }
        // Two seats per cabin, at ±45% of the half width (±0.405 from center). Each has a cushion,
        // a back and a head rest.
        float seatY = floorY + 0.02f;
        float seat1Z = cabCenterZ - halfCabW * 0.45f;
        float seat2Z = cabCenterZ + halfCabW * 0.45f;
        for (float seatZ : new float[]{seat1Z, seat2Z}) {
            VehicleGeometryHelper.renderBox(ps, vc, cabFrontX + 0.5f, seatY, seatZ - 0.18f, 0.4f, 0.2f, 0.36f, oak, light);
            VehicleGeometryHelper.renderBox(ps, vc, cabFrontX + 0.85f, seatY, seatZ - 0.16f, 0.06f, 0.55f, 0.32f, oak, light);
            VehicleGeometryHelper.renderBox(ps, vc, cabFrontX + 0.84f, seatY + 0.55f, seatZ - 0.10f, 0.06f, 0.15f, 0.20f, oak, light);
        }
        if (isDriver) {
            // Three pedals just behind the cab front at floor level, spread across the driver's
            // center.
            VehicleGeometryHelper.renderBox(ps, vc, cabFrontX + 0.15f, floorY, cabCenterZ - 0.15f, 0.08f, 0.08f, 0.06f, iron, light);
            VehicleGeometryHelper.renderBox(ps, vc, cabFrontX + 0.15f, floorY, cabCenterZ + 0.02f, 0.08f, 0.08f, 0.06f, iron, light);
            VehicleGeometryHelper.renderBox(ps, vc, cabFrontX + 0.15f, floorY, cabCenterZ + 0.12f, 0.08f, 0.06f, 0.06f, iron, light);
            float cabRearX = cabFrontX + CAB_DEPTH;
            // The terminal hangs 0.1 in from the rear wall. Its screen is 1.3 wide and 0.8225 tall
            // and starts 30% up the cab (1.005 for a floor at 0.3). Backing, bezel and lit screen
            // are layered, each slightly further toward -X.
            float termX = cabRearX - 0.10f;
            float termBottomY = cabBottomY + CAB_HEIGHT * 0.30f;
            float termScreenW = 1.3f;
            float termScreenH = CAB_HEIGHT * 0.35f;
            VehicleGeometryHelper.renderBox(ps, vc, termX - 0.04f, termBottomY - 0.15f, cabCenterZ - termScreenW / 2 - 0.05f, 0.06f, termScreenH + 0.4f, termScreenW + 0.1f, darkGray, light);
            VehicleGeometryHelper.renderBox(ps, vc, termX - 0.06f, termBottomY - 0.02f, cabCenterZ - termScreenW / 2 - 0.02f, 0.02f, termScreenH + 0.04f, termScreenW + 0.04f, iron, light);
            VehicleGeometryHelper.renderGlowBox(ps, vc, termX - 0.07f, termBottomY, cabCenterZ - termScreenW / 2, 0.01f, termScreenH, termScreenW, 0, 200, 50, 200, light);
            // Three scan lines spread over the screen, (0.8225 - 0.16) / 2 = 0.33125 apart, at
            // 0.08, 0.41 and 0.74 above its bottom.
            for (int sl = 0; sl < 3; sl++) {
                float slY = termBottomY + 0.08f + sl * (termScreenH - 0.16f) / 2.0f;
                VehicleGeometryHelper.renderBox(ps, vc, termX - 0.075f, slY, cabCenterZ - termScreenW / 2 + 0.02f, 0.005f, 0.01f, termScreenW - 0.04f, darkGray, light);
            }
            VehicleGeometryHelper.renderBox(ps, vc, termX - 0.22f, termBottomY - 0.17f, cabCenterZ - termScreenW / 2 + 0.05f, 0.20f, 0.03f, termScreenW - 0.10f, darkGray, light);
            // Keys sit in two rows of up to six, 0.15 apart. The break ends a row early if a key's
            // start passes 0.10 inside the screen's far edge. For a 1.3 screen, the last key
            // starts 0.20 past center, below the 0.55 limit, so all twelve keys are drawn.
            for (int row = 0; row < 2; row++) {
                for (int col = 0; col < 6; col++) {
                    float kx = termX - 0.20f + row * 0.08f;
                    float kz = cabCenterZ - termScreenW / 2 + 0.10f + col * 0.15f;
                    if (kz > cabCenterZ + termScreenW / 2 - 0.10f) break;
                    VehicleGeometryHelper.renderBox(ps, vc, kx, termBottomY - 0.14f, kz, 0.05f, 0.02f, 0.10f, iron, light);
                }
            }
            // Red, amber and green lights stacked just past the screen's right edge.
            float ledX = termX - 0.06f;
            float ledZ = cabCenterZ + termScreenW / 2 + 0.02f;
            VehicleGeometryHelper.renderGlowBox(ps, vc, ledX, termBottomY + 0.05f, ledZ, 0.01f, 0.03f, 0.03f, 255, 0, 0, 200, light);
            VehicleGeometryHelper.renderGlowBox(ps, vc, ledX, termBottomY + 0.12f, ledZ, 0.01f, 0.03f, 0.03f, 255, 200, 0, 200, light);
            VehicleGeometryHelper.renderGlowBox(ps, vc, ledX, termBottomY + 0.19f, ledZ, 0.01f, 0.03f, 0.03f, 0, 255, 0, 200, light);
        }
    }

    /**
     * Fills the ±0.25 gap between the cabins with a stepped engine block. Its three tiers take
     * 60%, 25% and 15% of the height up to engineTop, each one set in further and shorter than the
     * one below. A cover with grille slats and four bolts tops the block, and side panels, plugs
     * and lines are added along its faces.
     */
    private void renderEngineBay(PoseStack ps, VertexConsumer vc, float cabFrontX, float cabBottomY,
                                 int light, TextureAtlasSprite deepslate, TextureAtlasSprite darkGray,
                                 TextureAtlasSprite iron, TextureAtlasSprite black, TextureAtlasSprite copper) {
        float engineLeft = -ENGINE_GAP / 2.0f;
        float engineRight = ENGINE_GAP / 2.0f;
        // engineTop = 0.3 + 0.7 × 2.35 = 1.945. The tiers are therefore about 0.987, 0.411 and
        // 0.247 tall, separated by gaps of 0.01 and 0.02.
        float engineTop = cabBottomY + CAB_HEIGHT * 0.7f;
        VehicleGeometryHelper.renderBox(ps, vc, cabFrontX + 0.1f, cabBottomY, engineLeft, CAB_DEPTH - 0.2f, (engineTop - cabBottomY) * 0.6f, ENGINE_GAP, deepslate, light);
        VehicleGeometryHelper.renderBox(ps, vc, cabFrontX + 0.2f, cabBottomY + (engineTop - cabBottomY) * 0.6f + 0.01f, engineLeft + 0.03f, CAB_DEPTH - 0.4f, (engineTop - cabBottomY) * 0.25f, ENGINE_GAP - 0.06f, deepslate, light);
        VehicleGeometryHelper.renderBox(ps, vc, cabFrontX + 0.3f, cabBottomY + (engineTop - cabBottomY) * 0.85f + 0.02f, engineLeft + 0.06f, CAB_DEPTH - 0.6f, (engineTop - cabBottomY) * 0.15f, ENGINE_GAP - 0.12f, deepslate, light);
        VehicleGeometryHelper.renderBox(ps, vc, cabFrontX + 0.3f, engineTop, engineLeft + 0.06f, CAB_DEPTH - 0.6f, 0.03f, ENGINE_GAP - 0.12f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, cabFrontX + 0.5f, engineTop - 0.2f, engineLeft - 0.03f, 0.6f, 0.15f, 0.05f, black, light);
        VehicleGeometryHelper.renderBox(ps, vc, cabFrontX + 0.5f, engineTop - 0.2f, engineRight - 0.02f, 0.6f, 0.15f, 0.05f, black, light);
        // Three plugs, 0.4 apart, along the left face of the block.
        for (int i = 0; i < 3; i++) {
            float ex = cabFrontX + 0.6f + i * 0.4f;
            ps.pushPose();
            ps.translate(ex, cabBottomY + 0.3f, engineLeft - 0.02f);
            VehicleGeometryHelper.renderCylinderZ(ps, vc, 6, 0.03f, 0.06f, copper, light);
            ps.popPose();
        }
        VehicleGeometryHelper.renderBox(ps, vc, cabFrontX + 0.4f, cabBottomY + 0.15f, engineLeft + 0.10f, CAB_DEPTH - 1.0f, 0.02f, 0.02f, copper, light);
        VehicleGeometryHelper.renderBox(ps, vc, cabFrontX + 0.4f, cabBottomY + 0.15f, engineRight - 0.12f, CAB_DEPTH - 1.0f, 0.02f, 0.02f, copper, light);
        // Five grille slats, 0.35 apart, laid across the cover just above its top.
        for (int i = 0; i < 5; i++) {
            float gx = cabFrontX + 0.5f + i * 0.35f;
            VehicleGeometryHelper.renderBox(ps, vc, gx, engineTop + 0.035f, engineLeft + 0.10f, 0.2f, 0.01f, ENGINE_GAP - 0.2f, black, light);
        }
        float[][] boltPositions = {
            {cabFrontX + 0.4f, engineLeft + 0.08f},
            {cabFrontX + 0.4f, engineRight - 0.10f},
            {cabFrontX + CAB_DEPTH - 0.5f, engineLeft + 0.08f},
            {cabFrontX + CAB_DEPTH - 0.5f, engineRight - 0.10f}
        };
        for (float[] bp : boltPositions) {
            ps.pushPose();
            ps.translate(bp[0], engineTop + 0.03f, bp[1]);
            VehicleGeometryHelper.renderCylinderY(ps, vc, 6, 0.02f, 0.02f, iron, light);
            ps.popPose();
        }
    }

    /**
     * For each of the four axles, draws two spinning wheels, the axle, strut rods with diagonal
     * links, angled struts, brake discs and lug nuts. A drive shaft and center hubs follow. Only
     * the wheels themselves use wheelRot, applied about X at each hub.
     */
    private void renderWheels(PoseStack ps, VertexConsumer vc, GhastLauncherEntity entity, float pt,
                              int light, TextureAtlasSprite black, TextureAtlasSprite iron,
                              TextureAtlasSprite darkGray, TextureAtlasSprite copper, float wheelRot) {

        float[] axleXs = {AXLE_1_X, AXLE_2_X, AXLE_3_X, AXLE_4_X};

        for (int axleIdx = 0; axleIdx < axleXs.length; axleIdx++) {
            float ax = axleXs[axleIdx];
            boolean isFront = axleIdx < 2;
            float halfWidth = isFront ? FRONT_HALF_WIDTH : REAR_HALF_WIDTH;
            // wheelZ = 2.25 - 0.4 - 0.1 = 1.75 at the front and 1.0 at the rear. The outer edge,
            // wheelZ + WHEEL_WIDTH, therefore stays 0.1 inside the hull side for that section.
            float wheelZ = halfWidth - WHEEL_WIDTH - 0.1f;

            // Left wheel
            ps.pushPose();
            // The left origin sits a full wheel width further out than -wheelZ, as a mirror of the
            // right origin at +wheelZ. The last argument to the wheel helper differs between the
            // two sides.
            ps.translate(ax, CHASSIS_BOTTOM, -wheelZ - WHEEL_WIDTH);
            ps.mulPose(Axis.XP.rotationDegrees(wheelRot));
            VehicleGeometryHelper.renderDetailedWheel(ps, vc, 16, WHEEL_RADIUS, WHEEL_WIDTH, black, iron, light, true);
            ps.popPose();

            // Right wheel
            ps.pushPose();
            ps.translate(ax, CHASSIS_BOTTOM, wheelZ);
            ps.mulPose(Axis.XP.rotationDegrees(wheelRot));
            VehicleGeometryHelper.renderDetailedWheel(ps, vc, 16, WHEEL_RADIUS, WHEEL_WIDTH, black, iron, light, false);
            ps.popPose();

            // Detailed axle from -wheelZ-0.2 to wheelZ+0.2
            float leftWheelCenter = -wheelZ - 0.2f;
            float rightWheelCenter = wheelZ + 0.2f;
            // The axle runs from -wheelZ - 0.2 over 2·(wheelZ + 0.2): 3.9 long at the front and
            // 2.4 at the rear.
            float axleLength = rightWheelCenter - leftWheelCenter;
            ps.pushPose();
            ps.translate(ax, CHASSIS_BOTTOM, leftWheelCenter);
            VehicleGeometryHelper.renderCylinderZ(ps, vc, 8, 0.06f, axleLength, iron, light);
            ps.popPose();

            // Suspension arms and strut rods
            float strutsStartZ = -wheelZ - 0.2f;
            float strutEndZ = -0.6f;
            
            // Left strut rods
            VehicleGeometryHelper.renderBox(ps, vc, ax - 0.03f, CHASSIS_BOTTOM, strutsStartZ - 0.03f, 0.06f, 0.56f, 0.06f, iron, light);
            // m is read once and used for both link quads. This method makes no change to the pose
            // between the two quads, so both are in the same frame.
            Matrix4f m = ps.last().pose();
            // The link runs from the outer end of the axle at y -0.5 inward to z -0.6, 0.48
            // higher. The right link mirrors it, with the vertex order reversed and the normal
            // flipped to -Z.
            VehicleGeometryHelper.addQuad(vc, m,
                ax - 0.02f, CHASSIS_BOTTOM, strutsStartZ, ax + 0.02f, CHASSIS_BOTTOM, strutsStartZ,
                ax + 0.02f, -0.01999998f, strutEndZ,
                ax - 0.02f, -0.01999998f, strutEndZ,
                iron, light, 0, 0, 1);

            // Right strut rods
            float rStrutsStartZ = wheelZ + 0.2f;
            float rStrutEndZ = 0.6f;
            VehicleGeometryHelper.renderBox(ps, vc, ax - 0.03f, CHASSIS_BOTTOM, rStrutsStartZ - 0.03f, 0.06f, 0.56f, 0.06f, iron, light);
            VehicleGeometryHelper.addQuad(vc, m,
                ax - 0.02f, -0.01999998f, rStrutEndZ,
                ax + 0.02f, -0.01999998f, rStrutEndZ,
                ax + 0.02f, CHASSIS_BOTTOM, rStrutsStartZ,
                ax - 0.02f, CHASSIS_BOTTOM, rStrutsStartZ,
                iron, light, 0, 0, -1);

            // Angled suspension struts (leaning at 15°)
            ps.pushPose();
            // Each angled strut stands 0.05 in from the axle end and leans 15 degrees about Z, so
            // it tilts along the vehicle's length.
            ps.translate(ax + 0.1f, CHASSIS_BOTTOM + 0.05f, strutsStartZ + 0.05f);
            ps.mulPose(Axis.ZP.rotationDegrees(15.0f));
            VehicleGeometryHelper.renderCylinderY(ps, vc, 6, 0.025f, 0.4f, copper, light);
            ps.popPose();

            ps.pushPose();
            ps.translate(ax + 0.1f, CHASSIS_BOTTOM + 0.05f, rStrutsStartZ - 0.05f);
            ps.mulPose(Axis.ZP.rotationDegrees(15.0f));
            VehicleGeometryHelper.renderCylinderY(ps, vc, 6, 0.025f, 0.4f, copper, light);
            ps.popPose();

            // Brake discs
            ps.pushPose();
            // Brake discs sit just inside each wheel, at -wheelZ on the left and wheelZ +
            // WHEEL_WIDTH - 0.08 on the right.
            ps.translate(ax, CHASSIS_BOTTOM, -wheelZ);
            VehicleGeometryHelper.renderCylinderZ(ps, vc, 8, 0.2f, 0.08f, darkGray, light);
            ps.popPose();

            ps.pushPose();
            ps.translate(ax, CHASSIS_BOTTOM, wheelZ + WHEEL_WIDTH - 0.08f);
            VehicleGeometryHelper.renderCylinderZ(ps, vc, 8, 0.2f, 0.08f, darkGray, light);
            ps.popPose();

            // 6 lug nuts on each wheel
            for (int side = 0; side < 2; side++) {
                // Six nuts are placed at 60-degree steps on a circle of radius 0.55 × 0.3 = 0.165
                // around the hub, just beyond each wheel's outer side. The left nuts are at z
                // -wheelZ - 0.42 and the right ones at wheelZ + 0.41.
                float nutZ = (side == 0) ? -wheelZ - 0.4f - 0.02f : wheelZ + 0.4f + 0.01f;
                for (int n = 0; n < 6; n++) {
                    float nAngle = (float) (n * Math.PI * 2 / 6);
                    float nx = ax + (float) Math.cos(nAngle) * WHEEL_RADIUS * 0.3f;
                    float ny = CHASSIS_BOTTOM + (float) Math.sin(nAngle) * WHEEL_RADIUS * 0.3f;
                    VehicleGeometryHelper.renderBox(ps, vc, nx - 0.015f, ny - 0.015f, nutZ, 0.03f, 0.03f, 0.02f, iron, light);
                }
            }
        }

        // Drive shaft running along the underside
        ps.pushPose();
        // The shaft is 16 - 3.5 = 12.5 long, the distance from axle 1 (-6.5) to axle 4 (6.0).
        ps.translate(AXLE_4_X, -0.58f, -0.03f);
        VehicleGeometryHelper.renderCylinderX(ps, vc, 8, 0.04f, VEHICLE_LENGTH - 3.5f, darkGray, light);
        ps.popPose();

        // Hubs where the shaft meets each axle
        for (float ax : axleXs) {
            ps.pushPose();
            ps.translate(ax, -0.58f, 0f);
            VehicleGeometryHelper.renderCylinderY(ps, vc, 6, 0.06f, 0.04f, iron, light);
            ps.popPose();
        }
    }

    /**
     * Adds fittings around the hull during capture: tow hooks, bumper hazard stripes, plates,
     * spare wheels, a ladder, deck tie-downs, marker lights, extinguishers, fuel tanks with
     * straps, a battery box, steps, grab bars and corner flags. Each position is a literal in the
     * vehicle frame.
     */
    private void renderDetails(PoseStack ps, VertexConsumer vc, GhastLauncherEntity entity,
                               float pt, int light, TextureAtlasSprite green, TextureAtlasSprite iron,
                               TextureAtlasSprite gray, TextureAtlasSprite darkGray, TextureAtlasSprite black,
                               TextureAtlasSprite copper, TextureAtlasSprite yellow, TextureAtlasSprite red,
                               TextureAtlasSprite white, TextureAtlasSprite orange) {
        // Tow hooks front and rear
        ps.pushPose();
        ps.translate(-8.1f, -0.45f, -0.6f);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 8, 0.04f, 0.1f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -0.04f, 0.1f, -0.02f, 0.08f, 0.04f, 0.04f, iron, light);
        ps.popPose();
        ps.pushPose();
        ps.translate(-8.1f, -0.45f, 0.6f);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 8, 0.04f, 0.1f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -0.04f, 0.1f, -0.02f, 0.08f, 0.04f, 0.04f, iron, light);
        ps.popPose();
        ps.pushPose();
        ps.translate(8.15f, -0.45f, 0.0f);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 8, 0.05f, 0.1f, iron, light);
        ps.popPose();

        // Hazard stripes on bumpers
        for (int i = 0; i < 8; i++) {
            // Eight stripes fill the front bumper's 4.3 width. Each starts 4.3 / 8 = 0.5375 after
            // the previous one and is that wide, and the colors alternate starting with yellow.
            // The width is a literal, so it has to change along with the count.
            float stripeZ = -2.15f + i * 4.3f / 8.0f;
            TextureAtlasSprite stripeColor = (i % 2 == 0) ? yellow : black;
            VehicleGeometryHelper.renderBox(ps, vc, -8.17f, -0.49f, stripeZ, 0.01f, 0.18f, 0.5375f, stripeColor, light);
        }
        for (int i = 0; i < 6; i++) {
            // Six stripes of 2.8 / 6 ≈ 0.4667 cross the rear bumper from -1.4 to 1.4, alternating
            // in the same way.
            float stripeZ = -1.4f + i * 2.8f / 6.0f;
            TextureAtlasSprite stripeColor = (i % 2 == 0) ? yellow : black;
            VehicleGeometryHelper.renderBox(ps, vc, 8.125f, -0.49f, stripeZ, 0.01f, 0.18f, 0.46666667f, stripeColor, light);
        }

        // Plates front and rear
        VehicleGeometryHelper.renderBox(ps, vc, -8.16f, -0.25f, -0.2f, 0.01f, 0.12f, 0.4f, white, light);
        VehicleGeometryHelper.renderBox(ps, vc, 8.12f, -0.25f, -0.15f, 0.01f, 0.12f, 0.3f, white, light);

        // Spare wheels on both sides
        ps.pushPose();
        // Each spare is built from a hub, two rims 0.1 apart and a tire centered between them. The
        // parts are placed by successive translates inside one pushed pose.
        ps.translate(-1.0f, 0.4f, -1.65f);
        VehicleGeometryHelper.renderCylinderZ(ps, vc, 16, 0.1f, 0.12f, darkGray, light);
        VehicleGeometryHelper.renderCylinderZ(ps, vc, 16, 0.18f, 0.02f, darkGray, light);
        ps.translate(0.0f, 0.0f, 0.1f);
        VehicleGeometryHelper.renderCylinderZ(ps, vc, 16, 0.18f, 0.02f, darkGray, light);
        ps.translate(0.0f, 0.0f, -0.05f);
        VehicleGeometryHelper.renderCylinderZ(ps, vc, 16, 0.16f, 0.06f, black, light);
        ps.popPose();
        ps.pushPose();
        ps.translate(-1.0f, 0.4f, 1.53f);
        VehicleGeometryHelper.renderCylinderZ(ps, vc, 16, 0.1f, 0.12f, darkGray, light);
        VehicleGeometryHelper.renderCylinderZ(ps, vc, 16, 0.18f, 0.02f, darkGray, light);
        ps.translate(0.0f, 0.0f, 0.1f);
        VehicleGeometryHelper.renderCylinderZ(ps, vc, 16, 0.18f, 0.02f, darkGray, light);
        ps.translate(0.0f, 0.0f, -0.05f);
        VehicleGeometryHelper.renderCylinderZ(ps, vc, 16, 0.16f, 0.06f, black, light);
        ps.popPose();

        // Side ladder
        float ladderX = -0.5f;
        float ladderZ = -1.52f;
        VehicleGeometryHelper.renderBox(ps, vc, ladderX - 0.02f, -0.5f, ladderZ - 0.03f, 0.04f, 1.1f, 0.03f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, ladderX + 0.3f, -0.5f, ladderZ - 0.03f, 0.04f, 1.1f, 0.03f, iron, light);
        // Three rungs at y -0.4, -0.15 and 0.1, between two rails 0.32 apart.
        for (int r = 0; r < 3; r++) {
            float ry = -0.4f + r * 0.25f;
            VehicleGeometryHelper.renderBox(ps, vc, ladderX + 0.02f, ry, ladderZ - 0.015f, 0.28f, 0.03f, 0.03f, iron, light);
        }

        // Tie-down hooks along the deck edges
        for (int i = 0; i < 8; i++) {
            // Eight hooks at x -7 to 7 in steps of 2. Each sits on the front or rear deck edge,
            // chosen by x < -2.
            float hookX = -7.0f + i * 2.0f;
            float hookZ1 = hookX < -2.0f ? -FRONT_HALF_WIDTH : -REAR_HALF_WIDTH;
            float hookZ2 = hookX < -2.0f ? FRONT_HALF_WIDTH : REAR_HALF_WIDTH;
            ps.pushPose();
            ps.translate(hookX, 0.34f, hookZ1 + 0.02f);
            VehicleGeometryHelper.renderCylinderY(ps, vc, 4, 0.01f, 0.04f, iron, light);
            ps.popPose();
            ps.pushPose();
            ps.translate(hookX, 0.34f, hookZ2 - 0.04f);
            VehicleGeometryHelper.renderCylinderY(ps, vc, 4, 0.01f, 0.04f, iron, light);
            ps.popPose();
        }

        // Marker lights
        float cabFrontX = -7.85f;
        // Amber markers sit at the front outer corners and red ones near the edges of the rear
        // face. The glow values are red, green, blue, then alpha.
        VehicleGeometryHelper.renderGlowBox(ps, vc, cabFrontX - 0.03f, 0.4f, -2.23f, 0.04f, 0.06f, 0.06f, 255, 165, 0, 200, light);
        VehicleGeometryHelper.renderGlowBox(ps, vc, cabFrontX - 0.03f, 0.4f, 2.17f, 0.04f, 0.06f, 0.06f, 255, 165, 0, 200, light);
        VehicleGeometryHelper.renderGlowBox(ps, vc, 8.01f, -0.42000002f, -1.45f, 0.04f, 0.1f, 0.08f, 255, 0, 0, 220, light);
        VehicleGeometryHelper.renderGlowBox(ps, vc, 8.01f, -0.42000002f, 1.37f, 0.04f, 0.1f, 0.08f, 255, 0, 0, 220, light);

        float bkY = 0.35000002f;
        VehicleGeometryHelper.renderBox(ps, vc, -8.04f, bkY, -1.2f, 0.04f, 0.04f, 0.06f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -8.04f, bkY, -0.5f, 0.04f, 0.04f, 0.06f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -8.04f, bkY, 0.44f, 0.04f, 0.04f, 0.06f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -8.04f, bkY, 1.14f, 0.04f, 0.04f, 0.06f, darkGray, light);

        ps.pushPose();
        ps.translate(-8.06f, 1.24f, -1.95f);
        VehicleGeometryHelper.renderCylinderX(ps, vc, 8, 0.08f, 0.1f, darkGray, light);
        VehicleGeometryHelper.renderCylinderX(ps, vc, 8, 0.06f, 0.02f, black, light);
        ps.popPose();

        // Fire extinguishers
        ps.pushPose();
        ps.translate(-6.0f, 0.6f, -2.33f);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 8, 0.04f, 0.3f, red, light);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 4, 0.015f, 0.36f, iron, light);
        ps.popPose();
        ps.pushPose();
        ps.translate(3.0f, 0.6f, 1.54f);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 8, 0.04f, 0.3f, red, light);
        ps.popPose();

        VehicleGeometryHelper.renderBox(ps, vc, -3.0f, 0.32000002f, -1.54f, 1.2f, 0.03f, 0.03f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -3.0f, 0.26000002f, -1.54f, 0.02f, 0.12f, 0.04f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -2.5f, 0.35000002f, -1.54f, 0.8f, 0.025f, 0.025f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -2.5f, 0.32000002f, -1.55f, 0.02f, 0.1f, 0.05f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -2.8f, 0.3f, -1.51f, 0.06f, 0.06f, 0.04f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -2.0f, 0.3f, -1.51f, 0.06f, 0.06f, 0.04f, iron, light);

        ps.pushPose();
        ps.translate(-4.5f, 0.5f, 2.3f);
        VehicleGeometryHelper.renderCylinderX(ps, vc, 8, 0.05f, 1.5f, darkGray, light);
        ps.popPose();
        ps.pushPose();
        ps.translate(-4.5f, 0.65f, 2.3f);
        VehicleGeometryHelper.renderCylinderX(ps, vc, 8, 0.04f, 1.2f, darkGray, light);
        ps.popPose();
        ps.pushPose();
        ps.translate(-4.5f, 0.5f, 2.3f);
        ps.mulPose(Axis.ZP.rotationDegrees(-10.0f));
        VehicleGeometryHelper.renderCylinderX(ps, vc, 8, 0.055f, 0.15f, iron, light);
        ps.popPose();
        VehicleGeometryHelper.renderBox(ps, vc, -4.52f, 0.45000002f, 2.26f, 0.04f, 0.3f, 0.04f, black, light);

        // Fuel tanks with straps
        ps.pushPose();
        // Each fuel tank is a cylinder with two wider bands. The second band is placed 1.5 along
        // -X from the first, within the same pushed pose.
        ps.translate(-0.5f, -0.4f, -1.8f);
        VehicleGeometryHelper.renderCylinderX(ps, vc, 16, 0.3f, 1.5f, gray, light);
        VehicleGeometryHelper.renderCylinderX(ps, vc, 16, 0.32f, 0.04f, iron, light);
        ps.translate(-1.5f, 0.0f, 0.0f);
        VehicleGeometryHelper.renderCylinderX(ps, vc, 16, 0.32f, 0.04f, iron, light);
        ps.popPose();
        ps.pushPose();
        ps.translate(-0.5f, -0.4f, 1.5f);
        VehicleGeometryHelper.renderCylinderX(ps, vc, 16, 0.3f, 1.5f, gray, light);
        VehicleGeometryHelper.renderCylinderX(ps, vc, 16, 0.32f, 0.04f, iron, light);
        ps.translate(-1.5f, 0.0f, 0.0f);
        VehicleGeometryHelper.renderCylinderX(ps, vc, 16, 0.32f, 0.04f, iron, light);
        ps.popPose();
        // Two straps, at x -0.3 and -1.1, wrap each tank's side.
        for (int i = 0; i < 2; i++) {
            float strapX = -0.3f - i * 0.8f;
            VehicleGeometryHelper.renderBox(ps, vc, strapX, -0.45f, -1.8199999f, 0.06f, 0.65f, 0.04f, iron, light);
            VehicleGeometryHelper.renderBox(ps, vc, strapX, -0.45f, 1.78f, 0.06f, 0.65f, 0.04f, iron, light);
        }
        ps.pushPose();
        ps.translate(-0.2f, -0.099999994f, -1.8199999f);
        VehicleGeometryHelper.renderCylinderZ(ps, vc, 8, 0.04f, 0.03f, iron, light);
        ps.popPose();
        ps.pushPose();
        ps.translate(-0.2f, -0.099999994f, 1.8f);
        VehicleGeometryHelper.renderCylinderZ(ps, vc, 8, 0.04f, 0.03f, iron, light);
        ps.popPose();

        ps.pushPose();
        ps.translate(3.0f, -0.65f, -0.3f);
        VehicleGeometryHelper.renderCylinderX(ps, vc, 8, 0.1f, 0.8f, gray, light);
        ps.popPose();
        ps.pushPose();
        ps.translate(3.0f, -0.65f, 0.1f);
        VehicleGeometryHelper.renderCylinderX(ps, vc, 8, 0.1f, 0.8f, gray, light);
        ps.popPose();
        VehicleGeometryHelper.renderBox(ps, vc, 3.0f, -0.68f, -0.35f, 0.04f, 0.22f, 0.08f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, 2.3f, -0.68f, -0.35f, 0.04f, 0.22f, 0.08f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, 3.0f, -0.68f, 0.07f, 0.04f, 0.22f, 0.08f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, 2.3f, -0.68f, 0.07f, 0.04f, 0.22f, 0.08f, iron, light);

        VehicleGeometryHelper.renderBox(ps, vc, 4.5f, 0.34f, -0.5f, 0.1f, 0.1f, 1.0f, iron, light);

        // Battery box
        VehicleGeometryHelper.renderBox(ps, vc, -5.0f, -0.6f, -0.4f, 0.5f, 0.25f, 0.8f, black, light);
        VehicleGeometryHelper.renderBox(ps, vc, -4.95f, -0.35f, -0.1f, 0.04f, 0.04f, 0.04f, copper, light);
        VehicleGeometryHelper.renderBox(ps, vc, -4.95f, -0.35f, 0.2f, 0.04f, 0.04f, 0.04f, copper, light);

        VehicleGeometryHelper.renderBox(ps, vc, -4.0f, -0.48f, -0.61f, 0.2f, 0.12f, 0.15f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, 2.5f, 0.31f, 1.3f, 0.15f, 0.1f, 0.12f, darkGray, light);
        ps.pushPose();
        ps.translate(5.0f, 0.45000002f, -1.55f);
        VehicleGeometryHelper.renderCylinderZ(ps, vc, 16, 0.12f, 0.1f, darkGray, light);
        ps.popPose();

        VehicleGeometryHelper.renderGlowBox(ps, vc, 8.01f, -0.28f, -1.4f, 0.02f, 0.04f, 0.04f, 255, 100, 0, 180, light);
        VehicleGeometryHelper.renderGlowBox(ps, vc, 8.01f, -0.28f, 1.36f, 0.02f, 0.04f, 0.04f, 255, 100, 0, 180, light);

        // Cab steps and grab bars
        VehicleGeometryHelper.renderBox(ps, vc, -7.5f, -0.6f, -2.4f, 0.4f, 0.04f, 0.2f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -7.5f, -0.6f, 2.2f, 0.4f, 0.04f, 0.2f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -7.6f, 0.70000005f, -2.29f, 0.04f, 0.5f, 0.04f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -7.6f, 0.70000005f, 2.25f, 0.04f, 0.5f, 0.04f, iron, light);

        // Width marker flags on the front corners
        ps.pushPose();
        ps.translate(-8.1f, -0.3f, -2.25f);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 4, 0.008f, 0.4f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -0.01f, 0.3f, -0.01f, 0.12f, 0.08f, 0.01f, orange, light);
        ps.popPose();
        ps.pushPose();
        ps.translate(-8.1f, -0.3f, 2.25f);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 4, 0.008f, 0.4f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -0.01f, 0.3f, -0.01f, 0.12f, 0.08f, 0.01f, orange, light);
        ps.popPose();
    }

    /**
     * Adds frame braces, edge and trim strips, bushings, underbody plates with bolts, and brake
     * lines during capture. It uses the same rail height and inset as renderChassis.
     */
    private void renderChassisReinforcements(PoseStack ps, VertexConsumer vc, int light, TextureAtlasSprite iron, TextureAtlasSprite darkGray, TextureAtlasSprite gray) {
        // Diagonal braces along the side rails
        float railY = CHASSIS_BOTTOM;
        float railInset = 0.6f;
        Matrix4f m = ps.last().pose();
        // Seven braces, one for each gap between neighboring crossmembers: from x1 = -7 + 2i to x1
        // + 2. Each is a flat quad that climbs from 0.04 above the rail bottom at z ±0.5 to 0.04
        // below its top at z ±0.3.
        for (int i = 0; i < 7; i++) {
            float x1 = -HALF_LENGTH + 1.0f + i * 2.0f;
            float x2 = x1 + 2.0f;
            VehicleGeometryHelper.addQuad(vc, m, x1, railY + 0.04f, -railInset + 0.1f, x1 + 0.03f, railY + 0.04f, -railInset + 0.1f, x2 + 0.03f, railY + FRAME_HEIGHT - 0.04f, -railInset + 0.3f, x2, railY + FRAME_HEIGHT - 0.04f, -railInset + 0.3f, iron, light, 0, 0, -1);
            VehicleGeometryHelper.addQuad(vc, m, x1, railY + 0.04f, railInset - 0.1f, x1 + 0.03f, railY + 0.04f, railInset - 0.1f, x2 + 0.03f, railY + FRAME_HEIGHT - 0.04f, railInset - 0.3f, x2, railY + FRAME_HEIGHT - 0.04f, railInset - 0.3f, iron, light, 0, 0, 1);
        }
        // Edge strips on the rails
        for (int side = 0; side < 2; side++) {
            // The left strip at -0.675 and the right one at 0.66 are each 0.015 deep, so both are
            // flush with the outer faces of their rails.
            float z = (side == 0) ? -railInset - 0.075f : railInset + 0.06f;
            VehicleGeometryHelper.renderBox(ps, vc, -HALF_LENGTH + 0.1f, railY + FRAME_HEIGHT - 0.01f, z, VEHICLE_LENGTH - 0.2f, 0.015f, 0.015f, gray, light);
            VehicleGeometryHelper.renderBox(ps, vc, -HALF_LENGTH + 0.1f, railY + 0.005f, z, VEHICLE_LENGTH - 0.2f, 0.015f, 0.015f, gray, light);
        }
        VehicleGeometryHelper.renderBox(ps, vc, -HALF_LENGTH + 0.5f, railY + 0.04f, -railInset - 0.08f, 0.15f, 0.06f, 0.01f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, HALF_LENGTH - 0.7f, railY + 0.04f, railInset + 0.07f, 0.15f, 0.06f, 0.01f, iron, light);
        // Rubber bushings at axle-to-rail contact points
        float[] bushAxles = {AXLE_1_X, AXLE_2_X, AXLE_3_X, AXLE_4_X};
        // A bushing below each rail at every axle, 0.08 under the rail bottom.
        for (float ax : bushAxles) {
            VehicleGeometryHelper.renderBox(ps, vc, ax - 0.04f, railY - 0.08f, -railInset + 0.02f, 0.08f, 0.08f, 0.06f, darkGray, light);
            VehicleGeometryHelper.renderBox(ps, vc, ax - 0.04f, railY - 0.08f, railInset - 0.08f, 0.08f, 0.08f, 0.06f, darkGray, light);
        }
        // Bolted plate under the chassis
        VehicleGeometryHelper.renderBox(ps, vc, -0.5f, -GROUND_CLEARANCE - 0.15f, -0.15f, 0.35f, 0.15f, 0.3f, darkGray, light);
        // i % 2 and i / 2 place four bolts on a 2 × 2 grid: x is -0.45 or -0.2, and z is -0.1 or
        // 0.1.
        for (int i = 0; i < 4; i++) {
            float bx = -0.45f + (i % 2) * 0.25f;
            float bz = -0.1f + (i / 2) * 0.2f;
            ps.pushPose();
            ps.translate(bx, -GROUND_CLEARANCE - 0.16f, bz);
            VehicleGeometryHelper.renderCylinderY(ps, vc, 6, 0.015f, 0.02f, iron, light);
            ps.popPose();
        }
        VehicleGeometryHelper.renderBox(ps, vc, -5.5f, -GROUND_CLEARANCE - 0.2f, -0.2f, 0.6f, 0.20f, 0.4f, darkGray, light);
        ps.pushPose();
        ps.translate(-5.2f, -GROUND_CLEARANCE - 0.22f, 0f);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 6, 0.02f, 0.02f, iron, light);
        ps.popPose();
        // Brake lines along the chassis
        VehicleGeometryHelper.renderBox(ps, vc, -6.8f, -0.55f, -1.55f, 0.02f, 0.02f, 3.1f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -6.8f, -0.53f, -0.1f, 2.6f, 0.02f, 0.02f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -7.0f, -0.58f, -0.2f, 0.15f, 0.1f, 0.15f, darkGray, light);
        // Trim strips along the top of the rails
        VehicleGeometryHelper.renderBox(ps, vc, -HALF_LENGTH + 0.5f, railY + FRAME_HEIGHT + 0.01f, -railInset + 0.05f, VEHICLE_LENGTH - 1.0f, 0.015f, 0.015f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -HALF_LENGTH + 0.5f, railY + FRAME_HEIGHT + 0.01f, railInset - 0.065f, VEHICLE_LENGTH - 1.0f, 0.015f, 0.015f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -HALF_LENGTH + 0.3f, railY + FRAME_HEIGHT + 0.025f, -railInset - 0.04f, VEHICLE_LENGTH - 0.6f, 0.02f, 0.035f, darkGray, light);
        // Ten cleats, 1.5 apart from -7.5 to 6.0, along the top of the left rail.
        for (int i = 0; i < 10; i++) {
            float cx = -HALF_LENGTH + 0.5f + i * 1.5f;
            VehicleGeometryHelper.renderBox(ps, vc, cx, railY + FRAME_HEIGHT, -railInset - 0.05f, 0.04f, 0.05f, 0.06f, iron, light);
        }
    }

    /**
     * Adds roof hatches, roof markers and trim, grilles, side panels, indicators and grab bars to
     * both cabins. The cab layout is repeated here as literals: cabFrontX -7.8 and centers ±1.15
     * match renderSplitCab. cabTopY = CHASSIS_TOP + CAB_HEIGHT matches its 2.65 only because
     * CHASSIS_TOP and CAGE_FLOOR_Y are both 0.3.
     */
    private void renderCabExteriorDetails(PoseStack ps, VertexConsumer vc, int light, TextureAtlasSprite green, TextureAtlasSprite iron, TextureAtlasSprite darkGray, TextureAtlasSprite black, TextureAtlasSprite white, TextureAtlasSprite red, TextureAtlasSprite copper) {
        float cabFrontX = -7.8f;
        float cabTopY = CHASSIS_TOP + CAB_HEIGHT;
        float leftCabZ = -1.15f;
        float rightCabZ = 1.15f;
        // Roof hatches
        VehicleGeometryHelper.renderBox(ps, vc, cabFrontX + 0.8f, cabTopY + 0.06f, leftCabZ - 0.2f, 0.5f, 0.03f, 0.40f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, cabFrontX + 1.0f, cabTopY + 0.09f, leftCabZ - 0.05f, 0.1f, 0.025f, 0.1f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, cabFrontX + 1.3f, cabTopY + 0.06f, leftCabZ - 0.18f, 0.04f, 0.02f, 0.36f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, cabFrontX + 0.8f, cabTopY + 0.06f, rightCabZ - 0.2f, 0.5f, 0.03f, 0.40f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, cabFrontX + 1.0f, cabTopY + 0.09f, rightCabZ - 0.05f, 0.1f, 0.025f, 0.1f, iron, light);
        // Roof marker lights
        for (int cab = 0; cab < 2; cab++) {
            // Three amber markers per cabin, 0.7 apart, along the outer roof edge at cabZ ∓ 0.9.
            float cabZ = (cab == 0) ? leftCabZ : rightCabZ;
            float outerZ = (cab == 0) ? cabZ - 0.9f : cabZ + 0.9f;
            for (int i = 0; i < 3; i++) {
                float lx = cabFrontX + 0.4f + i * 0.7f;
                VehicleGeometryHelper.renderGlowBox(ps, vc, lx, cabTopY + 0.06f, outerZ - 0.02f, 0.06f, 0.04f, 0.04f, 255, 165, 0, 160, light);
            }
        }
        ps.pushPose();
        ps.translate(cabFrontX + 0.3f, cabTopY + 0.09f, leftCabZ + 0.9f - 0.1f);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 8, 0.06f, 0.05f, black, light);
        ps.popPose();
        // Roof edge trim
        for (int cab = 0; cab < 2; cab++) {
            float cabZ = (cab == 0) ? leftCabZ : rightCabZ;
            float halfCabW = CAB_WIDTH / 2.0f;
            VehicleGeometryHelper.renderBox(ps, vc, cabFrontX - 0.02f, cabTopY - 0.02f, cabZ - halfCabW - 0.02f, CAB_DEPTH + 0.04f, 0.02f, 0.02f, darkGray, light);
            VehicleGeometryHelper.renderBox(ps, vc, cabFrontX - 0.02f, cabTopY - 0.02f, cabZ + halfCabW, CAB_DEPTH + 0.04f, 0.02f, 0.02f, darkGray, light);
        }
        // Small corner posts at the cab base
        for (int cab = 0; cab < 2; cab++) {
            float cabZ = (cab == 0) ? leftCabZ : rightCabZ;
            float halfCabW = CAB_WIDTH / 2.0f;
            VehicleGeometryHelper.renderBox(ps, vc, cabFrontX + 0.1f, CAGE_FLOOR_Y, cabZ - halfCabW - 0.005f, 0.03f, 0.03f, 0.01f, black, light);
            VehicleGeometryHelper.renderBox(ps, vc, cabFrontX + CAB_DEPTH - 0.15f, CAGE_FLOOR_Y, cabZ + halfCabW - 0.005f, 0.03f, 0.03f, 0.01f, black, light);
        }
        VehicleGeometryHelper.renderBox(ps, vc, cabFrontX + CAB_DEPTH - 0.15f, CAGE_FLOOR_Y + 0.1f, leftCabZ + 0.9f + 0.01f, 0.12f, 0.12f, 0.08f, white, light);
        ps.pushPose();
        ps.translate(cabFrontX + CAB_DEPTH - 0.09f, 0.52f, leftCabZ + 0.9f + 0.05f);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 6, 0.02f, 0.02f, darkGray, light);
        ps.popPose();
        // Front grilles
        for (int cab = 0; cab < 2; cab++) {
            float cabZ = (cab == 0) ? leftCabZ : rightCabZ;
            float halfCabW = CAB_WIDTH / 2.0f;
            // The grille is centered on its cabin. It starts 30% of the half width before center
            // and is 60% of it wide: 0.27 and 0.54.
            float grZ = cabZ - halfCabW * 0.3f;
            float grW = halfCabW * 0.6f;
            VehicleGeometryHelper.renderBox(ps, vc, cabFrontX - 0.08f, 0.38f, grZ - 0.02f, 0.03f, 0.30f, 0.02f, iron, light);
            VehicleGeometryHelper.renderBox(ps, vc, cabFrontX - 0.08f, 0.38f, grZ + grW, 0.03f, 0.30f, 0.02f, iron, light);
            // Grille bars (horizontal)
            for (int s = 0; s < 4; s++) {
                // Four slots at 0.06 steps, starting 0.12 above the cab floor.
                float slotY = CAGE_FLOOR_Y + 0.12f + s * 0.06f;
                VehicleGeometryHelper.renderBox(ps, vc, cabFrontX - 0.06f, slotY, grZ + 0.01f, 0.02f, 0.03f, grW - 0.02f, black, light);
            }
        }
        // Side panels
        for (int cab = 0; cab < 2; cab++) {
            float cabZ = (cab == 0) ? leftCabZ : rightCabZ;
            float halfCabW = CAB_WIDTH / 2.0f;
            float outerZ = (cab == 0) ? cabZ - halfCabW : cabZ + halfCabW - 0.01f;
            VehicleGeometryHelper.renderBox(ps, vc, cabFrontX + 1.4f, CAGE_FLOOR_Y + 0.6f, outerZ, 0.6f, 0.15f, 0.01f, white, light);
        }
        // Side indicator lights
        for (int cab = 0; cab < 2; cab++) {
            float cabZ = (cab == 0) ? leftCabZ : rightCabZ;
            float halfCabW = CAB_WIDTH / 2.0f;
            float outerZ = (cab == 0) ? cabZ - halfCabW - 0.01f : cabZ + halfCabW;
            VehicleGeometryHelper.renderGlowBox(ps, vc, cabFrontX + 0.9f, 0.55f, outerZ, 0.08f, 0.04f, 0.01f, 255, 165, 0, 180, light);
        }
        // Grab bars beside the doors
        for (int cab = 0; cab < 2; cab++) {
            float cabZ = (cab == 0) ? leftCabZ : rightCabZ;
            float halfCabW = CAB_WIDTH / 2.0f;
            // The left bars are placed 0.06 outside the outer wall and the right ones 0.02
            // outside. With their 0.03 depth, both stand clear of the wall.
            float outerZ = (cab == 0) ? cabZ - halfCabW - 0.06f : cabZ + halfCabW + 0.02f;
            VehicleGeometryHelper.renderBox(ps, vc, cabFrontX + 0.3f, CAGE_FLOOR_Y + 0.15f, outerZ, 0.03f, 0.80f, 0.03f, iron, light);
            VehicleGeometryHelper.renderBox(ps, vc, cabFrontX + 0.25f, 1.2f, outerZ - 0.01f, 0.10f, 0.04f, 0.05f, iron, light);
            VehicleGeometryHelper.renderBox(ps, vc, cabFrontX + 0.25f, CAGE_FLOOR_Y + 0.15f, outerZ - 0.01f, 0.10f, 0.04f, 0.05f, iron, light);
        }
    }

    /**
     * Adds knuckles, brake fittings, rear differentials, small fittings, lines between the axles
     * and wheel studs. It uses the same wheelZ rule as renderWheels, so these cached parts line up
     * with the live wheels.
     */
    private void renderWheelDetails(PoseStack ps, VertexConsumer vc, int light, TextureAtlasSprite iron, TextureAtlasSprite darkGray, TextureAtlasSprite black, TextureAtlasSprite copper) {
        float[] axleXs = {AXLE_1_X, AXLE_2_X, AXLE_3_X, AXLE_4_X};
        for (int axleIdx = 0; axleIdx < axleXs.length; axleIdx++) {
            float ax = axleXs[axleIdx];
            boolean isFront = axleIdx < 2;
            float halfWidth = isFront ? FRONT_HALF_WIDTH : REAR_HALF_WIDTH;
            float wheelZ = halfWidth - WHEEL_WIDTH - 0.1f;
            VehicleGeometryHelper.renderBox(ps, vc, ax + 0.15f, CHASSIS_BOTTOM - 0.05f, -wheelZ - 0.05f, 0.1f, 0.12f, 0.1f, iron, light);
            VehicleGeometryHelper.renderBox(ps, vc, ax + 0.15f, CHASSIS_BOTTOM - 0.05f, wheelZ - 0.05f, 0.1f, 0.12f, 0.1f, iron, light);
            ps.pushPose();
            ps.translate(ax - 0.15f, CHASSIS_BOTTOM + 0.1f, -wheelZ + 0.1f);
            VehicleGeometryHelper.renderCylinderZ(ps, vc, 8, 0.06f, 0.1f, iron, light);
            VehicleGeometryHelper.renderCylinderZ(ps, vc, 4, 0.015f, 0.2f, iron, light);
            ps.popPose();
            ps.pushPose();
            ps.translate(ax - 0.15f, CHASSIS_BOTTOM + 0.1f, wheelZ - 0.2f);
            VehicleGeometryHelper.renderCylinderZ(ps, vc, 8, 0.06f, 0.1f, iron, light);
            VehicleGeometryHelper.renderCylinderZ(ps, vc, 4, 0.015f, 0.2f, iron, light);
            ps.popPose();
            // Rear axle differential housings
            if (axleIdx == 2 || axleIdx == 3) {
                // Only indices 2 and 3, the rear axles, get a differential housing on the
                // centerline.
                VehicleGeometryHelper.renderBox(ps, vc, ax - 0.12f, -0.62f, -0.12f, 0.24f, 0.12f, 0.24f, darkGray, light);
                ps.pushPose();
                ps.translate(ax, CHASSIS_BOTTOM - 0.06f, 0f);
                VehicleGeometryHelper.renderCylinderY(ps, vc, 8, 0.10f, 0.03f, iron, light);
                ps.popPose();
            }
            VehicleGeometryHelper.renderBox(ps, vc, ax - 0.03f, CHASSIS_BOTTOM - 0.02f, -wheelZ + 0.02f, 0.02f, 0.02f, 0.04f, black, light);
            VehicleGeometryHelper.renderBox(ps, vc, ax - 0.03f, CHASSIS_BOTTOM - 0.02f, wheelZ - 0.06f, 0.02f, 0.02f, 0.04f, black, light);
            ps.pushPose();
            ps.translate(ax, -0.01999998f, -0.6f);
            VehicleGeometryHelper.renderCylinderZ(ps, vc, 4, 0.01f, 0.02f, copper, light);
            ps.popPose();
            ps.pushPose();
            ps.translate(ax, -0.01999998f, 0.6f);
            VehicleGeometryHelper.renderCylinderZ(ps, vc, 4, 0.01f, 0.02f, copper, light);
            ps.popPose();
        }
        // Lines running between the axles
        VehicleGeometryHelper.renderBox(ps, vc, AXLE_1_X, -0.31f, -0.55f, 12.5f, 0.015f, 0.015f, copper, light);
        // Both lines run 12.5 from axle 1 (-6.5), ending exactly at axle 4 (6.0). A short tap
        // joins each of them at every axle.
        VehicleGeometryHelper.renderBox(ps, vc, AXLE_1_X, -0.31f, 0.535f, 12.5f, 0.015f, 0.015f, copper, light);
        for (float ax : axleXs) {
            VehicleGeometryHelper.renderBox(ps, vc, ax - 0.008f, -0.31f, -0.55f, 0.015f, 0.015f, 0.15f, copper, light);
            VehicleGeometryHelper.renderBox(ps, vc, ax - 0.008f, -0.31f, 0.4f, 0.015f, 0.015f, 0.15f, copper, light);
        }
        VehicleGeometryHelper.renderBox(ps, vc, -4.5f, -0.45f, -0.55f, 0.2f, 0.15f, 0.15f, iron, light);
        ps.pushPose();
        ps.translate(-4.4f, -0.38f, -0.56f);
        VehicleGeometryHelper.renderCylinderZ(ps, vc, 8, 0.05f, 0.03f, iron, light);
        ps.popPose();
        // Small studs on the outer wheel faces
        for (int axleIdx2 = 0; axleIdx2 < axleXs.length; axleIdx2++) {
            float ax = axleXs[axleIdx2];
            boolean isFront = axleIdx2 < 2;
            float halfWidth = isFront ? FRONT_HALF_WIDTH : REAR_HALF_WIDTH;
            float wheelZ = halfWidth - WHEEL_WIDTH - 0.1f;
            ps.pushPose();
            ps.translate(ax, -0.33499998f, -wheelZ - WHEEL_WIDTH - 0.03f);
            VehicleGeometryHelper.renderCylinderZ(ps, vc, 4, 0.008f, 0.03f, iron, light);
            ps.popPose();
            ps.pushPose();
            ps.translate(ax, -0.33499998f, wheelZ + WHEEL_WIDTH + 0.005f);
            VehicleGeometryHelper.renderCylinderZ(ps, vc, 4, 0.008f, 0.03f, iron, light);
            ps.popPose();
        }
    }

    /**
     * Places deck stowage during capture: boxes with latches and a roll on each side, a tool rack
     * outside the rear hull, small lockers, a crate and a reel near the front.
     */
    private void renderHullStowage(PoseStack ps, VertexConsumer vc, int light, TextureAtlasSprite iron, TextureAtlasSprite darkGray, TextureAtlasSprite black, TextureAtlasSprite green, TextureAtlasSprite oak, TextureAtlasSprite copper, TextureAtlasSprite gray) {
        // Stowage boxes on the deck
        VehicleGeometryHelper.renderBox(ps, vc, -4.0f, 0.34f, -1.75f, 1.0f, 0.35f, 0.25f, green, light);
        VehicleGeometryHelper.renderBox(ps, vc, -3.5f, 0.65f, -1.77f, 0.08f, 0.04f, 0.03f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -3.95f, 0.68f, -1.74f, 0.9f, 0.02f, 0.02f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -2.5f, 0.34f, -1.75f, 0.8f, 0.30f, 0.25f, green, light);
        VehicleGeometryHelper.renderBox(ps, vc, -2.2f, 0.6f, -1.77f, 0.08f, 0.04f, 0.03f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -4.0f, 0.34f, 1.50f, 1.0f, 0.35f, 0.25f, green, light);
        VehicleGeometryHelper.renderBox(ps, vc, -3.5f, 0.65f, 1.74f, 0.08f, 0.04f, 0.03f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -2.5f, 0.34f, 1.50f, 0.8f, 0.30f, 0.25f, green, light);
        ps.pushPose();
        ps.translate(-3.5f, 0.72f, -1.62f);
        VehicleGeometryHelper.renderCylinderX(ps, vc, 8, 0.06f, 0.8f, darkGray, light);
        ps.popPose();
        ps.pushPose();
        ps.translate(-3.5f, 0.72f, 1.56f);
        VehicleGeometryHelper.renderCylinderX(ps, vc, 8, 0.06f, 0.8f, darkGray, light);
        ps.popPose();
        VehicleGeometryHelper.renderBox(ps, vc, -3.3f, 0.69f, -1.7f, 0.04f, 0.08f, 0.04f, black, light);
        VehicleGeometryHelper.renderBox(ps, vc, -2.9f, 0.69f, -1.7f, 0.04f, 0.08f, 0.04f, black, light);
        // Tool rack
        float toolRackX = 4.5f;
        // The rack hangs just outside the rear hull side, at z = 1.5 + 0.01.
        float toolRackZ = REAR_HALF_WIDTH + 0.01f;
        VehicleGeometryHelper.renderBox(ps, vc, toolRackX, CAGE_FLOOR_Y + 0.02f, toolRackZ, 1.5f, 0.04f, 0.08f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, toolRackX, CAGE_FLOOR_Y + 0.02f, toolRackZ, 0.04f, 0.20f, 0.08f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, toolRackX + 1.46f, CAGE_FLOOR_Y + 0.02f, toolRackZ, 0.04f, 0.20f, 0.08f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, toolRackX + 0.1f, CAGE_FLOOR_Y + 0.06f, toolRackZ + 0.01f, 1.3f, 0.02f, 0.02f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, toolRackX + 0.2f, CAGE_FLOOR_Y + 0.10f, toolRackZ + 0.04f, 0.9f, 0.02f, 0.02f, oak, light);
        VehicleGeometryHelper.renderBox(ps, vc, toolRackX + 0.55f, CAGE_FLOOR_Y + 0.08f, toolRackZ + 0.03f, 0.02f, 0.08f, 0.04f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, 5.0f, 0.34f, -1.62f, 0.2f, 0.35f, 0.12f, green, light);
        VehicleGeometryHelper.renderBox(ps, vc, 5.03f, 0.69f, -1.6f, 0.14f, 0.04f, 0.04f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, 5.0f, 0.45000002f, -1.64f, 0.2f, 0.04f, 0.02f, black, light);
        VehicleGeometryHelper.renderBox(ps, vc, 5.0f, 0.34f, 1.5f, 0.2f, 0.35f, 0.12f, green, light);
        VehicleGeometryHelper.renderBox(ps, vc, 5.03f, 0.69f, 1.52f, 0.14f, 0.04f, 0.04f, iron, light);
        // Wooden crate
        VehicleGeometryHelper.renderBox(ps, vc, 1.5f, 0.34f, -1.7f, 0.6f, 0.25f, 0.30f, oak, light);
        VehicleGeometryHelper.renderBox(ps, vc, 1.48f, 0.59000003f, -1.72f, 0.64f, 0.03f, 0.34f, oak, light);
        VehicleGeometryHelper.renderBox(ps, vc, 1.75f, 0.5f, -1.72f, 0.1f, 0.08f, 0.02f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -5.5f, 0.34f, 1.35f, 0.15f, 0.08f, 0.15f, iron, light);
        ps.pushPose();
        ps.translate(-5.43f, 0.42000002f, 1.425f);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 6, 0.03f, 0.15f, iron, light);
        ps.popPose();
        VehicleGeometryHelper.renderBox(ps, vc, -5.0f, -0.58f, -0.1f, 0.4f, 0.08f, 0.20f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -4.8f, -0.6f, -0.05f, 0.6f, 0.02f, 0.02f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, 6.5f, 0.34f, -1.45f, 0.2f, 0.10f, 0.12f, black, light);
        VehicleGeometryHelper.renderBox(ps, vc, 6.5f, 0.34f, 1.33f, 0.2f, 0.10f, 0.12f, black, light);
        VehicleGeometryHelper.renderBox(ps, vc, -6.0f, 0.32000002f, -0.3f, 0.1f, 0.15f, 0.6f, iron, light);
        ps.pushPose();
        ps.translate(-5.95f, 0.4f, 0f);
        VehicleGeometryHelper.renderCylinderZ(ps, vc, 16, 0.08f, 0.15f, black, light);
        ps.popPose();
    }

    /**
     * Underbody drivetrain parts: an exhaust run with a muffler and hangers, a radiator with fins,
     * hoses and fittings, a pump, and a valve bank with four caps.
     */
    private void renderDrivetrainDetails(PoseStack ps, VertexConsumer vc, int light, TextureAtlasSprite iron, TextureAtlasSprite darkGray, TextureAtlasSprite black, TextureAtlasSprite copper, TextureAtlasSprite gray) {
        VehicleGeometryHelper.renderBox(ps, vc, -6.0f, -0.62f, 0.30f, 0.3f, 0.1f, 0.12f, darkGray, light);
        ps.pushPose();
        ps.translate(-5.0f, -0.65f, 0.36f);
        VehicleGeometryHelper.renderCylinderX(ps, vc, 8, 0.08f, 0.6f, gray, light);
        ps.popPose();
        VehicleGeometryHelper.renderBox(ps, vc, -4.4f, -0.63f, 0.34f, 2.0f, 0.04f, 0.04f, darkGray, light);
        // Muffler with end bands
        ps.pushPose();
        ps.translate(-2.4f, -0.65f, 0.36f);
        // The muffler gets a wider band at its origin and another 0.8 along -X, both placed within
        // the same pushed pose.
        VehicleGeometryHelper.renderCylinderX(ps, vc, 16, 0.10f, 0.8f, gray, light);
        VehicleGeometryHelper.renderCylinderX(ps, vc, 16, 0.12f, 0.04f, iron, light);
        ps.translate(-0.8f, 0f, 0f);
        VehicleGeometryHelper.renderCylinderX(ps, vc, 16, 0.12f, 0.04f, iron, light);
        ps.popPose();
        VehicleGeometryHelper.renderBox(ps, vc, -2.4499998f, -0.56f, 0.25f, 0.9f, 0.02f, 0.22f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -2.3000002f, -0.67f, 0.32f, 0.04f, 0.10f, 0.04f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -1.8000002f, -0.67f, 0.32f, 0.04f, 0.10f, 0.04f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -2.3000002f, -0.57f, 0.33f, 0.04f, 0.04f, 0.02f, black, light);
        VehicleGeometryHelper.renderBox(ps, vc, -1.8000002f, -0.57f, 0.33f, 0.04f, 0.04f, 0.02f, black, light);
        // Radiator with fins
        VehicleGeometryHelper.renderBox(ps, vc, -5.4f, -0.4f, -0.2f, 0.08f, 0.5f, 0.4f, darkGray, light);
        // Eight fins at 0.06 steps, starting at y -0.36, across the radiator face.
        for (int i = 0; i < 8; i++) {
            float fy = -0.36f + i * 0.06f;
            VehicleGeometryHelper.renderBox(ps, vc, -5.42f, fy, -0.18f, 0.04f, 0.03f, 0.36f, iron, light);
        }
        VehicleGeometryHelper.renderBox(ps, vc, -5.3599997f, 0.100000024f, -0.05f, 0.4f, 0.04f, 0.04f, black, light);
        VehicleGeometryHelper.renderBox(ps, vc, -5.3599997f, -0.4f, 0.05f, 0.4f, 0.04f, 0.04f, black, light);
        VehicleGeometryHelper.renderBox(ps, vc, -5.45f, -0.4f, 0.25f, 0.06f, 0.25f, 0.15f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -5.45f, -0.3f, 0.35f, 0.3f, 0.02f, 0.02f, copper, light);
        ps.pushPose();
        ps.translate(-6.2f, -0.3f, -0.35f);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 8, 0.04f, 0.08f, iron, light);
        ps.popPose();
        VehicleGeometryHelper.renderBox(ps, vc, -6.2200003f, -0.35f, -0.36f, 0.02f, 0.06f, 0.02f, copper, light);
        ps.pushPose();
        ps.translate(-5.8f, -0.15f, -0.18f);
        VehicleGeometryHelper.renderCylinderZ(ps, vc, 8, 0.05f, 0.10f, iron, light);
        ps.popPose();
        ps.pushPose();
        ps.translate(-5.8f, -0.15f, -0.19f);
        VehicleGeometryHelper.renderCylinderZ(ps, vc, 8, 0.06f, 0.02f, darkGray, light);
        ps.popPose();
        ps.pushPose();
        ps.translate(-6.5f, -0.45f, 0.15f);
        VehicleGeometryHelper.renderCylinderX(ps, vc, 8, 0.04f, 0.15f, iron, light);
        ps.popPose();
        ps.pushPose();
        ps.translate(-4.8f, -0.48f, -0.35f);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 8, 0.03f, 0.10f, iron, light);
        ps.popPose();
        ps.pushPose();
        ps.translate(-4.8f, -0.49f, -0.35f);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 6, 0.04f, 0.03f, darkGray, light);
        ps.popPose();
        VehicleGeometryHelper.renderBox(ps, vc, -0.5f, -0.48f, -0.50f, 0.02f, 0.02f, 0.15f, copper, light);
        VehicleGeometryHelper.renderBox(ps, vc, -0.5f, -0.48f, -0.50f, 4.5f, 0.02f, 0.02f, copper, light);
        VehicleGeometryHelper.renderBox(ps, vc, 4.9f, -0.65f, -0.1f, 0.2f, 0.1f, 0.2f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -1.5f, -0.34f, -0.45f, 0.2f, 0.08f, 0.12f, iron, light);
        // Four valve caps, 0.04 apart, on top of the valve block.
        for (int i = 0; i < 4; i++) {
            float vx = -1.45f + i * 0.04f;
            ps.pushPose();
            ps.translate(vx, -0.26f, -0.39f);
            VehicleGeometryHelper.renderCylinderY(ps, vc, 6, 0.012f, 0.03f, copper, light);
            ps.popPose();
        }
        VehicleGeometryHelper.renderBox(ps, vc, -5.2f, -0.72f, 0.15f, 0.04f, 0.04f, 0.04f, black, light);
        VehicleGeometryHelper.renderBox(ps, vc, -5.1800003f, -0.7f, 0.19f, 0.02f, 0.02f, 0.2f, black, light);
    }

    /**
     * Adds fog lights, side and rear signal lights, a roof spotlight, a port panel, small fittings
     * and rear work lights. The glow values are red, green, blue, then alpha.
     */
    private void renderLightingDetails(PoseStack ps, VertexConsumer vc, int light, TextureAtlasSprite iron, TextureAtlasSprite darkGray, TextureAtlasSprite black, TextureAtlasSprite red, TextureAtlasSprite white, TextureAtlasSprite yellow, TextureAtlasSprite copper) {
        float cabFrontX = -7.8f;
        float leftCabZ = -1.15f;
        float rightCabZ = 1.15f;
        float fogY = -0.58f;
        // Fog lights with mounting brackets
        VehicleGeometryHelper.renderGlowBox(ps, vc, cabFrontX - 0.1f, fogY, -1.95f, 0.04f, 0.08f, 0.08f, 255, 255, 180, 140, light);
        VehicleGeometryHelper.renderBox(ps, vc, cabFrontX - 0.11f, fogY - 0.01f, -1.97f, 0.02f, 0.10f, 0.12f, iron, light);
        VehicleGeometryHelper.renderGlowBox(ps, vc, cabFrontX - 0.1f, fogY, 1.87f, 0.04f, 0.08f, 0.08f, 255, 255, 180, 140, light);
        VehicleGeometryHelper.renderBox(ps, vc, cabFrontX - 0.11f, fogY - 0.01f, 1.85f, 0.02f, 0.10f, 0.12f, iron, light);
        // Side and rear signal lights
        VehicleGeometryHelper.renderGlowBox(ps, vc, -7.9f, 0.35000002f, -2.26f, 0.06f, 0.04f, 0.01f, 255, 165, 0, 180, light);
        VehicleGeometryHelper.renderGlowBox(ps, vc, -7.9f, 0.35000002f, 2.25f, 0.06f, 0.04f, 0.01f, 255, 165, 0, 180, light);
        VehicleGeometryHelper.renderGlowBox(ps, vc, 7.9f, 0.35000002f, -1.51f, 0.06f, 0.04f, 0.01f, 255, 0, 0, 180, light);
        VehicleGeometryHelper.renderGlowBox(ps, vc, 7.9f, 0.35000002f, 1.5f, 0.06f, 0.04f, 0.01f, 255, 0, 0, 180, light);
        VehicleGeometryHelper.renderGlowBox(ps, vc, 8.01f, -0.3f, -1.35f, 0.03f, 0.06f, 0.06f, 255, 255, 255, 160, light);
        VehicleGeometryHelper.renderGlowBox(ps, vc, 8.01f, -0.3f, 1.29f, 0.03f, 0.06f, 0.06f, 255, 255, 255, 160, light);
        VehicleGeometryHelper.renderGlowBox(ps, vc, 8.01f, -0.18f, -1.45f, 0.03f, 0.06f, 0.06f, 255, 0, 0, 240, light);
        VehicleGeometryHelper.renderGlowBox(ps, vc, 8.01f, -0.18f, 1.39f, 0.03f, 0.06f, 0.06f, 255, 0, 0, 240, light);
        VehicleGeometryHelper.renderGlowBox(ps, vc, 8.12f, -0.13f, -0.12f, 0.01f, 0.03f, 0.03f, 255, 255, 255, 150, light);
        VehicleGeometryHelper.renderGlowBox(ps, vc, 8.12f, -0.13f, 0.09f, 0.01f, 0.03f, 0.03f, 255, 255, 255, 150, light);
        VehicleGeometryHelper.renderGlowBox(ps, vc, 8.005f, -0.099999994f, -1.2f, 0.02f, 0.04f, 0.04f, 255, 165, 0, 130, light);
        VehicleGeometryHelper.renderGlowBox(ps, vc, 8.005f, -0.099999994f, 1.16f, 0.02f, 0.04f, 0.04f, 255, 165, 0, 130, light);
        VehicleGeometryHelper.renderGlowBox(ps, vc, 8.005f, -0.060000002f, -1.4f, 0.015f, 0.03f, 0.03f, 100, 0, 0, 80, light);
        VehicleGeometryHelper.renderGlowBox(ps, vc, 8.005f, -0.060000002f, 1.37f, 0.015f, 0.03f, 0.03f, 100, 0, 0, 80, light);
        // Roof spotlight
        ps.pushPose();
        // The spotlight sits at 2.74, 0.09 above the 2.65 cab roof, over the driver cabin.
        ps.translate(cabFrontX + 0.5f, 2.7399998f, leftCabZ - 0.9f + 0.3f);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 8, 0.05f, 0.04f, iron, light);
        VehicleGeometryHelper.renderCylinderX(ps, vc, 8, 0.06f, 0.12f, darkGray, light);
        VehicleGeometryHelper.renderGlowBox(ps, vc, 0.01f, -0.04f, -0.04f, 0.01f, 0.08f, 0.08f, 200, 200, 200, 80, light);
        ps.popPose();
        VehicleGeometryHelper.renderBox(ps, vc, cabFrontX + 2.5f + 0.05f, 0.5f, -0.15f, 0.12f, 0.10f, 0.30f, darkGray, light);
        // Eight ports, 0.035 apart, alternating between two heights by i % 2.
        for (int i = 0; i < 8; i++) {
            float portZ = -0.12f + i * 0.035f;
            VehicleGeometryHelper.renderBox(ps, vc, cabFrontX + 2.5f + 0.04f, 0.52f + (i % 2) * 0.04f, portZ, 0.01f, 0.02f, 0.02f, copper, light);
        }
        VehicleGeometryHelper.renderBox(ps, vc, cabFrontX + 0.35f, 0.8f, leftCabZ + 0.9f - 0.08f, 0.08f, 0.12f, 0.06f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -4.5f, -0.34f, -0.68f, 0.08f, 0.08f, 0.08f, red, light);
        VehicleGeometryHelper.renderBox(ps, vc, -4.48f, -0.26f, -0.66f, 0.04f, 0.04f, 0.04f, yellow, light);
        VehicleGeometryHelper.renderBox(ps, vc, -6.0f, -0.48f, 0.0f, 0.5f, 0.02f, 0.025f, copper, light);
        VehicleGeometryHelper.renderBox(ps, vc, 8.08f, -0.35f, 0.3f, 0.06f, 0.06f, 0.06f, black, light);
        // Four small contacts alternate in height by i % 2.
        for (int i = 0; i < 4; i++) {
            float pz = 0.32f + i * 0.01f;
            VehicleGeometryHelper.renderBox(ps, vc, 8.14f, -0.32999998f + (i % 2) * 0.015f, pz, 0.01f, 0.01f, 0.005f, copper, light);
        }
        // Work lights at the rear
        VehicleGeometryHelper.renderBox(ps, vc, 7.7f, 0.6f, -1.45f, 0.08f, 0.06f, 0.06f, darkGray, light);
        VehicleGeometryHelper.renderGlowBox(ps, vc, 7.68f, 0.61f, -1.44f, 0.01f, 0.04f, 0.04f, 255, 255, 220, 120, light);
        VehicleGeometryHelper.renderBox(ps, vc, 7.7f, 0.6f, 1.39f, 0.08f, 0.06f, 0.06f, darkGray, light);
        VehicleGeometryHelper.renderGlowBox(ps, vc, 7.68f, 0.61f, 1.4f, 0.01f, 0.04f, 0.04f, 255, 255, 220, 120, light);
    }

    /**
     * Adds two roof antennas, a deck radio unit, boxes on the cab sides and rear, a roof dome,
     * cable trays along both sides, and a junction box.
     */
    private void renderCommunicationsEquipment(PoseStack ps, VertexConsumer vc, int light, TextureAtlasSprite iron, TextureAtlasSprite darkGray, TextureAtlasSprite black, TextureAtlasSprite copper, TextureAtlasSprite green, TextureAtlasSprite white) {
        float cabTopY = CHASSIS_TOP + CAB_HEIGHT;
        // Radio antenna on the roof - left side
        ps.pushPose();
        // Sections are stacked by moving up after each one, all inside a single pushed pose. 0.06
        // + 0.6 + 0.04 + 0.8 puts the tip cap 1.5 above the roof.
        ps.translate(-6.8f, cabTopY, -1.85f);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 16, 0.04f, 0.06f, iron, light);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 16, 0.035f, 0.03f, copper, light);
        ps.translate(0f, 0.06f, 0f);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 8, 0.015f, 0.6f, iron, light);
        ps.translate(0f, 0.6f, 0f);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 8, 0.025f, 0.04f, white, light);
        ps.translate(0f, 0.04f, 0f);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 6, 0.01f, 0.8f, iron, light);
        ps.translate(0f, 0.8f, 0f);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 6, 0.02f, 0.03f, iron, light);
        ps.popPose();
        // Shorter antenna on the roof - right side
        ps.pushPose();
        ps.translate(-6.8f, cabTopY, 1.85f);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 16, 0.035f, 0.05f, iron, light);
        ps.translate(0f, 0.05f, 0f);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 8, 0.012f, 0.5f, darkGray, light);
        ps.translate(0f, 0.5f, 0f);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 8, 0.02f, 0.025f, iron, light);
        ps.popPose();
        VehicleGeometryHelper.renderBox(ps, vc, -7.4f, 2.6599998f, -1.65f, 0.12f, 0.05f, 0.08f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -7.2799997f, 2.6699998f, -1.75f, 0.48f, 0.015f, 0.015f, black, light);
        // Radio unit on the deck
        VehicleGeometryHelper.renderBox(ps, vc, -4.0f, 0.32000002f, -2.05f, 0.2f, 0.12f, 0.15f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -3.9899998f, 0.44f, -2.04f, 0.18f, 0.01f, 0.13f, iron, light);
        for (int i = 0; i < 3; i++) {
            VehicleGeometryHelper.renderBox(ps, vc, -3.96f + i * 0.06f, 0.36f, -2.06f, 0.03f, 0.03f, 0.02f, copper, light);
        }
        VehicleGeometryHelper.renderBox(ps, vc, -5.4f, 0.90000004f, -2.24f, 0.08f, 0.12f, 0.04f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -5.3900003f, 0.95f, -2.245f, 0.06f, 0.06f, 0.01f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -5.37f, 0.91f, -2.245f, 0.02f, 0.02f, 0.01f, black, light);
        VehicleGeometryHelper.renderBox(ps, vc, -5.4f, 0.90000004f, 2.2f, 0.08f, 0.12f, 0.04f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -5.3900003f, 0.95f, 2.235f, 0.06f, 0.06f, 0.01f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, 7.0f, 0.8f, 1.45f, 0.08f, 0.12f, 0.04f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, 7.01f, 0.85f, 1.485f, 0.06f, 0.06f, 0.01f, iron, light);
        ps.pushPose();
        ps.translate(-6.5f, 2.6599998f, -0.1f);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 16, 0.06f, 0.03f, white, light);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 16, 0.05f, 0.02f, white, light);
        ps.popPose();
        // Cable trays along the sides
        VehicleGeometryHelper.renderBox(ps, vc, -5.0f, -0.45f, -2.17f, 10.0f, 0.04f, 0.06f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -5.0f, -0.41f, -2.16f, 10.0f, 0.01f, 0.04f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -5.0f, -0.45f, 2.11f, 10.0f, 0.04f, 0.06f, iron, light);
        // Hangers every 2 units from x -5 to 3, on both side trays.
        for (int i = 0; i < 5; i++) {
            float cx = -5.0f + i * 2.0f;
            for (float sz : new float[]{-2.19f, 2.09f}) {
                VehicleGeometryHelper.renderBox(ps, vc, cx, -0.49f, sz, 0.02f, 0.08f, 0.02f, iron, light);
            }
        }
        VehicleGeometryHelper.renderBox(ps, vc, 5.0f, 0.32000002f, -1.4f, 0.25f, 0.15f, 0.2f, green, light);
        VehicleGeometryHelper.renderBox(ps, vc, 5.01f, 0.34f, -1.41f, 0.01f, 0.11f, 0.16f, darkGray, light);
        for (int i = 0; i < 6; i++) {
            VehicleGeometryHelper.renderBox(ps, vc, 5.0150003f, 0.36f + i * 0.02f, -1.36f, 0.01f, 0.01f, 0.01f, copper, light);
        }
        VehicleGeometryHelper.renderBox(ps, vc, 7.5f, 0.32000002f, -1.45f, 0.1f, 0.08f, 0.06f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, 7.51f, 0.34f, -1.46f, 0.01f, 0.04f, 0.02f, black, light);
    }

    /**
     * Adds filter units on both sides of the deck, a detector at the front, cab-side sensors,
     * status lights and a pipe near the cage.
     */
    private void renderABCProtectionSystem(PoseStack ps, VertexConsumer vc, int light, TextureAtlasSprite iron, TextureAtlasSprite darkGray, TextureAtlasSprite black, TextureAtlasSprite green, TextureAtlasSprite yellow, TextureAtlasSprite white) {
        // Filter units - left side
        VehicleGeometryHelper.renderBox(ps, vc, -5.2f, 0.32000002f, -2.1f, 0.35f, 0.30f, 0.30f, green, light);
        VehicleGeometryHelper.renderBox(ps, vc, -5.1800003f, 0.62f, -2.08f, 0.31f, 0.02f, 0.26f, iron, light);
        // Four vents, 0.07 apart, on top of the left filter unit.
        for (int i = 0; i < 4; i++) {
            VehicleGeometryHelper.renderBox(ps, vc, -5.15f + i * 0.07f, 0.64f, -2.05f, 0.04f, 0.01f, 0.20f, darkGray, light);
        }
        ps.pushPose();
        ps.translate(-5.0299997f, 0.47000003f, -1.95f);
        VehicleGeometryHelper.renderCylinderZ(ps, vc, 16, 0.10f, 0.20f, darkGray, light);
        ps.popPose();
        VehicleGeometryHelper.renderBox(ps, vc, -5.21f, 0.4f, -2.13f, 0.02f, 0.08f, 0.15f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -4.84f, 0.45000002f, -2.0f, 0.04f, 0.06f, 0.06f, iron, light);
        // Filter unit - right side
        VehicleGeometryHelper.renderBox(ps, vc, -5.2f, 0.32000002f, 1.8f, 0.35f, 0.30f, 0.30f, green, light);
        VehicleGeometryHelper.renderBox(ps, vc, -5.1800003f, 0.62f, 1.8199999f, 0.31f, 0.02f, 0.26f, iron, light);
        ps.pushPose();
        ps.translate(-5.0299997f, 0.47000003f, 1.95f);
        VehicleGeometryHelper.renderCylinderZ(ps, vc, 16, 0.10f, 0.20f, darkGray, light);
        ps.popPose();
        // Detector at the front
        VehicleGeometryHelper.renderBox(ps, vc, -7.9f, 0.4f, -0.3f, 0.08f, 0.1f, 0.12f, white, light);
        VehicleGeometryHelper.renderBox(ps, vc, -7.95f, 0.42000002f, -0.27f, 0.05f, 0.06f, 0.06f, darkGray, light);
        VehicleGeometryHelper.renderGlowBox(ps, vc, -7.94f, 0.49f, -0.26f, 0.03f, 0.03f, 0.03f, 220, 220, 50, 100, light);
        VehicleGeometryHelper.renderBox(ps, vc, -6.5f, 1.3f, -2.26f, 0.06f, 0.06f, 0.03f, white, light);
        VehicleGeometryHelper.renderBox(ps, vc, -6.49f, 1.31f, -2.265f, 0.04f, 0.04f, 0.01f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, 3.5f, 0.32000002f, 1.25f, 0.6f, 0.2f, 0.2f, green, light);
        VehicleGeometryHelper.renderBox(ps, vc, 3.52f, 0.52f, 1.27f, 0.56f, 0.02f, 0.16f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, 3.6f, 0.53000003f, 1.35f, 0.04f, 0.02f, 0.02f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, 4.0f, 0.53000003f, 1.35f, 0.04f, 0.02f, 0.02f, iron, light);
        // Status indicators on the cab sides
        VehicleGeometryHelper.renderBox(ps, vc, -5.45f, 1.5f, -2.26f, 0.06f, 0.06f, 0.03f, iron, light);
        VehicleGeometryHelper.renderGlowBox(ps, vc, -5.4449997f, 1.5050001f, -2.265f, 0.05f, 0.05f, 0.01f, 50, 200, 50, 80, light);
        VehicleGeometryHelper.renderBox(ps, vc, -5.45f, 1.5f, 2.23f, 0.06f, 0.06f, 0.03f, iron, light);
        VehicleGeometryHelper.renderGlowBox(ps, vc, -5.4449997f, 1.5050001f, 2.235f, 0.05f, 0.05f, 0.01f, 50, 200, 50, 80, light);
        ps.pushPose();
        ps.translate(-7.2f, 1.9000001f, -2.1f);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 16, 0.04f, 0.08f, white, light);
        ps.popPose();
        ps.pushPose();
        ps.translate(-7.2f, 1.9000001f, 2.1f);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 16, 0.04f, 0.08f, white, light);
        ps.popPose();
        ps.pushPose();
        ps.translate(3.0f, 0.45000002f, -1.42f);
        VehicleGeometryHelper.renderCylinderX(ps, vc, 8, 0.03f, 0.5f, darkGray, light);
        ps.popPose();
        VehicleGeometryHelper.renderBox(ps, vc, 3.0f, 0.42000002f, -1.45f, 0.02f, 0.06f, 0.06f, iron, light);
    }

    /**
     * Adds drain plugs, axle fittings, deck access plates, a rear hitch, markings, lift points,
     * jacking marks and two small deck fittings.
     */
    private void renderMaintenanceAccessories(PoseStack ps, VertexConsumer vc, int light, TextureAtlasSprite iron, TextureAtlasSprite darkGray, TextureAtlasSprite black, TextureAtlasSprite copper, TextureAtlasSprite yellow, TextureAtlasSprite red, TextureAtlasSprite white) {
        // Drain plugs
        ps.pushPose();
        ps.translate(-6.2f, -0.52f, 0f);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 8, 0.025f, 0.02f, copper, light);
        ps.popPose();
        ps.pushPose();
        ps.translate(-4.5f, -0.52f, 0f);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 8, 0.02f, 0.015f, copper, light);
        ps.popPose();
        for (float ax : new float[]{AXLE_1_X, AXLE_2_X, AXLE_3_X, AXLE_4_X}) {
            ps.pushPose();
            ps.translate(ax, -0.515f, 0f);
            VehicleGeometryHelper.renderCylinderY(ps, vc, 6, 0.015f, 0.01f, copper, light);
            ps.popPose();
        }
        for (float ax : new float[]{AXLE_1_X, AXLE_2_X, AXLE_3_X, AXLE_4_X}) {
            // side runs -1 then 1, placing each pair as a mirror image at z ±1.2.
            for (int side = -1; side <= 1; side += 2) {
                float sz = side * 1.2f;
                VehicleGeometryHelper.renderBox(ps, vc, ax - 0.01f, -0.30f, sz - 0.01f, 0.02f, 0.02f, 0.02f, copper, light);
                VehicleGeometryHelper.renderBox(ps, vc, ax - 0.01f, -0.45f, sz - 0.01f, 0.02f, 0.02f, 0.02f, copper, light);
            }
        }
        // Access plates on the deck
        VehicleGeometryHelper.renderBox(ps, vc, -6.8f, 0.34500003f, -0.30f, 0.80f, 0.015f, 0.60f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -6.8f, 0.361f, -0.30f, 0.80f, 0.015f, 0.025f, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -6.5f, 0.361f, 0.0f, 0.2f, 0.02f, 0.03f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -5.0f, 0.34500003f, -0.25f, 0.5f, 0.015f, 0.5f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -4.8f, 0.361f, 0.0f, 0.1f, 0.02f, 0.03f, iron, light);
        for (int side = -1; side <= 1; side += 2) {
            float sz = side * 1.45f;
            ps.pushPose();
            ps.translate(2.0f, 0.32000002f, sz);
            VehicleGeometryHelper.renderCylinderY(ps, vc, 6, 0.015f, 0.06f, copper, light);
            VehicleGeometryHelper.renderBox(ps, vc, -0.02f, 0.06f, -0.02f, 0.04f, 0.02f, 0.04f, iron, light);
            ps.popPose();
        }
        // Rear hitch receiver
        ps.pushPose();
        ps.translate(7.98f, -0.35f, 0.0f);
        VehicleGeometryHelper.renderCylinderX(ps, vc, 16, 0.06f, 0.1f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, 0.1f, -0.08f, -0.03f, 0.06f, 0.16f, 0.06f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, 0.1f, 0.08f, -0.02f, 0.04f, 0.03f, 0.04f, darkGray, light);
        ps.popPose();
        VehicleGeometryHelper.renderBox(ps, vc, -3.0f, 0.34500003f, -1.2f, 0.4f, 0.005f, 0.15f, yellow, light);
        VehicleGeometryHelper.renderBox(ps, vc, -3.0f, 0.34500003f, 1.05f, 0.4f, 0.005f, 0.15f, yellow, light);
        VehicleGeometryHelper.renderBox(ps, vc, 7.4f, -0.19999999f, -1.505f, 0.15f, 0.1f, 0.005f, white, light);
        for (int i = 0; i < 3; i++) {
            float cx = 5.0f + i * 0.12f;
            VehicleGeometryHelper.renderBox(ps, vc, cx, -0.4f, -1.51f, 0.04f, 0.04f, 0.02f, copper, light);
            VehicleGeometryHelper.renderBox(ps, vc, cx, -0.4f, 1.49f, 0.04f, 0.04f, 0.02f, copper, light);
        }
        for (float ax : new float[]{AXLE_1_X, AXLE_2_X, AXLE_3_X, AXLE_4_X}) {
            for (int side = -1; side <= 1; side += 2) {
                float sz = side * 1.5f;
                // sz - 0.02·side moves each fitting 0.02 toward the centerline on both sides:
                // -1.48 and 1.48.
                VehicleGeometryHelper.renderBox(ps, vc, ax + 0.1f, -GROUND_CLEARANCE + 0.25f, sz - 0.02f * side, 0.03f, 0.03f, 0.03f, copper, light);
            }
        }
        VehicleGeometryHelper.renderBox(ps, vc, 1.0f, 0.65f, -1.505f, 0.03f, 0.04f, 0.005f, red, light);
        VehicleGeometryHelper.renderBox(ps, vc, 1.0f, 0.65f, 1.501f, 0.03f, 0.04f, 0.005f, red, light);
        VehicleGeometryHelper.renderBox(ps, vc, 7.0f, -0.48f, -1.45f, 0.06f, 0.04f, 0.04f, copper, light);
        ps.pushPose();
        ps.translate(7.0299997f, -0.46f, -1.47f);
        VehicleGeometryHelper.renderCylinderZ(ps, vc, 8, 0.02f, 0.02f, iron, light);
        ps.popPose();
        // Lift points at the deck corners
        float[][] liftPoints = {{-7.5f, 0.31f, -2.15f},
                                 {-7.5f, 0.31f, 2.15f},
                                 {7.5f, 0.31f, -1.4f},
                                 {7.5f, 0.31f, 1.4f}};
        // Each lift point is three stacked boxes that narrow upward: a base, a post and a tip.
        for (float[] lp : liftPoints) {
            VehicleGeometryHelper.renderBox(ps, vc, lp[0] - 0.02f, lp[1], lp[2] - 0.02f, 0.04f, 0.03f, 0.04f, iron, light);
            VehicleGeometryHelper.renderBox(ps, vc, lp[0] - 0.015f, lp[1] + 0.03f, lp[2] - 0.015f, 0.03f, 0.04f, 0.03f, iron, light);
            VehicleGeometryHelper.renderBox(ps, vc, lp[0] - 0.008f, lp[1] + 0.04f, lp[2] - 0.008f, 0.016f, 0.02f, 0.016f, black, light);
        }
        // Jacking point markings
        float[] jackXs = {-6.0f, 5.5f};
        // Jacking marks at x -6.0 and 5.5 on both sides, each a short bar with a tick above its
        // middle.
        for (float jx : jackXs) {
            for (int side = -1; side <= 1; side += 2) {
                float sz = side * 1.48f;
                VehicleGeometryHelper.renderBox(ps, vc, jx, -0.48f, sz, 0.08f, 0.005f, 0.005f, yellow, light);
                VehicleGeometryHelper.renderBox(ps, vc, jx + 0.035f, -0.475f, sz, 0.01f, 0.005f, 0.005f, yellow, light);
            }
        }
        ps.pushPose();
        ps.translate(-6.0f, 0.32000002f, 0.1f);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 16, 0.04f, 0.10f, white, light);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 16, 0.03f, 0.02f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, 0.04f, 0.02f, 0.0f, 0.15f, 0.015f, 0.015f, black, light);
        ps.popPose();
        ps.pushPose();
        ps.translate(-4.2f, 0.32000002f, 0.15f);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 8, 0.03f, 0.06f, black, light);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 8, 0.025f, 0.015f, iron, light);
        ps.popPose();
    }

    /**
     * Draws the rear launch cabinet with its animated fire button and three status lights, and a
     * second cabinet with an abort button. The main cabinet spans x 7.0 to 7.7, y 0.3 to 1.3 and z
     * -1.4 to -0.9. Its lights and panels are on the -X face.
     */
    private void renderLaunchConsole(PoseStack ps, VertexConsumer vc, GhastLauncherEntity entity, float pt,
                                     int light, TextureAtlasSprite iron, TextureAtlasSprite darkGray,
                                     TextureAtlasSprite black, TextureAtlasSprite red, TextureAtlasSprite green,
                                     TextureAtlasSprite yellow, int launchSeq) {
        float panelX = 7.0f;
        float panelY = 0.3f;
        float panelZ = -1.4f;
        float cabinetW = 0.7f;
        float cabinetH = 1.0f;
        float cabinetD = 0.5f;
        // Main launch cabinet with hazard stripes
        VehicleGeometryHelper.renderBox(ps, vc, panelX, panelY, panelZ, cabinetW, cabinetH, cabinetD, iron, light);
        // Four stripes of 0.175 across the top, alternating from yellow, and three stripes across
        // a band on the front.
        for (int s = 0; s < 4; s++) {
            TextureAtlasSprite stripe = (s % 2 == 0) ? yellow : black;
            VehicleGeometryHelper.renderBox(ps, vc, panelX + s * (cabinetW / 4.0f), panelY + cabinetH, panelZ, cabinetW / 4.0f, 0.04f, cabinetD, stripe, light);
        }
        for (int s = 0; s < 3; s++) {
            TextureAtlasSprite stripe = (s % 2 == 0) ? yellow : black;
            VehicleGeometryHelper.renderBox(ps, vc, panelX + s * (cabinetW / 3.0f), panelY + 0.6f, panelZ - 0.02f, cabinetW / 3.0f, 0.08f, 0.02f, stripe, light);
        }
        VehicleGeometryHelper.renderBox(ps, vc, panelX - 0.03f, panelY + 0.1f, panelZ + 0.04f, 0.03f, cabinetH - 0.15f, cabinetD - 0.08f, darkGray, light);

        // Fire button, pushed down by the press progress
        float btnCenterX = panelX + cabinetW / 2.0f;
        // The button stands on the 0.04 stripe layer on the cabinet top, centered at (7.35, 1.34,
        // -1.15).
        float btnBaseY = panelY + cabinetH + 0.04f;
        float btnCenterZ = panelZ + cabinetD / 2.0f;
        float btnRadius = 0.18f;
        float btnHeight = 0.12f;
        // Progress scales to a press depth of at most 0.08 for progress 1. At 1.0, the button top
        // drops from 1.34 + 0.04 + 0.12 = 1.50 to 1.42.
        float pressOffset = entity.getFireButtonProgress() * 0.08f;
        ps.pushPose();
        ps.translate(btnCenterX, btnBaseY, btnCenterZ);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 16, btnRadius + 0.03f, 0.04f, iron, light);
        ps.popPose();
        ps.pushPose();
        // The button body starts on top of the 0.04 housing and is moved down by pressOffset.
        ps.translate(btnCenterX, btnBaseY + 0.04f - pressOffset, btnCenterZ);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 16, btnRadius, btnHeight, red, light);
        // The top face is a 16-triangle fan at btnHeight, in the button's own pose, so it moves
        // down with the press. (ci + 1) % 16 wraps the last triangle back to point 0 and closes
        // the ring.
        Matrix4f capM = ps.last().pose();
        for (int ci = 0; ci < 16; ci++) {
            int cNext = (ci + 1) % 16;
            float cx1 = btnRadius * VehicleGeometryHelper.cos(ci, 16);
            float cz1 = btnRadius * VehicleGeometryHelper.sin(ci, 16);
            float cx2 = btnRadius * VehicleGeometryHelper.cos(cNext, 16);
            float cz2 = btnRadius * VehicleGeometryHelper.sin(cNext, 16);
            VehicleGeometryHelper.addTri(vc, capM, 0f, btnHeight, 0f, cx1, btnHeight, cz1, cx2, btnHeight, cz2, red, light, 0, 1, 0);
        }
        ps.popPose();
        ps.pushPose();
        ps.translate(btnCenterX, btnBaseY, btnCenterZ);
        // The same kind of fan covers the housing ring at its 0.04 top, in the unpressed pose. The
        // button stands on its middle.
        float housingR = btnRadius + 0.03f;
        Matrix4f hcM = ps.last().pose();
        for (int ci = 0; ci < 16; ci++) {
            int cNext = (ci + 1) % 16;
            float cx1 = housingR * VehicleGeometryHelper.cos(ci, 16);
            float cz1 = housingR * VehicleGeometryHelper.sin(ci, 16);
            float cx2 = housingR * VehicleGeometryHelper.cos(cNext, 16);
            float cz2 = housingR * VehicleGeometryHelper.sin(cNext, 16);
            VehicleGeometryHelper.addTri(vc, hcM, 0f, 0.04f, 0f, cx1, 0.04f, cz1, cx2, 0.04f, cz2, iron, light, 0, 1, 0);
        }
        ps.popPose();
        // The glow square is 0.252 wide, centered on the button, and sits 0.001 above the button
        // top so it never shares the cap's plane. It follows the press and becomes fully opaque
        // from stage 2 onward: alpha 255 instead of 200.
        float glowSize = btnRadius * 0.7f;
        VehicleGeometryHelper.renderGlowBox(ps, vc, btnCenterX - glowSize, btnBaseY + 0.04f + btnHeight - pressOffset + 0.001f,
                btnCenterZ - glowSize, glowSize * 2.0f, 0.005f, glowSize * 2.0f, 255, 0, 0, launchSeq >= 2 ? 255 : 200, light);

        // Status LEDs: system ready, target set, ghast fed
        boolean systemReady = launchSeq == 2;
        // The ready light is green only at stage exactly 2. Stage 0 shows the calm ghast with a
        // red light and 200 glow alpha. Stage 1 shows the firing ghast, red, 200. Stage 2 shows
        // firing, green, 255. Stage 3 shows firing, red, 255.
        boolean targetSet = entity.isTargetSet();
        boolean fed = entity.isGhastFed();
        float ledY = panelY + 0.35f;
        float ledSize = 0.06f;
        float ledSpacing = 0.12f;
        // The three lights run along Z, 0.12 apart, starting 0.12 before the cabinet's center: at
        // z -1.27, -1.15 and -1.03.
        float ledZ0 = panelZ + cabinetD / 2.0f - ledSpacing;
        // Green when ready, otherwise full red. Both states use alpha 230.
        VehicleGeometryHelper.renderGlowBox(ps, vc, panelX - 0.05f, ledY, ledZ0, 0.015f, ledSize, ledSize,
                systemReady ? 0 : 255, systemReady ? 255 : 0, 0, 230, light);
        // Amber at alpha 230 when a target is set. Otherwise a dim 40, 40, 0 at alpha 80.
        VehicleGeometryHelper.renderGlowBox(ps, vc, panelX - 0.05f, ledY, ledZ0 + ledSpacing, 0.015f, ledSize, ledSize,
                targetSet ? 255 : 40, targetSet ? 200 : 40, 0, targetSet ? 230 : 80, light);
        VehicleGeometryHelper.renderGlowBox(ps, vc, panelX - 0.05f, ledY, ledZ0 + ledSpacing * 2.0f, 0.015f, ledSize, ledSize,
                fed ? 0 : 40, fed ? 255 : 40, 0, fed ? 230 : 80, light);
        // A small black bar sits just below each light.
        for (int i = 0; i < 3; i++) {
            VehicleGeometryHelper.renderBox(ps, vc, panelX - 0.045f, ledY - 0.04f, ledZ0 + i * ledSpacing, 0.01f, 0.03f, ledSize, black, light);
        }
        VehicleGeometryHelper.renderBox(ps, vc, panelX - 0.04f, panelY + 0.2f, panelZ + cabinetD / 2.0f - 0.02f, 0.01f, 0.04f, 0.04f, black, light);
        VehicleGeometryHelper.renderBox(ps, vc, panelX - 0.035f, panelY + 0.18f, panelZ + cabinetD / 2.0f - 0.04f, 0.01f, 0.08f, 0.08f, darkGray, light);
        // The conduit rises from -0.35 to the cabinet's bottom: its height is 0.3 - (-0.5) - 0.15
        // = 0.65.
        VehicleGeometryHelper.renderBox(ps, vc, panelX + cabinetW / 2.0f - 0.02f, -0.35f, panelZ + 0.15f, 0.04f,
                panelY - CHASSIS_BOTTOM - 0.15f, 0.04f, black, light);
        float[][] bolts = {
            {panelX + 0.06f, panelY + 0.03f, panelZ + 0.06f},
            {panelX + cabinetW - 0.08f, panelY + 0.03f, panelZ + 0.06f},
            {panelX + 0.06f, panelY + 0.03f, panelZ + cabinetD - 0.08f},
            {panelX + cabinetW - 0.08f, panelY + 0.03f, panelZ + cabinetD - 0.08f}
        };
        for (float[] b : bolts) {
            ps.pushPose();
            ps.translate(b[0], b[1], b[2]);
            VehicleGeometryHelper.renderCylinderY(ps, vc, 6, 0.018f, 0.025f, iron, light);
            ps.popPose();
        }

        // Second cabinet with the abort button
        float panel2Z = 0.9f;
        // The second cabinet spans z 0.9 to 1.35, on the other side of the centerline from the
        // main one.
        float cabinet2W = 0.6f;
        float cabinet2H = 0.8f;
        float cabinet2D = 0.45f;
        VehicleGeometryHelper.renderBox(ps, vc, panelX, panelY, panel2Z, cabinet2W, cabinet2H, cabinet2D, iron, light);
        for (int s = 0; s < 3; s++) {
            TextureAtlasSprite stripe = (s % 2 == 0) ? yellow : black;
            VehicleGeometryHelper.renderBox(ps, vc, panelX + s * (cabinet2W / 3.0f), panelY + cabinet2H, panel2Z, cabinet2W / 3.0f, 0.04f, cabinet2D, stripe, light);
        }
        VehicleGeometryHelper.renderBox(ps, vc, panelX - 0.025f, panelY + 0.08f, panel2Z + 0.04f, 0.025f, cabinet2H - 0.12f, cabinet2D - 0.08f, darkGray, light);
        float abortBtnY = panelY + 0.45f;
        float abortBtnZ = panel2Z + cabinet2D / 2.0f;
        VehicleGeometryHelper.renderBox(ps, vc, panelX - 0.035f, abortBtnY - 0.08f, abortBtnZ - 0.08f, 0.02f, 0.16f, 0.16f, iron, light);
        // The abort glow is a constant yellow. No entity state is read for this cabinet.
        VehicleGeometryHelper.renderGlowBox(ps, vc, panelX - 0.05f, abortBtnY - 0.06f, abortBtnZ - 0.06f, 0.025f, 0.12f, 0.12f, 255, 255, 0, 220, light);
        for (int i = 0; i < 4; i++) {
            VehicleGeometryHelper.renderBox(ps, vc, panelX - 0.028f, panelY + 0.12f + i * 0.04f, panel2Z + 0.06f, 0.008f, 0.025f, cabinet2D - 0.12f, black, light);
        }
        VehicleGeometryHelper.renderBox(ps, vc, panelX + cabinet2W / 2.0f - 0.02f, -0.35f, panel2Z + 0.15f, 0.04f,
                panelY - CHASSIS_BOTTOM - 0.15f, 0.04f, black, light);
    }

    /**
     * Resolves paths in the default minecraft namespace, so "block/obsidian" becomes
     * minecraft:block/obsidian, then looks the sprite up through SpriteCache.
     */
    private TextureAtlasSprite getSprite(String path) {
        return SpriteCache.get(ResourceLocation.withDefaultNamespace(path));
    }

    /**
     * Reports the block atlas, the same texture the render type in render binds.
     */
    @Override
    public ResourceLocation getTextureLocation(GhastLauncherEntity entity) {
        return InventoryMenu.BLOCK_ATLAS;
    }

}
