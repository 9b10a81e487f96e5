/*
 * Draws a gearbox block entity as a fixed casing cube plus one shaft stub for each side the entity
 * reports as connected. A single stub mesh is built pointing up from the casing's top face and
 * reused for every side. Each copy is turned about the block centre to face its side, then spun
 * about its own length by the entity's rotation angle.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.level.block.entity.GearboxBlockEntity;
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

/**
 * Gearbox: iron casing with a shaft stub on every connected side, turning with the gear rotation.
 */
public class GearboxRenderer implements BlockEntityRenderer<GearboxBlockEntity> {
    private static final String RENDERER_NAME = "Gearbox";
    private static final ResourceLocation TEXTURE = ResourceLocation.withDefaultNamespace("block/iron_block");

    public GearboxRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(GearboxBlockEntity be, float partialTick, PoseStack ps, MultiBufferSource buffer, int light, int overlay) {
        VertexConsumer vc = buffer.getBuffer(RenderType.solid());
        TextureAtlasSprite sprite = SpriteCache.get(TEXTURE);
        ps.pushPose();
        CachedMeshRenderer.PrecomputedMesh body = CachedMeshRenderer.getOrCreate(RENDERER_NAME, be.getBlockPos());
        if (body.needsRebuild()) {
            CachedMeshRenderer.MeshBuilder b = body.beginBuild();
            b.boxShaded(0.15f, 0.15f, 0.15f, 0.85f, 0.85f, 0.85f, 0.55f, 0.55f, 0.58f, 1f);
            body.endBuild();
        }
        body.render(ps, vc, sprite, light, overlay);
        float angle = be.getRotation();
        CachedMeshRenderer.PrecomputedMesh stub = CachedMeshRenderer.getOrCreateWithState(RENDERER_NAME, be.getBlockPos(), "stub");
        if (stub.needsRebuild()) {
            // The stub runs from the casing's top face at y 0.85 to the block edge at 1.0, centred
            // in x and z with radius 0.08.
            stub.beginBuild().cylinderY(0.85F, 1.0F, 0.5F, 0.5F, 0.08F);
            stub.endBuild();
        }
        for (Direction side : Direction.values()) {
            if (!be.isConnected(side)) continue;
            ps.pushPose();
            ps.translate(0.5, 0.5, 0.5);
            // Each case turns the upward stub onto its side: X by -90 sends +Y to -Z (north), Z by
            // 90 sends it to -X (west), and UP needs no turn.
            switch (side) {
                case DOWN -> ps.mulPose(Axis.XP.rotationDegrees(180.0F));
                case NORTH -> ps.mulPose(Axis.XP.rotationDegrees(-90.0F));
                case SOUTH -> ps.mulPose(Axis.XP.rotationDegrees(90.0F));
                case WEST -> ps.mulPose(Axis.ZP.rotationDegrees(90.0F));
                case EAST -> ps.mulPose(Axis.ZP.rotationDegrees(-90.0F));
                default -> { }
            }
            // Applied after the side turn, so the spin is about the stub's own axis rather than
            // the world Y axis.
            ps.mulPose(Axis.YP.rotationDegrees(angle));
            ps.translate(-0.5, -0.5, -0.5);
            stub.render(ps, vc, sprite, light, overlay);
            ps.popPose();
        }
        ps.popPose();
    }
}
