/*
 * Holds the percentage split of a token supply into six pools, together with mining emission
 * parameters (difficulty divisor, halving count and interval) and premine bookkeeping.
 * validateDistribution checks that the percentages sum to 100, calculatePoolAmount converts one
 * percentage into an amount, and getEffectiveMiningRate scales a base rate by halvings and
 * difficulty. toNBT and fromNBT round-trip every field through a CompoundTag, storing BigDecimals
 * as plain strings. Setters and the six-argument constructor store values as given, so
 * validateDistribution is the only sum check.
 */
package com.fenravan.iv.crypto.tokens;

import java.math.BigDecimal;
import java.math.RoundingMode;

import net.minecraft.nbt.CompoundTag;

/**
 * Definiert, wie ein Token verteilt wird
 */
public class TokenDistribution {
    /**
     * The defaults total 25+30+15+10+10+10 = 100, so a no-argument instance passes
     * validateDistribution.
     */
    private BigDecimal liquidityPoolPercent = new BigDecimal("25");    // 0-100
    private BigDecimal miningPoolPercent = new BigDecimal("30");       // 0-100
    private BigDecimal stakingPoolPercent = new BigDecimal("15");      // 0-100
    private BigDecimal dividendPoolPercent = new BigDecimal("10");     // 0-100
    private BigDecimal publicSalePercent = new BigDecimal("10");       // 0-100
    private BigDecimal preMinePercent = new BigDecimal("10");          // 0-100
    
    /**
     * Divides the effective mining rate, so 2 halves it; a zero value makes that BigDecimal
     * division throw ArithmeticException.
     */
    private BigDecimal miningDifficulty = BigDecimal.ONE;        // Mining difficulty divisor (1.0 = normal)
    /**
     * applyHalving does not read this interval, so the caller decides when a halving happens.
     */
    private long halvingIntervalDays = 365;                 // Tage zwischen Halvings
    /**
     * Raised only by applyHalving or restored by fromNBT; there is no setter.
     */
    private int halvingCount = 0;                   // Anzahl bisheriger Halvings
    
    private BigDecimal preMineAmount = BigDecimal.ZERO;           // Amount reserved for premine
    private boolean preMineDistributed = false; // Whether premine has been distributed
    /**
     * The premine fields are stored and persisted here and are not read by any calculation in this
     * class.
     */
    private int preMineReleaseDays = 30;        // Days over which premine is released
    
    public TokenDistribution() {
    }
    
    /**
     * Takes the percentages in pool order; the mining and premine fields keep their defaults.
     */
    public TokenDistribution(BigDecimal lpPercent, BigDecimal miningPercent, 
                            BigDecimal stakingPercent, BigDecimal dividendPercent,
                            BigDecimal publicSalePercent, BigDecimal preMinePercent) {
        this.liquidityPoolPercent = lpPercent;
        this.miningPoolPercent = miningPercent;
        this.stakingPoolPercent = stakingPercent;
        this.dividendPoolPercent = dividendPercent;
        this.publicSalePercent = publicSalePercent;
        this.preMinePercent = preMinePercent;
    }
    
    /**
     * Validiere die Distribution (sollte 100% ergeben)
     */
    public boolean validateDistribution() {
        BigDecimal total = liquidityPoolPercent
            .add(miningPoolPercent)
            .add(stakingPoolPercent)
            .add(dividendPoolPercent)
            .add(publicSalePercent)
            .add(preMinePercent);
        
        // Accepts a total whose distance from 100 is below 0.01. For example, 99.995 passes, but
        // 33.33 three times plus zeros totals 99.99, which is exactly 0.01 away and fails.
        return total.subtract(new BigDecimal("100")).abs()
            .compareTo(new BigDecimal("0.01")) < 0;
    }
    
    /**
     * Berechne den Betrag für einen spezifischen Pool
     */
    public BigDecimal calculatePoolAmount(BigDecimal totalSupply, String poolType) {
        // Matching is case-insensitive, and "publicsale" has no separator. Unknown names fall
        // through to 0 percent and so return zero instead of failing.
        BigDecimal percent = switch (poolType.toLowerCase()) {
            case "liquidity" -> liquidityPoolPercent;
            case "mining" -> miningPoolPercent;
            case "staking" -> stakingPoolPercent;
            case "dividend" -> dividendPoolPercent;
            case "publicsale" -> publicSalePercent;
            case "premine" -> preMinePercent;
            default -> BigDecimal.ZERO;
        };
        
        // For example, a supply of 1000000 with mining at 30 gives 300000.00000000.
        return totalSupply.multiply(percent).divide(new BigDecimal("100"), 8, RoundingMode.HALF_UP);
    }
    
    /**
     * Berechne den effektiven Mining-Rate mit Halving und Difficulty
     */
    public BigDecimal getEffectiveMiningRate(BigDecimal baseRate) {
        // Computes 0.5 to the power of halvingCount as a double, which is exact for powers of two.
        // For example, count 2, base 100 and difficulty 1.25 give 100 × 0.25 / 1.25 = 20.00000000.
        BigDecimal halvingFactor = BigDecimal.valueOf(Math.pow(0.5, halvingCount));
        return baseRate.multiply(halvingFactor).divide(miningDifficulty, 8, RoundingMode.HALF_UP);
    }
    
    /**
     * Erhöhe den Halving-Zähler
     */
    public void applyHalving() {
        // Each call halves every later getEffectiveMiningRate result.
        this.halvingCount++;
    }
    
    public CompoundTag toNBT() {
        CompoundTag tag = new CompoundTag();
        // toPlainString avoids exponent notation, so new BigDecimal(String) in fromNBT reads back
        // the same value and scale.
        tag.putString("liquidityPoolPercent", liquidityPoolPercent.toPlainString());
        tag.putString("miningPoolPercent", miningPoolPercent.toPlainString());
        tag.putString("stakingPoolPercent", stakingPoolPercent.toPlainString());
        tag.putString("dividendPoolPercent", dividendPoolPercent.toPlainString());
        tag.putString("publicSalePercent", publicSalePercent.toPlainString());
        tag.putString("preMinePercent", preMinePercent.toPlainString());
        tag.putString("miningDifficulty", miningDifficulty.toPlainString());
        tag.putLong("halvingIntervalDays", halvingIntervalDays);
        tag.putInt("halvingCount", halvingCount);
        tag.putString("preMineAmount", preMineAmount.toPlainString());
        tag.putBoolean("preMineDistributed", preMineDistributed);
        tag.putInt("preMineReleaseDays", preMineReleaseDays);
        return tag;
    }
    
    public static TokenDistribution fromNBT(CompoundTag tag) {
        TokenDistribution dist = new TokenDistribution();
        // Each BigDecimal field is replaced only when its key exists, so the constructor default
        // survives a missing key.
        if (tag.contains("liquidityPoolPercent")) dist.liquidityPoolPercent = new BigDecimal(tag.getString("liquidityPoolPercent"));
        if (tag.contains("miningPoolPercent")) dist.miningPoolPercent = new BigDecimal(tag.getString("miningPoolPercent"));
        if (tag.contains("stakingPoolPercent")) dist.stakingPoolPercent = new BigDecimal(tag.getString("stakingPoolPercent"));
        if (tag.contains("dividendPoolPercent")) dist.dividendPoolPercent = new BigDecimal(tag.getString("dividendPoolPercent"));
        if (tag.contains("publicSalePercent")) dist.publicSalePercent = new BigDecimal(tag.getString("publicSalePercent"));
        if (tag.contains("preMinePercent")) dist.preMinePercent = new BigDecimal(tag.getString("preMinePercent"));
        if (tag.contains("miningDifficulty")) dist.miningDifficulty = new BigDecimal(tag.getString("miningDifficulty"));
        // Unlike the guarded fields, this one, halvingCount and preMineDistributed are read
        // without a contains check, so a missing key yields the tag getter's value instead of the
        // default 365.
        dist.halvingIntervalDays = tag.getLong("halvingIntervalDays");
        dist.halvingCount = tag.getInt("halvingCount");
        if (tag.contains("preMineAmount")) dist.preMineAmount = new BigDecimal(tag.getString("preMineAmount"));
        dist.preMineDistributed = tag.getBoolean("preMineDistributed");
        if (tag.contains("preMineReleaseDays")) dist.preMineReleaseDays = tag.getInt("preMineReleaseDays");
        return dist;
    }
    
    // Getter
    public BigDecimal getLiquidityPoolPercent() { return liquidityPoolPercent; }
    /**
     * The setters store values as given with no range check.
     */
    public void setLiquidityPoolPercent(BigDecimal percent) { this.liquidityPoolPercent = percent; }
    
    public BigDecimal getMiningPoolPercent() { return miningPoolPercent; }
    public void setMiningPoolPercent(BigDecimal percent) { this.miningPoolPercent = percent; }
    
    public BigDecimal getStakingPoolPercent() { return stakingPoolPercent; }
    public void setStakingPoolPercent(BigDecimal percent) { this.stakingPoolPercent = percent; }
    
    public BigDecimal getDividendPoolPercent() { return dividendPoolPercent; }
    public void setDividendPoolPercent(BigDecimal percent) { this.dividendPoolPercent = percent; }
    
    public BigDecimal getPublicSalePercent() { return publicSalePercent; }
    public void setPublicSalePercent(BigDecimal percent) { this.publicSalePercent = percent; }
    
    public BigDecimal getPreMinePercent() { return preMinePercent; }
    public void setPreMinePercent(BigDecimal percent) { this.preMinePercent = percent; }
    
    public int getPreMineReleaseDays() { return preMineReleaseDays; }
    public void setPreMineReleaseDays(int days) { this.preMineReleaseDays = days; }
    
    public BigDecimal getMiningDifficulty() { return miningDifficulty; }
    public void setMiningDifficulty(BigDecimal difficulty) { this.miningDifficulty = difficulty; }
    
    public long getHalvingIntervalDays() { return halvingIntervalDays; }
    public void setHalvingIntervalDays(long days) { this.halvingIntervalDays = days; }
    
    /**
     * This has no setter, so the count changes only through applyHalving or fromNBT.
     */
    public int getHalvingCount() { return halvingCount; }
    
    public BigDecimal getPreMineAmount() { return preMineAmount; }
    /**
     * The setter stores the amount as given, and nothing in this class derives it from
     * preMinePercent.
     */
    public void setPreMineAmount(BigDecimal amount) { this.preMineAmount = amount; }
    
    public boolean isPreMineDistributed() { return preMineDistributed; }
    public void setPreMineDistributed(boolean distributed) { this.preMineDistributed = distributed; }
}
