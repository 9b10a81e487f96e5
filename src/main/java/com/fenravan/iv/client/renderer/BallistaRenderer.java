/*
 * Draws a ballista block entity from three cached meshes: a fixed base and post, a stock with a
 * crossbar turned by the interpolated yaw and pitch, and a bolt drawn only while ammo is above
 * zero. Each mesh comes from CachedMeshRenderer under this renderer's name, the block position and
 * a part key. It is filled on the first frame it is found unbuilt and replayed after that. The
 * facing turn applied first holds for all parts, and each moving part adds its aim inside its own
 * nested push.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.level.block.entity.military.BallistaBlockEntity;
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
 * Ballista on its turntable: the frame turns with the aim yaw and pitch, the bow arms flex with the draw and the bolt lies in the groove while loaded.
 */
public class BallistaRenderer implements BlockEntityRenderer<BallistaBlockEntity> {
    private static final String RENDERER_NAME = "Ballista";
    private static final ResourceLocation TEXTURE = ResourceLocation.withDefaultNamespace("block/oak_planks");

    public BallistaRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(BallistaBlockEntity be, float partialTick, PoseStack ps, MultiBufferSource buffer, int light, int overlay) {
        // The meshes carry local UVs, so the oak plank sprite is mapped onto them when they are
        // drawn.
        VertexConsumer vc = buffer.getBuffer(RenderType.solid());
        TextureAtlasSprite sprite = SpriteCache.get(TEXTURE);
        ps.pushPose();
        // The model is built facing north and turned to the block's facing about the block centre.
        Direction facing = be.getBlockState().hasProperty(BlockStateProperties.HORIZONTAL_FACING)
                ? be.getBlockState().getValue(BlockStateProperties.HORIZONTAL_FACING) : Direction.NORTH;
        ps.translate(0.5, 0.0, 0.5);
        // toYRot gives 180 for north and 0 for south, so a north-facing block is drawn as built
        // and a south-facing one is turned half round about the block's vertical centre line.
        ps.mulPose(Axis.YP.rotationDegrees(180.0F - facing.toYRot()));
        ps.translate(-0.5, 0.0, -0.5);
        CachedMeshRenderer.PrecomputedMesh body = CachedMeshRenderer.getOrCreate(RENDERER_NAME, be.getBlockPos());
        if (body.needsRebuild()) {
            CachedMeshRenderer.MeshBuilder b = body.beginBuild();
            b.boxShaded(0.1f, 0f, 0.1f, 0.9f, 0.12f, 0.9f, 0.55f, 0.4f, 0.25f, 1f);
            b.cylinderY(0.12f, 0.45f, 0.5f, 0.5f, 0.08f);
            body.endBuild();
        }
        body.render(ps, vc, sprite, light, overlay);

        // Stock and bow, aimed by yaw and pitch.
        CachedMeshRenderer.PrecomputedMesh part0 = CachedMeshRenderer.getOrCreateWithState(RENDERER_NAME, be.getBlockPos(), "part0");
        if (part0.needsRebuild()) {
            CachedMeshRenderer.MeshBuilder b = part0.beginBuild();
            b.boxShaded(0.44f, 0.45f, -0.2f, 0.56f, 0.55f, 1.1f, 0.6f, 0.45f, 0.28f, 1f);
            b.boxShaded(-0.3f, 0.5f, -0.1f, 1.3f, 0.56f, -0.02f, 0.45f, 0.32f, 0.2f, 1f);
            part0.endBuild();
        }
        ps.pushPose();
        ps.translate(0.5, 0.5, 0.5);
        ps.mulPose(Axis.YP.rotationDegrees(-be.getYaw(partialTick)));
        // Because it is multiplied after yaw, the pitch acts on the model first, tilting the stock
        // about its own cross axis before yaw swings it round the block centre.
        ps.mulPose(Axis.XP.rotationDegrees(be.getPitch(partialTick)));
        ps.translate(-0.5, -0.5, -0.5);
        part0.render(ps, vc, sprite, light, overlay);
        ps.popPose();

        // Bolt in the groove, pulled back with the draw.
        float t1 = be.getDrawProgress(partialTick);
        CachedMeshRenderer.PrecomputedMesh part1 = CachedMeshRenderer.getOrCreateWithState(RENDERER_NAME, be.getBlockPos(), "part1");
        if (part1.needsRebuild()) {
            CachedMeshRenderer.MeshBuilder b = part1.beginBuild();
            b.cylinderZ(-0.3f, 0.9f, 0.5f, 0.58f, 0.02f);
            b.boxShaded(0.47f, 0.55f, -0.36f, 0.53f, 0.61f, -0.28f, 0.6f, 0.6f, 0.62f, 1f);
            part1.endBuild();
        }
        if (be.getAmmo() > 0) {
            ps.pushPose();
            ps.translate(0.5, 0.5, 0.5);
            ps.mulPose(Axis.YP.rotationDegrees(-be.getYaw(partialTick)));
            ps.mulPose(Axis.XP.rotationDegrees(be.getPitch(partialTick)));
            ps.translate(-0.5, -0.5, -0.5);
            // Because it comes after the aim rotations, this shift runs along the aimed stock: a
            // draw progress of 0.5 moves the bolt 0.15 block along the model's Z axis.
            ps.translate(0.0, 0.0, 0.3 * t1);
            part1.render(ps, vc, sprite, light, overlay);
            ps.popPose();
        }
        ps.popPose();
    }
}
