/*
 * Builds the bulldozer each frame out of textured boxes and capped cylinders drawn into a single
 * cutout buffer on the block atlas. One pose push turns the whole vehicle to its interpolated yaw,
 * and nested pushes place the two vertical stacks and each wheel. The entity's blade flag drives
 * three things: the blade height, the roof lamp sprite and whether that lamp is drawn at full
 * brightness. Sprites are looked up from the atlas on every render, not cached.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.entity.vehicle.BulldozerEntity;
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

/**
 * Renders the bulldozer from vanilla block sprites: treads, hull, cab, and a
 * blade that sits lower while enabled.
 */
public final class BulldozerRenderer extends EntityRenderer<BulldozerEntity> {
    /**
     * Vanilla block textures; each is resolved to an atlas sprite in render.
     */
    private static final ResourceLocation YELLOW = vanilla("block/yellow_concrete");
    private static final ResourceLocation DARK = vanilla("block/polished_deepslate");
    private static final ResourceLocation STEEL = vanilla("block/iron_block");
    private static final ResourceLocation GLASS = vanilla("block/tinted_glass");
    private static final ResourceLocation BLACK = vanilla("block/black_concrete");
    private static final ResourceLocation GREEN = vanilla("block/lime_concrete");
    private static final ResourceLocation RED = vanilla("block/red_concrete");

    public BulldozerRenderer(EntityRendererProvider.Context context) {
        super(context);
        // The shadow is wide and dark to match the footprint of about 5.1 by 3.6 blocks.
        shadowRadius = 2.25F;
        shadowStrength = 0.85F;
    }

    @Override
    public void render(BulldozerEntity dozer, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        // Removed or null entities skip both the model and the base render.
        if (dozer == null || dozer.isRemoved()) return;
        poseStack.pushPose();
        // The finally block pops the outer pose even if a draw call throws, so the caller's stack
        // stays balanced.
        try {
            // With +X as the vehicle's front, the +90 offset turns it to the lerped yaw; at yaw 0
            // it rotates 90 degrees.
            poseStack.mulPose(Axis.YP.rotationDegrees(-Mth.lerp(partialTick, dozer.yRotO, dozer.getYRot()) + 90F));
            VertexConsumer solid = buffers.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));
            TextureAtlasSprite yellow = sprite(YELLOW);
            TextureAtlasSprite dark = sprite(DARK);
            TextureAtlasSprite steel = sprite(STEEL);
            TextureAtlasSprite glass = sprite(GLASS);
            TextureAtlasSprite black = sprite(BLACK);

            // These are the two tread boxes, each 0.62 wide, spanning z -1.78 to -1.16 and 1.16 to
            // 1.78.
            VehicleGeometryHelper.renderBox(poseStack, solid, -2.55F, 0.12F, -1.78F, 5.10F, 0.72F, 0.62F, dark, packedLight);
            VehicleGeometryHelper.renderBox(poseStack, solid, -2.55F, 0.12F, 1.16F, 5.10F, 0.72F, 0.62F, dark, packedLight);
            // Wheels sit at z = ±1.47, the middle of each tread.
            renderTrackWheels(poseStack, solid, black, steel, packedLight, -1.47F);
            renderTrackWheels(poseStack, solid, black, steel, packedLight, 1.47F);

            // The hull, the engine block and the cab follow, all in yellow.
            VehicleGeometryHelper.renderBox(poseStack, solid, -2.40F, 0.65F, -1.35F, 4.70F, 0.48F, 2.70F, yellow, packedLight);
            VehicleGeometryHelper.renderBox(poseStack, solid, -1.85F, 1.05F, -1.15F, 2.05F, 0.92F, 2.30F, yellow, packedLight);
            VehicleGeometryHelper.renderBox(poseStack, solid, 0.25F, 1.03F, -1.18F, 1.70F, 1.67F, 2.36F, yellow, packedLight);
            // Thin glass panels, 0.035 thick, placed flush with or just outside the cab sides.
            VehicleGeometryHelper.renderBox(poseStack, solid, 0.18F, 1.38F, -1.205F, 1.48F, 1.05F, 0.035F, glass, packedLight);
            VehicleGeometryHelper.renderBox(poseStack, solid, 0.18F, 1.38F, 1.17F, 1.48F, 1.05F, 0.035F, glass, packedLight);
            VehicleGeometryHelper.renderBox(poseStack, solid, -0.02F, 1.38F, -0.84F, 0.035F, 1.05F, 1.68F, glass, packedLight);
            // The dark roof plate overhangs the cab slightly on every side.
            VehicleGeometryHelper.renderBox(poseStack, solid, 0.18F, 2.67F, -1.20F, 1.58F, 0.15F, 2.40F, dark, packedLight);
            VehicleGeometryHelper.renderBox(poseStack, solid, 1.9F, 0.78F, -1.32F, 0.48F, 1.12F, 2.64F, yellow, packedLight);

            // Rotating 90 degrees about X turns each cylinder's local Z axis vertical, so the two
            // stacks stand upright at y = 2.0.
            poseStack.pushPose();
            poseStack.translate(-0.80F, 2.0F, -0.72F);
            poseStack.mulPose(Axis.XP.rotationDegrees(90F));
            VehicleGeometryHelper.renderCylinderZCapped(poseStack, solid, 8, 0.12F, 0.82F, dark, packedLight);
            poseStack.popPose();
            poseStack.pushPose();
            poseStack.translate(-0.72F, 2.0F, 0.72F);
            poseStack.mulPose(Axis.XP.rotationDegrees(90F));
            VehicleGeometryHelper.renderCylinderZCapped(poseStack, solid, 8, 0.15F, 0.62F, black, packedLight);
            poseStack.popPose();

            // Passing the enabled flag lowers the blade, as renderBladeAssembly describes.
            renderBladeAssembly(poseStack, solid, yellow, steel, packedLight, dozer.isBladeEnabled());
            TextureAtlasSprite lamp = sprite(dozer.isBladeEnabled() ? GREEN : RED);
            // 0x00F000F0 packs the maximum block and sky light, so the green lamp looks lit; the
            // red lamp uses the world light.
            int lampLight = dozer.isBladeEnabled() ? 0x00F000F0 : packedLight;
            VehicleGeometryHelper.renderBox(poseStack, solid, 1.30F, 2.72F, -0.16F, 0.20F, 0.12F, 0.32F, lamp, lampLight);
        } finally {
            poseStack.popPose();
        }
        // Runs after the outer pop, so the base renderer sees the unrotated entity pose.
        super.render(dozer, entityYaw, partialTick, poseStack, buffers, packedLight);
    }

    /**
     * Draws five wheels along X at one tread's Z, each a tire cylinder with a smaller, slightly
     * longer hub.
     */
    private static void renderTrackWheels(PoseStack poseStack, VertexConsumer consumer, TextureAtlasSprite tire, TextureAtlasSprite hub, int light, float z) {
        for (float x : new float[]{-1.85F, -0.92F, 0.02F, 0.96F, 1.85F}) {
            poseStack.pushPose();
            poseStack.translate(x, 0.50F, z - 0.17F);
            VehicleGeometryHelper.renderCylinderZCapped(poseStack, consumer, 10, 0.36F, 0.34F, tire, light);
            // Moves the hub 0.012 outward, toward -Z on the left tread and +Z on the right, so its
            // caps do not share a plane with the tire's.
            poseStack.translate(0.0F, 0.0F, z < 0.0F ? -0.012F : 0.012F);
            VehicleGeometryHelper.renderCylinderZCapped(poseStack, consumer, 8, 0.13F, 0.36F, hub, light);
            poseStack.popPose();
        }
    }

    private static void renderBladeAssembly(PoseStack poseStack, VertexConsumer consumer, TextureAtlasSprite yellow, TextureAtlasSprite steel, int light, boolean lowered) {
        // Every blade part is offset from bladeY, so the whole assembly drops 0.38 when lowered.
        float bladeY = lowered ? 0.08F : 0.46F;
        // These two push arms, each 0.20 wide, lie at z -1.2 to -1.0 and 1.0 to 1.2, which makes
        // them symmetric about the centre.
        for (float z : new float[]{-1.2F, 1.0F}) {
            VehicleGeometryHelper.renderBox(poseStack, consumer, -3.05F, bladeY + 0.62F, z, 1.45F, 0.16F, 0.20F, steel, light);
            VehicleGeometryHelper.renderBox(poseStack, consumer, -2.76F, bladeY + 0.82F, z - 0.03F, 1.05F, 0.20F, 0.26F, yellow, light);
        }
        // The blade spans z -2.25 to 2.25, wider than the treads.
        VehicleGeometryHelper.renderBox(poseStack, consumer, -3.34F, bladeY, -2.25F, 0.22F, 1.18F, 4.50F, yellow, light);
        // The steel cutting edge is 0.05 wider on each side and reaches 0.05 below the blade.
        VehicleGeometryHelper.renderBox(poseStack, consumer, -3.38F, bladeY - 0.05F, -2.30F, 0.14F, 0.18F, 4.60F, steel, light);
    }

    private static TextureAtlasSprite sprite(ResourceLocation texture) {
        // Resolved from the live block atlas on each call, so sprite changes after a resource
        // reload show up with no cache to clear.
        return Minecraft.getInstance().getTextureAtlas(InventoryMenu.BLOCK_ATLAS).apply(texture);
    }

    private static ResourceLocation vanilla(String path) {
        return ResourceLocation.withDefaultNamespace(path);
    }

    @Override
    public ResourceLocation getTextureLocation(BulldozerEntity entity) {
        // Every part uses block-atlas sprites, so that atlas is reported as the entity texture.
        return InventoryMenu.BLOCK_ATLAS;
    }
}
