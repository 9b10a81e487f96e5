package com.fenravan.iv.court;

import com.fenravan.iv.diplomacy.AllianceManager;
import com.fenravan.iv.diplomacy.DiplomacyManager;
import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;

import java.util.UUID;

import net.minecraft.network.chat.Component;

/**
 * Periodic check for overdue installment fine payments.
 * Hooks into the ServerTickEvent and deducts installments from
 * online convicts' electronic balance on the configured schedule.
 */
public class FinePaymentManager {

    /**
     * Called from the ServerTickEvent.Post handler.
     * Checks all installment cases for due payments.
     */
    public static void dispatchTick(net.neoforged.neoforge.event.tick.ServerTickEvent.Post event) {
        // Installment schedules are always checked against overworld game time, so every case
        // shares one clock whatever level the tick came from.
        net.minecraft.server.level.ServerLevel level = event.getServer().overworld();
        processInstallmentPayments(level);
    }

    private static void processInstallmentPayments(net.minecraft.server.level.ServerLevel level) {
        CourtManager courtManager = CourtManager.get(level);
        long worldTime = level.getGameTime();

        for (CourtCase courtCase : courtManager.getInstallmentFineCases()) {
            Sentence sentence = courtCase.getSentence();
            // A case that is not yet due costs only this check; all money movement happens in
            // processInstallment.
            if (!sentence.isInstallmentDue(worldTime)) continue;

            processInstallment(level, courtCase, sentence, worldTime);
        }
    }

    private static void processInstallment(net.minecraft.server.level.ServerLevel level,
                                            CourtCase courtCase, Sentence sentence,
                                            long worldTime) {
        // With no server or player list there is no way to reach the convict, so the installment
        // stays due and is retried on a later tick.
        if (level.getServer() == null || level.getServer().getPlayerList() == null) return;

        UUID convictId = sentence.getConvictId();
        net.minecraft.server.level.ServerPlayer convict =
                level.getServer().getPlayerList().getPlayer(convictId);

        // Only process if convict is online
        if (convict == null) return;

        // The balance check uses the balance read before any transfer; a transfer that still fails
        // reuses this stale figure in its message.
        long installmentAmount = sentence.getInstallmentAmount();
        long convictBalance = OnlineSafeCurrencyV39.getBalance(convict);

        // An underfunded convict is told on every tick while the installment stays due, because
        // nothing here advances or throttles the schedule.
        if (convictBalance < installmentAmount) {
            // Insufficient funds — notify convict
            convict.sendSystemMessage(
                    Component.translatable("fine.insufficient_funds",
                            installmentAmount, convictBalance));
            return; // Don't advance the installment
        }

        // Transfer the installment
        if (sentence.getFineRecipient() == Sentence.FineRecipient.PLAINTIFF) {
            // The plaintiff is paid by UUID, so the transfer goes ahead whether or not the
            // plaintiff is online; only the notification needs them online.
            UUID plaintiffId = courtCase.getPlaintiffId();
            net.minecraft.server.level.ServerPlayer plaintiff =
                    level.getServer().getPlayerList().getPlayer(plaintiffId);

            // Online-safe transfer
            if (!OnlineSafeCurrencyV39.transferBalance(
                    convict, plaintiffId, installmentAmount, "COURT_FINE_INSTALLMENT")) {
                convict.sendSystemMessage(
                        Component.translatable("fine.insufficient_funds",
                                installmentAmount, convictBalance));
                return;
            }

            // Notify plaintiff if online
            if (plaintiff != null) {
                plaintiff.sendSystemMessage(
                        Component.translatable("fine.received_installment",
                                sentence.getConvictName(), installmentAmount));
            }
        } else {
            // Go to alliance treasury
            AllianceManager allianceManager = DiplomacyManager.getAllianceManager();
            // If the alliance is gone, the installment is neither taken nor advanced, so the case
            // stays due and is retried each tick.
            AllianceManager.Alliance alliance =
                    allianceManager.getAllianceById(courtCase.getAllianceId());

            if (alliance != null) {
                // Deduct from convict
                if (OnlineSafeCurrencyV39.removeBalance(convict, installmentAmount)) {
                    // Deposit to alliance
                    alliance.deposit(installmentAmount);
                } else {
                    return;
                }
            } else {
                return; // Alliance doesn't exist anymore
            }
        }

        // Advance installment counter
        sentence.payInstallment(worldTime);

        // Zero remaining installments means the whole fine has been paid, so the message reports
        // the full fine amount instead of the installment.
        int remaining = sentence.getRemainingInstallments();
        if (remaining > 0) {
            convict.sendSystemMessage(
                    Component.translatable("fine.installment_paid",
                            installmentAmount, remaining));
        } else {
            convict.sendSystemMessage(
                    Component.translatable("fine.fully_paid",
                            sentence.getFineAmount()));
        }

        // Save state
        CourtManager courtManager = CourtManager.get(level);
        // Indexes are refreshed after payInstallment so a finished case can drop out of
        // getInstallmentFineCases on the next tick.
        courtManager.refreshCaseIndexes(courtCase.getCaseId());
        courtManager.setDirty();
    }

    /**
     * Immediate full fine payment.
     * The convict's current balance is deducted.
     * If the convict can't afford the full fine, the payment fails and the
     * sentence remains unpaid.
     */
    public static boolean processImmediatePayment(net.minecraft.server.level.ServerLevel level,
                                                   CourtCase courtCase, Sentence sentence) {
        if (level.getServer() == null || level.getServer().getPlayerList() == null) return false;

        UUID convictId = sentence.getConvictId();
        net.minecraft.server.level.ServerPlayer convict =
                level.getServer().getPlayerList().getPlayer(convictId);
        // An immediate payment needs the convict online; an offline convict gets no message and
        // the sentence is left unpaid.
        if (convict == null) return false;

        // This guard stops a second call from charging a fine that is already settled.
        if (!sentence.hasFineSentence() || sentence.isFinePaid()) return false;

        long fineAmount = sentence.getFineAmount();
        long convictBalance = OnlineSafeCurrencyV39.getBalance(convict);

        if (convictBalance < fineAmount) {
            // Can't afford immediate full payment — notify and return false
            convict.sendSystemMessage(
                    Component.translatable("fine.insufficient_funds_immediate",
                            fineAmount, convictBalance));
            return false;
        }

        // Transfer full fine
        if (sentence.getFineRecipient() == Sentence.FineRecipient.PLAINTIFF) {
            UUID plaintiffId = courtCase.getPlaintiffId();
            net.minecraft.server.level.ServerPlayer plaintiff =
                    level.getServer().getPlayerList().getPlayer(plaintiffId);

            // Online-safe transfer
            if (!OnlineSafeCurrencyV39.transferBalance(
                    convict, plaintiffId, fineAmount, "COURT_FINE_IMMEDIATE")) {
                convict.sendSystemMessage(
                        Component.translatable("fine.insufficient_funds_immediate",
                                fineAmount, convictBalance));
                return false;
            }

            // Notify plaintiff
            if (plaintiff != null) {
                plaintiff.sendSystemMessage(
                        Component.translatable("fine.received_full",
                                sentence.getConvictName(), fineAmount));
            }
        } else {
            // Alliance treasury
            AllianceManager allianceManager = DiplomacyManager.getAllianceManager();
            AllianceManager.Alliance alliance =
                    allianceManager.getAllianceById(courtCase.getAllianceId());

            // Alliance lookup is checked before removeBalance, so a missing alliance never takes
            // money from the convict.
            if (alliance != null && OnlineSafeCurrencyV39.removeBalance(convict, fineAmount)) {
                alliance.deposit(fineAmount);
            } else {
                return false;
            }
        }

        // Mark fine as fully paid
        sentence.payFine();

        // Notify convict of immediate payment
        convict.sendSystemMessage(
                Component.translatable("fine.paid_immediately", fineAmount));

        // Save state
        CourtManager courtManager = CourtManager.get(level);
        courtManager.refreshCaseIndexes(courtCase.getCaseId());
        courtManager.setDirty();

        return true;
    }

    /**
     * Start fine payment for a sentence.
     *
     * @param level The server level
     * @param courtCase The court case
     * @param sentence The sentence with fine component
     * @param immediate true = immediate full payment, false = installments
     * @param numInstallments Number of installments (only if immediate=false)
     * @param installmentIntervalDays Days between installments (only if immediate=false)
     */
    public static void startFinePayment(net.minecraft.server.level.ServerLevel level,
                                         CourtCase courtCase, Sentence sentence,
                                         boolean immediate,
                                         int numInstallments, int installmentIntervalDays) {
        // A plan with one installment or fewer is treated as immediate payment; for example,
        // numInstallments 1 gives the same result as immediate true.
        if (immediate || numInstallments <= 1) {
            // Immediate full payment — process now
            sentence.setupImmediatePayment();
            // The return value is ignored, so an unaffordable fine stays unpaid here and is saved
            // in that state below.
            processImmediatePayment(level, courtCase, sentence);
        } else {
            // Installment plan — set up schedule
            sentence.setupInstallmentPayment(numInstallments, installmentIntervalDays,
                    level.getGameTime());

            // Notify convict of installment plan
            if (level.getServer() != null && level.getServer().getPlayerList() != null) {
                net.minecraft.server.level.ServerPlayer convict =
                        level.getServer().getPlayerList().getPlayer(sentence.getConvictId());
                if (convict != null) {
                    convict.sendSystemMessage(
                            Component.translatable("fine.installment_started",
                                    sentence.getFineAmount(), numInstallments,
                                    sentence.getInstallmentAmount(),
                                    installmentIntervalDays));
                }
            }
        }

        // Save state
        CourtManager courtManager = CourtManager.get(level);
        // Both branches reach this point, so the sentence setup is always persisted even when the
        // immediate payment failed.
        courtManager.refreshCaseIndexes(courtCase.getCaseId());
        courtManager.setDirty();
    }
}
