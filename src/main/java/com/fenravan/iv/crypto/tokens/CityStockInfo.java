/*
 * Holds one city's share token on top of TokenInfo's supply and holder data, adding opt-in mining,
 * staking and dividend features. Each feature keeps its settings in a nested config object and is
 * switched by its own enabled flag. Mining grants go through tryMine, which enforces a per-day
 * window and a lifetime cap and updates the mined counters together, while the calculate methods
 * only compute amounts and change no balances. generateWhitepaperDescription renders all of this
 * into a German text report, adding live figures read from the shared liquidity pool storage by
 * tokenId. toNBT and fromNBT write and rebuild the full state, including holders and the dividend
 * history, and most mutators stamp lastModificationTime.
 */
package com.fenravan.iv.crypto.tokens;

import com.fenravan.iv.crypto.liquidity.LiquidityPool;
import com.fenravan.iv.crypto.liquidity.LiquidityPoolStorage;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

public class CityStockInfo extends TokenInfo {
    private String cityId;
    private String cityName;
    /**
     * Kept as passed in and written to NBT; nothing in this class reads it to build or size the
     * pool.
     */
    private BigDecimal liquidityPoolInitialSize; 
    /**
     * Starts at half the initial supply and is replaced by the saved value on load; no method here
     * changes it afterwards.
     */
    private BigDecimal reservedForSale;          

    /**
     * tryMine raises this and totalMined by the same amount, but addMintedFromMining raises only
     * this one, so the two can differ; the daily and lifetime caps read totalMined.
     */
    private BigDecimal mintedFromMining = BigDecimal.ZERO; 
    private BigDecimal totalMined = BigDecimal.ZERO;      
    
    /**
     * Day number of the current mining window, compared with the server day passed to tryMine;
     * minedToday counts what was granted within that day and restarts at zero when the day
     * changes.
     */
    private long currentMiningDay = 0; 
    private BigDecimal minedToday = BigDecimal.ZERO;    
    
    /**
     * Newest payout first, capped at 15 entries by recordDividend; the whitepaper shows only the
     * first five.
     */
    private final List<DividendPayout> lastDividends = new ArrayList<>();
    private TokenDistribution tokenDistribution;
    
    private MiningConfig miningConfig;
    private boolean miningEnabled = false;
    
    private StakingConfig stakingConfig;
    private boolean stakingEnabled = false;
    
    private DividendConfig dividendConfig;
    private boolean dividendEnabled = false;
    
    /**
     * Growth mode feeds only the whitepaper's risk, volatility and holding-period texts; no amount
     * calculated in this class depends on it.
     */
    public enum GrowthMode {
        CONSERVATIVE,  MODERATE,      PUMP           
    }
    
    private GrowthMode growthMode = GrowthMode.MODERATE;
    private String whitepaperDescription;
    private boolean whitepaperPublished = false;
    
    /**
     * Every feature starts disabled with default configs, and fromNBT reuses this constructor
     * before overwriting most fields. BigDecimal.divide without a scale needs an exact result,
     * which halving always gives, e.g. 1,000,001 becomes 500,000.5.
     */
    public CityStockInfo(String tokenId, String displayName, String symbol, UUID ownerUUID, String cityId, String cityName, BigDecimal initialSupply, BigDecimal initialLiquidity) {
        super(tokenId, displayName, symbol, ownerUUID, initialSupply);
        this.cityId = cityId;
        this.cityName = cityName;
        this.liquidityPoolInitialSize = initialLiquidity;
        this.reservedForSale = initialSupply.divide(BigDecimal.valueOf(2));
        this.miningConfig = new MiningConfig();
        this.stakingConfig = new StakingConfig();
        this.dividendConfig = new DividendConfig();
        this.tokenDistribution = new TokenDistribution();
    }
    
    /**
     * Rate example: 200,000 over 100 days gives 2000.00000000 per day. Cap example: with
     * totalSupply 1,000,000 and nothing mined, maxSupply becomes 1,200,000. Calling again
     * recomputes rate and cap from the new arguments but does not reset totalMined, so earlier
     * grants still count against the new mining total in tryMine. A period of zero or less leaves
     * the previous rate in place.
     */
    public void enableMining(long totalSupplyMine, long minePeriodDays) {
        this.miningEnabled = true;
        this.miningConfig.setTotalSupply(totalSupplyMine);
        this.miningConfig.setMinePeriodDays(minePeriodDays);
        this.miningConfig.calculateDailyMineRate();
        // The cap is the supply not created by mining plus what mining may create in all.
        this.maxSupply = this.totalSupply.subtract(this.totalMined).add(BigDecimal.valueOf(totalSupplyMine));
        this.lastModificationTime = System.currentTimeMillis();
    }
    
    /**
     * Only the flag changes; config, counters and maxSupply stay, so tryMine continues from the
     * same totals once mining is enabled again.
     */
    public void disableMining() {
        this.miningEnabled = false;
        this.lastModificationTime = System.currentTimeMillis();
    }
    
    /**
     * Scales the per-day rate by the miner count, e.g. 2000 × 3 = 6000; unlike tryMine it checks
     * neither the daily window nor the remaining mining total.
     */
    public BigDecimal calculateDailyMiningReward(int activeMinerCount) {
        if (!miningEnabled || activeMinerCount <= 0) {
            return BigDecimal.ZERO;
        }
        BigDecimal dailyRate = miningConfig.getDailyMineRate();
        return dailyRate.multiply(BigDecimal.valueOf(activeMinerCount));
    }
    
    /**
     * Overwrites both staking settings on each call; the StakingConfig defaults apply only until
     * this is first called.
     */
    public void enableStaking(BigDecimal apy, long lockupPeriodDays) {
        this.stakingEnabled = true;
        this.stakingConfig.setAPY(apy);
        this.stakingConfig.setLockupPeriodDays(lockupPeriodDays);
        this.lastModificationTime = System.currentTimeMillis();
    }
    
    public void disableStaking() {
        this.stakingEnabled = false;
        this.lastModificationTime = System.currentTimeMillis();
    }
    
    /**
     * Simple interest, linear in days with no compounding: 1000 staked at an APY of 10 gives 10000
     * / 36500 = 0.27397260 per day after rounding to 8 places, so 30 days return 8.21917800.
     * Returns zero while staking is disabled, whatever the inputs.
     */
    public BigDecimal calculateStakingReward(BigDecimal stakedAmount, long daysLocked) {
        if (!stakingEnabled) return BigDecimal.ZERO;
        // APY is a percentage per year: divide by 100 * 365 for the daily share
        BigDecimal dailyReward = stakedAmount.multiply(stakingConfig.getAPY()).divide(BigDecimal.valueOf(36500), 8, RoundingMode.HALF_UP);
        return dailyReward.multiply(BigDecimal.valueOf(daysLocked));
    }
    
    /**
     * The reward block id is only stored in the config; apart from persistence and its getter
     * nothing in this class reads it.
     */
    public void enableDividends(BigDecimal annualDividendPercent, String rewardBlockId) {
        this.dividendEnabled = true;
        this.dividendConfig.setAnnualDividendPercent(annualDividendPercent);
        this.dividendConfig.setRewardBlockId(rewardBlockId);
        this.lastModificationTime = System.currentTimeMillis();
    }
    
    public void disableDividends() {
        this.dividendEnabled = false;
        this.lastModificationTime = System.currentTimeMillis();
    }
    
    /**
     * Splits one day's dividend over holders by balance share: with totalSupply 1,000,000 at 5
     * percent a year the day's pool is 136.98630137, and a holder of 250,000 gets share 0.25000000
     * and about 34.2466. Shares are rounded to 8 places, so the rewards need not add up exactly to
     * the pool, and holders whose reward is zero or less are left out of the map. Nothing is paid
     * or recorded here; recordDividend is a separate step.
     */
    public Map<UUID, BigDecimal> calculateDailyDividends(List<String> availableItems, Map<String, Integer> itemQuantities) {
        Map<UUID, BigDecimal> dividends = new HashMap<>();
        if (!dividendEnabled || holders.isEmpty()) return dividends;
        BigDecimal totalReward = dividendConfig.calculateDailyDividendAmount(totalSupply);
        holders.forEach((uuid, balance) -> {
            BigDecimal percentage = balance.divide(totalSupply, 8, RoundingMode.HALF_UP);
            BigDecimal reward = totalReward.multiply(percentage);
            if (reward.compareTo(BigDecimal.ZERO) > 0) dividends.put(uuid, reward);
        });
        return dividends;
    }
    
    /**
     * Affects only the whitepaper texts; a null mode would make the switch in formatGrowthMode
     * throw when the whitepaper is rendered.
     */
    public void setGrowthMode(GrowthMode mode) {
        this.growthMode = mode;
        this.lastModificationTime = System.currentTimeMillis();
    }
    
    @Override
    public String generateWhitepaperDescription() {
        StringBuilder wp = new StringBuilder();
        
        wp.append("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\n");
        wp.append("✨ ").append(displayName).append(" (").append(symbol).append(") WHITEPAPER\n");
        wp.append("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\n\n");

        wp.append("\uD83D\uDCCD ALLGEMEINE INFORMATIONEN:\n");
        wp.append("   Stadt: ").append(cityName).append("\n");
        // Shows only the first 8 characters of the owner's UUID; a null owner prints a fixed
        // placeholder instead.
        wp.append("   Besitzer: ").append(ownerUUID != null ? ownerUUID.toString().substring(0, 8) : "System").append("\n");
        wp.append("   Erstellt am: ").append(new SimpleDateFormat("dd.MM.yyyy").format(new Date(creationTime))).append("\n\n");

        wp.append("\uD83D\uDCCA TOKENOMICS (GESAMT-ANGEBOT):\n");
        // longValue drops any fraction before formatting with grouping separators, whereas the
        // circulating supply below keeps two decimals.
        wp.append("   Max. Vorrat:   ").append(String.format("%,d", maxSupply.longValue())).append(" ").append(symbol).append("\n");
        wp.append("   Initial Supply: ").append(String.format("%,d", totalSupply.longValue())).append(" ").append(symbol).append("\n");
        wp.append("   In Umlauf:      ").append(String.format("%,.2f", circulatingSupply)).append(" ").append(symbol).append("\n\n");

        wp.append("\uD83D\uDCA7 MARKT-LIQUIDITÄT (AMM POOL):\n");
        // Looked up on every call, so figures reflect the pool at render time; reserve0 is printed
        // as the share side and reserve1 as the currency side.
        LiquidityPool pool = LiquidityPoolStorage.getInstance().getPool(tokenId);
        if (pool != null) {
            BigDecimal resTokens = pool.getReserve0();
            BigDecimal resCurrency = pool.getReserve1();
            wp.append("   Aktien im Pool:   ").append(String.format("%,.2f", resTokens)).append(" ").append(symbol).append("\n");
            wp.append("   Währung im Pool:  ").append(String.format("%,.2f", resCurrency)).append(" V\n");
            wp.append("   Aktueller Preis:  ").append(String.format("%,.2f", pool.getPrice0In1())).append(" V / ").append(symbol).append("\n");
            // Market cap is price times circulating supply, e.g. 2.5 V per share × 40,000
            // circulating = 100,000 V.
            wp.append("   Marktkapitalisierung: ").append(String.format("%,.2f", pool.getPrice0In1().multiply(circulatingSupply))).append(" V\n");
        } else {
            wp.append("   Pool-Status: Initialisierung ausstehend...\n");
        }
        wp.append("\n");
        
        wp.append("\uD83D\uDCC8 POOL-VERTEILUNG:\n");
        // The five shares are printed as stored in tokenDistribution; nothing here checks that
        // they add up to 100.
        wp.append(String.format("   • Handelbar:  %s%% (Öffentlicher Markt)\n", tokenDistribution.getPublicSalePercent()));
        wp.append(String.format("   • Mining:     %s%% (Arbeitsbelohnung)\n", tokenDistribution.getMiningPoolPercent()));
        wp.append(String.format("   • Staking:    %s%% (Anlegerbelohnung)\n", tokenDistribution.getStakingPoolPercent()));
        wp.append(String.format("   • Dividende:  %s%% (Stadt-Gewinnbeteiligung)\n", tokenDistribution.getDividendPoolPercent()));
        wp.append(String.format("   • Pre-Mine:   %s%% (Stadt-Besitz)\n", tokenDistribution.getPreMinePercent()));
        wp.append("\n");
        
        wp.append("\uD83C\uDFAF RISIKOPROFIL:\n");
        wp.append("   Wachstumsmodus: ").append(formatGrowthMode(growthMode)).append("\n");
        wp.append("   Risiko-Level:   ").append(getRiskLevel()).append("\n");
        wp.append("   Volatilität:    ").append(getVolatilityLevel()).append("\n");
        wp.append("   Halteempfehlung: ").append(getRecommendedHoldingPeriod()).append("\n\n");
        
        wp.append("⚙\uFE0F DEFI-KONFIGURATION:\n");
        if (miningEnabled && miningConfig != null) {
            wp.append("   ⛏ Mining: ✓ AKTIV\n");
            wp.append("      Mining-Pool gesamt:  ").append(String.format("%,d", miningConfig.getTotalSupply())).append(" ").append(symbol).append("\n");
            wp.append("      Mining-Zeitraum:     ").append(miningConfig.getMinePeriodDays()).append(" Tage\n");
            wp.append("      Tägliche Rate:       ").append(String.format("%,.4f", miningConfig.getDailyMineRate())).append(" ").append(symbol).append("/Tag\n");
            wp.append("      Bereits gemint:      ").append(String.format("%,.4f", totalMined)).append(" ").append(symbol).append("\n");
            // Remaining is the mining total minus totalMined, e.g. 200,000 − 35,500 = 164,500, the
            // same numbers tryMine uses for its lifetime cap.
            BigDecimal remaining = BigDecimal.valueOf(miningConfig.getTotalSupply()).subtract(totalMined);
            wp.append("      Verbleibend:         ").append(String.format("%,.4f", remaining)).append(" ").append(symbol).append("\n");
        } else {
            wp.append("   ⛏ Mining: ✗ DEAKTIVIERT\n");
        }
        
        if (stakingEnabled && stakingConfig != null) {
            wp.append("   \uD83D\uDD12 Staking: ✓ AKTIV\n");
            wp.append("      APY:            ").append(stakingConfig.getAPY()).append("%\n");
            wp.append("      Lockup-Periode: ").append(stakingConfig.getLockupPeriodDays()).append(" Tage\n");
        } else {
            wp.append("   \uD83D\uDD12 Staking: ✗ DEAKTIVIERT\n");
        }
        
        if (dividendEnabled && dividendConfig != null) {
            wp.append("   \uD83D\uDCB5 Dividende: ✓ AKTIV\n");
            wp.append("      Jährliche Rate: ").append(dividendConfig.getAnnualDividendPercent()).append("% p.a.\n");
            // Same daily figure that calculateDailyDividends splits across holders.
            BigDecimal dailyDiv = dividendConfig.calculateDailyDividendAmount(totalSupply);
            wp.append("      Tägliche Ausschüttung: ").append(String.format("%,.2f", dailyDiv)).append(" V\n");
        } else {
            wp.append("   \uD83D\uDCB5 Dividende: ✗ DEAKTIVIERT\n");
        }
        wp.append("\n");
        
        wp.append("\uD83D\uDC65 INVESTOREN:\n");
        wp.append("   Anzahl Halter: ").append(getHolderCount()).append("\n");
        // Up to five holders; rank labels count from 1 in list order, and the owner's row gets the
        // founder label instead of its rank.
        List<TokenInfo.HolderInfo> topHolders = getTopHolders(5);
        if (!topHolders.isEmpty()) {
            wp.append("   Top-Investoren:\n");
            for (int i = 0; i < topHolders.size(); i++) {
                TokenInfo.HolderInfo holder = topHolders.get(i);
                String label = holder.isOwner(ownerUUID) ? "[GRÜNDER]" : "#" + (i+1);
                wp.append(" ").append(label).append(": ").append(String.format("%,.2f", holder.balance)).append(" ").append(symbol).append("\n");
            }
        }
        wp.append("\n");

        wp.append("ℹ\uFE0F PREISBILDUNG:\n");
        wp.append("   Der Preis dieser Aktie bildet sich rein mathematisch durch das \n");
        wp.append("   Verhältnis von Aktien zu Währung im Liquiditäts-Pool (x * y = k).\n");
        wp.append("   Käufe erhöhen den Preis, Verkäufe senken ihn. Je geringer \n");
        wp.append("   das Angebot im Pool, desto stärker schwankt der Preis.\n");
        // The fee is fixed text here and is not read from the pool.
        wp.append("   Handelsgebühr: 0.3% pro Transaktion\n\n");
        
        if (!lastDividends.isEmpty()) {
            wp.append("\uD83D\uDCB0 LETZTE DIVIDENDEN:\n");
            // Because lastDividends is newest first, this shows the five most recent payouts, each
            // with time and amount but not the receiving player.
            for (int i = 0; i < Math.min(lastDividends.size(), 5); i++) {
                DividendPayout dp = lastDividends.get(i);
                String date = new SimpleDateFormat("dd.MM HH:mm").format(new Date(dp.timestamp));
                wp.append(" • ").append(date).append(": ").append(String.format("%.2f", dp.amount)).append(" V ausgeschüttet\n");
            }
            wp.append("\n");
        }
        
        if (whitepaperDescription != null && !whitepaperDescription.isBlank()) {
            wp.append("\uD83D\uDCDD BESCHREIBUNG DES GRÜNDERS:\n");
            // Each newline in the founder text gets three spaces after it so continuation lines
            // are indented; the first line gets only one leading space.
            wp.append(" ").append(whitepaperDescription.replace("\n", "\n   ")).append("\n\n");
        }
        
        wp.append("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\n");
        wp.append("⚠\uFE0F  DISCLAIMER: Dies ist eine In-Game Simulation.\n");
        wp.append("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\n");

        return wp.toString();
    }
    
    /**
     * The switch expression covers all three constants, so adding a GrowthMode without a case here
     * stops compilation.
     */
    private String formatGrowthMode(GrowthMode mode) {
        return switch (mode) {
            case CONSERVATIVE -> "\uD83D\uDFE2 Konservativ (stabiler Anstieg, niedrige Volatilität)";
            case MODERATE -> "\uD83D\uDFE1 Moderat (ausgewogenes Risiko/Gewinn)";
            case PUMP -> "\uD83D\uDD34 Pump-Ready (hohes Risiko, großes Potenzial)";
        };
    }
    
    /**
     * Score: PUMP 3, MODERATE 1, CONSERVATIVE 0, plus 1 for mining and minus 1 each for staking
     * and dividends, so it ranges from −2 to 4. Example: PUMP with mining and staking scores 3 and
     * lands in the top tier; PUMP with staking and dividends scores 1 and lands in the third tier;
     * zero or below gives the lowest tier.
     */
    private String getRiskLevel() {
        int riskScore = 0;
        if (growthMode == GrowthMode.PUMP) riskScore += 3;
        else if (growthMode == GrowthMode.MODERATE) riskScore += 1;
        
        if (miningEnabled) riskScore += 1;
        if (stakingEnabled) riskScore -= 1;
        if (dividendEnabled) riskScore -= 1;
        
        if (riskScore >= 3) return "\uD83D\uDD34 SEHR HOCH";
        if (riskScore >= 2) return "\uD83D\uDFE0 HOCH";
        if (riskScore >= 1) return "\uD83D\uDFE1 MITTEL";
        return "\uD83D\uDFE2 NIEDRIG";
    }
    
    /**
     * Depends on growth mode alone, unlike getRiskLevel which also weighs the enabled features.
     */
    private String getVolatilityLevel() {
        if (growthMode == GrowthMode.PUMP) return "\uD83D\uDD34 SEHR HOCH";
        if (growthMode == GrowthMode.MODERATE) return "\uD83D\uDFE1 MITTEL";
        return "\uD83D\uDFE2 NIEDRIG";
    }
    
    /**
     * Staking takes precedence: while it is enabled the lockup days are quoted whatever the growth
     * mode.
     */
    private String getRecommendedHoldingPeriod() {
        if (stakingEnabled) return "Mindestens " + stakingConfig.getLockupPeriodDays() + " Tage (Lockup-Periode)";
        if (growthMode == GrowthMode.PUMP) return "3-6 Monate (hohes kurzfristiges Potenzial)";
        return "6+ Monate (langfristige Stabilität)";
    }
    
    @Override 
    public String getTokenType() { return "CITY_STOCK"; }

    /**
     * BigDecimals are written as strings so their exact value and scale survive the round trip.
     * The owner and whitepaper text are written only when non-null, and each config writes its own
     * nested compound.
     */
    public CompoundTag toNBT() {
        CompoundTag tag = new CompoundTag();
        tag.putString("tokenId", tokenId);
        tag.putString("displayName", displayName);
        tag.putString("symbol", symbol);
        if (ownerUUID != null) tag.putUUID("ownerUUID", ownerUUID);
        tag.putString("totalSupply", totalSupply.toString());
        tag.putString("maxSupply", maxSupply.toString());
        tag.putString("circulatingSupply", circulatingSupply.toString());
        tag.putLong("creationTime", creationTime);
        tag.putBoolean("enabled", enabled);
        tag.putInt("decimals", decimals);
        tag.putString("cityId", cityId);
        tag.putString("cityName", cityName);
        tag.putString("liquidityPoolInitialSize", liquidityPoolInitialSize.toString());
        tag.putString("reservedForSale", reservedForSale.toString());
        tag.putString("mintedFromMining", mintedFromMining.toString());
        tag.putString("totalMined", totalMined.toString());
        tag.putString("growthMode", growthMode.name());
        tag.putLong("currentMiningDay", currentMiningDay);
        tag.putString("minedToday", minedToday.toString());
        tag.putBoolean("whitepaperPublished", whitepaperPublished);
        if (whitepaperDescription != null) tag.putString("whitepaperDescription", whitepaperDescription);
        tag.put("miningConfig", miningConfig.toNBT());
        tag.putBoolean("miningEnabled", miningEnabled);
        tag.put("stakingConfig", stakingConfig.toNBT());
        tag.putBoolean("stakingEnabled", stakingEnabled);
        tag.put("dividendConfig", dividendConfig.toNBT());
        tag.putBoolean("dividendEnabled", dividendEnabled);
        tag.put("tokenDistribution", tokenDistribution.toNBT());
        ListTag holdersList = new ListTag();
        // Holders are written in the map's iteration order; fromNBT puts them back into the map,
        // so the order carries no meaning.
        holders.forEach((uuid, bal) -> {
            CompoundTag h = new CompoundTag();
            h.putUUID("uuid", uuid);
            h.putString("balance", bal.toString());
            holdersList.add(h);
        });
        tag.put("holders", holdersList);

        ListTag divList = new ListTag();
        // Written in list order, so the newest-first order survives a reload.
        for (DividendPayout dp : lastDividends) {
            CompoundTag dTag = new CompoundTag();
            dTag.putUUID("u", dp.playerUuid);
            dTag.putString("a", dp.amount.toString());
            dTag.putLong("t", dp.timestamp);
            divList.add(dTag);
        }
        tag.put("lastDividends", divList);
        
        return tag;
    }
    
    /**
     * Constructor arguments come from the tag and the rest is overwritten field by field. A tag
     * without an owner gets a fresh random UUID, which later saves then keep. totalMined,
     * currentMiningDay, minedToday and lastDividends are read only if present, so tags lacking
     * them keep the defaults; all other keys are read unconditionally.
     */
    public static CityStockInfo fromNBT(CompoundTag tag) {
        CityStockInfo info = new CityStockInfo(
                tag.getString("tokenId"),
                tag.getString("displayName"),
                tag.getString("symbol"),
                tag.hasUUID("ownerUUID") ? tag.getUUID("ownerUUID") : UUID.randomUUID(),
                tag.getString("cityId"),
                tag.getString("cityName"),
                new BigDecimal(tag.getString("totalSupply")),
                new BigDecimal(tag.getString("liquidityPoolInitialSize"))
        );
        info.maxSupply = new BigDecimal(tag.getString("maxSupply"));
        info.circulatingSupply = new BigDecimal(tag.getString("circulatingSupply"));
        info.creationTime = tag.getLong("creationTime");
        info.enabled = tag.getBoolean("enabled");
        info.decimals = tag.getInt("decimals");
        // Replaces the half-of-supply value the constructor computed with the saved amount.
        info.reservedForSale = new BigDecimal(tag.getString("reservedForSale"));
        info.mintedFromMining = new BigDecimal(tag.getString("mintedFromMining"));
        if (tag.contains("totalMined")) info.totalMined = new BigDecimal(tag.getString("totalMined"));
        // valueOf needs an exact constant name and throws IllegalArgumentException for anything
        // else.
        info.growthMode = GrowthMode.valueOf(tag.getString("growthMode"));
        if (tag.contains("currentMiningDay")) info.currentMiningDay = tag.getLong("currentMiningDay");
        if (tag.contains("minedToday")) info.minedToday = new BigDecimal(tag.getString("minedToday"));
        info.whitepaperPublished = tag.getBoolean("whitepaperPublished");
        if (tag.contains("whitepaperDescription")) info.whitepaperDescription = tag.getString("whitepaperDescription");
        // Configs are rebuilt from their nested tags, replacing the defaults the constructor
        // created; the mining rate is taken as stored, not recomputed.
        info.miningConfig = MiningConfig.fromNBT(tag.getCompound("miningConfig"));
        info.miningEnabled = tag.getBoolean("miningEnabled");
        info.stakingConfig = StakingConfig.fromNBT(tag.getCompound("stakingConfig"));
        info.stakingEnabled = tag.getBoolean("stakingEnabled");
        info.dividendConfig = DividendConfig.fromNBT(tag.getCompound("dividendConfig"));
        info.dividendEnabled = tag.getBoolean("dividendEnabled");
        info.tokenDistribution = TokenDistribution.fromNBT(tag.getCompound("tokenDistribution"));
        
        // 10 = compound tag type
        ListTag holdersList = tag.getList("holders", 10);
        // Cleared first so the map ends up holding exactly the saved holders and nothing the
        // constructors put there.
        info.holders.clear();
        for (int i = 0; i < holdersList.size(); i++) {
            CompoundTag h = holdersList.getCompound(i);
            info.holders.put(h.getUUID("uuid"), new BigDecimal(h.getString("balance")));
        }

        if (tag.contains("lastDividends")) {
            ListTag divList = tag.getList("lastDividends", 10);
            // Cleared and refilled in saved order, which keeps the newest payout first.
            info.lastDividends.clear();
            for (int i = 0; i < divList.size(); i++) {
                CompoundTag dTag = divList.getCompound(i);
                info.lastDividends.add(new DividendPayout(
                        dTag.getUUID("u"),
                        new BigDecimal(dTag.getString("a")),
                        dTag.getLong("t")
                ));
            }
        }
        return info;
    }
    
    public String getCityId() { return cityId; }
    public String getCityName() { return cityName; }
    public void setCityName(String name) { this.cityName = name; this.lastModificationTime = System.currentTimeMillis(); }
    public BigDecimal getLiquidityPoolInitialSize() { return liquidityPoolInitialSize; }
    public BigDecimal getReservedForSale() { return reservedForSale; }
    public BigDecimal getMintedFromMining() { return mintedFromMining; }
    
    /**
     * Raises only mintedFromMining; tryMine already adds its grants to this counter, and the daily
     * and total caps read totalMined, not this.
     */
    public void addMintedFromMining(BigDecimal amount) {
        this.mintedFromMining = this.mintedFromMining.add(amount);
        this.lastModificationTime = System.currentTimeMillis();
    }
    
    public BigDecimal getTotalMined() { return totalMined; }

    /**
     * Grants the smallest of the request, what is left of today's rate and what is left of the
     * mining total, then books it in minedToday, totalMined and mintedFromMining together.
     * Example: rate 2000, 1500 already mined today, 10,000 left in total, a request of 800 gets
     * 500, and further calls that day get zero.
     */
    public BigDecimal tryMine(BigDecimal requestedAmount, long currentServerDay) {
        if (!miningEnabled || miningConfig == null) return BigDecimal.ZERO;
        
        // Any different day value resets the window, not only a later one.
        if (currentServerDay != currentMiningDay) {
            currentMiningDay = currentServerDay;
            minedToday = BigDecimal.ZERO;
        }
        
        BigDecimal dailyLimit = miningConfig.getDailyMineRate();
        BigDecimal maxAvailableToday = dailyLimit.subtract(minedToday);
        if (maxAvailableToday.compareTo(BigDecimal.ZERO) <= 0) return BigDecimal.ZERO;
        
        BigDecimal totalAllowed = BigDecimal.valueOf(miningConfig.getTotalSupply());
        BigDecimal remainingTotal = totalAllowed.subtract(totalMined);
        if (remainingTotal.compareTo(BigDecimal.ZERO) <= 0) return BigDecimal.ZERO;
        
        // A zero or negative request is returned as it is, and nothing is booked.
        BigDecimal allowed = requestedAmount.min(maxAvailableToday).min(remainingTotal);
        if (allowed.compareTo(BigDecimal.ZERO) > 0) {
            minedToday = minedToday.add(allowed);
            totalMined = totalMined.add(allowed);
            mintedFromMining = mintedFromMining.add(allowed);
            lastModificationTime = System.currentTimeMillis();
        }
        return allowed;
    }
    
    /**
     * Inserts at the front so the list stays newest first; once it holds more than 15 entries the
     * oldest one at the end is dropped.
     */
    public void recordDividend(UUID player, BigDecimal amount) {
        lastDividends.add(0, new DividendPayout(player, amount, System.currentTimeMillis()));
        if (lastDividends.size() > 15) lastDividends.remove(lastDividends.size() - 1);
        lastModificationTime = System.currentTimeMillis();
    }

    /**
     * Returns a fresh list, so callers cannot add or remove entries in the stored history; the
     * records inside are immutable.
     */
    public List<DividendPayout> getLastDividends() {
        return new ArrayList<>(lastDividends); 
    }

    public MiningConfig getMiningConfig() { return miningConfig; }
    public boolean isMiningEnabled() { return miningEnabled; }
    public StakingConfig getStakingConfig() { return stakingConfig; }
    public boolean isStakingEnabled() { return stakingEnabled; }
    public DividendConfig getDividendConfig() { return dividendConfig; }
    public boolean isDividendEnabled() { return dividendEnabled; }
    public GrowthMode getGrowthMode() { return growthMode; }
    public TokenDistribution getTokenDistribution() { return tokenDistribution; }
    /**
     * Replaces the whole distribution object; the whitepaper reads whichever object is set at
     * render time.
     */
    public void setTokenDistribution(TokenDistribution distribution) { this.tokenDistribution = distribution; this.lastModificationTime = System.currentTimeMillis(); }
    public String getWhitepaperDescription() { return whitepaperDescription; }
    public boolean isWhitepaperPublished() { return whitepaperPublished; }
    /**
     * The published flag follows the text: null or blank text clears it, though blank text is
     * still stored and saved.
     */
    public void setWhitepaperDescription(String text) { 
        this.whitepaperDescription = text; 
        this.whitepaperPublished = (text != null && !text.isBlank());
        this.lastModificationTime = System.currentTimeMillis(); 
    }
    
    /**
     * Holds the mining total and period as whole numbers plus a derived daily rate; setting the
     * total or period alone leaves the old rate until calculateDailyMineRate runs.
     */
    public static class MiningConfig {
        private long totalSupply;
        private long minePeriodDays;
        private BigDecimal dailyMineRate = BigDecimal.ZERO;
        
        public CompoundTag toNBT() {
            CompoundTag tag = new CompoundTag();
            tag.putLong("totalSupply", totalSupply);
            tag.putLong("minePeriodDays", minePeriodDays);
            // Saving the rate as a string keeps all 8 decimal places.
            tag.putString("dailyMineRate", dailyMineRate.toString());
            return tag;
        }
        
        public static MiningConfig fromNBT(CompoundTag tag) {
            MiningConfig config = new MiningConfig();
            config.totalSupply = tag.getLong("totalSupply");
            config.minePeriodDays = tag.getLong("minePeriodDays");
            config.dailyMineRate = new BigDecimal(tag.getString("dailyMineRate"));
            return config;
        }
        
        public long getTotalSupply() { return totalSupply; }
        public void setTotalSupply(long amount) { this.totalSupply = amount; }
        public long getMinePeriodDays() { return minePeriodDays; }
        public void setMinePeriodDays(long days) { this.minePeriodDays = days; }
        public BigDecimal getDailyMineRate() { return dailyMineRate; }
        
        /**
         * A period of zero or less leaves the rate unchanged, which avoids dividing by zero; e.g.
         * 1000 over 3 days gives 333.33333333.
         */
        public void calculateDailyMineRate() {
            if (minePeriodDays > 0) {
                this.dailyMineRate = BigDecimal.valueOf(totalSupply).divide(BigDecimal.valueOf(minePeriodDays), 8, RoundingMode.HALF_UP);
            }
        }
    }
    
    /**
     * Defaults to an APY of 10 and a 30-day lockup; APY is a percentage, since
     * calculateStakingReward divides it by 36500.
     */
    public static class StakingConfig {
        private BigDecimal apy = BigDecimal.TEN;
        private long lockupPeriodDays = 30;
        
        public CompoundTag toNBT() {
            CompoundTag tag = new CompoundTag();
            tag.putString("apy", apy.toString());
            tag.putLong("lockupPeriodDays", lockupPeriodDays);
            return tag;
        }
        
        public static StakingConfig fromNBT(CompoundTag tag) {
            StakingConfig config = new StakingConfig();
            config.apy = new BigDecimal(tag.getString("apy"));
            config.lockupPeriodDays = tag.getLong("lockupPeriodDays");
            return config;
        }
        
        public BigDecimal getAPY() { return apy; }
        public void setAPY(BigDecimal apy) { this.apy = apy; }
        public long getLockupPeriodDays() { return lockupPeriodDays; }
        public void setLockupPeriodDays(long days) { this.lockupPeriodDays = days; }
    }
    
    /**
     * Defaults to 5 percent a year. The reward block id is optional and written only when set;
     * blockBased is saved and exposed but no calculation in this class reads it.
     */
    public static class DividendConfig {
        private BigDecimal annualDividendPercent = BigDecimal.valueOf(5);
        private String rewardBlockId;
        private boolean blockBased = false;
        
        public CompoundTag toNBT() {
            CompoundTag tag = new CompoundTag();
            tag.putString("annualDividendPercent", annualDividendPercent.toString());
            if (rewardBlockId != null) tag.putString("rewardBlockId", rewardBlockId);
            tag.putBoolean("blockBased", blockBased);
            return tag;
        }
        
        public static DividendConfig fromNBT(CompoundTag tag) {
            DividendConfig config = new DividendConfig();
            config.annualDividendPercent = new BigDecimal(tag.getString("annualDividendPercent"));
            if (tag.contains("rewardBlockId")) config.rewardBlockId = tag.getString("rewardBlockId");
            config.blockBased = tag.getBoolean("blockBased");
            return config;
        }
        
        public BigDecimal getAnnualDividendPercent() { return annualDividendPercent; }
        public void setAnnualDividendPercent(BigDecimal percent) { this.annualDividendPercent = percent; }
        public String getRewardBlockId() { return rewardBlockId; }
        public void setRewardBlockId(String id) { this.rewardBlockId = id; }
        public boolean isBlockBased() { return blockBased; }
        public void setBlockBased(boolean blockBased) { this.blockBased = blockBased; }
        
        /**
         * Same division as staking, e.g. 1,000,000 supply at 5 percent gives 5,000,000 / 36500 =
         * 136.98630137 per day after rounding to 8 places.
         */
        public BigDecimal calculateDailyDividendAmount(BigDecimal totalSupply) {
            // annual percentage spread over 365 days
            return totalSupply.multiply(annualDividendPercent).divide(BigDecimal.valueOf(36500), 8, RoundingMode.HALF_UP);
        }
    }
    
    /**
     * One history entry: who received how much, with the time in epoch milliseconds taken from
     * System.currentTimeMillis.
     */
    public record DividendPayout(UUID playerUuid, BigDecimal amount, long timestamp) {}
}
