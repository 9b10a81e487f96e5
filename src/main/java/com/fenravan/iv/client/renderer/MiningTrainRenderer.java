/*
 * Draws a steam-locomotive entity out of scaled and rotated vanilla block models, with no mesh of
 * its own. render sets one transform for the whole entity: the interpolated yaw, a wobble while
 * the entity is hurt, and a half-block lift. It then calls the part builders in turn, and each one
 * pushes a pose, stretches a unit block cube into a slab or bar, draws it and pops. The polygon
 * helpers fake round shapes by placing rectangular slabs around a circle. Per-entity inputs are
 * the yaw, hurt values, wheel angle, smoke time and door state.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.entity.MiningTrainEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Every part is a call to BlockRenderDispatcher.renderSingleBlock, which draws a block model
 * filling the unit cube from 0 to 1 on each axis of the current pose. The translate before a scale
 * sets the cube's minimum corner and the scale sets its size in blocks, unless a helper recentres
 * it with translate(-0.5, ...) after scaling.
 */
public class MiningTrainRenderer extends EntityRenderer<MiningTrainEntity> {

    /**
     * Returned by getTextureLocation; the block parts take their sprites from their block models,
     * not from this location.
     */
    private static final ResourceLocation TEXTURE =
            ResourceLocation.withDefaultNamespace("textures/entity/minecart.png");

    /**
     * Looked up once from the client instance in the constructor and reused for every part in
     * every frame.
     */
    private final BlockRenderDispatcher blockRenderer;

    // Wymiary modelu (w blokach)
    private static final float BODY_LENGTH = 3.0f;
    /**
     * Chassis extent along Z; renderChassis starts the plate at z -0.6, half of this, so the plate
     * is centred on the entity.
     */
    private static final float BODY_WIDTH = 1.2f;
    private static final float BODY_HEIGHT = 1.5f;
    /**
     * Rim radius handed to renderOctagonWheel, which makes the hub 30% of it, 0.12.
     */
    private static final float WHEEL_RADIUS = 0.4f;
    private static final float CHIMNEY_HEIGHT = 1.2f;
    /**
     * Shared by the wall slabs, the bands and both end caps of the boiler, which add small offsets
     * to it.
     */
    private static final float BOILER_RADIUS = 0.5f;

    public MiningTrainRenderer(EntityRendererProvider.Context context) {
        super(context);
        // Shadow of one block radius around the entity position, while the chassis plate itself
        // runs from x -1.5 to 1.5.
        this.shadowRadius = 1.0f;
        this.blockRenderer = Minecraft.getInstance().getBlockRenderer();
    }

    @Override
    public ResourceLocation getTextureLocation(MiningTrainEntity entity) {
        return TEXTURE;
    }

    @Override
    public void render(MiningTrainEntity entity, float entityYaw, float partialTicks,
                       PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // The base call runs before pushPose, so whatever it draws uses the untouched pose rather
        // than the yaw and wobble applied below.
        super.render(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);

        poseStack.pushPose();

        // Yaw is interpolated by partialTicks between the previous and current tick. For example,
        // yRotO 10, yRot 20 and partialTicks 0.5 give 15, and the model is turned 180 - 15 = 165
        // degrees about the vertical axis.
        float yRot = Mth.lerp(partialTicks, entity.yRotO, entity.getYRot());
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0f - yRot));

        // Kołysanie po uderzeniu
        float hurtTime = entity.getHurtTime() - partialTicks;
        // Both hurt values drop by partialTicks so the wobble decays smoothly within a tick. Only
        // damage is clamped at zero, and zero damage makes the tilt zero even while hurtTime is
        // still positive.
        float damage = entity.getDamage() - partialTicks;
        if (damage < 0) {
            damage = 0;
        }

        // The tilt about X is sin(hurtTime) * hurtTime * damage / 10 * hurtDir degrees, so it
        // swings back and forth and shrinks as hurtTime runs down. For example, hurtTime 5, damage
        // 10 and partialTicks 0.5 give sin(4.5) * 4.5 * 9.5 / 10, about -4.2 degrees times
        // hurtDir.
        if (hurtTime > 0) {
            poseStack.mulPose(Axis.XP.rotationDegrees(
                    Mth.sin(hurtTime) * hurtTime * damage / 10.0f * entity.getHurtDir()));
        }

        // Pozycjonuj model
        poseStack.translate(0.0f, 0.5f, 0.0f);

        // Animacja kółek
        float wheelRotation = Mth.lerp(partialTicks, entity.getPrevWheelRotation(), entity.getWheelRotation());

        // Renderuj części parowozu
        renderChassis(poseStack, buffer, packedLight);
        // Each builder balances its own pushes and pops, so every one starts from the same pose:
        // yaw, wobble and the 0.5 lift. Their order changes draw order but not where any part
        // lands.
        renderBoiler(poseStack, buffer, packedLight);
        renderCab(entity, poseStack, buffer, packedLight);
        renderChimney(poseStack, buffer, packedLight, entity.getSmokeTime());
        // The wheel angle is the lerp from getPrevWheelRotation to getWheelRotation computed
        // above; it turns each wheel about its own axle, not the whole model.
        renderWheels(poseStack, buffer, packedLight, wheelRotation);
        renderDetails(poseStack, buffer, packedLight);

        // Balances the push at the top of render, so the caller's pose stack comes back unchanged.
        poseStack.popPose();
    }

    /**
     * Builds a flat iron plate and two copper strips along X, all starting at y -0.3; the plate is
     * 0.2 thick and the strips 0.08.
     */
    private void renderChassis(PoseStack poseStack, MultiBufferSource buffer, int light) {
        BlockState ironBlock = Blocks.IRON_BLOCK.defaultBlockState();
        BlockState copperBlock = Blocks.COPPER_BLOCK.defaultBlockState();

        // Podstawa ramy głównej - żelazo
        poseStack.pushPose();
        // With its minimum corner at (-1.5, -0.3, -0.6) and size BODY_LENGTH by 0.2 by BODY_WIDTH,
        // the plate covers x -1.5..1.5, y -0.3..-0.1 and z -0.6..0.6.
        poseStack.translate(-1.5f, -0.3f, -0.6f);
        poseStack.scale(BODY_LENGTH, 0.2f, BODY_WIDTH);
        blockRenderer.renderSingleBlock(ironBlock, poseStack, buffer, light, OverlayTexture.NO_OVERLAY);
        poseStack.popPose();

        // Podstawa torów - miedź

        float railWidth = 0.1f;
        float railHeight = 0.08f;
        poseStack.pushPose();
        // The strips are 3.2 long, from x -1.6 to 1.6, so they run 0.1 past the plate at each end.
        // This one covers z -0.65..-0.55 and straddles the plate edge at -0.6.
        poseStack.translate(-1.6f, -0.3f, -0.65000004f);
        poseStack.scale(3.2f, railHeight, railWidth);
        blockRenderer.renderSingleBlock(copperBlock, poseStack, buffer, light, OverlayTexture.NO_OVERLAY);
        poseStack.popPose();

        poseStack.pushPose();
        // Mirror strip at z 0.55..0.65, straddling the opposite plate edge at 0.6.
        poseStack.translate(-1.6f, -0.3f, 0.55f);
        poseStack.scale(3.2f, railHeight, railWidth);
        blockRenderer.renderSingleBlock(copperBlock, poseStack, buffer, light, OverlayTexture.NO_OVERLAY);
        poseStack.popPose();
    }

    /**
     * Approximates a horizontal cylinder along X whose axis is at y 0.3, z 0. It draws eight iron
     * wall slabs and four copper bands of eight slabs each, then a dark front cap and an iron rear
     * cap built by renderSolidOctagonDisc.
     */
    private void renderBoiler(PoseStack poseStack, MultiBufferSource buffer, int light) {
        BlockState ironBlock = Blocks.IRON_BLOCK.defaultBlockState();
        BlockState copperBlock = Blocks.COPPER_BLOCK.defaultBlockState();
        BlockState blackBlock = Blocks.POLISHED_DEEPSLATE.defaultBlockState();

        // Kocioł - ośmiokąt z segmentów
        int sides = 8;
        float boilerLength = 1.8f;
        float startX = -1.2f;
        float wallThickness = 0.15f;

        // Kocioł
        for (int i = 0; i < sides; i++) {
            // avgAngle is the middle of the i-th eighth of a turn, so each slab faces outward from
            // the axis halfway between two polygon corners.
            float angle1 = (float) (i * 2 * Math.PI / sides);
            float angle2 = (float) ((i + 1) * 2 * Math.PI / sides);
            float avgAngle = (angle1 + angle2) / 2;

            float y1 = BOILER_RADIUS * (float) Math.cos(angle1);
            float z1 = BOILER_RADIUS * (float) Math.sin(angle1);
            float y2 = BOILER_RADIUS * (float) Math.cos(angle2);
            float z2 = BOILER_RADIUS * (float) Math.sin(angle2);

            // Slab width is the chord between neighbouring corners plus 0.08 of overlap, so
            // adjacent slabs close the corners: 2 * 0.5 * sin(22.5 degrees) is about 0.383, giving
            // about 0.463.
            float segmentWidth = (float) Math.sqrt((y2-y1)*(y2-y1) + (z2-z1)*(z2-z1)) + 0.08f;

            poseStack.pushPose();
            // Order matters: move to the axis, rotate about X, then step outward in the rotated
            // frame. The second translate puts the slab at radii 0.425 to 0.575, centred on its
            // radial line, and the scale stretches it to 1.8 along X, from x -1.2 to 0.6.
            poseStack.translate(startX, 0.3f, 0.0f);
            poseStack.mulPose(Axis.XP.rotationDegrees((float) Math.toDegrees(avgAngle)));
            poseStack.translate(0.0f, BOILER_RADIUS - wallThickness/2, -segmentWidth/2);
            poseStack.scale(boilerLength, wallThickness, segmentWidth);
            blockRenderer.renderSingleBlock(ironBlock, poseStack, buffer, light, OverlayTexture.NO_OVERLAY);
            poseStack.popPose();
        }

        // Obręcze kotła - miedź
        float bandWidth = 0.1f;
        float bandThickness = 0.06f;

        for (int band = 0; band < 4; band++) {
            // Bands are a quarter of the boiler length apart, offset by 0.1, so they start at x
            // -1.1, -0.65, -0.2 and 0.25, each 0.1 wide.
            float bandX = startX + band * (boilerLength / 4) + 0.1f;
            for (int i = 0; i < sides; i++) {
                float angle1 = (float) (i * 2 * Math.PI / sides);
                float angle2 = (float) ((i + 1) * 2 * Math.PI / sides);
                float avgAngle = (angle1 + angle2) / 2;

                float y1 = BOILER_RADIUS * (float) Math.cos(angle1);
                float z1 = BOILER_RADIUS * (float) Math.sin(angle1);
                float y2 = BOILER_RADIUS * (float) Math.cos(angle2);
                float z2 = BOILER_RADIUS * (float) Math.sin(angle2);

                // Band slabs use the same chord as the wall but only 0.06 of overlap.
                float segmentWidth = (float) Math.sqrt((y2-y1)*(y2-y1) + (z2-z1)*(z2-z1)) + 0.06f;

                poseStack.pushPose();
                poseStack.translate(bandX, 0.3f, 0.0f);
                poseStack.mulPose(Axis.XP.rotationDegrees((float) Math.toDegrees(avgAngle)));
                // The radial offset 0.5 + 0.02 - 0.03 = 0.49 places each band slab between radii
                // 0.49 and 0.55.
                poseStack.translate(0.0f, BOILER_RADIUS + 0.02f - bandThickness/2, -segmentWidth/2);
                poseStack.scale(bandWidth, bandThickness, segmentWidth);
                blockRenderer.renderSingleBlock(copperBlock, poseStack, buffer, light, OverlayTexture.NO_OVERLAY);
                poseStack.popPose();
            }
        }

        // Przód kotła - czarny
        poseStack.pushPose();
        // The front cap sits 0.1 ahead of the wall start, at x -1.3, with radius 0.55 and
        // thickness 0.12. renderSolidOctagonDisc centres its pieces on this point, so the cap
        // spans x -1.36 to -1.24.
        poseStack.translate(startX - 0.1f, 0.3f, 0.0f);
        renderSolidOctagonDisc(poseStack, buffer, light, blackBlock, BOILER_RADIUS + 0.05f, 0.12f);
        poseStack.popPose();

        // Koniec kotła - żelazo
        poseStack.pushPose();
        // The rear cap sits at the wall's far end, x 0.6, with radius 0.52 and thickness 0.1,
        // centred there so it spans x 0.55 to 0.65.
        poseStack.translate(startX + boilerLength, 0.3f, 0.0f);
        renderSolidOctagonDisc(poseStack, buffer, light, ironBlock, BOILER_RADIUS + 0.02f, 0.1f);
        poseStack.popPose();
    }

    /**
     * Builds the cab as a hollow box: side walls with windows, a front wall with a wide window,
     * and a back wall with a door opening. It adds a copper roof, a bench and a console. Each wall
     * with an opening is made of separate slabs around the hole, with thinner glass set inside the
     * wall thickness.
     */
    private void renderCab(MiningTrainEntity entity, PoseStack poseStack, MultiBufferSource buffer, int light) {
        BlockState ironBlock = Blocks.IRON_BLOCK.defaultBlockState();
        BlockState copperBlock = Blocks.COPPER_BLOCK.defaultBlockState();
        BlockState oakPlanks = Blocks.OAK_PLANKS.defaultBlockState();
        BlockState glass = Blocks.GLASS.defaultBlockState();
        BlockState darkOak = Blocks.DARK_OAK_PLANKS.defaultBlockState();
        BlockState strippedLog = Blocks.STRIPPED_OAK_LOG.defaultBlockState();


        // The cab spans x 0.2 to 1.5 (cabWidth along X) and z -0.7 to 0.7 (cabDepth along Z), with
        // the floor at y -0.1. The wall pieces above the windows reach cabHeight, y 2.2.
        float cabX = 0.20000005f;
        float cabWidth = 1.3f;
        float cabHeight = 2.2f;
        float cabDepth = 1.4f;

        float wallThick = 0.08f;
        float frameWidth = 0.12f;

        // Podłoga (deski)
        poseStack.pushPose();
        poseStack.translate(cabX, -0.1f, -cabDepth / 2);
        poseStack.scale(cabWidth, wallThick, cabDepth);
        blockRenderer.renderSingleBlock(oakPlanks, poseStack, buffer, light, OverlayTexture.NO_OVERLAY);
        poseStack.popPose();

        // ===== BOCZNE ŚCIANY z RAMAMI =====

        // Okno boczne
        float sideWinY = 1.0f;
        float sideWinHeight = 0.7f;
        float sideWinWidth = 0.6f;
        // The side window starts 30% into the cab, at 0.2 + 1.3 * 0.3 = 0.59, and runs to 0.59 +
        // 0.6 = 1.19.
        float sideWinX = cabX + cabWidth * 0.3f;

        // Bazowa ściana (między podłogą a ramą)
        poseStack.pushPose();
        poseStack.translate(cabX, -0.1f, -cabDepth / 2);
        // A height of sideWinY + 0.1 = 1.1 from y -0.1 ends the lower wall exactly at the window
        // sill, y 1.0.
        poseStack.scale(cabWidth, sideWinY + 0.1f, wallThick);
        blockRenderer.renderSingleBlock(ironBlock, poseStack, buffer, light, OverlayTexture.NO_OVERLAY);
        poseStack.popPose();

        // Góra bocznej ściany (nad oknem)
        poseStack.pushPose();
        poseStack.translate(cabX, sideWinY + sideWinHeight, -cabDepth / 2);
        // A height of 2.2 - 1.0 - 0.7 = 0.5, starting at the window top y 1.7, brings the wall up
        // to y 2.2.
        poseStack.scale(cabWidth, cabHeight - sideWinY - sideWinHeight, wallThick);
        blockRenderer.renderSingleBlock(ironBlock, poseStack, buffer, light, OverlayTexture.NO_OVERLAY);
        poseStack.popPose();

        // Słupek ramy lewy
        poseStack.pushPose();
        poseStack.translate(cabX, sideWinY, -cabDepth / 2);
        // The left post fills x 0.2 to 0.59, a width of sideWinX - cabX = 0.39.
        poseStack.scale(sideWinX - cabX, sideWinHeight, wallThick);
        blockRenderer.renderSingleBlock(ironBlock, poseStack, buffer, light, OverlayTexture.NO_OVERLAY);
        poseStack.popPose();

        // Słupek ramy prawy
        poseStack.pushPose();
        poseStack.translate(sideWinX + sideWinWidth, sideWinY, -cabDepth / 2);
        // The right post fills from the window edge at 1.19 to the cab end at 1.5, a width of 0.2
        // + 1.3 - 0.59 - 0.6 = 0.31. The four pieces together leave exactly the 0.6 by 0.7 window
        // hole.
        poseStack.scale(cabX + cabWidth - sideWinX - sideWinWidth, sideWinHeight, wallThick);
        blockRenderer.renderSingleBlock(ironBlock, poseStack, buffer, light, OverlayTexture.NO_OVERLAY);
        poseStack.popPose();

        // Szyba okna bocznego
        poseStack.pushPose();
        // The glass is 40% of the wall thickness and starts 30% into it, 0.024 to 0.056 in from
        // the outer face, so wall surfaces sit on both sides of it.
        poseStack.translate(sideWinX, sideWinY, -cabDepth / 2 + wallThick * 0.3f);
        poseStack.scale(sideWinWidth, sideWinHeight, wallThick * 0.4f);
        blockRenderer.renderSingleBlock(glass, poseStack, buffer, light, OverlayTexture.NO_OVERLAY);
        poseStack.popPose();

        // Bazowa ściana
        poseStack.pushPose();
        // Second side wall at z 0.62 to 0.7; the next four pieces mirror the first wall with the
        // same heights and widths.
        poseStack.translate(cabX, -0.1f, cabDepth / 2 - wallThick);
        poseStack.scale(cabWidth, sideWinY + 0.1f, wallThick);
        blockRenderer.renderSingleBlock(ironBlock, poseStack, buffer, light, OverlayTexture.NO_OVERLAY);
        poseStack.popPose();

        // Góra ściany
        poseStack.pushPose();
        poseStack.translate(cabX, sideWinY + sideWinHeight, cabDepth / 2 - wallThick);
        poseStack.scale(cabWidth, cabHeight - sideWinY - sideWinHeight, wallThick);
        blockRenderer.renderSingleBlock(ironBlock, poseStack, buffer, light, OverlayTexture.NO_OVERLAY);
        poseStack.popPose();

        // Słupek lewy
        poseStack.pushPose();
        poseStack.translate(cabX, sideWinY, cabDepth / 2 - wallThick);
        poseStack.scale(sideWinX - cabX, sideWinHeight, wallThick);
        blockRenderer.renderSingleBlock(ironBlock, poseStack, buffer, light, OverlayTexture.NO_OVERLAY);
        poseStack.popPose();

        // Słupek prawy
        poseStack.pushPose();
        poseStack.translate(sideWinX + sideWinWidth, sideWinY, cabDepth / 2 - wallThick);
        poseStack.scale(cabX + cabWidth - sideWinX - sideWinWidth, sideWinHeight, wallThick);
        blockRenderer.renderSingleBlock(ironBlock, poseStack, buffer, light, OverlayTexture.NO_OVERLAY);
        poseStack.popPose();

        // Okno
        poseStack.pushPose();
        // Runs from 0.7 - 0.056 = 0.644 and is 0.032 thick, the same 0.024 to 0.056 inset from
        // this wall's outer face as the first pane.
        poseStack.translate(sideWinX, sideWinY, cabDepth / 2 - wallThick * 0.7f);
        poseStack.scale(sideWinWidth, sideWinHeight, wallThick * 0.4f);
        blockRenderer.renderSingleBlock(glass, poseStack, buffer, light, OverlayTexture.NO_OVERLAY);
        poseStack.popPose();

        // ===== ŚCIANA PRZEDNIA z OKNAMI =====

        float frontWinY = sideWinY;
        float frontWinHeight = 0.8f;
        // frontWinWidth of 1.4 - 0.4 = 1.0 leaves 0.2 of wall on each side along Z; the window
        // runs from y 1.0 to 1.8.
        float frontWinWidth = cabDepth - 0.4f;

        // Dolna część ściany przedniej
        poseStack.pushPose();
        poseStack.translate(cabX, -0.1f, -cabDepth / 2);
        // The front wall is the slab from x 0.2 to 0.28 across the full depth, so it overlaps the
        // ends of the side walls at each corner.
        poseStack.scale(wallThick, frontWinY + 0.1f, cabDepth);
        blockRenderer.renderSingleBlock(ironBlock, poseStack, buffer, light, OverlayTexture.NO_OVERLAY);
        poseStack.popPose();

        // Górna część ściany przedniej
        poseStack.pushPose();
        poseStack.translate(cabX, frontWinY + frontWinHeight, -cabDepth / 2);
        // A height of 2.2 - 1.0 - 0.8 = 0.4, starting at y 1.8, reaches the same top, y 2.2, as
        // the side walls.
        poseStack.scale(wallThick, cabHeight - frontWinY - frontWinHeight, cabDepth);
        blockRenderer.renderSingleBlock(ironBlock, poseStack, buffer, light, OverlayTexture.NO_OVERLAY);
        poseStack.popPose();

        // Słupki po bokach okna przedniego
        poseStack.pushPose();
        poseStack.translate(cabX, frontWinY, -cabDepth / 2);
        // Post depth is (1.4 - 1.0) / 2 = 0.2. This post covers z -0.7 to -0.5, and the next one
        // starts at frontWinWidth / 2 and covers z 0.5 to 0.7.
        poseStack.scale(wallThick, frontWinHeight, (cabDepth - frontWinWidth) / 2);
        blockRenderer.renderSingleBlock(ironBlock, poseStack, buffer, light, OverlayTexture.NO_OVERLAY);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(cabX, frontWinY, frontWinWidth / 2);
        poseStack.scale(wallThick, frontWinHeight, (cabDepth - frontWinWidth) / 2);
        blockRenderer.renderSingleBlock(ironBlock, poseStack, buffer, light, OverlayTexture.NO_OVERLAY);
        poseStack.popPose();

        // Szyba przednia
        poseStack.pushPose();
        // Same 30% and 40% inset as the side panes, here along X: x 0.224 to 0.256, z -0.5 to 0.5.
        poseStack.translate(cabX + wallThick * 0.3f, frontWinY, -frontWinWidth / 2);
        poseStack.scale(wallThick * 0.4f, frontWinHeight, frontWinWidth);
        blockRenderer.renderSingleBlock(glass, poseStack, buffer, light, OverlayTexture.NO_OVERLAY);
        poseStack.popPose();

        // ===== ŚCIANA TYLNA z DRZWIAMI =====

        boolean doorOpen = entity.isDoorOpen();
        // isDoorOpen is read every frame and only chooses which door slab is drawn; the opening in
        // the back wall is the same in both states.
        float doorWidth = 0.5f;
        float doorHeight = 1.6f;
        // The door bottom sits on top of the floor slab, at -0.1 + 0.08 = -0.02, and doorZ -0.25
        // centres the 0.5-wide door on z 0.
        float doorY = -0.1f + wallThick;
        float doorZ = -doorWidth / 2;

        // The back wall takes the last 0.08 of the cab, x 1.42 to 1.5.
        float backWallX = cabX + cabWidth - wallThick;

        // Góra ściany
        poseStack.pushPose();
        poseStack.translate(backWallX, doorY + doorHeight, -cabDepth / 2);
        // Starting at the door top y 1.58, a height of 2.2 - 1.6 - 0.08 = 0.52 ends at y 2.1,
        // where the roof slab begins.
        poseStack.scale(wallThick, cabHeight - doorHeight - wallThick, cabDepth);
        blockRenderer.renderSingleBlock(ironBlock, poseStack, buffer, light, OverlayTexture.NO_OVERLAY);
        poseStack.popPose();

        // Lewa
        poseStack.pushPose();
        poseStack.translate(backWallX, doorY, -cabDepth / 2);
        // The side pieces are (1.4 - 0.5) / 2 = 0.45 deep, covering z -0.7 to -0.25 here and 0.25
        // to 0.7 next, which leaves the 0.5-wide door gap.
        poseStack.scale(wallThick, doorHeight, (cabDepth - doorWidth) / 2);
        blockRenderer.renderSingleBlock(ironBlock, poseStack, buffer, light, OverlayTexture.NO_OVERLAY);
        poseStack.popPose();

        // Prawa
        poseStack.pushPose();
        poseStack.translate(backWallX, doorY, doorWidth / 2);
        poseStack.scale(wallThick, doorHeight, (cabDepth - doorWidth) / 2);
        blockRenderer.renderSingleBlock(ironBlock, poseStack, buffer, light, OverlayTexture.NO_OVERLAY);
        poseStack.popPose();

        // Drzwi
        if (!doorOpen) {
            // Drzwi zamknięte
            poseStack.pushPose();
            // The closed door is 60% of the wall thickness, inset 20%: it fills x 1.436 to 1.484,
            // z -0.25 to 0.25 and y -0.02 to 1.58.
            poseStack.translate(backWallX + wallThick * 0.2f, doorY, doorZ);
            poseStack.scale(wallThick * 0.6f, doorHeight, doorWidth);
            blockRenderer.renderSingleBlock(darkOak, poseStack, buffer, light, OverlayTexture.NO_OVERLAY);
            poseStack.popPose();

            // Klamka - złoto
            poseStack.pushPose();
            // A 0.04 cube on the back wall's outer face at x 1.5, at y 0.5 and z -0.17, 0.08 in
            // from the door edge at -0.25.
            poseStack.translate(backWallX + wallThick, 0.5f, doorZ + 0.08f);
            poseStack.scale(0.04f, 0.04f, 0.04f);
            blockRenderer.renderSingleBlock(Blocks.GOLD_BLOCK.defaultBlockState(), poseStack, buffer, light, OverlayTexture.NO_OVERLAY);
            poseStack.popPose();
        } else {
            // Drzwi otwarte
            poseStack.pushPose();
            // The open door pivots on a vertical edge: the pose moves to the outer face x 1.5 at z
            // 0.25, turns -90 degrees about Y, then scales. The door's 0.5 width, which ran along
            // Z when closed, then lies along X from that corner.
            poseStack.translate(backWallX + wallThick, doorY, doorZ + doorWidth);
            poseStack.mulPose(Axis.YP.rotationDegrees(-90.0f));
            poseStack.scale(wallThick * 0.6f, doorHeight, doorWidth);
            blockRenderer.renderSingleBlock(darkOak, poseStack, buffer, light, OverlayTexture.NO_OVERLAY);
            poseStack.popPose();
        }

        // ===== DASZEK z MIEDZIĄ =====
        float roofThick = 0.12f;

        poseStack.pushPose();
        // The roof overhangs the cab by 0.1 on every side, covering x 0.1 to 1.6 and z -0.8 to
        // 0.8. It starts at y -0.1 + 2.2 = 2.1 and is 0.12 thick.
        poseStack.translate(cabX - 0.1f, -0.1f + cabHeight, -cabDepth / 2 - 0.1f);
        poseStack.scale(cabWidth + 0.2f, roofThick, cabDepth + 0.2f);
        blockRenderer.renderSingleBlock(copperBlock, poseStack, buffer, light, OverlayTexture.NO_OVERLAY);
        poseStack.popPose();

        // ===== SIEDZISKO dla maszynisty =====
        float benchX = cabX + cabWidth * 0.55f;
        float benchY = -0.1f + wallThick;
        float benchWidth = 0.35f;
        float benchDepth = 0.9f;
        float benchHeight = 0.4f;

        // Podstawa siedziska
        poseStack.pushPose();
        poseStack.translate(benchX, benchY, -benchDepth / 2);
        poseStack.scale(benchWidth, benchHeight, benchDepth);
        blockRenderer.renderSingleBlock(Blocks.RED_WOOL.defaultBlockState(), poseStack, buffer, light, OverlayTexture.NO_OVERLAY);
        poseStack.popPose();

        // Oparcie
        float backrestHeight = 0.5f;
        poseStack.pushPose();
        // Log post behind the seat at x 1.265 to 1.365, rising 0.4 + 0.5 = 0.9 from the seat
        // bottom across the full bench depth.
        poseStack.translate(benchX + benchWidth, benchY, -benchDepth / 2);
        poseStack.scale(0.1f, benchHeight + backrestHeight, benchDepth);
        blockRenderer.renderSingleBlock(strippedLog, poseStack, buffer, light, OverlayTexture.NO_OVERLAY);
        poseStack.popPose();

        poseStack.pushPose();
        // Wool backrest cushion, 0.08 thick, sharing the post's front face at x 1.265 and covering
        // y 0.38 to 0.88 above the seat.
        poseStack.translate(benchX + benchWidth, benchY + benchHeight, -benchDepth / 2);
        poseStack.scale(0.08f, backrestHeight, benchDepth);
        blockRenderer.renderSingleBlock(Blocks.RED_WOOL.defaultBlockState(), poseStack, buffer, light, OverlayTexture.NO_OVERLAY);
        poseStack.popPose();

        // Poręcze siedziska
        float armrestHeight = 0.15f;
        // The armrests are 0.1 longer than the seat, running from x 0.915 to 1.365 so they reach
        // over the backrest post. They lie on the seat top, y 0.38, at both Z edges of the bench.
        float armrestWidth = benchWidth + 0.1f;
        poseStack.pushPose();
        poseStack.translate(benchX, benchY + benchHeight, -benchDepth / 2);
        poseStack.scale(armrestWidth, armrestHeight, 0.08f);
        blockRenderer.renderSingleBlock(strippedLog, poseStack, buffer, light, OverlayTexture.NO_OVERLAY);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(benchX, benchY + benchHeight, benchDepth / 2 - 0.08f);
        poseStack.scale(armrestWidth, armrestHeight, 0.08f);
        blockRenderer.renderSingleBlock(strippedLog, poseStack, buffer, light, OverlayTexture.NO_OVERLAY);
        poseStack.popPose();

        // ===== KONSOLA STERUJĄCA =====
        float consoleX = cabX + 0.1f;
        float consoleY = benchY + 0.1f;
        float consoleWidth = 0.4f;
        float consoleHeight = 0.5f;
        float consoleDepth = 0.9f;

        // Pulpit sterowniczy
        poseStack.pushPose();
        poseStack.translate(consoleX, consoleY, -consoleDepth / 2);
        poseStack.scale(consoleWidth, consoleHeight, consoleDepth);
        blockRenderer.renderSingleBlock(ironBlock, poseStack, buffer, light, OverlayTexture.NO_OVERLAY);
        poseStack.popPose();

        // Panel sterowania (przód konsoli)
        poseStack.pushPose();
        // The panel starts 0.01 before the console's front face, so its 0.02 thickness sticks out
        // 0.01 and the two faces do not coincide. It covers y 0.43 to 0.63 and z -0.2 to 0.2.
        poseStack.translate(consoleX - 0.01f, consoleY + consoleHeight - 0.15f, -0.2f);
        poseStack.scale(0.02f, 0.2f, 0.4f);
        blockRenderer.renderSingleBlock(Blocks.BLACK_CONCRETE.defaultBlockState(), poseStack, buffer, light, OverlayTexture.NO_OVERLAY);
        poseStack.popPose();


        // Dźwignia
        poseStack.pushPose();
        // The lever and button models are scaled like the slabs and set 0.01 above the console
        // top, y 0.58. The lever is squeezed into 0.1 by 0.06 by 0.1 at z -0.15, and the button
        // into 0.08 by 0.04 by 0.08 at z 0.1.
        poseStack.translate(consoleX + 0.1f, consoleY + consoleHeight + 0.01f, -0.15f);
        poseStack.scale(0.1f, 0.06f, 0.1f);
        blockRenderer.renderSingleBlock(Blocks.LEVER.defaultBlockState(), poseStack, buffer, light, OverlayTexture.NO_OVERLAY);
        poseStack.popPose();

        // Przycisk
        poseStack.pushPose();
        poseStack.translate(consoleX + 0.1f, consoleY + consoleHeight + 0.01f, 0.1f);
        poseStack.scale(0.08f, 0.04f, 0.08f);
        blockRenderer.renderSingleBlock(Blocks.STONE_BUTTON.defaultBlockState(), poseStack, buffer, light, OverlayTexture.NO_OVERLAY);
        poseStack.popPose();
    }

    /**
     * Stacks four six-sided rings along Y at x -0.7, z 0, then caps them with a wider copper
     * six-sided disc. renderHexagonRing and renderHexagonDisc place the slabs around the vertical
     * axis.
     */
    private void renderChimney(PoseStack poseStack, MultiBufferSource buffer, int light, float smokeTime) {
        // Komin - sześciokąt, czarny
        BlockState blackBlock = Blocks.POLISHED_DEEPSLATE.defaultBlockState();
        BlockState copperBlock = Blocks.COPPER_BLOCK.defaultBlockState();

        float chimneyX = -0.7f;
        float chimneyBaseY = 0.8f;
        int sides = 6;
        float baseRadius = 0.2f;
        float topRadius = 0.25f;

        // Główny komin - rozszerzający się ku górze
        for (int layer = 0; layer < 4; layer++) {
            // The layers are 0.3 tall and stacked 0.3 apart, so layers 0 to 3 fill y 0.8 to 2.0
            // without gaps.
            float layerY = chimneyBaseY + layer * 0.3f;
            // The radius grows with layer / 4, giving 0.2, 0.2125, 0.225 and 0.2375. The loop
            // stops at layer 3, so only the crown uses topRadius 0.25.
            float layerRadius = baseRadius + (topRadius - baseRadius) * (layer / 4f);

            poseStack.pushPose();
            poseStack.translate(chimneyX, layerY, 0.0f);
            renderHexagonRing(poseStack, buffer, light, blackBlock, layerRadius, 0.3f, sides);
            poseStack.popPose();
        }

        // Miedziana korona komina
        poseStack.pushPose();
        // chimneyBaseY + 1.2 = 2.0 is the top of the fourth layer, so the crown rests on the
        // stack. Its radius of 0.25 + 0.05 = 0.3 is wider than every layer.
        poseStack.translate(chimneyX, chimneyBaseY + 1.2f, 0.0f);
        renderHexagonDisc(poseStack, buffer, light, copperBlock, topRadius + 0.05f, 0.05f, sides);
        poseStack.popPose();
    }

    /**
     * Draws six identical wheels at three X positions, two per position at z -0.7 and 0.7, then
     * one iron axle bar per position. Each wheel gets its own pose, so the shared angle turns it
     * about its own centre.
     */
    private void renderWheels(PoseStack poseStack, MultiBufferSource buffer, int light, float rotation) {
        // Kółka parowozu - 6 kół na 3 osiach
        // Żelazne obręcze i szprychy, miedziana piasta
        BlockState ironBlock = Blocks.IRON_BLOCK.defaultBlockState();
        BlockState copperBlock = Blocks.COPPER_BLOCK.defaultBlockState();

        // Pozycje (X, Z) 6 kółek
        float[][] wheelPositions = {
                {-1.1f, -0.70000005f}, {-1.1f, 0.70000005f},   // Para 1 (z przodu)
                {0.0f, -0.70000005f}, {0.0f, 0.70000005f},     // Para 2 (środkowa)
                {1.0f, -0.70000005f}, {1.0f, 0.70000005f}      // Para 3 (z tyłu)
        };

        // For each wheel: move to the wheel centre at y -0.3 and turn 90 degrees about Y so the
        // wheel's local X axis lies along world Z. Then spin about local X by the interpolated
        // angle. renderOctagonWheel builds in the local Y-Z plane, so the spin turns the wheel in
        // its own plane.
        for (float[] pos : wheelPositions) {
            poseStack.pushPose();
            poseStack.translate(pos[0], -0.3f, pos[1]);
            poseStack.mulPose(Axis.YP.rotationDegrees(90.0f));
            poseStack.mulPose(Axis.XP.rotationDegrees(rotation));

            renderOctagonWheel(poseStack, buffer, light, ironBlock, copperBlock, WHEEL_RADIUS);
            poseStack.popPose();
        }

        // Osie - żelazo
        float axleRadius = 0.04f;
        for (int i = 0; i < 3; i++) {
            // wheelPositions[i * 2] is the first wheel of each pair, so the axles sit at x -1.1,
            // 0.0 and 1.0. Each axle is 0.08 square and runs from z -0.75 to 0.75, just past both
            // wheel centres at 0.7.
            float axleX = wheelPositions[i * 2][0];
            poseStack.pushPose();
            poseStack.translate(axleX, -0.3f, -0.75f);
            poseStack.scale(axleRadius * 2, axleRadius * 2, 1.5f);
            blockRenderer.renderSingleBlock(ironBlock, poseStack, buffer, light, OverlayTexture.NO_OVERLAY);
            poseStack.popPose();
        }
    }

    /**
     * Adds parts that depend on no entity state: a cowcatcher at the most negative X, a gold piece
     * ahead of the boiler and a six-sided whistle. It also adds two side girders with uprights and
     * two redstone lamps.
     */
    private void renderDetails(PoseStack poseStack, MultiBufferSource buffer, int light) {
        BlockState ironBlock = Blocks.IRON_BLOCK.defaultBlockState();
        BlockState goldBlock = Blocks.GOLD_BLOCK.defaultBlockState();
        BlockState redstone = Blocks.REDSTONE_BLOCK.defaultBlockState();
        BlockState brassBlock = Blocks.GOLD_BLOCK.defaultBlockState(); // mosiądz - złoto jako zamiennik

        // ===== COWCATCHER (zgarniacz) =====
        float cowcatcherX = -1.8f;

        // Podstawa
        poseStack.pushPose();
        // The base plate covers x -1.8 to -1.5 and y -0.4 to -0.28, centred on z 0 with a width of
        // 1.0, below the chassis plate.
        poseStack.translate(cowcatcherX, -0.4f, -0.5f);
        poseStack.scale(0.3f, 0.12f, 1.0f);
        blockRenderer.renderSingleBlock(ironBlock, poseStack, buffer, light, OverlayTexture.NO_OVERLAY);
        poseStack.popPose();

        // Pręty odstające
        for (int i = 0; i < 7; i++) {
            // Seven bars spaced 0.9 / 6 = 0.15 apart from z -0.45 to 0.45, so the first and last
            // sit 0.05 inside the base plate edges.
            float barZ = -0.45000002f + i * 0.90000004f / 6.0f;
            poseStack.pushPose();
            poseStack.translate(cowcatcherX - 0.1f, -0.4f, barZ);
            // Rotating 35 degrees about Z before scaling tilts each 0.45-long bar while keeping
            // its 0.08 square cross-section.
            poseStack.mulPose(Axis.ZP.rotationDegrees(35.0f));
            poseStack.scale(0.08f, 0.45f, 0.08f);
            blockRenderer.renderSingleBlock(ironBlock, poseStack, buffer, light, OverlayTexture.NO_OVERLAY);
            poseStack.popPose();
        }

        // Górna listwa
        poseStack.pushPose();
        // The top rail crosses the bars at y -0.15, x -1.95 to -1.85, with the same Z span as the
        // base.
        poseStack.translate(cowcatcherX - 0.15f, -0.15f, -0.5f);
        poseStack.scale(0.1f, 0.08f, 1.0f);
        blockRenderer.renderSingleBlock(ironBlock, poseStack, buffer, light, OverlayTexture.NO_OVERLAY);
        poseStack.popPose();

        // ===== KOCIOŁ - GŁOWA (przód) =====
        // Złoty element z przodu kotła
        poseStack.pushPose();
        // A 0.15 cube from x -1.65 to -1.5 and y 0.3 to 0.45, ahead of the front cap at x -1.36;
        // its corner, not its centre, is on the boiler axis.
        poseStack.translate(-1.65f, 0.3f, 0.0f);
        poseStack.scale(0.15f, 0.15f, 0.15f);
        blockRenderer.renderSingleBlock(goldBlock, poseStack, buffer, light, OverlayTexture.NO_OVERLAY);
        poseStack.popPose();

        // ===== GWIZDEK =====
        float whistleX = -0.29999995f;
        // The whistle's centre line is vertical at x -0.3, z 0, starting at y 0.9; each of its six
        // wall slabs is 0.04 thick and 0.3 tall.
        float whistleY = 0.90000004f;
        float whistleRadius = 0.08f;
        float whistleHeight = 0.3f;
        int whistleSides = 6;
        float whistleWall = 0.04f;

        // Cylinder ściany
        for (int i = 0; i < whistleSides; i++) {
            float angle1 = (float) (i * 2 * Math.PI / whistleSides);
            float angle2 = (float) ((i + 1) * 2 * Math.PI / whistleSides);
            float avgAngle = (angle1 + angle2) / 2;

            float x1 = whistleRadius * (float) Math.cos(angle1);
            float z1 = whistleRadius * (float) Math.sin(angle1);
            float x2 = whistleRadius * (float) Math.cos(angle2);
            float z2 = whistleRadius * (float) Math.sin(angle2);

            // The chord is 2 * 0.08 * sin(30 degrees) = 0.08, plus 0.05 of overlap, giving wall
            // slabs 0.13 wide.
            float segmentWidth = (float) Math.sqrt((x2-x1)*(x2-x1) + (z2-z1)*(z2-z1)) + 0.05f;

            poseStack.pushPose();
            poseStack.translate(whistleX, whistleY, 0.0f);
            // This uses the same placement as renderHexagonRing, written inline: rotate about Y to
            // the segment's middle angle, then step out to radius 0.06. Each slab then spans radii
            // 0.06 to 0.1.
            poseStack.mulPose(Axis.YP.rotationDegrees((float) Math.toDegrees(avgAngle)));
            poseStack.translate(whistleRadius - whistleWall/2, 0.0f, -segmentWidth/2);
            poseStack.scale(whistleWall, whistleHeight, segmentWidth);
            blockRenderer.renderSingleBlock(brassBlock, poseStack, buffer, light, OverlayTexture.NO_OVERLAY);
            poseStack.popPose();
        }

        // Wierzch gwizdka
        for (int i = 0; i < whistleSides; i++) {
            float angle1 = (float) (i * 2 * Math.PI / whistleSides);
            float angle2 = (float) ((i + 1) * 2 * Math.PI / whistleSides);
            float avgAngle = (angle1 + angle2) / 2;

            float x1 = (whistleRadius + 0.02f) * (float) Math.cos(angle1);
            float z1 = (whistleRadius + 0.02f) * (float) Math.sin(angle1);
            float x2 = (whistleRadius + 0.02f) * (float) Math.cos(angle2);
            float z2 = (whistleRadius + 0.02f) * (float) Math.sin(angle2);

            float segmentWidth = (float) Math.sqrt((x2-x1)*(x2-x1) + (z2-z1)*(z2-z1)) + 0.05f;

            poseStack.pushPose();
            poseStack.translate(whistleX, whistleY + whistleHeight, 0.0f);
            poseStack.mulPose(Axis.YP.rotationDegrees((float) Math.toDegrees(avgAngle)));
            // The top wedges use radius 0.1: stepping out 0.05 and scaling 0.1 radially puts each
            // wedge at radii 0.05 to 0.15. They are 0.03 thick and sit on the wall top, y 1.2.
            poseStack.translate((whistleRadius + 0.02f)/2, 0.0f, -segmentWidth/2);
            poseStack.scale(whistleRadius + 0.02f, 0.03f, segmentWidth);
            blockRenderer.renderSingleBlock(brassBlock, poseStack, buffer, light, OverlayTexture.NO_OVERLAY);
            poseStack.popPose();
        }

        // Dno gwizdka (pod spodem)
        for (int i = 0; i < whistleSides; i++) {
            float angle1 = (float) (i * 2 * Math.PI / whistleSides);
            float angle2 = (float) ((i + 1) * 2 * Math.PI / whistleSides);
            float avgAngle = (angle1 + angle2) / 2;

            float x1 = whistleRadius * (float) Math.cos(angle1);
            float z1 = whistleRadius * (float) Math.sin(angle1);
            float x2 = whistleRadius * (float) Math.cos(angle2);
            float z2 = whistleRadius * (float) Math.sin(angle2);

            float segmentWidth = (float) Math.sqrt((x2-x1)*(x2-x1) + (z2-z1)*(z2-z1)) + 0.05f;

            poseStack.pushPose();
            poseStack.translate(whistleX, whistleY, 0.0f);
            poseStack.mulPose(Axis.YP.rotationDegrees((float) Math.toDegrees(avgAngle)));
            // The bottom wedges sit at the whistle base, y 0.9, using the wall's own radius 0.08,
            // so they span radii 0.04 to 0.12 and are 0.02 thick.
            poseStack.translate(whistleRadius/2, 0.0f, -segmentWidth/2);
            poseStack.scale(whistleRadius, 0.02f, segmentWidth);
            blockRenderer.renderSingleBlock(brassBlock, poseStack, buffer, light, OverlayTexture.NO_OVERLAY);
            poseStack.popPose();
        }

        // ===== RAMA GŁÓWNA =====
        // Dźwigary wzdłuż lokomotywy
        float strutStartX = -1.2f;
        float strutEndX = 0.20000005f;
        float strutY = -0.15f;

        // side takes only the values -1 and 1, so there are two girders, starting at z -0.62 and
        // 0.62, each 1.4 long from x -1.2 to 0.2. The upright loop starts 0.3 in and stops 0.3
        // before the end: x -0.9 and -0.4 pass, but the next value, 0.1, does not, so each side
        // gets two uprights 0.35 tall.
        for (int side = -1; side <= 1; side += 2) {
            float strutZ = side * 0.62f;

            // Podłużny dźwigar
            poseStack.pushPose();
            poseStack.translate(strutStartX, strutY, strutZ);
            poseStack.scale(strutEndX - strutStartX, 0.1f, 0.06f);
            blockRenderer.renderSingleBlock(ironBlock, poseStack, buffer, light, OverlayTexture.NO_OVERLAY);
            poseStack.popPose();

            // Pionowe podpory
            for (float x = strutStartX + 0.3f; x < strutEndX - 0.3f; x += 0.5f) {
                poseStack.pushPose();
                poseStack.translate(x, strutY, strutZ);
                poseStack.scale(0.06f, 0.35f, 0.06f);
                blockRenderer.renderSingleBlock(ironBlock, poseStack, buffer, light, OverlayTexture.NO_OVERLAY);
                poseStack.popPose();
            }
        }

        // ===== DETALE =====
        // Lampki po bokach
        poseStack.pushPose();
        // The lamps cover x 1.0 to 1.12 and y 1.25 to 1.37; this one spans z -0.6 to -0.48 and the
        // next z 0.5 to 0.62.
        poseStack.translate(1.0f, 1.25f, -0.6f);
        poseStack.scale(0.12f, 0.12f, 0.12f);
        blockRenderer.renderSingleBlock(redstone, poseStack, buffer, light, OverlayTexture.NO_OVERLAY);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(1.0f, 1.25f, 0.5f);
        poseStack.scale(0.12f, 0.12f, 0.12f);
        blockRenderer.renderSingleBlock(redstone, poseStack, buffer, light, OverlayTexture.NO_OVERLAY);
        poseStack.popPose();
    }

    /**
     * Builds one wheel in the local Y-Z plane, centred on the current origin. It places eight rim
     * bars on the polygon edges, eight spokes along the corner directions and a six-sided hub of
     * radius 0.3 * radius. Unlike the boiler slabs, rim bars are centred with translate(-0.5, ...)
     * after scaling.
     */
    private void renderOctagonWheel(PoseStack poseStack, MultiBufferSource buffer, int light,
                                    BlockState rimBlock, BlockState hubBlock, float radius) {
        // Koło - ośmiokąt
        int sides = 8;
        float hubRadius = radius * 0.3f;
        float thickness = 0.08f;

        // Obręcz koła - 8 segmentów
        for (int i = 0; i < sides; i++) {
            float angle1 = (float) (i * 2 * Math.PI / sides);
            float angle2 = (float) ((i + 1) * 2 * Math.PI / sides);

            float y1 = radius * (float) Math.cos(angle1);
            float z1 = radius * (float) Math.sin(angle1);
            float y2 = radius * (float) Math.cos(angle2);
            float z2 = radius * (float) Math.sin(angle2);

            poseStack.pushPose();
            float avgAngle = (angle1 + angle2) / 2;
            float avgY = (y1 + y2) / 2;
            float avgZ = (z1 + z2) / 2;

            // The rim bar length is the bare chord with no overlap: for radius 0.4, 2 * 0.4 *
            // sin(22.5 degrees) is about 0.306.
            float segmentLength = (float) Math.sqrt((y2-y1)*(y2-y1) + (z2-z1)*(z2-z1));
            // Move to the chord midpoint, then turn by the middle angle plus 90 degrees so the
            // bar's local Y runs along the edge rather than outward. Scaling and then translating
            // by -0.5 centres the 0.08 by 0.306 by 0.08 bar on that midpoint.
            poseStack.translate(0.0f, avgY, avgZ);
            poseStack.mulPose(Axis.XP.rotationDegrees((float) Math.toDegrees(avgAngle) + 90.0f));
            poseStack.scale(thickness, segmentLength, 0.08f);
            poseStack.translate(-0.5f, -0.5f, -0.5f);
            blockRenderer.renderSingleBlock(rimBlock, poseStack, buffer, light, OverlayTexture.NO_OVERLAY);
            poseStack.popPose();
        }

        // Szprychy (8 szprych dla 8 kątów)
        for (int i = 0; i < sides; i++) {
            float angle = (float) (i * 2 * Math.PI / sides);
            // The spoke starts at half of the corner direction scaled to radius - 0.05. For radius
            // 0.4 and angle 0 that is (0, 0.175, 0), and the rotation by the same angle points the
            // spoke's local Y outward along that direction.
            float y = (radius - 0.05f) * (float) Math.cos(angle);
            float z = (radius - 0.05f) * (float) Math.sin(angle);

            poseStack.pushPose();
            poseStack.translate(0.0f, y/2, z/2);
            poseStack.mulPose(Axis.XP.rotationDegrees((float) Math.toDegrees(angle)));
            // Only X and Z are recentred; Y keeps its zero start, so the spoke of length radius -
            // hubRadius = 0.28 runs outward from the translated point rather than around it.
            poseStack.scale(0.03f, radius - hubRadius, 0.03f);
            poseStack.translate(-0.5f, 0.0f, -0.5f);
            blockRenderer.renderSingleBlock(rimBlock, poseStack, buffer, light, OverlayTexture.NO_OVERLAY);
            poseStack.popPose();
        }

        // Piasta - sześciokąt
        poseStack.pushPose();
        // For the 0.4 wheels the hub radius is 0.12, with six sides and the rim's 0.08 thickness
        // along local X.
        renderWheelHubDisc(poseStack, buffer, light, hubBlock, hubRadius, thickness, 6);
        poseStack.popPose();
    }

    /**
     * Fans sides slabs around local X. Each slab is turned to its middle angle, placed from
     * radius/2 to 1.5 * radius along the rotated Y, and made chord + 0.05 wide, centred on that
     * line. For radius 0.12 and six sides the chord is 0.12, so the slabs are 0.17 wide. Along X
     * each slab starts at the origin instead of being centred.
     */
    private void renderWheelHubDisc(PoseStack poseStack, MultiBufferSource buffer, int light,
                                    BlockState block, float radius, float thickness, int sides) {
        // Piasta koła - dysk z segmentów
        for (int i = 0; i < sides; i++) {
            float angle1 = (float) (i * 2 * Math.PI / sides);
            float angle2 = (float) ((i + 1) * 2 * Math.PI / sides);
            float avgAngle = (angle1 + angle2) / 2;

            float y1 = radius * (float) Math.cos(angle1);
            float z1 = radius * (float) Math.sin(angle1);
            float y2 = radius * (float) Math.cos(angle2);
            float z2 = radius * (float) Math.sin(angle2);

            float segmentWidth = (float) Math.sqrt((y2-y1)*(y2-y1) + (z2-z1)*(z2-z1)) + 0.05f;

            poseStack.pushPose();
            poseStack.mulPose(Axis.XP.rotationDegrees((float) Math.toDegrees(avgAngle)));
            poseStack.translate(0.0f, radius/2, -segmentWidth/2);
            poseStack.scale(thickness, radius, segmentWidth);
            blockRenderer.renderSingleBlock(block, poseStack, buffer, light, OverlayTexture.NO_OVERLAY);
            poseStack.popPose();
        }
    }

    /**
     * Builds a ring wall around the vertical axis through the current origin. Each slab is turned
     * about Y to its middle angle and pushed out to span radius ± 0.025, rising from y 0. For the
     * chimney's radius 0.2 and six sides the chord is 0.2, and the 0.05 overlap makes the slabs
     * 0.25 wide.
     */
    private void renderHexagonRing(PoseStack poseStack, MultiBufferSource buffer, int light,
                                   BlockState block, float radius, float height, int sides) {
        float wallThickness = 0.05f;

        for (int i = 0; i < sides; i++) {
            float angle1 = (float) (i * 2 * Math.PI / sides);
            float angle2 = (float) ((i + 1) * 2 * Math.PI / sides);
            float avgAngle = (angle1 + angle2) / 2;

            float x1 = radius * (float) Math.cos(angle1);
            float z1 = radius * (float) Math.sin(angle1);
            float x2 = radius * (float) Math.cos(angle2);
            float z2 = radius * (float) Math.sin(angle2);

            float segmentWidth = (float) Math.sqrt((x2-x1)*(x2-x1) + (z2-z1)*(z2-z1)) + 0.05f;

            poseStack.pushPose();
            poseStack.mulPose(Axis.YP.rotationDegrees((float) Math.toDegrees(avgAngle)));
            poseStack.translate(radius - wallThickness/2, 0.0f, -segmentWidth/2);
            poseStack.scale(wallThickness, height, segmentWidth);
            blockRenderer.renderSingleBlock(block, poseStack, buffer, light, OverlayTexture.NO_OVERLAY);
            poseStack.popPose();
        }
    }

    /**
     * Builds a flat disc in the X-Z plane from wedges turned about Y. Each wedge spans radius/2 to
     * 1.5 * radius outward, is thickness tall from y 0 and chord + 0.05 wide. For the crown,
     * radius 0.3 and six sides give wedges from 0.15 to 0.45 and 0.35 wide.
     */
    private void renderHexagonDisc(PoseStack poseStack, MultiBufferSource buffer, int light,
                                   BlockState block, float radius, float thickness, int sides) {
        for (int i = 0; i < sides; i++) {
            float angle1 = (float) (i * 2 * Math.PI / sides);
            float angle2 = (float) ((i + 1) * 2 * Math.PI / sides);
            float avgAngle = (angle1 + angle2) / 2;

            float x1 = radius * (float) Math.cos(angle1);
            float z1 = radius * (float) Math.sin(angle1);
            float x2 = radius * (float) Math.cos(angle2);
            float z2 = radius * (float) Math.sin(angle2);

            float segmentWidth = (float) Math.sqrt((x2-x1)*(x2-x1) + (z2-z1)*(z2-z1)) + 0.05f;

            poseStack.pushPose();
            poseStack.mulPose(Axis.YP.rotationDegrees((float) Math.toDegrees(avgAngle)));
            poseStack.translate(radius/2, 0.0f, -segmentWidth/2);
            poseStack.scale(radius, thickness, segmentWidth);
            blockRenderer.renderSingleBlock(block, poseStack, buffer, light, OverlayTexture.NO_OVERLAY);
            poseStack.popPose();
        }
    }

    private void renderOctagonDisc(PoseStack poseStack, MultiBufferSource buffer, int light,
                                   BlockState block, float radius, float thickness) {
        int sides = 8;
        for (int i = 0; i < sides; i++) {
            float angle = (float) (i * 2 * Math.PI / sides);
            float y = radius * 0.5f * (float) Math.cos(angle + Math.PI / sides);
            float z = radius * 0.5f * (float) Math.sin(angle + Math.PI / sides);

            poseStack.pushPose();
            poseStack.translate(0.0f, y, z);
            poseStack.mulPose(Axis.XP.rotationDegrees((float) Math.toDegrees(angle + Math.PI / sides)));
            poseStack.scale(thickness, radius * 0.35f, radius * 0.5f);
            poseStack.translate(-0.5f, -0.5f, -0.5f);
            blockRenderer.renderSingleBlock(block, poseStack, buffer, light, OverlayTexture.NO_OVERLAY);
            poseStack.popPose();
        }
    }

    /**
     * Builds a disc in the local Y-Z plane from a central square plus eight slabs around it. Every
     * piece is thickness deep along X and centred on the origin in all three axes, so a boiler cap
     * lies half before and half after the X it is placed at.
     */
    private void renderSolidOctagonDisc(PoseStack poseStack, MultiBufferSource buffer, int light,
                                        BlockState block, float radius, float thickness) {
        int sides = 8;

        // Central disc
        poseStack.pushPose();
        // The square is 0.8 * radius on a side, 0.44 for the front cap.
        poseStack.scale(thickness, radius * 0.8f, radius * 0.8f);
        poseStack.translate(-0.5f, -0.5f, -0.5f);
        blockRenderer.renderSingleBlock(block, poseStack, buffer, light, OverlayTexture.NO_OVERLAY);
        poseStack.popPose();

        // Perimeter
        for (int i = 0; i < sides; i++) {
            float angle = (float) (i * 2 * Math.PI / sides);
            float nextAngle = (float) ((i + 1) * 2 * Math.PI / sides);

            float y1 = radius * (float) Math.cos(angle);
            float z1 = radius * (float) Math.sin(angle);
            float y2 = radius * (float) Math.cos(nextAngle);
            float z2 = radius * (float) Math.sin(nextAngle);

            float avgY = (y1 + y2) / 2;
            float avgZ = (z1 + z2) / 2;
            // Each slab is centred at half the edge midpoint and turned by the edge's middle
            // angle, angle + pi/8, so its local Y points outward. For radius 0.55 the midpoint
            // lies about 0.508 out, so the slab centre is about 0.254 out and reaches about 0.151
            // either way radially; the width is chord + 0.02, about 0.441.
            float segmentWidth = (float) Math.sqrt((y2-y1)*(y2-y1) + (z2-z1)*(z2-z1)) + 0.02f;

            poseStack.pushPose();
            poseStack.translate(0.0f, avgY * 0.5f, avgZ * 0.5f);
            poseStack.mulPose(Axis.XP.rotationDegrees((float) Math.toDegrees(angle + Math.PI / sides)));
            poseStack.scale(thickness, radius * 0.55f, segmentWidth);
            poseStack.translate(-0.5f, -0.5f, -0.5f);
            blockRenderer.renderSingleBlock(block, poseStack, buffer, light, OverlayTexture.NO_OVERLAY);
            poseStack.popPose();
        }
    }
}
