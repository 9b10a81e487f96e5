/*
 * Client-to-server payload carrying every setting for a new city stock, plus a server handler that
 * checks the settings and creates the token, pool and market entry. Decoding caps or rejects each
 * string and range-checks each long and int, throwing DecoderException so a malformed packet fails
 * before any handling. BigDecimals travel as plain strings. The handler checks city ownership, a
 * non-blank name and symbol, value ranges and pool shares. It then builds a CityStockInfo with
 * optional mining, staking and dividends and a TokenDistribution. Finally it registers the token
 * and a liquidity pool, creates the stock in StockMarketSystem and submits it to the online
 * bridge.
 */
package com.fenravan.iv.net.c2s.economy;

import com.fenravan.iv.city.City;
import com.fenravan.iv.city.CityDataManager;
import com.fenravan.iv.crypto.liquidity.LiquidityPool;
import com.fenravan.iv.crypto.liquidity.LiquidityPoolStorage;
import com.fenravan.iv.crypto.tokens.CityStockInfo;
import com.fenravan.iv.crypto.tokens.TokenDistribution;
import com.fenravan.iv.economy.stock.StockMarketSystem;
import com.fenravan.iv.globalmarket.v127.CityStockOnlineBridgeV127;
import com.fenravan.iv.util.MessageUtil;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;

import java.math.BigDecimal;
import java.util.UUID;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client→Server packet that creates a city stock for a city owned by the sender.
 */
public record CreateCityStockC2S(
        String cityId,
        String stockName,
        String stockSymbol,
        BigDecimal initialSupply,
        BigDecimal initialLiquidity,
        boolean miningEnabled,
        long miningTotalSupply,
        long miningPeriodDays,
        boolean stakingEnabled,
        BigDecimal stakingAPY,
        long stakingLockupDays,
        boolean dividendEnabled,
        BigDecimal dividendAnnualPercent,
        BigDecimal liquidityPoolPercent,
        BigDecimal miningPoolPercent,
        BigDecimal stakingPoolPercent,
        BigDecimal dividendPoolPercent,
        BigDecimal publicSalePercent,
        BigDecimal preMinePercent,
        BigDecimal miningDifficulty,
        long halvingIntervalDays,
        int preMineReleaseDays
) implements CustomPacketPayload {

    private static final Logger LOGGER = LoggerFactory.getLogger(CreateCityStockC2S.class);

    public static final CustomPacketPayload.Type<CreateCityStockC2S> TYPE =
            new CustomPacketPayload.Type<>(
                    ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "create_city_stock")
            );

    // ── Input limits ─────────────────────────────────────────────────────────
    private static final int MAX_BD_STR = 32;
    /**
     * Applies to both cityId and stockName; a UUID string is 36 characters, so a valid city id
     * always fits.
     */
    private static final int MAX_NAME_STR = 48;
    /**
     * 10^14, the same bound as MAX_SUPPLY_RAW. It is applied to initialSupply in the handler
     * rather than at decode.
     */
    private static final BigDecimal MAX_TOKEN_SUPPLY = new BigDecimal("100000000000000");
    private static final BigDecimal MAX_LIQUIDITY = new BigDecimal("100000000000000");
    private static final BigDecimal MAX_STAKING_APY = new BigDecimal("1000");
    private static final BigDecimal MAX_DIVIDEND_PERCENT = new BigDecimal("100");
    private static final BigDecimal MAX_MINING_DIFFICULTY = new BigDecimal("1000000");
    /**
     * 18250 equals 50 × 365. It bounds every day count, and decode also uses it as the int limit
     * for preMineReleaseDays.
     */
    private static final long MAX_DAYS = 18250L;
    /**
     * Raw long ceiling for miningTotalSupply, checked while decoding.
     */
    private static final long MAX_SUPPLY_RAW = 100_000_000_000_000L;

    /**
     * Reads up to 512 UTF-8 characters but accepts only 1 to 32. For example "1E+5" passes and
     * becomes 100000, while "" or a 40-digit string throws before parsing. Parse failures are
     * rethrown as DecoderException, so a bad number rejects the whole packet instead of surfacing
     * in the handler.
     */
    private static BigDecimal readBd(ByteBuf buf) {
        String s = ByteBufCodecs.stringUtf8(512).decode(buf);
        if (s == null || s.length() == 0 || s.length() > MAX_BD_STR) {
            throw new DecoderException("BigDecimal str length out of bounds: " + (s == null ? -1 : s.length()));
        }
        try {
            return new BigDecimal(s);
        } catch (NumberFormatException e) {
            throw new DecoderException("invalid BigDecimal: " + e.getMessage());
        }
    }

    /**
     * Unlike readBd, over-long strings are cut rather than rejected. For example, a 20-character
     * symbol with max 16 keeps its first 16 characters. Anything beyond 512 still fails inside the
     * underlying decode.
     */
    private static String readBounded(ByteBuf buf, int max) {
        String s = ByteBufCodecs.stringUtf8(512).decode(buf);
        if (s == null) return "";
        return s.length() > max ? s.substring(0, max) : s;
    }

    /**
     * Negative values fail too, since every caller passes 0 as the minimum. The field name goes
     * into the exception text so the failing field shows up in logs.
     */
    private static long readBoundedLong(ByteBuf buf, long min, long max, String fieldName) {
        long v = ByteBufCodecs.VAR_LONG.decode(buf);
        if (v < min || v > max) throw new DecoderException("CreateCityStockC2S." + fieldName + " out of range: " + v);
        return v;
    }

    /**
     * Same check as readBoundedLong but for a VarInt. The (int) MAX_DAYS cast is exact because
     * 18250 fits an int.
     */
    private static int readBoundedInt(ByteBuf buf, int min, int max, String fieldName) {
        int v = ByteBufCodecs.VAR_INT.decode(buf);
        if (v < min || v > max) throw new DecoderException("CreateCityStockC2S." + fieldName + " out of range: " + v);
        return v;
    }

    /**
     * Inclusive at both ends, and null counts as out of range. Any null BigDecimal therefore fails
     * validation instead of throwing.
     */
    private static boolean between(BigDecimal value, BigDecimal min, BigDecimal max) {
        return value != null && value.compareTo(min) >= 0 && value.compareTo(max) <= 0;
    }

    /**
     * Inclusive 0 to 100: 0 and 100 pass, -0.01 and 100.01 do not.
     */
    private static boolean percent(BigDecimal value) {
        return between(value, BigDecimal.ZERO, BigDecimal.valueOf(100));
    }

    /**
     * Nulls are skipped rather than treated as errors. For example, add(40, 30, null) gives 70. A
     * null share is still rejected separately by percent.
     */
    private static BigDecimal add(BigDecimal... values) {
        BigDecimal sum = BigDecimal.ZERO;
        for (BigDecimal value : values) {
            if (value != null) sum = sum.add(value);
        }
        return sum;
    }

    public static final StreamCodec<ByteBuf, CreateCityStockC2S> CODEC =
            new StreamCodec<>() {
                // The read order must match encode field by field, since nothing on the wire
                // labels the fields. Name and city id are capped at 48 characters and the symbol
                // at 16.
                @Override public CreateCityStockC2S decode(ByteBuf buf) {
                    return new CreateCityStockC2S(
                            readBounded(buf, MAX_NAME_STR),
                            readBounded(buf, MAX_NAME_STR),
                            readBounded(buf, 16),
                            readBd(buf),  // initialSupply
                            readBd(buf),  // initialLiquidity
                            ByteBufCodecs.BOOL.decode(buf),  // miningEnabled
                            readBoundedLong(buf, 0L, MAX_SUPPLY_RAW, "miningTotalSupply"),
                            readBoundedLong(buf, 0L, MAX_DAYS, "miningPeriodDays"),
                            ByteBufCodecs.BOOL.decode(buf),  // stakingEnabled
                            readBd(buf),  // stakingAPY
                            readBoundedLong(buf, 0L, MAX_DAYS, "stakingLockupDays"),
                            ByteBufCodecs.BOOL.decode(buf),  // dividendEnabled
                            readBd(buf),  // dividendAnnualPercent
                            readBd(buf),  // liquidityPoolPercent
                            readBd(buf),  // miningPoolPercent
                            readBd(buf),  // stakingPoolPercent
                            readBd(buf),  // dividendPoolPercent
                            readBd(buf),  // publicSalePercent
                            readBd(buf),  // preMinePercent
                            readBd(buf),  // miningDifficulty
                            readBoundedLong(buf, 0L, MAX_DAYS, "halvingIntervalDays"),
                            readBoundedInt(buf, 0, (int) MAX_DAYS, "preMineReleaseDays")
                    );
                }
                // Every BigDecimal is sent with toPlainString, so 1E+3 goes out as "1000". A value
                // whose plain form exceeds 32 characters is therefore rejected by readBd on the
                // receiving side. Each BigDecimal field must be non-null here.
                @Override public void encode(ByteBuf buf, CreateCityStockC2S p) {
                    ByteBufCodecs.stringUtf8(512).encode(buf, p.cityId);
                    ByteBufCodecs.stringUtf8(512).encode(buf, p.stockName);
                    ByteBufCodecs.stringUtf8(512).encode(buf, p.stockSymbol);
                    ByteBufCodecs.stringUtf8(512).encode(buf, p.initialSupply.toPlainString());
                    ByteBufCodecs.stringUtf8(512).encode(buf, p.initialLiquidity.toPlainString());
                    ByteBufCodecs.BOOL.encode(buf, p.miningEnabled);
                    ByteBufCodecs.VAR_LONG.encode(buf, p.miningTotalSupply);
                    ByteBufCodecs.VAR_LONG.encode(buf, p.miningPeriodDays);
                    ByteBufCodecs.BOOL.encode(buf, p.stakingEnabled);
                    ByteBufCodecs.stringUtf8(512).encode(buf, p.stakingAPY.toPlainString());
                    ByteBufCodecs.VAR_LONG.encode(buf, p.stakingLockupDays);
                    ByteBufCodecs.BOOL.encode(buf, p.dividendEnabled);
                    ByteBufCodecs.stringUtf8(512).encode(buf, p.dividendAnnualPercent.toPlainString());
                    ByteBufCodecs.stringUtf8(512).encode(buf, p.liquidityPoolPercent.toPlainString());
                    ByteBufCodecs.stringUtf8(512).encode(buf, p.miningPoolPercent.toPlainString());
                    ByteBufCodecs.stringUtf8(512).encode(buf, p.stakingPoolPercent.toPlainString());
                    ByteBufCodecs.stringUtf8(512).encode(buf, p.dividendPoolPercent.toPlainString());
                    ByteBufCodecs.stringUtf8(512).encode(buf, p.publicSalePercent.toPlainString());
                    ByteBufCodecs.stringUtf8(512).encode(buf, p.preMinePercent.toPlainString());
                    ByteBufCodecs.stringUtf8(512).encode(buf, p.miningDifficulty.toPlainString());
                    ByteBufCodecs.VAR_LONG.encode(buf, p.halvingIntervalDays);
                    ByteBufCodecs.VAR_INT.encode(buf, p.preMineReleaseDays);
                }
            };

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(CreateCityStockC2S packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            // On the server the player's level is a ServerLevel, which CityDataManager and
            // StockMarketSystem need.
            ServerLevel level = (ServerLevel) player.level();

            try {
                // A malformed id makes UUID.fromString throw. The catch below logs it, and the
                // player gets no message.
                UUID finalCityId = UUID.fromString(packet.cityId);
                City city = CityDataManager.getInstance(level).getCity(finalCityId);
                // One message covers both a missing city and a foreign owner.
                if (city == null || !city.getOwnerId().equals(player.getUUID())) {
                    MessageUtil.sendError(player,
                            "§cDu besitzt diese Stadt nicht oder sie wurde nicht gefunden.");
                    return;
                }

                if (packet.stockName == null || packet.stockName.isBlank() ||
                        packet.stockSymbol == null || packet.stockSymbol.isBlank()) {
                    MessageUtil.sendError(player,
                            "§cName und Symbol der Stadtaktie sind Pflicht.");
                    return;
                }

                // Staking APY and dividend percent are checked only when their feature is enabled,
                // so their values are ignored otherwise. Supply and liquidity must be at least 1,
                // for example 0.5 fails, and mining difficulty must be at least 0.0001.
                if (!between(packet.initialSupply, BigDecimal.ONE, MAX_TOKEN_SUPPLY) ||
                        !between(packet.initialLiquidity, BigDecimal.ONE, MAX_LIQUIDITY) ||
                        (packet.stakingEnabled && !between(packet.stakingAPY, BigDecimal.ZERO, MAX_STAKING_APY)) ||
                        (packet.dividendEnabled && !between(packet.dividendAnnualPercent,
                                BigDecimal.ZERO, MAX_DIVIDEND_PERCENT)) ||
                        !between(packet.miningDifficulty, new BigDecimal("0.0001"), MAX_MINING_DIFFICULTY)) {
                    MessageUtil.sendError(player,
                            "§cUngueltige Stadtaktien-Werte.");
                    return;
                }

                // The sum is taken before the per-share checks, so a null share adds nothing here
                // and is caught by percent below.
                BigDecimal allocationTotal = add(
                        packet.liquidityPoolPercent,
                        packet.miningPoolPercent,
                        packet.stakingPoolPercent,
                        packet.dividendPoolPercent,
                        packet.publicSalePercent,
                        packet.preMinePercent
                );
                // Each share must lie in 0 to 100 and the total must be above 0 and at most 100.
                // For example, 50+20+10+5+10+5 = 100 passes, 60+50 = 110 fails, and a total below
                // 100 such as 30 is allowed.
                if (!percent(packet.liquidityPoolPercent) || !percent(packet.miningPoolPercent) ||
                        !percent(packet.stakingPoolPercent) || !percent(packet.dividendPoolPercent) ||
                        !percent(packet.publicSalePercent) || !percent(packet.preMinePercent) ||
                        allocationTotal.compareTo(BigDecimal.ZERO) <= 0 ||
                        allocationTotal.compareTo(BigDecimal.valueOf(100)) > 0) {
                    MessageUtil.sendError(player,
                            "§cPool-Prozente muessen zwischen 0 und 100 liegen.");
                    return;
                }

                LiquidityPoolStorage cryptoStorage = LiquidityPoolStorage.getInstance();
                // The id depends only on the city, so every stock created for the same city uses
                // the same token id.
                String tokenId = "city_" + finalCityId.toString();

                CityStockInfo stockInfo = new CityStockInfo(
                        tokenId, packet.stockName, packet.stockSymbol,
                        player.getUUID(), finalCityId.toString(), city.getCityName(),
                        packet.initialSupply, packet.initialLiquidity);

                // The mining, staking and dividend values are applied only when their flag is set;
                // otherwise the decoded numbers are dropped.
                if (packet.miningEnabled) {
                    stockInfo.enableMining(packet.miningTotalSupply, packet.miningPeriodDays);
                }
                if (packet.stakingEnabled) {
                    stockInfo.enableStaking(packet.stakingAPY, packet.stakingLockupDays);
                }
                if (packet.dividendEnabled) {
                    stockInfo.enableDividends(packet.dividendAnnualPercent, null);
                }

                TokenDistribution distribution =
                    new TokenDistribution(
                        packet.liquidityPoolPercent,
                        packet.miningPoolPercent,
                        packet.stakingPoolPercent,
                        packet.dividendPoolPercent,
                        packet.publicSalePercent,
                        packet.preMinePercent);
                // The release period must be set on the distribution before the distribution is
                // attached to the stock info.
                distribution.setPreMineReleaseDays(packet.preMineReleaseDays);
                stockInfo.setTokenDistribution(distribution);

                // The token is registered before its pool is built, and the pool refers to it by
                // tokenId.
                cryptoStorage.registerToken(stockInfo);

                // The pool is funded with the public sale portion worked out by the distribution,
                // not with the whole initial supply.
                BigDecimal publicSaleAmount =
                    distribution.calculatePoolAmount(packet.initialSupply, "publicsale");

                LiquidityPool pool =
                    new LiquidityPool(
                        tokenId, tokenId, "BASE_CURRENCY",
                        publicSaleAmount, packet.initialLiquidity, 8);
                cryptoStorage.registerPool(pool);

                // longValue drops any fraction, so a public sale amount of 1234.9 becomes 1234 in
                // the market system.
                StockMarketSystem.get(level).createCityStock(
                        finalCityId, packet.stockName, packet.stockSymbol, publicSaleAmount.longValue()
                );

                CityStockOnlineBridgeV127
                        .submitCreatedCityStock(level, player, stockInfo);

                MessageUtil.sendSuccess(player,
                        "§a✓ Stadtaktie erstellt: §f" + packet.stockName);

            } catch (Exception e) {
                // Any failure, including a malformed city id, is only logged and the player sees
                // no message. Registrations finished before the exception stay in place, because
                // nothing here undoes them.
                LOGGER.error("[CreateCityStockC2S] Error", e);
            }
        });
    }
}
