/*
 * Draws an electrified field entity as a glowing ring on the ground plus jagged arcs rising from
 * inside it, all scaled by the field's strength. Each frame a fresh CachedMeshRenderer mesh is
 * built from block-atlas sprites, then rendered under a slow Y rotation with fixed light. Arc
 * placement comes from a Random seeded with the entity id and tick, so the arcs hold still within
 * a tick and change from one tick to the next.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.entity.ElectrifiedFieldEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;

public class ElectrifiedFieldRenderer extends EntityRenderer<ElectrifiedFieldEntity> {
    /**
     * The ring is made of 40 straight tube segments, each spanning 9 degrees.
     */
    private static final int RING_SEGMENTS = 40;
    /**
     * Arc count at full strength; the loop below scales it by strength.
     */
    private static final int ARC_COUNT = 14;

    public ElectrifiedFieldRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.0f;
    }

    @Override
    public void render(ElectrifiedFieldEntity field, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int light) {
        if (field == null || field.isRemoved()) {
            return;
        }
        // Base entity rendering still runs at zero strength; only the field mesh is skipped.
        super.render(field, entityYaw, partialTick, poseStack, buffer, light);

        float strength = field.getStrength();
        if (strength <= 0.0f) {
            return;
        }

        // Radius grows from 55% of the field radius at strength 0 to 100% at strength 1; for
        // radius 4 and strength 0.5 it is 4 × 0.775 = 3.1.
        float radius = field.getRadius() * (0.55f + 0.45f * strength);
        VertexConsumer vertexConsumer = buffer.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));
        TextureAtlasSprite arcSprite = getSprite("block/amethyst_block");
        TextureAtlasSprite ringSprite = getSprite("block/crying_obsidian");

        // Mesh rebuilt each frame: ground ring (sprite) + spark arcs (sprite).
        CachedMeshRenderer.PrecomputedMesh mesh = new CachedMeshRenderer.PrecomputedMesh();
        CachedMeshRenderer.MeshBuilder mb = mesh.beginBuild();

        float ringY = 0.06f;
        // Ring tube thickness goes from 0.05 at strength 0 to 0.1 at strength 1.
        float thickness = 0.05f + 0.05f * strength;
        for (int i = 0; i < RING_SEGMENTS; i++) {
            double a1 = i * Math.PI * 2.0d / RING_SEGMENTS;
            double a2 = (i + 1) * Math.PI * 2.0d / RING_SEGMENTS;
            mb.tubeSprite((float) Math.cos(a1) * radius, ringY, (float) Math.sin(a1) * radius,
                    (float) Math.cos(a2) * radius, ringY, (float) Math.sin(a2) * radius, thickness, 4, ringSprite);
        }

        // Seeded per entity and tick, so the arcs change every tick
        Random random = new Random(field.getId() * 31L + field.tickCount);
        // The bound is a float, so partial counts round up; strength 0.5 gives 7 arcs, and
        // strength 0.3 gives 14 × 0.3 = 4.2, so 5 arcs (a = 0..4).
        for (int a = 0; a < ARC_COUNT * strength; a++) {
            double angle = random.nextDouble() * Math.PI * 2.0d;
            // Taking the square root of a uniform value spreads the starting points evenly over
            // the disc's area instead of crowding them at the centre.
            double dist = Math.sqrt(random.nextDouble()) * radius;
            float x = (float) (Math.cos(angle) * dist);
            float z = (float) (Math.sin(angle) * dist);
            // Arc height ranges from 0.4 up to 0.4 + 1.3 × strength.
            float height = 0.4f + random.nextFloat() * 1.3f * strength;
            float px = x, py = 0.05f, pz = z;
            int segments = 3;
            // Each arc climbs in three equal steps to its height. Every joint is jittered with a
            // Gaussian of spread 0.22 around the arc's base x and z rather than the previous
            // joint, which gives the zigzag.
            for (int s = 0; s < segments; s++) {
                float t = (s + 1) / (float) segments;
                float nx = x + (float) random.nextGaussian() * 0.22f;
                float nz = z + (float) random.nextGaussian() * 0.22f;
                float ny = 0.05f + height * t;
                // Each segment tapers from radius 0.030 to 0.012 with four sides.
                mb.tubeSprite(px, py, pz, nx, ny, nz, 0.030f, 0.012f, 4, arcSprite);
                px = nx; py = ny; pz = nz;
            }
        }
        mesh.endBuild();

        poseStack.pushPose();
        // Slow continuous spin via matrix rotation.
        poseStack.mulPose(Axis.YP.rotationDegrees((field.tickCount + partialTick) * 0.6f));
        // Uses a fixed packed light value instead of the light argument, so the field's brightness
        // does not follow its surroundings.
        mesh.renderEntity(poseStack, vertexConsumer, 15728880, OverlayTexture.NO_OVERLAY);
        poseStack.popPose();
    }

    @Override
    public ResourceLocation getTextureLocation(ElectrifiedFieldEntity entity) {
        return InventoryMenu.BLOCK_ATLAS;
    }

    private TextureAtlasSprite getSprite(String path) {
        return Minecraft.getInstance()
                .getTextureAtlas(InventoryMenu.BLOCK_ATLAS)
                .apply(ResourceLocation.withDefaultNamespace(path));
    }
}
