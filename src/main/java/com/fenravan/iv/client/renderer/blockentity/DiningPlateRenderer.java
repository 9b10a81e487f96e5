/*
 * Renders a dining plate from a cached two-disc mesh. When food is present, the food item is laid
 * flat on top through the item renderer. The mesh is built once per position through
 * CachedMeshRenderer and reused every frame, while the food is read fresh every frame. Everything
 * follows the block's horizontal facing.
 */
package com.fenravan.iv.client.renderer.blockentity;

import com.fenravan.iv.client.renderer.CachedMeshRenderer;
import com.fenravan.iv.client.renderer.SpriteCache;
import com.fenravan.iv.world.level.block.entity.DiningPlateBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * Dining plate with the served food on it.
 */
public class DiningPlateRenderer implements BlockEntityRenderer<DiningPlateBlockEntity> {
    private static final String RENDERER_NAME = "DiningPlate";
    private static final ResourceLocation TEXTURE = ResourceLocation.withDefaultNamespace("block/white_concrete");

    public DiningPlateRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(DiningPlateBlockEntity be, float partialTick, PoseStack ps, MultiBufferSource buffer, int light, int overlay) {
        VertexConsumer vc = buffer.getBuffer(RenderType.solid());
        TextureAtlasSprite sprite = SpriteCache.get(TEXTURE);
        ps.pushPose();
        // The model is built facing north and turned to the block's facing about the block centre.
        Direction facing = be.getBlockState().hasProperty(BlockStateProperties.HORIZONTAL_FACING)
                ? be.getBlockState().getValue(BlockStateProperties.HORIZONTAL_FACING) : Direction.NORTH;
        ps.translate(0.5, 0.0, 0.5);
        ps.mulPose(Axis.YP.rotationDegrees(180.0F - facing.toYRot()));
        ps.translate(-0.5, 0.0, -0.5);
        CachedMeshRenderer.PrecomputedMesh body = CachedMeshRenderer.getOrCreate(RENDERER_NAME, be.getBlockPos());
        if (body.needsRebuild()) {
            CachedMeshRenderer.MeshBuilder b = body.beginBuild();
            // A base disc of radius 0.3 up to y 0.02, with a wider rim disc of radius 0.34 on top,
            // up to y 0.035.
            b.cylinderY(0.0f, 0.02f, 0.5f, 0.5f, 0.3f);
            b.cylinderY(0.02f, 0.035f, 0.5f, 0.5f, 0.34f);
            body.endBuild();
        }
        body.render(ps, vc, sprite, light, overlay);
        // Read before the check, but used only when hasFood also holds.
        ItemStack shown = be.getFoodItem();
        // Both must hold: hasFood with an empty stack, or a stack without hasFood, draws no food.
        if (be.hasFood() && !shown.isEmpty()) {
            ps.pushPose();
            // A height of 0.06 puts the item above the plate top at 0.035, centred on the plate.
            ps.translate(0.5, 0.06, 0.5);
            ps.mulPose(Axis.XP.rotationDegrees(90.0F));
            // A full-size item becomes 0.45 wide, within the plate's 0.68 diameter.
            ps.scale(0.45F, 0.45F, 0.45F);
            // Seeded with the block position cut to an int, so the item's model variant stays
            // fixed for this plate.
            Minecraft.getInstance().getItemRenderer().renderStatic(shown, ItemDisplayContext.FIXED, light, overlay, ps, buffer, be.getLevel(), (int) be.getBlockPos().asLong());
            ps.popPose();
        }
        ps.popPose();
    }
}
