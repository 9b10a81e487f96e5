/*
 * Renders a cutting board in three layers: a cached board mesh, a cached knife mesh, and the item
 * on the board drawn through the item renderer. The knife tilts on a sine wave while the block
 * entity reports cutting. Both meshes are built once per position and reused; the knife's motion
 * comes only from the pose stack, driven by game time plus the partial tick. Everything follows
 * the block's horizontal facing, which is set at the start of render.
 */
package com.fenravan.iv.client.renderer.blockentity;

import com.fenravan.iv.client.renderer.CachedMeshRenderer;
import com.fenravan.iv.client.renderer.SpriteCache;
import com.fenravan.iv.world.level.block.entity.CuttingBoardBlockEntity;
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
 * Cutting board with the item on it; the knife rocks while cutting and slices appear as the cut progresses.
 */
public class CuttingBoardRenderer implements BlockEntityRenderer<CuttingBoardBlockEntity> {
    private static final String RENDERER_NAME = "CuttingBoard";
    private static final ResourceLocation TEXTURE = ResourceLocation.withDefaultNamespace("block/oak_planks");

    public CuttingBoardRenderer(BlockEntityRendererProvider.Context context) {
    }

    /** Sprites are looked up through the shared cache; clearing it picks up reloaded textures. */
    public static void clearSpriteCache() {
        SpriteCache.clearAll();
    }

    @Override
    public void render(CuttingBoardBlockEntity be, float partialTick, PoseStack ps, MultiBufferSource buffer, int light, int overlay) {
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
            // A flat board 0.05 high, covering x 0.15–0.85 and z 0.25–0.75.
            b.boxShaded(0.15f, 0f, 0.25f, 0.85f, 0.05f, 0.75f, 0.75f, 0.58f, 0.38f, 1f);
            body.endBuild();
        }
        body.render(ps, vc, sprite, light, overlay);

        // Knife: rocks up and down while the board is cutting.
        float t0 = be.isCutting() ? (float) Math.sin((be.getLevel() == null ? 0 : be.getLevel().getGameTime() + partialTick) * 0.6F) * 0.5F + 0.5F : 0.0F;
        CachedMeshRenderer.PrecomputedMesh part0 = CachedMeshRenderer.getOrCreateWithState(RENDERER_NAME, be.getBlockPos(), "part0");
        if (part0.needsRebuild()) {
            CachedMeshRenderer.MeshBuilder b = part0.beginBuild();
            // Blade along x 0.55–0.8 and handle along x 0.8–0.92, both just above the board top at
            // y 0.05.
            b.boxShaded(0.55f, 0.06f, 0.47f, 0.8f, 0.075f, 0.53f, 0.8f, 0.82f, 0.85f, 1f);
            b.boxShaded(0.8f, 0.06f, 0.48f, 0.92f, 0.09f, 0.52f, 0.2f, 0.15f, 0.1f, 1f);
            part0.endBuild();
        }
        ps.pushPose();
        // The pivot is at x 0.7 on the blade, at board height. At t0 = 1 the knife tilts by −25°
        // about Z; at t0 = 0 it lies flat.
        ps.translate(0.7, 0.06, 0.5);
        ps.mulPose(Axis.ZP.rotationDegrees(-25.0F * t0));
        ps.translate(-0.7, -0.06, -0.5);
        part0.render(ps, vc, sprite, light, overlay);
        ps.popPose();
        ItemStack onBoard = be.getItemOnBoard();
        // An empty stack draws nothing.
        if (!onBoard.isEmpty()) {
            ps.pushPose();
            ps.translate(0.4, 0.08, 0.5);
            // A 90° turn about X lays the item flat. The translate first places it at x 0.4, left
            // of the knife pivot.
            ps.mulPose(Axis.XP.rotationDegrees(90.0F));
            ps.scale(0.4F, 0.4F, 0.4F);
            // The block position, cut to an int, seeds the item model, so the same board always
            // shows the same variant.
            Minecraft.getInstance().getItemRenderer().renderStatic(onBoard, ItemDisplayContext.FIXED, light, overlay, ps, buffer, be.getLevel(), (int) be.getBlockPos().asLong());
            ps.popPose();
        }
        ps.popPose();
    }
}
