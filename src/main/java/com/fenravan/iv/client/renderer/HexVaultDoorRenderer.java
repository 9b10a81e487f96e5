/*
 * Draws the vault door block entity: a fixed frame mesh and a door mesh that swings about a
 * vertical hinge line by the animation progress. Both meshes are cached per block position under
 * this renderer's name and filled only when they need a rebuild. As in the other block renderers,
 * the model is built facing north and turned to the block's facing before either part is drawn.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.level.block.entity.HexVaultDoorBlockEntity;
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
 * Vault door: a thick round steel door with locking bolts that swings out on its hinge once unlocked.
 */
public class HexVaultDoorRenderer implements BlockEntityRenderer<HexVaultDoorBlockEntity> {
    private static final String RENDERER_NAME = "HexVaultDoor";
    private static final ResourceLocation TEXTURE = ResourceLocation.withDefaultNamespace("block/iron_block");

    public HexVaultDoorRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(HexVaultDoorBlockEntity be, float partialTick, PoseStack ps, MultiBufferSource buffer, int light, int overlay) {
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
            // Frame posts 0.1 wide and 2 blocks tall at the left and right edges, standing on the
            // back slab from z 0.85 to 1.0.
            b.boxShaded(0.0f, 0.0f, 0.85f, 0.1f, 2.0f, 1.0f, 0.4f, 0.4f, 0.42f, 1f);
            b.boxShaded(0.9f, 0.0f, 0.85f, 1.0f, 2.0f, 1.0f, 0.4f, 0.4f, 0.42f, 1f);
            body.endBuild();
        }
        body.render(ps, vc, sprite, light, overlay);

        // Door with its hub and spokes, swinging open.
        float t0 = be.getAnimationProgress(partialTick);
        CachedMeshRenderer.PrecomputedMesh part0 = CachedMeshRenderer.getOrCreateWithState(RENDERER_NAME, be.getBlockPos(), "part0");
        if (part0.needsRebuild()) {
            CachedMeshRenderer.MeshBuilder b = part0.beginBuild();
            b.cylinderZ(0.75f, 0.95f, 0.5f, 1.0f, 0.45f);
            b.cylinderZ(0.7f, 0.75f, 0.5f, 1.0f, 0.08f);
            // Horizontal and vertical spokes, 0.6 long, crossing at x 0.5 and y 1.0 on the door's
            // face between z 0.71 and 0.74.
            b.boxShaded(0.2f, 0.97f, 0.71f, 0.8f, 1.03f, 0.74f, 0.3f, 0.3f, 0.32f, 1f);
            b.boxShaded(0.47f, 0.7f, 0.71f, 0.53f, 1.3f, 0.74f, 0.3f, 0.3f, 0.32f, 1f);
            part0.endBuild();
        }
        ps.pushPose();
        // Moves the pivot to (0.1, 0.85), the inner front corner of the left post, so the door
        // turns about that vertical line and not about its own centre.
        ps.translate(0.1, 0.0, 0.85);
        // The angle is -110 times the progress: 0.5 swings the door 55 degrees and 1 swings it 110
        // degrees.
        ps.mulPose(Axis.YP.rotationDegrees(-110.0F * t0));
        ps.translate(-0.1, 0.0, -0.85);
        part0.render(ps, vc, sprite, light, overlay);
        // Pops the swing, and the next line pops the facing turn, so the caller's pose stack is
        // left as it was received.
        ps.popPose();
        ps.popPose();
    }
}
