/*
 * Draws a billboarded label over a builder entity: the current task name, if there is one, above a
 * bar of twenty '|' characters coloured by formatting codes to show the clamped task progress and
 * its percentage.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.entity.BuilderEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;

/**
 * Progress of a builder's current task above its head: the task name and a text bar that fills
 * with the task progress (0 to 100). Shown within 32 blocks while the builder has a task.
 */
public final class BuilderProgressRenderer {
    private static final int BAR_CELLS = 20;

    private BuilderProgressRenderer() {}

    public static void render(BuilderEntity builder, PoseStack poseStack, MultiBufferSource buffer, int packedLight, float partialTicks) {
        Minecraft mc = Minecraft.getInstance();
        // Comparing squared distances against 32 * 32 = 1024 avoids a square root.
        if (!builder.hasActiveTask() || mc.player == null || mc.player.distanceToSqr(builder) > 32 * 32) return;
        float progress = Math.max(0.0F, Math.min(100.0F, builder.getTaskProgress())) / 100.0F;
        String task = builder.getCurrentTaskName();
        // A progress of 37 gives 0.37, round(7.4) = 7 filled cells, 13 empty cells and 37%; a
        // progress of 150 clamps to 20 cells and 100%.
        int filled = Math.round(progress * BAR_CELLS);
        String bar = "\u00a7a" + "|".repeat(filled) + "\u00a78" + "|".repeat(BAR_CELLS - filled) + " \u00a7f" + Math.round(progress * 100) + "%";
        Font font = mc.font;
        poseStack.pushPose();
        poseStack.translate(0.0, builder.getBbHeight() + 0.8, 0.0);
        poseStack.mulPose(mc.getEntityRenderDispatcher().cameraOrientation());
        // The negative X and Y scale flips the text so it reads upright toward the camera, and
        // 0.02 shrinks font pixels to block units.
        poseStack.scale(-0.02F, -0.02F, 0.02F);
        if (task != null && !task.isEmpty()) {
            // At y -10 in font units this line sits above the bar, which starts at 0.
            font.drawInBatch(Component.literal(task), -font.width(task) / 2.0F, -10, 0xFFFFE080, false,
                    poseStack.last().pose(), buffer, Font.DisplayMode.NORMAL, 0x40000000, packedLight);
        }
        Component line = Component.literal(bar);
        font.drawInBatch(line, -font.width(line) / 2.0F, 0, 0xFFFFFFFF, false,
                poseStack.last().pose(), buffer, Font.DisplayMode.NORMAL, 0x40000000, packedLight);
        poseStack.popPose();
    }
}
