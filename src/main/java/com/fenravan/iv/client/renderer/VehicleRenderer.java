/*
 * Draws a vehicle entity built from block states at integer offsets, rotating the whole model by
 * the entity yaw. Each frame it first checks the entity's dirty flag and stored mesh. When either
 * calls for it, every non-air block is drawn through the vanilla block renderer into a vertex
 * capture, and the result is stored back on the entity. The stored mesh is then emitted into one
 * cutout block-atlas buffer. Without a mesh, blocks are drawn one at a time into the frame's
 * buffers. A bounding-box debug draw follows in unrotated space.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.client.optimization.RenderingCache;
import com.fenravan.iv.world.entity.vehicle.VehicleEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VehicleRenderer extends EntityRenderer<VehicleEntity> {
    private static final Logger LOGGER = LoggerFactory.getLogger(VehicleRenderer.class);

    /**
     * Fetched once from the client singleton and shared by the capture path and the direct
     * fallback.
     */
    private final BlockRenderDispatcher blockRenderer;
    private final RenderingCache renderingCache;

    private static final double RENDER_DISTANCE = 128.0;
    private static final double DETAIL_RENDER_DISTANCE = 64.0;
    private static final double LOD_RENDER_DISTANCE = 256.0;

    public VehicleRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.blockRenderer = Minecraft.getInstance().getBlockRenderer();
        this.renderingCache = RenderingCache.getInstance();
    }

    @Override
    public void render(VehicleEntity vehicle, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        // Returning before pushPose keeps the pose stack balanced for removed or null entities.
        if (vehicle == null || vehicle.isRemoved()) return;

        poseStack.pushPose();
        
        // Both the cached and the direct paths run inside this push, so both get the same yaw.
        poseStack.mulPose(Axis.YP.rotationDegrees(entityYaw));

        // Precomputed mesh caching
        if (vehicle.isRenderDirty() || vehicle.getCachedMesh() == null) {
            // Clearing the flag after the rebuild lets later frames reuse the mesh. With a null or
            // empty structure no mesh is stored, so a still-null mesh triggers another rebuild
            // next frame.
            rebuildMeshCache(vehicle);
            vehicle.markClean();
        }

        CachedMeshRenderer.PrecomputedMesh cachedMesh = 
            (CachedMeshRenderer.PrecomputedMesh) vehicle.getCachedMesh();
            
        if (cachedMesh != null) {
            // Cached rendering
            VertexConsumer consumer = bufferSource.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));
            // The cached vertices were baked in block-relative space, so they follow the yaw
            // pushed above.
            cachedMesh.renderEntity(poseStack, consumer, packedLight, net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY);
        } else {
            // Fallback to direct rendering if cache build fails
            renderBlocksDirectly(vehicle, poseStack, bufferSource, packedLight);
        }

        // Popped before the bounding-box draw so that box is not rotated with the vehicle.
        poseStack.popPose();

        // Receives partialTick so the box can be placed at the interpolated position, unlike the
        // mesh, which ignores it.
        AABBDebugRenderer.renderAABB(
                vehicle, poseStack, bufferSource, packedLight, partialTick);
    }

    /**
     * Rebuilds the vertex Mesh for the car structure using VertexCapture.
     */
    private void rebuildMeshCache(VehicleEntity vehicle) {
        List<VehicleEntity.RelativeBlockData> blockStructure = vehicle.getBlockStructure();
        // Returning here leaves whatever mesh the entity already held untouched.
        if (blockStructure == null || blockStructure.isEmpty()) return;

        LOGGER.debug("🛠️ Rebuilding mesh cache for VehicleEntity: {}", vehicle.getUUID());
        CachedMeshRenderer.VertexCapture cap = 
            new CachedMeshRenderer.VertexCapture();
        // A fresh stack captures vertices relative to the vehicle origin, with no camera or frame
        // transform baked in.
        PoseStack buildPs = new PoseStack();

        for (VehicleEntity.RelativeBlockData blockData : blockStructure) {
            BlockPos relativePos = blockData.relativePos();
            BlockState state = blockData.state();
            // Air has no model, so it is skipped in both paths.
            if (state.isAir()) continue;

            // The translate shifts a block at (1, 0, -2) by exactly those units. The lambda hands
            // the same capture to every render type, so all layers merge into one mesh.
            buildPs.pushPose();
            buildPs.translate((double) relativePos.getX(), (double) relativePos.getY(), (double) relativePos.getZ());
            
            // Render into mesh buffer using vanilla machinery
            renderBlockWithSuppression(blockRenderer, state, buildPs, 
                renderType -> cap, 0xF000F0);
            
            buildPs.popPose();
        }

        // The built mesh is stored on the entity and survives across frames until the entity
        // reports itself dirty again.
        vehicle.setCachedMesh(cap.buildMesh());
        LOGGER.info("✅ Mesh cache rebuilt for VehicleEntity: {} vertices",
                ((CachedMeshRenderer.PrecomputedMesh) vehicle.getCachedMesh()).getVertexCount());
    }

    /**
     * Fallback direct rendering if caching fails or as a base case.
     */
    private void renderBlocksDirectly(VehicleEntity vehicle, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        // This path draws every block again on every frame, using the frame's real light value and
        // buffers.
        List<VehicleEntity.RelativeBlockData> blockStructure = vehicle.getBlockStructure();
        if (blockStructure == null || blockStructure.isEmpty()) return;

        for (VehicleEntity.RelativeBlockData blockData : blockStructure) {
            BlockPos relativePos = blockData.relativePos();
            BlockState state = blockData.state();
            if (state.isAir()) continue;

            poseStack.pushPose();
            poseStack.translate((double) relativePos.getX(), (double) relativePos.getY(), (double) relativePos.getZ());
            
            renderBlockWithSuppression(blockRenderer, state, poseStack, bufferSource, packedLight);
            poseStack.popPose();
        }
    }

    private void renderBlockWithSuppression(BlockRenderDispatcher blockRenderer, BlockState state, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        // The block is drawn with no overlay tint, so no hurt or flash colour appears on it.
        blockRenderer.renderSingleBlock(state, poseStack, bufferSource, packedLight, OverlayTexture.NO_OVERLAY);
    }

    @Override
    public ResourceLocation getTextureLocation(VehicleEntity entity) {
        // Drawing in render always uses the block atlas, not this texture.
        return ResourceLocation.withDefaultNamespace("textures/block/dirt.png");
    }
}
