/*
 * Classifies shares into three kinds. Each constant carries a German display name, a base
 * volatility, a player influence factor and a dividend flag, all fixed per constant. StockItem
 * passes the display name as its tooltip argument.
 */
package com.fenravan.iv.world.item.stock;

/**
 * Aktien-Klassifikation
 *
 * CITY:      Stadt-Aktien - zahlen Dividenden
 * RESOURCE:  Rohstoff-Aktien
 * FICTIONAL: Fiktive Aktien
 */
public enum StockType {

    /**
     * Only CITY pays dividends and has zero base volatility. From CITY to FICTIONAL, volatility
     * rises and player influence falls.
     */
    CITY("Stadt", 0.0, 1.0, true),
    RESOURCE("Rohstoff", 0.15, 0.6, false),
    FICTIONAL("Fiktiv", 0.35, 0.4, false);

    private final String displayName;
    private final double baseVolatility;
    private final double playerInfluence;
    private final boolean paysDividends;

    StockType(String displayName, double baseVolatility, double playerInfluence, boolean paysDividends) {
        this.displayName = displayName;
        this.baseVolatility = baseVolatility;
        this.playerInfluence = playerInfluence;
        this.paysDividends = paysDividends;
    }

    public String getDisplayName() { return displayName; }
    public double getBaseVolatility() { return baseVolatility; }
    public double getPlayerInfluence() { return playerInfluence; }
    public boolean paysDividends() { return paysDividends; }
}
