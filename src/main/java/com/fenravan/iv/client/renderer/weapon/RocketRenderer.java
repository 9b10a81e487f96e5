package com.fenravan.iv.client.renderer.weapon;

import com.fenravan.iv.world.entity.RocketEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.InventoryMenu;

/**
 * Renders the RocketEntity as a missile projectile.
 * 
 * Design:
 * - Capped cylinder body with a two-part tapered nose cone on front and
 *   4 cross-shaped fins on the tail.
 * - Flickering flame boxes behind the tail while the rocket is moving.
 * - Entire model oriented by the interpolated yaw and pitch.
 * - Textures: olive body, metal_black nose, metal_dark fins,
 *   brass tinted flame.
 */
public class RocketRenderer extends EntityRenderer<RocketEntity> {

    private static final int OVERLAY = net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY;

    public RocketRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void render(RocketEntity entity, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // Every transform below is undone by the matching pop at the end so the caller's pose is
        // unchanged.
        poseStack.pushPose();

        // Uses the previous and current rotations instead of entityYaw so pitch interpolates too
        // and the rocket turns smoothly between ticks.
        float interpYaw   = Mth.lerp(partialTick, entity.yRotO, entity.getYRot());
        float interpPitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
        // Yaw is negated to match the model's +Z forward axis, and pitch is applied after yaw so
        // it tilts about the rocket's own side axis.
        poseStack.mulPose(Axis.YP.rotationDegrees(-interpYaw));
        poseStack.mulPose(Axis.XP.rotationDegrees(interpPitch));

        VertexConsumer vc = buffer.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));

        TextureAtlasSprite olive      = GunRenderHelper.getSprite(GunRenderHelper.OLIVE);
        TextureAtlasSprite metalBlack = GunRenderHelper.getSprite(GunRenderHelper.METAL_BLACK);
        TextureAtlasSprite metalDark  = GunRenderHelper.getSprite(GunRenderHelper.METAL_DARK);
        TextureAtlasSprite brass      = GunRenderHelper.getSprite(GunRenderHelper.BRASS);

        // +Z is forward (direction of travel)
        float bodyRadius = 0.025f;   // main hull cylinder radius
        // The hull is centered on the origin, spanning -0.07 to 0.07 along Z.
        float bodyLen    = 0.14f;    // main hull length
        // The nose sections chain on from the hull front: 0.07 to 0.13 narrows the radius from
        // 0.025 to 0.015, and 0.13 to 0.17 narrows it to 0.003.
        float warheadLen = 0.06f;   // nose cone
        float tipLen     = 0.04f;    // pointed tip

        // Main body — olive color — cylinder along Z
        GunRenderHelper.renderCappedCylinderZ(poseStack, vc, olive,
            -bodyLen / 2, bodyLen / 2,
            0, 0, bodyRadius,
            packedLight, OVERLAY);

        // Nose cylinder taper section — dark color
        GunRenderHelper.renderTaperedCylinderZ(poseStack, vc, metalBlack,
            bodyLen / 2, bodyLen / 2 + warheadLen,
            0, 0, bodyRadius, bodyRadius * 0.6f,
            packedLight, OVERLAY);

        // Nose tip section — dark color
        GunRenderHelper.renderTaperedCylinderZ(poseStack, vc, metalBlack,
            bodyLen / 2 + warheadLen, bodyLen / 2 + warheadLen + tipLen,
            0, 0, bodyRadius * 0.6f, 0.003f,
            packedLight, OVERLAY);

        // Fins Added at the base (tail)
        float finThick = 0.002f;
        // Fins begin at the hull radius and extend 0.032 beyond it, so each stands off the body
        // surface from 0.025 to 0.057.
        float finH     = 0.032f;
        float finLen   = 0.05f;
        // Fins start at the tail face, z = -0.07, and reach 0.05 forward to z = -0.02.
        float finZ     = -bodyLen / 2; // Base of the body
        
        // Top fin
        GunRenderHelper.renderColoredBox(poseStack, vc, metalDark,
            -finThick, bodyRadius, finZ,
            finThick, bodyRadius + finH, finZ + finLen,
            packedLight, OVERLAY, 60, 60, 60);
        // Bottom fin
        GunRenderHelper.renderColoredBox(poseStack, vc, metalDark,
            -finThick, -bodyRadius - finH, finZ,
            finThick, -bodyRadius, finZ + finLen,
            packedLight, OVERLAY, 60, 60, 60);
        // Left fin
        GunRenderHelper.renderColoredBox(poseStack, vc, metalDark,
            -bodyRadius - finH, -finThick, finZ,
            -bodyRadius, finThick, finZ + finLen,
            packedLight, OVERLAY, 60, 60, 60);
        // Right fin
        GunRenderHelper.renderColoredBox(poseStack, vc, metalDark,
            bodyRadius, -finThick, finZ,
            bodyRadius + finH, finThick, finZ + finLen,
            packedLight, OVERLAY, 60, 60, 60);

        // Thermal Tail flame at base of tail
        if (entity.getDeltaMovement().lengthSqr() > 0.01) {
            // Squared speed above 0.01 means more than 0.1 blocks per tick; the half-size
            // alternates 0.018 on every third tick and 0.014 otherwise to give a flicker.
            float fs = entity.tickCount % 3 == 0 ? 0.018f : 0.014f;
            GunRenderHelper.renderColoredBox(poseStack, vc, brass,
                -fs, -fs, -bodyLen / 2 - 0.04f,
                fs, fs, -bodyLen / 2,
                packedLight, OVERLAY, 255, 160, 30); // warm orange-yellow
            // The core is half as wide but 0.02 longer than the outer flame, so its tip pokes out
            // behind it at z = -0.13.
            GunRenderHelper.renderColoredBox(poseStack, vc, brass,
                -fs * 0.5f, -fs * 0.5f, -bodyLen / 2 - 0.06f,
                fs * 0.5f, fs * 0.5f, -bodyLen / 2,
                packedLight, OVERLAY, 255, 240, 120); // bright yellow core
        }

        poseStack.popPose();
    }

    @Override
    public ResourceLocation getTextureLocation(RocketEntity entity) {
        // Matches the atlas the buffer was opened with, since every sprite above comes from it.
        return InventoryMenu.BLOCK_ATLAS;
    }
}
