package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.entity.vehicle.VehicleEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;

/**
 * Debug renderer for visualizing vehicle AABBs (collision boxes).
 */
public class AABBDebugRenderer {

    /**
     * Static and unsynchronized: the flag is shared by all vehicles and is meant to be touched
     * from the client thread.
     */
    private static boolean debugMode = false;

    /**
     * Toggle AABB debug mode on/off.
     */
    public static void toggleDebugMode() {
        // Flips the state before building the message, so the chat line reports the new state.
        debugMode = !debugMode;
        String status = debugMode ?
            Component.translatable("screen.intelligentvillagers.debug.aabb_enabled").getString() :
            Component.translatable("screen.intelligentvillagers.debug.aabb_disabled").getString();
        // Assumes the client GUI exists; calling this before the client is up would fail on the
        // gui field.
        Minecraft.getInstance().gui.getChat().addMessage(
            Component.literal("§6AABB Debug: " + status)
        );
    }

    /**
     * Intentional no-op: no AABB outline is drawn.
     *
     * @param vehicle VehicleEntity
     * @param poseStack PoseStack
     * @param bufferSource MultiBufferSource
     * @param packedLight Packed light level
     * @param partialTick Partial tick time (not used)
     */
    public static void renderAABB(VehicleEntity vehicle, PoseStack poseStack, MultiBufferSource bufferSource,
                                  int packedLight, float partialTick) {
    }

    /**
     * Check if AABB debug mode is enabled.
     *
     * @return true if AABB visualization is enabled
     */
    public static boolean isDebugModeEnabled() {
        return debugMode;
    }
}
