/*
 * Renders a stock miner block entity from one static mesh, cached per block position and built
 * only when the cache flags a rebuild. render turns the north-facing model to the block's facing
 * about the block centre. It then draws the mesh in the solid layer with one black sprite and pops
 * the pose. Nothing here depends on the block entity's state beyond its facing and position.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.crypto.block.StockMinerBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * Stock miner: a server cabinet with its front grille and status lights.
 */
public class StockMinerRenderer implements BlockEntityRenderer<StockMinerBlockEntity> {
    /**
     * This is the cache key prefix combined with the block position.
     */
    private static final String RENDERER_NAME = "StockMiner";
    private static final ResourceLocation TEXTURE = ResourceLocation.withDefaultNamespace("block/black_concrete");

    /**
     * The context is not used.
     */
    public StockMinerRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(StockMinerBlockEntity be, float partialTick, PoseStack ps, MultiBufferSource buffer, int light, int overlay) {
        VertexConsumer vc = buffer.getBuffer(RenderType.solid());
        TextureAtlasSprite sprite = SpriteCache.get(TEXTURE);
        ps.pushPose();
        // The model is built facing north and turned to the block's facing about the block centre.
        Direction facing = be.getBlockState().hasProperty(BlockStateProperties.HORIZONTAL_FACING)
                ? be.getBlockState().getValue(BlockStateProperties.HORIZONTAL_FACING) : Direction.NORTH;
        ps.translate(0.5, 0.0, 0.5);
        // Worked examples: NORTH gives 0°, SOUTH 180°, EAST −90° and WEST 90°.
        ps.mulPose(Axis.YP.rotationDegrees(180.0F - facing.toYRot()));
        ps.translate(-0.5, 0.0, -0.5);
        CachedMeshRenderer.PrecomputedMesh body = CachedMeshRenderer.getOrCreate(RENDERER_NAME, be.getBlockPos());
        if (body.needsRebuild()) {
            CachedMeshRenderer.MeshBuilder b = body.beginBuild();
            // The cabinet body fills x and z from 0.1 to 0.9 and rises to y 0.95.
            b.boxShaded(0.1f, 0f, 0.1f, 0.9f, 0.95f, 0.9f, 0.15f, 0.15f, 0.17f, 1f);
            // The grille panel sits at z 0.08 to 0.1, just in front of the cabinet's front face at
            // z 0.1.
            b.boxShaded(0.15f, 0.1f, 0.08f, 0.85f, 0.85f, 0.1f, 0.25f, 0.25f, 0.28f, 1f);
            // The two status lights stand out slightly further, at z 0.06 to 0.08, side by side
            // near the top. Their tints differ only by colour.
            b.boxShaded(0.2f, 0.8f, 0.06f, 0.26f, 0.83f, 0.08f, 0.2f, 0.9f, 0.3f, 1f);
            b.boxShaded(0.3f, 0.8f, 0.06f, 0.36f, 0.83f, 0.08f, 0.9f, 0.7f, 0.2f, 1f);
            body.endBuild();
        }
        body.render(ps, vc, sprite, light, overlay);
        // This restores the pose pushed at the start of render.
        ps.popPose();
    }
}
