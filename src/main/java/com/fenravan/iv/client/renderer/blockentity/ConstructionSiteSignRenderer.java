/*
 * Draws a construction-site sign's status text on both faces of the block. render moves to the
 * top-center of the block, turns to the block's FACING and calls renderFace twice, 180° apart, so
 * both sides show identical text. renderFace lays out a title, up to two lines of project name, a
 * status line, a completed/total count and an optional toggle hint. line centers each string and
 * shrinks any that would overflow the face.
 */
package com.fenravan.iv.client.renderer.blockentity;

import com.fenravan.iv.world.level.block.ConstructionSiteSignBlock;
import com.fenravan.iv.world.level.block.entity.ConstructionSiteSignBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class ConstructionSiteSignRenderer implements BlockEntityRenderer<ConstructionSiteSignBlockEntity> {
    private final Font font;

    public ConstructionSiteSignRenderer(BlockEntityRendererProvider.Context context) {
        this.font = context.getFont();
    }

    @Override
    public void render(ConstructionSiteSignBlockEntity blockEntity, float partialTick, PoseStack poseStack,
                       MultiBufferSource buffer, int packedLight, int packedOverlay) {
        poseStack.pushPose();
        // The origin moves to the horizontal center of the block at height 0.975, near its top,
        // where the first text line starts.
        poseStack.translate(0.5D, 0.975D, 0.5D);
        Direction facing = blockEntity.getBlockState().getValue(ConstructionSiteSignBlock.FACING);
        // The rotation is negated because the pose stack rotates counter-clockwise around +Y,
        // while toYRot returns Minecraft's clockwise yaw.
        poseStack.mulPose(Axis.YP.rotationDegrees(-facing.toYRot()));
        renderFace(blockEntity, poseStack, buffer, packedLight);
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0F));
        renderFace(blockEntity, poseStack, buffer, packedLight);
        poseStack.popPose();
    }

    private void renderFace(ConstructionSiteSignBlockEntity blockEntity, PoseStack poseStack,
                            MultiBufferSource buffer, int packedLight) {
        poseStack.pushPose();
        // Text is pushed 0.097 out along the local z axis so it sits just in front of the sign
        // face.
        poseStack.translate(0.0D, 0.0D, 0.097D);
        // One font unit becomes 0.0075 blocks, and the negative y flips the font's downward y axis
        // so that increasing line offsets move down the sign.
        poseStack.scale(0.0075F, -0.0075F, 0.0075F);
        int color = 0xFF201809;
        line(Component.translatable("construction.intelligentvillagers.title").getVisualOrderText(), 1, color, poseStack, buffer, packedLight);
        // The name is wrapped at 104 font units, and only the first two wrapped lines are drawn,
        // at y 12 and 22; any further lines are dropped.
        List<FormattedCharSequence> lines = font.split(Component.literal(blockEntity.getProjectName()), 104);
        for (int i = 0; i < Math.min(2, lines.size()); i++) {
            line(lines.get(i), 12 + i * 10, color, poseStack, buffer, packedLight);
        }
        // Status codes 1 to 3 pick specific messages, and any other value, including 0, falls back
        // to "progress". Each message receives the percentage as its argument.
        String key = switch (blockEntity.getStatus()) {
            case 1 -> "complete";
            case 2 -> "cancelled";
            case 3 -> "remaining";
            default -> "progress";
        };
        line(Component.translatable("construction.intelligentvillagers." + key, blockEntity.getPercent()).getVisualOrderText(), 34, color, poseStack, buffer, packedLight);
        line(Component.literal(blockEntity.getCompleted() + " / " + blockEntity.getTotal()).getVisualOrderText(), 45, color, poseStack, buffer, packedLight);
        // No toggle hint on cancelled projects
        if (blockEntity.getStatus() != 2) {
            // Status 2 is the cancelled code from the switch above, so cancelled projects get one
            // line fewer.
            line(Component.translatable("construction.intelligentvillagers.toggle").getVisualOrderText(), 56, color, poseStack, buffer, packedLight);
        }
        poseStack.popPose();
    }

    private void line(FormattedCharSequence text, int y, int color, PoseStack poseStack,
                      MultiBufferSource buffer, int packedLight) {
        int width = font.width(text);
        // Lines wider than 108 units are shrunk to fit: a 216-wide line gets scale 0.5. Because
        // the x offset of -width/2 is applied after scaling, it shrinks too, so the text stays
        // centered.
        float scale = width > 108 ? 108.0F / width : 1.0F;
        poseStack.pushPose();
        poseStack.translate(0.0F, y, 0.0F);
        poseStack.scale(scale, scale, 1.0F);
        // Text is drawn without a shadow, in normal display mode, with background color 0.
        font.drawInBatch(text, -width / 2.0F, 0.0F, color, false, poseStack.last().pose(), buffer, Font.DisplayMode.NORMAL, 0, packedLight);
        poseStack.popPose();
    }

    @Override
    public int getViewDistance() {
        // The sign text is only rendered within 48 blocks of the camera.
        return 48;
    }
}
