/*
 * Draws a pile of four thin boxes on a Sawmill planks block, each textured with the sawn-face
 * sprite of the block entity's source log. Render reads the block's FACING (north when the state
 * lacks it), looks up the sprite through SawmillLogTextures, then centres the pose on the block,
 * lifts it slightly and turns it about Y before emitting every board through SawmillGeometry.box.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.level.block.SawmillPlanksBlock;
import com.fenravan.iv.world.level.block.entity.SawmillPlanksBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;

/**
 * Renders the stack of planks on a Sawmill: four boards textured with the
 * {@link SawmillLogTextures} sawn face of the source log, so the pile still
 * names the wood.
 */
public class SawmillPlanksRenderer implements BlockEntityRenderer<SawmillPlanksBlockEntity> {

    /**
     * Sizes in block units: each board is 0.055 thick, 0.26 wide and 0.88 long.
     */
    private static final int BOARDS = 4;
    private static final float BOARD_THICKNESS = 0.055f;
    private static final float BOARD_WIDTH = 0.26f;
    private static final float BOARD_LENGTH = 0.88f;

    public SawmillPlanksRenderer(BlockEntityRendererProvider.Context context) {}

    @Override
    public void render(SawmillPlanksBlockEntity be, float partialTick, PoseStack poseStack,
            MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        Direction facing = be.getBlockState().hasProperty(SawmillPlanksBlock.FACING)
                ? be.getBlockState().getValue(SawmillPlanksBlock.FACING) : Direction.NORTH;
        BlockState source = be.getSourceLogState();
        TextureAtlasSprite sawn = SawmillLogTextures.sawn(source);

        // The sprite comes from the block atlas, so the buffer must be bound to that same atlas.
        VertexConsumer vc = bufferSource.getBuffer(
                RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));
        poseStack.pushPose();
        poseStack.translate(0.5, 0.02, 0.5);
        // Rotate the stack to the block's facing.
        poseStack.mulPose(Axis.YP.rotationDegrees(-facing.toYRot()));
        for (int i = 0; i < BOARDS; i++) {
            // Each board sits 0.004 above the one below, so board 3 starts at 3 * 0.059 = 0.177.
            float y = i * (BOARD_THICKNESS + 0.004f);
            // Even boards shift -0.018 and odd boards +0.018 along local x.
            float offset = (i % 2 == 0 ? -1 : 1) * 0.018f; // each board a touch out of line
            SawmillGeometry.box(poseStack, vc, sawn, packedLight, 0x00FFFFFF,
                    offset - BOARD_WIDTH / 2f, y, -BOARD_LENGTH / 2f,
                    offset + BOARD_WIDTH / 2f, y + BOARD_THICKNESS, BOARD_LENGTH / 2f);
        }
        // Matches the push above, so the translate and rotation do not leak into later renderers
        // sharing this stack.
        poseStack.popPose();
    }

    @Override
    public AABB getRenderBoundingBox(SawmillPlanksBlockEntity blockEntity) {
        // Grows the block's cell by one block on every side, giving a 3x3x3 box.
        return new AABB(blockEntity.getBlockPos()).inflate(1.0);
    }
}
