/*
 * Draws the Breeze Battery block entity as a turret. It has a fixed pedestal, a body that turns
 * with the entity's yaw, and a radar head that spins. A cage-barrel crossbow pitches with the
 * entity, while its vortex core and drum spin with the barrel rotation. On the first render call,
 * ensureCacheBuilt captures the static geometry into static meshes shared by every instance, and
 * clearCache drops them so the next call rebuilds them. Each frame, render nests PoseStack
 * transforms so child parts inherit parent rotations; while firing or flashing it copies the
 * muzzle pose so the flash is drawn after the stack is popped. getRenderBoundingBox widens the
 * culling box toward the target while those effects show.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.client.renderer.model.WeaponPalette;
import com.fenravan.iv.client.renderer.model.WindMesh;
import com.fenravan.iv.world.level.block.entity.military.BreezeBatteryBlockEntity;
import com.fenravan.iv.world.level.block.military.BreezeBatteryBlock;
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
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * BlockEntityRenderer for the Breeze Battery turret.
 * Uses TextureAtlasSprites for its textures.
 */
public class BreezeBatteryRenderer implements BlockEntityRenderer<BreezeBatteryBlockEntity> {

    /**
     * Vanilla block texture locations, turned into block-atlas sprites through sprite() when the
     * meshes are built or a frame is drawn.
     */
    private static final ResourceLocation IRON_LOC = ResourceLocation.withDefaultNamespace("block/iron_block");
    private static final ResourceLocation WHITE_LOC = ResourceLocation.withDefaultNamespace("block/white_concrete");
    private static final ResourceLocation LIGHT_GRAY_LOC = ResourceLocation.withDefaultNamespace("block/light_gray_concrete");
    private static final ResourceLocation DARK_GRAY_LOC = ResourceLocation.withDefaultNamespace("block/polished_deepslate");
    private static final ResourceLocation BLACK_LOC = ResourceLocation.withDefaultNamespace("block/black_concrete");
    private static final ResourceLocation GLOW_LOC = ResourceLocation.withDefaultNamespace("block/glowstone");
    private static final ResourceLocation GOLD_LOC = ResourceLocation.withDefaultNamespace("block/gold_block");
    private static final ResourceLocation GREEN_LOC = ResourceLocation.withDefaultNamespace("block/green_concrete");
    private static final ResourceLocation RED_LOC = ResourceLocation.withDefaultNamespace("block/red_concrete");
    private static final ResourceLocation DEEPSLATE_LOC = ResourceLocation.withDefaultNamespace("block/deepslate");

    /**
     * SEG is the segment count for plain rings and small cylinders; SEG_HI is used for the tapered
     * pedestal and body walls and their caps.
     */
    private static final int SEG = 16;
    private static final int SEG_HI = 20;
    /**
     * Sizes in block units. PEDESTAL_H is also the height at which render lifts the yawing body,
     * so the body sits on the pedestal top.
     */
    private static final float PEDESTAL_R_BOT = 0.65f;
    private static final float PEDESTAL_R_TOP = 0.55f;
    private static final float PEDESTAL_H = 0.45f;
    private static final float TRAVERSE_R = 0.50f;
    private static final float TRAVERSE_H = 0.15f;
    private static final float BODY_R_BOT = 0.52f;
    private static final float BODY_R_TOP = 0.48f;
    /**
     * TRAVERSE_H and BODY_H are reused in render to place the radar head and the gun pivot, so
     * they must stay in step with buildBodyAssembly.
     */
    private static final float BODY_H = 1.2f;
    private static final float RADAR_R = 0.42f;
    private static final float RADAR_H = 0.35f;
    private static final float RADAR_DOME_R = 0.35f;
    // Breeze Crossbow — breeze wind-cage concept
    private static final float GUN_HOUSING_R = 0.16f;
    /**
     * Only used to place the vortex core: render moves it GUN_HOUSING_L - 0.10 = 0.90 forward of
     * the elevation pivot.
     */
    private static final float GUN_HOUSING_L = 1.00f;
    /**
     * The rim depth, rim radius and bulge feed cageRadius and every ring, rib and strut placed
     * along the cage.
     */
    private static final float CAGE_RIM_Z = 0.22f;
    private static final float CAGE_RIM_R = 0.215f;
    private static final float CAGE_MOUTH_R = 0.115f;
    private static final float CAGE_BULGE = 0.145f;
    private static final float BARREL_R = 0.022f;
    private static final float BARREL_CIRCLE_R = 0.085f;
    private static final float BARREL_L = 1.60f;
    private static final float CAGE_LENGTH = 1.8800001f;
    /**
     * Rail height above the elevation pivot. The bolt and the muzzle matrix sit at BOW_Y + 0.014.
     */
    private static final float BOW_Y = 0.395f;
    private static final float RAIL_BACK_Z = 0.26f;
    /**
     * The bow sits at RAIL_FRONT_Z - 0.10 = 2.0 and the bolt tip reaches RAIL_FRONT_Z + 0.20 =
     * 2.3.
     */
    private static final float RAIL_FRONT_Z = 2.1000001f;
    private static final float LIMB_SPAN = 0.34f;
    private static final float LIMB_SWEEP = 0.16f;
    private static final float BOLT_OVERHANG = 0.20f;
    private static final float DRUM_R = 0.098f;
    private static final float FLIR_R = 0.08f;
    private static final float FLIR_L = 0.15f;
    /**
     * Light value passed for the core, the LED, the flash boxes and every glow vertex, so they
     * ignore world light.
     */
    private static final int FULL_LIGHT = 15728880;
    /**
     * Half-extents added around the block for culling: 2 on X and Z and 3 on Y, giving a 5×7×5 box
     * while idle.
     */
    private static final double IDLE_RENDER_XZ = 2.0D;
    private static final double IDLE_RENDER_Y = 3.0D;
    private static final double ACTIVE_EFFECT_PADDING = 2.0D;
    /**
     * Squared distances for 96 and 192 blocks.
     */
    private static final double FULL_BULLET_RENDER_DISTANCE_SQ = 96.0D * 96.0D;
    private static final double TRACER_GLOW_RENDER_DISTANCE_SQ = 192.0D * 192.0D;

    /**
     * Centre UV of the glowstone sprite, refreshed in each render call and read by vtx. Every glow
     * vertex samples one texel, so the colour comes from the vertex colours.
     */
    private float cachedGlowU = 0, cachedGlowV = 0;

    // Pre-computed meshes for performance
    private static CachedMeshRenderer.PrecomputedMesh cachedPedestal;
    /**
     * Static, so every renderer instance shares one set of meshes. They are all assigned together
     * in ensureCacheBuilt and all nulled together in clearCache.
     */
    private static CachedMeshRenderer.PrecomputedMesh cachedBodyAssembly;
    private static CachedMeshRenderer.PrecomputedMesh cachedGunHousing;
    private static CachedMeshRenderer.PrecomputedMesh cachedBarrels;
    private static CachedMeshRenderer.PrecomputedMesh cachedCrossbow;
    private static CachedMeshRenderer.PrecomputedMesh cachedCrossbowDrum;
    /**
     * Six sides, matching the six entries of BULLET_COS and BULLET_SIN.
     */
    private static final int BULLET_SIDES = 6;

    /**
     * Nothing is taken from the provider context; sprites are fetched by location through
     * sprite().
     */
    public BreezeBatteryRenderer(BlockEntityRendererProvider.Context context) {}

    /**
     * Nulls every shared mesh. ensureCacheBuilt tests cachedPedestal, so the next render call
     * rebuilds the whole set.
     */
    public static void clearCache() {
        cachedPedestal = null;
        cachedBodyAssembly = null;
        cachedGunHousing = null;
        cachedBarrels = null;
        cachedCrossbow = null;
        cachedCrossbowDrum = null;
    }

    /**
     * Only cachedPedestal is tested because all six meshes are filled in the same call. Once it is
     * set, the rest are set too.
     */
    private void ensureCacheBuilt() {
        if (cachedPedestal != null) return;

        TextureAtlasSprite iron = sprite(IRON_LOC);
        TextureAtlasSprite white = sprite(WHITE_LOC);
        TextureAtlasSprite lgray = sprite(LIGHT_GRAY_LOC);
        TextureAtlasSprite dgray = sprite(DARK_GRAY_LOC);
        TextureAtlasSprite black = sprite(BLACK_LOC);
        TextureAtlasSprite deep = sprite(DEEPSLATE_LOC);
        TextureAtlasSprite glass = sprite(ResourceLocation.withDefaultNamespace("block/tinted_glass"));

        // A fresh PoseStack starts at identity, so captured vertices are in the part's own space
        // and render's transforms place them each frame.
        PoseStack buildPs = new PoseStack();

        CachedMeshRenderer.VertexCapture cap = new CachedMeshRenderer.VertexCapture();
        // Light 0 is passed while capturing; renderEntity is handed the real light and overlay at
        // draw time.
        renderPedestal(buildPs, cap, iron, dgray, deep, 0);
        cachedPedestal = cap.buildMesh();

        CachedMeshRenderer.VertexCapture bodyCap = new CachedMeshRenderer.VertexCapture();
        buildBodyAssembly(buildPs, bodyCap, iron, white, lgray, dgray, black, glass, 0);
        cachedBodyAssembly = bodyCap.buildMesh();

        // Breeze Crossbow — separate meshes so elevation / traverse / drum spin can animate.
        cachedGunHousing = buildBreezeCage();      // forged cage at origin; rotated by elevation
        // The four crossbow meshes are kept apart because render gives each its own transform: the
        // cage and crossbow follow pitch, and the core and drum also spin.
        cachedBarrels = buildBreezeCore();         // vortex core; spun by the barrel rotation
        cachedCrossbow = buildCrossbow();          // cage struts, rail, bow and bolt
        cachedCrossbowDrum = buildCrossbowDrum();  // drum; spun by the barrel rotation
    }

    // ======================== BREEZE CROSSBOW — wind-cage barrel ========================

    /** Forged cage barrel: ribs run along a spine that tapers toward the mouth and swells in
     *  the middle, with rings strung along it. Built forward of the origin along +Z so it
     *  pitches on the elevation pivot. */
    private CachedMeshRenderer.PrecomputedMesh buildBreezeCage() {
        // Geometry is added through the builder between beginBuild and endBuild; the mesh is
        // returned only after endBuild.
        CachedMeshRenderer.PrecomputedMesh mesh = new CachedMeshRenderer.PrecomputedMesh();
        CachedMeshRenderer.MeshBuilder mb = mesh.beginBuild();
        TextureAtlasSprite forged = sprite(WeaponPalette.loc("block/netherite_block"));
        TextureAtlasSprite worn = sprite(WeaponPalette.loc("block/calcite"));
        TextureAtlasSprite armour = sprite(WeaponPalette.loc("block/nether_bricks"));

        // Ribs, rings and the mouth band all run from CAGE_RIM_Z to len, so changing CAGE_LENGTH
        // stretches the whole cage.
        float len = CAGE_LENGTH;

        // Mount collar.
        mb.tubeSprite(0, 0, -0.10f, 0, 0, CAGE_RIM_Z, 0.3224f,
            0.26f, 18, armour);
        // A short solid cylinder behind the collar tube, from z -0.10 to -0.04.
        mb.cylinderZSprite(-0.10f, -0.04f, 0, 0, 0.3224f, 18, forged);

        // Forward lip ring.
        WindMesh.vortexRing(mb, WindMesh.Axis.Z, 0, 0, CAGE_RIM_Z, CAGE_RIM_R + 0.03f,
            0.030f, 18, 0.03f, 0, forged);

        // The cage ribs — twelve segmented tubes run from the rim to the mouth, following
        // the cage radius.
        int ribs = 12;
        // Rib i points at angle 2πi/12 around Z, measured from +Y toward +X.
        for (int i = 0; i < ribs; i++) {
            double a = 2 * Math.PI * i / ribs;
            // cos(a) falls below -0.75 only for i = 5, 6 and 7 (150°, 180° and 210°), so nine ribs
            // are emitted.
            if (Math.cos(a) < -0.75) continue; // leave the underside clear
            // Using cos for Y and sin for X makes rib 0 run along the top of the cage at x = 0,
            // where the struts in buildCrossbow meet it.
            float uy = (float) Math.cos(a), ux = (float) Math.sin(a);
            int segs = 6;
            float startR = cageRadius(0.0f);
            // Each rib starts on the rim circle at radius cageRadius(0) = 0.215.
            float px = ux * startR, py = uy * startR, pz = CAGE_RIM_Z;
            // Six segments follow cageRadius, so the rib bows outward mid-cage and narrows at the
            // mouth instead of running straight.
            for (int k = 1; k <= segs; k++) {
                float t = (float) k / segs;
                float r = cageRadius(t);
                float qz = CAGE_RIM_Z + (len - CAGE_RIM_Z) * t;
                float qy = uy * r, qx = ux * r;
                // Each tube runs from the previous end point to the new one, tapering from radius
                // 0.026 to 0.023.
                mb.tubeSprite(px, py, pz, qx, qy, qz, 0.026f, 0.023f,
                    5, forged);
                // Carrying the end point forward keeps the segments joined into one continuous
                // rib.
                px = qx; py = qy; pz = qz;
            }
            // Tip of each rib carries a bead.
            mb.sphereSprite(px, py, pz, 0.03f, 6, 4, 0.8f, 0.70f, 0.72f, 0.75f, 1.0f, worn);
        }

        // Aero rings strung along the cage.
        for (float t : new float[]{0.22f, 0.48f, 0.74f}) {
            // Rings at 22%, 48% and 74% of the cage depth, each sized by cageRadius at that depth
            // so it lies on the ribs. The t * 6 argument differs per ring.
            WindMesh.vortexRing(mb, WindMesh.Axis.Z, 0, 0,
                CAGE_RIM_Z + (len - CAGE_RIM_Z) * t, cageRadius(t), 0.020f, 16, 0.08f, t * 6f, worn);
        }

        // Band around the cage mouth.
        WindMesh.vortexRing(mb, WindMesh.Axis.Z, 0, 0, len, cageRadius(1.0f) + 0.022f,
            0.026f, 16, 0.06f, 3.3f, forged);

        // The mesh is complete only after endBuild.
        mesh.endBuild();
        return mesh;
    }

    /** Cage radius at normalised depth t — a spine tapering from the rim toward the mouth,
     *  swollen by a sine bulge in the middle. */
    private static float cageRadius(float t) {
        // Example: t = 0 gives 0.215, t = 0.5 gives 0.215 - 0.05 + 0.145 = 0.31, and t = 1 gives
        // 0.115 (the sine term is about 0), the same value as CAGE_MOUTH_R.
        float spine = CAGE_RIM_R - 0.1f * t;
        return spine + CAGE_BULGE * (float) Math.sin(Math.PI * t);
    }

    /** The Breeze Crossbow mesh — struts from the cage up to the rail, the rail itself, the bow
     *  with its draw cables, the loaded bolt and a few rods at the back of the rail. */
    private CachedMeshRenderer.PrecomputedMesh buildCrossbow() {
        CachedMeshRenderer.PrecomputedMesh mesh = new CachedMeshRenderer.PrecomputedMesh();
        CachedMeshRenderer.MeshBuilder mb = mesh.beginBuild();
        TextureAtlasSprite forged = sprite(WeaponPalette.loc("block/netherite_block"));
        TextureAtlasSprite worn = sprite(WeaponPalette.loc("block/calcite"));
        TextureAtlasSprite trim = sprite(WeaponPalette.loc("block/gold_block"));
        TextureAtlasSprite gust = sprite(WeaponPalette.loc("block/white_wool"));
        TextureAtlasSprite glow = sprite(WeaponPalette.loc("block/quartz_block_bottom"));

        // Rail height and rail ends in the cage's own space, where the elevation pivot is the
        // origin.
        float y = BOW_Y;
        float back = RAIL_BACK_Z, front = RAIL_FRONT_Z;

        // Three struts from the top of the cage up to the rail, each with a pale inner core.
        for (float tz : new float[]{0.28f, 0.55f, 0.82f}) {
            // Example for tz = 0.55: z = 0.22 + 1.66 × 0.55 ≈ 1.133 and cageTop = cageRadius(0.55)
            // ≈ 0.303, so the strut runs from y ≈ 0.283 up to 0.365 just under the rail.
            float z = CAGE_RIM_Z + (CAGE_LENGTH - CAGE_RIM_Z) * tz;
            float cageTop = cageRadius(tz);
            mb.tubeSprite(0, cageTop - 0.02f, z, 0, y - 0.03f, z, 0.042f, 0.03f, 8, forged);
            mb.tubeSprite(0, cageTop + 0.01f, z, 0, y - 0.05f, z, 0.018f, 0.013f, 6, gust);
        }

        // The barrel rail above the cage: a bottom channel plus two side-wall plates.
        mb.boxSprite(-0.055f, y - 0.026f, back, 0.055f, y, front, worn);
        // The side walls leave a channel from x -0.028 to 0.028 on top of the base plate, wide
        // enough for the bolt's 0.016 radius.
        mb.boxSprite(-0.055f, y, back, -0.028f, y + 0.046f, front, forged);
        mb.boxSprite(0.028f, y, back, 0.055f, y + 0.046f, front, forged);
        // Rail end housing at the back.
        mb.boxBeveledSprite(-0.07f, y - 0.048f, back - 0.10f, 0.07f, y + 0.07f, back + 0.06f,
            0.016f, forged);

        // === THE BOW — two tapering limbs swept back from the front of the rail, each with a
        // trim knob at the tip.
        float bowZ = front - 0.10f;
        // side 0 builds the limb on +X and side 1 mirrors it to -X through dir.
        for (int side = 0; side < 2; side++) {
            float dir = side == 0 ? 1.0f : -1.0f;
            // Each limb starts at the rail edge (x = ±0.058), just above the rail top, at bowZ =
            // 2.0.
            float px = dir * 0.058f, py = y + 0.012f, pz = bowZ;
            int segs = 5;
            for (int k = 1; k <= segs; k++) {
                float f = (float) k / segs;
                float qx = dir * (0.058f + LIMB_SPAN * f);
                // Sweep grows with f², so the limb curves back harder toward its tip: the tip
                // reaches x = ±0.398, z = 1.84, y = BOW_Y + 0.042.
                float qz = bowZ - LIMB_SWEEP * f * f;
                float qy = y + 0.012f + 0.030f * f;
                // r1 of segment k equals r2 of segment k - 1, so the radius tapers without steps
                // from 0.032 down to 0.032 × 0.45 = 0.0144 at the tip.
                float r1 = 0.032f * (1.0f - 0.55f * (k - 1) / segs);
                float r2 = 0.032f * (1.0f - 0.55f * f);
                mb.tubeSprite(px, py, pz, qx, qy, qz, r1, r2, 6, forged);
                px = qx; py = qy; pz = qz;
            }
            // px, py and pz now hold the limb tip, so the knob and the cable both start there.
            mb.sphereSprite(px, py, pz, 0.028f, 7, 5, 0.60f, 0.85f, 0.80f, 0.55f, 1.0f, trim);
            // Draw cable from the limb tip back to the rear of the rail.
            mb.tubeSprite(px, py, pz, 0, y + 0.022f, back + 0.02f, 0.010f, 0.010f, 4, worn);
        }
        // The loaded bolt along the rail, with a glowing tip.
        mb.tubeSprite(0, y + 0.014f, back + 0.12f, 0, y + 0.014f, front + 0.20f, 0.016f, 0.012f,
            6, trim);
        // The glowing tip is 0.03 past the bolt end, at z = 2.33. render's muzzleTipZ uses this
        // same point.
        mb.sphereSprite(0, y + 0.014f, front + 0.20f + 0.03f, 0.022f, 7, 5, 0, 0.95f, 0.98f,
            1.0f, 1.0f, glow);

        // Three short rods in a ring at the back of the rail.
        for (int i = 0; i < 3; i++) {
            // Three rods 120° apart on a 0.048 circle centred 0.062 above the rail.
            double a = 2 * Math.PI * i / 3;
            float cx = (float) Math.cos(a) * 0.048f;
            float cy = y + 0.062f + (float) Math.sin(a) * 0.048f;
            mb.tubeSprite(cx, cy, back + 0.02f, cx, cy, back + 0.10f, 0.013f, 0.013f, 5, trim);
        }

        mesh.endBuild();
        return mesh;
    }

    /** The drum — a forged cylinder along Z with trim rings at both faces, eight trim rods
     *  around it and a central axle. The renderer spins it with the barrel rotation. */
    private CachedMeshRenderer.PrecomputedMesh buildCrossbowDrum() {
        CachedMeshRenderer.PrecomputedMesh mesh = new CachedMeshRenderer.PrecomputedMesh();
        CachedMeshRenderer.MeshBuilder mb = mesh.beginBuild();
        TextureAtlasSprite forged = sprite(WeaponPalette.loc("block/netherite_block"));
        TextureAtlasSprite trim = sprite(WeaponPalette.loc("block/gold_block"));

        // Cylinder shell along Z; a trim ring at each face.
        mb.cylinderZSprite(-0.050f, 0.050f, 0, 0, DRUM_R, 14, forged);
        WindMesh.vortexRing(mb, WindMesh.Axis.Z, 0, 0, -0.050f, DRUM_R, 0.014f, 14, 0, 0, trim);
        WindMesh.vortexRing(mb, WindMesh.Axis.Z, 0, 0, 0.050f, DRUM_R, 0.014f, 14, 0, 0, trim);
        // Eight rods on a 0.072 circle. With radius 0.016 they reach 0.088, inside the 0.098 shell
        // radius, and they run to ±0.056, just past each face.
        for (int i = 0; i < 8; i++) {
            double a = 2 * Math.PI * i / 8;
            float cx = (float) Math.cos(a) * 0.072f, cy = (float) Math.sin(a) * 0.072f;
            mb.tubeSprite(cx, cy, -0.056f, cx, cy, 0.056f, 0.016f, 0.016f, 5, trim);
        }
        // Central axle.
        mb.cylinderZSprite(-0.068f, 0.068f, 0, 0, 0.020f, 8, forged);

        mesh.endBuild();
        return mesh;
    }

    /** The exposed breeze-core vortex — three orthogonal gust rings around a core heart.
     *  Built forward along +Z. */
    private CachedMeshRenderer.PrecomputedMesh buildBreezeCore() {
        CachedMeshRenderer.PrecomputedMesh mesh = new CachedMeshRenderer.PrecomputedMesh();
        CachedMeshRenderer.MeshBuilder mb = mesh.beginBuild();
        TextureAtlasSprite gust = sprite(WeaponPalette.loc("block/white_wool"));
        TextureAtlasSprite edge = sprite(WeaponPalette.loc("block/quartz_block_bottom"));

        // All three rings and the heart share the point z = 0.25 in the core's own space.
        float z = 0.25f;
        // XY-plane ring, XZ-plane ring and YZ-plane ring.
        WindMesh.vortexRing(mb, WindMesh.Axis.Z, 0, 0, z, 0.145f, 0.020f, 14, 0.20f, 0, edge);
        WindMesh.vortexRing(mb, WindMesh.Axis.Y, 0, 0, z, 0.120f, 0.017f, 12, 0.22f, 1.4f, gust);
        WindMesh.vortexRing(mb, WindMesh.Axis.X, 0, 0, z, 0.095f, 0.014f, 12, 0.24f, 2.8f, gust);
        // The core heart.
        mb.sphereSprite(0, 0, z, 0.052f, 10, 7, 0, 0.92f, 0.97f, 1.0f, 1.0f, edge);

        mesh.endBuild();
        return mesh;
    }

    /**
     * Every pushPose here has a matching popPose, so the caller's pose is unchanged on return;
     * ensureCacheBuilt reuses one PoseStack for the pedestal and this assembly.
     */
    private void buildBodyAssembly(PoseStack ps, VertexConsumer vc,
                                    TextureAtlasSprite iron, TextureAtlasSprite white,
                                    TextureAtlasSprite lgray, TextureAtlasSprite dgray,
                                    TextureAtlasSprite black, TextureAtlasSprite glass,
                                    int light) {
        {
            // The traverse ring sits at the body origin, which render places on the pedestal top.
            VehicleGeometryHelper.renderCylinderYCapped(ps, vc, SEG, TRAVERSE_R, TRAVERSE_H, dgray, light);
            // Decorative yoke ring

            ps.pushPose();
            ps.translate(0, -0.02f, 0);
            VehicleGeometryHelper.renderCylinderY(ps, vc, SEG, TRAVERSE_R + 0.04f, 0.04f, iron, light);

            ps.popPose();
        }
        ps.pushPose();
        // Everything after this is offset up by TRAVERSE_H, above the traverse ring, until the
        // final popPose.
        ps.translate(0, TRAVERSE_H, 0);

        // White body
        renderTaperedCylinder(ps, vc, SEG_HI, BODY_R_BOT, BODY_R_TOP, BODY_H, white, light);
        // Top cap at BODY_H facing up; bottom cap at 0 with reversed winding facing down.
        renderCapY(ps, vc, SEG_HI, BODY_R_TOP, BODY_H, white, light, true);
        renderCapY(ps, vc, SEG_HI, BODY_R_BOT, 0, white, light, false);

        // Support legs
        for (int i = 0; i < 4; i++) {
            // Four legs at 0°, 90°, 180° and 270° on a 0.525 radius, just outside the 0.52 base
            // radius.
            float ang = (float) (i * Math.PI / 2);
            float x = (float) Math.cos(ang) * 0.525f;
            float z = (float) Math.sin(ang) * 0.525f;

            ps.pushPose();
            ps.translate(x, 0, z);
            VehicleGeometryHelper.renderBox(ps, vc, -0.015f, 0.05f, -0.015f, 0.03f, BODY_H - 0.10f, 0.03f, lgray, light);

            ps.popPose();
        }

        // Horizontal bands
        for (int i = 0; i < 3; i++) {
            // y = 0.15, 0.60 and 1.05. r follows the taper at that height: 0.515, 0.50 and 0.485,
            // plus 0.01 so each band sits proud of the wall.
            float y = TRAVERSE_H + i * (BODY_H - 0.30f) / 2;
            float r = BODY_R_BOT - (BODY_R_BOT - BODY_R_TOP) * (y / BODY_H);

            ps.pushPose();
            ps.translate(0, y, 0);
            VehicleGeometryHelper.renderCylinderY(ps, vc, SEG, r + 0.01f, 0.025f, lgray, light);

            ps.popPose();
        }

        // Side armor
        ps.pushPose();
        // Armour plate on the +X side, 30% of the way up; the latch shares its pose.
        ps.translate(BODY_R_BOT - 0.01f, BODY_H * 0.3f, -0.12f);
        VehicleGeometryHelper.renderBox(ps, vc, 0, 0, 0, 0.03f, 0.3f, 0.24f, lgray, light);

        // Maintenance latch
        VehicleGeometryHelper.renderBox(ps, vc, 0.025f, 0.12f, 0.08f, 0.02f, 0.06f, 0.08f, iron, light);

        ps.popPose();

        // Trunnion block
        ps.pushPose();
        // Trunnion block on the -X side near the body bottom.
        ps.translate(-(BODY_R_BOT - 0.05f), 0.05f, -0.1f);
        VehicleGeometryHelper.renderBox(ps, vc, 0, 0, 0, 0.08f, 0.2f, 0.2f, dgray, light);

        ps.popPose();
        ps.pushPose();
        // Radar parts are placed relative to the body top until the matching popPose below.
        ps.translate(0, BODY_H, 0);

        // Radar
        VehicleGeometryHelper.renderCylinderYCapped(ps, vc, SEG, RADAR_R, RADAR_H, lgray, light);
        // Radome band
        ps.pushPose();
        ps.translate(0, RADAR_H * 0.35f, 0);
        VehicleGeometryHelper.renderCylinderY(ps, vc, SEG, RADAR_R + 0.015f, 0.08f, black, light);

        ps.popPose();
        {
            // Starts at 0.35 (= RADAR_H). The five tiers add 0.24, so the dome top is at 0.59, the
            // same domeTopY render uses to seat the spinning antenna.
            float cumH = 0.35f;

            float[] domeR = {0.35f, 0.30f, 0.22f, 0.12f, 0.04f};
            float[] domeH = {0.06f, 0.06f, 0.05f, 0.04f, 0.03f};

            for (int i = 0; i < domeR.length; i++) {

                ps.pushPose();
                ps.translate(0, cumH, 0);
                // Each tier tapers to the next tier's radius; the last narrows to 0.02, so the
                // dome closes to a point.
                float nextR = i + 1 < domeR.length ? domeR[i + 1] : 0.02f;
                renderTaperedCylinder(ps, vc, SEG, domeR[i], nextR, domeH[i], lgray, light);

                ps.popPose();

                // cumH must grow after each tier so the next one stacks on top.
                cumH += domeH[i];

            }

        }
        ps.pushPose();
        // Turning 90° about Z lays the Y-axis cylinder along X, so it sticks out sideways from the
        // radar.
        ps.translate(RADAR_R - 0.02f, RADAR_H * 0.5f, 0);
        ps.mulPose(Axis.ZP.rotationDegrees(90));
        VehicleGeometryHelper.renderCylinderYCapped(ps, vc, 8, 0.08f, 0.15f, black, light);

        ps.popPose();

        ps.pushPose();
        // Glass lens at x 0.55, set just beyond the black housing.
        ps.translate(0.55f, RADAR_H * 0.5f, 0);
        ps.mulPose(Axis.ZP.rotationDegrees(90));
        VehicleGeometryHelper.renderCylinderYCapped(ps, vc, 8, 0.07f, 0.02f, glass, light);

        ps.popPose();

        // Leaves the radar space; the rails below are placed relative to the body base again.
        ps.popPose();

        // Platform rails
        ps.pushPose();
        // Two black rails, one on each side of the body, inside the TRAVERSE_H offset.
        ps.translate(-(BODY_R_BOT - 0.02f), 0.1f, 0);
        VehicleGeometryHelper.renderBox(ps, vc, 0, 0, -0.03f, 0.04f, BODY_H - 0.48f, 0.06f, black, light);

        ps.popPose();

        ps.pushPose();
        ps.translate(BODY_R_BOT - 0.06f, 0.1f, 0);

        VehicleGeometryHelper.renderBox(ps, vc, 0, 0, -0.03f, 0.04f, BODY_H - 0.48f, 0.06f, black, light);

        ps.popPose();

        // Closes the TRAVERSE_H offset opened before the body.
        ps.popPose();

    }

    @Override
    public void render(BreezeBatteryBlockEntity be, float pt, PoseStack ps,
                       MultiBufferSource bufferSource, int light, int overlay) {
        // A null or removed entity draws nothing.
        if (be == null || be.isRemoved()) return;

        BlockState state = be.getBlockState();
        // Drawing stops if the block is no longer a BreezeBatteryBlock; otherwise the FACING
        // lookup below could fail.
        if (!(state.getBlock() instanceof BreezeBatteryBlock)) return;

        // Meshes are built lazily on the first call, when the block atlas sprites can be looked
        // up.
        ensureCacheBuilt();

        Direction facing = state.getValue(BreezeBatteryBlock.FACING);
        // Yaw, pitch and spin angles are read with the partial tick, so the motion is smooth
        // between ticks.
        float yaw = be.getYaw(pt), pitch = be.getPitch(pt);
        float radarRot = be.getRadarRotation(pt);
        float barrelRot = be.getBarrelRotation(pt);
        boolean firing = be.isFiring();
        boolean flash = be.showMuzzleFlash();

        TextureAtlasSprite iron = sprite(IRON_LOC);
        TextureAtlasSprite black = sprite(BLACK_LOC);
        TextureAtlasSprite glow = sprite(GLOW_LOC);
        TextureAtlasSprite gold = sprite(GOLD_LOC);
        // Must be set before glowSphere runs, because vtx reads these fields.
        cachedGlowU = (glow.getU0() + glow.getU1()) / 2.0f;
        cachedGlowV = (glow.getV0() + glow.getV1()) / 2.0f;

        // All opaque parts, including the LED and flash boxes, go through one cutout buffer on the
        // block atlas.
        VertexConsumer vc = bufferSource.getBuffer(RenderType.entityCutoutNoCull(
            InventoryMenu.BLOCK_ATLAS));

        Matrix4f muzzleMatrix = null;

        ps.pushPose();
        // Moves to the block centre so the turret turns about the block's vertical axis.
        ps.translate(0.5, 0, 0.5);

        // Pedestal -- static mesh
        cachedPedestal.renderEntity(ps, vc, light, overlay);

        // Rotating body (traverse)
        ps.pushPose();
        // Lifts to the pedestal top, then yaws the body and everything nested under it.
        ps.translate(0, PEDESTAL_H, 0);
        ps.mulPose(Axis.YP.rotationDegrees(-yaw));

        // Body assembly -- static mesh (animation via parent transforms)
        cachedBodyAssembly.renderEntity(ps, vc, light, overlay);

        // Active components: radar dish, gun housing, barrels
        ps.pushPose();
        // TRAVERSE_H + BODY_H + domeTopY reaches the dome top built in buildBodyAssembly. The
        // radar rotation is applied only inside this push.
        ps.translate(0, TRAVERSE_H, 0);

        ps.translate(0, BODY_H, 0);
        float domeTopY = 0.59f;
        ps.translate(0, domeTopY, 0);
        ps.mulPose(Axis.YP.rotationDegrees(radarRot));
        // Mast, crossbar and a small black block, drawn fresh each frame in the spinning pose.
        VehicleGeometryHelper.renderCylinderYCapped(ps, vc, 6, 0.025f, 0.12f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -0.2f, 0.10f, -0.015f, 0.4f, 0.04f, 0.03f, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -0.03f, 0.08f, -0.04f, 0.06f, 0.06f, 0.03f, black, light);
        ps.popPose();

        // Gun housing + barrels
        ps.pushPose();
        // The elevation pivot sits 0.42 above the traverse top and TRAVERSE_R + 0.02 = 0.52
        // forward; pitch turns about X here, so the cage, crossbow, drum, muzzle and LED all
        // follow it.
        ps.translate(0, TRAVERSE_H, 0);
        float gunMountY = 0.42000002f;
        ps.translate(0, gunMountY, TRAVERSE_R + 0.02f);
        ps.mulPose(Axis.XP.rotationDegrees(-pitch));

        // Gun housing -- animated via parent rotation; static mesh
        cachedGunHousing.renderEntity(ps, vc, light, overlay);

        ps.pushPose();
        // The core sits 0.90 along the cage and turns about Z by barrelRot and about X by 0.6 ×
        // barrelRot, so it tumbles rather than spinning in one plane.
        ps.translate(0, 0, GUN_HOUSING_L - 0.10f);
        ps.mulPose(Axis.ZP.rotationDegrees(barrelRot));
        ps.mulPose(Axis.XP.rotationDegrees(barrelRot * 0.6f));

        // The breeze core spins with the barrel rotation and is drawn full-bright.
        cachedBarrels.renderEntity(ps, vc, FULL_LIGHT, overlay);

        ps.popPose();
        // Crossbow: struts, rail, bow and bolt (static), then the drum spun with the barrel rotation.
        cachedCrossbow.renderEntity(ps, vc, light, overlay);

        ps.pushPose();
        ps.translate(0, 0.53900003f, 0.56f);
        // The drum turns against the core at 1.5× its rate.
        ps.mulPose(Axis.ZP.rotationDegrees(-barrelRot * 1.5f));

        cachedCrossbowDrum.renderEntity(ps, vc, light, overlay);
        ps.popPose();
        // The muzzle pose is captured only when effects will draw.
        if (flash || firing) {
            // Muzzle matrix at the bolt tip; the flash effects are drawn in this space.
            float muzzleTipZ = 2.3300002f;
            ps.pushPose();
            ps.translate(0, BOW_Y + 0.014f, muzzleTipZ);
            // Copied because the stack is popped before the flash is drawn, and the pose object
            // would no longer describe the muzzle.
            muzzleMatrix = new Matrix4f(ps.last().pose());
            ps.popPose();
        }

        // Fire LED


        ps.pushPose();

        // The LED is inside the pitched gun pose, so it tilts with elevation.
        ps.translate(0, 1.25f + 0.0025f, -0.42999998f);

        // Firing or inactive gives red; active and not firing gives green.
        TextureAtlasSprite led = firing ? sprite(RED_LOC) :
            be.isActive() ? sprite(GREEN_LOC) : sprite(RED_LOC);

        // Tint: (255, 50, 50) when firing or inactive, (50, 255, 50) when active and idle, full
        // alpha and full light.
        VehicleGeometryHelper.renderGlowBox(ps, vc, -0.04f, -0.03f, 0.00f, 0.08f, 0.06f, 0.02f,
                firing ? 255 : be.isActive() ? 50 : 255,
                be.isActive() ? (firing ? 50 : 255) : 50, 50, 255,
                FULL_LIGHT, led);

        ps.popPose();

        // Pops the gun, traverse and block-centre poses in turn, restoring the caller's stack.
        ps.popPose();

        ps.popPose();

        ps.popPose();

        // muzzleMatrix is non-null exactly when flash or firing is true, so this agrees with the
        // capture above.
        boolean hasEffects = (flash || firing) && muzzleMatrix != null;

        // Seeding with the position hash staggers the pulse between turrets.
        float flashTime = be.getBlockPos().hashCode() + pt * 10f;

        // The pulse swings between 0.4 and 1.2, so flashSz1 spans 0.18 to 0.54 and flashSz2 spans
        // 0.28 to 0.84.
        float flashPulse = 0.80f + 0.4f * (float) Math.sin(flashTime * 15f);

        float flashSz1 = 0.45f * flashPulse;

        float flashSz2 = 0.7f * flashPulse;

        PoseStack flashPs = null;

        if (hasEffects) {
            // A fresh stack whose top pose is loaded with the saved muzzle matrix, so the flash is
            // placed in muzzle space.
            flashPs = new PoseStack();

            flashPs.last().pose().set(muzzleMatrix);

        }

        if (hasEffects) {

            // Two thin crossed boxes, one horizontal and one vertical, each 2 × flashSz2 wide and
            // flashSz1 deep along the bolt axis.
            VehicleGeometryHelper.renderGlowBox(flashPs, vc, -flashSz2, -0.02f, 0.00f, flashSz2 * 2, 0.04f, flashSz1,
                    255, 255, 150, 255, FULL_LIGHT, glow);
            VehicleGeometryHelper.renderGlowBox(flashPs, vc, -0.02f, -flashSz2, 0.00f, 0.04f, flashSz2 * 2, flashSz1, 255, 255, 150, 255, FULL_LIGHT, glow);
            flashPs.pushPose();
            // Two more boxes at ±45° give an eight-pointed star.
            flashPs.mulPose(Axis.ZP.rotationDegrees(45));
            VehicleGeometryHelper.renderGlowBox(flashPs, vc, -flashSz1 * 0.7f, -0.015f, 0.00f, flashSz1 * 1.4f, 0.03f, flashSz1 * 0.8f, 255, 220, 100, 255, FULL_LIGHT, glow);
            flashPs.popPose();
            flashPs.pushPose();
            flashPs.mulPose(Axis.ZP.rotationDegrees(-45));
            VehicleGeometryHelper.renderGlowBox(flashPs, vc, -flashSz1 * 0.7f, -0.015f, 0.00f, flashSz1 * 1.4f, 0.03f, flashSz1 * 0.8f, 255, 220, 100, 255, FULL_LIGHT, glow);
            flashPs.popPose();

            // A small white core box at the muzzle.
            VehicleGeometryHelper.renderGlowBox(flashPs, vc, -0.06f, -0.06f, 0.00f, 0.12f, 0.12f, 0.05f,
                    255, 255, 255, 255, FULL_LIGHT, glow);
        }

        // Muzzle blast — glowing wisps burst from the muzzle.
        if (hasEffects) {
            // The wisps use a translucent emissive buffer so their partial alpha blends.
            VertexConsumer glowVc = bufferSource.getBuffer(RenderType.entityTranslucentEmissive(
                InventoryMenu.BLOCK_ATLAS));
            // A large dim orange cross (alpha 70) and a smaller brighter yellow one (alpha 130),
            // both set slightly ahead of the muzzle.
            glowSphere(flashPs, glowVc, 0, 0, flashSz1 * 0.3f, flashSz2 * 2.8f, 255, 120, 10, 70);
            glowSphere(flashPs, glowVc, 0, 0, flashSz1 * 0.3f, flashSz2 * 1.8f, 255, 200, 50, 130);
        }


    }

    /**
     * Tapered pedestal wall with caps, a wide base flange, two iron trim bands, and bolts around
     * the base.
     */
    private void renderPedestal(PoseStack ps, VertexConsumer vc,
                                 TextureAtlasSprite iron, TextureAtlasSprite dgray,
                                 TextureAtlasSprite deep, int light) {
        renderTaperedCylinder(ps, vc, SEG_HI, PEDESTAL_R_BOT, PEDESTAL_R_TOP, PEDESTAL_H, dgray, light);
        renderCapY(ps, vc, SEG_HI, PEDESTAL_R_BOT, 0, dgray, light, false);
        renderCapY(ps, vc, SEG_HI, PEDESTAL_R_TOP, PEDESTAL_H, dgray, light, true);
        ps.pushPose();
        // The base flange and the bolts sit 0.04 below the block floor.
        ps.translate(0, -0.04f, 0);
        VehicleGeometryHelper.renderCylinderYCapped(ps, vc, SEG, PEDESTAL_R_BOT + 0.10f, 0.04f, iron, light);
        ps.popPose();
        VehicleGeometryHelper.renderCylinderY(ps, vc, SEG, PEDESTAL_R_BOT + 0.03f, 0.05f, iron, light);
        ps.pushPose();
        ps.translate(0, PEDESTAL_H - 0.05f, 0);
        VehicleGeometryHelper.renderCylinderY(ps, vc, SEG, PEDESTAL_R_TOP + 0.03f, 0.05f, iron, light);
        ps.popPose();
        // Six bolts 60° apart on a 0.71 radius (PEDESTAL_R_BOT + 0.06), within the flange's 0.75
        // radius.
        for (int i = 0; i < 6; i++) {
            float ang = (float) (i * Math.PI * 2 / 6);
            float bx = (float) Math.cos(ang) * (PEDESTAL_R_BOT + 0.06f);
            float bz = (float) Math.sin(ang) * (PEDESTAL_R_BOT + 0.06f);
            ps.pushPose();
            ps.translate(bx, -0.04f, bz);
            VehicleGeometryHelper.renderCylinderYCapped(ps, vc, 6, 0.03f, 0.06f, iron, light);
            ps.popPose();
        }
    }

    /**
     * Emits one side quad per segment from rBot at y = 0 to rTop at height, using the helper's cos
     * and sin of segment i and the next segment n.
     */
    private void renderTaperedCylinder(PoseStack ps, VertexConsumer vc,
                                        int segments, float rBot, float rTop, float height,
                                        TextureAtlasSprite sp, int light) {
        Matrix4f m = ps.last().pose();
        for (int i = 0; i < segments; i++) {
            // Wrapping n to 0 on the last segment closes the ring.
            int n = (i + 1) % segments;
            float x1b = rBot * VehicleGeometryHelper.cos(i, segments), z1b = rBot * VehicleGeometryHelper.sin(i, segments);
            float x2b = rBot * VehicleGeometryHelper.cos(n, segments), z2b = rBot * VehicleGeometryHelper.sin(n, segments);
            float x1t = rTop * VehicleGeometryHelper.cos(i, segments), z1t = rTop * VehicleGeometryHelper.sin(i, segments);
            float x2t = rTop * VehicleGeometryHelper.cos(n, segments), z2t = rTop * VehicleGeometryHelper.sin(n, segments);
            // The normal points out through the segment's middle: the average of its two edge
            // directions, scaled to unit length. It has no Y part, so the taper's slope is not
            // reflected in it.
            float nx = (VehicleGeometryHelper.cos(i, segments) + VehicleGeometryHelper.cos(n, segments)) / 2.0f;
            float nz = (VehicleGeometryHelper.sin(i, segments) + VehicleGeometryHelper.sin(n, segments)) / 2.0f;
            float len = (float) Math.sqrt(nx * nx + nz * nz);
            // Guards the division when the two edge directions cancel.
            if (len > 0) { nx /= len; nz /= len; }
            VehicleGeometryHelper.addQuad(vc, m, x1b, 0, z1b, x2b, 0, z2b, x2t, height, z2t, x1t, height, z1t,
                sp, light, nx, 0, nz);
        }
    }

    /**
     * A triangle fan from the centre to each pair of rim points at height y.
     */
    private void renderCapY(PoseStack ps, VertexConsumer vc,
                             int segments, float radius, float y,
                             TextureAtlasSprite sp, int light, boolean top) {
        Matrix4f m = ps.last().pose();
        for (int i = 0; i < segments; i++) {
            int n = (i + 1) % segments;
            float x1 = radius * VehicleGeometryHelper.cos(i, segments), z1 = radius * VehicleGeometryHelper.sin(i, segments);
            float x2 = radius * VehicleGeometryHelper.cos(n, segments), z2 = radius * VehicleGeometryHelper.sin(n, segments);
            if (top) {
                VehicleGeometryHelper.addTri(vc, m, 0, y, 0, x1, y, z1, x2, y, z2, sp, light, 0, 1, 0);
            } else {
                // Swapping the rim points reverses the winding so the bottom face points down,
                // matching the -1 normal.
                VehicleGeometryHelper.addTri(vc, m, 0, y, 0, x2, y, z2, x1, y, z1, sp, light, 0, -1, 0);
            }
        }
    }

    /**
     * Returns {muzzle x, y, z, beam length, beam yaw, beam pitch, pulse, animT} in block-local
     * coordinates, or null when there is no target or the muzzle is within 0.5 of it.
     */
    private float[] computeTracerData(BreezeBatteryBlockEntity be, float pt) {
        Vec3 tgt = be.getTargetPosition();
        if (tgt == null) return null;
        float yaw = be.getYaw(pt);
        float pitch = be.getPitch(pt);
        // Angles are negated in the same way as the yaw and pitch rotations in render.
        float yawRad = (float) java.lang.Math.toRadians(-yaw);
        float pitchRad = (float) java.lang.Math.toRadians(-pitch);
        float muzzleDist = 2.8500001f;
        float gunH = 1.02f;
        float cosPitch = (float) Math.cos(pitchRad), sinPitch = (float) Math.sin(pitchRad);
        float cosYaw = (float) Math.cos(yawRad), sinYaw = (float) Math.sin(yawRad);
        float fwdZ = muzzleDist * cosPitch, fwdY = muzzleDist * sinPitch;
        // Block-local muzzle position. Example: yaw 0 and pitch 0 give (0.5, 1.02, 3.35).
        float mx = 0.5f + fwdZ * sinYaw, my = gunH + fwdY, mz = 0.5f + fwdZ * cosYaw;
        // The target is made block-relative so it shares a frame with the muzzle.
        float ex = (float)(tgt.x - be.getBlockPos().getX());
        float ey = (float)(tgt.y - be.getBlockPos().getY());
        float ez = (float)(tgt.z - be.getBlockPos().getZ());
        float dx = ex - mx, dy = ey - my, dz = ez - mz;
        float beamLen = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (beamLen < 0.5f) return null;
        float dirX = dx / beamLen, dirY = dy / beamLen, dirZ = dz / beamLen;
        double hDist = Math.sqrt((double) dirX * dirX + (double) dirZ * dirZ);
        // Beam yaw and pitch in degrees. A target straight along +Z from the muzzle gives 0 and 0.
        float bYaw = (float) Math.toDegrees(Math.atan2(-dirX, dirZ));
        float bPitch = (float) Math.toDegrees(Math.atan2(dirY, hDist));
        // Masking to 0..4095 keeps the float small enough for a smooth sine.
        float time = (be.getBlockPos().hashCode() & 0xFFF) + pt;
        float pulse = 0.8f + 0.2f * (float) Math.sin(time * 8f);
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        long gameTime = mc.level != null ? mc.level.getGameTime() : 0L;
        // Cycles from 0 to 1 over every three game ticks, smoothed by the partial tick. It is
        // 0-based when no level is loaded.
        float animT = ((gameTime % 3L) + pt) / 3f;
        return new float[]{mx, my, mz, beamLen, bYaw, bPitch, pulse, animT};
    }

    // Pre-computed cos/sin for 6-side bullet cylinder
    private static final float[] BULLET_COS = new float[6];
    /**
     * Unit-circle points at 60° steps.
     */
    private static final float[] BULLET_SIN = new float[6];
    static {
        for (int i = 0; i < 6; i++) {
            double ang = i * 2.0 * Math.PI / 6;
            BULLET_COS[i] = (float) Math.cos(ang);
            BULLET_SIN[i] = (float) Math.sin(ang);
        }
    }

    /**
     * Despite the name, emits three axis-aligned squares centred on (x, y, z) with half-size r, in
     * the XY, YZ and XZ planes: twelve vertices, read as three quads.
     */
    private void glowSphere(PoseStack ps, VertexConsumer vc,
                                 float x, float y, float z, float r,
                                 int cr, int cg, int cb, int ca) {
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
     * Every vertex samples the glowstone centre set in render, gets full light and no overlay, and
     * takes an up normal.
     */
    private void vtx(VertexConsumer vc, Matrix4f m, float x, float y, float z, int r, int g, int b, int a) {
        vc.addVertex(m, x, y, z).setColor(r, g, b, a).setUv(cachedGlowU, cachedGlowV)
            .setOverlay(OverlayTexture.NO_OVERLAY).setLight(FULL_LIGHT).setNormal(0, 1, 0);
    }

    /**
     * Every sprite lookup goes through SpriteCache, keyed by location.
     */
    private static TextureAtlasSprite sprite(ResourceLocation loc) { return SpriteCache.get(loc); }

    /**
     * Returns 192 blocks, the distance whose square is TRACER_GLOW_RENDER_DISTANCE_SQ.
     */
    public int getViewDistance() {
        return 192;
    }

    @Override
    public boolean shouldRenderOffScreen(BreezeBatteryBlockEntity blockEntity) {
        // Returning false leaves culling to getRenderBoundingBox.
        return false;
    }

    @Override
    public AABB getRenderBoundingBox(BreezeBatteryBlockEntity blockEntity) {
        // A null entity gets a zero-size box at the world origin.
        if (blockEntity == null) {
            return new AABB(0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D);
        }

        AABB box = new AABB(blockEntity.getBlockPos()).inflate(IDLE_RENDER_XZ, IDLE_RENDER_Y, IDLE_RENDER_XZ);
        // Without firing or flash, the idle 5×7×5 box is enough.
        if (!blockEntity.isFiring() && !blockEntity.showMuzzleFlash()) {
            return box;
        }

        var target = blockEntity.getTargetPosition();
        // Otherwise the box grows to cover the target plus 2. Example: block at (0, 64, 0) and
        // target at (10, 70, 0) give (-2, 61, -2) to (12, 72, 3).
        return target == null ? box : box.minmax(new AABB(target, target).inflate(ACTIVE_EFFECT_PADDING));
    }
}
