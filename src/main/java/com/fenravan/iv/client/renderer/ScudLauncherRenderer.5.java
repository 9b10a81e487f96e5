package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.entity.vehicle.ScudLauncherEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/**
 * Draws the small fittings of the launcher into one vertex consumer in the pose space the caller
 * has already set up. Every pushPose here is matched by a popPose before the next part, so the
 * caller's pose stack comes back unchanged.
 */
public class ScudLauncherRenderer extends EntityRenderer<ScudLauncherEntity> {

    /**
     * The light value is passed unchanged to every part, so all details share the entity's
     * lighting. The sprites only choose colours.
     */
    private void renderDetails(PoseStack ps, VertexConsumer vc, ScudLauncherEntity e, float pt, int light,
            TextureAtlasSprite green, TextureAtlasSprite iron, TextureAtlasSprite gray,
            TextureAtlasSprite darkGray, TextureAtlasSprite black, TextureAtlasSprite copper,
            TextureAtlasSprite yellow, TextureAtlasSprite red, TextureAtlasSprite white,
            TextureAtlasSprite orange) {
        // Support legs
        ps.pushPose(); ps.translate(-8.1F, -0.45F, -0.6F);
        // Each leg is an 8-sided cylinder with a small box on top, drawn after the translate so
        // its offsets are relative to the leg position.
        VehicleGeometryHelper.renderCylinderY(ps, vc, 8, 0.04F, 0.1F, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -0.04F, 0.1F, -0.02F, 0.08F, 0.04F, 0.04F, iron, light);
        ps.popPose();
        ps.pushPose(); ps.translate(-8.1F, -0.45F, 0.6F);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 8, 0.04F, 0.1F, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -0.04F, 0.1F, -0.02F, 0.08F, 0.04F, 0.04F, iron, light);
        ps.popPose();
        // The third leg is centred at z 0 and is slightly thicker (0.05) than the paired legs
        // (0.04).
        ps.pushPose(); ps.translate(8.15F, -0.45F, 0.0F);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 8, 0.05F, 0.1F, iron, light);
        ps.popPose();

        // Hazard stripes front (8)
        for (int i = 0; i < 8; i++) {
            // Eight equal stripes of 4.3 / 8 = 0.5375 each cover z from -2.15 to 2.15 with no
            // gaps.
            float z = -2.15F + i * (4.3F / 8);
            // Even indices are yellow, so with eight stripes the first is yellow and the last is
            // black.
            TextureAtlasSprite stripe = (i % 2 == 0) ? yellow : black;
            VehicleGeometryHelper.renderBox(ps, vc, -8.17F, -0.49F, z, 0.01F, 0.18F, 4.3F / 8, stripe, light);
        }
        // Hazard stripes rear (6)
        for (int i = 0; i < 6; i++) {
            // Six stripes of 2.8 / 6 ≈ 0.467 cover z from -1.4 to 1.4. The product is divided
            // after multiplying, which gives the same spacing within float rounding.
            float z = -1.4F + i * 2.8F / 6;
            TextureAtlasSprite stripe = (i % 2 == 0) ? yellow : black;
            VehicleGeometryHelper.renderBox(ps, vc, 8.125F, -0.49F, z, 0.01F, 0.18F, 2.8F / 6, stripe, light);
        }

        // White plates front and rear
        VehicleGeometryHelper.renderBox(ps, vc, -8.16F, -0.25F, -0.2F, 0.01F, 0.12F, 0.4F, white, light);
        VehicleGeometryHelper.renderBox(ps, vc, 8.12F, -0.25F, -0.15F, 0.01F, 0.12F, 0.3F, white, light);

        // Wheel assemblies left
        ps.pushPose(); ps.translate(-1.0F, 0.4F, -1.65F);
        VehicleGeometryHelper.renderCylinderZ(ps, vc, 16, 0.1F, 0.12F, darkGray, light); // Hub
        VehicleGeometryHelper.renderCylinderZ(ps, vc, 16, 0.18F, 0.02F, darkGray, light); // Rim
        // The translations inside this push accumulate. The rims sit at z offsets 0 and 0.1, and
        // the next step brings the tire back to 0.05, halfway between them.
        ps.translate(0, 0, 0.1F);
        VehicleGeometryHelper.renderCylinderZ(ps, vc, 16, 0.18F, 0.02F, darkGray, light); // Rim
        // This is relative to the previous translate, not the wheel origin. Dropping the earlier
        // step would move the tire off-centre.
        ps.translate(0, 0, -0.05F);
        VehicleGeometryHelper.renderCylinderZ(ps, vc, 16, 0.16F, 0.06F, black, light); // Tire
        ps.popPose();

        // Wheel assemblies right
        ps.pushPose(); ps.translate(-1.0F, 0.4F, 1.53F);
        VehicleGeometryHelper.renderCylinderZ(ps, vc, 16, 0.1F, 0.12F, darkGray, light);
        VehicleGeometryHelper.renderCylinderZ(ps, vc, 16, 0.18F, 0.02F, darkGray, light);
        ps.translate(0, 0, 0.1F);
        VehicleGeometryHelper.renderCylinderZ(ps, vc, 16, 0.18F, 0.02F, darkGray, light);
        ps.translate(0, 0, -0.05F);
        VehicleGeometryHelper.renderCylinderZ(ps, vc, 16, 0.16F, 0.06F, black, light);
        ps.popPose();

        // Ladder
        float lx = -0.5F, lz = -1.52F;
        // The two rails sit 0.32 apart around lx. The rungs below start at lx + 0.02 with width
        // 0.28, so they fill the gap between the rails.
        VehicleGeometryHelper.renderBox(ps, vc, lx - 0.02F, -0.5F, lz - 0.03F, 0.04F, 1.1F, 0.03F, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, lx + 0.3F, -0.5F, lz - 0.03F, 0.04F, 1.1F, 0.03F, iron, light);
        for (int i = 0; i < 3; i++) {
            // Three rungs at y -0.4, -0.15 and 0.1.
            float ry = -0.4F + i * 0.25F;
            VehicleGeometryHelper.renderBox(ps, vc, lx + 0.02F, ry, lz - 0.015F, 0.28F, 0.03F, 0.03F, iron, light);
        }

        // Tie-down hooks
        for (int i = 0; i < 8; i++) {
            // hx runs -7, -5, ... 7. Only the first three hooks (-7, -5, -3) are below -2 and use
            // the wider ±2.25 edge; the other five use ±1.5.
            float hx = -7.0F + i * 2.0F, hz1 = hx < -2 ? -2.25F : -1.5F, hz2 = hx < -2 ? 2.25F : 1.5F;
            // The two hook offsets differ, +0.02 on one side and -0.04 on the other. Changing one
            // side alone shifts that row against the deck edge.
            ps.pushPose(); ps.translate(hx, 0.34F, hz1 + 0.02F);
            VehicleGeometryHelper.renderCylinderY(ps, vc, 4, 0.01F, 0.04F, iron, light);
            ps.popPose();
            ps.pushPose(); ps.translate(hx, 0.34F, hz2 - 0.04F);
            VehicleGeometryHelper.renderCylinderY(ps, vc, 4, 0.01F, 0.04F, iron, light);
            ps.popPose();
        }

        // Marker lights front
        VehicleGeometryHelper.renderGlowBox(ps, vc, -7.85F - 0.03F, 0.4F, -2.23F, 0.04F, 0.06F, 0.06F, 255, 165, 0, 200, light);
        VehicleGeometryHelper.renderGlowBox(ps, vc, -7.85F - 0.03F, 0.4F, 2.17F, 0.04F, 0.06F, 0.06F, 255, 165, 0, 200, light);
        // Marker lights rear
        VehicleGeometryHelper.renderGlowBox(ps, vc, 8.0F + 0.01F, -0.42000002F, -1.45F, 0.04F, 0.1F, 0.08F, 255, 0, 0, 220, light);
        VehicleGeometryHelper.renderGlowBox(ps, vc, 8.0F + 0.01F, -0.42000002F, 1.37F, 0.04F, 0.1F, 0.08F, 255, 0, 0, 220, light);

        // Front brackets
        float by = 0.35000002F;
        VehicleGeometryHelper.renderBox(ps, vc, -8.04F, by, -1.2F, 0.04F, 0.04F, 0.06F, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -8.04F, by, -0.5F, 0.04F, 0.04F, 0.06F, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -8.04F, by, 0.44F, 0.04F, 0.04F, 0.06F, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -8.04F, by, 1.14F, 0.04F, 0.04F, 0.06F, darkGray, light);

        ps.pushPose(); ps.translate(-8.06F, 1.1F, -1.95F);
        VehicleGeometryHelper.renderCylinderX(ps, vc, 8, 0.08F, 0.1F, darkGray, light);
        VehicleGeometryHelper.renderCylinderX(ps, vc, 8, 0.06F, 0.02F, black, light);
        ps.popPose();

        // Fire extinguishers
        ps.pushPose(); ps.translate(-6.0F, 0.6F, -2.33F);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 8, 0.04F, 0.3F, red, light);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 4, 0.015F, 0.36F, iron, light); // Nozzle
        ps.popPose();
        // Only the first extinguisher gets a nozzle.
        ps.pushPose(); ps.translate(3.0F, 0.6F, 1.54F);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 8, 0.04F, 0.3F, red, light);
        ps.popPose();

        // Grab handrail
        VehicleGeometryHelper.renderBox(ps, vc, -3.0F, 0.32000002F, -1.54F, 1.2F, 0.03F, 0.03F, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -3.0F, 0.26000002F, -1.54F, 0.02F, 0.12F, 0.04F, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -2.5F, 0.35000002F, -1.54F, 0.8F, 0.025F, 0.025F, darkGray, light);
        VehicleGeometryHelper.renderBox(ps, vc, -2.5F, 0.32000002F, -1.55F, 0.02F, 0.1F, 0.05F, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -2.8F, 0.30F, -1.51F, 0.06F, 0.06F, 0.04F, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -2.0F, 0.30F, -1.51F, 0.06F, 0.06F, 0.04F, iron, light);

        // TEL hydraulic rams — boom area
        ps.pushPose(); ps.translate(-4.5F, 0.5F, 2.3F);
        VehicleGeometryHelper.renderCylinderX(ps, vc, 8, 0.05F, 1.5F, darkGray, light); // Boom
        ps.popPose();
        ps.pushPose(); ps.translate(-4.5F, 0.65F, 2.3F);
        VehicleGeometryHelper.renderCylinderX(ps, vc, 8, 0.04F, 1.2F, darkGray, light); // Upper arm
        ps.popPose();
        ps.pushPose(); ps.translate(-4.5F, 0.5F, 2.3F);
        // The -10° tilt about Z stays inside this push/pop, so it affects only the ram and not the
        // cable drawn after it.
        ps.mulPose(Axis.ZP.rotationDegrees(-10));
        VehicleGeometryHelper.renderCylinderX(ps, vc, 8, 0.055F, 0.15F, iron, light); // Hydraulic ram
        ps.popPose();
        VehicleGeometryHelper.renderBox(ps, vc, -4.52F, 0.45000002F, 2.26F, 0.04F, 0.3F, 0.04F, black, light); // Cable

        // Side tanks
        ps.pushPose(); ps.translate(-0.5F, -0.4F, -1.8F);
        VehicleGeometryHelper.renderCylinderX(ps, vc, 16, 0.3F, 1.5F, gray, light);
        VehicleGeometryHelper.renderCylinderX(ps, vc, 16, 0.32F, 0.04F, iron, light);
        // Also cumulative. The second band lands at x -2.0, since -0.5 and -1.5 add together.
        ps.translate(-1.5F, 0, 0);
        VehicleGeometryHelper.renderCylinderX(ps, vc, 16, 0.32F, 0.04F, iron, light);
        ps.popPose();
        ps.pushPose(); ps.translate(-0.5F, -0.4F, 1.5F);
        VehicleGeometryHelper.renderCylinderX(ps, vc, 16, 0.3F, 1.5F, gray, light);
        VehicleGeometryHelper.renderCylinderX(ps, vc, 16, 0.32F, 0.04F, iron, light);
        // Same cumulative offset as the left tank, putting the band at x -2.0.
        ps.translate(-1.5F, 0, 0);
        VehicleGeometryHelper.renderCylinderX(ps, vc, 16, 0.32F, 0.04F, iron, light);
        ps.popPose();

        // Tank straps
        for (int i = 0; i < 2; i++) {
            // Two straps, at x -0.3 and -1.1.
            float sx = -0.3F - i * 0.8F;
            VehicleGeometryHelper.renderBox(ps, vc, sx, -0.45F, -1.8F - 0.02F, 0.06F, 0.65F, 0.04F, iron, light);
            // 1.5 + 0.28 places this strap at z 1.78, near the outer side of the right tank.
            VehicleGeometryHelper.renderBox(ps, vc, sx, -0.45F, 1.5F + 0.28F, 0.06F, 0.65F, 0.04F, iron, light);
        }
        // Strap pins
        ps.pushPose(); ps.translate(-0.2F, -0.099999994F, -1.8F - 0.02F);
        VehicleGeometryHelper.renderCylinderZ(ps, vc, 8, 0.04F, 0.03F, iron, light);
        ps.popPose();
        ps.pushPose(); ps.translate(-0.2F, -0.099999994F, 1.8F);
        VehicleGeometryHelper.renderCylinderZ(ps, vc, 8, 0.04F, 0.03F, iron, light);
        ps.popPose();

        // Axle assembly
        ps.pushPose(); ps.translate(3.0F, -0.65F, -0.3F);
        VehicleGeometryHelper.renderCylinderX(ps, vc, 8, 0.1F, 0.8F, gray, light);
        ps.popPose();
        ps.pushPose(); ps.translate(3.0F, -0.65F, 0.1F);
        VehicleGeometryHelper.renderCylinderX(ps, vc, 8, 0.1F, 0.8F, gray, light);
        ps.popPose();
        VehicleGeometryHelper.renderBox(ps, vc, 3.0F, -0.68F, -0.35F, 0.04F, 0.22F, 0.08F, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, 2.3F, -0.68F, -0.35F, 0.04F, 0.22F, 0.08F, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, 3.0F, -0.68F, 0.07F, 0.04F, 0.22F, 0.08F, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, 2.3F, -0.68F, 0.07F, 0.04F, 0.22F, 0.08F, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, 4.5F, 0.34F, -0.5F, 0.1F, 0.1F, 1.0F, iron, light);

        // Electronics panel
        VehicleGeometryHelper.renderBox(ps, vc, -5.0F, -0.6F, -0.4F, 0.5F, 0.25F, 0.8F, black, light);
        VehicleGeometryHelper.renderBox(ps, vc, -4.95F, -0.35F, -0.1F, 0.04F, 0.04F, 0.04F, copper, light);
        VehicleGeometryHelper.renderBox(ps, vc, -4.95F, -0.35F, 0.2F, 0.04F, 0.04F, 0.04F, copper, light);
        VehicleGeometryHelper.renderBox(ps, vc, -4.0F, -0.48F, -0.61F, 0.2F, 0.12F, 0.15F, darkGray, light);

        VehicleGeometryHelper.renderBox(ps, vc, 2.5F, 0.31F, 1.3F, 0.15F, 0.1F, 0.12F, darkGray, light);

        // Convoy lighting
        ps.pushPose(); ps.translate(5.0F, 0.45000002F, -1.55F);
        VehicleGeometryHelper.renderCylinderZ(ps, vc, 16, 0.12F, 0.1F, darkGray, light); // Spotlight housing
        ps.popPose();
        // The same call with different colour values, 255, 100, 0, 180, for the rear convoy
        // lights.
        VehicleGeometryHelper.renderGlowBox(ps, vc, 8.0F + 0.01F, -0.28F, -1.4F, 0.02F, 0.04F, 0.04F, 255, 100, 0, 180, light);
        VehicleGeometryHelper.renderGlowBox(ps, vc, 8.0F + 0.01F, -0.28F, 1.36F, 0.02F, 0.04F, 0.04F, 255, 100, 0, 180, light);

        // Recovery points
        VehicleGeometryHelper.renderBox(ps, vc, -7.5F, -0.6F, -2.4F, 0.4F, 0.04F, 0.2F, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -7.5F, -0.6F, 2.2F, 0.4F, 0.04F, 0.2F, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -7.6F, 0.70000005F, -2.29F, 0.04F, 0.5F, 0.04F, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -7.6F, 0.70000005F, 2.0F + 0.25F, 0.04F, 0.5F, 0.04F, iron, light);

        // Poles with orange flags
        ps.pushPose(); ps.translate(-8.1F, -0.3F, -2.25F);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 4, 0.008F, 0.4F, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -0.01F, 0.3F, -0.01F, 0.12F, 0.08F, 0.01F, orange, light);
        ps.popPose();
        ps.pushPose(); ps.translate(-8.1F, -0.3F, 2.25F);
        VehicleGeometryHelper.renderCylinderY(ps, vc, 4, 0.008F, 0.4F, iron, light);
        VehicleGeometryHelper.renderBox(ps, vc, -0.01F, 0.3F, -0.01F, 0.12F, 0.08F, 0.01F, orange, light);
        ps.popPose();
    }
}
