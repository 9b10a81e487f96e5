/*
 * Draws an architecture structure block entity from the quads cached for its structure type. The
 * type comes from the block state, and the quads come from ArchitectureModelCache. Each quad is
 * emitted twice, once as given and once with reversed winding and a negated normal, so the surface
 * shows from both sides. A first pass sends beam, infill and iron quads to the solid buffer,
 * tinting only the beam with the entity's colour. A second pass sends glass quads to the
 * translucent buffer. Sprites are looked up through SpriteCache, and clearSpriteCache empties that
 * same store.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.level.block.ArchitectureStructureBlock;
import com.fenravan.iv.world.level.block.ArchitectureStructureType;
import com.fenravan.iv.world.level.block.entity.ArchitectureStructureBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.joml.Matrix4f;

/**
 * BlockEntityRenderer for beam-frame architecture structures.
 *
 * <p>Draws the cached model quads double-sided: solid materials through the
 * solid render type, glass through the translucent render type.</p>
 */
public class ArchitectureStructureRenderer implements BlockEntityRenderer<ArchitectureStructureBlockEntity> {

    private static final ResourceLocation GLASS_TEXTURE =
            ResourceLocation.withDefaultNamespace("block/glass");
    private static final ResourceLocation IRON_TEXTURE =
            ResourceLocation.withDefaultNamespace("block/iron_block");

    /**
     * Every sprite lookup in render goes through SpriteCache, which is the same store that
     * clearSpriteCache empties.
     */
    private static TextureAtlasSprite getCachedSprite(ResourceLocation loc) {
        return SpriteCache.get(loc);
    }

    /**
     * Clears the sprite cache.
     */
    public static void clearSpriteCache() { SpriteCache.clearAll(); }

    /**
     * The context is not used; the constructor only calls ArchitectureModelCache.initialize()
     * before any render call asks that cache for a model.
     */
    public ArchitectureStructureRenderer(BlockEntityRendererProvider.Context context) {
        ArchitectureModelCache.initialize();
    }

    @Override
    public void render(ArchitectureStructureBlockEntity blockEntity, float partialTick,
                       PoseStack poseStack, MultiBufferSource bufferSource,
                       int packedLight, int packedOverlay) {
        // This runs before pushPose, so returning here leaves the pose stack untouched.
        if (blockEntity == null || blockEntity.isRemoved()) return;

        BlockState state = blockEntity.getBlockState();
        ArchitectureStructureType structureType = state.getValue(ArchitectureStructureBlock.STRUCTURE_TYPE);

        ArchitectureModelCache.CachedModel model = ArchitectureModelCache.getModel(structureType);
        // A missing or empty model also returns before pushPose, which keeps the push and pop
        // balanced.
        if (model == null || model.quads.isEmpty()) return;

        ResourceLocation beamTextureLoc = blockEntity.getMaterialTexture();
        ResourceLocation infillTextureLoc = blockEntity.getInfillTexture();

        TextureAtlasSprite beamSprite = getCachedSprite(beamTextureLoc);
        TextureAtlasSprite infillSprite = getCachedSprite(infillTextureLoc);
        TextureAtlasSprite glassSprite = getCachedSprite(GLASS_TEXTURE);
        TextureAtlasSprite ironSprite = getCachedSprite(IRON_TEXTURE);

        // This push is paired with the pop at the end of render; no return happens between them.
        poseStack.pushPose();

        float scale = blockEntity.getScale();
        float rotationY = blockEntity.getRotationY();

        // Together with the translate back below, this pivots the rotation and scale around the
        // block's bottom centre (0.5, 0, 0.5). For example, with scale 2 the point (1, 0, 0.5)
        // becomes (0.5, 0, 0), then (1, 0, 0), then (1.5, 0, 0.5), and a y of 0 stays on the
        // floor.
        poseStack.translate(0.5, 0.0, 0.5);
        // An angle of 0 or a scale of 1 changes nothing, so those transforms are skipped.
        if (rotationY != 0) {
            poseStack.mulPose(Axis.YP.rotationDegrees(rotationY));
        }
        if (scale != 1.0f) {
            poseStack.scale(scale, scale, scale);
        }
        poseStack.translate(-0.5, 0.0, -0.5);

        Matrix4f matrix = poseStack.last().pose();

        // The colour is read as 0xRRGGBB and its upper byte is ignored. For example, 0x8040FF
        // gives r≈0.502, g≈0.251 and b=1.0.
        int color = blockEntity.getColor();
        float r = ((color >> 16) & 0xFF) / 255.0f;
        float g = ((color >> 8) & 0xFF) / 255.0f;
        float b = (color & 0xFF) / 255.0f;

        // --- PASS 1: Solid geometry (beam + infill + iron) ---
        VertexConsumer solidBuffer = bufferSource.getBuffer(RenderType.solid());
        // This pass skips glass. Beam quads keep the entity tint, while infill and iron are forced
        // to white so their textures show untinted. Any other material falls back to the tinted
        // beam sprite.
        for (ArchitectureModelCache.Quad quad : model.quads) {
            if (quad.materialType == ArchitectureModelCache.MaterialType.GLASS) continue;

            float qr = r, qg = g, qb = b;
            TextureAtlasSprite sprite;
            switch (quad.materialType) {
                case BEAM:   sprite = beamSprite;   break;
                case INFILL: sprite = infillSprite; qr = qg = qb = 1.0f; break;
                case IRON:   sprite = ironSprite;   qr = qg = qb = 1.0f; break;
                default:     sprite = beamSprite;   break;
            }

            // The second call with flip set adds the back face, so a single-sided model quad is
            // visible from both sides.
            renderQuad(solidBuffer, matrix, quad, sprite, packedLight, packedOverlay, qr, qg, qb, false);
            renderQuad(solidBuffer, matrix, quad, sprite, packedLight, packedOverlay, qr, qg, qb, true);
        }

        // --- PASS 2: Translucent geometry (glass) ---
        VertexConsumer translucentBuffer = bufferSource.getBuffer(RenderType.translucent());
        // Glass is drawn after all solid geometry, always untinted and with the fixed glass
        // sprite.
        for (ArchitectureModelCache.Quad quad : model.quads) {
            if (quad.materialType != ArchitectureModelCache.MaterialType.GLASS) continue;

            renderQuad(translucentBuffer, matrix, quad, glassSprite, packedLight, packedOverlay, 1f, 1f, 1f, false);
            renderQuad(translucentBuffer, matrix, quad, glassSprite, packedLight, packedOverlay, 1f, 1f, 1f, true);
        }

        poseStack.popPose();
    }

    /**
     * Positions hold three floats per vertex and uvs hold two, for four vertices. For example,
     * vertex 2 reads pos[6..8] and uvs[4..5]. The flip flag only changes the visiting order and
     * the sign of the normal.
     */
    private void renderQuad(VertexConsumer buffer, Matrix4f matrix,
                             ArchitectureModelCache.Quad quad, TextureAtlasSprite sprite,
                             int packedLight, int packedOverlay,
                             float r, float g, float b, boolean flip) {
        float[] pos = quad.positions;
        float[] uvs = quad.uvs;
        float[] normal = quad.normal;

        // Flipped quads use reversed winding and inverted normal for the back face
        int[] order = flip ? new int[] {3, 2, 1, 0} : new int[] {0, 1, 2, 3};
        float nx = flip ? -normal[0] : normal[0];
        float ny = flip ? -normal[1] : normal[1];
        float nz = flip ? -normal[2] : normal[2];

        // A flipped quad walks 3, 2, 1, 0, which reverses the winding so the back face faces
        // outward.
        for (int idx : order) {
            float x = pos[idx * 3];
            float y = pos[idx * 3 + 1];
            float z = pos[idx * 3 + 2];

            // getU and getV place the quad's local UV inside this sprite's region of the atlas.
            float u = sprite.getU(uvs[idx * 2]);
            float v = sprite.getV(uvs[idx * 2 + 1]);

            // Alpha is fixed at 1, so glass translucency comes from the glass texture itself, not
            // from the vertex colour.
            buffer.addVertex(matrix, x, y, z)
                    .setColor(r, g, b, 1.0f)
                    .setUv(u, v)
                    .setOverlay(packedOverlay)
                    .setLight(packedLight)
                    .setNormal(nx, ny, nz);
        }
    }

    @Override
    public boolean shouldRenderOffScreen(ArchitectureStructureBlockEntity blockEntity) {
        // Returning false means visibility is decided by the box from getRenderBoundingBox.
        return false;
    }

    /**
     * The view distance is a fixed 64 and does not grow with scale.
     */
    public int getViewDistance() {
        return 64;
    }

    @Override
    public AABB getRenderBoundingBox(ArchitectureStructureBlockEntity blockEntity) {
        BlockPos pos = blockEntity.getBlockPos();
        // The extent is at least 2, otherwise 8 times the absolute scale. For example, scale 0.1
        // gives 2 and scale 1.5 gives 12, so the box spans 1 + 2·12 = 25 blocks per axis.
        double extent = Math.max(2.0, Math.abs(blockEntity.getScale()) * 8.0);
        return new AABB(pos).inflate(extent, extent, extent);
    }
}
