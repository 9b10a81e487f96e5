/*
 * Extends the token base with one resource kind, a mining switch with a per-miner daily rate, a
 * staking switch with APY and lockup, and a directly set market price. The constructor derives the
 * name, symbol, resource id and description from the enum constant and creates fresh config
 * objects, which the enable calls then overwrite. The reward methods read these fields and return
 * zero when their switch is off, and the whitepaper renders the same state. Each mutator stamps
 * the inherited lastModificationTime.
 */
package com.fenravan.iv.crypto.tokens;

import java.math.BigDecimal;
import java.util.UUID;

/**
 * Token für einen spezifischen Rohstoff (z.B. GOLD, DIAMOND, etc.)
 * Kann gemined oder gestaked werden
 */
public class ResourceTokenInfo extends TokenInfo {
    
    // Ressource-spezifisch
    private ResourceType resourceType;      // Typ der Ressource
    /**
     * Derived as "resource_" plus the lowercased enum name, e.g. GOLD gives "resource_gold".
     */
    private String resourceId;              // ID der Ressource
    private MiningConfig miningConfig;      // Mining-Konfiguration
    /**
     * When false, calculateDailyMiningReward returns zero and the whitepaper omits the mining
     * section; disableMining leaves the rate stored in miningConfig.
     */
    private boolean miningEnabled = false;  // Aktiviert/Deaktiviert Mining dieses Tokens
    /**
     * Starts with the StakingConfig defaults (APY 5, 30 days); enableStaking overwrites both, and
     * disableStaking keeps them.
     */
    private StakingConfig stakingConfig; // Staking-Konfiguration
    
    private boolean stakingEnabled = false;      // Aktiviert/Deaktiviert Staking dieses Tokens

    // Token-Preis
    private BigDecimal baseMarketPrice = BigDecimal.ONE; // Direkter Preis

    /**
     * Set only by the constructor and updateMarketPrice, and printed in the whitepaper's market
     * section.
     */
    private long lastPriceUpdate;            // Zeitpunkt der letzten Preis-Aktualisierung
    
    /**
     * name() becomes the token symbol and part of resourceId, and displayName feeds the display
     * name, description and whitepaper.
     */
    public enum ResourceType {
        GOLD("Gold"),
        DIAMOND("Diamant"),
        EMERALD("Smaragd"),
        LAPIS("Lapis"),
        REDSTONE("Redstone"),
        COAL("Kohle"),
        IRON("Eisen"),
        COPPER("Kupfer"),
        NETHERITE("Netherit");
        
        public final String displayName;
        
        ResourceType(String displayName) {
            this.displayName = displayName;
        }
    }
    
    /**
     * Konstruktor für Ressource-Token
     */
    public ResourceTokenInfo(String tokenId, ResourceType resourceType, UUID ownerUUID, BigDecimal initialSupply) {
        // resourceType must be non-null because it is read in the super call. For example, DIAMOND
        // gives display name "Diamant Token" and symbol "DIAMOND", and the base puts the whole
        // initial supply on the owner.
        super(tokenId, resourceType.displayName + " Token", resourceType.name(), ownerUUID, initialSupply);
        this.resourceType = resourceType;
        this.resourceId = "resource_" + resourceType.name().toLowerCase();
        // description is an inherited field that the base constructor leaves unset, so it is
        // filled here.
        this.description = "Token für " + resourceType.displayName;
        this.miningConfig = new MiningConfig();
        this.stakingConfig = new StakingConfig();
        this.lastPriceUpdate = System.currentTimeMillis();
    }
    
    /**
     * Aktiviere Mining für diesen Token
     */
    public void enableMining(long dailyMineRate) {
        // Calling this again while enabled only replaces the rate.
        this.miningEnabled = true;
        this.miningConfig.setDailyMineRate(dailyMineRate);
        this.lastModificationTime = System.currentTimeMillis();
    }
    
    /**
     * Deaktiviere Mining für diesen Token
     */
    public void disableMining() {
        this.miningEnabled = false;
        this.lastModificationTime = System.currentTimeMillis();
    }
    
    /**
     * Berechnet die Mining-Belohnung pro Tag
     */
    public BigDecimal calculateDailyMiningReward(int activeMinerCount) {
        // The result is the rate times the miner count, not a share split between miners. For
        // example, rate 10 with 3 miners returns 30.
        if (!miningEnabled || activeMinerCount <= 0) return BigDecimal.ZERO;
        return BigDecimal.valueOf(miningConfig.getDailyMineRate())
            .multiply(BigDecimal.valueOf(activeMinerCount));
    }
    
    /**
     * Aktiviere Staking für diesen Token
     */
    public void enableStaking(BigDecimal apy, long lockupPeriodDays) {
        this.stakingEnabled = true;
        this.stakingConfig.setAPY(apy);
        this.stakingConfig.setLockupPeriodDays(lockupPeriodDays);
        this.lastModificationTime = System.currentTimeMillis();
    }
    
    /**
     * Deaktiviere Staking für diesen Token
     */
    public void disableStaking() {
        this.stakingEnabled = false;
        this.lastModificationTime = System.currentTimeMillis();
    }
    
    /**
     * Berechnet Staking-Belohnungen (jährliche Rate, pro Tag)
     */
    public BigDecimal calculateStakingReward(BigDecimal stakedAmount, long daysLocked) {
        if (!stakingEnabled) return BigDecimal.ZERO;
        
        // APY is a percent, so it is divided by 365 times 100 and rounded to 8 places. For
        // example, 1000 staked at APY 5 gives 0.13698630 per day, and 30 days give 4.10958900;
        // this is simple interest, and daysLocked is not compared with lockupPeriodDays.
        BigDecimal dailyReward = stakedAmount
            .multiply(stakingConfig.getAPY())
            .divide(BigDecimal.valueOf(36500), 8, java.math.RoundingMode.HALF_UP); // 365 Tage * 100
        
        return dailyReward.multiply(BigDecimal.valueOf(daysLocked));
    }
    
    /**
     * Aktualisiere den Marktpreis
     */
    public void updateMarketPrice(BigDecimal newPrice) {
        // Moves both lastPriceUpdate and lastModificationTime forward.
        this.baseMarketPrice = newPrice;
        this.lastPriceUpdate = System.currentTimeMillis();
        this.lastModificationTime = System.currentTimeMillis();
    }
    
    /**
     * Berechnet den Marktkapitalisierung (Market Cap)
     */
    public BigDecimal calculateMarketCap() {
        // Uses circulatingSupply, which the base starts at zero and which only mintTokens raises,
        // so a new token reports a market cap of 0 at any price. For example, 250 circulating at
        // price 1.5 gives 375.00000000.
        return circulatingSupply.multiply(baseMarketPrice)
            .setScale(8, java.math.RoundingMode.HALF_UP);
    }
    
    @Override
    public String generateWhitepaperDescription() {
        // Sections come in fixed order: header, resource, supply, market, then the mining and
        // staking sections only when enabled. Dates print through java.util.Date.toString in the
        // default time zone.
        StringBuilder wp = new StringBuilder();
        wp.append("═══════════════════════════════════════\n");
        wp.append("WHITEPAPER - ").append(displayName).append(" (").append(symbol).append(")\n");
        wp.append("═══════════════════════════════════════\n\n");
        
        wp.append("ROHSTOFF: ").append(resourceType.displayName).append("\n");
        wp.append("ERSTELLT: ").append(new java.util.Date(creationTime)).append("\n\n");
        
        wp.append("TOKEN-SPEZIFIKATIONEN:\n");
        wp.append("- Total Supply: ").append(totalSupply).append(" ").append(symbol).append("\n");
        wp.append("- Max Supply: ").append(maxSupply).append(" ").append(symbol).append("\n");
        wp.append("- Circulating: ").append(circulatingSupply).append(" ").append(symbol).append("\n");
        wp.append("- Dezimalstellen: ").append(decimals).append("\n");
        // The holder count is the size of the base holders map, which drops a holder whose balance
        // reaches zero.
        wp.append("- Holder: ").append(getHolderCount()).append("\n\n");
        
        wp.append("MARKT-INFORMATION:\n");
        wp.append("- Basis-Preis: ").append(baseMarketPrice).append(" Währungseinheit\n");
        wp.append("- Market Cap: ").append(calculateMarketCap()).append("\n");
        wp.append("- Letzte Aktualisierung: ").append(new java.util.Date(lastPriceUpdate)).append("\n\n");
        
        if (miningEnabled) {
            wp.append("MINING-SYSTEM AKTIVIERT:\n");
            wp.append("- Tägliche Rate: ").append(miningConfig.getDailyMineRate()).append(" ").append(symbol).append("\n\n");
        }
        
        if (stakingEnabled) {
            wp.append("STAKING AKTIVIERT:\n");
            // "%" is appended because the APY is stored as a percent value, matching the division
            // by 36500.
            wp.append("- APY: ").append(stakingConfig.getAPY()).append("%\n");
            wp.append("- Lockup Periode: ").append(stakingConfig.getLockupPeriodDays()).append(" Tage\n\n");
        }
        
        wp.append("═══════════════════════════════════════\n");
        return wp.toString();
    }
    
    @Override
    public String getTokenType() {
        return "RESOURCE_TOKEN";
    }
    
    // Getter
    public ResourceType getResourceType() { return resourceType; }
    public String getResourceId() { return resourceId; }
    /**
     * These return the live config objects, so changes made through them do not update
     * lastModificationTime.
     */
    public MiningConfig getMiningConfig() { return miningConfig; }
    public boolean isMiningEnabled() { return miningEnabled; }
    public StakingConfig getStakingConfig() { return stakingConfig; }
    public boolean isStakingEnabled() { return stakingEnabled; }
    public BigDecimal getBaseMarketPrice() { return baseMarketPrice; }
    public long getLastPriceUpdate() { return lastPriceUpdate; }
    
    /**
     * Mining-Konfiguration für diesen Token
     */
    public static class MiningConfig {
        /**
         * Whole tokens per miner per day; 0 until enableMining sets it.
         */
        private long dailyMineRate; // Basis-Tokens pro Tag
        
        public long getDailyMineRate() { return dailyMineRate; }
        public void setDailyMineRate(long rate) { this.dailyMineRate = rate; }
    }
    
    /**
     * Staking-Konfiguration für diesen Token
     */
    public static class StakingConfig {
        private BigDecimal apy = BigDecimal.valueOf(5);  // Annual Percentage Yield
        private long lockupPeriodDays = 30;
        
        public BigDecimal getAPY() { return apy; }
        public void setAPY(BigDecimal apy) { this.apy = apy; }
        
        public long getLockupPeriodDays() { return lockupPeriodDays; }
        public void setLockupPeriodDays(long days) { this.lockupPeriodDays = days; }
    }
}
