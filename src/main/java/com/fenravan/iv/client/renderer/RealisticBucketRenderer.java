/*
 * Draws a 3D bucket in block space from meshes that are built once and then cached in static
 * fields. render always draws the bucket body first. It stops there for EMPTY content or a level
 * of zero or below. Otherwise it draws a flat surface quad for the content, lifted and widened by
 * the pose to match the fill level. Creature content types also get a small shared creature mesh
 * under that surface. All parts share one vertex consumer, and no code here resets the caches.
 */
package com.fenravan.iv.client.renderer;

import java.util.EnumMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.InventoryMenu;

/**
 * A 3D iron bucket in block space (centred on 0.5, 0.5): tapered wall, bottom and handle, with
 * its content shown as a surface at the fill level (0 to 3) that ripples gently, and a small
 * creature for the fish, axolotl and tadpole buckets.
 */
public final class RealisticBucketRenderer {
    /**
     * Each constant pairs a block-atlas texture path with an ARGB tint. EMPTY passes a null path,
     * which is what hasLiquid tests. Only the red, green and blue bytes of the tint are read when
     * the surface is built.
     */
    public enum BucketContentType {
        EMPTY(null, 0), WATER("block/water_still", 0xFF3F76E4), LAVA("block/lava_still", 0xFFFFFFFF),
        MILK("block/white_concrete", 0xFFFFFFFF), POWDER_SNOW("block/powder_snow", 0xFFFFFFFF),
        COD("block/water_still", 0xFF3F76E4), SALMON("block/water_still", 0xFF3F76E4),
        TROPICAL_FISH("block/water_still", 0xFF3F76E4), PUFFERFISH("block/water_still", 0xFF3F76E4),
        AXOLOTL("block/water_still", 0xFF3F76E4), TADPOLE("block/water_still", 0xFF3F76E4),
        CRUDE_OIL("block/black_concrete", 0xFF1A1410);

        private final ResourceLocation texture;
        private final int tint;

        BucketContentType(String texture, int tint) {
            this.texture = texture == null ? null : ResourceLocation.withDefaultNamespace(texture);
            this.tint = tint;
        }

        public boolean hasLiquid() {
            return texture != null;
        }

        /**
         * This depends on declaration order. It is true only for the constants declared from COD
         * to TADPOLE, so a constant inserted between them becomes a creature type.
         */
        boolean hasCreature() {
            return ordinal() >= COD.ordinal() && ordinal() <= TADPOLE.ordinal();
        }
    }

    private static final ResourceLocation IRON = ResourceLocation.withDefaultNamespace("block/iron_block");
    /**
     * The bucket and creature meshes are built on the first call that needs them. They are then
     * kept for every later call and every content type.
     */
    private static CachedMeshRenderer.PrecomputedMesh bucket;
    private static CachedMeshRenderer.PrecomputedMesh creature;
    /**
     * Holds one surface mesh per content type, filled lazily by computeIfAbsent.
     */
    private static final Map<BucketContentType, CachedMeshRenderer.PrecomputedMesh> SURFACES = new EnumMap<>(BucketContentType.class);

    private RealisticBucketRenderer() {}

    public static void render(PoseStack ps, MultiBufferSource buffer, int light, int overlay,
                              BucketContentType content, int level, float time, boolean inWorld) {
        // The bucket, the surface and the creature all go into this one block-atlas cutout buffer,
        // so every sprite used must come from the block atlas.
        VertexConsumer vc = buffer.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));
        if (bucket == null) {
            CachedMeshRenderer.PrecomputedMesh mesh = new CachedMeshRenderer.PrecomputedMesh();
            CachedMeshRenderer.MeshBuilder b = mesh.beginBuild();
            TextureAtlasSprite iron = SpriteCache.get(IRON);
            b.tubeSprite(0.5f, 0.2f, 0.5f, 0.5f, 0.75f, 0.5f, 0.2f, 0.26f, 16, iron);
            // This is the tube from the line above with both radii 0.015 smaller, which gives the
            // wall an inner layer.
            b.tubeSprite(0.5f, 0.2f, 0.5f, 0.5f, 0.75f, 0.5f, 0.185f, 0.245f, 16, iron);
            b.boxShadedSprite(0.32f, 0.2f, 0.32f, 0.68f, 0.22f, 0.68f, 0.8f, 0.8f, 0.8f, 1f, iron);
            // The handle is two thin segments that meet at (0.5, 0.95, 0.5). They rise from x 0.25
            // and fall to x 0.75, both at y 0.72.
            b.tubeSprite(0.25f, 0.72f, 0.5f, 0.5f, 0.95f, 0.5f, 0.012f, 6, iron);
            b.tubeSprite(0.5f, 0.95f, 0.5f, 0.75f, 0.72f, 0.5f, 0.012f, 6, iron);
            mesh.endBuild();
            bucket = mesh;
        }
        bucket.renderEntity(ps, vc, light, overlay);
        if (!content.hasLiquid() || level <= 0) return;

        // The quad is built at y 0 over x and z from 0.32 to 0.68, with an upward normal. Height
        // and width come from the pose below, so the cached mesh does not depend on the level.
        CachedMeshRenderer.PrecomputedMesh surface = SURFACES.computeIfAbsent(content, c -> {
            CachedMeshRenderer.PrecomputedMesh mesh = new CachedMeshRenderer.PrecomputedMesh();
            // Worked example for WATER: 0xFF3F76E4 gives r = 63/255 ≈ 0.25, g = 118/255 ≈ 0.46 and
            // bl = 228/255 ≈ 0.89.
            float r = (c.tint >> 16 & 0xFF) / 255f, g = (c.tint >> 8 & 0xFF) / 255f, bl = (c.tint & 0xFF) / 255f;
            mesh.beginBuild().quadSprite(0.32f, 0f, 0.32f, 0.32f, 0f, 0.68f, 0.68f, 0f, 0.68f, 0.68f, 0f, 0.32f,
                    0, 1, 0, r, g, bl, 1f, SpriteCache.get(c.texture));
            mesh.endBuild();
            return mesh;
        });
        // Levels above 3 count as full, so fill is 0, 1/3, 2/3 or 1. For example, level 2 gives
        // about 0.667.
        float fill = Mth.clamp(level, 0, 3) / 3.0F;
        // The bob runs only when drawn in the world. It moves ±0.004 blocks with a period of
        // 2π/0.15 ≈ 41.9 time units.
        float ripple = inWorld ? Mth.sin(time * 0.15F) * 0.004F : 0.0F;
        ps.pushPose();
        // The surface starts at 0.22, the top of the bottom plate, and rises half a block when
        // full. Level 1 puts it near 0.387 and level 3 at 0.72.
        ps.translate(0.5, 0.22 + 0.5 * fill + ripple, 0.5);
        // The surface widens with the bucket's taper.
        float widen = 1.0F + 0.5F * fill * 0.12F / 0.2F;
        ps.scale(widen, 1.0F, widen);
        // Shifting back by half a block after scaling makes the scale act about the centre column
        // x = z = 0.5.
        ps.translate(-0.5, 0.0, -0.5);
        surface.renderEntity(ps, vc, light, overlay);
        ps.popPose();
        if (content.hasCreature()) {
            // All six creature types share one orange mesh: a body box plus a tail triangle
            // spanning x 0.04 to 0.09.
            if (creature == null) {
                CachedMeshRenderer.PrecomputedMesh mesh = new CachedMeshRenderer.PrecomputedMesh();
                TextureAtlasSprite skin = SpriteCache.get(ResourceLocation.withDefaultNamespace("block/orange_terracotta"));
                CachedMeshRenderer.MeshBuilder b = mesh.beginBuild();
                b.boxShadedSprite(-0.06f, -0.025f, -0.03f, 0.04f, 0.025f, 0.03f, 1f, 1f, 1f, 1f, skin);
                b.triangleSprite(0.04f, 0f, 0f, 0.09f, 0.03f, 0f, 0.09f, -0.03f, 0f, 0, 0, 1, 1f, 1f, 1f, 1f, skin);
                mesh.endBuild();
                creature = mesh;
            }
            ps.pushPose();
            // The creature swims slowly back and forth under the surface.
            ps.translate(0.5 + Mth.sin(time * 0.1F) * 0.05, 0.24 + 0.5 * fill - 0.06, 0.5);
            creature.renderEntity(ps, vc, light, overlay);
            ps.popPose();
        }
    }
}
