/*
 * Draws mushroom cloud simulations on the client in one of two ways. render draws camera-facing
 * textured quads, and renderAsParticles spawns vanilla particles at blob positions. A lazily
 * created singleton owns a soft round white texture, built in memory on first draw and tinted per
 * blob by vertex color. Both paths skip inactive simulations and thin out blobs with distance, and
 * the quad path also caps how many blobs it draws per cloud.
 */
package com.fenravan.iv.client.fx;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class MushroomCloudRenderer {
    private static MushroomCloudRenderer instance;

    public static MushroomCloudRenderer getInstance() {
        if (instance == null) {
            instance = new MushroomCloudRenderer();
        }
        return instance;
    }

    /**
     * Packed full block and sky light, so blobs draw at full brightness whatever the surrounding
     * light.
     */
    private static final int FULL_BRIGHT = LightTexture.pack(15, 15);
    private ResourceLocation smokeTexture;

    private MushroomCloudRenderer() {
    }

    /**
     * Builds the 32 by 32 texture once, with alpha equal to the square of one minus the distance
     * from the center. Texels near the middle are nearly opaque, and the edges and corners are
     * fully transparent. Later calls return at once because smokeTexture is already set.
     */
    private void ensureTexture() {
        if (smokeTexture != null) return;
        int size = 32;
        NativeImage img = new NativeImage(size, size, false);
        float center = size / 2.0f;
        for (int x = 0; x < size; x++) {
            for (int y = 0; y < size; y++) {
                // The half-texel offset measures distance to texel centers. Dividing by center
                // makes 1 reach the edge midpoint, and anything beyond, such as the corners, is
                // clamped to 1.
                float dx = (x - center + 0.5f) / center;
                float dy = (y - center + 0.5f) / center;
                float dist = Math.min(1.0f, (float) Math.sqrt(dx * dx + dy * dy));
                float alpha = 1.0f - dist;
                alpha = alpha * alpha;
                int a = (int) (alpha * 255);
                img.setPixelRGBA(x, y, (a << 24) | 0xFFFFFF);
            }
        }
        smokeTexture = ResourceLocation.fromNamespaceAndPath(
                "intelligentvillagers", "mushroom_cloud_smoke");
        Minecraft.getInstance().getTextureManager().register(
                smokeTexture, new DynamicTexture(img));
    }

    public void render(MushroomCloudSimulation sim, PoseStack ps, MultiBufferSource buf, float pt) {
        if (!sim.isActive()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
        double d2 = cam.distanceToSqr(sim.getCenter());
        // Clouds more than 256 blocks from the camera are not drawn, and beyond 128 blocks only
        // every third blob is considered; at 200 blocks that is blobs 0, 3, 6 and so on.
        if (d2 > 256 * 256) return;
        int skip = (d2 > 128 * 128) ? 3 : 1;
        List<MushroomCloudBlob> blobs = sim.getBlobs();
        if (blobs.isEmpty()) return;
        // The texture is created only once a cloud is close enough and has blobs.
        ensureTexture();
        Quaternionf rot = mc.gameRenderer.getMainCamera().rotation();
        VertexConsumer vc = buf.getBuffer(RenderType.entityTranslucent(smokeTexture));
        int ct = 0;
        // Draws at most 80 blobs per cloud; dead or nearly transparent blobs that are skipped do
        // not count toward that limit.
        for (int i = 0; i < blobs.size() && ct < 80; i += skip) {
            MushroomCloudBlob b = blobs.get(i);
            if (b.dead || b.alpha <= 0.01f) continue;
            renderBlob(b, ps, vc, cam, rot);
            ct++;
        }
    }

    private void renderBlob(MushroomCloudBlob b, PoseStack ps, VertexConsumer vc, Vec3 cam, Quaternionf rot) {
        ps.pushPose();
        // Moves to the blob relative to the camera, then applies the camera rotation so the unit
        // quad faces the viewer, then scales it to the blob's size.
        ps.translate(b.x - cam.x, b.y - cam.y, b.z - cam.z);
        ps.mulPose(rot);
        ps.scale(b.size, b.size, b.size);
        float r = b.cachedR, g = b.cachedG, bl = b.cachedB;
        float a = b.alpha * 0.7f;
        Matrix4f m = ps.last().pose();
        // The quad is written as its four corners in order, and alpha is scaled down to 70%.
        vertex(vc, m, -0.5f, -0.5f, 0, 0, 0, r, g, bl, a, FULL_BRIGHT);
        vertex(vc, m, 0.5f, -0.5f, 0, 1, 0, r, g, bl, a, FULL_BRIGHT);
        vertex(vc, m, 0.5f, 0.5f, 0, 1, 1, r, g, bl, a, FULL_BRIGHT);
        vertex(vc, m, -0.5f, 0.5f, 0, 0, 1, r, g, bl, a, FULL_BRIGHT);
        ps.popPose();
    }

    private void vertex(VertexConsumer c, Matrix4f m, float x, float y, float z,
                        float u, float v, float r, float g, float b, float a, int light) {
        c.addVertex(m, x, y, z).setColor(r, g, b, a)
                .setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light).setNormal(0, 0, 1);
    }


    public void renderAsParticles(MushroomCloudSimulation sim) {
        if (!sim.isActive()) return;

        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;

        // Distance here is measured from the player, or from the origin when there is no player,
        // rather than from the camera. Beyond 50 blocks every third blob emits, and beyond 100
        // blocks every fifth.
        Vec3 pp = mc.player != null ? mc.player.position() : Vec3.ZERO;
        double d2 = pp.distanceToSqr(sim.getCenter());
        int skip = d2 > 100 * 100 ? 5 : d2 > 50 * 50 ? 3 : 1;

        List<MushroomCloudBlob> blobs = sim.getBlobs();
        for (int i = 0; i < blobs.size(); i += skip) {
            MushroomCloudBlob b = blobs.get(i);
            // Blobs under 20% alpha emit nothing. Every other sampled blob spawns one particle per
            // call, so each further call adds more particles.
            if (b.dead || b.alpha < 0.2f) continue;
            SimpleParticleType type;
            // Phase 0 becomes flame and phase 1 large smoke; phases 2 and 3 both become campfire
            // signal smoke.
            switch (b.colorPhase) {
                case 0: type = ParticleTypes.FLAME; break;
                case 1: type = ParticleTypes.LARGE_SMOKE; break;
                default: type = ParticleTypes.CAMPFIRE_SIGNAL_SMOKE; break;
            }
            // Particle velocity is a tenth of the blob's per-tick velocity.
            mc.level.addParticle(type, b.x, b.y, b.z, b.vx * 0.1, b.vy * 0.1, b.vz * 0.1);
        }
    }
}
