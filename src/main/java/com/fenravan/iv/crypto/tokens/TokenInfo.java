package com.fenravan.iv.crypto.tokens;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Basis-Informationen für jeden Token mit Holder-Tracking
 */
public abstract class TokenInfo {
    // Basis
    protected String tokenId;               // Unique Token ID
    protected String displayName;           // Anzeige-Name (z.B. "GoldToken")
    protected String symbol;                // Ticker-Symbol (z.B. "GLD")
    protected String description;           // Was ist dieser Token?
    
    protected long creationTime;            // Wann wurde der Token erstellt
    protected UUID ownerUUID;               // Owner des Tokens (Spieler)
    
    // Supply
    protected BigDecimal totalSupply;       // Gesamte Anzahl Tokens (genau 8 Dezimalstellen)
    protected BigDecimal maxSupply;         // Maximale Anzahl Tokens
    protected BigDecimal circulatingSupply; // Tokens im Umlauf
    protected int decimals = 8;             // Nachkommastellen (8 für Präzision)
    
    // Status
    protected boolean enabled = true;       // Ist der Token aktuell aktiv?
    protected long lastModificationTime;    // Letzte Änderung
    
    // Holder-Tracking
    protected Map<UUID, BigDecimal> holders = new HashMap<>();  // UUID -> Menge an Tokens
    protected BigDecimal minHoldingAmount = BigDecimal.ONE;     // Mindest-Haltemenge
    
    public TokenInfo(String tokenId, String displayName, String symbol, UUID ownerUUID, BigDecimal totalSupply) {
        this.tokenId = tokenId;
        this.displayName = displayName;
        this.symbol = symbol;
        this.ownerUUID = ownerUUID;
        // Setze Total Supply mit 8 Dezimalstellen für Präzision
        this.totalSupply = totalSupply.setScale(8, RoundingMode.HALF_UP);
        // Max supply starts equal to the total; a city stock's enableMining raises it by the supply
        // mining may create.
        this.maxSupply = totalSupply;
        this.circulatingSupply = BigDecimal.ZERO;
        this.creationTime = System.currentTimeMillis();
        this.lastModificationTime = creationTime;
        
        // Owner wird mit allen Tokens initialisiert
        holders.put(ownerUUID, totalSupply);
    }
    
    /**
     * Transferiere Tokens von einem Holder zu einem anderen
     * @return true wenn erfolgreich, false wenn nicht genug Tokens
     */
    public boolean transferTokens(UUID from, UUID to, BigDecimal amount) {
        // Prüfe, ob Sender genug Tokens hat
        BigDecimal fromBalance = holders.getOrDefault(from, BigDecimal.ZERO);
        // The amount is not checked for sign; a negative amount would pass and move tokens from
        // the receiver to the sender.
        if (fromBalance.compareTo(amount) < 0) {
            return false;
        }
        
        // Reduziere Sender-Bilanz
        fromBalance = fromBalance.subtract(amount);
        // Zero balances are removed so that getHolderCount only counts holders with tokens.
        if (fromBalance.compareTo(BigDecimal.ZERO) == 0) {
            holders.remove(from);
        } else {
            holders.put(from, fromBalance);
        }
        
        // Erhöhe Empfänger-Bilanz
        BigDecimal toBalance = holders.getOrDefault(to, BigDecimal.ZERO);
        // If from equals to, the sender's entry is read again after the debit, so the balance ends
        // up unchanged.
        holders.put(to, toBalance.add(amount));
        
        lastModificationTime = System.currentTimeMillis();
        return true;
    }
    
    /**
     * Erzeuge neue Tokens (Mint)
     */
    public void mintTokens(BigDecimal amount) {
        // The check happens before any change, so a rejected mint leaves every field untouched.
        // Minting never credits a holder balance.
        if (totalSupply.add(amount).compareTo(maxSupply) > 0) {
            throw new IllegalArgumentException("Würde maxSupply überschreiten");
        }
        totalSupply = totalSupply.add(amount);
        circulatingSupply = circulatingSupply.add(amount);
        lastModificationTime = System.currentTimeMillis();
    }
    
    /**
     * Vernichte Tokens (Burn)
     */
    public void burnTokens(BigDecimal amount) {
        // Only totalSupply is checked; circulatingSupply does not drop below zero, and holder balances
        // are not reduced.
        if (totalSupply.compareTo(amount) < 0) {
            throw new IllegalArgumentException("Nicht genug Tokens zum Verbrennen");
        }
        totalSupply = totalSupply.subtract(amount);
        circulatingSupply = circulatingSupply.subtract(amount).max(BigDecimal.ZERO);
        lastModificationTime = System.currentTimeMillis();
    }
    
    /**
     * Erhalte die Bilanz eines Holders
     */
    public BigDecimal getBalance(UUID holder) {
        return holders.getOrDefault(holder, BigDecimal.ZERO);
    }
    
    /**
     * Setze Bilanz für einen Holder
     */
    public void setBalance(UUID holder, BigDecimal amount) {
        // Zero or negative amounts remove the holder rather than storing a non-positive balance.
        if (amount.compareTo(BigDecimal.ZERO) <= 0) {
            holders.remove(holder);
        } else {
            // Setze mit korrekten Dezimalstellen
            holders.put(holder, amount.setScale(this.decimals, RoundingMode.HALF_UP));
        }
        lastModificationTime = System.currentTimeMillis();
    }
    
    /**
     * Erhalte die Top-Holder (sortiert nach Menge)
     */
    public List<HolderInfo> getTopHolders(int limit) {
        return holders.entrySet().stream()
            .sorted((a, b) -> b.getValue().compareTo(a.getValue()))
            .limit(limit)
            .map(e -> new HolderInfo(e.getKey(), e.getValue()))
            .toList();
    }
    
    /**
     * Anzahl aktiver Holder
     */
    public int getHolderCount() {
        return holders.size();
    }
    
    /**
     * Verteilungs-Statistik der Top-10-Holder
     */
    public Map<String, BigDecimal> getHolderDistribution() {
        Map<String, BigDecimal> distribution = new LinkedHashMap<>();
        getTopHolders(10).forEach(holder -> 
            distribution.put(holder.isOwner(ownerUUID) ? "[OWNER]" : holder.uuid.toString(), holder.balance));
        return distribution;
    }
    
    /**
     * Generiere eine Whitepaper-Beschreibung
     */
    public abstract String generateWhitepaperDescription();
    
    /**
     * Token-Typ
     */
    public abstract String getTokenType();
    
    // Allgemeine Getters
    public String getTokenId() { return tokenId; }
    public String getDisplayName() { return displayName; }
    public String getSymbol() { return symbol; }
    public String getDescription() { return description; }
    public UUID getOwnerUUID() { return ownerUUID; }
    public long getCreationTime() { return creationTime; }
    public BigDecimal getTotalSupply() { return totalSupply; }
    public BigDecimal getMaxSupply() { return maxSupply; }
    public BigDecimal getCirculatingSupply() { return circulatingSupply; }
    public int getDecimals() { return decimals; }
    
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { 
        this.enabled = enabled;
        lastModificationTime = System.currentTimeMillis();
    }
    
    public long getLastModificationTime() { return lastModificationTime; }
    
    /**
     * Holder-Info für Top-Holder Liste
     */
    public static class HolderInfo {
        public final UUID uuid;
        public final BigDecimal balance;
        public String playerName = "Unknown";
        
        public HolderInfo(UUID uuid, BigDecimal balance) {
            this.uuid = uuid;
            this.balance = balance;
        }
        
        public HolderInfo withPlayerName(String name) {
            this.playerName = name;
            return this;
        }
        
        public boolean isOwner(UUID ownerUUID) {
            return uuid.equals(ownerUUID);
        }
        
        public String getFormattedBalance(int decimals) {
            // String.format rounds with HALF_UP and uses the default locale's decimal separator.
            return String.format("%." + decimals + "f", balance);
        }
    }
}
