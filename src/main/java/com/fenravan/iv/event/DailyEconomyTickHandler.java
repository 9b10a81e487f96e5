package com.fenravan.iv.event;

import com.fenravan.iv.citizen.CitizenNameRegistry;
import com.fenravan.iv.economy.ChunkLeaseManager;
import com.fenravan.iv.economy.ChunkOwnership;
import com.fenravan.iv.economy.CityReputationSystem;
import com.fenravan.iv.economy.DynamicPricingSystem;
import com.fenravan.iv.economy.JobCostSystem;
import com.fenravan.iv.economy.RiotSystem;
import com.fenravan.iv.economy.TownHallRegistry;
import com.fenravan.iv.globalmarket.OnlineModeManager;
import com.fenravan.iv.world.entity.BaseWorkerEntity;
import com.fenravan.iv.world.level.block.entity.TownHallBlockEntity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles daily economy processing.
 *
 * - New in-game day per player → job wages, reputation, riot checks
 * - Once per in-game day (overworld) → lease payments
 * - Every 6000 ticks → stock price fluctuation (offline economy only)
 */
public class DailyEconomyTickHandler {
    /**
     * Static maps live for the whole server process, so reset() must be called between worlds or
     * saves or stale day numbers carry over.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(DailyEconomyTickHandler.class);

    // Track the last processed day for each player
    private static final Map<UUID, Long> lastDailyDay = new HashMap<>();

    // Track last lease payment day per dimension
    private static final Map<String, Long> lastLeaseTick = new HashMap<>();

    // Minecraft day length in ticks
    private static final long DAY_LENGTH = 24000L;

    // Stock update interval (5 minutes = 6000 ticks)
    private static final long STOCK_UPDATE_INTERVAL = 6000L;

    /**
     * Clears the tracked per-player and per-dimension day counters.
     */
    public static void reset() {
        lastDailyDay.clear();
        lastLeaseTick.clear();
    }

    /**
     * Executed every server tick.
     */
    public static void dispatchTick(ServerTickEvent.Post event) {
        // The server tick count drives the 6000-tick jobs: stock updates and the cleanup of
        // disconnected players both run on the same tick.
        long tickCount = event.getServer().getTickCount();

        // The server tick count is not the in-game day time, so stock updates keep their pace even
        // when the day is skipped by sleeping.
        if (tickCount % STOCK_UPDATE_INTERVAL == 0) {
            for (ServerLevel level : event.getServer().getAllLevels()) {
                // Im Online-Modus werden Aktienpreise nicht lokal aktualisiert.
                if (OnlineModeManager.isOnlineEconomyEnabled(level)) continue;
                DynamicPricingSystem pricing = DynamicPricingSystem.get(level);
                pricing.updateStockPrices();
            }
        }

        // Daily lease payment processing (once per Minecraft-day). The leases of all dimensions
        // are kept together, so they are settled on the overworld's day only; leases are settled
        // before the player loop, so on a new day, lease payments happen before any wages.
        processLeasePayments(event.getServer().overworld());

        // Process per-player daily events
        for (ServerPlayer player : event.getServer().getPlayerList().getPlayers()) {
            // The day is read from the player's current dimension, so a player moving between
            // levels with different day times can trigger or miss a day.
            ServerLevel level = (ServerLevel) player.level();

            // Get the current in-game day
            long currentDay = level.getDayTime() / DAY_LENGTH;

            // Check if the player has been processed
            UUID playerUUID = player.getUUID();
            // A null value means the player is not tracked yet; this happens after a restart,
            // after reset(), or after the cleanup below removed them.
            Long lastDay = lastDailyDay.get(playerUUID);

            // Initialize the player
            if (lastDay == null) {
                // The first sighting only records the day without paying, so logging in or
                // restarting never pays for the day the player joined on.
                lastDailyDay.put(playerUUID, currentDay);
                continue;
            }

            // Process if a new day has started
            if (currentDay > lastDay) {
                processDailyEvents(level, player);
                lastDailyDay.put(playerUUID, currentDay);
            }
        }

        // Process riot detection for all levels that have Town Halls
        for (ServerLevel level : event.getServer().getAllLevels()) {
            // The registry may be null here, but processTownHallEvents and checkForRiots use it
            // without any check.
            TownHallRegistry registry = TownHallRegistry.get(level);
            if (registry != null && !registry.getAllTownHalls().isEmpty()) {
                RiotSystem.updateRiots(level);
            }
        }

        // Every 5 minutes, clean up disconnected players
        if (tickCount % STOCK_UPDATE_INTERVAL == 0) {
            Set<UUID> onlineUUIDs = new HashSet<>();
            for (ServerPlayer p : event.getServer().getPlayerList().getPlayers()) {
                onlineUUIDs.add(p.getUUID());
            }
            // Removing offline players means a player who rejoins later is set up again without
            // back pay for the days they were away.
            lastDailyDay.keySet().retainAll(onlineUUIDs);
        }
    }

    /**
     * Process daily lease payments for the given level, once per in-game day.
     */
    private static void processLeasePayments(ServerLevel level) {
        String dimKey = level.dimension().location().toString();
        long currentDay = level.getDayTime() / DAY_LENGTH;

        // Only process once per day
        Long lastDay = lastLeaseTick.get(dimKey);
        // A null entry, meaning the first tick after startup or reset, runs
        // ChunkLeaseManager.tickDaily at once, even partway through a day.
        if (lastDay == null || lastDay < currentDay) {
            ChunkLeaseManager.tickDaily(level);
            lastLeaseTick.put(dimKey, currentDay);
        }
    }

    /**
     * Processes economic events for a single player:
     * job wages, city reputation and riot detection.
     */
    private static void processDailyEvents(ServerLevel level, ServerPlayer player) {
        // Runs at most once per player per new day, and only while that player is online.
        LOGGER.info("Processing daily events for player {}", player.getName().getString());

        // Process job costs
        boolean wagesPaid = JobCostSystem.processDailyCosts(level, player);

        // Update last pay timestamp for all player's workers
        long currentDay = level.getDayTime() / DAY_LENGTH;
        UUID playerUUID = player.getUUID();
        // This walks every loaded entity in the level for each player, so the cost grows with
        // entity count times the number of players on a new day.
        for (Entity entity : level.getEntities().getAll()) {
            if (entity instanceof BaseWorkerEntity worker) {
                UUID ownerInfo = CitizenNameRegistry.getInstance().getOwner(worker.getId());
                if (ownerInfo != null && playerUUID.equals(ownerInfo)) {
                    // Workers get the outcome of the wage payment: if wages could not be paid,
                    // they are marked as unpaid, but their last pay day still moves forward.
                    worker.setPaidForToday(wagesPaid);
                    worker.setLastPayDay(currentDay);
                }
            }
        }

        // Update city reputation for all player-owned Town Halls
        processTownHallEvents(level, player);

        // Check for riot conditions
        checkForRiots(level, player);
    }

    /**
     * Update city reputation for all player-owned Town Halls.
     */
    private static void processTownHallEvents(ServerLevel level, ServerPlayer player) {
        CityReputationSystem reputation = CityReputationSystem.get(level);
        TownHallRegistry registry = TownHallRegistry.get(level);

        for (BlockPos pos : registry.getAllTownHalls()) {
            BlockEntity be = level.getBlockEntity(pos);
            if (be instanceof TownHallBlockEntity townHall) {
                // Only process player-owned Town Halls
                ChunkPos townHallChunk = new ChunkPos(pos);
                // Ownership of the town hall is decided by the chunk that holds it, not by the
                // block entity.
                UUID townHallOwner = ChunkOwnership.getChunkOwner(townHallChunk);
                if (townHallOwner != null && townHallOwner.equals(player.getUUID())) {
                    reputation.updateReputationFromTaxes(pos);
                    reputation.awardHeroPoints(pos);
                }
            }
        }
    }

    /**
     * Check for riot conditions in all player-owned cities.
     * Riots may start when reputation < 5 and stop when reputation >= 10.
     */
    private static void checkForRiots(ServerLevel level, ServerPlayer player) {
        CityReputationSystem reputation = CityReputationSystem.get(level);
        TownHallRegistry registry = TownHallRegistry.get(level);

        for (BlockPos pos : registry.getAllTownHalls()) {
            // Only process player-owned Town Halls
            ChunkPos townHallChunk = new ChunkPos(pos);
            UUID townHallOwner = ChunkOwnership.getChunkOwner(townHallChunk);
            // The riot check is limited to the player's own cities; cities with no owner never
            // riot through this path.
            if (townHallOwner == null || !townHallOwner.equals(player.getUUID())) continue;

            // A reputation of 5 up to just under 10 changes nothing, so riots neither start nor
            // stop there and never flip back and forth.
            double rep = reputation.getReputation(pos);

            // Start riots if reputation < 5
            if (rep < 5 && !reputation.areRiotsActive(pos)) {
                // 10% chance per check to start riots
                if (Math.random() < 0.1) {
                    RiotSystem.startRiots(level, pos);
                    reputation.setRiotsActive(pos, true);
                    player.sendSystemMessage(Component.literal(
                            "§4[AUFSTAND!] §cDie Bürger von " + reputation.getCityName(pos) + " rebellieren!"));
                    LOGGER.warn("Riots started in city {} at {}", reputation.getCityName(pos), pos);
                }
            }
            // Stop riots if reputation >= 10
            else if (rep >= 10 && reputation.areRiotsActive(pos)) {
                RiotSystem.stopRiots(level, pos);
                reputation.setRiotsActive(pos, false);
                player.sendSystemMessage(Component.literal(
                        "§a[Frieden] §eDie Unruhen in " + reputation.getCityName(pos) + " haben sich gelegt."));
                LOGGER.info("Riots ended in city {} at {}", reputation.getCityName(pos), pos);
            }
        }
    }
}
