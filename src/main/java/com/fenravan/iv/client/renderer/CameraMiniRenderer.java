/*
 * Renders small square snapshots of the world from camera blocks into off-screen textures, one
 * camera per call. captureAll walks the targets held by SecurityCameraRenderer in round-robin
 * order. It skips cameras captured too recently or not looked at lately, and hands the first
 * eligible one to captureOne. captureOne puts a virtual eye on the camera's face and sends output
 * to that target's 128-pixel texture, then draws nearby compiled chunk sections layer by layer,
 * followed by block entities and live entities, all placed relative to the eye. Projection,
 * viewport and the bound framebuffer are restored afterwards, and a static flag blocks re-entry
 * while a capture runs.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.mixin.client.LevelRendererAccessor;
import com.fenravan.iv.world.level.block.CameraBlock;
import com.fenravan.iv.world.level.block.entity.CameraBlockEntity;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.ViewArea;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CameraMiniRenderer {

    private static final Logger LOGGER = LoggerFactory.getLogger("IV-CameraMiniRenderer");

    public static final int RENDER_RESOLUTION = 128;
    /**
     * Minimum gap between two captures of the same camera, measured against lastRenderTime, which
     * only successful captures update.
     */
    private static final long PER_CAMERA_INTERVAL_MS = 500L;
    /**
     * A camera whose lastAccessedTime is set and older than this is no longer refreshed.
     */
    private static final long ACCESS_TIMEOUT_MS = 3000L;
    /**
     * Half-width, in 16-block sections, of the cube of sections considered around the eye: 2
     * allows up to 5 sections along each axis.
     */
    private static final int CHUNK_RADIUS = 2;
    /**
     * Half-width in blocks of the entity search cube, so entities inside a 48-block box centred on
     * the eye are drawn.
     */
    private static final double ENTITY_RADIUS = 24.0;
    private static final float CAMERA_FOV = 90.0f;

    // Full block light (sky+block = 15): renders entities/blocks at full brightness
    private static final int FALLBACK_LIGHT = 0xF000F0;

    /**
     * Drawn in this order, so the opaque and cutout layers have written depth before translucent
     * geometry is blended over them.
     */
    private static final RenderType[] CHUNK_LAYERS = {
            RenderType.solid(),
            RenderType.cutoutMipped(),
            RenderType.cutout(),
            RenderType.translucent(),
            RenderType.tripwire()
    };

    /**
     * Set for the whole of captureOne and cleared in its innermost finally, so captureAll returns
     * at once if called while a capture is in progress, even when state restore throws.
     */
    private static volatile boolean isRendering = false;
    /**
     * Index in the current key list where the next scan starts; it is reduced modulo the list size
     * on use, so it tolerates the map shrinking between calls.
     */
    private static int cameraRotationCursor = 0;
    /**
     * Count of successful captures across all cameras, used only to throttle the info log.
     */
    private static long renderCount = 0;

    private CameraMiniRenderer() {
    }

    public static void captureAll(DeltaTracker deltaTracker) {
        if (isRendering) return;

        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        if (mc.isPaused()) return;

        Window window = mc.getWindow();
        // The window size is later used as the viewport to restore, so a zero-sized window aborts
        // the capture up front.
        if (window == null || window.getWidth() == 0 || window.getHeight() == 0) return;

        Map<BlockPos, SecurityCameraRenderer.CameraRenderTarget> targets = SecurityCameraRenderer.getCameraTargets();
        if (targets.isEmpty()) return;

        long now = System.currentTimeMillis();
        // Copying the keys gives a fixed order to index into for this call.
        List<BlockPos> positions = new ArrayList<>(targets.keySet());
        int n = positions.size();

        for (int i = 0; i < n; i++) {
            // Round-robin start. With n = 3 and the cursor at 2 the order is 2, 0, 1; if camera 2
            // is too fresh and camera 0 is captured, the cursor becomes 1.
            int idx = (cameraRotationCursor + i) % n;
            BlockPos cameraPos = positions.get(idx);
            SecurityCameraRenderer.CameraRenderTarget target = targets.get(cameraPos);

            if (target == null) continue;
            if (now - target.lastRenderTime < PER_CAMERA_INTERVAL_MS) continue;
            // A positive lastAccessedTime older than 3000 ms skips the camera, while zero means it
            // was never stamped and it is still rendered.
            if (target.lastAccessedTime > 0L && now - target.lastAccessedTime > ACCESS_TIMEOUT_MS) continue;

            BlockEntity be = mc.level.getBlockEntity(cameraPos);
            if (!(be instanceof CameraBlockEntity cam)) continue;

            try {
                captureOne(mc, cameraPos, cam, target, deltaTracker);
                // Set only after success, so a failed camera keeps its old time and can be tried
                // again when its turn comes round.
                target.lastRenderTime = now;
                renderCount++;
                // Logs on the first capture and on every 200th after it.
                if (renderCount == 1 || renderCount % 200 == 0) {
                    LOGGER.info("Camera {} captured {} times, textureId={}",
                            cameraPos, renderCount, target.getTextureId());
                }
            } catch (Throwable t) {
                LOGGER.error("Camera {} capture failed: {}", cameraPos, t.getMessage(), t);
                // Marks the texture as unusable until a later capture succeeds and sets it back.
                target.valid = false;
            }

            // The cursor advances and the method returns after one attempt, success or failure, so
            // each call renders at most one camera.
            cameraRotationCursor = (idx + 1) % n;
            return;
        }
    }

    private static void captureOne(Minecraft mc, BlockPos cameraPos,
                                   CameraBlockEntity camera,
                                   SecurityCameraRenderer.CameraRenderTarget target,
                                   DeltaTracker deltaTracker) {
        if (mc.level == null) return;

        isRendering = true;

        RenderTarget oldMainTarget = mc.getMainRenderTarget();
        Window window = mc.getWindow();
        // The viewport to restore is taken as the full window at the origin, not read back from
        // the current state.
        int oldVpX = 0, oldVpY = 0;
        int oldVpW = window.getWidth(), oldVpH = window.getHeight();
        Matrix4f oldProjection = RenderSystem.getProjectionMatrix();

        try {
            // Created on the first capture and reused after that; the third argument requests a
            // depth buffer, which the block and entity passes need for occlusion.
            if (target.renderTarget == null) {
                target.renderTarget = new TextureTarget(RENDER_RESOLUTION, RENDER_RESOLUTION,
                        true, Minecraft.ON_OSX);
                target.renderTarget.setClearColor(0.10f, 0.15f, 0.20f, 1.0f);
                LOGGER.info("Allocated camera RenderTarget for {}", cameraPos);
            }

            Level level = mc.level;

            BlockState state = level.getBlockState(cameraPos);
            // A block state without the facing property falls back to north.
            Direction facing = state.hasProperty(CameraBlock.FACING)
                    ? state.getValue(CameraBlock.FACING) : Direction.NORTH;

            // The eye sits 0.45 of a block from the block centre toward the facing side. For
            // example, a camera at x = 10 facing east (step +1) looks from x = 10.95, while y and
            // z stay at the centre +0.5.
            double camX = cameraPos.getX() + 0.5 + facing.getStepX() * 0.45;
            double camY = cameraPos.getY() + 0.5 + facing.getStepY() * 0.45;
            double camZ = cameraPos.getZ() + 0.5 + facing.getStepZ() * 0.45;

            // The camera's own yaw is relative to its facing, so the facing's rotation is added to
            // give a world yaw.
            float yaw = camera.getCameraYaw() + facing.toYRot();
            float pitch = camera.getCameraPitch();

            // 90° field of view with aspect 1.0 to match the square texture, a near plane of 0.05
            // and a far plane of 256 blocks.
            Matrix4f projection = new Matrix4f().perspective(
                    (float) Math.toRadians(CAMERA_FOV), 1.0f, 0.05f, 256.0f);
            // The pose holds rotation only; every pass below translates by world position minus
            // eye position, so geometry ends up relative to the eye.
            PoseStack poseStack = new PoseStack();
            poseStack.mulPose(new Quaternionf().rotateX((float) Math.toRadians(pitch)));
            poseStack.mulPose(new Quaternionf().rotateY((float) Math.toRadians(yaw + 180.0f)));

            // Fills colour and depth with the clear colour set at allocation, so areas with no
            // geometry show that backdrop.
            target.renderTarget.clear(Minecraft.ON_OSX);
            target.renderTarget.bindWrite(true);
            RenderSystem.viewport(0, 0, RENDER_RESOLUTION, RENDER_RESOLUTION);
            RenderSystem.setProjectionMatrix(projection, VertexSorting.DISTANCE_TO_ORIGIN);

            // ── Collect visible sections and block entities together ──
            List<SectionRenderDispatcher.RenderSection> visibleSections = new ArrayList<>();
            List<BlockEntity> blockEntitiesToRender = new ArrayList<>();

            // Without the mixin accessor or a view area, nothing is collected, so neither chunk
            // geometry nor block entities are drawn and only entities appear.
            if (mc.levelRenderer instanceof LevelRendererAccessor accessor) {
                ViewArea viewArea = accessor.intelligentvillagers$getViewArea();
                if (viewArea != null && viewArea.sections != null) {
                    Frustum cameraFrustum = buildCameraFrustum(projection, poseStack.last().pose(),
                            camX, camY, camZ);
                    collectVisibleSections(viewArea.sections, camX, camY, camZ, cameraFrustum,
                            visibleSections, blockEntitiesToRender);
                }
            }

            // ── Block passes ──────────────────────────────────────────────────────
            for (RenderType layer : CHUNK_LAYERS) {
                drawChunkSections(layer, poseStack, projection, camX, camY, camZ, visibleSections);
            }

            MultiBufferSource.BufferSource bufferSource = mc.renderBuffers().bufferSource();
            renderBlockEntities(mc, level, poseStack, bufferSource, camX, camY, camZ, deltaTracker,
                    blockEntitiesToRender);
            renderEntities(mc, level, poseStack, bufferSource, camX, camY, camZ, deltaTracker);
            // Flushes the batched block-entity and entity geometry while the camera target is
            // still bound; it has to run before the finally block rebinds the main target.
            bufferSource.endBatch();

            // Reached only when every pass finished without throwing.
            target.valid = true;

        } finally {
            // Restore failures are logged, not thrown, so the flag below is still cleared and any
            // exception from the capture itself still propagates.
            try {
                RenderSystem.setProjectionMatrix(oldProjection, VertexSorting.DISTANCE_TO_ORIGIN);
                RenderSystem.viewport(oldVpX, oldVpY, oldVpW, oldVpH);
                if (oldMainTarget != null) {
                    oldMainTarget.bindWrite(true);
                }
            } catch (Throwable restoreEx) {
                LOGGER.error("Render-state restore failed: {}", restoreEx.getMessage(), restoreEx);
            } finally {
                isRendering = false;
            }
        }
    }

    // ── Section + block-entity collection ────────────────────────────────────
    // Collects both visible sections AND block entities in one pass, limited to
    // sections within CHUNK_RADIUS of the camera and inside its frustum.
    private static void collectVisibleSections(
            SectionRenderDispatcher.RenderSection[] sections,
            double camX, double camY, double camZ,
            Frustum cameraFrustum,
            List<SectionRenderDispatcher.RenderSection> outSections,
            List<BlockEntity> outBlockEntities) {

        // An arithmetic shift by 4 on the floored coordinate is floor division by 16, so negative
        // coordinates map correctly: x = -0.5 floors to -1 and gives section -1.
        int camSecX = Mth.floor(camX) >> 4;
        int camSecY = Mth.floor(camY) >> 4;
        int camSecZ = Mth.floor(camZ) >> 4;

        for (SectionRenderDispatcher.RenderSection section : sections) {
            if (section == null) continue;

            var box = section.getBoundingBox();
            // A section's index comes from the minimum corner of its bounding box.
            int sx = Mth.floor(box.minX) >> 4;
            int sy = Mth.floor(box.minY) >> 4;
            int sz = Mth.floor(box.minZ) >> 4;

            // Distance is checked per axis, so a section more than CHUNK_RADIUS away on any one
            // axis is dropped before the compile and frustum checks.
            if (Math.abs(sx - camSecX) > CHUNK_RADIUS || Math.abs(sy - camSecY) > CHUNK_RADIUS
                    || Math.abs(sz - camSecZ) > CHUNK_RADIUS) {
                continue;
            }

            SectionRenderDispatcher.CompiledSection compiled = section.getCompiled();
            // Sections not yet built have no geometry to draw and no block-entity list.
            if (compiled == null || compiled == SectionRenderDispatcher.CompiledSection.UNCOMPILED) continue;

            if (!cameraFrustum.isVisible(box)) continue;

            outSections.add(section);

            // Block entities come only from sections that passed every test, so they share the
            // distance and frustum culling.
            List<BlockEntity> sectionBEs = compiled.getRenderableBlockEntities();
            if (!sectionBEs.isEmpty()) {
                outBlockEntities.addAll(sectionBEs);
            }
        }
    }

    // ── Per-section VBO draw ──────────────────────────────────────────────────
    private static void drawChunkSections(
            RenderType layer,
            PoseStack poseStack,
            Matrix4f projection,
            double camX, double camY, double camZ,
            List<SectionRenderDispatcher.RenderSection> visibleSections) {

        // Setting up the layer's render state is what selects the shader fetched next.
        layer.setupRenderState();

        // Skip this layer if no shader is bound after setting up its render state
        ShaderInstance shader = RenderSystem.getShader();
        if (shader == null) {
            layer.clearRenderState();
            return;
        }

        boolean anyDrawn = false;
        for (SectionRenderDispatcher.RenderSection section : visibleSections) {
            SectionRenderDispatcher.CompiledSection compiled = section.getCompiled();
            if (compiled.isEmpty(layer)) continue;

            VertexBuffer buffer = section.getBuffer(layer);
            if (buffer == null) continue;

            var box = section.getBoundingBox();

            poseStack.pushPose();
            // Translating by section corner minus eye places this section's buffer in eye-relative
            // space, matching the rotation-only pose.
            poseStack.translate(box.minX - camX, box.minY - camY, box.minZ - camZ);
            buffer.bind();
            buffer.drawWithShader(poseStack.last().pose(), projection, shader);
            poseStack.popPose();
            anyDrawn = true;
        }
        if (anyDrawn) {
            // Unbinding happens once after the loop, and only if some buffer was bound.
            VertexBuffer.unbind();
        }

        layer.clearRenderState();
    }

    // ── Block entity pass ─────────────────────────────────────────────────────
    private static void renderBlockEntities(Minecraft mc, Level level, PoseStack poseStack,
                                            MultiBufferSource bufferSource,
                                            double camX, double camY, double camZ,
                                            DeltaTracker deltaTracker,
                                            List<BlockEntity> blockEntities) {
        if (blockEntities.isEmpty()) return;

        BlockEntityRenderDispatcher dispatcher = mc.getBlockEntityRenderDispatcher();
        float partialTick = deltaTracker.getGameTimeDeltaPartialTick(false);

        for (BlockEntity be : blockEntities) {
            BlockEntityRenderer<BlockEntity> renderer = dispatcher.getRenderer(be);
            if (renderer == null) continue;

            BlockPos pos = be.getBlockPos();
            poseStack.pushPose();
            // The renderer draws from the block's minimum corner, so the pose is moved by corner
            // minus eye.
            poseStack.translate(pos.getX() - camX, pos.getY() - camY, pos.getZ() - camZ);
            try {
                int light = LevelRenderer.getLightColor(level, pos);
                renderer.render(be, partialTick, poseStack, bufferSource,
                        light, OverlayTexture.NO_OVERLAY);
            } catch (Throwable t) {
                // A renderer that throws is logged at debug level and skipped, and popPose sits
                // after the catch so the pose stack stays balanced.
                LOGGER.debug("BE render skipped for {}: {}", pos, t.getMessage());
            }
            poseStack.popPose();
        }
    }

    // ── Entity pass ───────────────────────────────────────────────────────────
    private static void renderEntities(Minecraft mc, Level level, PoseStack poseStack,
                                       MultiBufferSource bufferSource,
                                       double camX, double camY, double camZ,
                                       DeltaTracker deltaTracker) {
        EntityRenderDispatcher dispatcher = mc.getEntityRenderDispatcher();
        float partialTick = deltaTracker.getGameTimeDeltaPartialTick(false);

        AABB box = new AABB(
                camX - ENTITY_RADIUS, camY - ENTITY_RADIUS, camZ - ENTITY_RADIUS,
                camX + ENTITY_RADIUS, camY + ENTITY_RADIUS, camZ + ENTITY_RADIUS);

        // A null excluded entity excludes none, so the local player is included when alive and in
        // range.
        List<Entity> entities = level.getEntities((Entity) null, box, Entity::isAlive);
        if (entities.isEmpty()) return;

        for (Entity entity : entities) {
            try {
                // Positions are interpolated between the last and current tick, e.g. xOld = 10, x
                // = 11 and partialTick = 0.25 give 10.25.
                double entX = Mth.lerp(partialTick, entity.xOld, entity.getX());
                double entY = Mth.lerp(partialTick, entity.yOld, entity.getY());
                double entZ = Mth.lerp(partialTick, entity.zOld, entity.getZ());
                float entYaw = Mth.lerp(partialTick, entity.yRotO, entity.getYRot());

                int light = dispatcher.getPackedLightCoords(entity, partialTick);

                dispatcher.render(entity,
                        entX - camX, entY - camY, entZ - camZ,
                        entYaw, partialTick,
                        poseStack, bufferSource, light);
            } catch (Throwable t) {
                LOGGER.debug("Entity render skipped for {}: {}", entity, t.getMessage());
            }
        }
    }

    /**
     * prepare sets the frustum's origin to the eye, so world-space bounding boxes are tested
     * relative to it, matching the rotation-only model-view matrix.
     */
    private static Frustum buildCameraFrustum(Matrix4f projection, Matrix4f modelView,
                                              double camX, double camY, double camZ) {
        Frustum frustum = new Frustum(modelView, projection);
        frustum.prepare(camX, camY, camZ);
        return frustum;
    }
}
