/*
 * Renders a wall nameplate: a cached box mesh for the plate, then two lines of text drawn on its
 * face. The plate mesh is built once per position through CachedMeshRenderer and reused. The text
 * is laid out every frame from the block entity's cell number and prisoner name. Both are drawn
 * after the model is turned to the block's facing, so the text stays on the plate whatever the
 * facing.
 */
package com.fenravan.iv.client.renderer.blockentity;

import com.fenravan.iv.client.renderer.CachedMeshRenderer;
import com.fenravan.iv.client.renderer.SpriteCache;
import com.fenravan.iv.world.level.block.entity.CellNameplateBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * Cell nameplate: a metal plate on the wall showing the cell number and the prisoner's name.
 */
public class CellNameplateRenderer implements BlockEntityRenderer<CellNameplateBlockEntity> {
    private static final String RENDERER_NAME = "CellNameplate";
    private static final ResourceLocation TEXTURE = ResourceLocation.withDefaultNamespace("block/iron_block");

    public CellNameplateRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(CellNameplateBlockEntity be, float partialTick, PoseStack ps, MultiBufferSource buffer, int light, int overlay) {
        VertexConsumer vc = buffer.getBuffer(RenderType.solid());
        TextureAtlasSprite sprite = SpriteCache.get(TEXTURE);
        ps.pushPose();
        // The model is built facing north and turned to the block's facing about the block centre.
        Direction facing = be.getBlockState().hasProperty(BlockStateProperties.HORIZONTAL_FACING)
                ? be.getBlockState().getValue(BlockStateProperties.HORIZONTAL_FACING) : Direction.NORTH;
        ps.translate(0.5, 0.0, 0.5);
        ps.mulPose(Axis.YP.rotationDegrees(180.0F - facing.toYRot()));
        ps.translate(-0.5, 0.0, -0.5);
        // Only the geometry is cached; the text is redrawn every frame, so a changed name or
        // number shows at once.
        CachedMeshRenderer.PrecomputedMesh body = CachedMeshRenderer.getOrCreate(RENDERER_NAME, be.getBlockPos());
        if (body.needsRebuild()) {
            CachedMeshRenderer.MeshBuilder b = body.beginBuild();
            // A thin slab at z 0.9–1.0, spanning x 0.1–0.9 and y 0.3–0.7.
            b.boxShaded(0.1f, 0.3f, 0.9f, 0.9f, 0.7f, 1.0f, 0.55f, 0.57f, 0.6f, 1f);
            body.endBuild();
        }
        body.render(ps, vc, sprite, light, overlay);
        Font font = Minecraft.getInstance().font;
        ps.pushPose();
        // Puts the text origin 0.005 in front of the plate face at z 0.9, so the glyphs do not
        // fight the face for depth.
        ps.translate(0.5, 0.62, 0.895);
        ps.mulPose(Axis.YP.rotationDegrees(180.0F));
        // Font units grow downward in y. A scale of 0.01 makes one unit a hundredth of a block,
        // and the negative y flips the text upright.
        ps.scale(0.01F, -0.01F, 0.01F);
        String number = "#" + be.getCellNumber();
        // The line is centred by shifting it left by half the string's width; the number's top
        // sits at y 0.62 in block space.
        font.drawInBatch(number, -font.width(number) / 2.0F, 0, 0xFFFFFF, false, ps.last().pose(), buffer, Font.DisplayMode.NORMAL, 0, light);
        // A null or empty name shows "-", so the second line is never blank.
        String name = be.getPrisonerName() == null || be.getPrisonerName().isEmpty() ? "-" : be.getPrisonerName();
        // Drawn 14 font units (0.14 blocks) below the number, so its top is at y 0.48, still
        // within the plate's 0.3–0.7 height.
        font.drawInBatch(name, -font.width(name) / 2.0F, 14, 0xFFE0E0E0, false, ps.last().pose(), buffer, Font.DisplayMode.NORMAL, 0, light);
        ps.popPose();
        ps.popPose();
    }
}
