package com.fenravan.iv.war;

import com.google.gson.JsonObject;
import com.fenravan.iv.city.City;
import com.fenravan.iv.city.CityDataManager;
import com.fenravan.iv.city.CityPopulationSystem;
import com.fenravan.iv.city.CityRelationshipSystem;
import com.fenravan.iv.diplomacy.DiplomacyManager;
import com.fenravan.iv.globalmarket.v55.DailyQuestRuntimeProgressV55;
import com.fenravan.iv.globalmarket.v62.TownReputationMarketBridgeV62;
import com.fenravan.iv.registry.SoldierRegistry;
import com.fenravan.iv.world.entity.BaseSoldierEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Conquest System for city conquest mechanics.
 *
 * An attacker captures the defender's TownHall by keeping at least 50% soldier
 * control for the required duration. The conquest then completes as a victory
 * and relationships, reputation and quest progress are updated.
 */
public class ConquestSystem {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConquestSystem.class);

    private static final int SIEGE_DURATION_TICKS = 1200; // 1 minute
    private static final float TERRITORY_CONQUEST_SPEED = 0.5f;
    private static final int COMBAT_DAMAGE_PER_SOLDIER = 5;
    private static final double REQUIRED_SOLDIER_CONTROL_PERCENTAGE = 0.5; // 50%+ soldier control needed
    private static final int REQUIRED_CONTROL_DURATION_TICKS = 600; // 30 seconds of maintained control
    private static final int TOWNHALL_CHUNK_RADIUS = 1; // Soldiers within 1 chunk radius of TownHall

    /**
     * One system per level, created lazily and kept for the life of the map; the map is a plain
     * HashMap, so access is expected from the server thread only.
     */
    private static final Map<ServerLevel, ConquestSystem> INSTANCES = new HashMap<>();

    private final ServerLevel level;
    /**
     * Keyed by conquestId; entries are removed only by completeConquest, so a conquest never
     * completed stays here and keeps being ticked.
     */
    private final Map<UUID, Conquest> activeConquests;

    private ConquestSystem(ServerLevel level) {
        this.level = level;
        this.activeConquests = new HashMap<>();
    }

    /**
     * Get or create ConquestSystem for the level.
     */
    public static ConquestSystem getInstance(ServerLevel level) {
        return INSTANCES.computeIfAbsent(level, ConquestSystem::new);
    }

    /**
     * Conquest data class.
     */
    public static class Conquest {
        public final UUID conquestId;
        public final UUID attackerCityId;
        public final UUID defenderCityId;
        public final int soldierCount;
        public final UUID playerId;
        public final long startTime;

        public String phase;
        public int progress;
        public int movementProgress;  // For soldier movement to target
        public String siegePhase;
        public int siegeDuration;
        public int siegeProgress;
        public int combatDamage;
        public int defenderHealth;
        public boolean territoryTransferred;
        /**
         * Counts up by one per tick under sufficient control and down by two per tick without it,
         * floored at zero.
         */
        public int controlDurationTicks;  // How long has attacker maintained 50%+ control
        public double currentControlPercentage;  // Current attacker soldier control (0.0-1.0)
        public BlockPos townHallPos;  // TownHall position for soldier placement

        public Conquest(UUID conquestId, UUID attackerCityId, UUID defenderCityId,
                       int soldierCount, UUID playerId) {
            this.conquestId = conquestId;
            this.attackerCityId = attackerCityId;
            this.defenderCityId = defenderCityId;
            this.soldierCount = soldierCount;
            this.playerId = playerId;
            this.startTime = System.currentTimeMillis();
            this.phase = "PREPARING";
            this.progress = 0;
            this.movementProgress = 0;
            this.siegePhase = "NOT_STARTED";
            this.siegeDuration = 0;
            this.siegeProgress = 0;
            this.combatDamage = 0;
            this.defenderHealth = 100;
            this.territoryTransferred = false;
            this.controlDurationTicks = 0;
            this.currentControlPercentage = 0.0;
            this.townHallPos = null;
        }

        public long getDurationMillis() {
            return System.currentTimeMillis() - startTime;
        }

        public String getStatus() {
            return String.format("Phase: %s | Progress: %d%% | Siege: %s | Control: %.0f%% | Defender HP: %d",
                phase, progress, siegePhase, currentControlPercentage * 100, defenderHealth);
        }

        /**
         * Uses the value cached by the last tick, not a fresh calculation; before the first tick
         * it is 0.0 and this returns false.
         */
        public boolean hassufficientControl() {
            return currentControlPercentage >= REQUIRED_SOLDIER_CONTROL_PERCENTAGE;
        }
    }

    /**
     * Start a conquest operation.
     * Ensures war is declared, then initializes soldier movement, siege mechanics and combat.
     */
    public void startConquest(UUID attackerCityId, UUID defenderCityId,
                             int soldierCount, UUID playerId) {
        // Runs before the conquest is created, so if it throws, no conquest is registered and
        // nothing else runs.
        DiplomacyManager.getWarManager().ensureWarDeclared(playerId, defenderCityId);
        UUID conquestId = UUID.randomUUID();
        Conquest conquest = new Conquest(conquestId, attackerCityId, defenderCityId,
                                       soldierCount, playerId);
        activeConquests.put(conquestId, conquest);

        LOGGER.info("Started conquest {} from city {} to city {} with {} soldiers",
            conquestId, attackerCityId, defenderCityId, soldierCount);

        // Order attacker soldiers to the target city
        moveSoldiersToTargetCity(conquest);

        // Initialize siege mechanics for combat
        startSiegeMechanics(conquest);

        // Start combat phase
        handleCombatPhase(conquest);
    }

    /**
     * Mark the attacker soldiers as moving to the target city.
     */
    private void moveSoldiersToTargetCity(Conquest conquest) {
        // The result is not used; the call only makes sure the population system instance exists.
        CityPopulationSystem.getInstance();

        conquest.phase = "MOVING_TO_TARGET";
        conquest.movementProgress = 0;

        LOGGER.info("Conquest {}: {} soldiers ordered to move from city {} to {}",
            conquest.conquestId, conquest.soldierCount, conquest.attackerCityId, conquest.defenderCityId);
    }

    /**
     * Initialize siege mechanics.
     * Resets the siege state to the preparation phase.
     */
    private void startSiegeMechanics(Conquest conquest) {
        conquest.siegePhase = "PREPARATION";
        conquest.siegeDuration = 0;
        conquest.siegeProgress = 0;

        LOGGER.info("Conquest {}: Siege mechanics initiated - preparation phase",
            conquest.conquestId);
    }

    /**
     * Start the combat phase and record the attacker's combat damage.
     */
    private void handleCombatPhase(Conquest conquest) {
        // Calculate attacker strength vs defender defenses
        int attackerStrength = conquest.soldierCount * COMBAT_DAMAGE_PER_SOLDIER;

        conquest.combatDamage = attackerStrength;
        conquest.phase = "SIEGE_COMBAT";

        LOGGER.info("Conquest {}: Combat phase started - attacker damage: {}",
            conquest.conquestId, attackerStrength);
    }

    /**
     * Update conquest phase and progress.
     */
    public void updateConquest(UUID conquestId, String phase, int progress) {
        Conquest conquest = activeConquests.get(conquestId);
        if (conquest != null) {
            conquest.phase = phase;
            conquest.progress = progress;

            sendConquestProgressUpdate(conquest);

            LOGGER.debug("Conquest {} updated: phase={}, progress={}%",
                conquestId, phase, progress);
        }
    }

    /**
     * Monitor conquests and check if control is maintained long enough.
     * Realistic siege warfare: attacker must dominate the city for an extended period.
     * This should be called from the main server tick or periodic update.
     */
    public void tick() {
        // Check all active conquests for TownHall conquest capability
        List<UUID> completedConquests = new ArrayList<>();

        for (Conquest conquest : activeConquests.values()) {
            // Only monitor conquests in combat phase
            if (!"SIEGE_COMBAT".equals(conquest.phase) && !"CAPTURING".equals(conquest.phase)) {
                continue;
            }

            // Calculate current soldier control percentage
            double controlPercentage = calculateSoldierControlPercentage(conquest);
            conquest.currentControlPercentage = controlPercentage;

            // Check if attacker has sufficient control (50%+)
            if (controlPercentage >= REQUIRED_SOLDIER_CONTROL_PERCENTAGE) {
                conquest.controlDurationTicks++;
                conquest.phase = "CAPTURING";
                // Example: 150 ticks of control gives 150 / 600 * 100 = 25 percent; the min below
                // caps it at 100 once the duration passes 600.
                conquest.progress = (int)((conquest.controlDurationTicks / (double)REQUIRED_CONTROL_DURATION_TICKS) * 100);
                conquest.progress = Math.min(100, conquest.progress);

                LOGGER.debug("Conquest {}: Control {}% ({}+), duration {}/{} ticks, progress {}%",
                    conquest.conquestId, (int)(controlPercentage * 100), (int)(REQUIRED_SOLDIER_CONTROL_PERCENTAGE * 100),
                    conquest.controlDurationTicks, REQUIRED_CONTROL_DURATION_TICKS, conquest.progress);

                // Check if conquest is complete (control maintained for required duration)
                if (conquest.controlDurationTicks >= REQUIRED_CONTROL_DURATION_TICKS) {
                    completedConquests.add(conquest.conquestId);
                    LOGGER.info("Conquest {}: TownHall captured! Control maintained for {} ticks",
                        conquest.conquestId, conquest.controlDurationTicks);
                }
            } else {
                // Control lost, degrade duration counter
                if (conquest.controlDurationTicks > 0) {
                    // Losing control costs two ticks per tick, so 100 ticks of control are lost
                    // after 50 ticks without it.
                    conquest.controlDurationTicks = Math.max(0, conquest.controlDurationTicks - 2); // Degrade slowly
                    // Once controlDurationTicks is zero this branch is skipped and progress keeps
                    // its last value, which is then 0.
                    conquest.progress = (int)((conquest.controlDurationTicks / (double)REQUIRED_CONTROL_DURATION_TICKS) * 100);

                    LOGGER.debug("Conquest {}: Control lost ({}%), reverting progress to {}%",
                        conquest.conquestId, (int)(controlPercentage * 100), conquest.progress);
                }
            }

            // Log progress update
            sendConquestProgressUpdate(conquest);
        }

        // Complete approved conquests
        for (UUID conquestId : completedConquests) {
            completeConquest(conquestId, true);
        }
    }

    /**
     * Share of the soldiers within TOWNHALL_CHUNK_RADIUS of the defender's TownHall that belong to
     * the attacker.
     */
    private double calculateSoldierControlPercentage(Conquest conquest) {
        City defenderCity = CityDataManager.getInstance(level).getCity(conquest.defenderCityId);
        if (defenderCity == null) {
            return 0.0;
        }
        int attackerSoldiers = countSoldiersInChunkArea(defenderCity.getTownHallPos(), conquest.playerId, TOWNHALL_CHUNK_RADIUS);
        int defenderSoldiers = countSoldiersInChunkArea(defenderCity.getTownHallPos(), defenderCity.getOwnerId(), TOWNHALL_CHUNK_RADIUS);

        int totalSoldiers = attackerSoldiers + defenderSoldiers;
        if (totalSoldiers == 0) {
            return 0.0; // No soldiers at the TownHall, no control
        }

        // Example: 10 attackers against 20 defenders gives 10 / 30 = 0.33; 30 attackers against
        // 20 defenders give 30 / 50 = 0.6.
        return (double) attackerSoldiers / totalSoldiers;
    }

    /**
     * Count soldiers of the given owner within a chunk radius around a position.
     */
    public int countSoldiersInChunkArea(BlockPos centerPos, UUID ownerUUID, int chunkRadius) {
        ChunkPos centerChunk = new ChunkPos(centerPos);
        int count = 0;

        // Get all soldiers in area
        for (BaseSoldierEntity soldier : SoldierRegistry.getInstance().getSoldiersInChunkRadius(level, centerChunk, chunkRadius)) {
            // Soldiers without an owner are skipped; a null ownerUUID argument therefore always
            // gives 0.
            if (soldier.getOwnerUUID() != null && soldier.getOwnerUUID().equals(ownerUUID)) {
                count++;
            }
        }

        return count;
    }

    /**
     * Log a conquest progress update showing phase and progress.
     */
    private void sendConquestProgressUpdate(Conquest conquest) {
        String progressMessage = String.format(
            "§6⚔️ Conquest %s | Phase: %s | Progress: %d%%",
            conquest.conquestId.toString().substring(0, 8),
            conquest.phase,
            conquest.progress
        );

        LOGGER.info("Progress update: {}", progressMessage);
    }

    /**
     * Complete a conquest.
     * A victory hands the defender city to the attacker; relationships, reputation and quest
     * progress are updated and the attacker is told the result.
     */
    public void completeConquest(UUID conquestId, boolean victory) {
        // Removing first makes completion happen at most once: a second call for the same id
        // returns here.
        Conquest conquest = activeConquests.remove(conquestId);
        if (conquest == null) {
            return;
        }

        LOGGER.info("Conquest {} completed: victory={}", conquestId, victory);

        if (victory) {
            // Transfer territory ownership
            transferTerritoryOwnership(conquest);

            // Update city relationships: defender reputation decreases
            updateCityRelationships(conquest, true);

            // Submit reputation events for both cities
            submitTownReputationSignal(conquest, true);

            // Tell the attacker
            notifyPlayersOfConquestCompletion(conquest, true);

            // Track conquest quest progress
            submitConquestQuestProgress(conquest);
        } else {
            // Defeat tracking: attacker loses reputation
            updateCityRelationships(conquest, false);

            submitTownReputationSignal(conquest, false);

            // Tell the attacker
            notifyPlayersOfConquestCompletion(conquest, false);
        }
    }

    /**
     * Transfer territory ownership to attacker: the defender city passes to the attacker city's owner.
     */
    private void transferTerritoryOwnership(Conquest conquest) {
        CityDataManager cities = CityDataManager.getInstance(level);
        City attackerCity = cities.getCity(conquest.attackerCityId);

        if (attackerCity != null && cities.getCity(conquest.defenderCityId) != null) {
            cities.transferCityOwnership(conquest.defenderCityId, attackerCity.getOwnerId());
            conquest.territoryTransferred = true;
            LOGGER.info("Conquest {}: Territory transferred from {} to {}",
                conquest.conquestId, conquest.defenderCityId, conquest.attackerCityId);
        }
    }

    /**
     * Update city relationships after conquest. The two cities share one relationship, so it takes
     * the attacker's change; the defender's own loss or gain is its town reputation signal.
     * Victory: +50. Defeat: -50.
     */
    private void updateCityRelationships(Conquest conquest, boolean victory) {
        try {
            CityRelationshipSystem relationshipSystem = CityRelationshipSystem.getInstance();

            if (victory) {
                // Attacker wins: reputation gain
                CityRelationshipSystem.CityRelationship rel =
                    relationshipSystem.getOrCreateRelationship(conquest.attackerCityId, conquest.defenderCityId);
                rel.addReputation(50);

                LOGGER.info("Conquest {}: Relationships updated - attacker +50",
                    conquest.conquestId);
            } else {
                // Defender wins: attacker reputation loss
                CityRelationshipSystem.CityRelationship rel =
                    relationshipSystem.getOrCreateRelationship(conquest.attackerCityId, conquest.defenderCityId);
                rel.addReputation(-50);

                LOGGER.info("Conquest {}: Failed conquest - attacker -50",
                    conquest.conquestId);
            }
        } catch (Exception e) {
            LOGGER.error("Failed to update relationships", e);
        }
    }

    /**
     * Tell the involved player of the conquest's end, and log it.
     * Victory: Celebrates conquest success
     * Defeat: Reports failed conquest
     */
    private void notifyPlayersOfConquestCompletion(Conquest conquest, boolean victory) {
        String title;
        String message;

        if (victory) {
            title = "§a⚔️ CONQUEST SUCCESSFUL!";
            message = String.format(
                "§7Attacker City: §f%s\n§7Defender City: §f%s\n§7Soldiers: §f%d\n§aTerritory conquered!",
                conquest.attackerCityId.toString().substring(0, 8),
                conquest.defenderCityId.toString().substring(0, 8),
                conquest.soldierCount
            );
        } else {
            title = "§c⚔️ CONQUEST FAILED!";
            message = String.format(
                "§7Attacker City: §f%s\n§7Defender City: §f%s\n§cDefense held strong!",
                conquest.attackerCityId.toString().substring(0, 8),
                conquest.defenderCityId.toString().substring(0, 8)
            );
        }

        ServerPlayer player = level.getServer() == null
            ? null
            : level.getServer().getPlayerList().getPlayer(conquest.playerId);
        if (player != null) {
            player.sendSystemMessage(Component.literal(title));
            player.sendSystemMessage(Component.literal(message));
        }

        // Strip color codes for the log
        LOGGER.info("[ConquestNotify] {} - {} - Player: {}", 
            title.replaceAll("§.", ""), 
            message.replaceAll("§.", ""),
            conquest.playerId);
    }

    /**
     * Submit conquest progress to quest system.
     * Tracks CONQUER_CITY objectives.
     */
    private void submitConquestQuestProgress(Conquest conquest) {
        if (conquest == null || level.getServer() == null) {
            return;
        }

        // If the player is offline the quest objective is skipped entirely.
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(conquest.playerId);
        if (player == null) {
            return;
        }

        DailyQuestRuntimeProgressV55.submitObjective(
            player,
            "CONQUER_CITY",
            conquest.defenderCityId.toString(),
            1
        );

    }

    /**
     * Submit conquest result to town reputation.
     * City conquest victory strongly improves conquering city reputation;
     * defeat damages it.
     */
    private void submitTownReputationSignal(Conquest conquest, boolean victory) {
        if (conquest == null) {
            return;
        }

        // player may be null here when the server or the player is not present; the event is still
        // submitted with null.
        ServerPlayer player = level.getServer() == null
            ? null
            : level.getServer().getPlayerList().getPlayer(conquest.playerId);

        JsonObject metadata = new JsonObject();
        metadata.addProperty("conquestId", conquest.conquestId.toString());
        metadata.addProperty("soldierCount", conquest.soldierCount);
        metadata.addProperty("controlPercent", conquest.currentControlPercentage);
        metadata.addProperty("territoryTransferred", conquest.territoryTransferred);

        if (victory) {
            TownReputationMarketBridgeV62.submitCityEvent(
                level, player,
                "CONQUEST_VICTORY",
                conquest.attackerCityId, conquest.defenderCityId,
                50.0, 9.0,
                "Attacker captured defender town hall",
                metadata
            );
            TownReputationMarketBridgeV62.submitCityEvent(
                level, player,
                "CITY_DEFENDER_DEFEATED",
                conquest.defenderCityId, conquest.attackerCityId,
                -100.0, 9.0,
                "Defender city lost a conquest",
                metadata
            );
        } else {
            TownReputationMarketBridgeV62.submitCityEvent(
                level, player,
                "CONQUEST_FAILED",
                conquest.attackerCityId, conquest.defenderCityId,
                -50.0, 6.0,
                "Attacker failed to capture defender city",
                metadata
            );
            TownReputationMarketBridgeV62.submitCityEvent(
                level, player,
                "CITY_DEFENSE_HELD",
                conquest.defenderCityId, conquest.attackerCityId,
                30.0, 7.0,
                "Defender held the conquest attempt",
                metadata
            );
        }
    }

    /**
     * Get active conquest count.
     */
    public int getActiveConquestCount(UUID playerId) {
        return (int) activeConquests.values().stream()
            .filter(c -> c.playerId.equals(playerId))
            .count();
    }
}
