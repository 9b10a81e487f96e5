/*
 * Draws a fridge block entity: a cabinet mesh with two shelves, a lower fridge door and an upper
 * freezer door that each swing up to 100 degrees by their own progress. While either door is open
 * it also draws the stored item stacks on the shelves. Meshes are looked up per block position and
 * part name and get geometry only when they report needing a rebuild. Everything is drawn under
 * one pose turned to the block's horizontal facing. While the items draw, the static
 * RENDERING_IN_FRIDGE flag is raised and then lowered in a finally block, so item rendering code
 * can tell it is drawing inside a fridge.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.level.block.entity.FridgeBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * Fridge cabinet with shelves; the fridge and freezer doors swing open on their left hinge, and the stored items show on the shelves while a door is open.
 */
public class FridgeRenderer implements BlockEntityRenderer<FridgeBlockEntity> {
    private static final String RENDERER_NAME = "Fridge";
    private static final ResourceLocation TEXTURE = ResourceLocation.withDefaultNamespace("block/white_concrete");
    /** True while the fridge draws its stored items, so item renderers can shrink to fit the shelves. */
    public static boolean RENDERING_IN_FRIDGE;

    public FridgeRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(FridgeBlockEntity be, float partialTick, PoseStack ps, MultiBufferSource buffer, int light, int overlay) {
        VertexConsumer vc = buffer.getBuffer(RenderType.solid());
        TextureAtlasSprite sprite = SpriteCache.get(TEXTURE);
        ps.pushPose();
        // The model is built facing north and turned to the block's facing about the block centre.
        Direction facing = be.getBlockState().hasProperty(BlockStateProperties.HORIZONTAL_FACING)
                ? be.getBlockState().getValue(BlockStateProperties.HORIZONTAL_FACING) : Direction.NORTH;
        ps.translate(0.5, 0.0, 0.5);
        ps.mulPose(Axis.YP.rotationDegrees(180.0F - facing.toYRot()));
        ps.translate(-0.5, 0.0, -0.5);
        CachedMeshRenderer.PrecomputedMesh body = CachedMeshRenderer.getOrCreate(RENDERER_NAME, be.getBlockPos());
        if (body.needsRebuild()) {
            CachedMeshRenderer.MeshBuilder b = body.beginBuild();
            b.boxShaded(0.06f, 0f, 0.12f, 0.94f, 1.0f, 0.94f, 0.92f, 0.93f, 0.95f, 1f);
            b.boxShaded(0.1f, 0.33f, 0.14f, 0.9f, 0.35f, 0.9f, 0.8f, 0.82f, 0.85f, 1f);
            b.boxShaded(0.1f, 0.66f, 0.14f, 0.9f, 0.68f, 0.9f, 0.8f, 0.82f, 0.85f, 1f);
            body.endBuild();
        }
        body.render(ps, vc, sprite, light, overlay);

        // Fridge door (lower two thirds), up to 100 degrees open.
        float t0 = be.getFridgeDoorProgress(partialTick);
        CachedMeshRenderer.PrecomputedMesh part0 = CachedMeshRenderer.getOrCreateWithState(RENDERER_NAME, be.getBlockPos(), "part0");
        if (part0.needsRebuild()) {
            CachedMeshRenderer.MeshBuilder b = part0.beginBuild();
            b.boxShaded(0.06f, 0.02f, 0.06f, 0.94f, 0.65f, 0.12f, 0.95f, 0.96f, 0.97f, 1f);
            b.boxShaded(0.82f, 0.3f, 0.03f, 0.86f, 0.55f, 0.06f, 0.6f, 0.6f, 0.62f, 1f);
            part0.endBuild();
        }
        ps.pushPose();
        // Both doors hinge on the same vertical line at x 0.06, z 0.08, so they share this pivot;
        // t0 = 0.5 gives 50 degrees.
        ps.translate(0.06, 0.0, 0.08);
        ps.mulPose(Axis.YP.rotationDegrees(100.0F * t0));
        ps.translate(-0.06, 0.0, -0.08);
        part0.render(ps, vc, sprite, light, overlay);
        ps.popPose();

        // Freezer door (upper third).
        float t1 = be.getFreezerDoorProgress(partialTick);
        CachedMeshRenderer.PrecomputedMesh part1 = CachedMeshRenderer.getOrCreateWithState(RENDERER_NAME, be.getBlockPos(), "part1");
        if (part1.needsRebuild()) {
            CachedMeshRenderer.MeshBuilder b = part1.beginBuild();
            b.boxShaded(0.06f, 0.67f, 0.06f, 0.94f, 0.98f, 0.12f, 0.95f, 0.96f, 0.97f, 1f);
            b.boxShaded(0.82f, 0.72f, 0.03f, 0.86f, 0.9f, 0.06f, 0.6f, 0.6f, 0.62f, 1f);
            part1.endBuild();
        }
        ps.pushPose();
        ps.translate(0.06, 0.0, 0.08);
        ps.mulPose(Axis.YP.rotationDegrees(100.0F * t1));
        ps.translate(-0.06, 0.0, -0.08);
        part1.render(ps, vc, sprite, light, overlay);
        ps.popPose();
        // Shelf items are drawn only while a door is open; the flag tells the item renderers they are inside.
        if (t0 > 0.05F || t1 > 0.05F) {
            ItemRenderer items = Minecraft.getInstance().getItemRenderer();
            RENDERING_IN_FRIDGE = true;
            try {
                for (int slot = 0; slot < FridgeBlockEntity.FRIDGE_SHELVES_TOTAL + FridgeBlockEntity.FREEZER_SHELVES_TOTAL; slot++) {
                    // Fridge slots map one to one; later loop slots jump to the freezer range, so
                    // loop slot FRIDGE_SHELVES_TOTAL reads inventory slot FREEZER_SHELF1_START.
                    int s = slot < FridgeBlockEntity.FRIDGE_SHELVES_TOTAL ? slot : FridgeBlockEntity.FREEZER_SHELF1_START + slot - FridgeBlockEntity.FRIDGE_SHELVES_TOTAL;
                    ItemStack stack = be.getInventory().getStackInSlot(s);
                    // The outer check only knows that some door is open; this one hides the items
                    // behind whichever door is still shut.
                    if (stack.isEmpty() || (slot < FridgeBlockEntity.FRIDGE_SHELVES_TOTAL ? t0 : t1) <= 0.05F) continue;
                    int shelf = slot / 9;
                    ps.pushPose();
                    // Nine items per row, 0.08 apart from x 0.18, with rows 0.33 apart: loop slot
                    // 10 lands on row 1 at x 0.26, y 0.37.
                    ps.translate(0.18 + (slot % 9) * 0.08, 0.04 + shelf * 0.33, 0.5);
                    ps.scale(0.18F, 0.18F, 0.18F);
                    // Items go to the full buffer source so they pick their own render types; the
                    // seed adds the slot to the packed position so each slot gets its own value.
                    items.renderStatic(stack, ItemDisplayContext.FIXED, light, overlay, ps, buffer, be.getLevel(), (int) be.getBlockPos().asLong() + slot);
                    ps.popPose();
                }
            } finally {
                // Reset in finally so that an exception from an item render cannot leave the flag
                // set for later item draws.
                RENDERING_IN_FRIDGE = false;
            }
        }
        ps.popPose();
    }
}
