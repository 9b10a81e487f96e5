package com.fenravan.iv.event;

import com.fenravan.iv.economy.ChunkLeaseManager;
import com.fenravan.iv.economy.ChunkOwnership;
import com.fenravan.iv.economy.CityReputationSystem;
import com.fenravan.iv.economy.TownHallRegistry;
import com.fenravan.iv.economy.VRealismSavedData;
import com.fenravan.iv.globalmarket.OnlineModeManager;
import com.fenravan.iv.globalmarket.v33.ServerEconomyTransactionV33;
import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;
import com.fenravan.iv.registry.HomeRegistry;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Passive Mieteinnahmen einmal pro Minecraft-Tag (zu Tagesbeginn, Tageszeit 0-40).
 *
 * Besitzsteuer auf Mieteinnahmen, basierend auf dem Steuersatz des nächstgelegenen Rathauses.
 */
public class DailyRentalIncomeHandler {
    /**
     * Runs per level tick. Income for a day is paid once per dimension, within the first 41 ticks
     * of that day.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(DailyRentalIncomeHandler.class);

    // Mieteinnahmen pro Bett pro Tag (festgelegt)
    private static final long RENTAL_INCOME_PER_BED = 25L;

    // Tageszeit 0 (Beginn eines Minecraft-Tages)
    private static final long MIDNIGHT_TIME = 0L;

    // Toleranzfenster in Ticks nach Tagesbeginn
    private static final long TIME_TOLERANCE = 40L;

    // Tracking: Zuletzt verarbeiteter Minecraft-Tag pro Dimension
    private static final Map<String, Long> lastProcessedDay = new HashMap<>();

    // Tracking: Welcher Spieler hat in diesem Zyklus geschlafen
    private static final Map<UUID, Boolean> playerSleptToday = new HashMap<>();

    // Tracking: Dimensionen, deren Tagesauszahlung auf die Server-Buchung wartet
    private static final Set<String> pendingDimensions = new HashSet<>();

    /**
     * Declared here but never used by the code below.
     */
    private static final int TICK_INTERVAL = 20; // Alle 1 Sekunde

    /**
     * Setzt die Tracking-Daten zurück.
     */
    public static void reset() {
        lastProcessedDay.clear();
        playerSleptToday.clear();
        pendingDimensions.clear();
    }

    /**
     * Called on level tick for each ServerLevel.
     * Detects the start of an in-game day (day time 0) and processes passive rental income.
     */
    public static void dispatchLevelTick(ServerLevel serverLevel) {
        // Example: a day time of 48010 gives time 10 and day 2, which falls inside the 0 to 40
        // window.
        long currentTime = serverLevel.getDayTime() % 24000L;
        long currentDay = serverLevel.getDayTime() / 24000L;
        String dimensionKey = serverLevel.dimension().location().toString();

        // Check if a new day has just started and hasn't been processed yet
        Long lastDay = lastProcessedDay.get(dimensionKey);
        // The 41-tick window allows for levels that skip ticks. If the whole window is missed, for
        // example because time jumps past it, that day's income is lost.
        if (((currentTime >= MIDNIGHT_TIME && currentTime <= MIDNIGHT_TIME + TIME_TOLERANCE)
                || pendingDimensions.contains(dimensionKey))
            && (lastDay == null || lastDay < currentDay)) {
            if (OnlineModeManager.isOnlineEconomyEnabled(serverLevel) && !ServerEconomyTransactionV33.ready()) {
                // Payout waits until the server transaction is ready.
                pendingDimensions.add(dimensionKey);
                return;
            }
            pendingDimensions.remove(dimensionKey);

            processRentalIncome(serverLevel);
            lastProcessedDay.put(dimensionKey, currentDay);
            // Sleep records are cleared only after payout, so a sleep recorded before this window
            // counts against today's income.
            playerSleptToday.clear();
        }
    }

    /**
     * Called when a player sleeps to record participation.
     */
    public static void onPlayerSleep(ServerPlayer player) {
        // Sleep is recorded per player, not per dimension, so sleeping in one dimension blocks
        // rental income in all of them.
        playerSleptToday.put(player.getUUID(), true);
    }

    private static void processRentalIncome(ServerLevel level) {
        HomeRegistry homeRegistry = HomeRegistry.getInstance();
        TownHallRegistry townHallRegistry = TownHallRegistry.get(level);
        CityReputationSystem reputationSystem = CityReputationSystem.get(level);
        Set<BlockPos> allTownHalls = townHallRegistry.getAllTownHalls();

        Map<UUID, Long> recipientNetIncome = new HashMap<>();
        Map<UUID, Integer> recipientBedCount = new HashMap<>();
        // Besitzsteuer: Einnahmen der Stadtbesitzer
        Map<UUID, Long> cityOwnerTaxIncome = new HashMap<>();

        for (HomeRegistry.HomeData homeData : homeRegistry.getAllHomes(level)) {
            if (homeData.ownerUUID == null || homeData.rentedBeds <= 0) continue;

            // Example: 3 rented beds give 3 × 25 = 75 in gross income.
            long grossIncome = homeData.rentedBeds * RENTAL_INCOME_PER_BED;

            // Determine who receives the income
            ChunkPos chunkPos = new ChunkPos(homeData.pos);
            long chunkLong = chunkPos.toLong();
            UUID cityOwner = ChunkOwnership.getChunkOwner(chunkPos);

            UUID incomeRecipient;
            if (ChunkLeaseManager.isLeased(chunkLong)) {
                // A leased chunk pays its tenant. If the tenant is unknown, the home owner is paid
                // instead.
                incomeRecipient = ChunkLeaseManager.getTenant(chunkLong);
                if (incomeRecipient == null) {
                    incomeRecipient = homeData.ownerUUID;
                }
            } else {
                incomeRecipient = homeData.ownerUUID;
            }

            // Prüfen, ob der Empfänger heute geschlafen hat
            boolean ownerSleptToday = playerSleptToday.getOrDefault(incomeRecipient, false);

            // A recipient who slept gets nothing, and the city owner also loses the tax on that
            // home, because the loop skips the whole home.
            if (ownerSleptToday) continue;

            long taxAmount = 0L;
            // Besitzsteuer auf Mieteinnahmen
            // Steuersatz vom nächstgelegenen Rathaus ablesen
            if (cityOwner != null) {
                double taxRate = findTaxRateForPos(homeData.pos, allTownHalls, reputationSystem);
                if (taxRate > 0.0) {
                    // The tax rate is a percentage and the result is rounded down. Example: 75 ×
                    // 12.5 / 100 = 9.375, which becomes a tax of 9 and a net income of 66.
                    taxAmount = (long) (grossIncome * taxRate / 100.0);
                    // The cap keeps the net income at zero or above, even if the rate is over 100.
                    taxAmount = Math.min(taxAmount, grossIncome);
                }
            }

            long netIncome = grossIncome - taxAmount;

            // Netto-Einnahmen an Empfänger (Mieter/Privatbesitzer) zuweisen
            if (netIncome > 0) {
                recipientNetIncome.merge(incomeRecipient, netIncome, Long::sum);
                recipientBedCount.merge(incomeRecipient, homeData.rentedBeds, Integer::sum);
            }

            // Steuereinnahmen an Stadtbesitzer zuweisen (falls Steuer anfällt UND Stadtbesitzer existiert)
            if (taxAmount > 0 && cityOwner != null) {
                cityOwnerTaxIncome.merge(cityOwner, taxAmount, Long::sum);
            }
        }

        // Tageseinkommen gutschreiben
        for (Map.Entry<UUID, Long> entry : recipientNetIncome.entrySet()) {
            UUID recipientUUID = entry.getKey();
            long totalIncome = entry.getValue();
            int totalBeds = recipientBedCount.getOrDefault(recipientUUID, 0);

            ServerPlayer recipient = level.getServer().getPlayerList().getPlayer(recipientUUID);

            // The message is shown only if the credit succeeded and the player is online. Offline
            // players are still credited.
            if (creditDaily(level, recipientUUID, totalIncome, "RENTAL_INCOME")
                && recipient != null) {
                recipient.displayClientMessage(
                    Component.literal("§a[Mieteinnahmen] " + OnlineSafeCurrencyV39.format(totalIncome) + " (" + totalBeds + " Betten)"),
                    false
                );
            }
        }

        // Besitzsteuer an Stadtbesitzer verteilen
        for (Map.Entry<UUID, Long> entry : cityOwnerTaxIncome.entrySet()) {
            UUID ownerUUID = entry.getKey();
            long totalTax = entry.getValue();

            ServerPlayer owner = level.getServer().getPlayerList().getPlayer(ownerUUID);

            if (creditDaily(level, ownerUUID, totalTax, "RENTAL_TAX_INCOME")
                && owner != null) {
                owner.displayClientMessage(
                    Component.literal("§6[Steuereinnahmen] Mietsteuer: " + OnlineSafeCurrencyV39.format(totalTax)),
                    false
                );
            }
        }

        if (!recipientNetIncome.isEmpty() || !cityOwnerTaxIncome.isEmpty()) {
            // Saved only when something was credited or taxed, which avoids a write on days with
            // no rental income.
            VRealismSavedData.saveAll(level);
        }
    }

    private static boolean creditDaily(ServerLevel level, UUID playerId, long amount, String reason) {
        // Returning true for a null or non-positive amount treats "nothing to pay" as a success.
        if (playerId == null || amount <= 0L) return true;
        try {
            // In online mode with no ready server transaction, the credit is dropped here; the
            // daily tick normally defers the whole payout until the transaction is ready.
            if (OnlineModeManager.isOnlineEconomyEnabled(level) && !ServerEconomyTransactionV33.ready()) {
                LOGGER.warn("[DailyRentalIncome] Online daily credit skipped without verified server key: uuid={} amount={} reason={}",
                    playerId, amount, reason);
                ServerPlayer online = level.getServer().getPlayerList().getPlayer(playerId);
                if (online != null) {
                    online.displayClientMessage(Component.literal("§e[Online-Wirtschaft] Passive Tagesgutschrift wartet auf verifizierte Server-Buchung."), false);
                }
                return false;
            }
            OnlineSafeCurrencyV39.addBalance(playerId, amount, reason);
            return true;
        } catch (RuntimeException ex) {
            LOGGER.warn("[DailyRentalIncome] Daily credit failed: uuid={} amount={} reason={} error={}",
                playerId, amount, reason, ex.toString());
            return false;
        }
    }

    /**
     * Findet den Steuersatz des nächstgelegenen Rathauses zur angegebenen Position.
     */
    private static double findTaxRateForPos(BlockPos pos, Set<BlockPos> townHalls,
            CityReputationSystem reputation) {
        BlockPos nearestTownHall = null;
        // Maximale Suchdistanz: 128 Blöcke im 3D-Raum (quadriert)
        double nearestDist = 16384.0;

        for (BlockPos townHallPos : townHalls) {
            // When two town halls are at exactly the same distance, the first one found wins, and
            // the order depends on the set.
            double dist = townHallPos.distSqr(pos);
            if (dist < nearestDist) {
                nearestDist = dist;
                nearestTownHall = townHallPos;
            }
        }

        if (nearestTownHall != null) {
            return reputation.getTaxRate(nearestTownHall);
        }
        return 0.0;
    }
}
