/*
 * Moves a quest kept in the player's persistent NBT from in_progress to completed and stamps it
 * with the time and the player's name. completed is the status ClaimQuestRewardC2SHandler requires
 * before paying out. execute then gives experience points, raises reputation at the player's
 * current block position and sends a success message with both amounts. Each award gets its own
 * log line.
 */
package com.fenravan.iv.net.handler.quest;

import com.fenravan.iv.economy.CityReputationSystem;
import com.fenravan.iv.net.c2s.quest.CompleteQuestC2S;
import com.fenravan.iv.net.handler.PacketHandlerBase;
import com.fenravan.iv.util.MessageUtil;
import com.fenravan.iv.util.PacketLogger;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server-side handler for completing a quest.
 * Grants 50 XP to player and reputation bonus.
 */
public class CompleteQuestC2SHandler extends PacketHandlerBase<CompleteQuestC2S> {

    /**
     * Counts experience points, not levels, because giveExperiencePoints takes raw points.
     */
    private static final int QUEST_COMPLETION_XP = 50;
    /**
     * Completing adds 5 reputation, while abandoning in AbandonQuestC2SHandler subtracts 2.
     */
    private static final int REPUTATION_REWARD = 5;

    public static void handlePacket(CompleteQuestC2S msg, IPayloadContext ctx) {
        new CompleteQuestC2SHandler().handle(msg, ctx);
    }

    @Override
    protected String getHandlerName() {
        return "CompleteQuestC2S";
    }

    @Override
    protected boolean validate(CompleteQuestC2S msg) {
        if (msg.questId() == null) {
            MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.quest.invalid_id");
            return false;
        }

        // An absent quest key gives an empty tag, which is reported as not found.
        CompoundTag questData = player.getPersistentData().getCompound(msg.questId().toString());
        if (questData.isEmpty()) {
            MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.quest.not_found");
            return false;
        }

        String questStatus = questData.getString("status");
        // Rejects repeats, because a completed or abandoned quest no longer has this status.
        if (!questStatus.equals("in_progress")) {
            MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.quest.not_in_progress");
            return false;
        }

        return true;
    }

    @Override
    protected void execute(CompleteQuestC2S msg) throws Exception {
        // Mark quest as completed
        CompoundTag questData = player.getPersistentData().getCompound(msg.questId().toString());
        // reward_claimed is left untouched here, so the newly completed quest can be claimed
        // exactly once.
        questData.putString("status", "completed");
        questData.putLong("completed_time", System.currentTimeMillis());
        questData.putString("completed_by_player", player.getName().getString());
        player.getPersistentData().put(msg.questId().toString(), questData);

        // Grant XP to player
        player.giveExperiencePoints(QUEST_COMPLETION_XP);

        PacketLogger.logPacketSuccess(handlerName, player,
                "Player awarded " + QUEST_COMPLETION_XP + " XP for quest completion");

        // Grant REPUTATION REWARD
        BlockPos settlementCenter = player.blockPosition();
        // A missing reputation system skips only the reputation step and its log; the XP has
        // already been given, and the success message still reports the reputation amount.
        CityReputationSystem reputationSystem = CityReputationSystem.get(level);
        if (reputationSystem != null) {
            reputationSystem.modifyReputation(settlementCenter, REPUTATION_REWARD);
            double newReputation = reputationSystem.getReputation(settlementCenter);
            PacketLogger.logPacketSuccess(handlerName, player,
                    "Quest completion awarded reputation: +" + REPUTATION_REWARD +
                            " (now: " + String.format("%.2f", newReputation) + "%)");
        }

        MessageUtil.sendTranslatableSuccess(player, "message.intelligentvillagers.quest.completed", QUEST_COMPLETION_XP, REPUTATION_REWARD);
    }
}
