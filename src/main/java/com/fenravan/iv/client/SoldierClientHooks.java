/*
 * Turns mouse clicks into soldier orders sent to the server while a capture is active. A start
 * method stores the soldier's entity id and a numeric mode in two shared static fields. onMouse
 * reads both fields on each button press and sends the matching SoldierCommandC2S packet. On
 * right-click it then calls stopCapture to clear them. Patrol is the only mode that stays open
 * across clicks: it gathers waypoints on left-click until a right-click finalizes it.
 */
package com.fenravan.iv.client;

import com.fenravan.iv.net.c2s.SoldierCommandC2S;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;

/**
 * Client-side hooks for soldier command capture modes.
 *
 * Supports: PATROL, MOVE, HOLD, ATTACK and guard match/no-match block capture.
 */
public final class SoldierClientHooks {
    private SoldierClientHooks() {}

    /**
     * Entity id of the soldier being ordered. A value of -1 means no capture is active, and
     * onMouse then returns at once.
     */
    private static int captureEntityId = -1;

    /**
     * Sub-mode for the selected soldier.
     * 1 = Patrol, 2 = Move, 3 = Hold, 4 = Attack, 5 = Guard match block, 6 = Guard no-match block, 0 = idle.
     */
    private static int captureMode = 0;

    public static void startCapture(int entityId) {
        captureEntityId = entityId;
        // A plain capture always starts in patrol mode; the other modes have their own start
        // methods at the end of the class.
        captureMode = 1;
    }

    public static void stopCapture() {
        // Both fields are reset together, so a later click cannot reuse a stale soldier id or
        // mode.
        captureEntityId = -1;
        captureMode = 0;
    }

    @SubscribeEvent
    public static void onMouse(InputEvent.MouseButton.Pre e) {
        if (captureEntityId < 0) return;
        Minecraft mc = Minecraft.getInstance();

        // Only react to PRESS events; ignore RELEASE (0) and REPEAT (2)
        if (e.getAction() != GLFW.GLFW_PRESS) return;

        // Right-click: finalize patrol or issue the pending order, then end capture
        if (e.getButton() == GLFW.GLFW_MOUSE_BUTTON_RIGHT) {
            // Patrol sends only the finalize command here, because each waypoint was already sent
            // on its own left-click.
            if (captureMode == 1) {
                PacketDistributor.sendToServer(SoldierCommandC2S.finalizePatrol(captureEntityId));
            } else if (captureMode == 4) {
                // ATTACK mode: smart targeting for entities vs blocks
                int targetId = -1;
                BlockPos p = null;
                // The target is looked up from four sources in order: the hit entity, the
                // crosshair entity, the looked-at block, and then the player's own position.
                // targetId stays -1 unless an entity is found; for example, aiming at a block
                // sends -1 with that block's coordinates.
                if ((Object) mc.hitResult instanceof EntityHitResult ehr) {
                    targetId = ehr.getEntity().getId();
                    p = ehr.getEntity().blockPosition();
                } else if (mc.crosshairPickEntity != null) {
                    targetId = mc.crosshairPickEntity.getId();
                    p = mc.crosshairPickEntity.blockPosition();
                } else if (mc.hitResult instanceof BlockHitResult bhr) {
                    p = bhr.getBlockPos();
                } else if (mc.player != null) {
                    p = mc.player.blockPosition();
                }
                // Nothing is sent only when there is neither a hit nor a player, and the capture
                // still ends below.
                if (p != null) {
                    PacketDistributor.sendToServer(SoldierCommandC2S.orderAttack(
                            captureEntityId, targetId, p.getX(), p.getY(), p.getZ()));
                }
            } else if (mc.hitResult != null && mc.hitResult.getType() == HitResult.Type.BLOCK) {
                // This branch is reached only when the crosshair is on a block. For modes 2, 3, 5
                // and 6 aimed at air or an entity, no packet is sent, but the capture still ends.
                BlockPos p = ((BlockHitResult) mc.hitResult).getBlockPos();
                switch (captureMode) {
                    case 2 -> // MOVE
                        PacketDistributor.sendToServer(SoldierCommandC2S.orderMove(
                                captureEntityId, p.getX(), p.getY(), p.getZ()));
                    case 3 -> // HOLD
                        PacketDistributor.sendToServer(SoldierCommandC2S.orderHold(
                                captureEntityId, p.getX(), p.getY(), p.getZ()));
                    case 5 -> { // GUARD MATCH BLOCK
                        PacketDistributor.sendToServer(SoldierCommandC2S.setGuardMatchBlock(
                                captureEntityId, p.getX(), p.getY(), p.getZ()));
                        // With no player, the action-bar confirmation is skipped, but the packet
                        // above has already been sent.
                        if (mc.player != null)
                            mc.player.displayClientMessage(
                                    Component.translatable("msg.iv.guard_match_block_set"), true);
                    }
                    case 6 -> { // GUARD NO-MATCH BLOCK
                        PacketDistributor.sendToServer(SoldierCommandC2S.setGuardNoMatchBlock(
                                captureEntityId, p.getX(), p.getY(), p.getZ()));
                        if (mc.player != null)
                            mc.player.displayClientMessage(
                                    Component.translatable("msg.iv.guard_nomatch_block_set"), true);
                    }
                    default -> {}
                }
            }
            // Every right-click during a capture ends it, whether or not an order went out.
            // Cancelling keeps the game from also handling the click.
            stopCapture();
            e.setCanceled(true);
            return;
        }

        // Left-click: add waypoint (patrol mode only)
        if (e.getButton() == GLFW.GLFW_MOUSE_BUTTON_LEFT && captureMode == 1) {
            // A left-click that misses a block is not cancelled, so the game handles it normally
            // and the patrol stays open.
            if (mc.hitResult != null && mc.hitResult.getType() == HitResult.Type.BLOCK) {
                BlockHitResult bhr = (BlockHitResult) mc.hitResult;
                BlockPos pos = bhr.getBlockPos();
                PacketDistributor.sendToServer(SoldierCommandC2S.addWaypoint(
                        captureEntityId, pos.getX(), pos.getY(), pos.getZ()));
                e.setCanceled(true);
                return;
            }
        }
    }

    /**
     * Each start method replaces any capture in progress without sending a finalize command.
     */
    public static void startMoveCapture(int entityId) { captureEntityId = entityId; captureMode = 2; }
    public static void startHoldCapture(int entityId) { captureEntityId = entityId; captureMode = 3; }
    public static void startAttackCapture(int entityId) { captureEntityId = entityId; captureMode = 4; }
    /** Captures a block click to set the guard's MATCH block. */
    public static void startMatchBlockCapture(int entityId) { captureEntityId = entityId; captureMode = 5; }
    /** Captures a block click to set the guard's NO-MATCH block. */
    public static void startNoMatchBlockCapture(int entityId) { captureEntityId = entityId; captureMode = 6; }
}
