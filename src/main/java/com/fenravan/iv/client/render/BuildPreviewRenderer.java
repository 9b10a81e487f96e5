package com.fenravan.iv.client.render;

import com.fenravan.iv.citizen.blueprint.BuildBlockEntry;
import com.fenravan.iv.world.level.block.GearboxBlock;
import com.fenravan.iv.world.level.block.GrainHopperBlock;
import com.fenravan.iv.world.level.block.GrindingStoneBlock;
import com.fenravan.iv.world.level.block.KineticShaftBlock;
import com.fenravan.iv.world.level.block.WindmillRotorBlock;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client-side ghost renderer for construction blueprint preview.
 * Shows which blocks of the blueprint are to be built.
 */
public class BuildPreviewRenderer {

    private static final Logger LOGGER = LoggerFactory.getLogger(BuildPreviewRenderer.class);

    /**
     * Created lazily on first use; no locking, so it is meant for the render thread only.
     */
    private static BuildPreviewRenderer instance;

    private List<PreviewBlock> previewBlocks = new ArrayList<>();
    private boolean enabled = false;
    private BlockPos buildOrigin = BlockPos.ZERO;

    /**
     * Packed light keeps block light in bits 4-7 and sky light in bits 20-23; 15 in both gives
     * 0xF000F0, the same value the other preview renderers pass.
     */
    private static final int PREVIEW_LIGHT = 15 << 20 | 15 << 4;  // Full brightness (skyLight=15, blockLight=15)

    public static BuildPreviewRenderer getInstance() {
        if (instance == null) {
            instance = new BuildPreviewRenderer();
        }
        return instance;
    }

    /**
     * An empty list disables the preview and keeps the old origin. Otherwise the first entry's
     * position becomes the origin, so order matters to callers.
     */
    public void setPreviewBlocks(List<BuildBlockEntry> blocks) {
        previewBlocks.clear();

        if (blocks.isEmpty()) {
            LOGGER.info("Clearing preview (empty blocks list)");
            enabled = false;
            return;
        }

        LOGGER.info("Setting {} preview blocks", blocks.size());
        buildOrigin = blocks.get(0).getPosition();

        for (BuildBlockEntry entry : blocks) {
            previewBlocks.add(new PreviewBlock(entry.getPosition(), entry.getBlockState()));
        }

        enabled = true;
        LOGGER.info("Preview enabled with {} blocks at origin {}", previewBlocks.size(), buildOrigin);
    }

    public void clearPreview() {
        previewBlocks.clear();
        enabled = false;
    }

    public boolean isEnabled() {
        // Requires both the flag and at least one block, so clearing the list alone also stops
        // rendering.
        return enabled && !previewBlocks.isEmpty();
    }

    public void render(PoseStack poseStack, float partialTick) {
        if (!isEnabled()) {
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) {
            return;
        }

        BlockRenderDispatcher blockRenderer = mc.getBlockRenderer();
        Vec3 cameraPos = mc.gameRenderer.getMainCamera().getPosition();

        // Enable transparency
        RenderSystem.enableBlend();
        // Blend must be on before drawing, or the forced alpha of 128 would show as opaque.
        RenderSystem.defaultBlendFunc();
        RenderSystem.enableDepthTest();
        // Depth writes stay on, so ghost blocks hide each other and hide world geometry drawn
        // later.
        RenderSystem.depthMask(true);

        // Use buffer source for transparent rendering
        MultiBufferSource.BufferSource bufferSource = mc.renderBuffers().bufferSource();

        // Create semi-transparent buffer wrapper
        MultiBufferSource transparentBufferSource = new TransparentBufferSource(bufferSource);

        for (PreviewBlock preview : previewBlocks) {

            BlockState state = preview.state;
            if (state.isAir()) {
                continue;
            }

            // Check if block model exists, if not use fallback
            state = getFallbackStateIfNeeded(state, blockRenderer);
            // Kept as a guard, although the fallback lookup returns a non-null state on every path
            // shown.
            if (state == null) {
                continue;
            }

            poseStack.pushPose();

            // Translate to block position
            poseStack.translate(
                    preview.pos.getX() - cameraPos.x,
                    preview.pos.getY() - cameraPos.y,
                    preview.pos.getZ() - cameraPos.z
            );

            // Render the block with transparency via buffer wrapper
            try {
                // Render types the model asks for are replaced by the wrapper with translucent,
                // and every vertex alpha is forced to 128.
                blockRenderer.renderSingleBlock(
                        state,
                        poseStack,
                        transparentBufferSource,
                        PREVIEW_LIGHT,
                        OverlayTexture.NO_OVERLAY
                );
            } catch (Exception e) {
                // Skip blocks that can't be rendered
                LOGGER.debug("Failed to render preview block {} at {}: {}",
                    state.getBlock().getName().getString(), preview.pos, e.getMessage());
            }

            // Pop runs after the try, so a render exception still leaves the pose stack balanced.
            poseStack.popPose();
        }

        // Flushes every pending batch, including translucent, before blend is turned off; the
        // vertices must be drawn while blend is still on.
        bufferSource.endBatch();
        RenderSystem.disableBlend();
    }

    /**
     * Check if a block state has a renderable model. If not, return a fallback block state.
     * Special handling for kinetic blocks (rotors, gearboxes, etc.).
     */
    private BlockState getFallbackStateIfNeeded(BlockState state, BlockRenderDispatcher blockRenderer) {
        // Check if this block has a model
        try {
            BakedModel model = blockRenderer.getBlockModel(state);
            // If model exists and has a particle icon, use it
            if (model != null && model.getParticleIcon() != null) {
                return state;
            }
        } catch (Exception e) {
            // Model lookup failed, use fallback
        }

        // Special handling for kinetic/windmill blocks
        Block block = state.getBlock();

        // Kinetic shafts, gearboxes, windmill rotors, grinding stones -> use iron block
        if (block instanceof KineticShaftBlock ||
            block instanceof GearboxBlock ||
            block instanceof WindmillRotorBlock ||
            block instanceof GrindingStoneBlock) {
            // Kinetic blocks fall back to iron and the grain hopper to oak planks; anything else
            // falls back to stone.
            return Blocks.IRON_BLOCK.defaultBlockState();
        }

        // Grain hopper -> use oak planks (solid brown block)
        if (block instanceof GrainHopperBlock) {
            return Blocks.OAK_PLANKS.defaultBlockState();
        }

        // Default fallback for any unknown blocks with missing models
        return Blocks.STONE.defaultBlockState();
    }

    /**
     * Static method to get a transparent buffer source for external use.
     * Use with renderBuffers().bufferSource() from Minecraft.
     */
    public static MultiBufferSource transparentBuffer(MultiBufferSource.BufferSource buffer) {
        return new TransparentBufferSource(buffer);
    }

    /**
     * A MultiBufferSource that wraps the original buffer source and makes
     * all rendered content semi-transparent.
     */
    private static class TransparentBufferSource implements MultiBufferSource {
        private final MultiBufferSource.BufferSource delegate;

        TransparentBufferSource(MultiBufferSource.BufferSource delegate) {
            this.delegate = delegate;
        }

        /**
         * The requested render type is ignored, so cutout and solid models also go through the
         * translucent buffer.
         */
        @Override
        public VertexConsumer getBuffer(RenderType renderType) {
            // Use translucent render type for transparency effect
            RenderType transparentType = RenderType.translucent();
            VertexConsumer original = delegate.getBuffer(transparentType);
            return new TransparentVertexConsumer(original);
        }
    }

    /**
     * A VertexConsumer wrapper that applies alpha to colors.
     */
    private static class TransparentVertexConsumer implements VertexConsumer {
        private final VertexConsumer delegate;
        private static final int PREVIEW_ALPHA = 128;  // 50% transparency

        TransparentVertexConsumer(VertexConsumer delegate) {
            this.delegate = delegate;
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            delegate.addVertex(x, y, z);
            return this;
        }

        @Override
        public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            // Override alpha value
            delegate.setColor(red, green, blue, PREVIEW_ALPHA);
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            delegate.setUv(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            delegate.setUv1(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            delegate.setUv2(u, v);
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            delegate.setNormal(x, y, z);
            return this;
        }
    }

    private static class PreviewBlock {
        final BlockPos pos;
        final BlockState state;

        PreviewBlock(BlockPos pos, BlockState state) {
            this.pos = pos;
            this.state = state;
        }
    }
}
