package com.fenravan.iv.event;

import com.fenravan.iv.crypto.liquidity.LiquidityPoolStorage;
import com.fenravan.iv.crypto.tokens.CityStockInfo;
import com.fenravan.iv.economy.stock.StockMarketSystem;
import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Verantwortlich für automatische Ressourcen-Verteilung (Dividenden) an Spieler.
 * 
 * FUNKTIONALITÄT:
 * - Spieler bekommen passive Dividenden von ihren Aktien/Shares
 * - Die Verteilung passiert einmal pro Tag
 */
public class ResourceDistributionTickHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(ResourceDistributionTickHandler.class);
    
    // Verteilung alle 24000 ticks (1 Minecraft Tag)
    private static final Map<UUID, Long> lastDistributionTick = new HashMap<>();
    private static final long DAY_LENGTH = 24000L;
    private static final Set<String> distributedToday = new HashSet<>();
    private static final int TICK_INTERVAL = 100;
    private static long lastCleanupDay = -1L;

    /**
     * Main tick handler. Not annotated with @SubscribeEvent - must be called manually.
     */
    public static void dispatchTick(ServerTickEvent.Post event) {
        // The day number for cleanup comes from overworld game time, while payouts below use each
        // player's level day time.
        long gameTime = event.getServer().overworld().getGameTime();

        // Clean up old entries to prevent memory leak
        long currentDay = gameTime / DAY_LENGTH;
        if (currentDay != lastCleanupDay) {
            // Keys carry the day number; the second pass removes every key more than two days old
            // and every key without a parsable day suffix, which makes the first pass redundant.
            long oldDay = currentDay - 2;
            String oldDaySuffix = "_" + oldDay;
            distributedToday.removeIf(key -> key.endsWith(oldDaySuffix));
            // Also clean entries from 3+ days ago using dynamic parsing
            String prevDaySuffix = "_" + (oldDay - 1);
            distributedToday.removeIf(key -> {
                int underscoreIdx = key.lastIndexOf('_');
                if (underscoreIdx < 0) return true;
                try {
                    long dayNum = Long.parseLong(key.substring(underscoreIdx + 1));
                    return dayNum < oldDay;
                } catch (NumberFormatException e) {
                    return true;
                }
            });
            lastCleanupDay = currentDay;
        }
        
        // Verteile Ressourcen an jeden Online-Spieler
        for (ServerPlayer player : event.getServer().getPlayerList().getPlayers()) {
            ServerLevel level = (ServerLevel) player.level();
            // Day time can be reset by commands such as /time set; if it goes backward, the
            // difference is negative and payout waits.
            long currentTime = level.getDayTime();
            UUID playerUUID = player.getUUID();

            // This map lives in memory only, so after a restart every online player is due again;
            // distributedToday, which is saved with the economy data, then blocks a second payout
            // on the same day number.
            Long lastTick = lastDistributionTick.get(playerUUID);

            // Prüfe ob genug Zeit vergangen ist (1 Tag)
            if (lastTick != null && (currentTime - lastTick) < DAY_LENGTH) {
                continue;  // Noch kein ganzer Tag vergangen
            }
            
            processPlayerDistribution(level, player, currentTime);
            lastDistributionTick.put(playerUUID, currentTime);
        }
    }
    
    /**
     * Verarbeite Ressourcen-Verteilung für einen Spieler.
     */
    private static void processPlayerDistribution(ServerLevel level, ServerPlayer player, long currentTime) {
        try {
            UUID playerUUID = player.getUUID();
            
            // Prüfe ob wir heute schon verteilt haben
            long dayNumber = currentTime / DAY_LENGTH;
            // Key format "<uuid>_<day>", for example day 3 at day time 80000 gives "..._3";
            // cleanup parses the text after the last underscore.
            String distributionKey = playerUUID + "_" + dayNumber;
            
            if (distributedToday.contains(distributionKey)) {
                return;  // Bereits verteilt
            }
            
            LiquidityPoolStorage storage = LiquidityPoolStorage.getInstance();
            
            // Für jede Stadt-Aktie mit Dividende: prüfe ob Spieler Shares hat
            for (CityStockInfo stock : storage.getAllCityStocks()) {
                String tokenId = stock.getTokenId();
                
                // Prüfe ob Stock Dividende aktiviert hat
                if (!stock.isDividendEnabled()) {
                    continue;
                }
                
                BigDecimal playerShares = getPlayerShares(storage, tokenId, playerUUID, level);
                
                if (playerShares.compareTo(BigDecimal.ZERO) > 0) {
                    // Berechne Dividenden-Auszahlung (simplified)
                    BigDecimal totalShares = stock.getTotalSupply();
                    
                    // Verhältnis = playerShares / totalSupply
                    BigDecimal ownershipPercent = playerShares.divide(totalShares, 10, RoundingMode.HALF_UP);
                    
                    // Tägliche Dividende = annual % / 365 Tage
                    BigDecimal dailyDividendPercent = stock.getDividendConfig().getAnnualDividendPercent()
                        .divide(BigDecimal.valueOf(365), 10, RoundingMode.HALF_UP);
                    
                    // Dividenden in V = playerOwnership * dailyDividend * totalSupply
                    BigDecimal dividendPayout = totalShares
                        .multiply(ownershipPercent)
                        .multiply(dailyDividendPercent)
                        .divide(BigDecimal.valueOf(100), 0, RoundingMode.HALF_DOWN);
                    
                    if (dividendPayout.compareTo(BigDecimal.ZERO) > 0) {
                        // Zahle Dividende aus
                        OnlineSafeCurrencyV39.addBalance(player, dividendPayout.longValue());

                        // Buchhalte im Stock
                        stock.recordDividend(playerUUID, dividendPayout);

                        // Informiere Spieler
                        player.sendSystemMessage(
                            Component.literal("§6[Dividenden] §eDu erhältst " + dividendPayout + 
                                " V von §f" + stock.getDisplayName() + " §7Dividenden")
                        );
                        
                        LOGGER.info("Distributed {} V dividend to {} for stock {}",
                            dividendPayout, player.getName().getString(), tokenId);
                    }
                }
            }
            
            // Markiere Today als verteilt
            distributedToday.add(distributionKey);
            
        } catch (Exception e) {
            LOGGER.error("Error processing resource distribution for player {}", 
                player.getName().getString(), e);
        }
    }
    
    /**
     * Hole Aktienanteile des Spielers aus StockMarketSystem.
     */
    private static BigDecimal getPlayerShares(LiquidityPoolStorage storage, String tokenId, UUID playerUUID, ServerLevel serverLevel) {
        try {
            StockMarketSystem stockMarket = StockMarketSystem.get(serverLevel);
            if (stockMarket == null) {
                LOGGER.debug("[ResourceDistribution] StockMarketSystem not available");
                return BigDecimal.ZERO;
            }
            
            // Hole Spielerbesitz vom Stock Market System
            double shares = stockMarket.getPlayerShares(playerUUID, tokenId);
            
            if (shares > 0) {
                LOGGER.debug("[ResourceDistribution] Player {} has {} shares in stock {}", 
                    playerUUID, shares, tokenId);
            }
            
            // BigDecimal.valueOf uses the double's shortest string form, so 0.1 stays 0.1 and does
            // not become its binary expansion.
            return BigDecimal.valueOf(shares);
        } catch (Exception e) {
            LOGGER.warn("[ResourceDistribution] Error getting player shares for token {}: {}", 
                tokenId, e.getMessage());
            return BigDecimal.ZERO;
        }
    }
    
    /**
     * The paid day keys, saved with the economy data. A paid dividend changes a balance, which
     * marks that data for saving.
     */
    public static ListTag save() {
        ListTag list = new ListTag();
        for (String key : distributedToday) {
            list.add(StringTag.valueOf(key));
        }
        return list;
    }

    public static void load(ListTag list) {
        distributedToday.clear();
        for (int i = 0; i < list.size(); i++) {
            distributedToday.add(list.getString(i));
        }
    }

    /**
     * Hilfsmethode: Lösche alle täglichen Verteilungen.
     */
    public static void clearDailyDistributions() {
        distributedToday.clear();
        LOGGER.info("Cleared daily distribution cache");
    }
    
    /**
     * Hilfsmethode: Prüfe ob an einen Spieler heute schon verteilt wurde.
     */
    public static boolean wasDistributedToday(UUID playerUUID, long dayNumber) {
        return distributedToday.contains(playerUUID + "_" + dayNumber);
    }
}
