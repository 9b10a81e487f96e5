package com.fenravan.iv.globalmarket.v33;

import com.fenravan.iv.economy.VRealismCurrency;
import com.fenravan.iv.globalmarket.EconomyResult;
import com.google.gson.JsonObject;

import java.util.UUID;

/**
 * Recurring payments between players (rent, leases) in online mode, booked by the backend once
 * per lease id.
 */
public final class ScheduledEconomyFlowsV33 {
    private ScheduledEconomyFlowsV33() {}

    /** Moves {@code amount} from renter to owner; true only when the backend booked it. */
    public static boolean leasePayment(UUID renterId, UUID ownerId, long amount, String leaseId) {
        if (renterId == null || ownerId == null || amount <= 0L) return false;
        JsonObject body = new JsonObject();
        body.addProperty("fromMinecraftUuid", renterId.toString());
        body.addProperty("toMinecraftUuid", ownerId.toString());
        EconomyResult result = ServerEconomyTransactionV33.book("marketWalletTransferV33", body, amount, "LEASE_PAYMENT",
                ServerEconomyTransactionV33.meta("leaseId", leaseId), "lease:" + leaseId);
        if (result.ok() && result.cashBalance() >= 0L) VRealismCurrency.applyBackendBalance(renterId, result.cashBalance());
        return result.ok();
    }
}
