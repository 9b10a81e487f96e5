/*
 * Reports bank robbery events for a banker's bank to the city event channel, and books robbery
 * payouts through the online market API. The started and failed events are fire-and-forget calls
 * into TownReputationMarketBridgeV62, and both carry the metadata that baseMetadata builds. The
 * payout returns a future that completes with an EconomyResult on success and on every failure
 * path instead of throwing. Every path skips its work when the bank has no city id. After a
 * successful payout, the cash balance the backend reports is pushed into the robber's local
 * currency state.
 */
package com.fenravan.iv.globalmarket.v79;

import com.google.gson.JsonObject;
import com.fenravan.iv.globalmarket.EconomyResult;
import com.fenravan.iv.globalmarket.OnlineModeManager;
import com.fenravan.iv.globalmarket.WixMarketApiClient;
import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;
import com.fenravan.iv.globalmarket.v62.TownReputationMarketBridgeV62;
import com.fenravan.iv.world.entity.BankerEntity;
import com.fenravan.iv.world.level.block.entity.BankBlockEntity;

import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BankRobberyMarketBridgeV79 {
    private static final Logger LOGGER = LoggerFactory.getLogger(BankRobberyMarketBridgeV79.class);

    private BankRobberyMarketBridgeV79() {}

    /**
     * The bank is looked up from the banker's stored position rather than passed in, so a banker
     * whose bank cannot be resolved, or a bank without a city, sends no event.
     */
    public static void submitStarted(BankerEntity banker, ServerPlayer robber) {
        BankBlockEntity bank = findBank(banker);
        if (bank == null || bank.getCityId() == null) return;
        JsonObject meta = baseMetadata(banker, bank, robber);
        TownReputationMarketBridgeV62.submitCityEvent(robber.serverLevel(), robber, "BANK_ROBBERY_STARTED", bank.getCityId(), null, -12.0, 5.0, "A bank robbery has started.", meta);
    }

    /**
     * Guards run in a fixed order: local mode, then unregistered bank, then missing server key.
     * Each returns an already completed failed future, so callers handle every outcome the same
     * way.
     */
    public static CompletableFuture<EconomyResult> bookOnlinePayout(BankerEntity banker, BankBlockEntity bank, ServerPlayer robber, long amount, long reserveBefore, double fraction, long intimidationTicks) {
        if (!(banker.level() instanceof ServerLevel level) || !OnlineModeManager.isOnlineEconomyEnabled(level)) {
            return CompletableFuture.completedFuture(EconomyResult.fail("LOCAL_MODE", "Online mode is not active."));
        }
        if (bank == null || bank.getCityId() == null) return CompletableFuture.completedFuture(EconomyResult.fail("BANK_NOT_REGISTERED", "Bank is not registered to a city."));
        String serverKey = OnlineModeManager.config().getServerApiKey();
        if (serverKey == null || serverKey.isBlank()) return CompletableFuture.completedFuture(EconomyResult.fail("SERVER_KEY_MISSING", "Server key missing; Wix must authorize online robbery payouts."));

        JsonObject body = new JsonObject();
        // The request id joins the robber UUID, the banker UUID and the millisecond clock, so
        // attempts by the same pair in different milliseconds get distinct ids.
        body.addProperty("requestId", "v79:bankrobbery:" + robber.getUUID() + ":" + banker.getUUID() + ":" + System.currentTimeMillis());
        body.addProperty("minecraftUuid", robber.getUUID().toString());
        body.addProperty("minecraftName", robber.getName().getString());
        // Body values are clamped to zero or above, and non-finite fractions become 0.0. The
        // metadata below keeps the raw amount, reserve and ticks, so a negative input shows up
        // only there.
        body.addProperty("amount", Math.max(0L, amount));
        body.addProperty("reserveBefore", Math.max(0L, reserveBefore));
        body.addProperty("robberyFraction", finite(fraction, 0.0));
        body.addProperty("intimidationTicks", Math.max(0L, intimidationTicks));
        body.addProperty("bankId", bank.getBlockPos().toShortString());
        body.addProperty("cityId", bank.getCityId().toString());
        body.addProperty("bankerId", banker.getUUID().toString());
        body.addProperty("bankerName", banker.getBankerName());
        body.addProperty("bankLevel", bank.getBankLevel());
        body.addProperty("reason", "BANK_ROBBERY_PAYOUT");
        JsonObject meta = baseMetadata(banker, bank, robber);
        meta.addProperty("reserveBefore", reserveBefore);
        meta.addProperty("requestedAmount", amount);
        meta.addProperty("robberyFraction", finite(fraction, 0.0));
        meta.addProperty("intimidationTicks", intimidationTicks);
        body.add("metadata", meta);

        // An empty response becomes NO_RESPONSE. Any exception, in the request or while parsing
        // the reply, becomes REQUEST_FAILED and logs a warning.
        return new WixMarketApiClient(OnlineModeManager.config()).post("marketBankRobberyPayoutV79", body)
                .thenApply(opt -> opt.map(json -> {
                    EconomyResult result = EconomyResult.fromJson(json);
                    // Only an ok result with a balance of zero or more updates the robber's local
                    // cash. A negative balance is never applied.
                    if (result.ok() && result.cashBalance() >= 0L) OnlineSafeCurrencyV39.applyBackendBalance(robber.getUUID(), result.cashBalance());
                    return result;
                }).orElseGet(() -> EconomyResult.fail("NO_RESPONSE", "Wix did not answer.")))
                .exceptionally(ex -> { LOGGER.warn("[v79] Bank robbery payout failed: {}", ex.toString()); return EconomyResult.fail("REQUEST_FAILED", ex.getMessage()); });
    }

    /**
     * A null code is recorded as UNKNOWN. Unlike submitStarted, this method takes the bank from
     * the caller instead of resolving it from the banker.
     */
    public static void submitFailed(BankerEntity banker, BankBlockEntity bank, ServerPlayer robber, String code) {
        if (bank == null || bank.getCityId() == null) return;
        JsonObject meta = baseMetadata(banker, bank, robber);
        meta.addProperty("failureCode", code == null ? "UNKNOWN" : code);
        TownReputationMarketBridgeV62.submitCityEvent(robber.serverLevel(), robber, "BANK_ROBBERY_FAILED", bank.getCityId(), null, -4.0, 3.0, "A bank robbery failed before payout.", meta);
    }

    private static BankBlockEntity findBank(BankerEntity banker) {
        // Returns null when the banker, its bank position or its level is missing, or when the
        // block entity at that position is not a BankBlockEntity.
        if (banker == null || banker.getBankPos() == null || banker.level() == null) return null;
        BlockEntity raw = banker.level().getBlockEntity(banker.getBankPos());
        return raw instanceof BankBlockEntity bank ? bank : null;
    }

    /**
     * Shared by all three public methods. onlineMode is read from the robber's level at call time,
     * and vault coordinates are added only when the bank has a vault position.
     */
    private static JsonObject baseMetadata(BankerEntity banker, BankBlockEntity bank, ServerPlayer robber) {
        JsonObject meta = new JsonObject();
        meta.addProperty("source", "BankRobberyMarketBridgeV79");
        meta.addProperty("onlineMode", OnlineModeManager.isOnlineEconomyEnabled(robber.serverLevel()));
        meta.addProperty("robberUuid", robber.getUUID().toString());
        meta.addProperty("robberName", robber.getName().getString());
        meta.addProperty("bankerId", banker.getUUID().toString());
        meta.addProperty("bankerName", banker.getBankerName());
        meta.addProperty("bankLevel", bank.getBankLevel());
        addPos(meta, "bank", bank.getBlockPos());
        if (bank.getVaultPos() != null) addPos(meta, "vault", bank.getVaultPos());
        return meta;
    }

    /**
     * Writes four keys per position. For example, the prefix "bank" yields bankPos, bankX, bankY
     * and bankZ.
     */
    private static void addPos(JsonObject meta, String prefix, BlockPos pos) {
        meta.addProperty(prefix + "Pos", pos.toShortString());
        meta.addProperty(prefix + "X", pos.getX());
        meta.addProperty(prefix + "Y", pos.getY());
        meta.addProperty(prefix + "Z", pos.getZ());
    }

    /**
     * Maps NaN and both infinities to the fallback. For example, finite(Double.NaN, 0.0) returns
     * 0.0, while finite(0.25, 0.0) returns 0.25.
     */
    private static double finite(double value, double fallback) { return Double.isFinite(value) ? value : fallback; }
}
