/*
 * Handles one player paying a tribute in currency to another online player, on the server.
 * validate runs three checks through a ValidationPipeline: the amount range, that the target is
 * online and is not the sender, and the message length. Each check sends its own translated error
 * to the sender. execute then moves the money. With the online economy on, one transfer decides
 * the outcome; otherwise a cash shortfall can be made up by withdrawing items from the sender's
 * chunks. On success a TRIBUTE message goes to the target and the realism data is saved. player
 * and level are fields inherited from PacketHandlerBase.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.diplomacy.DiplomacyManager;
import com.fenravan.iv.diplomacy.MessageManager;
import com.fenravan.iv.economy.ChunkInventoryManager;
import com.fenravan.iv.economy.VRealismSavedData;
import com.fenravan.iv.globalmarket.OnlineModeManager;
import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;
import com.fenravan.iv.net.c2s.diplomacy.SendTributeC2S;
import com.fenravan.iv.util.MessageUtil;
import com.fenravan.iv.validation.ValidationPipeline;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class SendTributeC2SHandler extends PacketHandlerBase<SendTributeC2S> {
    
    /**
     * Static entry point that builds a fresh handler for every packet and delegates to the
     * inherited handle method.
     */
    public static void handlePacket(SendTributeC2S msg, IPayloadContext ctx) {
        new SendTributeC2SHandler().handle(msg, ctx);
    }
    
    @Override
    protected String getHandlerName() {
        return "SendTributeC2S";
    }
    
    @Override
    protected boolean validate(SendTributeC2S msg) {
        return new ValidationPipeline(player)
                .custom(() -> {
                    // Accepted amounts are 1 to 10,000,000 inclusive. For example, 0 or -5 fail
                    // here and 10,000,001 fails the next test.
                    if (msg.amount() <= 0) {
                        MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.tribute.amount_positive");
                        return false;
                    }
                    
                    if (msg.amount() > 10_000_000L) {
                        MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.tribute.amount_too_high", "10,000,000");
                        return false;
                    }
                    
                    return true;
                })
                .custom(() -> {
                    // getPlayer returns null for a UUID that is not connected, so tribute can only
                    // go to an online player. The self test runs after this lookup, so a sender
                    // naming themselves is found online and then rejected by the equality check.
                    ServerPlayer targetPlayer = level.getServer().getPlayerList().getPlayer(msg.targetPlayer());
                    if (targetPlayer == null) {
                        MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.war.target_not_found");
                        return false;
                    }
                    
                    if (msg.targetPlayer().equals(player.getUUID())) {
                        MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.tribute.cannot_self");
                        return false;
                    }
                    
                    return true;
                })
                .custom(() -> {
                    // A null message passes; only a non-null text longer than 500 characters is
                    // refused.
                    if (msg.message() != null && msg.message().length() > 500) {
                        MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.tribute.message_too_long");
                        return false;
                    }
                    
                    return true;
                })
                .validate();
    }
    
    @Override
    protected void execute(SendTributeC2S msg) throws Exception {
        long amount = msg.amount();
        // The balance is read before any transfer, so every error below reports what the sender
        // held at the start.
        long balance = OnlineSafeCurrencyV39.getBalance(player);

        if (OnlineModeManager.isOnlineEconomyEnabled(player.serverLevel())) {
            // Online economy: transferBalance alone decides whether the sender can pay, and a
            // false result is reported as not enough funds.
            if (!OnlineSafeCurrencyV39.transferBalance(player, msg.targetPlayer(), amount, "DIPLOMACY_TRIBUTE")) {
                MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.tribute.not_enough", OnlineSafeCurrencyV39.format(amount), OnlineSafeCurrencyV39.format(balance));
                return;
            }

            MessageUtil.sendTranslatableSuccess(player, "message.intelligentvillagers.tribute.sent", OnlineSafeCurrencyV39.format(amount), DiplomacyManager.getPlayerName(msg.targetPlayer()));
        } else {
            // Offline economy with enough cash to cover the full amount uses the same single
            // transfer.
            if (balance >= amount) {
                if (!OnlineSafeCurrencyV39.transferBalance(player, msg.targetPlayer(), amount, "DIPLOMACY_TRIBUTE")) {
                    MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.tribute.not_enough", OnlineSafeCurrencyV39.format(amount), OnlineSafeCurrencyV39.format(balance));
                    return;
                }

                MessageUtil.sendTranslatableSuccess(player, "message.intelligentvillagers.tribute.sent", OnlineSafeCurrencyV39.format(amount), DiplomacyManager.getPlayerName(msg.targetPlayer()));
            } else {
                // The shortfall is covered by items. With amount 1000 and balance 300, needed is
                // 700, and withdrawItemsFromChunks returns the value it actually took.
                long needed = amount - balance;
                ServerLevel level = player.serverLevel();
                long withdrawn = ChunkInventoryManager.withdrawItemsFromChunks(level, player.getUUID(), needed);

                // If cash plus withdrawn value reaches the amount, the whole cash balance is
                // removed and the target is credited the full amount. In the example, 300 cash
                // plus 700 from items credits 1000.
                if (balance + withdrawn >= amount) {
                    if (!OnlineSafeCurrencyV39.removeBalance(player, balance, "DIPLOMACY_TRIBUTE_PARTIAL_CASH")) {
                        MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.tribute.not_enough", OnlineSafeCurrencyV39.format(amount), OnlineSafeCurrencyV39.format(balance));
                        return;
                    }

                    OnlineSafeCurrencyV39.addBalance(msg.targetPlayer(), amount, "DIPLOMACY_TRIBUTE");

                    MessageUtil.sendTranslatableSuccess(player, "message.intelligentvillagers.tribute.sent", OnlineSafeCurrencyV39.format(amount), DiplomacyManager.getPlayerName(msg.targetPlayer()));
                    // A grey follow-up line shows how the tribute was split between cash and item
                    // value.
                    player.displayClientMessage(Component.literal("§7(" + OnlineSafeCurrencyV39.format(balance) + " V + " + OnlineSafeCurrencyV39.format(withdrawn) + " Items)"), false);
                } else {
                    // Here the error reports cash plus withdrawn value as the amount that was
                    // available.
                    MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.tribute.not_enough", OnlineSafeCurrencyV39.format(amount), OnlineSafeCurrencyV39.format(balance + withdrawn));
                    return;
                }
            }
        }
        
        // Every failure path returns above, so this runs only after a successful payment. The body
        // puts the sender's name and the formatted amount before the player's own message text.
        DiplomacyManager.getMessageManager().sendMessage(
            player.getUUID(),
            msg.targetPlayer(),
            "Tribute Received",
            player.getName().getString() + " [TRIBUTE:" + OnlineSafeCurrencyV39.format(amount) + "] " + msg.message(),
            MessageManager.MessageType.TRIBUTE
        );
        
        ServerLevel level = player.serverLevel();
        // Saves the realism data for the sender's level after the payment and the message.
        VRealismSavedData.saveAll(level);
    }
}
