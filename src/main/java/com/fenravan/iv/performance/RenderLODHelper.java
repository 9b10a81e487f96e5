package com.fenravan.iv.performance;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

/**
 * Render level-of-detail helper for the client. It throttles expensive visual layers
 * based on the distance to the local player.
 */
public final class RenderLODHelper {

    /** 48 blocks squared. Beyond this, chat bubbles are suppressed. */
    public static final double CHAT_BUBBLE_MAX_DIST_SQ = 2304.0;
    /** 128 blocks squared. Beyond this, detail layers are suppressed. */
    public static final double DETAIL_LAYER_MAX_DIST_SQ = 16384.0;
    /** 96 blocks squared. Beyond this, item layers are suppressed. */
    public static final double ITEM_LAYER_MAX_DIST_SQ = 9216.0;
    /** 16 blocks squared. */
    public static final double NAME_MAX_DIST_SQ = 256.0;

    private RenderLODHelper() {
    }

    public static double getDistSqToCamera(Entity entity) {
        Minecraft mc = Minecraft.getInstance();
        // With no local player the distance is 0, so every layer renders.
        if (mc.player == null) return 0;
        return mc.player.distanceToSqr(entity);
    }

    public static boolean shouldRenderChatBubble(Entity entity) {
        return getDistSqToCamera(entity) <= CHAT_BUBBLE_MAX_DIST_SQ;
    }

    public static boolean shouldRenderDetailLayers(Entity entity) {
        return getDistSqToCamera(entity) <= DETAIL_LAYER_MAX_DIST_SQ;
    }

    /**
     * The squared limits avoid a square root; for example, 96² = 9216.
     */
    public static boolean shouldRenderItemLayers(Entity entity) {
        return getDistSqToCamera(entity) <= ITEM_LAYER_MAX_DIST_SQ;
    }
}
