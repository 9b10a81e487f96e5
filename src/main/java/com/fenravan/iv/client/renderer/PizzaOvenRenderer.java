/*
 * Draws a pizza oven block entity in three parts: a cached stone body turned to the block's
 * facing, a fire bed, and the current pizza item lying inside. The fire bed is drawn only while
 * the oven is lit and is stretched by its fire intensity. Body and fire bed are two meshes cached
 * per block position and built once, and the fire's size changes through the pose rather than by
 * rebuilding. All parts are drawn inside one rotated pose, so they follow the facing together.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.level.block.entity.PizzaOvenBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * Stone pizza oven: dome, mouth and chimney, the fire glowing inside while lit and the pizza on the floor of the oven.
 */
public class PizzaOvenRenderer implements BlockEntityRenderer<PizzaOvenBlockEntity> {
    private static final String RENDERER_NAME = "PizzaOven";
    private static final ResourceLocation TEXTURE = ResourceLocation.withDefaultNamespace("block/bricks");

    public PizzaOvenRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(PizzaOvenBlockEntity be, float partialTick, PoseStack ps, MultiBufferSource buffer, int light, int overlay) {
        VertexConsumer vc = buffer.getBuffer(RenderType.solid());
        TextureAtlasSprite sprite = SpriteCache.get(TEXTURE);
        ps.pushPose();
        // The model is built facing north and turned to the block's facing about the block centre.
        Direction facing = be.getBlockState().hasProperty(BlockStateProperties.HORIZONTAL_FACING)
                ? be.getBlockState().getValue(BlockStateProperties.HORIZONTAL_FACING) : Direction.NORTH;
        ps.translate(0.5, 0.0, 0.5);
        // For NORTH, toYRot is 180, so the turn is 0°; SOUTH turns 180°, EAST -90° and WEST 90°.
        ps.mulPose(Axis.YP.rotationDegrees(180.0F - facing.toYRot()));
        ps.translate(-0.5, 0.0, -0.5);
        CachedMeshRenderer.PrecomputedMesh body = CachedMeshRenderer.getOrCreate(RENDERER_NAME, be.getBlockPos());
        if (body.needsRebuild()) {
            CachedMeshRenderer.MeshBuilder b = body.beginBuild();
            b.boxShaded(0.05f, 0f, 0.05f, 0.95f, 0.3f, 0.95f, 0.6f, 0.35f, 0.3f, 1f);
            b.sphereSprite(0.5f, 0.3f, 0.55f, 0.42f, 14, 8, 1f, 0.75f, 0.42f, 0.35f, 1f, null);
            // The dark box at z 0 to 0.15 forms the mouth on the front face of the north-built
            // model.
            b.boxShaded(0.3f, 0.3f, 0.0f, 0.7f, 0.55f, 0.15f, 0.15f, 0.12f, 0.12f, 1f);
            b.cylinderY(0.7f, 1.1f, 0.5f, 0.75f, 0.07f);
            body.endBuild();
        }
        body.render(ps, vc, sprite, light, overlay);

        // Fire bed at the back, flaring with the fire intensity while the oven is lit.
        float t0 = be.getFireIntensity();
        // A separate mesh keyed "part0" lets the fire bed be scaled without touching the body
        // mesh.
        CachedMeshRenderer.PrecomputedMesh part0 = CachedMeshRenderer.getOrCreateWithState(RENDERER_NAME, be.getBlockPos(), "part0");
        if (part0.needsRebuild()) {
            CachedMeshRenderer.MeshBuilder b = part0.beginBuild();
            b.boxShaded(0.35f, 0.3f, 0.6f, 0.65f, 0.36f, 0.8f, 1.0f, 0.55f, 0.1f, 1f);
            part0.endBuild();
        }
        if (be.isLit()) {
            ps.pushPose();
            ps.translate(0.5, 0.3, 0.7);
            // Scaling about y 0.3, the bed's bottom, keeps it on the floor while its 0.06 height
            // changes. Intensity is floored at 0.2, so 0.05 gives a bed 0.012 high and 1 gives the
            // full 0.06; there is no upper bound.
            ps.scale(1.0F, Math.max(0.2F, t0), 1.0F);
            ps.translate(-0.5, -0.3, -0.7);
            part0.render(ps, vc, sprite, light, overlay);
            ps.popPose();
        }
        ItemStack shown = be.getCurrentPizza();
        // Both the flag and a non-empty stack are required before the pizza is drawn.
        if (be.hasPizza() && !shown.isEmpty()) {
            ps.pushPose();
            ps.translate(0.5, 0.32, 0.5);
            // Turning 90° about X lays the item flat, and the 0.35 scale fits it on the oven floor
            // at y 0.32, just above the base top at 0.3.
            ps.mulPose(Axis.XP.rotationDegrees(90.0F));
            ps.scale(0.35F, 0.35F, 0.35F);
            // The block position, packed into a long and cut to int, is the seed. The full buffer
            // source is passed so the item chooses its own render layers.
            Minecraft.getInstance().getItemRenderer().renderStatic(shown, ItemDisplayContext.FIXED, light, overlay, ps, buffer, be.getLevel(), (int) be.getBlockPos().asLong());
            ps.popPose();
        }
        ps.popPose();
    }
}
