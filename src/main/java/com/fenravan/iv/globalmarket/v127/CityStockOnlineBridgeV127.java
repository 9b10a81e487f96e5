/*
 * Registers a newly created city stock with the online market by posting a JSON upsert
 * asynchronously to the "marketCityStockUpsertV127" endpoint. This happens only when online
 * economy is enabled for the level and a server API key is configured. The starting price is
 * derived from initial liquidity over total supply, and a details object is built. That object
 * carries configuration-dependent sections, a whitepaper and, when a liquidity pool exists, an AMM
 * snapshot with price history. It is attached both as a JSON object and as its string form.
 * Failures are logged and never reach the caller.
 */
package com.fenravan.iv.globalmarket.v127;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.fenravan.iv.crypto.liquidity.LiquidityPool;
import com.fenravan.iv.crypto.liquidity.LiquidityPoolStorage;
import com.fenravan.iv.crypto.tokens.CityStockInfo;
import com.fenravan.iv.globalmarket.OnlineModeManager;
import com.fenravan.iv.globalmarket.WixMarketApiClient;

import java.math.BigDecimal;
import java.math.RoundingMode;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers player-created city shares as online market assets, sending
 * stockDetails/stockDetailsJson with history and AMM data along.
 */
public final class CityStockOnlineBridgeV127 {
    private static final Logger LOGGER = LoggerFactory.getLogger(CityStockOnlineBridgeV127.class);

    private CityStockOnlineBridgeV127() {}

    /**
     * Returns silently on null arguments, disabled online economy or a blank server key. The
     * request is not awaited, so the caller learns nothing of its outcome.
     */
    public static void submitCreatedCityStock(ServerLevel level, ServerPlayer owner, CityStockInfo stock) {
        if (level == null || owner == null || stock == null) return;
        if (!OnlineModeManager.isOnlineEconomyEnabled(level)) return;
        String serverKey = OnlineModeManager.config().getServerApiKey();
        if (serverKey == null || serverKey.isBlank()) return;
        try {
            long currentPrice = estimateInitialPrice(stock);
            // Shares on offer are the total supply, capped at Long.MAX_VALUE, truncated to a whole
            // number and at least 1; a supply of 0.5 gives 1. A null supply throws here and the
            // outer catch logs the skip.
            long marketStock = Math.max(1L, stock.getTotalSupply().min(java.math.BigDecimal.valueOf(Long.MAX_VALUE)).longValue());
            // The ceiling is fifty times the price but at least one above it; a price of 100 gives
            // 5000.
            long maxPrice = Math.max(currentPrice + 1L, currentPrice * 50L);

            JsonObject body = new JsonObject();
            body.addProperty("assetId", stock.getTokenId());
            body.addProperty("legacyAssetId", "city_stock:" + stock.getCityId());
            body.addProperty("cityId", stock.getCityId());
            body.addProperty("cityName", stock.getCityName());
            body.addProperty("ownerUuid", owner.getUUID().toString());
            body.addProperty("ownerName", owner.getName().getString());
            body.addProperty("displayName", stock.getDisplayName());
            body.addProperty("symbol", stock.getSymbol());
            body.addProperty("type", "CITY_STOCK");
            body.addProperty("currentPrice", currentPrice);
            body.addProperty("basePrice", currentPrice);
            body.addProperty("minPrice", 1);
            body.addProperty("maxPrice", maxPrice);
            body.addProperty("marketStock", marketStock);
            body.addProperty("quantityAvailable", marketStock);
            body.addProperty("marketBuyLimit", 1000);
            body.addProperty("marketSellLimit", 1000);
            body.addProperty("infiniteLiquidity", false);
            body.addProperty("enabled", true);
            body.addProperty("miningEnabled", stock.isMiningEnabled());
            body.addProperty("stakingEnabled", stock.isStakingEnabled());
            body.addProperty("dividendEnabled", stock.isDividendEnabled());
            body.addProperty("marketRole", "player_created_city_stock");

            JsonObject details = buildStockDetails(owner, stock, currentPrice, marketStock);
            body.add("stockDetails", details);
            // The same details go out twice, as a nested object and as a JSON string.
            body.addProperty("stockDetailsJson", details.toString());

            new WixMarketApiClient(OnlineModeManager.config())
                    .post("marketCityStockUpsertV127", body)
                    .thenAccept(result -> {
                        // Only an explicit "ok": false counts as a rejection. An empty result, or
                        // one without "ok", is logged as registered.
                        if (result.isPresent() && result.get().has("ok") && !result.get().get("ok").getAsBoolean()) {
                            LOGGER.warn("[CityStockOnline] Backend rejected city stock asset: {}", result.get());
                        } else {
                            LOGGER.info("[CityStockOnline] Registered online city stock {}", stock.getTokenId());
                        }
                    })
                    .exceptionally(ex -> {
                        LOGGER.warn("[CityStockOnline] Upsert failed: {}", ex.toString());
                        return null;
                    });
        } catch (Throwable t) {
            LOGGER.warn("[CityStockOnline] Upsert skipped: {}", t.toString());
        }
    }

    /**
     * Price is liquidity divided by supply, rounded HALF_UP to 8 decimals, truncated to a long and
     * raised to at least 1. Liquidity 5000 over supply 1000 gives 5; 500 over 1000 gives 0.5,
     * which truncates to 0 and becomes 1. A null value, a supply of zero or less, or any exception
     * yields 100.
     */
    private static long estimateInitialPrice(CityStockInfo stock) {
        try {
            java.math.BigDecimal supply = stock.getTotalSupply();
            java.math.BigDecimal liquidity = stock.getLiquidityPoolInitialSize();
            if (supply == null || liquidity == null || supply.compareTo(java.math.BigDecimal.ZERO) <= 0) return 100L;
            return Math.max(1L, liquidity.divide(supply, 8, java.math.RoundingMode.HALF_UP).longValue());
        } catch (Throwable ignored) {
            return 100L;
        }
    }

    private static JsonObject buildStockDetails(ServerPlayer owner, CityStockInfo stock, long currentPrice, long marketStock) {
        JsonObject details = new JsonObject();
        details.addProperty("symbol", stock.getSymbol());
        details.addProperty("sector", "Stadtaktie");
        details.addProperty("exchange", "VRRW Online");
        details.addProperty("cityId", stock.getCityId());
        details.addProperty("cityName", stock.getCityName());
        details.addProperty("ownerUuid", owner.getUUID().toString());
        details.addProperty("ownerName", owner.getName().getString());
        details.addProperty("growthMode", stock.getGrowthMode().name());
        details.addProperty("miningEnabled", stock.isMiningEnabled());
        details.addProperty("stakingEnabled", stock.isStakingEnabled());
        details.addProperty("dividendEnabled", stock.isDividendEnabled());
        details.addProperty("currentPrice", currentPrice);
        details.addProperty("availableShares", marketStock);
        details.addProperty("totalShares", safeLong(stock.getTotalSupply()));
        details.addProperty("circulatingSupply", safeLong(stock.getCirculatingSupply()));
        details.addProperty("reservedForSale", safeLong(stock.getReservedForSale()));
        details.addProperty("totalMined", safeLong(stock.getTotalMined()));
        details.addProperty("holderCount", stock.getHolderCount());

        // Dividend, mining and staking fields are added only when the feature is enabled and its
        // config object is present.
        if (stock.isDividendEnabled() && stock.getDividendConfig() != null) {
            details.addProperty("dividendYield", stock.getDividendConfig().getAnnualDividendPercent().doubleValue());
            details.addProperty("dividendRewardBlockId", stock.getDividendConfig().getRewardBlockId() == null ? "" : stock.getDividendConfig().getRewardBlockId());
        }
        if (stock.isMiningEnabled() && stock.getMiningConfig() != null) {
            details.addProperty("miningTotalSupply", stock.getMiningConfig().getTotalSupply());
            details.addProperty("miningDays", stock.getMiningConfig().getMinePeriodDays());
            details.addProperty("miningDailyRate", stock.getMiningConfig().getDailyMineRate().doubleValue());
        }
        if (stock.isStakingEnabled() && stock.getStakingConfig() != null) {
            details.addProperty("stakingApy", stock.getStakingConfig().getAPY().doubleValue());
            details.addProperty("stakingLockupDays", stock.getStakingConfig().getLockupPeriodDays());
        }

        // A published whitepaper is used as is; otherwise a generated description is sent. Either
        // one is cut to 1800 characters.
        String whitepaper = stock.isWhitepaperPublished() ? stock.getWhitepaperDescription() : stock.generateWhitepaperDescription();
        details.addProperty("whitepaper", trim(whitepaper, 1800));

        // Any failure reading the pool drops only the AMM fields; the rest of the details is still
        // returned.
        try {
            LiquidityPool pool = LiquidityPoolStorage.getInstance().getPool(stock.getTokenId());
            if (pool != null) {
                details.addProperty("ammReserveShares", pool.getReserve0().doubleValue());
                details.addProperty("ammReserveV", pool.getReserve1().doubleValue());
                details.addProperty("ammPrice", pool.getPrice0In1().doubleValue());
                details.addProperty("ammLiquidity", pool.getLiquidity().doubleValue());
                details.addProperty("ammGrowthMode", pool.getGrowthMode().name());
                JsonArray history = new JsonArray();
                for (LiquidityPool.PricePoint point : pool.getPriceHistory(48)) {
                    // Each history price is rounded to the nearest whole number and raised to at
                    // least 1.
                    history.add(Math.max(1L, Math.round(point.price)));
                }
                details.add("history24h", history);
            }
        } catch (Throwable ignored) {
        }
        return details;
    }

    private static long safeLong(java.math.BigDecimal value) {
        // Null and negative values become 0; larger ones are capped at Long.MAX_VALUE and lose
        // their fraction.
        try { return value == null ? 0L : Math.max(0L, value.min(java.math.BigDecimal.valueOf(Long.MAX_VALUE)).longValue()); }
        catch (Throwable ignored) { return 0L; }
    }

    private static String trim(String text, int max) {
        if (text == null || text.isBlank()) return "";
        // Only carriage returns are replaced, other whitespace is kept, and the cut adds no
        // ellipsis, unlike the inbox poller's shortText.
        String cleaned = text.replace('\r', ' ').trim();
        return cleaned.length() <= max ? cleaned : cleaned.substring(0, max);
    }
}
