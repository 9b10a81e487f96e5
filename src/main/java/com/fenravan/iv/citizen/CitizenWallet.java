package com.fenravan.iv.citizen;

import com.fenravan.iv.globalmarket.v33.OnlineEconomyAbortExceptionV33;
import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * INTERNE MUENZEINHEIT: Wallet-API fuer Buerger.
 * Nutzt OnlineSafeCurrencyV39 fuer Durchsatz, Auszahlungen
 * und Kreislaufbetrieb.
 */
public final class CitizenWallet {

    private static final Logger LOGGER = LoggerFactory.getLogger(CitizenWallet.class);

    private CitizenWallet() {
    }

    /**
     * Liefert den Betrag, der dem Buerger fuer Kreislauf/Auszahlungen verfuegbar ist.
     * Negative Salden werden nicht ausgewiesen.
     */
    public static long getBalance(UUID citizenId) {
        if (citizenId == null) {
            return 0L;
        }
        // Negative ledger balances are reported as 0, so callers never see debt.
        return Math.max(0L, OnlineSafeCurrencyV39.getBalance(citizenId));
    }

    /**
     * Zahlt einen Lohn vom Arbeitgeber auf das Buerger-Wallet.
     *
     * @return true, wenn der Betrag vollstaendig transferiert wurde
     */
    public static boolean payWage(UUID employerId, UUID citizenId, long amount, String reason) {
        if (citizenId == null || amount <= 0L) {
            return false;
        }

        if (employerId == null) {
            return false;
        }

        // Debit before credit: if the employer cannot pay, nothing is credited and the citizen's
        // balance is unchanged.
        if (!OnlineSafeCurrencyV39.removeBalance(employerId, amount, reason)) {
            LOGGER.debug("Wage skipped: employer {} cannot pay {} to {}", employerId, amount, citizenId);
            return false;
        }

        // If the credit fails after a successful debit, the amount is returned to the employer
        // and false is reported.
        try {
            OnlineSafeCurrencyV39.addBalance(citizenId, amount, reason);
        } catch (OnlineEconomyAbortExceptionV33 e) {
            OnlineSafeCurrencyV39.addBalance(employerId, amount, reason);
            LOGGER.debug("Wage returned: could not credit {} to {} from {}", amount, citizenId, employerId);
            return false;
        }
        return true;
    }

    /**
     * Zieht einen Betrag vom Buerger-Wallet ab, hoechstens das verfuegbare Guthaben.
     *
     * @return tatsaechlich abgezogener Betrag
     */
    public static long collect(UUID citizenId, long amount, String reason) {
        if (citizenId == null || amount <= 0L) {
            return 0L;
        }

        long available = getBalance(citizenId);
        // Caps at the non-negative balance; for example a balance of 30 with a request of 50 takes
        // 30.
        long take = Math.min(available, amount);
        if (take <= 0L) {
            return 0L;
        }

        // A refused removal returns 0, meaning nothing was collected.
        if (!OnlineSafeCurrencyV39.removeBalance(citizenId, take, reason)) {
            return 0L;
        }

        return take;
    }

    /**
     * Schreibt einem Empfaengerkonto einen Betrag gut.
     */
    public static void credit(UUID recipientId, long amount, String reason) {
        if (recipientId == null || amount <= 0L) {
            return;
        }

        OnlineSafeCurrencyV39.addBalance(recipientId, amount, reason);
    }
}
