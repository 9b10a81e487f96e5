/*
 * Draws a serving counter block entity from a cached mesh of textured boxes. render reads the
 * block's FACING (north if absent), fetches the mesh for this position and facing from
 * CachedMeshRenderer, and refills it through the build helpers only when needsRebuild reports so
 * for the facing ordinal; beginBuild must come before the box calls and endBuild after them. The
 * geometry is built facing north and turned to the real facing by a pose rotation about the block
 * centre, so the cache holds unrotated vertices.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.level.block.ServingCounterBlock;
import com.fenravan.iv.world.level.block.entity.ServingCounterBlockEntity;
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
import net.minecraft.world.level.block.state.BlockState;

/**
 * Renders the serving counter: a black base, an iron body with a glass front,
 * a smooth stone counter top and iron side rails. The geometry is cached per
 * facing in a {@link CachedMeshRenderer} mesh and drawn in the solid layer.
 */
public class ServingCounterRenderer implements BlockEntityRenderer<ServingCounterBlockEntity> {

    /**
     * Passed with the block position and facing to CachedMeshRenderer to select this renderer's
     * meshes.
     */
    private static final String RENDERER_NAME = "ServingCounter";

    // Block textures
    private static final ResourceLocation IRON_BLOCK = ResourceLocation.withDefaultNamespace("block/iron_block");
    private static final ResourceLocation LIGHT_GRAY_CONCRETE = ResourceLocation.withDefaultNamespace("block/light_gray_concrete");
    private static final ResourceLocation GLASS = ResourceLocation.withDefaultNamespace("block/glass");
    private static final ResourceLocation SMOOTH_STONE = ResourceLocation.withDefaultNamespace("block/smooth_stone");
    private static final ResourceLocation BLACK_CONCRETE = ResourceLocation.withDefaultNamespace("block/black_concrete");

    public ServingCounterRenderer(BlockEntityRendererProvider.Context context) {
    }
    
    private TextureAtlasSprite getSprite(ResourceLocation location) {
        return SpriteCache.get(location);
    }

    @Override
    public void render(ServingCounterBlockEntity blockEntity, float partialTick, PoseStack poseStack,
                      MultiBufferSource bufferSource, int combinedLight, int combinedOverlay) {
        // A null or removed block entity draws nothing, so no cache entry is fetched for it.
        if (blockEntity == null || blockEntity.isRemoved()) return;

        BlockState state = blockEntity.getBlockState();
        VertexConsumer consumer = bufferSource.getBuffer(RenderType.solid());

        // States without FACING fall back to north, which needs no rotation.
        Direction facing = Direction.NORTH;
        if (state.hasProperty(ServingCounterBlock.FACING)) {
            facing = state.getValue(ServingCounterBlock.FACING);
        }

        // The mesh is built unrotated; facing is applied at render time below.
        float rotation = getFacingRotation(facing);

        // The facing ordinal is the stamp handed to endBuild; a mesh last built for another stamp
        // reports needsRebuild and is refilled.
        int stateHash = facing.ordinal();
        CachedMeshRenderer.PrecomputedMesh mesh =
            CachedMeshRenderer.getOrCreateWithState(RENDERER_NAME, blockEntity.getBlockPos(), facing.getName());

        if (mesh.needsRebuild(stateHash)) {
            // Sprites are looked up only on a rebuild; SpriteCache keeps them between frames.
            TextureAtlasSprite baseLayer = getSprite(IRON_BLOCK);
            TextureAtlasSprite counterTop = getSprite(SMOOTH_STONE);
            TextureAtlasSprite glass = getSprite(GLASS);
            TextureAtlasSprite trim = getSprite(BLACK_CONCRETE);

            // Boxes are added in base, body, glass, top, rails order between beginBuild and
            // endBuild.
            CachedMeshRenderer.MeshBuilder builder = mesh.beginBuild();
            buildBase(builder, trim);
            buildCounterBody(builder, baseLayer);
            buildGlassFront(builder, glass);
            buildCounterTop(builder, counterTop);
            buildSideRails(builder, baseLayer);
            mesh.endBuild(stateHash);
        }

        // Rotate about the block center at render time (cheap transform, no geometry rebuild).
        poseStack.pushPose();
        // Translating to the centre, rotating and translating back pivots the mesh about the
        // block's vertical centre line, so it stays inside its own cell.
        poseStack.translate(0.5, 0.0, 0.5);
        poseStack.mulPose(Axis.YP.rotationDegrees(rotation));
        poseStack.translate(-0.5, 0.0, -0.5);
        mesh.render(poseStack, consumer, combinedLight);
        poseStack.popPose();
    }

    /**
     * The unrotated front (glass and rails) lies toward low z, which is north, so NORTH needs 0°.
     * Each angle turns -Z toward the facing: EAST's 270° about +Y maps (0,0,-1) to (1,0,0), and
     * WEST's 90° maps it to (-1,0,0). UP and DOWN keep 0°.
     */
    private float getFacingRotation(Direction facing) {
        return switch (facing) {
            case NORTH -> 0.0f;
            case SOUTH -> 180.0f;
            case WEST -> 90.0f;
            case EAST -> 270.0f;
            default -> 0.0f;
        };
    }

    private void buildBase(CachedMeshRenderer.MeshBuilder builder, TextureAtlasSprite sprite) {
        builder.texturedBox(0, 0, 0, 1, 0.0625f, 1, sprite);
    }

    private void buildCounterBody(CachedMeshRenderer.MeshBuilder builder, TextureAtlasSprite sprite) {
        builder.texturedBox(0, 0.0625f, 0.75f, 1, 0.875f, 0.25f, sprite);
        builder.texturedBox(0, 0.0625f, 0, 0.0625f, 0.875f, 0.75f, sprite);
        builder.texturedBox(0.9375f, 0.0625f, 0, 0.0625f, 0.875f, 0.75f, sprite);
        builder.texturedBox(0.0625f, 0.0625f, 0, 0.875f, 0.0625f, 0.75f, sprite);
        builder.texturedBox(0.0625f, 0.4f, 0, 0.875f, 0.0625f, 0.75f, sprite);
    }

    private void buildGlassFront(CachedMeshRenderer.MeshBuilder builder, TextureAtlasSprite sprite) {
        // Both panes start at z = 0, the front plane of the unrotated mesh.
        builder.texturedBox(0.0625f, 0.125f, 0, 0.875f, 0.25f, 0.03125f, sprite);
        builder.texturedBox(0.0625f, 0.4625f, 0, 0.875f, 0.4f, 0.03125f, sprite);
    }

    private void buildCounterTop(CachedMeshRenderer.MeshBuilder builder, TextureAtlasSprite sprite) {
        builder.texturedBox(0, 0.9375f, 0, 1, 0.0625f, 1, sprite);
    }

    private void buildSideRails(CachedMeshRenderer.MeshBuilder builder, TextureAtlasSprite sprite) {
        // The rail row starts at z = -0.0625, just outside the block's front face before rotation.
        builder.texturedBox(0, 0.875f, -0.0625f, 1, 0.0625f, 0.0625f, sprite);
        builder.texturedBox(0, 0.75f, -0.0625f, 0.03125f, 0.125f, 0.03125f, sprite);
        builder.texturedBox(0.96875f, 0.75f, -0.0625f, 0.03125f, 0.125f, 0.03125f, sprite);
    }

    @Override
    public int getViewDistance() {
        // The block entity is drawn only within 64 blocks of the camera.
        return 64;
    }
}
