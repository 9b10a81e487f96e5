/*
 * Draws a vehicle debris piece as one or two textured boxes from the block atlas. render tumbles
 * the pose by the entity's three angles, shrinks it near the end of its lifetime, picks a body
 * sprite from the vehicle type and then a shape from the debris type. Each shape method hands its
 * box to VehicleGeometryHelper.renderBox, with sprites looked up through SpriteCache. All tumble
 * and scale changes are undone before the superclass render runs.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.entity.VehicleDebrisEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;

public class VehicleDebrisRenderer extends EntityRenderer<VehicleDebrisEntity> {

    /**
     * These are locations only; getSprite resolves each one to a sprite every time it is asked, so
     * no sprite is stored here.
     */
    private static final ResourceLocation IRON_BLOCK = ResourceLocation.withDefaultNamespace("block/iron_block");
    private static final ResourceLocation BLACK_CONCRETE = ResourceLocation.withDefaultNamespace("block/black_concrete");
    private static final ResourceLocation GREEN_CONCRETE = ResourceLocation.withDefaultNamespace("block/green_concrete");
    private static final ResourceLocation WHITE_CONCRETE = ResourceLocation.withDefaultNamespace("block/white_concrete");
    private static final ResourceLocation RED_CONCRETE = ResourceLocation.withDefaultNamespace("block/red_concrete");

    public VehicleDebrisRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void render(VehicleDebrisEntity entity, float entityYaw, float partialTick,
            PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        
        // The push here and the pop before super.render keep the tumble and shrink from reaching
        // whatever the superclass draws.
        poseStack.pushPose();
        
        // Apply tumble rotation around all axes
        poseStack.mulPose(Axis.XP.rotationDegrees(entity.getTumbleX()));
        poseStack.mulPose(Axis.YP.rotationDegrees(entity.getTumbleY()));
        poseStack.mulPose(Axis.ZP.rotationDegrees(entity.getTumbleZ()));
        
        // Shrink over the last 20 ticks of lifetime
        float scale = 1.0f;
        // A lifetime of 10 gives a scale of 0.5, a lifetime of 0 collapses the piece to nothing,
        // and 20 or more draws it at full size.
        if (entity.getLifetime() < 20) {
            scale = entity.getLifetime() / 20.0f;
        }
        poseStack.scale(scale, scale, scale);

        // Every shape draws into this one cutout buffer on the block atlas, which is why
        // getTextureLocation returns the same atlas. No-cull keeps the back faces of the thin
        // panels visible as they tumble.
        VertexConsumer consumer = bufferSource.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));
        
        int debrisType = entity.getDebrisType();
        int vehicleType = entity.getVehicleType();
        
        // Get texture based on vehicle type
        TextureAtlasSprite sprite = getSpriteForVehicle(vehicleType);

        // Render different geometry based on debris type
        switch (debrisType) {
            case 0 -> renderBodyPanel(poseStack, consumer, packedLight, sprite);
            case 1 -> renderWheel(poseStack, consumer, packedLight);
            case 2 -> renderDoor(poseStack, consumer, packedLight, sprite);
            case 3 -> renderHood(poseStack, consumer, packedLight, sprite);
            case 4 -> renderRoof(poseStack, consumer, packedLight, sprite);
            case 5 -> renderTurretPiece(poseStack, consumer, packedLight);
            // Any debris type outside 0 to 5 falls back to a body panel.
            default -> renderBodyPanel(poseStack, consumer, packedLight, sprite);
        }

        poseStack.popPose();
        super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }

    /**
     * Types 1 and 4 both map to green concrete, and 0, negative and unlisted types get iron block.
     */
    private TextureAtlasSprite getSpriteForVehicle(int vehicleType) {
        return switch (vehicleType) {
            case 1 -> getSprite(GREEN_CONCRETE);
            case 2 -> getSprite(BLACK_CONCRETE);
            case 3 -> getSprite(WHITE_CONCRETE);
            case 4 -> getSprite(GREEN_CONCRETE);
            case 5 -> getSprite(RED_CONCRETE);
            default -> getSprite(IRON_BLOCK);
        };
    }

    private TextureAtlasSprite getSprite(ResourceLocation texture) {
        return SpriteCache.get(texture);
    }

    private void renderBodyPanel(PoseStack ps, VertexConsumer vc, int light, TextureAtlasSprite sprite) {
        // Flat metal panel shape - use VehicleGeometryHelper directly
        VehicleGeometryHelper.renderBox(ps, vc, 
            -0.3f, -0.02f, -0.2f, 0.6f, 0.04f, 0.4f,
            sprite, light);
    }

    /**
     * The iron box spans -0.06 to 0.06 in z against the black box's -0.05 to 0.05. Its faces
     * therefore stand just proud of the tyre and show as a hub on both sides.
     */
    private void renderWheel(PoseStack ps, VertexConsumer vc, int light) {
        // Simplified wheel shape using boxes - use VehicleGeometryHelper directly
        VehicleGeometryHelper.renderBox(ps, vc, 
            -0.15f, -0.15f, -0.05f, 0.3f, 0.3f, 0.1f,
            getSprite(BLACK_CONCRETE), light);
        VehicleGeometryHelper.renderBox(ps, vc, 
            -0.1f, -0.1f, -0.06f, 0.2f, 0.2f, 0.12f,
            getSprite(IRON_BLOCK), light);
    }

    private void renderDoor(PoseStack ps, VertexConsumer vc, int light, TextureAtlasSprite sprite) {
        // Door panel - use VehicleGeometryHelper directly
        VehicleGeometryHelper.renderBox(ps, vc, 
            -0.25f, -0.3f, -0.02f, 0.5f, 0.6f, 0.04f,
            sprite, light);
    }

    private void renderHood(PoseStack ps, VertexConsumer vc, int light, TextureAtlasSprite sprite) {
        // Hood - use VehicleGeometryHelper directly
        VehicleGeometryHelper.renderBox(ps, vc, 
            -0.35f, -0.02f, -0.25f, 0.7f, 0.04f, 0.5f,
            sprite, light);
    }

    private void renderRoof(PoseStack ps, VertexConsumer vc, int light, TextureAtlasSprite sprite) {
        // Roof panel - use VehicleGeometryHelper directly
        VehicleGeometryHelper.renderBox(ps, vc, 
            -0.4f, -0.015f, -0.3f, 0.8f, 0.03f, 0.6f,
            sprite, light);
    }

    /**
     * Always green concrete, whatever the vehicle type.
     */
    private void renderTurretPiece(PoseStack ps, VertexConsumer vc, int light) {
        // Turret component - use VehicleGeometryHelper directly
        VehicleGeometryHelper.renderBox(ps, vc, 
            -0.25f, -0.15f, -0.2f, 0.5f, 0.3f, 0.4f,
            getSprite(GREEN_CONCRETE), light);
    }

    @Override
    public ResourceLocation getTextureLocation(VehicleDebrisEntity entity) {
        return InventoryMenu.BLOCK_ATLAS;
    }
}
