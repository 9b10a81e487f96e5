/*
 * Drives a client-side, two-click selection of target points for a spotlight block, held in static
 * fields so only one setup runs at a time. startSetup records the spotlight and mode, resets the
 * step to 0 and opens the overlay screen. Each registerPoint call then fills point A and then
 * point B, advancing the step and updating the overlay. After B, completeSetup closes the overlay,
 * sends one SpotlightSetPointsC2S packet, and resetState clears everything so isActive turns
 * false.
 */
package com.fenravan.iv.client.input;

import com.fenravan.iv.client.screen.SpotlightPointSetupScreen;
import com.fenravan.iv.net.c2s.spotlight.SpotlightSetPointsC2S;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Manages the client-side spotlight point setup state.
 * Handles multi-step target point setup (A and/or B) for spotlights.
 */
public class SpotlightPointSetupManager {
    /**
     * Sent to the server as mode 1 for ROTATION and 2 for SWEEP.
     */
    public enum Mode {
        ROTATION, 
        SWEEP
    }

    private static BlockPos spotlightPos;
    private static Mode mode;
    private static BlockPos pointA;
    private static BlockPos pointB;
    private static int setupStep = 0; // 0=waiting for A, 1=waiting for B, 2=done
    
    /**
     * Kept so registerPoint can move the open overlay to the next step and closeOverlay can close
     * it.
     */
    private static SpotlightPointSetupScreen currentOverlay;

    /**
     * Start setup for target point selection.
     * Opens the point setup overlay.
     */
    public static void startSetup(BlockPos spotlight, Mode m) {
        spotlightPos = spotlight;
        mode = m;
        pointA = null;
        pointB = null;
        setupStep = 0;

        showOverlay();
    }

    private static void showOverlay() {
        Minecraft mc = Minecraft.getInstance();
        currentOverlay = new SpotlightPointSetupScreen(mode, setupStep);
        mc.setScreen(currentOverlay);
    }

    public static void registerPoint(BlockPos pos) {
        // A call at step 2 or later matches neither branch and is ignored.
        if (setupStep == 0) {
            // Point A
            pointA = pos.immutable();
            setupStep = 1;

            if (currentOverlay != null) {
                currentOverlay.updateStep(1);
            }

            Minecraft mc = Minecraft.getInstance();
            if (mc.player != null) {
                mc.player.displayClientMessage(
                    Component.translatable("message.intelligentvillagers.spotlight.point_a_set", pos.toShortString())
                        .withStyle(ChatFormatting.GOLD),
                    true
                );
            }
        } else if (setupStep == 1) {
            // Point B
            pointB = pos.immutable();
            setupStep = 2;
            completeSetup();
        }
    }

    /**
     * Complete setup and send configuration to server.
     */
    private static void completeSetup() {
        closeOverlay();

        if (spotlightPos != null && pointA != null) {
            // Only ROTATION gets a radius, the straight-line distance between A and B: for A
            // (0,64,0) and B (3,64,4) distSqr is 25, so the radius is 5; SWEEP sends 0.
            float radius = 0.0f;
            if (mode == Mode.ROTATION && pointB != null) {
                radius = (float) Math.sqrt(pointA.distSqr(pointB));
            }

            // A missing B is sent as BlockPos.ZERO rather than null.
            PacketDistributor.sendToServer(
                new SpotlightSetPointsC2S(
                    spotlightPos,
                    mode == Mode.ROTATION ? 1 : 2,
                    pointA,
                    pointB != null ? pointB : BlockPos.ZERO,
                    radius
                )
            );

            Minecraft mc = Minecraft.getInstance();
            if (mc.player != null) {
                mc.player.displayClientMessage(
                    Component.translatable("message.intelligentvillagers.spotlight.points_set")
                        .withStyle(ChatFormatting.GREEN),
                    false
                );
            }
        }

        // Runs even when nothing was sent, so a setup lacking a spotlight or point A still ends.
        resetState();
    }

     public static void closeOverlay() {
             if (currentOverlay != null) {
                     currentOverlay.onClose();
                     currentOverlay = null;
             }
     }

     /**
      * Drops the overlay reference without closing the screen; callers that need the screen gone
      * call closeOverlay first, as completeSetup does.
      */
     public static void resetState() {
             spotlightPos = null;
             pointA = null;
             pointB = null;
             setupStep = 0;
             mode = null;
             currentOverlay = null;
     }

    /**
     * True from startSetup until the second point is registered or the state is reset.
     */
    public static boolean isActive() {
        return spotlightPos != null && setupStep < 2;
    }

    public static Mode getMode() {
        return mode;
    }

    public static int getSetupStep() {
        return setupStep;
    }
}
