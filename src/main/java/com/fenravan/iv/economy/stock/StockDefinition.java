/*
 * Fixed description of a stock: id, display name, type, base price, total supply and a volatility
 * multiplier. Volatility is the type's base value scaled by the multiplier; player influence comes
 * from the type alone. Ten resource stocks and twelve fictional stocks are predefined. The two
 * list methods return them in new arrays, and StockData searches these when it resolves saved ids.
 */
package com.fenravan.iv.economy.stock;

import com.fenravan.iv.world.item.stock.StockType;

public class StockDefinition {
    private final String stockId;
    private final String displayName;
    private final StockType type;
    private final long basePrice;
    private final long totalSupply;         // Anzahl der insgesamt ausgegebenen Anteile
    /**
     * Factor on the type's base volatility in getEffectiveVolatility; 1.0 leaves it unchanged.
     */
    private final double volatilityMultiplier;

    public StockDefinition(String stockId, String displayName, StockType type, long basePrice, long totalSupply, double volatilityMultiplier) {
        this.stockId = stockId;
        this.displayName = displayName;
        this.type = type;
        this.basePrice = basePrice;
        this.totalSupply = totalSupply;
        this.volatilityMultiplier = volatilityMultiplier;
    }

    /**
     * Delegates with a total supply of 1,000,000. Every predefined constant uses this constructor.
     */
    public StockDefinition(String stockId, String displayName, StockType type, long basePrice, double volatilityMultiplier) {
        this(stockId, displayName, type, basePrice, 1000000, volatilityMultiplier); // Default supply
    }

    public String getStockId() {
        return stockId;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Same value as getDisplayName; StockData.getName goes through this one.
     */
    public String getName() {
        return displayName;
    }

    public StockType getType() {
        return type;
    }

    public long getBasePrice() {
        return basePrice;
    }
    public long getTotalSupply() {
        return totalSupply;
    }

    public double getVolatilityMultiplier() {
        return volatilityMultiplier;
    }

    /**
     * Example: GOLD_STOCK has multiplier 0.8, so its volatility is 80% of the resource type's base
     * volatility.
     */
    public double getEffectiveVolatility() {
        return type.getBaseVolatility() * volatilityMultiplier;
    }

    /**
     * Ignores the multiplier, so every stock of one type has the same player influence.
     */
    public double getEffectivePlayerInfluence() {
        return type.getPlayerInfluence();
    }


    // Ressourcen-Aktien
    public static final StockDefinition GOLD_STOCK = new StockDefinition(
            "gold_stock", "Gold AG", StockType.RESOURCE, 1000, 0.8
    );
    public static final StockDefinition DIAMOND_STOCK = new StockDefinition(
            "diamond_stock", "Diamant Corp", StockType.RESOURCE, 5000, 1.2
    );
    public static final StockDefinition IRON_STOCK = new StockDefinition(
            "iron_stock", "Eisen Industries", StockType.RESOURCE, 500, 0.6
    );
    public static final StockDefinition EMERALD_STOCK = new StockDefinition(
            "emerald_stock", "Smaragd Trading", StockType.RESOURCE, 2000, 1.0
    );
    public static final StockDefinition REDSTONE_STOCK = new StockDefinition(
            "redstone_stock", "Redstone Tech", StockType.RESOURCE, 800, 1.5
    );
    public static final StockDefinition LAPIS_STOCK = new StockDefinition(
            "lapis_stock", "Lapis Mining Co", StockType.RESOURCE, 600, 0.9
    );
    /**
     * Lowest base price (300) and multiplier (0.5) among the resource stocks.
     */
    public static final StockDefinition COAL_STOCK = new StockDefinition(
            "coal_stock", "Kohle Energy", StockType.RESOURCE, 300, 0.5
    );
    /**
     * Highest base price (10000) and multiplier (2.0) among the resource stocks.
     */
    public static final StockDefinition NETHERITE_STOCK = new StockDefinition(
            "netherite_stock", "Netherite Premium", StockType.RESOURCE, 10000, 2.0
    );
    public static final StockDefinition QUARTZ_STOCK = new StockDefinition(
            "quartz_stock", "Quartz Crystal", StockType.RESOURCE, 700, 0.7
    );
    public static final StockDefinition COPPER_STOCK = new StockDefinition(
            "copper_stock", "Kupfer Works", StockType.RESOURCE, 400, 0.6
    );

    // Fiktive Aktien
    public static final StockDefinition ENDER_STOCK = new StockDefinition(
            "ender_stock", "Ender Enterprises", StockType.FICTIONAL, 3000, 1.5
    );
    public static final StockDefinition NETHER_STOCK = new StockDefinition(
            "nether_stock", "Nether Holdings", StockType.FICTIONAL, 2500, 1.8
    );
    public static final StockDefinition OVERWORLD_STOCK = new StockDefinition(
            "overworld_stock", "Overworld Inc", StockType.FICTIONAL, 2000, 1.0
    );
    public static final StockDefinition OCEAN_STOCK = new StockDefinition(
            "ocean_stock", "Ocean Ventures", StockType.FICTIONAL, 1800, 1.3
    );
    /**
     * Lowest multiplier (0.9) among the fictional stocks.
     */
    public static final StockDefinition VILLAGE_STOCK = new StockDefinition(
            "village_stock", "Village Trade Co", StockType.FICTIONAL, 1500, 0.9
    );
    public static final StockDefinition PILLAGER_STOCK = new StockDefinition(
            "pillager_stock", "Pillager Raiders", StockType.FICTIONAL, 2200, 2.5
    );
    /**
     * Lowest base price (1200) among the fictional stocks.
     */
    public static final StockDefinition DESERT_STOCK = new StockDefinition(
            "desert_stock", "Desert Sands", StockType.FICTIONAL, 1200, 1.1
    );
    public static final StockDefinition JUNGLE_STOCK = new StockDefinition(
            "jungle_stock", "Jungle Exploration", StockType.FICTIONAL, 1600, 1.4
    );
    public static final StockDefinition SNOW_STOCK = new StockDefinition(
            "snow_stock", "Snow Biome Corp", StockType.FICTIONAL, 1400, 1.2
    );
    /**
     * Highest base price (3500) and multiplier (3.0) among the fictional stocks.
     */
    public static final StockDefinition MUSHROOM_STOCK = new StockDefinition(
            "mushroom_stock", "Mushroom Rare", StockType.FICTIONAL, 3500, 3.0
    );
    public static final StockDefinition CAVE_STOCK = new StockDefinition(
            "cave_stock", "Deep Cave Mining", StockType.FICTIONAL, 1900, 1.6
    );
    public static final StockDefinition MOUNTAIN_STOCK = new StockDefinition(
            "mountain_stock", "Mountain Peak", StockType.FICTIONAL, 1700, 1.3
    );

    // Liste aller verfügbaren Aktien
    public static StockDefinition[] getAllResourceStocks() {
        // A new array on each call, so changing it does not affect the constants. A constant left
        // out here is not found by StockData.findDefinition and loads through its fallback.
        return new StockDefinition[]{
                GOLD_STOCK, DIAMOND_STOCK, IRON_STOCK, EMERALD_STOCK, REDSTONE_STOCK,
                LAPIS_STOCK, COAL_STOCK, NETHERITE_STOCK, QUARTZ_STOCK, COPPER_STOCK
        };
    }

    public static StockDefinition[] getAllFictionalStocks() {
        // All ids here and in the resource list are distinct, so the order of the lookup in
        // StockData cannot change which definition an id resolves to.
        return new StockDefinition[]{
                ENDER_STOCK, NETHER_STOCK, OVERWORLD_STOCK, OCEAN_STOCK, VILLAGE_STOCK,
                PILLAGER_STOCK, DESERT_STOCK, JUNGLE_STOCK, SNOW_STOCK, MUSHROOM_STOCK,
                CAVE_STOCK, MOUNTAIN_STOCK
        };
    }
}
