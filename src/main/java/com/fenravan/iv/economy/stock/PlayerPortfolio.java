package com.fenravan.iv.economy.stock;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

/**
 * Speichert die Beteiligungen eines Spielers an verschiedenen Aktien.
 */
public class PlayerPortfolio {
    private final UUID playerUUID;
    /**
     * Fractional share counts are allowed; a stock with no shares has no entry rather than a zero
     * entry.
     */
    private final Map<String, Double> holdings; // stockId -> shares

    public PlayerPortfolio(UUID playerUUID) {
        this.playerUUID = playerUUID;
        this.holdings = new HashMap<>();
    }

    public UUID getPlayerUUID() {
        return playerUUID;
    }

    /**
     * Fügt Aktien zu einem Portfolio hinzu.
     */
    public void addShares(String stockId, double shares) {
        // Adds to an existing entry or creates one; a negative amount would reduce the holding
        // without the checks in removeShares.
        holdings.merge(stockId, shares, Double::sum);
    }

    /**
     * Entfernt Aktien aus einem Portfolio.
     * @return false wenn der Spieler nicht genug Aktien besitzt
     */
    public boolean removeShares(String stockId, double shares) {
        double current = holdings.getOrDefault(stockId, 0.0);
        // A shortfall of up to 1e-6 still counts as enough. Example: holding 2.9999995 and selling
        // 3.0 succeeds.
        if (current < shares - 1e-6) { // Toleranz für Rundungsfehler
            return false;
        }
        double newAmount = current - shares;
        // Tiny leftovers are dropped together with the entry, so isEmpty and later reads never see
        // dust like 0.0000005.
        if (newAmount <= 1e-6) {
            holdings.remove(stockId);
        } else {
            holdings.put(stockId, newAmount);
        }
        return true;
    }

    /**
     * Gibt die Menge an Aktien für eine bestimmte Aktie zurück.
     */
    public double getShares(String stockId) {
        return holdings.getOrDefault(stockId, 0.0);
    }

    /**
     * Gibt die Holdings-Map zurück.
     */
    public Map<String, Double> getHoldings() {
        // Returns the live map; changes by callers bypass the removeShares rules.
        return holdings;
    }

    /**
     * Prüft ob das Portfolio leer ist.
     */
    public boolean isEmpty() {
        return holdings.isEmpty();
    }

    /**
     * Serialisiert das Portfolio zu NBT.
     */
    public CompoundTag toNBT() {
        CompoundTag tag = new CompoundTag();
        tag.putString("playerUUID", playerUUID.toString());

        CompoundTag holdingsTag = new CompoundTag();
        for (Map.Entry<String, Double> entry : holdings.entrySet()) {
            // Stock ids are used directly as NBT keys, one double per key.
            holdingsTag.putDouble(entry.getKey(), entry.getValue());
        }
        tag.put("holdings", holdingsTag);

        return tag;
    }

    /**
     * Deserialisiert ein Portfolio von NBT.
     */
    public static PlayerPortfolio fromNBT(CompoundTag tag) {
        UUID playerUUID = UUID.fromString(tag.getString("playerUUID"));
        PlayerPortfolio portfolio = new PlayerPortfolio(playerUUID);

        CompoundTag holdingsTag = tag.getCompound("holdings");
        for (String key : holdingsTag.getAllKeys()) {
            try {
                // Fallback to an int read applies only if getDouble throws.
                portfolio.holdings.put(key, holdingsTag.getDouble(key));
            } catch (Exception e) {
                portfolio.holdings.put(key, (double) holdingsTag.getInt(key));
            }
        }

        return portfolio;
    }
}
