/*
 * Pays out a finished quest once. validate requires the quest tag in the player's persistent NBT
 * to have status completed and no reward_claimed flag, and execute sets that flag before granting
 * anything. The reward is a gold count kept as a long in the same player NBT plus an emerald stack
 * given to the inventory. Both amounts are fixed by the constants and repeated in the log and the
 * success message.
 */
package com.fenravan.iv.net.handler.quest;

import com.fenravan.iv.net.c2s.quest.ClaimQuestRewardC2S;
import com.fenravan.iv.net.handler.PacketHandlerBase;
import com.fenravan.iv.util.MessageUtil;
import com.fenravan.iv.util.PacketLogger;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server-side handler for claiming quest reward.
 * Grants gold to PlayerData and emeralds to player inventory.
 */
public class ClaimQuestRewardC2SHandler extends PacketHandlerBase<ClaimQuestRewardC2S> {

    private static final int QUEST_REWARD_GOLD = 100;
    private static final int QUEST_REWARD_EMERALDS = 5;

    public static void handlePacket(ClaimQuestRewardC2S msg, IPayloadContext ctx) {
        new ClaimQuestRewardC2SHandler().handle(msg, ctx);
    }

    @Override
    protected String getHandlerName() {
        return "ClaimQuestRewardC2S";
    }

    @Override
    protected boolean validate(ClaimQuestRewardC2S msg) {
        if (msg.questId() == null) {
            MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.quest.invalid_id");
            return false;
        }

        CompoundTag questData = player.getPersistentData().getCompound(msg.questId().toString());
        if (questData.isEmpty()) {
            MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.quest.not_found");
            return false;
        }

        String questStatus = questData.getString("status");
        if (!questStatus.equals("completed")) {
            MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.quest.not_completed");
            return false;
        }

        // getBoolean reads false for a missing flag, so a quest that was never claimed passes;
        // once execute has set the flag, any repeat request stops here.
        if (questData.getBoolean("reward_claimed")) {
            MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.quest.already_claimed");
            return false;
        }

        return true;
    }

    @Override
    protected void execute(ClaimQuestRewardC2S msg) throws Exception {
        // Mark reward as claimed
        CompoundTag questData = player.getPersistentData().getCompound(msg.questId().toString());
        // The flag is set first, before any gold or emeralds are granted.
        questData.putBoolean("reward_claimed", true);
        questData.putLong("reward_claimed_time", System.currentTimeMillis());
        player.getPersistentData().put(msg.questId().toString(), questData);

        // Grant GOLD to PlayerData
        CompoundTag playerData = player.getPersistentData();
        // A missing player_gold reads as 0, so the first claim leaves 100 gold and each later
        // claim on another quest adds 100 more.
        long currentGold = playerData.getLong("player_gold");
        playerData.putLong("player_gold", currentGold + QUEST_REWARD_GOLD);

        // Grant EMERALDS to player inventory
        ItemStack emeraldStack = new ItemStack(Items.EMERALD, QUEST_REWARD_EMERALDS);
        // If addItem reports that the inventory could not take the stack, the stack is dropped at
        // the player rather than discarded.
        if (!player.addItem(emeraldStack)) {
            // Drop emeralds if inventory full
            player.drop(emeraldStack, false);
        }

        PacketLogger.logPacketSuccess(handlerName, player,
                "Reward claimed: +" + QUEST_REWARD_GOLD + " gold, +" + QUEST_REWARD_EMERALDS + " emeralds");

        MessageUtil.sendTranslatableSuccess(player, "message.intelligentvillagers.quest.reward_claimed",
                QUEST_REWARD_GOLD, QUEST_REWARD_EMERALDS);
    }
}
