/*
 * Renders a four-place dining table from a cached mesh of top and legs, plus up to four items
 * drawn at fixed places on the top. The mesh is built once per position through
 * CachedMeshRenderer. The items are read from the block entity's slots every frame. Slot numbers
 * index a table of places in model space, so the places turn with the block's facing.
 */
package com.fenravan.iv.client.renderer.blockentity;

import com.fenravan.iv.client.renderer.CachedMeshRenderer;
import com.fenravan.iv.client.renderer.SpriteCache;
import com.fenravan.iv.world.level.block.entity.DiningTable4BlockEntity;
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
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * Dining table for four: top and legs, with each seat's item laid at its place.
 */
public class DiningTable4Renderer implements BlockEntityRenderer<DiningTable4BlockEntity> {
    private static final String RENDERER_NAME = "DiningTable4";
    private static final ResourceLocation TEXTURE = ResourceLocation.withDefaultNamespace("block/oak_planks");

    public DiningTable4Renderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(DiningTable4BlockEntity be, float partialTick, PoseStack ps, MultiBufferSource buffer, int light, int overlay) {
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
            // The top covers the whole block from y 0.82 to 0.9. Each leg is a 0.1-square post
            // inset 0.05 from a corner.
            b.boxShaded(0.0f, 0.82f, 0.0f, 1.0f, 0.9f, 1.0f, 0.6f, 0.45f, 0.3f, 1f);
            b.boxShaded(0.05f, 0f, 0.05f, 0.15f, 0.82f, 0.15f, 0.5f, 0.38f, 0.25f, 1f);
            b.boxShaded(0.85f, 0f, 0.05f, 0.95f, 0.82f, 0.15f, 0.5f, 0.38f, 0.25f, 1f);
            b.boxShaded(0.05f, 0f, 0.85f, 0.15f, 0.82f, 0.95f, 0.5f, 0.38f, 0.25f, 1f);
            b.boxShaded(0.85f, 0f, 0.85f, 0.95f, 0.82f, 0.95f, 0.5f, 0.38f, 0.25f, 1f);
            body.endBuild();
        }
        body.render(ps, vc, sprite, light, overlay);
        // One (x, z) pair per slot in model space: slot 0 at the middle of the north edge, then
        // east, south and west, going clockwise seen from above.
        double[][] places = {{0.5, 0.2}, {0.8, 0.5}, {0.5, 0.8}, {0.2, 0.5}};
        // Runs over the four places only, so slots above 3 are never drawn.
        for (int slot = 0; slot < places.length; slot++) {
            // Empty slots are skipped, and the remaining items keep their own places.
            if (!be.hasItemInSlot(slot)) continue;
            ps.pushPose();
            // A height of 0.92 puts the item just above the top at 0.9.
            ps.translate(places[slot][0], 0.92, places[slot][1]);
            ps.mulPose(Axis.XP.rotationDegrees(90.0F));
            // A full item becomes 0.3 wide; for slot 0 it spans z 0.05–0.35, inside the top.
            ps.scale(0.3F, 0.3F, 0.3F);
            // Adding the slot to the position seed gives each place its own seed, so identical
            // items at different places can show different variants.
            Minecraft.getInstance().getItemRenderer().renderStatic(be.getItemInSlot(slot), ItemDisplayContext.FIXED, light, overlay, ps, buffer, be.getLevel(), (int) be.getBlockPos().asLong() + slot);
            ps.popPose();
        }
        ps.popPose();
    }
}
