/*
 * Renders a ballista bolt as one static mesh, built on the first render into a static
 * PrecomputedMesh that every renderer instance shares. The mesh is assembled from block-atlas
 * sprites in local units along +X: an eight-segment shaft, a four-triangle pyramid tip, four
 * crossed fins and two rear rings. Each frame interpolates yaw and pitch, rotates the pose stack,
 * and may add a small wobble. It then makes sure the mesh exists and replays it into an
 * entityCutoutNoCull buffer on the block atlas. clearCache drops the mesh, so the next render
 * rebuilds it and looks up its sprites again.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.entity.BallistaBoltEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.InventoryMenu;

/**
 * Renderer for Ballista bolts.
 *
 * <p>Features:
 * <ul>
 *   <li>Uses entityCutoutNoCull RenderType for world lighting in-flight</li>
 *   <li>Block atlas sprites with UV mapping</li>
 *   <li>Cylindrical shaft with spruce wood texture</li>
 *   <li>Iron pyramid tip</li>
 *   <li>Red/white fletching fins</li>
 *   <li>Orientation from the entity's interpolated yaw and pitch</li>
 * </ul></p>
 */
public class BallistaBoltRenderer extends EntityRenderer<BallistaBoltEntity> {

    // Block atlas textures
    private static final ResourceLocation SHAFT_TEXTURE = ResourceLocation.withDefaultNamespace("block/spruce_planks");
    /**
     * These locations are resolved against the block atlas once, while the mesh is built.
     */
    private static final ResourceLocation TIP_TEXTURE = ResourceLocation.withDefaultNamespace("block/iron_block");
    private static final ResourceLocation FLETCHING_TEXTURE = ResourceLocation.withDefaultNamespace("block/white_wool");
    private static final ResourceLocation FLETCHING_RED = ResourceLocation.withDefaultNamespace("block/red_wool");

    // Bolt dimensions
    private static final float SHAFT_LENGTH = 1.2F;
    /**
     * This radius is used by the shaft and scaled for both nock rings.
     */
    private static final float SHAFT_RADIUS = 0.04F;
    /**
     * The tip runs from x = 0.5 out to an apex at x = 0.7.
     */
    private static final float TIP_LENGTH = 0.2F;
    /**
     * This is the full width of the tip's square base. Its half-width of 0.04 equals the shaft
     * radius.
     */
    private static final float TIP_BASE = 0.08F;
    /**
     * Each fin runs from x = -0.4 to -0.15.
     */
    private static final float FLETCHING_LENGTH = 0.25F;
    private static final float FLETCHING_HEIGHT = 0.08F;

    // Ring segments for cylinder approximation
    private static final int CYLINDER_SEGMENTS = 8;

    /**
     * Cached bolt mesh — static shape built once.
     */
    private static CachedMeshRenderer.PrecomputedMesh cachedBolt;

    public BallistaBoltRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    /**
     * Clears all cached render data so the mesh is rebuilt on next render.
     */
    public static void clearCache() {
        // After this, ensureCacheBuilt rebuilds the whole mesh on the next render, including new
        // sprite lookups.
        cachedBolt = null;
    }

    @Override
    public void render(BallistaBoltEntity entity, float entityYaw, float partialTicks,
                       PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {

        // This push is paired with the pop before super.render, so the rotations do not leak into
        // the base renderer.
        poseStack.pushPose();

        // Use entity's yaw and pitch for rotation
        float yaw = Mth.lerp(partialTicks, entity.yRotO, entity.getYRot());
        // Yaw and pitch are blended between the previous tick and the current one. For example,
        // with yRotO 10, yRot 30 and partialTicks 0.25, the yaw is 15.
        float pitch = Mth.lerp(partialTicks, entity.xRotO, entity.getXRot());

        // Rotate to entity's orientation
        poseStack.mulPose(Axis.YP.rotationDegrees(yaw - 90.0F));
        // The mesh lies along +X. Yawing by yaw − 90 about Y and then pitching about Z aligns its
        // length with the entity's heading. The pitch acts in the already-yawed frame, so the
        // order of these two calls matters.
        poseStack.mulPose(Axis.ZP.rotationDegrees(pitch));

        // Slight wobble when flying fast (disabled when fixed in ground)
        if (!entity.isInGround() && entity.isMovingFast()) {
            // The wobble is ±2 degrees with a period of 4π ≈ 12.6 ticks. It uses tickCount, so it
            // steps once per tick rather than being interpolated.
            float wobble = (float) Math.sin(entity.tickCount * 0.5D) * 2.0F;
            poseStack.mulPose(Axis.YP.rotationDegrees(wobble));
        }

        // This must run before cachedBolt is used below, because the first render is what creates
        // the mesh.
        ensureCacheBuilt();

        // The render type uses the block atlas, which matches the sprites baked into the mesh.
        // NoCull draws both sides of every quad.
        VertexConsumer buffer = bufferSource.getBuffer(
                RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));

        // The mesh is stored in local units, and the current pose supplies all placement and
        // rotation.
        cachedBolt.renderEntity(poseStack, buffer, packedLight, OverlayTexture.NO_OVERLAY);

        poseStack.popPose();

        // This is called after popPose, so the base renderer's extras use the unrotated stack.
        super.render(entity, entityYaw, partialTicks, poseStack, bufferSource, packedLight);
    }

    /**
     * The mesh is static and shared by all instances. It is assigned before it is filled, and the
     * build steps run between beginBuild and endBuild.
     */
    private static void ensureCacheBuilt() {
        if (cachedBolt != null) return;

        cachedBolt = new CachedMeshRenderer.PrecomputedMesh();
        // Every build helper writes into this builder until endBuild closes it.
        var mb = cachedBolt.beginBuild();

        TextureAtlasSprite shaft = sprite(SHAFT_TEXTURE);
        TextureAtlasSprite tip = sprite(TIP_TEXTURE);
        TextureAtlasSprite white = sprite(FLETCHING_TEXTURE);
        TextureAtlasSprite red = sprite(FLETCHING_RED);

        buildShaft(mb, shaft);
        buildTip(mb, tip);
        buildFletching(mb, white, red);
        buildNock(mb, shaft);

        cachedBolt.endBuild();
    }

    /**
     * The location is looked up in the client's block texture atlas.
     */
    private static TextureAtlasSprite sprite(ResourceLocation location) {
        return Minecraft.getInstance()
                .getTextureAtlas(InventoryMenu.BLOCK_ATLAS)
                .apply(location);
    }

    /**
     * Cylinder shaft along +X, from -0.5 to +0.5 in local units.
     */
    private static void buildShaft(CachedMeshRenderer.MeshBuilder mb, TextureAtlasSprite sprite) {
        // The shaft spans x from -0.5 to 0.5. Each of the eight segments covers 45 degrees;
        // segment 0 runs from (y, z) = (0.04, 0) to about (0.0283, 0.0283).
        float halfLen = 0.5f;
        for (int i = 0; i < CYLINDER_SEGMENTS; i++) {
            float a1 = (float) (i * Math.PI * 2.0 / CYLINDER_SEGMENTS);
            float a2 = (float) ((i + 1) * Math.PI * 2.0 / CYLINDER_SEGMENTS);

            float y1 = (float) Math.cos(a1) * SHAFT_RADIUS;
            float z1 = (float) Math.sin(a1) * SHAFT_RADIUS;
            float y2 = (float) Math.cos(a2) * SHAFT_RADIUS;
            float z2 = (float) Math.sin(a2) * SHAFT_RADIUS;

            // normal points outward radially
            float ny = (float) Math.cos((a1 + a2) / 2.0f);
            float nz = (float) Math.sin((a1 + a2) / 2.0f);

            mb.quadSprite(
                    -halfLen, y1, z1,
                    halfLen,  y1, z1,
                    halfLen,  y2, z2,
                    -halfLen, y2, z2,
                    0f, ny, nz,
                    1f, 1f, 1f, 1f,
                    sprite);
        }
    }

    /**
     * Tapered tip pyramid at +X end.
     */
    private static void buildTip(CachedMeshRenderer.MeshBuilder mb, TextureAtlasSprite sprite) {
        // The tip's base sits at the shaft's +X end, and its square half-width of 0.04 matches the
        // shaft radius at the joint.
        float base = 0.5f;
        float apex = base + TIP_LENGTH;
        float halfBase = TIP_BASE * 0.5f;

        // four side faces (approximate with triangles)
        // bottom face (y = -halfBase)
        mb.triangleSprite(apex, 0f, 0f, base, -halfBase, -halfBase, base, -halfBase, halfBase,
                0f, -0.5f, 0f, 1f, 1f, 1f, 1f, sprite);
        // top face (y = +halfBase)
        mb.triangleSprite(apex, 0f, 0f, base, halfBase, halfBase, base, halfBase, -halfBase,
                0f, 0.5f, 0f, 1f, 1f, 1f, 1f, sprite);
        // side A (z = -halfBase)
        mb.triangleSprite(apex, 0f, 0f, base, halfBase, -halfBase, base, -halfBase, -halfBase,
                0f, 0f, -0.5f, 1f, 1f, 1f, 1f, sprite);
        // side B (z = +halfBase)
        mb.triangleSprite(apex, 0f, 0f, base, -halfBase, halfBase, base, halfBase, halfBase,
                0f, 0f, 0.5f, 1f, 1f, 1f, 1f, sprite);

        // small quad for back of tip (where it meets the shaft)
        mb.quadSprite(
                base, -halfBase, -halfBase,
                base, halfBase, -halfBase,
                base, halfBase, halfBase,
                base, -halfBase, halfBase,
                -1f, 0f, 0f,
                1f, 1f, 1f, 1f,
                sprite);
    }

    /**
     * 4 fletching fins around the X axis near the -X end.
     */
    private static void buildFletching(CachedMeshRenderer.MeshBuilder mb,
                                        TextureAtlasSprite whiteSprite,
                                        TextureAtlasSprite redSprite) {
        // The fin profile in local x/y is (0,0), (0.25,0), (0.175,0.04), (0,0.08), offset to start
        // at x = -0.4. Its front and back faces lie 0.005 either side of z = 0 before rotation.
        float fletchStart = -0.4f;
        float thickness = 0.005f;

        for (int i = 0; i < 4; i++) {
            // The fins sit at 45, 135, 225 and 315 degrees. Fins 0 and 2 (white) face each other,
            // as do fins 1 and 3 (red).
            double angle = Math.toRadians(i * 90 + 45);
            float cos = (float) Math.cos(angle);
            float sin = (float) Math.sin(angle);

            // alternate red/white sprites
            TextureAtlasSprite s = (i % 2 == 0) ? whiteSprite : redSprite;

            // front face (z = -thickness)
            quadRotatedX(mb, s, fletchStart, cos, sin,
                    0f, 0f, -1f,
                    0f, 0f, -thickness,
                    FLETCHING_LENGTH, 0f, -thickness,
                    FLETCHING_LENGTH * 0.7f, FLETCHING_HEIGHT * 0.5f, -thickness,
                    0f, FLETCHING_HEIGHT, -thickness);

            // back face (z = +thickness)
            quadRotatedX(mb, s, fletchStart, cos, sin,
                    0f, 0f, 1f,
                    0f, FLETCHING_HEIGHT, thickness,
                    FLETCHING_LENGTH * 0.7f, FLETCHING_HEIGHT * 0.5f, thickness,
                    FLETCHING_LENGTH, 0f, thickness,
                    0f, 0f, thickness);

            // top edge
            quadRotatedX(mb, s, fletchStart, cos, sin,
                    0f, 1f, 0f,
                    0f, FLETCHING_HEIGHT, -thickness,
                    FLETCHING_LENGTH * 0.7f, FLETCHING_HEIGHT * 0.5f, -thickness,
                    FLETCHING_LENGTH * 0.7f, FLETCHING_HEIGHT * 0.5f, thickness,
                    0f, FLETCHING_HEIGHT, thickness);
        }
    }

    /**
     * Writes a quad offset along X with Y/Z rotated by the angle.
     */
    private static void quadRotatedX(CachedMeshRenderer.MeshBuilder mb, TextureAtlasSprite sprite,
                                      float offsetX, float cos, float sin,
                                      float nx, float ny, float nz,
                                      float x1, float y1, float z1,
                                      float x2, float y2, float z2,
                                      float x3, float y3, float z3,
                                      float x4, float y4, float z4) {
        // rotate normal around X as well
        float rnx = nx;
        // This rotates the normal about X in the same way as the positions: y' = y·cos − z·sin and
        // z' = y·sin + z·cos. At 45 degrees, the front normal (0, 0, -1) becomes about (0, 0.707,
        // -0.707).
        float rny = ny * cos - nz * sin;
        float rnz = ny * sin + nz * cos;

        // Only Y and Z are rotated; offsetX shifts each vertex along the shaft axis without
        // affecting the rotation.
        mb.quadSprite(
                offsetX + x1, y1 * cos - z1 * sin, y1 * sin + z1 * cos,
                offsetX + x2, y2 * cos - z2 * sin, y2 * sin + z2 * cos,
                offsetX + x3, y3 * cos - z3 * sin, y3 * sin + z3 * cos,
                offsetX + x4, y4 * cos - z4 * sin, y4 * sin + z4 * cos,
                rnx, rny, rnz,
                1f, 1f, 1f, 1f,
                sprite);
    }

    /**
     * End cap with nock fitting at the rear.
     */
    private static void buildNock(CachedMeshRenderer.MeshBuilder mb, TextureAtlasSprite sprite) {
        // The first ring runs from x = -0.52 back to -0.56 with radius 0.052. The second runs from
        // -0.56 to -0.58 with radius 0.028.
        float nockStart = -0.52f;
        float nockRadius = SHAFT_RADIUS * 1.3f;
        float nockLen = 0.04f;

        ring(mb, sprite, nockStart, nockLen, nockRadius);

        // second smaller ring
        ring(mb, sprite, nockStart - nockLen, 0.02f, SHAFT_RADIUS * 0.7f);
    }

    /**
     * The ring is an open eight-segment tube with no end caps. It runs from startX toward −X by
     * the given thickness.
     */
    private static void ring(CachedMeshRenderer.MeshBuilder mb, TextureAtlasSprite sprite,
                               float startX, float thickness, float radius) {
        for (int i = 0; i < CYLINDER_SEGMENTS; i++) {
            float a1 = (float) (i * Math.PI * 2.0 / CYLINDER_SEGMENTS);
            float a2 = (float) ((i + 1) * Math.PI * 2.0 / CYLINDER_SEGMENTS);

            float y1 = (float) Math.cos(a1) * radius;
            float z1 = (float) Math.sin(a1) * radius;
            float y2 = (float) Math.cos(a2) * radius;
            float z2 = (float) Math.sin(a2) * radius;

            float ny = (float) Math.cos((a1 + a2) / 2.0f);
            float nz = (float) Math.sin((a1 + a2) / 2.0f);

            mb.quadSprite(
                    startX,       y1, z1,
                    startX - thickness, y1, z1,
                    startX - thickness, y2, z2,
                    startX,       y2, z2,
                    0f, ny, nz,
                    1f, 1f, 1f, 1f,
                    sprite);
        }
    }

    /**
     * Returns the block atlas, the same texture that the render type in render binds.
     */
    @Override
    public ResourceLocation getTextureLocation(BallistaBoltEntity entity) {
        // Return block atlas for world texture sampling
        return InventoryMenu.BLOCK_ATLAS;
    }
}
