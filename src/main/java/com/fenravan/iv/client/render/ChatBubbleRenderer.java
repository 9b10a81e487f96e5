package com.fenravan.iv.client.render;

import com.fenravan.iv.util.ChatBubbleUtil;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.Entity;

/**
 * Draws what an NPC last said as a speech bubble above its head, facing the camera and fading
 * out as the bubble expires. Only within 24 blocks of the player.
 */
public final class ChatBubbleRenderer {
    private static final int MAX_WIDTH = 160;

    private ChatBubbleRenderer() {}

    public static void renderChatBubble(Entity entity, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        ChatBubbleUtil.ChatBubble bubble = ChatBubbleUtil.getInstance().getBubble(entity.getId());
        Minecraft mc = Minecraft.getInstance();
        // Squared distance against 24 * 24 = 576 avoids a square root.
        if (bubble == null || bubble.isExpired() || mc.player == null || mc.player.distanceToSqr(entity) > 24 * 24) return;
        float opacity = ChatBubbleUtil.getInstance().getBubbleOpacity(bubble);
        // Nearly faded bubbles are not drawn at all.
        if (opacity <= 0.05F) return;
        Font font = mc.font;
        List<FormattedCharSequence> lines = font.split(Component.literal(bubble.message), MAX_WIDTH);
        int width = 0;
        for (FormattedCharSequence line : lines) width = Math.max(width, font.width(line));
        // Opacity goes into the top byte: 0.5 gives 127 << 24.
        int alpha = (int) (opacity * 255) << 24;
        // The background is 55% of the text alpha: opacity 1 gives 140 (0.55 · 255 = 140.25).
        int background = (int) (opacity * 0.55F * 255) << 24;
        poseStack.pushPose();
        // Above the name tag, which sits half a block over the head.
        poseStack.translate(0.0, entity.getBbHeight() + 0.9 + lines.size() * 0.25, 0.0);
        poseStack.mulPose(mc.getEntityRenderDispatcher().cameraOrientation());
        // Negative x and y keep the text upright and unmirrored. 0.025 makes one font pixel 1/40
        // of a block.
        poseStack.scale(-0.025F, -0.025F, 0.025F);
        for (int i = 0; i < lines.size(); i++) {
            FormattedCharSequence line = lines.get(i);
            // Each line is centred horizontally and 10 units tall. The lines stack above the
            // anchor, the last one right above it.
            font.drawInBatch(line, -font.width(line) / 2.0F, i * 10 - lines.size() * 10, 0xFFFFFF | alpha, false,
                    poseStack.last().pose(), buffer, Font.DisplayMode.NORMAL, background, packedLight);
        }
        poseStack.popPose();
    }
}
