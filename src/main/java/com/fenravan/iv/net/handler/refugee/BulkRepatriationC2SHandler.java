/*
 * Processes each citizen flagged being_repatriated by SendRefugeeRepatriationC2SHandler that is
 * within 256 blocks of the requesting player. Each one is denied through RefugeeAcceptanceSystem,
 * and 5.0 reputation is subtracted per denial at the player's position. The packet carries nothing
 * to check, so validation always passes. Failures are caught per citizen, so one bad entity does
 * not stop the loop. The totals feed one summary log line and either a success message with the
 * count and penalty, or an error.
 */
package com.fenravan.iv.net.handler.refugee;

import com.fenravan.iv.economy.CityReputationSystem;
import com.fenravan.iv.net.c2s.refugee.BulkRepatriationC2S;
import com.fenravan.iv.net.handler.PacketHandlerBase;
import com.fenravan.iv.raid.RefugeeAcceptanceSystem;
import com.fenravan.iv.registry.WorkerRegistry;
import com.fenravan.iv.util.MessageUtil;
import com.fenravan.iv.util.PacketLogger;
import com.fenravan.iv.world.entity.CitizenEntity;

import net.minecraft.core.BlockPos;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Handler for BulkRepatriationC2S packet.
 * Processes bulk repatriation of marked refugees.
 */
public class BulkRepatriationC2SHandler extends PacketHandlerBase<BulkRepatriationC2S> {

    /**
     * Handle BulkRepatriationC2S packet from client.
     *
     * @param msg Packet data
     * @param ctx Payload context
     */
    public static void handlePacket(BulkRepatriationC2S msg, IPayloadContext ctx) {
        new BulkRepatriationC2SHandler().handle(msg, ctx);
    }

    @Override
    protected String getHandlerName() {
        return "BulkRepatriationC2S";
    }

    @Override
    protected boolean validate(BulkRepatriationC2S msg) {
        // Nothing to validate for bulk repatriation
        return true;
    }

    @Override
    protected void execute(BulkRepatriationC2S msg) throws Exception {
        // successCount counts denials that completed. totalProcessed also counts ones that threw,
        // so the log shows 4/5 when one of five failed.
        int successCount = 0;
        int totalProcessed = 0;

        BlockPos settlementCenter = player.blockPosition();
        CityReputationSystem reputationSystem = CityReputationSystem.get(level);
        // This accumulates as a negative number and only when a reputation system exists, so
        // otherwise it stays 0.0.
        double totalReputationPenalty = 0.0;

        // Find all refugees within processing radius
        double radiusSq = 65536.0; // 256 block radius
        // Distances are compared squared, and 256 * 256 = 65536. A citizen 200 blocks away (40000)
        // is included; one 300 blocks away (90000) is not. Candidates come from WorkerRegistry's
        // CitizenEntity list for this level.
        for (CitizenEntity entity : WorkerRegistry.getInstance().getWorkersByType(level, CitizenEntity.class)) {
            if (entity.distanceToSqr(player) <= radiusSq &&
                entity.getPersistentData().getBoolean("being_repatriated")) {

                // If denyRefugee throws, that citizen's penalty is skipped because it comes after
                // the call. The error is logged and the remaining citizens are still processed.
                try {
                    // Process denial using RefugeeAcceptanceSystem
                    RefugeeAcceptanceSystem.denyRefugee(entity, settlementCenter, level);

                    // Penalty reputation for each refugee sent back
                    if (reputationSystem != null) {
                        reputationSystem.modifyReputation(settlementCenter, -5.0);
                        totalReputationPenalty -= 5.0;
                    }

                    successCount++;
                    totalProcessed++;
                } catch (Exception e) {
                    PacketLogger.logPacketCritical(handlerName, player,
                        "Error repatriating refugee", e);
                    totalProcessed++;
                }
            }
        }

        // The summary log is written only when a reputation system exists, although the counts are
        // tracked either way.
        if (reputationSystem != null) {
            double finalReputation = reputationSystem.getReputation(settlementCenter);
            PacketLogger.logPacketSuccess(handlerName, player,
                "Bulk repatriation completed: " + successCount + "/" + totalProcessed +
                " refugees processed. Reputation penalty: " + String.format("%.1f", totalReputationPenalty) +
                " (now: " + String.format("%.2f", finalReputation) + "%)");
        }

        // Send success message to player
        if (successCount > 0) {
            // The penalty is formatted with no decimals. Three denials give a count of 3 and a
            // penalty string of -15. Without a reputation system the string is 0.
            MessageUtil.sendTranslatableSuccess(
                player,
                "message.intelligentvillagers.refugee.bulk_sent_back",
                successCount,
                String.format("%.0f", totalReputationPenalty)
            );
        } else {
            // This is reached when nothing matched or when every denial threw, so the same error
            // covers both cases.
            MessageUtil.sendTranslatableError(
                player,
                "message.intelligentvillagers.refugee.no_refugees_marked"
            );
        }
    }
}
