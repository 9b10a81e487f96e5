/*
 * Applies a player's command to a worker entity. validate requires the id to resolve to a
 * BaseWorkerEntity within 64 blocks whose owner, if it has one, is the sending player, and tells
 * the player why when it does not. execute looks the worker up again and dispatches on cmd: 1
 * toggles pause, 2 sets the work radius from value, 3 assigns the nearest anchor and 4 tries to
 * promote a scholar. Other codes are ignored.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.net.c2s.WorkerCommandC2S;
import com.fenravan.iv.util.MessageUtil;
import com.fenravan.iv.validation.ValidationPipeline;
import com.fenravan.iv.world.entity.BaseWorkerEntity;
import com.fenravan.iv.world.entity.ScholarEntity;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

/**
 * Handler for worker commands (pause, radius, assign anchor, promote a scholar).
 */
public class WorkerCommandC2SHandler extends PacketHandlerBase<WorkerCommandC2S> {

    @Override
    protected String getHandlerName() {
        return "WorkerCommandC2S";
    }

    @Override
    protected boolean validate(WorkerCommandC2S msg) {
        return new ValidationPipeline(player)
                .custom(() -> {
                    // Check entity exists and is a worker
                    Entity entity = level.getEntity(msg.entityId());
                    if (entity instanceof BaseWorkerEntity worker) {
                        // Check player is close enough
                        if (player.distanceToSqr(worker) > 4096.0) { // 64 blocks range
                            // Reached past a squared distance of 64² = 4096: a worker 63 blocks
                            // away gives 3969 and passes, one 65 blocks away gives 4225 and fails.
                            MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.worker.too_far");
                            return false;
                        }
                        // Check ownership (an owned worker only obeys its owner)
                        UUID ownerUuid = worker.getOwnerUUID();
                        // A worker with no owner (null UUID) accepts commands from any player.
                        if (ownerUuid != null && !ownerUuid.equals(player.getUUID())) {
                            MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.worker.not_owner");
                            return false;
                        }
                        return true;
                    }
                    // Covers both an id that resolves to nothing and an entity that is not a
                    // worker.
                    MessageUtil.sendEntityNotFound(player, "Worker");
                    return false;
                })
                .validate();
    }

    @Override
    protected void execute(WorkerCommandC2S msg) throws Exception {
        Entity entity = level.getEntity(msg.entityId());
        if (entity instanceof BaseWorkerEntity worker) {
            switch (msg.cmd()) {
                // Toggles rather than sets, so two identical packets cancel each other out.
                case 1 -> worker.setPaused(!worker.isPaused());
                case 2 -> {
                    // Clamps value to the range 2..64: 100 becomes 64, 0 or -5 become 2, and 10
                    // stays 10.
                    int radius = Math.max(2, Math.min(64, msg.value()));
                    worker.setWorkRadius(radius);
                }
                case 3 -> worker.assignNearestAnchor();
                case 4 -> {
                    // Only a scholar of level 10 or more becomes professor; the player is told
                    // only when it did.
                    if (worker instanceof ScholarEntity scholar) {
                        scholar.promoteToProf();
                        // Success is judged by isProfessor after the call, so a scholar that was
                        // already a professor also triggers the message. A worker that is not a
                        // scholar ignores command 4 without any feedback.
                        if (scholar.isProfessor()) player.sendSystemMessage(Component.translatable(
                                "screen.intelligentvillagers.scholar.promoted_message", scholar.getDisplayName()));
                    }
                }
                default -> {
                    // Unknown command - do nothing
                }
            }
        } else {
            // Reached when the worker disappeared after validation, or the id now names a
            // different kind of entity.
            throw new IllegalStateException("Entity not found or not a worker");
        }
    }
}
