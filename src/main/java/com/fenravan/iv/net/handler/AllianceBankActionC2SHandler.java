/*
 * Handles alliance bank requests from a player. These are deposits from the player's currency
 * balance into the alliance bank, withdrawals subject to the player's budget, and the king setting
 * a member's withdrawal budget. The handler plugs into PacketHandlerBase through getHandlerName,
 * validate and execute, and uses the inherited player field throughout. validate fails for players
 * without an alliance and for amounts that are not positive. execute fetches the alliance again
 * and dispatches on the action, reporting each outcome with translatable messages. Every path that
 * does not return early then saves all realism data for the player's level.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.diplomacy.AllianceManager;
import com.fenravan.iv.diplomacy.AllianceRank;
import com.fenravan.iv.diplomacy.DiplomacyManager;
import com.fenravan.iv.economy.VRealismSavedData;
import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;
import com.fenravan.iv.net.c2s.diplomacy.AllianceBankActionC2S;
import com.fenravan.iv.util.MessageUtil;
import com.fenravan.iv.validation.ValidationPipeline;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Allianz-Bank Action Handler
 *
 * - Uses PacketHandlerBase for template pattern
 * - Uses ValidationPipeline for fluent validation
 *
 * Handles all alliance bank operations (deposit/withdraw/budget).
 */
public class AllianceBankActionC2SHandler extends PacketHandlerBase<AllianceBankActionC2S> {

    /**
     * Static entry point for packet handling.
     */
    public static void handlePacket(AllianceBankActionC2S msg, IPayloadContext ctx) {
        // Creates a fresh handler for each packet and delegates to the inherited handle.
        new AllianceBankActionC2SHandler().handle(msg, ctx);
    }

    @Override
    protected String getHandlerName() {
        return "AllianceBankActionC2S";
    }

    @Override
    protected boolean validate(AllianceBankActionC2S msg) {
        // Both checks run against the same player. The amount check applies to every action, so
        // even SET_BUDGET needs an amount of at least 1.
        return new ValidationPipeline(player)
            .custom(() -> {
                // Get alliance
                AllianceManager allianceManager = DiplomacyManager.getAllianceManager();
                AllianceManager.Alliance alliance = allianceManager.getAlliance(player.getUUID());

                if (alliance == null) {
                    MessageUtil.sendTranslatableError(player,
                        "message.intelligentvillagers.alliance.no_alliance");
                    return false;
                }

                return true;
            })
            .custom(() -> {
                // Validate amount
                if (msg.amount() <= 0) {
                    MessageUtil.sendTranslatableError(player,
                        "message.intelligentvillagers.alliance.bank.amount_positive");
                    return false;
                }
                return true;
            })
            .validate();
    }

    @Override
    protected void execute(AllianceBankActionC2S msg) throws Exception {
        UUID playerUUID = player.getUUID();
        AllianceManager allianceManager = DiplomacyManager.getAllianceManager();
        AllianceManager.Alliance alliance = allianceManager.getAlliance(playerUUID);
        ServerLevel serverLevel = player.serverLevel();

        // If the alliance is null at this point, the handler ends without a message and without
        // saving.
        if (alliance == null) return;

        switch (msg.action()) {
            case DEPOSIT -> {
                // A failed check and a failed removal are both reported as insufficient money, and
                // each quotes the player's current balance.
                if (!OnlineSafeCurrencyV39.hasBalance(player, msg.amount())) {
                    long playerBalance = OnlineSafeCurrencyV39.getBalance(player);
                    MessageUtil.sendTranslatableError(player,
                        "message.intelligentvillagers.alliance.bank.not_enough_money",
                        playerBalance);
                    return;
                }

                if (!OnlineSafeCurrencyV39.removeBalance(player, msg.amount(), "ALLIANCE_BANK_DEPOSIT")) {
                    MessageUtil.sendTranslatableError(player,
                        "message.intelligentvillagers.alliance.bank.not_enough_money",
                        OnlineSafeCurrencyV39.getBalance(player));
                    return;
                }

                // The bank is credited only after the player was successfully debited, so a failed
                // removal leaves the bank unchanged.
                alliance.deposit(msg.amount());

                MessageUtil.sendTranslatableSuccess(player,
                    "message.intelligentvillagers.alliance.bank.deposited",
                    msg.amount());
            }

            case WITHDRAW -> {
                // Check permission and budget
                if (alliance.withdraw(playerUUID, msg.amount())) {
                    try {
                        OnlineSafeCurrencyV39.addBalance(player, msg.amount(), "ALLIANCE_BANK_WITHDRAW");
                    } catch (RuntimeException e) {
                        alliance.deposit(msg.amount());
                        throw e;
                    }

                    MessageUtil.sendTranslatableSuccess(player,
                        "message.intelligentvillagers.alliance.bank.withdrawn",
                        msg.amount());
                } else {
                    // On failure, a member who is not the king is shown their remaining budget.
                    // The king is instead told that the bank lacks funds.
                    AllianceRank rank = alliance.getMemberRank(playerUUID);
                    if (rank != AllianceRank.KING) {
                        // Not enough budget
                        long remaining = alliance.getMemberRemainingBudget(playerUUID);
                        MessageUtil.sendTranslatableError(player,
                            "message.intelligentvillagers.alliance.bank.withdraw_failed",
                            remaining);
                    } else {
                        // King but bank has insufficient funds
                        MessageUtil.sendTranslatableError(player,
                            "message.intelligentvillagers.alliance.bank.not_enough_funds");
                    }
                }
            }

            case SET_BUDGET -> {
                AllianceRank rank = alliance.getMemberRank(playerUUID);
                // Only the king may set budgets. Every other rank gets an error before the target
                // is examined.
                if (rank != AllianceRank.KING) {
                    MessageUtil.sendTranslatableError(player,
                        "message.intelligentvillagers.alliance.bank.only_king_budget");
                    return;
                }

                // The target in the packet may be null, so it is checked before the membership
                // lookup.
                if (msg.targetPlayer() == null) {
                    MessageUtil.sendTranslatableError(player,
                        "message.intelligentvillagers.alliance.bank.no_target");
                    return;
                }

                if (!alliance.isMember(msg.targetPlayer())) {
                    MessageUtil.sendTranslatableError(player,
                        "message.intelligentvillagers.alliance.bank.player_not_in_alliance");
                    return;
                }

                // The amount here is a budget limit, not money moved. Validation has already
                // ensured it is positive.
                alliance.setMemberBudget(msg.targetPlayer(), msg.amount());

                String targetName = DiplomacyManager.getPlayerName(msg.targetPlayer());
                MessageUtil.sendTranslatableSuccess(player,
                    "message.intelligentvillagers.alliance.bank.budget_set",
                    targetName, msg.amount());
            }
            default -> {
            }
        }

        // Persist alliance data
        VRealismSavedData.saveAll(serverLevel);
    }
}
