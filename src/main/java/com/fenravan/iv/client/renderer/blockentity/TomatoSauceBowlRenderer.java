/*
 * Renders a sauce bowl from four cached meshes: the bowl, a sauce disc, a pair of tomatoes and a
 * masher. Each mesh is built once per position through CachedMeshRenderer under its own state key,
 * then reused. Every frame, the block entity's sauce flag, mashing progress, tomato count and
 * mashing flag decide which meshes are drawn and where. Sauce height and masher bounce come from
 * translating the pose stack, applied after the block's facing rotation.
 */
package com.fenravan.iv.client.renderer.blockentity;

import com.fenravan.iv.client.renderer.CachedMeshRenderer;
import com.fenravan.iv.client.renderer.SpriteCache;
import com.fenravan.iv.world.level.block.entity.TomatoSauceBowlBlockEntity;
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
 * Bowl for tomato sauce: the tomatoes in it while mashing, the sauce surface rising with the mash progress, and the masher at work.
 */
public class TomatoSauceBowlRenderer implements BlockEntityRenderer<TomatoSauceBowlBlockEntity> {
    private static final String RENDERER_NAME = "TomatoSauceBowl";
    private static final ResourceLocation TEXTURE = ResourceLocation.withDefaultNamespace("block/oak_planks");

    public TomatoSauceBowlRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(TomatoSauceBowlBlockEntity be, float partialTick, PoseStack ps, MultiBufferSource buffer, int light, int overlay) {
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
            b.tubeSprite(0.5f, 0.0f, 0.5f, 0.5f, 0.25f, 0.5f, 0.22f, 0.32f, 16, null);
            // A flat bottom disc up to y 0.02, beneath the tube that forms the wall.
            b.cylinderY(0.0f, 0.02f, 0.5f, 0.5f, 0.22f);
            body.endBuild();
        }
        body.render(ps, vc, sprite, light, overlay);

        // Sauce surface, rising as the tomatoes are mashed.
        float t0 = be.hasSauce() ? 1.0F : be.getMashingProgressPercent() / 100.0F;
        CachedMeshRenderer.PrecomputedMesh part0 = CachedMeshRenderer.getOrCreateWithState(RENDERER_NAME, be.getBlockPos(), "part0");
        if (part0.needsRebuild()) {
            CachedMeshRenderer.MeshBuilder b = part0.beginBuild();
            // The surface is built at the bottom of the bowl, y 0.02–0.04, and lifted by the
            // translate below.
            b.boxShaded(0.3f, 0.02f, 0.3f, 0.7f, 0.04f, 0.7f, 0.78f, 0.12f, 0.06f, 1f);
            part0.endBuild();
        }
        // With no sauce and zero progress the surface is hidden, so an empty bowl shows none.
        if (be.hasSauce() || be.getMashingProgressPercent() > 0.0F) {
            ps.pushPose();
            // Lifts the disc by up to 0.18. At 50% it moves 0.09, to y 0.11–0.13; with full sauce
            // it sits at 0.20–0.22.
            ps.translate(0.0, 0.18 * t0, 0.0);
            part0.render(ps, vc, sprite, light, overlay);
            ps.popPose();
        }

        // Whole tomatoes, until they are mashed.
        float t1 = be.getTomatoCount();
        CachedMeshRenderer.PrecomputedMesh part1 = CachedMeshRenderer.getOrCreateWithState(RENDERER_NAME, be.getBlockPos(), "part1");
        if (part1.needsRebuild()) {
            CachedMeshRenderer.MeshBuilder b = part1.beginBuild();
            // Two spheres, one on each side of the centre, at y 0.1.
            b.sphereSprite(0.42f, 0.1f, 0.45f, 0.07f, 8, 6, 1f, 0.85f, 0.15f, 0.1f, 1f, null);
            b.sphereSprite(0.58f, 0.1f, 0.55f, 0.07f, 8, 6, 1f, 0.85f, 0.15f, 0.1f, 1f, null);
            part1.endBuild();
        }
        // The tomatoes vanish as soon as sauce exists, even while the count is still above zero.
        if (t1 > 0 && !be.hasSauce()) {
            part1.render(ps, vc, sprite, light, overlay);
        }

        // Masher, pounding while mashing.
        float t2 = be.isMashing() ? Math.abs((float) Math.sin(((be.getLevel() == null ? 0 : be.getLevel().getGameTime()) + partialTick) * 0.5F)) : 0.0F;
        CachedMeshRenderer.PrecomputedMesh part2 = CachedMeshRenderer.getOrCreateWithState(RENDERER_NAME, be.getBlockPos(), "part2");
        if (part2.needsRebuild()) {
            CachedMeshRenderer.MeshBuilder b = part2.beginBuild();
            // A handle up the centre from y 0.08 to 0.55, and a flat head at y 0.06–0.09.
            b.cylinderY(0.08f, 0.55f, 0.5f, 0.5f, 0.02f);
            b.boxShaded(0.42f, 0.06f, 0.42f, 0.58f, 0.09f, 0.58f, 0.75f, 0.75f, 0.78f, 1f);
            part2.endBuild();
        }
        // Drawn only while mashing; at rest the masher is not shown at all.
        if (be.isMashing()) {
            ps.pushPose();
            // Lifts the masher by up to 0.1, so its head moves between y 0.06 and 0.16.
            ps.translate(0.0, 0.1 * t2, 0.0);
            part2.render(ps, vc, sprite, light, overlay);
            ps.popPose();
        }
        ps.popPose();
    }
}
