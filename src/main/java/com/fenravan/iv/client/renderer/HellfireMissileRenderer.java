/*
 * Draws the missile every frame straight into the block-atlas buffer, with no cached mesh, so the
 * sprite lookups and all geometry are redone on each call. The pose is rotated once from the
 * interpolated yaw and pitch, and the parts are laid along X with the nose toward -X and the tail
 * toward +X. Each part drawn through the pose stack sits in its own push/pop, which leaves the
 * rotated frame intact for the next part.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.entity.HellfireMissileEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.InventoryMenu;

import org.joml.Matrix4f;

public class HellfireMissileRenderer extends EntityRenderer<HellfireMissileEntity> {

    /**
     * halfLen is half of BODY_LENGTH, which is 0.8, so the body spans x = -0.8 to 0.8.
     */
    private static final float BODY_LENGTH = 1.6f;
    private static final float BODY_RADIUS = 0.09f;
    private static final float FIN_SPAN = 0.20f;
    private static final float FIN_CHORD = 0.30f;
    private static final float FIN_THICKNESS = 0.010f;
    private static final int   CYL_SEG = 8;

    public HellfireMissileRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    @Override
    public void render(HellfireMissileEntity entity, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource buffer, int light) {
        if (entity == null || entity.isRemoved()) return;
        // With no culling, each face is drawn from both sides, so the winding of the hand-built
        // quads and triangles cannot hide any of them.
        VertexConsumer vc = buffer.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));
        TextureAtlasSprite GREEN = getSprite("block/green_concrete");
        TextureAtlasSprite DARK_GRAY = getSprite("block/polished_deepslate");
        TextureAtlasSprite BLACK = getSprite("block/black_concrete");
        TextureAtlasSprite WHITE = getSprite("block/white_concrete");
        TextureAtlasSprite IRON  = getSprite("block/iron_block");
        TextureAtlasSprite COPPER = getSprite("block/copper_block");
        TextureAtlasSprite ORANGE = getSprite("block/orange_concrete");

        poseStack.pushPose();
        float yaw = Mth.lerp(partialTick, entity.yRotO, entity.getYRot());
        float pitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
        // Turning by 90 - yaw about Y maps the -X nose onto +Z at yaw 0, which is the direction
        // Minecraft uses for yaw 0. The pitch rotation then tilts the nose about the model's Z
        // axis.
        poseStack.mulPose(Axis.YP.rotationDegrees(-yaw + 90));
        poseStack.mulPose(Axis.ZP.rotationDegrees(pitch));

        // The loops below pass m directly, so their vertices get only this rotation and none of
        // the translations pushed later.
        Matrix4f m = poseStack.last().pose();
        float halfLen = BODY_LENGTH * 0.5f;

        // Body — green cylinder
        for (int i = 0; i < CYL_SEG; i++) {
            int next = (i + 1) % CYL_SEG;
            float y1 = BODY_RADIUS * VehicleGeometryHelper.cos(i, CYL_SEG);
            float z1 = BODY_RADIUS * VehicleGeometryHelper.sin(i, CYL_SEG);
            float y2 = BODY_RADIUS * VehicleGeometryHelper.cos(next, CYL_SEG);
            float z2 = BODY_RADIUS * VehicleGeometryHelper.sin(next, CYL_SEG);
            // The normal (0, y1 + y2, z1 + z2) sums the two edge directions, so it points out
            // through the middle of the side.
            VehicleGeometryHelper.addQuad(vc, m, -halfLen, y1, z1, halfLen, y1, z1, halfLen, y2, z2, -halfLen, y2, z2, GREEN, light, 0, y1 + y2, z1 + z2);
        }

        // White band near the nose
        poseStack.pushPose();
        // The band sits at x = -0.45. Its radius of 0.098 is just larger than the 0.09 body, so it
        // shows on the surface.
        poseStack.translate(-halfLen + 0.35f, 0, 0);
        VehicleGeometryHelper.renderCylinderX(poseStack, vc, CYL_SEG, 0.098000005f, 0.045f, WHITE, light);
        poseStack.popPose();

        // Copper band near the tail
        poseStack.pushPose();
        poseStack.translate(halfLen - 0.38f, 0, 0);
        VehicleGeometryHelper.renderCylinderX(poseStack, vc, CYL_SEG, 0.096f, 0.04f, COPPER, light);
        poseStack.popPose();

        // Nose cone — dark gray
        for (int i = 0; i < CYL_SEG; i++) {
            int next = (i + 1) % CYL_SEG;
            float y1 = BODY_RADIUS * VehicleGeometryHelper.cos(i, CYL_SEG);
            float z1 = BODY_RADIUS * VehicleGeometryHelper.sin(i, CYL_SEG);
            float y2 = BODY_RADIUS * VehicleGeometryHelper.cos(next, CYL_SEG);
            float z2 = BODY_RADIUS * VehicleGeometryHelper.sin(next, CYL_SEG);
            // The triangles run from the apex at x = -1.0 to the front ring at -0.8, and all of
            // them use the normal (-1, 0, 0).
            VehicleGeometryHelper.addTri(vc, m, -halfLen - 0.20f, 0, 0, -halfLen, y1, z1, -halfLen, y2, z2, DARK_GRAY, light, -1, 0, 0);
        }

        // Nose tip — black
        poseStack.pushPose();
        poseStack.translate(-halfLen - 0.18f, 0, 0);
        VehicleGeometryHelper.renderCylinderX(poseStack, vc, CYL_SEG, 0.025200002f, 0.025f, BLACK, light);
        poseStack.popPose();

        // Tail cap — black cone
        for (int i = 0; i < CYL_SEG; i++) {
            int next = (i + 1) % CYL_SEG;
            float y1 = 0.063f * VehicleGeometryHelper.cos(i, CYL_SEG);
            float z1 = 0.063f * VehicleGeometryHelper.sin(i, CYL_SEG);
            float y2 = 0.063f * VehicleGeometryHelper.cos(next, CYL_SEG);
            float z2 = 0.063f * VehicleGeometryHelper.sin(next, CYL_SEG);
            // A ring of radius 0.063 at the tail end (x = 0.8) narrows to an apex at 0.85.
            VehicleGeometryHelper.addTri(vc, m, halfLen + 0.05f, 0, 0, halfLen, y1, z1, halfLen, y2, z2, BLACK, light, 1, 0, 0);
        }

        // Access panels
        VehicleGeometryHelper.renderBox(poseStack, vc, -halfLen + 0.22f, 0.085f, -0.006f, 0.16f, 0.100f, 0.012f, IRON, light);
        VehicleGeometryHelper.renderBox(poseStack, vc, -halfLen + 0.22f, -0.006f, 0.085f, 0.16f, 0.012f, 0.100f, IRON, light);

        // ── Tail fins (4 cross layout) ─────────────────────────
        for (int fin = 0; fin < 4; fin++) {
            poseStack.pushPose();
            // Each fin gets its own push/pop, so the 0, 90, 180 and 270 degree turns about X do
            // not add up.
            poseStack.mulPose(Axis.XP.rotationDegrees(fin * 90));
            float finX = halfLen - 0.30f;
            // The fin runs along X from 0.5 to the tail end at 0.8, and outward from the body
            // surface at y = 0.09 to 0.29. It is centred on z = 0.
            VehicleGeometryHelper.renderBox(poseStack, vc, finX, BODY_RADIUS, -FIN_THICKNESS * 0.5f, FIN_CHORD, FIN_SPAN, FIN_THICKNESS, DARK_GRAY, light);
            poseStack.popPose();
        }

        // Exhaust flame — orange during boost, then white
        if (entity.tickCount < 300) {
            TextureAtlasSprite exhaust = entity.tickCount < 12 ? ORANGE : WHITE;
            float plume = entity.tickCount < 12 ? 0.240f : 0.150f;
            // The plume starts at x = 0.75, inside the tail cap, so it ends at 0.99 when orange or
            // 0.90 when white.
            VehicleGeometryHelper.renderBox(poseStack, vc, halfLen - 0.05f, -0.030f, -0.030f, plume, 0.060f, 0.060f, exhaust, light);
        }

        poseStack.popPose();
    }

    private static TextureAtlasSprite getSprite(String p) {
        return SpriteCache.get(ResourceLocation.withDefaultNamespace(p));
    }

    @Override public ResourceLocation getTextureLocation(HellfireMissileEntity e) { return InventoryMenu.BLOCK_ATLAS; }
}
