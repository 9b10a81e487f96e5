/*
 * Draws a client-side overlay of the collision triangles cached for nearby vehicles in the current
 * dimension, when a static flag toggled by toggle() is on. Each frame it walks the client vehicle
 * world, skips vehicles that are unloaded, incomplete or further than 128 blocks from the camera,
 * and gets a geometry snapshot for each remaining vehicle. Every triangle is then written in
 * camera-relative, rotated space into one position-colour buffer. Per-frame caps on vehicles and
 * triangles bound the work. The buffer is drawn once, blended, without depth test or culling, and
 * the changed render state is restored afterwards.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.vehicle.VehicleRegistry;
import com.fenravan.iv.world.vehicle.data.VehicleData;
import com.fenravan.iv.world.vehicle.data.VehicleObjectClient;
import com.fenravan.iv.world.vehicle.mesh.TriangleMesh;
import com.fenravan.iv.world.vehicle.mesh.VehicleGeometryCache;
import com.fenravan.iv.world.vehicle.world.ClientVehicleWorld;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;

import org.joml.Quaterniond;
import org.joml.Quaternionf;
import org.joml.Vector3d;

/**
 * F10 overlay of cached vehicle collision triangles, drawn translucent and
 * tinted by a hash of each triangle's owner. Disabled by default.
 */
public final class VehicleCollisionDebugRenderer {
    private static final int MAX_TRIANGLES_PER_FRAME = 8192;
    private static final int MAX_VEHICLES_PER_FRAME = 64;
    /**
     * The limit is compared against squared distance, so this equals a 128-block radius without a
     * square root.
     */
    private static final double MAX_DISTANCE_SQUARED = 128.0 * 128.0;
    private static boolean enabled = false;

    private VehicleCollisionDebugRenderer() {
    }

    public static void toggle() {
        enabled = !enabled;
        String status = enabled ? "screen.intelligentvillagers.debug.collision_enabled" : "screen.intelligentvillagers.debug.collision_disabled";
        // The chat line joins a literal prefix and a colour code with the translated status text.
        // Green is used when enabled, red when disabled.
        Minecraft.getInstance().gui.getChat().addMessage(Component.literal("§6[Collision Debug F10] " + (enabled ? "§a" : "§c") + Component.translatable(status).getString()));
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void renderCollisionShapes(PoseStack poseStack, MultiBufferSource bufferSource,
                                             double camX, double camY, double camZ, float partialTick) {
        if (!enabled) return;

        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;

        ClientVehicleWorld clientWorld = VehicleRegistry.getInstance().getClientWorld(mc.level.dimension());
        if (clientWorld == null) return;

        // Try-with-resources frees the native byte buffer on every exit path, including the early
        // return below.
        try (ByteBufferBuilder byteBuffer = new ByteBufferBuilder(262144)) {
            BufferBuilder buffer = new BufferBuilder(byteBuffer, VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_COLOR);
            // One reusable array holds the nine coordinates of the current triangle: x, y and z
            // for three vertices.
            double[] triangle = new double[9];
            int emittedTriangles = 0;
            int processedVehicles = 0;
            for (VehicleObjectClient vehicle : clientWorld.getAllVehicles()) {
                // The post-increment counts every vehicle visited, including ones skipped later.
                // The 65th vehicle therefore stops the loop, however many were actually drawn.
                if (emittedTriangles >= MAX_TRIANGLES_PER_FRAME || processedVehicles++ >= MAX_VEHICLES_PER_FRAME) break;
                VehicleData data = vehicle.getData();
                if (data == null || !data.isLoaded() || data.getChunkManager() == null || data.getTransform() == null) {
                    continue;
                }
                Vector3d pos = vehicle.getInterpolatedPosition(partialTick);
                if (pos.distanceSquared(camX, camY, camZ) > MAX_DISTANCE_SQUARED) continue;
                VehicleGeometryCache.Snapshot snapshot = VehicleGeometryCache.prepare(mc.level, data.getChunkManager());
                if (snapshot == null) continue;
                // Vertices are shifted by the transform's centre coordinate, so that point lands
                // on the interpolated vehicle position before rotation.
                Vector3d centerOffset = new Vector3d(data.getTransform().getCenterCoord());
                Quaterniond rot = vehicle.getInterpolatedRotation(partialTick);
                poseStack.pushPose();
                // The finally block pops the pose even if a mesh call throws, keeping the caller's
                // stack balanced.
                try {
                    poseStack.translate(pos.x - camX, pos.y - camY, pos.z - camZ);
                    poseStack.mulPose(new Quaternionf((float) rot.x, (float) rot.y, (float) rot.z, (float) rot.w));
                    for (VehicleGeometryCache.Section section : snapshot.sections()) {
                        TriangleMesh mesh = section.mesh();
                        // Only the remaining budget is drawn. For example, with 8000 already
                        // emitted, a section of 500 contributes just 192.
                        int drawable = Math.min(mesh.triangleCount(), MAX_TRIANGLES_PER_FRAME - emittedTriangles);
                        for (int triangleIndex = 0; triangleIndex < drawable; triangleIndex++) {
                            mesh.triangle(triangleIndex, triangle);
                            int hash = Long.hashCode(mesh.owner(triangleIndex));
                            // Bits 0–1, 2–3 and 4–5 of the owner hash each pick one of four steps
                            // of 0.15. For example, hash 39 (binary 100111) gives red
                            // 0.25+3·0.15=0.70, green 0.35+1·0.15=0.50 and blue 0.25+2·0.15=0.55.
                            // Triangles with the same owner therefore share a colour.
                            float red = 0.25f + (hash & 3) * 0.15f;
                            float green = 0.35f + ((hash >>> 2) & 3) * 0.15f;
                            float blue = 0.25f + ((hash >>> 4) & 3) * 0.15f;
                            for (int vertex = 0; vertex < 9; vertex += 3) {
                                buffer.addVertex(poseStack.last().pose(),
                                        (float) (triangle[vertex] - centerOffset.x),
                                        (float) (triangle[vertex + 1] - centerOffset.y),
                                        (float) (triangle[vertex + 2] - centerOffset.z))
                                        .setColor(red, green, blue, 0.35f);
                            }
                        }
                        emittedTriangles += drawable;
                        if (emittedTriangles >= MAX_TRIANGLES_PER_FRAME) break;
                    }
                } finally {
                    poseStack.popPose();
                }
            }

            MeshData mesh = buffer.build();
            // build() returns null when no vertex was added, so an empty frame draws nothing.
            if (mesh == null) return;

            com.mojang.blaze3d.systems.RenderSystem.enableBlend();
            com.mojang.blaze3d.systems.RenderSystem.defaultBlendFunc();
            // Turning off depth test shows the triangles through world geometry. Turning off
            // culling shows both faces.
            com.mojang.blaze3d.systems.RenderSystem.disableDepthTest();
            com.mojang.blaze3d.systems.RenderSystem.disableCull();
            com.mojang.blaze3d.systems.RenderSystem.setShader(GameRenderer::getPositionColorShader);
            try {
                BufferUploader.drawWithShader(mesh);
            } finally {
                // These states are restored in finally, so a failed draw does not leave culling or
                // depth testing off.
                com.mojang.blaze3d.systems.RenderSystem.enableCull();
                com.mojang.blaze3d.systems.RenderSystem.enableDepthTest();
                com.mojang.blaze3d.systems.RenderSystem.disableBlend();
            }
        }
    }
}
