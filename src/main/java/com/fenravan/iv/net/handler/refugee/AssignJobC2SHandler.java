/*
 * Records a job type on a citizen at a client's request. validate requires a CitizenEntity and a
 * non-null, non-empty job string. execute writes the job, a timestamp, the assigning player's name
 * and a has_job flag into the citizen's persistent data. Reputation at the player's position rises
 * by 2.0 only on the first assignment, which is detected by whether has_job existed beforehand.
 * The job string is stored and echoed to the player as given, with no check against a list of
 * jobs.
 */
package com.fenravan.iv.net.handler.refugee;

import com.fenravan.iv.economy.CityReputationSystem;
import com.fenravan.iv.net.c2s.refugee.AssignJobC2S;
import com.fenravan.iv.net.handler.PacketHandlerBase;
import com.fenravan.iv.util.MessageUtil;
import com.fenravan.iv.util.PacketLogger;
import com.fenravan.iv.world.entity.CitizenEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Handler for AssignJobC2S packet.
 * Assigns a job to a refugee.
 */
public class AssignJobC2SHandler extends PacketHandlerBase<AssignJobC2S> {

    /**
     * Handle AssignJobC2S packet from client.
     *
     * @param msg Packet data
     * @param ctx Payload context
     */
    public static void handlePacket(AssignJobC2S msg, IPayloadContext ctx) {
        new AssignJobC2SHandler().handle(msg, ctx);
    }

    @Override
    protected String getHandlerName() {
        return "AssignJobC2S";
    }

    @Override
    protected boolean validate(AssignJobC2S msg) {
        Entity entity = level.getEntity(msg.refugeeId());
        if (!(entity instanceof CitizenEntity)) {
            MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.refugee.not_found");
            return false;
        }

        // Only null and empty strings are refused; whitespace or unknown job names pass.
        if (msg.jobType() == null || msg.jobType().isEmpty()) {
            MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.refugee.invalid_job");
            return false;
        }

        return true;
    }

    @Override
    protected void execute(AssignJobC2S msg) throws Exception {
        Entity entity = level.getEntity(msg.refugeeId());
        if (!(entity instanceof CitizenEntity refugee)) {
            throw new IllegalStateException("Refugee validation passed but entity not found at execution time");
        }

        // Assign job to refugee
        boolean hadJob = refugee.getPersistentData().contains("has_job");
        // hadJob tests only that the has_job key exists, not its value. Once any value has been
        // written there, the bonus is suppressed, while the job and timestamp below are still
        // overwritten.
        refugee.getPersistentData().putString("assigned_job", msg.jobType());
        refugee.getPersistentData().putLong("job_assignment_time", System.currentTimeMillis());
        refugee.getPersistentData().putString("job_assigned_by_player", player.getName().getString());
        refugee.getPersistentData().putBoolean("has_job", true);

        // Award reputation for job assignment
        BlockPos settlementCenter = player.blockPosition();
        CityReputationSystem reputationSystem = CityReputationSystem.get(level);
        // Example: a citizen reassigned from one job to another ends up with the new job, but the
        // 2.0 is added only at the first assignment.
        if (reputationSystem != null && !hadJob) {
            reputationSystem.modifyReputation(settlementCenter, 2.0);
            double newReputation = reputationSystem.getReputation(settlementCenter);
            PacketLogger.logPacketSuccess(handlerName, player,
                "Job assigned to refugee: job=" + msg.jobType() + ", reputation bonus +2.0 (now: " + String.format("%.2f", newReputation) + "%)");
        }

        // Send success message to player
        MessageUtil.sendTranslatableSuccess(player, "message.intelligentvillagers.refugee.job_assigned", msg.jobType());
    }
}
