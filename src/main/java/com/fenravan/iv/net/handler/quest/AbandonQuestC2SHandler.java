/*
 * Lets a player give up a quest kept in their own persistent NBT under the quest id's string,
 * provided its status is in_progress. execute rewrites the status to abandoned with a timestamp
 * and the player's name, so later abandon or complete requests fail their in_progress check. It
 * then lowers reputation at the player's current block position and sends a success message
 * carrying the penalty.
 */
package com.fenravan.iv.net.handler.quest;

import com.fenravan.iv.economy.CityReputationSystem;
import com.fenravan.iv.net.c2s.quest.AbandonQuestC2S;
import com.fenravan.iv.net.handler.PacketHandlerBase;
import com.fenravan.iv.util.MessageUtil;
import com.fenravan.iv.util.PacketLogger;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server-side handler for abandoning a quest.
 * Flags quest as abandoned and applies reputation penalty.
 */
public class AbandonQuestC2SHandler extends PacketHandlerBase<AbandonQuestC2S> {

    /**
     * Negative delta, passed unchanged to modifyReputation and shown in the success message.
     */
    private static final int REPUTATION_PENALTY = -2;

    public static void handlePacket(AbandonQuestC2S msg, IPayloadContext ctx) {
        new AbandonQuestC2SHandler().handle(msg, ctx);
    }

    @Override
    protected String getHandlerName() {
        return "AbandonQuestC2S";
    }

    @Override
    protected boolean validate(AbandonQuestC2S msg) {
        if (msg.questId() == null) {
            MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.quest.invalid_id");
            return false;
        }

        // getCompound yields an empty tag when the key is absent, so an unknown quest id ends in
        // the not found branch.
        CompoundTag questData = player.getPersistentData().getCompound(msg.questId().toString());
        if (questData.isEmpty()) {
            MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.quest.not_found");
            return false;
        }

        String questStatus = questData.getString("status");
        // Only in_progress quests can be abandoned; completed or already abandoned quests are
        // refused here.
        if (!questStatus.equals("in_progress")) {
            MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.quest.not_in_progress");
            return false;
        }

        return true;
    }

    @Override
    protected void execute(AbandonQuestC2S msg) throws Exception {
        // Flag quest as abandoned
        CompoundTag questData = player.getPersistentData().getCompound(msg.questId().toString());
        questData.putString("status", "abandoned");
        questData.putLong("abandoned_time", System.currentTimeMillis());
        questData.putString("abandoned_by_player", player.getName().getString());
        // Writes the updated tag back under the same quest key in the player's data.
        player.getPersistentData().put(msg.questId().toString(), questData);

        // Apply REPUTATION PENALTY
        BlockPos settlementCenter = player.blockPosition();
        // Reputation is keyed by where the player stands when the request arrives. If no
        // reputation system is returned, the penalty and its log are skipped, but the success
        // message below is still sent.
        CityReputationSystem reputationSystem = CityReputationSystem.get(level);
        if (reputationSystem != null) {
            reputationSystem.modifyReputation(settlementCenter, REPUTATION_PENALTY);
            double newReputation = reputationSystem.getReputation(settlementCenter);
            PacketLogger.logPacketSuccess(handlerName, player,
                    "Quest abandoned: reputation penalty " + REPUTATION_PENALTY +
                            " (now: " + String.format("%.2f", newReputation) + "%)");
        }

        MessageUtil.sendTranslatableSuccess(player, "message.intelligentvillagers.quest.abandoned", REPUTATION_PENALTY);
    }
}
