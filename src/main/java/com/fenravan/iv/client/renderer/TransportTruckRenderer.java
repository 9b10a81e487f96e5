/*
 * Draws a box truck entirely from block-atlas sprites and helper-built boxes, cylinders and
 * extrusions. render lifts the model, applies the interpolated yaw and samples the entity's
 * animation state once. It then draws the undercarriage and wheels, and pushes a second pose that
 * adds suspension, engine vibration, pitch and roll for every part mounted on the body. Each
 * helper pushes and pops any transform it adds inside try/finally, so the next helper starts from
 * the same frame. In the local frame the cab and headlights sit toward negative X, the cargo doors
 * and brake lights toward positive X, and Z runs across the width.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.entity.vehicle.TransportTruckEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.InventoryMenu;

public final class TransportTruckRenderer extends EntityRenderer<TransportTruckEntity> {
    /**
     * Wheels are drawn with their centres at local y=0, so this lift of 0.52 leaves the bottom of
     * a 0.50-radius tire 0.02 above the entity origin.
     */
    private static final float GROUND_OFFSET = 0.52f;
    /**
     * Shared by all ten wheels drawn in renderWheels; changing it without GROUND_OFFSET moves the
     * tires into or off the ground.
     */
    private static final float WHEEL_RADIUS = 0.50f;
    private static final float WHEEL_HALF_WIDTH = 0.16f;

    /**
     * Outline extruded by renderCab to form the cab shell. In each pair the second value rises
     * from -1.08 to 1.08 and back down with matching magnitudes, so the shape is symmetric about
     * zero in that coordinate.
     */
    private static final float[][] CAB_PROFILE = {
        {0.48f, -0.92f}, {0.58f, -1.08f}, {2.16f, -1.08f}, {2.48f, -0.86f},
        {2.60f, 0.00f}, {2.48f, 0.86f}, {2.16f, 1.08f}, {0.58f, 1.08f}, {0.48f, 0.92f}
    };
    /**
     * Both hood outlines hold seven points. HOOD_FRONT is smaller in both coordinates and is
     * passed alongside -3.45 in renderCab, so the hood narrows toward the front of the truck.
     */
    private static final float[][] HOOD_REAR = {{0.52f, -0.98f}, {1.50f, -0.98f}, {1.70f, -0.78f}, {1.76f, 0.00f}, {1.70f, 0.78f}, {1.50f, 0.98f}, {0.52f, 0.98f}};
    private static final float[][] HOOD_FRONT = {{0.50f, -0.90f}, {1.28f, -0.90f}, {1.40f, -0.70f}, {1.44f, 0.00f}, {1.40f, 0.70f}, {1.28f, 0.90f}, {0.50f, 0.90f}};

    public TransportTruckRenderer(EntityRendererProvider.Context context) {
        super(context);
        // A 2.35-block shadow radius at 0.82 strength, sized for the long body rather than a
        // single block.
        this.shadowRadius = 2.35f;
        this.shadowStrength = 0.82f;
    }

    @Override
    public void render(TransportTruckEntity entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        // The outer push is popped in finally, so an exception in any part helper still leaves the
        // caller's PoseStack balanced.
        poseStack.pushPose();
        try {
            poseStack.translate(0.0, GROUND_OFFSET, 0.0);
            // Yaw is interpolated between the previous and current tick for smooth motion. At yaw
            // 0 this gives a 90° turn about Y, which maps local -X onto +Z, the direction an
            // entity faces at yaw 0, so the cab leads.
            float yaw = -Mth.lerp(partialTick, entity.yRotO, entity.getYRot()) + 90.0f;
            poseStack.mulPose(Axis.YP.rotationDegrees(yaw));

            // Opaque parts go to a cutout, no-cull buffer and windows to a translucent buffer.
            // Both are bound to the block atlas, so the UVs of sprites from spr are valid in
            // either.
            VertexConsumer solid = buffers.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));
            VertexConsumer glass = buffers.getBuffer(RenderType.entityTranslucentCull(InventoryMenu.BLOCK_ATLAS));
            // Every animated value is sampled once with the same partialTick, so all parts in a
            // frame agree on one interpolated state.
            float steering = entity.getSteering(partialTick);
            float wheelRotation = entity.getWheelRotation(partialTick);
            float suspension = entity.getSuspensionOffset(partialTick);
            float bodyPitch = entity.getBodyPitch(partialTick);
            float bodyRoll = entity.getBodyRoll(partialTick);
            float engineLoad = entity.getEngineLoad(partialTick);
            float doorProgress = entity.getCargoDoorProgress(partialTick);

            // Drawn before the inner push, so axles and wheels stay put while the body bounces,
            // pitches and rolls above them.
            renderUndercarriage(poseStack, solid, packedLight);
            renderWheels(poseStack, solid, packedLight, steering, wheelRotation);

            poseStack.pushPose();
            try {
                // A sine of continuous time (tickCount plus partialTick) at 1.75 radians per tick,
                // scaled by load. At engineLoad 1 the body shakes at most ±0.008 blocks, with a
                // period of about 3.6 ticks; with the engine off the offset is zero.
                float engineVibration = entity.isEngineRunning() ? Mth.sin((entity.tickCount + partialTick) * 1.75f) * engineLoad * 0.008f : 0.0f;
                poseStack.translate(0.0f, suspension + engineVibration, 0.0f);
                // Pitch about Z tilts the body along its length and roll about X tilts it
                // sideways. Both pivot at the translated suspension height, and roll is applied in
                // the already-pitched frame.
                poseStack.mulPose(Axis.ZP.rotationDegrees(bodyPitch));
                poseStack.mulPose(Axis.XP.rotationDegrees(bodyRoll));
                renderChassisBody(poseStack, solid, packedLight);
                renderCab(poseStack, solid, glass, packedLight, entity.isEngineRunning());
                // The cargo load and the money flag together decide how many crates are drawn and
                // whether the bag appears.
                renderCargoBody(poseStack, solid, packedLight, entity.getCargoLoad(), entity.hasMoneyCargo(), doorProgress);
                renderExteriorDetails(poseStack, solid, packedLight, engineLoad);
                renderLighting(poseStack, solid, packedLight, entity.isEngineRunning(), entity.getBrakeIntensity(partialTick), entity.isReversing(), entity.tickCount);
            } finally {
                poseStack.popPose();
            }
        } finally {
            poseStack.popPose();
        }
        // Called after both pops, so the base renderer, such as the name tag, works in the
        // untransformed entity frame.
        super.render(entity, entityYaw, partialTick, poseStack, buffers, packedLight);
    }

    /**
     * Builds the unsprung frame: two long rails, five crossmembers, three axle beams with hubs and
     * a single drive shaft.
     */
    private static void renderUndercarriage(PoseStack poseStack, VertexConsumer vertexConsumer, int light) {
        TextureAtlasSprite frame = spr("block/deepslate_tiles");
        TextureAtlasSprite steel = spr("block/iron_block");
        TextureAtlasSprite dark = spr("block/black_concrete");
        VehicleGeometryHelper.renderBox(poseStack, vertexConsumer, -2.75f, 0.20f, -0.72f, 6.15f, 0.20f, 0.18f, frame, light);
        VehicleGeometryHelper.renderBox(poseStack, vertexConsumer, -2.75f, 0.20f, 0.54f, 6.15f, 0.20f, 0.18f, frame, light);
        for (float x : new float[] {-2.25f, -0.75f, 0.85f, 2.15f, 3.10f}) {
            VehicleGeometryHelper.renderBox(poseStack, vertexConsumer, x, 0.18f, -0.70f, 0.14f, 0.18f, 1.40f, steel, light);
        }
        // These three X values are the axle positions also used by renderWheels and by the
        // mudguards in renderExteriorDetails. Moving an axle means updating all three lists.
        for (float x : new float[] {-2.05f, 1.65f, 2.72f}) {
            VehicleGeometryHelper.renderBox(poseStack, vertexConsumer, x - 0.10f, -0.02f, -1.16f, 0.20f, 0.20f, 2.32f, steel, light);
            poseStack.pushPose();
            try {
                // The cylinder helper takes no position, so each hub is translated to its axle
                // first. The push and pop keep that translation from accumulating across
                // iterations.
                poseStack.translate(x, 0.08f, 0.0f);
                VehicleGeometryHelper.renderCylinderXCapped(poseStack, vertexConsumer, 14, 0.24f, 0.34f, dark, light);
            } finally { poseStack.popPose(); }
        }
        poseStack.pushPose();
        try {
            poseStack.translate(0.30f, 0.08f, 0.0f);
            VehicleGeometryHelper.renderCylinderXCapped(poseStack, vertexConsumer, 12, 0.09f, 3.10f, steel, light);
        } finally { poseStack.popPose(); }
    }

    /**
     * Lower body slabs, bumper bars at both ends and side skirts. Called inside the body pose, so
     * they follow suspension and tilt.
     */
    private static void renderChassisBody(PoseStack poseStack, VertexConsumer vertexConsumer, int light) {
        TextureAtlasSprite blue = spr("block/blue_concrete");
        TextureAtlasSprite darkBlue = spr("block/blue_terracotta");
        TextureAtlasSprite black = spr("block/black_concrete");
        TextureAtlasSprite steel = spr("block/iron_block");
        VehicleGeometryHelper.renderBox(poseStack, vertexConsumer, -3.48f, 0.40f, -1.03f, 7.05f, 0.24f, 2.06f, darkBlue, light);
        VehicleGeometryHelper.renderBox(poseStack, vertexConsumer, -3.52f, 0.57f, -1.10f, 7.13f, 0.12f, 2.20f, blue, light);
        VehicleGeometryHelper.renderBox(poseStack, vertexConsumer, -3.58f, 0.28f, -1.12f, 0.18f, 0.34f, 2.24f, steel, light);
        VehicleGeometryHelper.renderBox(poseStack, vertexConsumer, 3.48f, 0.28f, -1.12f, 0.18f, 0.34f, 2.24f, steel, light);
        for (float z : new float[] {-1.12f, 1.02f}) {
            VehicleGeometryHelper.renderBox(poseStack, vertexConsumer, -1.30f, 0.38f, z, 2.35f, 0.34f, 0.10f, black, light);
        }
    }

    /**
     * The cab shell, hood, windows, seats, dashboard, steering wheel and mirrors. Only the
     * windshield and side windows use the glass buffer. The dashboard display sprite switches from
     * gray to lime while the engine runs.
     */
    private static void renderCab(PoseStack poseStack, VertexConsumer solid, VertexConsumer glass, int light, boolean engineRunning) {
        TextureAtlasSprite blue = spr("block/blue_concrete");
        TextureAtlasSprite darkBlue = spr("block/blue_terracotta");
        TextureAtlasSprite black = spr("block/black_concrete");
        TextureAtlasSprite steel = spr("block/iron_block");
        TextureAtlasSprite window = spr("block/light_blue_stained_glass");
        TextureAtlasSprite seat = spr("block/gray_wool");
        TextureAtlasSprite dashboard = spr("block/polished_blackstone");
        TextureAtlasSprite display = spr(engineRunning ? "block/lime_concrete" : "block/gray_concrete");

        VehicleGeometryHelper.renderExtrudedProfileCapped(poseStack, solid, CAB_PROFILE, -2.62f, -0.42f, blue, light);
        VehicleGeometryHelper.renderMorphedExtrusionCapped(poseStack, solid, HOOD_FRONT, HOOD_REAR, -3.45f, -2.56f, darkBlue, light);
        VehicleGeometryHelper.renderBox(poseStack, glass, -2.66f, 1.48f, -0.82f, 0.075f, 0.72f, 1.64f, window, light);
        for (float z : new float[] {-1.095f, 1.025f}) {
            VehicleGeometryHelper.renderBox(poseStack, solid, -2.52f, 1.35f, z, 1.48f, 0.92f, 0.07f, black, light);
            // On the negative-Z side the glass is moved a further 0.01 toward negative Z. On the
            // positive side it keeps the frame's z and differs only by its 0.075 thickness against
            // the frame's 0.07.
            VehicleGeometryHelper.renderBox(poseStack, glass, -2.45f, 1.42f, z + (z < 0.0f ? -0.01f : 0.0f), 1.32f, 0.74f, 0.075f, window, light);
        }
        VehicleGeometryHelper.renderBox(poseStack, solid, -2.70f, 2.30f, -0.96f, 2.38f, 0.15f, 1.92f, darkBlue, light);
        for (float z : new float[] {-1.13f, 1.05f}) {
            // Drawn once per side. The steel piece on the negative side is moved 0.025 further
            // out, the same one-sided adjustment used for the windows.
            VehicleGeometryHelper.renderBox(poseStack, solid, -1.05f, 0.76f, z, 0.04f, 1.42f, 0.05f, black, light);
            VehicleGeometryHelper.renderBox(poseStack, solid, -1.42f, 1.18f, z + (z < 0.0f ? -0.025f : 0.0f), 0.34f, 0.08f, 0.075f, steel, light);
            VehicleGeometryHelper.renderBox(poseStack, solid, -2.38f, 0.30f, z, 1.60f, 0.13f, 0.16f, steel, light);
        }
        for (float z : new float[] {-0.66f, 0.20f}) {
            VehicleGeometryHelper.renderBox(poseStack, solid, -1.72f, 0.78f, z, 0.68f, 0.58f, 0.52f, seat, light);
            VehicleGeometryHelper.renderBox(poseStack, solid, -1.62f, 1.22f, z + 0.06f, 0.48f, 0.52f, 0.40f, black, light);
        }
        VehicleGeometryHelper.renderBox(poseStack, solid, -2.45f, 1.06f, -0.88f, 0.45f, 0.35f, 1.76f, dashboard, light);
        VehicleGeometryHelper.renderBox(poseStack, solid, -2.49f, 1.25f, -0.62f, 0.05f, 0.16f, 0.44f, display, light);
        VehicleGeometryHelper.renderBox(poseStack, solid, -2.49f, 1.25f, 0.18f, 0.05f, 0.16f, 0.32f, display, light);
        // The ring and its shaft share one translate and an 18° tilt about Z, so they stay
        // aligned. The pose is popped before the mirrors are drawn.
        poseStack.pushPose();
        try {
            poseStack.translate(-2.12f, 1.32f, -0.42f);
            poseStack.mulPose(Axis.ZP.rotationDegrees(18.0f));
            VehicleGeometryHelper.renderRing3DX(poseStack, solid, 18, 0.20f, 0.28f, 0.07f, black, light);
            VehicleGeometryHelper.renderCylinderXCapped(poseStack, solid, 10, 0.055f, 0.38f, steel, light);
        } finally { poseStack.popPose(); }
        // The sides are asymmetric: the negative-Z arm is 0.34 long against 0.22, and its mirror
        // head is offset by -0.16 rather than +0.08.
        for (float z : new float[] {-1.42f, 1.20f}) {
            VehicleGeometryHelper.renderBox(poseStack, solid, -2.32f, 1.55f, z, 0.08f, 0.10f, z < 0.0f ? 0.34f : 0.22f, steel, light);
            VehicleGeometryHelper.renderRoundedBox(poseStack, solid, 4, -2.46f, 1.52f, z + (z < 0.0f ? -0.16f : 0.08f), 0.22f, 0.42f, 0.12f, 0.04f, black, light);
        }
    }

    /**
     * The cargo box with its floor, roof, walls, ribs, ceiling lamps, load, rear frame, shutter
     * and tail lift. The shutter and the lift are both driven by the same doorProgress.
     */
    private static void renderCargoBody(PoseStack poseStack, VertexConsumer vertexConsumer, int light, int cargoLoad, boolean hasMoney, float doorProgress) {
        TextureAtlasSprite blue = spr("block/blue_concrete");
        TextureAtlasSprite darkBlue = spr("block/blue_terracotta");
        TextureAtlasSprite aluminum = spr("block/iron_block");
        TextureAtlasSprite floor = spr("block/smooth_stone");
        TextureAtlasSprite black = spr("block/black_concrete");
        TextureAtlasSprite lamp = spr("block/sea_lantern");
        VehicleGeometryHelper.renderBox(poseStack, vertexConsumer, -0.34f, 0.67f, -1.16f, 3.94f, 0.14f, 2.32f, floor, light);
        VehicleGeometryHelper.renderBox(poseStack, vertexConsumer, -0.34f, 2.63f, -1.16f, 3.94f, 0.17f, 2.32f, darkBlue, light);
        for (float z : new float[] {-1.19f, 1.09f}) {
            VehicleGeometryHelper.renderBox(poseStack, vertexConsumer, -0.34f, 0.79f, z, 3.94f, 0.56f, 0.10f, blue, light);
            VehicleGeometryHelper.renderBox(poseStack, vertexConsumer, -0.34f, 2.50f, z, 3.94f, 0.15f, 0.10f, blue, light);
            // Side posts step by 0.70 from -0.15 and stop once x would pass 3.35.
            for (float x = -0.15f; x <= 3.35f; x += 0.70f) {
                VehicleGeometryHelper.renderBox(poseStack, vertexConsumer, x, 1.34f, z, 0.08f, 1.17f, 0.10f, aluminum, light);
            }
        }
        VehicleGeometryHelper.renderBox(poseStack, vertexConsumer, -0.38f, 0.72f, -1.18f, 0.15f, 2.06f, 2.36f, blue, light);
        // The 0.78 step gives ribs at 0.10, 0.88, 1.66 and 2.44 on each side; the next value,
        // 3.22, exceeds 3.20.
        for (float x = 0.10f; x <= 3.20f; x += 0.78f) {
            VehicleGeometryHelper.renderBox(poseStack, vertexConsumer, x, 0.84f, -1.08f, 0.07f, 1.70f, 0.08f, aluminum, light);
            VehicleGeometryHelper.renderBox(poseStack, vertexConsumer, x, 0.84f, 1.00f, 0.07f, 1.70f, 0.08f, aluminum, light);
        }
        for (float x : new float[] {0.45f, 1.55f, 2.65f}) {
            VehicleGeometryHelper.renderGlowBox(poseStack, vertexConsumer, x, 2.48f, -0.22f, 0.42f, 0.06f, 0.44f, 255, 250, 210, 255, light, lamp);
        }
        // When the money bag is shown it takes one unit of load, and the result is clamped at
        // zero. For example, a load of 15 with money gives 14 crates, and a load of 1 with money
        // gives none.
        int crateCount = Math.max(0, cargoLoad - (hasMoney ? 1 : 0));
        MarketplaceCarrierRenderHelper.renderCrates(poseStack, vertexConsumer, light, crateCount, -0.05f, 0.84f, -0.92f, 4, 0.82f, 0.92f, 0.68f);
        // A second, higher tier gets only the surplus over 12; a count of 14 puts 2 crates on it.
        // The first call still receives the full count, so how many crates it draws is decided
        // inside renderCrates.
        if (crateCount > 12) {
            MarketplaceCarrierRenderHelper.renderCrates(poseStack, vertexConsumer, light, crateCount - 12, 0.02f, 1.55f, -0.82f, 4, 0.82f, 0.82f, 0.56f);
        }
        if (hasMoney) {
            MarketplaceCarrierRenderHelper.renderMoneyBag(poseStack, vertexConsumer, light, 2.98f, 0.84f, 0.0f, 0.80f);
        }
        VehicleGeometryHelper.renderBox(poseStack, vertexConsumer, 3.53f, 0.77f, -1.20f, 0.15f, 2.02f, 0.16f, aluminum, light);
        VehicleGeometryHelper.renderBox(poseStack, vertexConsumer, 3.53f, 0.77f, 1.04f, 0.15f, 2.02f, 0.16f, aluminum, light);
        VehicleGeometryHelper.renderBox(poseStack, vertexConsumer, 3.53f, 2.62f, -1.20f, 0.15f, 0.17f, 2.40f, aluminum, light);
        renderRollShutter(poseStack, vertexConsumer, light, doorProgress, aluminum, black);
        renderTailLift(poseStack, vertexConsumer, light, doorProgress, darkBlue, aluminum);
    }

    /**
     * Nine slats start 0.205 apart from y=0.78 and all rise by up to 1.68 as progress goes from 0
     * to 1. Each slat is capped so that the opened ones stack 0.035 apart below 2.53.
     */
    private static void renderRollShutter(PoseStack poseStack, VertexConsumer vertexConsumer, int light, float progress, TextureAtlasSprite shutter, TextureAtlasSprite seal) {
        int slats = 9;
        float baseY = 0.78f;
        float slatHeight = 0.205f;
        float travel = 1.68f * Mth.clamp(progress, 0.0f, 1.0f);
        for (int i = 0; i < slats; i++) {
            float y = baseY + i * slatHeight + travel;
            // Worked at full progress: slat 8 would reach 0.78 + 1.64 + 1.68 = 4.10 and is capped
            // at 2.53, while slat 0 reaches 2.46 and is capped at 2.53 - 8 × 0.035 = 2.25. When
            // closed, every slat keeps its base height, because the top one sits at 2.42, below
            // its cap.
            y = Math.min(y, 2.53f - (slats - 1 - i) * 0.035f);
            VehicleGeometryHelper.renderBox(poseStack, vertexConsumer, 3.60f, y, -1.04f, 0.095f, 0.17f, 2.08f, shutter, light);
            VehicleGeometryHelper.renderBox(poseStack, vertexConsumer, 3.695f, y, -1.04f, 0.025f, 0.025f, 2.08f, seal, light);
        }
    }

    /**
     * The lift is hinged at the rear sill. Unlike the shutter, progress is not clamped here, so
     * values outside 0 to 1 turn the platform beyond its two end poses.
     */
    private static void renderTailLift(PoseStack poseStack, VertexConsumer vertexConsumer, int light, float progress, TextureAtlasSprite platform, TextureAtlasSprite rails) {
        poseStack.pushPose();
        try {
            poseStack.translate(3.63f, 0.74f, 0.0f);
            // Progress 0 gives -88°, holding the platform nearly vertical against the doors.
            // Progress 1 gives 0°, laying it level, and 0.5 gives -44°.
            poseStack.mulPose(Axis.ZP.rotationDegrees(-88.0f + progress * 88.0f));
            VehicleGeometryHelper.renderBox(poseStack, vertexConsumer, 0.0f, -0.08f, -1.03f, 1.15f, 0.16f, 2.06f, platform, light);
            VehicleGeometryHelper.renderBox(poseStack, vertexConsumer, 0.08f, 0.08f, -0.99f, 1.00f, 0.07f, 0.10f, rails, light);
            VehicleGeometryHelper.renderBox(poseStack, vertexConsumer, 0.08f, 0.08f, 0.89f, 1.00f, 0.07f, 0.10f, rails, light);
        } finally { poseStack.popPose(); }
    }

    /**
     * Front grille and bumper, two rings, white plates at both ends, two rounded side boxes, an
     * exhaust stack, fenders over each axle and rear flaps.
     */
    private static void renderExteriorDetails(PoseStack poseStack, VertexConsumer vertexConsumer, int light, float engineLoad) {
        TextureAtlasSprite steel = spr("block/iron_block");
        TextureAtlasSprite black = spr("block/black_concrete");
        TextureAtlasSprite fuel = spr("block/light_gray_concrete");
        TextureAtlasSprite grille = spr("block/polished_blackstone_bricks");
        VehicleGeometryHelper.renderBox(poseStack, vertexConsumer, -3.53f, 0.76f, -0.72f, 0.08f, 0.52f, 1.44f, grille, light);
        VehicleGeometryHelper.renderBox(poseStack, vertexConsumer, -3.59f, 0.37f, -1.10f, 0.15f, 0.25f, 2.20f, steel, light);
        for (float z : new float[] {-0.74f, 0.62f}) {
            poseStack.pushPose();
            try {
                poseStack.translate(-3.72f, 0.40f, z);
                poseStack.mulPose(Axis.YP.rotationDegrees(90.0f));
                VehicleGeometryHelper.renderRing3DX(poseStack, vertexConsumer, 12, 0.075f, 0.12f, 0.04f, black, light);
            } finally { poseStack.popPose(); }
        }
        VehicleGeometryHelper.renderBox(poseStack, vertexConsumer, -3.67f, 0.45f, -0.32f, 0.035f, 0.18f, 0.64f, spr("block/white_concrete"), light);
        VehicleGeometryHelper.renderBox(poseStack, vertexConsumer, 3.69f, 0.52f, -0.34f, 0.035f, 0.18f, 0.68f, spr("block/white_concrete"), light);
        VehicleGeometryHelper.renderRoundedBox(poseStack, vertexConsumer, 5, -0.15f, 0.02f, -1.30f, 1.28f, 0.50f, 0.30f, 0.10f, fuel, light);
        VehicleGeometryHelper.renderRoundedBox(poseStack, vertexConsumer, 4, 0.15f, 0.03f, 1.02f, 0.92f, 0.48f, 0.28f, 0.07f, black, light);
        poseStack.pushPose();
        try {
            poseStack.translate(-0.12f, 1.56f, 1.17f);
            VehicleGeometryHelper.renderCylinderYCapped(poseStack, vertexConsumer, 14, 0.12f, 1.82f, steel, light);
            // The inner black cylinder grows with load, from 1.90 at rest to 1.92 at engineLoad 1,
            // so it always rises above the 1.82 steel sleeve.
            VehicleGeometryHelper.renderCylinderYCapped(poseStack, vertexConsumer, 12, 0.075f, 1.90f + engineLoad * 0.02f, black, light);
        } finally { poseStack.popPose(); }
        // Uses the same axle X values as renderUndercarriage, once for each side.
        for (float x : new float[] {-2.05f, 1.65f, 2.72f}) {
            for (float z : new float[] {-1.24f, 1.12f}) {
                VehicleGeometryHelper.renderBox(poseStack, vertexConsumer, x - 0.64f, 0.40f, z, 1.28f, 0.12f, 0.10f, black, light);
            }
        }
        for (float z : new float[] {-1.25f, 1.13f}) {
            VehicleGeometryHelper.renderBox(poseStack, vertexConsumer, 3.18f, -0.03f, z, 0.12f, 0.54f, 0.10f, black, light);
        }
    }

    /**
     * Only the front axle at -2.05 steers, turning by steering × 28°; a steering value of 0.5
     * gives 14°. The two rear axles carry dual wheels at |z| 1.02 and 1.29. leftSide is true for
     * the negative-Z wheels.
     */
    private static void renderWheels(PoseStack poseStack, VertexConsumer vertexConsumer, int light, float steering, float rotation) {
        renderSingleWheel(poseStack, vertexConsumer, light, -2.05f, 0.0f, -1.08f, rotation, steering * 28.0f, true);
        renderSingleWheel(poseStack, vertexConsumer, light, -2.05f, 0.0f, 1.08f, rotation, steering * 28.0f, false);
        for (float x : new float[] {1.65f, 2.72f}) {
            renderSingleWheel(poseStack, vertexConsumer, light, x, 0.0f, -1.02f, rotation, 0.0f, true);
            renderSingleWheel(poseStack, vertexConsumer, light, x, 0.0f, -1.29f, rotation, 0.0f, true);
            renderSingleWheel(poseStack, vertexConsumer, light, x, 0.0f, 1.02f, rotation, 0.0f, false);
            renderSingleWheel(poseStack, vertexConsumer, light, x, 0.0f, 1.29f, rotation, 0.0f, false);
        }
    }

    /**
     * Translate, then steer about Y, then spin about Z. Because the steer is applied first, the
     * spin happens in the turned frame, so a steered wheel still rolls about its own axle.
     * Steering below 0.001° skips the yaw entirely, which covers the rear wheels that pass 0.
     */
    private static void renderSingleWheel(PoseStack poseStack, VertexConsumer vertexConsumer, int light, float x, float y, float z, float rotation, float steering, boolean leftSide) {
        TextureAtlasSprite tire = spr("block/black_concrete");
        TextureAtlasSprite rim = spr("block/iron_block");
        poseStack.pushPose();
        try {
            poseStack.translate(x, y, z);
            if (Math.abs(steering) > 0.001f) poseStack.mulPose(Axis.YP.rotationDegrees(steering));
            poseStack.mulPose(Axis.ZP.rotationDegrees(rotation));
            VehicleGeometryHelper.renderDetailedWheel(poseStack, vertexConsumer, 20, WHEEL_RADIUS, WHEEL_HALF_WIDTH, tire, rim, light, leftSide);
        } finally { poseStack.popPose(); }
    }

    /**
     * Lamp brightness is carried in the glow-box alpha. Headlights drop from 255 to 115 and
     * indicators and roof markers dim when the engine is off; brake lights scale with brake
     * intensity; reverse lights change both sprite and alpha.
     */
    private static void renderLighting(PoseStack poseStack, VertexConsumer vertexConsumer, int light, boolean engineRunning, float brake, boolean reversing, int tickCount) {
        TextureAtlasSprite white = spr("block/sea_lantern");
        TextureAtlasSprite amber = spr("block/orange_concrete");
        TextureAtlasSprite red = spr("block/redstone_block");
        spr("block/white_concrete");
        TextureAtlasSprite gray = spr("block/light_gray_concrete");
        int headAlpha = engineRunning ? 255 : 115;
        for (float z : new float[] {-0.78f, 0.56f}) {
            VehicleGeometryHelper.renderGlowBox(poseStack, vertexConsumer, -3.55f, 1.02f, z, 0.08f, 0.28f, 0.24f, 255, 250, 210, headAlpha, light, white);
        }
        for (float z : new float[] {-1.00f, 0.86f}) {
            VehicleGeometryHelper.renderGlowBox(poseStack, vertexConsumer, -3.57f, 0.76f, z, 0.07f, 0.16f, 0.14f, 255, 150, 30, engineRunning ? 230 : 105, light, amber);
        }
        // Brake input is clamped to 0..1 before interpolating, and the cast truncates the result.
        // A brake value of 0.5 gives 200, while values of 0 or below give 145.
        int brakeAlpha = (int) Mth.lerp(Mth.clamp(brake, 0.0f, 1.0f), 145.0f, 255.0f);
        for (float z : new float[] {-0.94f, 0.76f}) {
            VehicleGeometryHelper.renderGlowBox(poseStack, vertexConsumer, 3.66f, 1.00f, z, 0.08f, 0.30f, 0.22f, 255, 25, 20, brakeAlpha, light, red);
        }
        TextureAtlasSprite reverseSprite = reversing ? white : gray;
        int reverseAlpha = reversing ? 255 : 105;
        for (float z : new float[] {-0.55f, 0.39f}) {
            VehicleGeometryHelper.renderGlowBox(poseStack, vertexConsumer, 3.67f, 0.83f, z, 0.07f, 0.18f, 0.16f, 255, 255, 245, reverseAlpha, light, reverseSprite);
        }
        for (float z : new float[] {-0.88f, -0.30f, 0.28f, 0.82f}) {
            VehicleGeometryHelper.renderGlowBox(poseStack, vertexConsumer, -2.20f, 2.48f, z, 0.10f, 0.08f, 0.09f, 255, 150, 30, engineRunning ? 220 : 100, light, amber);
        }
        // Integer division turns the tick count into 8-tick blocks, so the beacon is lit for 8
        // ticks and dark for 8, and only while the engine runs.
        if ((tickCount / 8) % 2 == 0 && engineRunning) {
            VehicleGeometryHelper.renderGlowBox(poseStack, vertexConsumer, 3.30f, 2.72f, -0.10f, 0.22f, 0.10f, 0.20f, 255, 160, 40, 235, light, amber);
        }
    }
    /**
     * Looks the sprite up in the block atlas by name on every call. A name with no namespace
     * parses into the default minecraft namespace.
     */
    private static TextureAtlasSprite spr(String name) {
        return Minecraft.getInstance().getTextureAtlas(InventoryMenu.BLOCK_ATLAS).apply(ResourceLocation.parse(name));
    }

    /**
     * Returns the block atlas, the same texture that both render types in render are bound to.
     */
    @Override
    public ResourceLocation getTextureLocation(TransportTruckEntity entity) {
        return InventoryMenu.BLOCK_ATLAS;
    }
}
