/*
 * Keeps a thread-safe registry, keyed by block position, of off-screen render targets for security
 * cameras, and hands out each camera's colour texture id. Registering a position gives it an empty
 * target. Both lookups stamp the target's last-access time. Unregistering, or the global cleanup,
 * destroys the target's GPU buffers.
 */
package com.fenravan.iv.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SecurityCameraRenderer {
    private static final Logger LOGGER = LoggerFactory.getLogger("IV-SecurityCamera");
    private static final Map<BlockPos, CameraRenderTarget> CAMERA_TARGETS = new ConcurrentHashMap<>();

    private SecurityCameraRenderer() {}

    /**
     * Returns the live map, not a copy, so same-package code that writes into the targets changes
     * what the lookups below report.
     */
    static Map<BlockPos, CameraRenderTarget> getCameraTargets() { return CAMERA_TARGETS; }

    public static boolean hasCameraTargets() {
        return !CAMERA_TARGETS.isEmpty();
    }

    public static void registerCamera(BlockPos pos) {
        // Only the first registration of a position logs; repeated calls keep the existing target
        // untouched.
        boolean isNew = !CAMERA_TARGETS.containsKey(pos);
        CAMERA_TARGETS.computeIfAbsent(pos, p -> new CameraRenderTarget());
        if (isNew) {
            LOGGER.info("Registered camera at {}, total: {}", pos, CAMERA_TARGETS.size());
        }
    }

    public static void unregisterCamera(BlockPos pos) {
        // An unknown position is a no-op: nothing is freed or logged.
        CameraRenderTarget target = CAMERA_TARGETS.remove(pos);
        if (target != null) {
            target.cleanup();
            LOGGER.info("Unregistered camera at {}, remaining: {}", pos, CAMERA_TARGETS.size());
        }
    }

    public static boolean hasValidTexture(BlockPos cameraPos) {
        CameraRenderTarget target = CAMERA_TARGETS.get(cameraPos);
        if (target == null) return false;
        target.lastAccessedTime = System.currentTimeMillis();
        // True only once other code has set valid and attached a render target; a fresh
        // registration reports false.
        return target.valid && target.renderTarget != null;
    }

    public static int getTextureId(BlockPos cameraPos) {
        CameraRenderTarget target = CAMERA_TARGETS.get(cameraPos);
        // Returns 0, OpenGL's reserved no-texture name, when the position has no target or the
        // target has no render target yet.
        if (target == null) return 0;
        target.lastAccessedTime = System.currentTimeMillis();
        if (target.renderTarget != null) return target.renderTarget.getColorTextureId();
        return 0;
    }

    public static void cleanup() {
        for (CameraRenderTarget target : CAMERA_TARGETS.values()) {
            target.cleanup();
        }
        // Buffers are destroyed before the map is cleared, so no target leaves the map still
        // holding its GPU buffers.
        CAMERA_TARGETS.clear();
        LOGGER.info("Cleaned up all camera targets");
    }

    @Deprecated
    public static void onRenderTick(float partialTick) {
    }

    public static boolean isCurrentlyRendering() {
        return false;
    }

    static final class CameraRenderTarget {
        RenderTarget renderTarget;
        long lastRenderTime = 0;
        long lastAccessedTime = 0;
        boolean valid = false;

        int getTextureId() {
            return renderTarget != null ? renderTarget.getColorTextureId() : 0;
        }

        /**
         * A second call finds renderTarget null and only resets valid.
         */
        void cleanup() {
            if (renderTarget != null) {
                renderTarget.destroyBuffers();
                renderTarget = null;
            }
            valid = false;
        }
    }
}
