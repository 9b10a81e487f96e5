/*
 * Draws a drawbridge block entity from meshes kept per block position. Every block draws a body
 * mesh, and only the master block also draws a deck that pivots up about its back edge by the
 * raise progress and a winch drum that spins by the winch rotation. Each mesh gets geometry only
 * when it reports needing a rebuild. All parts are drawn under one pose turned to the block's
 * horizontal facing, and the deck and winch each add a nested pose for their own rotation.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.level.block.entity.DrawbridgeBlockEntity;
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
 * Drawbridge: the master block draws the winch and the bridge deck, which swings up on its hinge as it is raised.
 */
public class DrawbridgeRenderer implements BlockEntityRenderer<DrawbridgeBlockEntity> {
    private static final String RENDERER_NAME = "Drawbridge";
    private static final ResourceLocation TEXTURE = ResourceLocation.withDefaultNamespace("block/spruce_planks");

    public DrawbridgeRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(DrawbridgeBlockEntity be, float partialTick, PoseStack ps, MultiBufferSource buffer, int light, int overlay) {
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

            body.endBuild();
        }
        body.render(ps, vc, sprite, light, overlay);
        // Only the master draws the deck and winch, so a bridge made of several blocks shows one
        // of each instead of one per block.
        if (be.isMaster()) {
            float raise = be.getAnimationProgress(partialTick);
            CachedMeshRenderer.PrecomputedMesh deck = CachedMeshRenderer.getOrCreateWithState(RENDERER_NAME, be.getBlockPos(), "deck");
            if (deck.needsRebuild()) {
                CachedMeshRenderer.MeshBuilder b = deck.beginBuild();
                b.boxShaded(0.0F, 0.0F, -3.0F, 1.0F, 0.15F, 1.0F, 0.55F, 0.4F, 0.25F, 1.0F);
                // Four thin slats, one per block length of deck: i = 0..3 gives z -3 to -2.9, -2
                // to -1.9, -1 to -0.9 and 0 to 0.1.
                for (int i = 0; i < 4; i++) b.boxShaded(0.0F, 0.15F, -3.0F + i, 1.0F, 0.2F, -2.9F + i, 0.3F, 0.3F, 0.32F, 1.0F);
                deck.endBuild();
            }
            ps.pushPose();
            // Rotates about the line z = 1, the deck's back edge; at raise = 1 the far end at z =
            // -3, four blocks from the pivot, ends four blocks up, so the deck stands upright.
            ps.translate(0.0, 0.0, 1.0);
            ps.mulPose(Axis.XP.rotationDegrees(90.0F * raise));
            ps.translate(0.0, 0.0, -1.0);
            deck.render(ps, vc, sprite, light, overlay);
            ps.popPose();
            CachedMeshRenderer.PrecomputedMesh winch = CachedMeshRenderer.getOrCreateWithState(RENDERER_NAME, be.getBlockPos(), "winch");
            if (winch.needsRebuild()) {
                // The y 1.4 and z 1.2 given here match the pivot used when drawing below, so the
                // drum spins about its own axis.
                winch.beginBuild().cylinderX(0.1F, 0.9F, 1.4F, 1.2F, 0.12F);
                winch.endBuild();
            }
            ps.pushPose();
            ps.translate(0.0, 1.4, 1.2);
            ps.mulPose(Axis.XP.rotationDegrees(be.getWinchRotation(partialTick)));
            ps.translate(0.0, -1.4, -1.2);
            winch.render(ps, vc, sprite, light, overlay);
            ps.popPose();
        }
        ps.popPose();
    }
}
