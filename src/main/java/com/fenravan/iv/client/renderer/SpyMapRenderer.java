/*
 * Renders the spy map item as a thin parchment sheet, with one coloured cell per scouted chunk. A
 * single instance, created lazily through Holder, keeps one sheet mesh and the hash of the map
 * data it was built from. renderByItem rebuilds the sheet whenever that hash changes and otherwise
 * reuses it. buildSheet finds the bounding box of the chunk keys and picks one cell size that fits
 * the larger side into 0.8 of the sheet. It then lays out the cells with z running down the sheet.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.item.SpyMapItem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * The spy map as a sheet of parchment: blank, or once filled the scouted chunks of the target
 * city as coloured cells, scaled to fit the sheet.
 */
public class SpyMapRenderer extends BlockEntityWithoutLevelRenderer {
    private static final ResourceLocation PAPER = ResourceLocation.withDefaultNamespace("block/white_wool");
    /**
     * These fields are shared by every stack this instance draws. Alternating maps with different
     * data rebuild the mesh on each switch.
     */
    private CachedMeshRenderer.PrecomputedMesh sheet;
    private int sheetKey;

    /**
     * The holder defers building the renderer until getInstance is first called, so the Minecraft
     * instance is read only then.
     */
    private static final class Holder {
        private static final SpyMapRenderer INSTANCE = new SpyMapRenderer();
    }

    public static SpyMapRenderer getInstance() {
        return Holder.INSTANCE;
    }

    public SpyMapRenderer() {
        super(Minecraft.getInstance().getBlockEntityRenderDispatcher(), Minecraft.getInstance().getEntityModels());
    }

    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext context, PoseStack ps, MultiBufferSource buffer,
                             int light, int overlay) {
        TextureAtlasSprite paper = SpriteCache.get(PAPER);
        VertexConsumer vc = buffer.getBuffer(RenderType.entityCutoutNoCull(net.minecraft.world.inventory.InventoryMenu.BLOCK_ATLAS));
        ps.pushPose();
        ps.translate(0.5, 0.5, 0.5);
        // The sheet lies in the x–y plane, so on the ground it is tipped −90° about x to lie flat.
        if (context == ItemDisplayContext.GROUND) ps.mulPose(Axis.XP.rotationDegrees(-90));
        CompoundTag data = SpyMapItem.getMapData(stack);
        // The sheet is rebuilt only when the map's content changes.
        int key = data == null ? 0 : data.hashCode();
        if (sheet == null || key != sheetKey) {
            sheet = buildSheet(data, paper);
            sheetKey = key;
        }
        sheet.renderEntity(ps, vc, light, overlay);
        ps.popPose();
    }

    private static CachedMeshRenderer.PrecomputedMesh buildSheet(CompoundTag data, TextureAtlasSprite paper) {
        CachedMeshRenderer.PrecomputedMesh sheet = new CachedMeshRenderer.PrecomputedMesh();
        CachedMeshRenderer.MeshBuilder b = sheet.beginBuild();
        // This is the parchment sheet, 0.9 by 0.9 and 0.02 thick, centred on the origin.
        b.boxShadedSprite(-0.45f, -0.45f, -0.01f, 0.45f, 0.45f, 0.01f, 0.93f, 0.86f, 0.68f, 1f, paper);
        if (data != null && data.contains("ChunkKeys")) {
            long[] keys = data.getLongArray("ChunkKeys");
            int[] colors = data.getIntArray("ChunkColors");
            int minX = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
            for (long key : keys) {
                // The low 32 bits hold the chunk x and the high 32 bits hold z. For example, (3L
                // << 32) | 5 gives x 5 and z 3.
                int x = (int) key, z = (int) (key >> 32);
                minX = Math.min(minX, x); maxX = Math.max(maxX, x);
                minZ = Math.min(minZ, z); maxZ = Math.max(maxZ, z);
            }
            // For example, x from 10 to 13 (4 chunks) and z from −2 to 5 (8 chunks) give a cell of
            // 0.8 / 8 = 0.1. The max with 1 keeps the divisor positive.
            float cell = 0.8f / Math.max(1, Math.max(maxX - minX + 1, maxZ - minZ + 1));
            // The loop stops at the shorter array, so keys without a colour are not drawn.
            for (int i = 0; i < keys.length && i < colors.length; i++) {
                int x = (int) keys[i] - minX, z = (int) (keys[i] >> 32) - minZ;
                int c = colors[i];
                // Row z = 0 is the top row: its cell spans y 0.4 − cell to 0.4. The grid therefore
                // fills from the sheet's top-left corner at (−0.4, 0.4).
                float x1 = -0.4f + x * cell, y1 = 0.4f - (z + 1) * cell;
                // The cells are ±0.015 thick against the sheet's ±0.01, so they show on both
                // faces. Only the colour's RGB bytes are used.
                b.boxShadedSprite(x1, y1, -0.015f, x1 + cell, y1 + cell, 0.015f,
                        (c >> 16 & 0xFF) / 255f, (c >> 8 & 0xFF) / 255f, (c & 0xFF) / 255f, 1f, paper);
            }
        }
        sheet.endBuild();
        return sheet;
    }
}
