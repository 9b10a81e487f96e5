/*
 * Draws one block of a stacked garage door: a body mesh plus this block's panel, both kept per
 * block position and given geometry only when they report needing a rebuild. The panel is lifted
 * by the opening progress times the distance from its place in the stack to the stack height. Once
 * the door is nearly fully open, every panel except the top block's is hidden. Drawing happens
 * under a pose turned to the block's horizontal facing.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.level.block.entity.GarageDoorBlockEntity;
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
 * Sectional garage door: each panel slides up into the frame as the door opens.
 */
public class GarageDoorRenderer implements BlockEntityRenderer<GarageDoorBlockEntity> {
    private static final String RENDERER_NAME = "GarageDoor";
    private static final ResourceLocation TEXTURE = ResourceLocation.withDefaultNamespace("block/white_concrete");

    public GarageDoorRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(GarageDoorBlockEntity be, float partialTick, PoseStack ps, MultiBufferSource buffer, int light, int overlay) {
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

        // This block's panel, raised by the opening progress.
        float t0 = be.getAnimationProgress(partialTick);
        CachedMeshRenderer.PrecomputedMesh part0 = CachedMeshRenderer.getOrCreateWithState(RENDERER_NAME, be.getBlockPos(), "part0");
        if (part0.needsRebuild()) {
            CachedMeshRenderer.MeshBuilder b = part0.beginBuild();
            b.boxShaded(0.0f, 0.0f, 0.42f, 1.0f, 1.0f, 0.5f, 0.9f, 0.9f, 0.92f, 1f);
            // A thin strip across the middle of the panel, standing 0.02 proud of its front face.
            b.boxShaded(0.0f, 0.48f, 0.4f, 1.0f, 0.52f, 0.42f, 0.75f, 0.75f, 0.78f, 1f);
            part0.endBuild();
        }
        // From progress 0.99 on, only the top block still draws its panel, so a fully open door
        // shows a single panel.
        if (t0 < 0.99F || be.isTopBlock()) {
            ps.pushPose();
            // With stack height 3 and position 1, t0 = 1 lifts the panel 2 blocks and t0 = 0.5
            // lifts it 1 block.
            ps.translate(0.0, t0 * (be.getStackHeight() - be.getPositionInStack()), 0.0);
            part0.render(ps, vc, sprite, light, overlay);
            ps.popPose();
        }
        ps.popPose();
    }
}
