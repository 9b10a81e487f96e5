/*
 * Draws a moving horse-drawn carriage from block-atlas sprites, with no model file. The render
 * method sets up one shared frame: it lifts the model, turns it to the interpolated yaw and scales
 * it. It then draws the carriage body, two horses and the harness into a single cutout buffer.
 * Wheel spin and horse gait come from the entity at the current partial tick, so the wheels and
 * legs move smoothly between ticks. Each helper draws in that shared frame, and renderLeg adds its
 * own nested pose for the leg swing.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.entity.vehicle.HorseCarriageEntity;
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

public class HorseCarriageRenderer extends EntityRenderer<HorseCarriageEntity> {
    public HorseCarriageRenderer(EntityRendererProvider.Context context) {
        super(context);
        // A wide shadow radius so the shadow covers the carriage and the two-horse team.
        this.shadowRadius = 1.5F;
    }

    @Override
    public void render(HorseCarriageEntity entity, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        super.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
        // The pose is pushed before any transform, and the finally block pops it, so the stack is
        // back in balance even if a drawing helper throws.
        poseStack.pushPose();
        try {
            poseStack.translate(0.0D, 0.42D, 0.0D);
            // The yaw is interpolated between the previous and current tick, then negated and
            // offset by 90 degrees. For example, yRotO 0, yRot 10 and partialTick 0.5 give 5, so
            // the model turns by 85 degrees.
            poseStack.mulPose(Axis.YP.rotationDegrees(
                    -Mth.lerp(partialTick, entity.yRotO, entity.getYRot()) + 90.0F));
            // Scaling comes after the translate and rotate, so every helper offset below is
            // enlarged 1.18 times, but the 0.42 lift is not.
            poseStack.scale(1.18F, 1.18F, 1.18F);

            // One buffer serves all parts, because every sprite comes from the block atlas.
            // getTextureLocation returns that same atlas.
            VertexConsumer consumer = buffer.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));
            float wheel = entity.getWheelRotation(partialTick);
            float gait = entity.getHorseGait(partialTick);
            renderCarriage(entity, poseStack, consumer, packedLight, wheel);
            renderHorse(poseStack, consumer, packedLight, -2.25F, 0.48F, 0.58F, gait, false);
            // The second horse is mirrored in z and its gait is offset by PI, so its leg swing
            // runs opposite to the first horse's. It also takes the dark coat.
            renderHorse(poseStack, consumer, packedLight, -2.25F, 0.48F, -0.58F, gait + Mth.PI, true);
            renderHarness(poseStack, consumer, packedLight);
        } finally {
            poseStack.popPose();
        }
    }

    private void renderCarriage(HorseCarriageEntity entity, PoseStack ps, VertexConsumer c,
                                int light, float wheel) {
        TextureAtlasSprite planks = MarketplaceCarrierRenderHelper.sprite("block/oak_planks");
        TextureAtlasSprite darkPlanks = MarketplaceCarrierRenderHelper.sprite("block/dark_oak_planks");
        TextureAtlasSprite metal = MarketplaceCarrierRenderHelper.sprite("block/iron_block");
        TextureAtlasSprite canvas = MarketplaceCarrierRenderHelper.sprite("block/red_wool");

        VehicleGeometryHelper.renderBox(ps, c, 0.10F, 0.25F, -0.90F, 2.45F, 0.18F, 1.80F, darkPlanks, light);
        VehicleGeometryHelper.renderBox(ps, c, 0.25F, 0.43F, -0.82F, 2.15F, 0.16F, 1.64F, planks, light);
        VehicleGeometryHelper.renderBox(ps, c, 0.25F, 0.58F, 0.72F, 2.15F, 0.75F, 0.10F, planks, light);
        VehicleGeometryHelper.renderBox(ps, c, 0.25F, 0.58F, -0.82F, 2.15F, 0.75F, 0.10F, planks, light);
        VehicleGeometryHelper.renderBox(ps, c, 2.30F, 0.58F, -0.72F, 0.10F, 0.75F, 1.44F, planks, light);
        VehicleGeometryHelper.renderBox(ps, c, 0.05F, 0.68F, -0.72F, 0.48F, 0.18F, 1.44F, canvas, light);
        VehicleGeometryHelper.renderBox(ps, c, 0.36F, 0.82F, -0.72F, 0.16F, 0.68F, 1.44F, canvas, light);

        VehicleGeometryHelper.renderBox(ps, c, 0.62F, 0.23F, -1.18F, 0.18F, 0.18F, 2.36F, metal, light);
        VehicleGeometryHelper.renderBox(ps, c, 2.05F, 0.23F, -1.18F, 0.18F, 0.18F, 2.36F, metal, light);
        MarketplaceCarrierRenderHelper.renderWheelZ(ps, c, light, 0.70F, 0.22F, 0.98F, 0.62F, 0.18F, wheel, false, 0.0F);
        MarketplaceCarrierRenderHelper.renderWheelZ(ps, c, light, 0.70F, 0.22F, -0.98F, 0.62F, 0.18F, wheel, false, 0.0F);
        MarketplaceCarrierRenderHelper.renderWheelZ(ps, c, light, 2.13F, 0.22F, 0.98F, 0.66F, 0.18F, wheel, false, 0.0F);
        MarketplaceCarrierRenderHelper.renderWheelZ(ps, c, light, 2.13F, 0.22F, -0.98F, 0.66F, 0.18F, wheel, false, 0.0F);

        // The money bag takes one unit of the cargo load, so it is subtracted from the crate
        // count. A load of 3 with money draws 2 crates plus the bag.
        int crates = entity.getCargoLoad() - (entity.hasMoneyCargo() ? 1 : 0);
        MarketplaceCarrierRenderHelper.renderCrates(ps, c, light, crates, 0.72F, 0.61F, -0.58F, 2, 0.76F, 0.72F, 0.62F);
        if (entity.hasMoneyCargo()) {
            MarketplaceCarrierRenderHelper.renderMoneyBag(ps, c, light, 1.72F, 0.61F, 0.0F, 0.84F);
        }
    }

    private void renderHorse(PoseStack ps, VertexConsumer c, int light, float x, float y, float z,
                             float gait, boolean pintoDark) {
        TextureAtlasSprite coat = MarketplaceCarrierRenderHelper.sprite(pintoDark ? "block/dark_oak_planks" : "block/brown_wool");
        TextureAtlasSprite mane = MarketplaceCarrierRenderHelper.sprite("block/black_wool");
        TextureAtlasSprite leather = MarketplaceCarrierRenderHelper.sprite("block/red_terracotta");

        VehicleGeometryHelper.renderBox(ps, c, x, y + 0.55F, z - 0.34F, 1.35F, 0.72F, 0.68F, coat, light);
        VehicleGeometryHelper.renderBox(ps, c, x - 0.32F, y + 0.76F, z - 0.29F, 0.48F, 0.88F, 0.58F, coat, light);
        VehicleGeometryHelper.renderBox(ps, c, x - 0.72F, y + 1.34F, z - 0.31F, 0.58F, 0.48F, 0.62F, coat, light);
        VehicleGeometryHelper.renderBox(ps, c, x - 0.81F, y + 1.44F, z - 0.33F, 0.12F, 0.42F, 0.14F, coat, light);
        VehicleGeometryHelper.renderBox(ps, c, x - 0.81F, y + 1.44F, z + 0.19F, 0.12F, 0.42F, 0.14F, coat, light);
        VehicleGeometryHelper.renderBox(ps, c, x - 0.16F, y + 1.12F, z - 0.35F, 0.14F, 0.62F, 0.70F, mane, light);
        VehicleGeometryHelper.renderBox(ps, c, x + 1.29F, y + 0.78F, z - 0.10F, 0.68F, 0.14F, 0.20F, mane, light);
        VehicleGeometryHelper.renderBox(ps, c, x - 0.05F, y + 0.96F, z - 0.38F, 0.16F, 0.14F, 0.76F, leather, light);
        VehicleGeometryHelper.renderBox(ps, c, x - 0.73F, y + 1.46F, z - 0.36F, 0.12F, 0.13F, 0.72F, leather, light);

        // rearSwing equals -frontSwing. Each leg on the second side is also negated, so diagonal
        // legs move together. At gait PI/2, front-left and rear-right get +24 degrees and the
        // other two get -24.
        float frontSwing = Mth.sin(gait) * 24.0F;
        float rearSwing = Mth.sin(gait + Mth.PI) * 24.0F;
        renderLeg(ps, c, light, coat, x - 0.05F, y + 0.58F, z - 0.26F, frontSwing);
        renderLeg(ps, c, light, coat, x - 0.05F, y + 0.58F, z + 0.16F, -frontSwing);
        renderLeg(ps, c, light, coat, x + 1.03F, y + 0.58F, z - 0.26F, rearSwing);
        renderLeg(ps, c, light, coat, x + 1.03F, y + 0.58F, z + 0.16F, -rearSwing);
    }

    private void renderLeg(PoseStack ps, VertexConsumer c, int light, TextureAtlasSprite coat,
                           float x, float y, float z, float swing) {
        TextureAtlasSprite hoof = MarketplaceCarrierRenderHelper.sprite("block/black_concrete");
        ps.pushPose();
        try {
            // The pose moves to the hip point before rotating about Z, so the leg pivots at its
            // top. The negative y offsets keep the leg and hoof below that pivot.
            ps.translate(x, y, z);
            ps.mulPose(Axis.ZP.rotationDegrees(swing));
            VehicleGeometryHelper.renderBox(ps, c, -0.09F, -0.78F, -0.09F, 0.18F, 0.82F, 0.18F, coat, light);
            VehicleGeometryHelper.renderBox(ps, c, -0.11F, -0.88F, -0.13F, 0.22F, 0.14F, 0.26F, hoof, light);
        } finally {
            ps.popPose();
        }
    }

    private void renderHarness(PoseStack ps, VertexConsumer c, int light) {
        TextureAtlasSprite wood = MarketplaceCarrierRenderHelper.sprite("block/spruce_planks");
        TextureAtlasSprite leather = MarketplaceCarrierRenderHelper.sprite("block/red_terracotta");
        VehicleGeometryHelper.renderBox(ps, c, -2.15F, 0.76F, 0.72F, 2.55F, 0.10F, 0.10F, wood, light);
        VehicleGeometryHelper.renderBox(ps, c, -2.15F, 0.76F, -0.82F, 2.55F, 0.10F, 0.10F, wood, light);
        VehicleGeometryHelper.renderBox(ps, c, -1.68F, 1.06F, -0.68F, 0.10F, 0.10F, 1.36F, leather, light);
    }

    @Override
    public ResourceLocation getTextureLocation(HorseCarriageEntity entity) {
        // All parts are textured from the block atlas, not from a per-entity texture.
        return InventoryMenu.BLOCK_ATLAS;
    }
}
