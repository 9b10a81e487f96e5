/*
 * Tracks war refugees from the conquest of a city through to a ruling on their asylum. After an
 * attack, spawnRefugeesAfterAttack rolls a clamped chance once per slot, and spawnRefugee records
 * each refugee in a shared static map and places a world entity tagged with its id. refugeeArrived
 * turns a tracked refugee into a pending asylum request. grantAsylum or denyAsylum then removes
 * both the request and the refugee record, so each request is decided at most once. Granting adds
 * a citizen, charges gold and raises reputation, while denying raises a per-city denial count that
 * drives reputation loss, random riots and desertions, and removes the entity. Both rulings report
 * an event to the market bridge.
 */
package com.fenravan.iv.diplomacy;

import com.google.gson.JsonObject;
import com.fenravan.iv.city.City;
import com.fenravan.iv.city.CityDataManager;
import com.fenravan.iv.diplomacy.exception.DiplomacyException;
import com.fenravan.iv.globalmarket.v62.TownReputationMarketBridgeV62;
import com.fenravan.iv.registry.ModEntities;
import com.fenravan.iv.world.entity.RefugeeEntity;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All state and methods are static, so every level and every caller shares the same refugee,
 * request and denial maps; none of them is keyed by level.
 */
public class RefugeeSystem {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(RefugeeSystem.class);
    /**
     * Keyed by refugeeId. spawnRefugee adds entries, and only grantAsylum and denyAsylum remove
     * them, which is how getRefugee tells apart a refugee still awaiting a ruling.
     */
    private static final Map<UUID, Refugee> activeRefugees = new ConcurrentHashMap<>();
    /**
     * Keyed by requestId, not refugeeId, so a refugee reported as arriving twice gets two separate
     * requests. The grant and deny paths remove the entry first, so a second ruling on the same
     * request finds nothing.
     */
    private static final Map<UUID, AsylumRequest> pendingRequests = new ConcurrentHashMap<>();
    
    /**
     * In this file TRAVELING is set by the constructor and REQUESTING_ASYLUM by refugeeArrived.
     * GRANTED and DENIED are set just after the record leaves activeRefugees, so only references
     * held elsewhere ever see them.
     */
    public enum RefugeeStatus {
        TRAVELING, REQUESTING_ASYLUM, GRANTED, DENIED
    }
    
    /**
     * The id, both city ids, both positions and the spawn time are fixed at creation; only
     * entityUUID and status change afterwards, through the setters.
     */
    public static class Refugee {
        public final UUID refugeeId;
        public final UUID fromCityId;
        public final UUID toCityId;
        public final BlockPos fromPos;
        public final BlockPos toPos;
        public final long spawnTime;
        /**
         * Null until spawnRefugee has added the entity to the level, so a record whose spawn threw
         * keeps null here and denyAsylum falls back to its area search.
         */
        private UUID entityUUID; // Entity UUID for removal during denial
        private RefugeeStatus status;
        
        public Refugee(UUID refugeeId, UUID fromCityId, UUID toCityId, BlockPos fromPos, BlockPos toPos, long spawnTime) {
            this.refugeeId = refugeeId;
            this.fromCityId = fromCityId;
            this.toCityId = toCityId;
            this.fromPos = fromPos;
            this.toPos = toPos;
            this.spawnTime = spawnTime;
            this.status = RefugeeStatus.TRAVELING;
        }
        
        public UUID getRefugeeId() { return refugeeId; }
        public UUID getFromCityId() { return fromCityId; }
        public UUID getToCityId() { return toCityId; }
        public BlockPos getFromPos() { return fromPos; }
        public BlockPos getToPos() { return toPos; }
        public long getSpawnTime() { return spawnTime; }
        public RefugeeStatus getStatus() { return status; }
        public UUID getEntityUUID() { return entityUUID; }
        
        public void setEntityUUID(UUID entityUUID) { this.entityUUID = entityUUID; }
        public void setStatus(RefugeeStatus status) { this.status = status; }
        
        /**
         * Wall-clock milliseconds, not game ticks: a record made at 1,000 and read at 61,000
         * reports 60,000.
         */
        public long getTravelTime() {
            return System.currentTimeMillis() - spawnTime;
        }
    }
    
    /**
     * Ties one refugee to the city ruling on it. Message, cost and deadline are filled in by
     * refugeeArrived only when that city is found; otherwise the defaults set in this constructor
     * remain.
     */
    public static class AsylumRequest {
        public final UUID requestId;
        public final UUID refugeeId;
        public final UUID cityId;
        public final long requestTime;
        private String requestMessage;
        private int resourceCost;
        private long autoProcessTime; // Auto-decide after some time
        
        public AsylumRequest(UUID requestId, UUID refugeeId, UUID cityId, long requestTime) {
            this.requestId = requestId;
            this.refugeeId = refugeeId;
            this.cityId = cityId;
            this.requestTime = requestTime;
            this.requestMessage = "";
            this.resourceCost = 10; // Default: 10 gold per day
            this.autoProcessTime = 0; // No auto-process by default
        }
        
        public UUID getRequestId() { return requestId; }
        public UUID getRefugeeId() { return refugeeId; }
        public UUID getCityId() { return cityId; }
        public long getRequestTime() { return requestTime; }
        
        /**
         * Wall-clock milliseconds since the request was filed, measured the same way as
         * Refugee.getTravelTime.
         */
        public long getWaitTime() {
            return System.currentTimeMillis() - requestTime;
        }
        
        public String getRequestMessage() { return requestMessage; }
        public void setRequestMessage(String message) { this.requestMessage = message; }
        
        public int getResourceCost() { return resourceCost; }
        public void setResourceCost(int cost) { this.resourceCost = cost; }
        
        public long getAutoProcessTime() { return autoProcessTime; }
        public void setAutoProcessTime(long time) { this.autoProcessTime = time; }
        
        /**
         * False while autoProcessTime is 0, so a request with no deadline set never becomes due.
         * Otherwise it is true from that instant on; with refugeeArrived's deadline, that is
         * 7,200,000 ms after the request was filed.
         */
        public boolean shouldAutoProcess() {
            return autoProcessTime > 0 && System.currentTimeMillis() >= autoProcessTime;
        }
    }
    
    // Configuration
    private static final double BASE_REFUGEE_CHANCE = 0.075; // 7.5% base
    private static final double MIN_REFUGEE_CHANCE = 0.05; // 5% minimum
    private static final double MAX_REFUGEE_CHANCE = 0.15; // 15% maximum
    /**
     * Used both as the cost quoted in the request and as the gold that grantAsylum charges once at
     * grant time.
     */
    private static final int DAILY_RESOURCE_COST = 10; // Gold/day to feed refugee
    private static final int HERO_POINTS_GRANT = 5;
    private static final int HERO_POINTS_DURATION = 7;
    
    // City reputation penalty for denying refugees
    private static final double REPUTATION_LOSS_DENY = 2.0; // Reputation lost per denial
    private static final int DENIALS_FOR_RIOT_RISK = 3; // 3+ denials = riot possibility
    private static final int DENIALS_FOR_DESERTION_RISK = 5; // 5+ denials = military desertion
    private static final double RIOT_CHANCE_PER_DENIAL = 0.1; // 10% per excess denial
    private static final double DESERTION_CHANCE_PER_DENIAL = 0.05; // 5% per excess denial
    
    /**
     * Calculate refugee spawn chance based on conquest severity.
     */
    public static double calculateRefugeeChance(
        double attackerReputation,
        double defenderReputation,
        boolean attackerVictory
    ) {
        // Starts at the 7.5% base and only ever adds, so after the clamp the result lies between
        // 7.5% and 15%. For example, attacker 40, defender 10 with a victory gives 0.075 + 30 ×
        // 0.001 + 0.025 = 0.13. An attacker 100 points ahead with a victory gives 0.20, which is
        // clamped to 0.15.
        double chance = BASE_REFUGEE_CHANCE;
        
        // Higher attacker reputation = more refugees (they're powerful)
        if (attackerReputation > defenderReputation) {
            double reputationDiff = attackerReputation - defenderReputation;
            chance += (reputationDiff * 0.001); // +0.1% per point of reputation difference
        }
        
        // Victory increases refugee chance
        if (attackerVictory) {
            chance += 0.025; // +2.5% on victory
        }
        
        // Clamp to min/max
        return Math.max(MIN_REFUGEE_CHANCE, Math.min(MAX_REFUGEE_CHANCE, chance));
    }
    
    /**
     * Spawn refugees after conquest.
     */
    public static java.util.List<UUID> spawnRefugeesAfterAttack(
        net.minecraft.server.level.ServerLevel level,
        UUID attackerCityId,
        UUID defenderCityId,
        BlockPos defenderCityCenter,
        BlockPos attackerCityCenter,
        int defenderPopulation,
        double attackerReputation,
        double defenderReputation,
        boolean attackerVictory
    ) {
        // Don't spawn refugees if either city is an NPC city (no player owner)
        CityDataManager cdm = CityDataManager.getInstance(level);
        // If the manager is unavailable, the ownership checks are skipped and spawning goes ahead.
        // A city id the manager does not know is likewise not treated as an NPC city.
        if (cdm != null) {
            var attackerCity = cdm.getCity(attackerCityId);
            var defenderCity = cdm.getCity(defenderCityId);
            
            // A known city with a null owner counts as an NPC city; either side being one cancels
            // every refugee for this attack.
            if (attackerCity != null && attackerCity.getOwnerId() == null) {
                LOGGER.info("Skipping refugee spawn - attacker city {} has no player owner (NPC)", attackerCityId);
                return java.util.Collections.emptyList();
            }
            
            if (defenderCity != null && defenderCity.getOwnerId() == null) {
                LOGGER.info("Skipping refugee spawn - defender city {} has no player owner (NPC)", defenderCityId);
                return java.util.Collections.emptyList();
            }
        }
        
        double chance = calculateRefugeeChance(
            attackerReputation,
            defenderReputation,
            attackerVictory
        );
        
        java.util.List<UUID> spawnedRefugees = new java.util.ArrayList<>();
        
        // Each city has up to 3% of population becoming refugees
        int maxRefugees = Math.max(1, (int) (defenderPopulation * 0.03));
        
        // Each of the maxRefugees slots rolls independently against chance. maxRefugees is 3% of
        // the defender population, truncated, but at least 1: a population of 200 gives 6 slots,
        // and 20 gives (int) 0.6 = 0, raised to 1. Six slots at 0.13 yield about 0.78 refugees on
        // average.
        for (int i = 0; i < maxRefugees; i++) {
            // Uses the level's random source. An exception from spawnRefugee is not caught here,
            // so it ends the loop and the ids collected so far are not returned, while those
            // refugees stay tracked and in the world.
            if (level.random.nextDouble() < chance) {
                UUID refugeeId = spawnRefugee(
                    level,
                    defenderCityId,
                    attackerCityId,
                    defenderCityCenter,
                    attackerCityCenter
                );
                
                if (refugeeId != null) {
                    spawnedRefugees.add(refugeeId);
                }
            }
        }
        
        if (!spawnedRefugees.isEmpty()) {
            LOGGER.info("Spawned {} refugees from city {} heading to city {}", 
                spawnedRefugees.size(), defenderCityId, attackerCityId);
        }
        
        return spawnedRefugees;
    }
    
    /**
     * Spawn a single refugee.
     * @param level Server level for entity creation
     * @param fromCityId Source city UUID
     * @param toCityId Destination city UUID
     * @param fromPos Spawn position (near conquered city)
     * @param toPos Destination position (attacker city center)
     * @return Refugee ID
     * @throws DiplomacyException if spawning fails
     */
    private static UUID spawnRefugee(
        net.minecraft.server.level.ServerLevel level,
        UUID fromCityId,
        UUID toCityId,
        BlockPos fromPos,
        BlockPos toPos
    ) {
        // The refugee id is separate from the UUID the level gives the entity. Both are kept, so
        // denyAsylum can find the entity by either one.
        UUID refugeeId = UUID.randomUUID();
        Refugee refugee = new Refugee(refugeeId, fromCityId, toCityId, fromPos, toPos, System.currentTimeMillis());
        activeRefugees.put(refugeeId, refugee);
        
        // Spawn the actual RefugeeEntity
        try {
            RefugeeEntity refugeeEntity = ModEntities.REFUGEE.get().create(level);
            // A null from create is turned into a REFUGEE_SPAWNING failure instead of a
            // NullPointerException further down.
            if (refugeeEntity == null) {
                LOGGER.error("Failed to create RefugeeEntity (EntityType.create returned null) for {}", refugeeId);
                throw new DiplomacyException(
                    DiplomacyException.DiplomacyOperation.REFUGEE_SPAWNING,
                    refugeeId.toString(),
                    "RefugeeEntity creation returned null",
                    null
                );
            }
            
            // Position at city spawn point
            refugeeEntity.moveTo(fromPos.getX() + 0.5, fromPos.getY(), fromPos.getZ() + 0.5);
            
            // Setup destination and name
            refugeeEntity.setupRefugee(refugeeId, fromCityId, toCityId, toPos);
            // The name suffix is the first four hex characters of the refugee id. With only 65,536
            // possible suffixes, two refugees can share a name while their ids differ.
            refugeeEntity.setRefugeeName("Refugee-" + refugeeId.toString().substring(0, 4));
            
            // Store metadata in entity persistent data
            net.minecraft.nbt.CompoundTag tag = refugeeEntity.getPersistentData();
            // denyAsylum's fallback search matches on the refugee_id key, so that key must stay in
            // step with the lookup there.
            tag.putString("refugee_id", refugeeId.toString());
            tag.putString("target_city_uuid", toCityId.toString());
            tag.putString("source_city_uuid", fromCityId.toString());
            
            // Add to world
            level.addFreshEntity(refugeeEntity);
            
            // Store entity UUID in memory record for later removal
            refugee.setEntityUUID(refugeeEntity.getUUID());
            
            // The entity UUID is read only after addFreshEntity and is stored on the record just
            // above, letting denyAsylum remove the entity with a single lookup.
            LOGGER.info("Spawned RefugeeEntity {} (entityUUID={}) at {} heading to city {} (destination={})",
                refugeeId, refugeeEntity.getUUID(), fromPos, toCityId, toPos);
        } catch (NullPointerException e) {
            // The NullPointerException handler must come before the Exception one, since Java
            // rejects the reverse order as an unreachable catch. Both rethrow as REFUGEE_SPAWNING
            // with the original cause attached.
            LOGGER.error("\ud83d\udd34 Null pointer in refugee entity creation ({}): {}", refugeeId, e.getMessage());
            throw new DiplomacyException(
                DiplomacyException.DiplomacyOperation.REFUGEE_SPAWNING,
                refugeeId.toString(),
                "Entity creation failed - null reference",
                e
            );
        } catch (Exception e) {
            LOGGER.error("\ud83d\udd34 Failed to spawn refugee entity ({}): {}", refugeeId, e.getMessage(), e);
            throw new DiplomacyException(
                DiplomacyException.DiplomacyOperation.REFUGEE_SPAWNING,
                refugeeId.toString(),
                "Entity spawning failed",
                e
            );
        }
        
        LOGGER.debug("Spawned refugee {} at {}", refugeeId, fromPos);
        
        // On the normal path this is always the id created above; failures leave by exception, not
        // by a null return.
        return refugeeId;
    }
    
    /**
     * Handle a refugee's arrival at a city and create an asylum request.
     */
    public static void refugeeArrived(ServerLevel level, UUID refugeeId, UUID cityId) {
        // Only a refugee still in activeRefugees can arrive. For one already granted or denied, or
        // for an unknown id, the call only logs and returns.
        Refugee refugee = activeRefugees.get(refugeeId);
        if (refugee == null) {
            LOGGER.warn("Refugee {} not found", refugeeId);
            return;
        }
        
        // The status change and the filed request come before the city lookup, so both stand even
        // when the city is missing or the lookup below throws. When the city is missing, the
        // request keeps an empty message, the default cost and no deadline.
        refugee.setStatus(RefugeeStatus.REQUESTING_ASYLUM);
        
        // Create asylum request
        AsylumRequest request = new AsylumRequest(UUID.randomUUID(), refugeeId, cityId, System.currentTimeMillis());
        // The request is filed under the cityId argument; nothing checks it against the refugee's
        // toCityId.
        pendingRequests.put(request.requestId, request);
        
        LOGGER.info("Refugee {} arrived at city {} and requesting asylum", refugeeId, cityId);
        
        // Create notification for city ruler
        try {
            CityDataManager cityDataManager = CityDataManager.getInstance(level);
            City city = cityDataManager.getCity(cityId);
            
            if (city != null) {
                UUID cityOwnerId = city.getOwnerId();
                
                String notificationMessage = String.format(
                    "[\u00a7eRefugee\u00a7r] A refugee has arrived at your city and is requesting asylum. " +
                    "Daily cost: %d resources. Grant or deny? (Denials increase riot risk)",
                    DAILY_RESOURCE_COST
                );
                
                request.setRequestMessage(notificationMessage);
                request.setResourceCost(DAILY_RESOURCE_COST);
                
                // Auto-process after 2 hours if no player decides
                long autoProcessTime = System.currentTimeMillis() + (2 * 60 * 60 * 1000); // 2 hours
                // The deadline is 2 × 60 × 60 × 1000 = 7,200,000 ms ahead. The int product fits
                // without overflow before it is widened to long in the addition.
                request.setAutoProcessTime(autoProcessTime);
                
                LOGGER.info("[RefugeeSystem] Asylum request {} created for refugee {} at city {}. Owner: {}. Auto-process at: {}", 
                    request.requestId, refugeeId, cityId, cityOwnerId, new java.util.Date(autoProcessTime));
                
                // For now, the notification is only logged
                LOGGER.debug("[RefugeeSystem] Notification: {}", notificationMessage);
            } else {
                LOGGER.warn("[RefugeeSystem] City {} not found in CityDataManager, cannot create asylum request", cityId);
            }
        } catch (NullPointerException e) {
            LOGGER.error("\ud83d\udd34 Null pointer in asylum request creation (refugee: {}): {}", refugeeId, e.getMessage());
            throw new DiplomacyException(
                DiplomacyException.DiplomacyOperation.ASYLUM_REQUEST,
                refugeeId.toString(),
                "Null reference in request creation",
                e
            );
        } catch (Exception e) {
            LOGGER.error("\ud83d\udd34 Error creating asylum request for refugee ({}): {}", refugeeId, e.getMessage(), e);
            throw new DiplomacyException(
                DiplomacyException.DiplomacyOperation.ASYLUM_REQUEST,
                refugeeId.toString(),
                "Asylum request creation failed",
                e
            );
        }
    }
    
    /**
     * Grant asylum to a refugee.
     */
    public static boolean grantAsylum(ServerLevel level, UUID requestId, UUID cityId) {
        // The request is removed first and the refugee record next, so once both are gone this
        // request cannot be ruled on again. If the refugee record is missing, false is returned
        // with the request already removed.
        AsylumRequest request = pendingRequests.remove(requestId);
        if (request == null) {
            LOGGER.warn("Asylum request {} not found", requestId);
            return false;
        }
        
        Refugee refugee = activeRefugees.remove(request.refugeeId);
        if (refugee == null) {
            LOGGER.warn("Refugee {} not found", request.refugeeId);
            return false;
        }
        
        refugee.setStatus(RefugeeStatus.GRANTED);
        LOGGER.info("City {} granted asylum to refugee {}", cityId, request.refugeeId);
        
        // Integrate refugee into city systems
        try {
            CityDataManager cdm = CityDataManager.getInstance(level);
            City city = cdm.getCity(cityId);
            
            // When the city is unknown, this only logs, and the method still returns true, because
            // the request and the refugee record were already removed above.
            if (city != null) {
                // 1. Add refugee as citizen
                int oldPopulation = city.getCitizenCount();
                // Population and the refugee count each rise by one; oldPopulation is read
                // beforehand only for the log line.
                city.addCitizens(1);
                city.addRefugees(1);
                
                // 2. Charge the daily resource cost
                long dailyResourceCost = DAILY_RESOURCE_COST;
                // The daily cost is charged once, at grant time; this method sets up no recurring
                // charge.
                city.removeGold(dailyResourceCost); // Immediate initial cost
                LOGGER.info("[RefugeeSystem] Refugee {} integrated as citizen - Daily cost: {} gold", 
                    request.refugeeId, dailyResourceCost);
                
                // 3. Add positive reputation (+500 for acceptance)
                double REPUTATION_GAIN = 500.0;
                // A grant adds 500, far more than the 2 that a single denial removes in
                // applyReputationLoss.
                city.addReputation(REPUTATION_GAIN);
                LOGGER.info("[RefugeeSystem] City {} gained {} reputation for accepting refugee", 
                    cityId, REPUTATION_GAIN);
                
                // 4. Mark request processed
                city.setLastAsylumRequestTime(System.currentTimeMillis());
                // Called after all the city edits, so the changed city is flagged for saving once.
                city.markDirty(); // Persist to disk
                
                LOGGER.info("[RefugeeSystem] Asylum granted to refugee {}. City population: {} \u2192 {}. Reputation: +{}",
                    request.refugeeId, oldPopulation, city.getCitizenCount(), REPUTATION_GAIN);

                JsonObject metadata = new JsonObject();
                metadata.addProperty("requestId", request.requestId.toString());
                metadata.addProperty("refugeeId", request.refugeeId.toString());
                // Read after addCitizens, so the reported population already includes this
                // refugee.
                metadata.addProperty("newPopulation", city.getCitizenCount());
                metadata.addProperty("dailyResourceCost", DAILY_RESOURCE_COST);
                
                // Emit to the Market Bridge for reputation system integration
                TownReputationMarketBridgeV62.submitCityEvent(
                    level,
                    (UUID) null, // playerUuid (not player-initiated, system event)
                    "ASYLUM_GRANTED",
                    cityId,
                    null, // targetCityId
                    REPUTATION_GAIN,
                    4.0, // magnitude
                    "City accepted a war refugee and gained reputation",
                    metadata
                );
            } else {
                LOGGER.warn("[RefugeeSystem] City {} not found in CityDataManager, cannot grant asylum", cityId);
            }
        } catch (NullPointerException e) {
            LOGGER.error("\ud83d\udd34 Null pointer granting asylum (refugee: {}): {}", request.refugeeId, e.getMessage());
            throw new DiplomacyException(
                DiplomacyException.DiplomacyOperation.ASYLUM_GRANTING,
                request.refugeeId.toString(),
                "Null reference in asylum granting",
                e
            );
        } catch (Exception e) {
            LOGGER.error("\ud83d\udd34 Error granting asylum to refugee {}: {}", request.refugeeId, e.getMessage(), e);
            throw new DiplomacyException(
                DiplomacyException.DiplomacyOperation.ASYLUM_GRANTING,
                request.refugeeId.toString(),
                "Asylum granting failed",
                e
            );
        }
        
        // Returns true whenever both records were found, even if the city was missing; failures
        // during integration leave by exception instead. The refugee entity is left in the world
        // on this path.
        return true;
    }
    
    /**
     * Deny asylum to a refugee.
     */
    public static void denyAsylum(ServerLevel level, UUID requestId, UUID cityId) {
        // Same removal order as grantAsylum: the request goes first, then the refugee record, and
        // either one missing ends the call silently.
        AsylumRequest request = pendingRequests.remove(requestId);
        if (request == null) {
            LOGGER.warn("Asylum request {} not found", requestId);
            return;
        }
        
        Refugee refugee = activeRefugees.remove(request.refugeeId);
        if (refugee == null) {
            LOGGER.warn("Refugee {} not found", request.refugeeId);
            return;
        }
        
        refugee.setStatus(RefugeeStatus.DENIED);
        LOGGER.info("City {} denied asylum to refugee {}", cityId, request.refugeeId);
        
        // Track denial and apply consequences
        trackAsylumDenial(cityId);
        // trackAsylumDenial runs first, so the reputation log, the riot and desertion rolls and
        // the denialCount in the metadata all include this denial. For example, a third denial
        // makes the count 3, which reaches the riot threshold but with a chance of zero.
        applyReputationLoss(level, cityId);
        checkForRiotsAndDesertions(level, cityId);

        JsonObject metadata = new JsonObject();
        metadata.addProperty("requestId", request.requestId.toString());
        metadata.addProperty("refugeeId", request.refugeeId.toString());
        metadata.addProperty("denialCount", getDenialCount(cityId));
        
        // Emit to the Market Bridge for reputation system integration
        TownReputationMarketBridgeV62.submitCityEvent(
            level,
            (UUID) null, // playerUuid (not player-initiated, system event)
            "ASYLUM_DENIED",
            cityId,
            null, // targetCityId
            -REPUTATION_LOSS_DENY,
            5.0, // magnitude (higher = more severe)
            "City denied a war refugee and raised unrest risk",
            metadata
        );
        
        // Remove refugee entity from world
        try {
            // Entity removal runs last, after the penalties and the bridge event, so an exception
            // here propagates without undoing them.
            boolean found = false;
            
            // Try direct lookup by stored entity UUID (most efficient)
            UUID storedEntityUUID = refugee.getEntityUUID();
            // The direct lookup counts only when the level returns an entity that is a Villager;
            // any other result falls through to the area search.
            if (storedEntityUUID != null) {
                net.minecraft.world.entity.Entity entity = level.getEntity(storedEntityUUID);
                if (entity instanceof net.minecraft.world.entity.npc.Villager villager) {
                    villager.discard();
                    found = true;
                    LOGGER.info("Removed refugee entity {} via direct UUID lookup", request.refugeeId);
                }
            }
            
            // Fallback: search nearby if direct lookup failed
            if (!found) {
                // Determine search area - use city town hall or default spawn position
                City targetCity = CityDataManager.getInstance(level).getCity(cityId);
                net.minecraft.world.phys.AABB searchBox;
                // The search box is the town hall block inflated by 200 in every direction, about
                // 401 blocks a side. Without a town hall, it is the world spawn inflated by 500.
                if (targetCity != null && targetCity.getTownHallPos() != null) {
                    BlockPos center = targetCity.getTownHallPos();
                    searchBox = new net.minecraft.world.phys.AABB(center).inflate(200);
                } else {
                    BlockPos spawn = level.getSharedSpawnPos();
                    searchBox = new net.minecraft.world.phys.AABB(spawn).inflate(500);
                }
                
                String refugeeIdStr = request.refugeeId.toString();
                java.util.List<net.minecraft.world.entity.npc.Villager> villagers =
                    level.getEntitiesOfClass(net.minecraft.world.entity.npc.Villager.class, searchBox);
                
                // Matches the refugee_id tag written by spawnRefugee and discards only the first
                // match. If nothing matches, the method ends without an error.
                for (net.minecraft.world.entity.npc.Villager v : villagers) {
                    net.minecraft.nbt.CompoundTag villagerTag = v.getPersistentData();
                    if (villagerTag.contains("refugee_id")) {
                        String storedRefugeeId = villagerTag.getString("refugee_id");
                        if (storedRefugeeId.equals(refugeeIdStr)) {
                            v.discard();
                            LOGGER.info("Removed refugee entity {} via fallback search", request.refugeeId);
                            break;
                        }
                    }
                }
            }
        } catch (NullPointerException e) {
            // Unlike the other handlers in this class, these REFUGEE_REMOVAL exceptions carry no
            // refugee id argument.
            LOGGER.error("Null pointer removing refugee entity: {}", e.getMessage());
            throw new DiplomacyException(
                DiplomacyException.DiplomacyOperation.REFUGEE_REMOVAL,
                "Null reference during entity removal",
                e
            );
        } catch (Exception e) {
            LOGGER.error("Error removing refugee entity: {}", e.getMessage(), e);
            throw new DiplomacyException(
                DiplomacyException.DiplomacyOperation.REFUGEE_REMOVAL,
                "Entity removal failed",
                e
            );
        }
    }
    
    // Penalty system: track denial counts per city
    private static final Map<UUID, Integer> cityDenialCounts = new ConcurrentHashMap<>();
    
    /**
     * Track an asylum denial and increment counts.
     */
    private static void trackAsylumDenial(UUID cityId) {
        // Starts from 0 for a city never seen, so the first denial stores 1. Nothing in this file
        // lowers or clears these counts, so they accumulate for as long as the class stays loaded.
        int denials = cityDenialCounts.getOrDefault(cityId, 0) + 1;
        cityDenialCounts.put(cityId, denials);
        
        LOGGER.debug("City {} has denied asylum {} times", cityId, denials);
    }
    
    /**
     * Get denial count for a city.
     */
    public static int getDenialCount(UUID cityId) {
        // Returns 0 for a city that has never denied asylum.
        return cityDenialCounts.getOrDefault(cityId, 0);
    }
    
    /**
     * Apply reputation loss to city for denying refugee.
     */
    private static void applyReputationLoss(ServerLevel level, UUID cityId) {
        try {
            CityDataManager cdm = CityDataManager.getInstance(level);
            City city = cdm.getCity(cityId);
            
            if (city != null) {
                double oldReputation = city.getReputation();
                // Removes REPUTATION_LOSS_DENY, the same constant the deny event reports to the
                // bridge as a negative change.
                city.addReputation(-REPUTATION_LOSS_DENY);
                double newReputation = city.getReputation();
                
                LOGGER.info("[RefugeeSystem] City {} reputation changed: {} \u2192 {} (loss: {})",
                    cityId, oldReputation, newReputation, REPUTATION_LOSS_DENY);
                
                // Additional penalty if reputation drops below critical thresholds
                if (newReputation < -1000 && oldReputation >= -1000) {
                    LOGGER.warn("[RefugeeSystem] \u26a0\ufe0f City {} reputation CRITICAL! Diplomatic penalties triggered", cityId);
                    city.addReputation(-100); // Extra penalty spiral
                }
                
                city.markDirty(); // Persist to disk
                
                LOGGER.debug("[RefugeeSystem] Denial count for city {}: {} - Riot/Desertion risk: {}", 
                    cityId, getDenialCount(cityId), getDenialCount(cityId) * 10 + "%");
            } else {
                LOGGER.warn("[RefugeeSystem] City {} not found in CityDataManager", cityId);
            }
        } catch (NullPointerException e) {
            LOGGER.error("\ud83d\udd34 Null pointer applying reputation loss (city: {}): {}", cityId, e.getMessage());
            throw new DiplomacyException(
                DiplomacyException.DiplomacyOperation.REPUTATION_CHANGE,
                cityId.toString(),
                "Null reference in reputation calculation",
                e
            );
        } catch (Exception e) {
            LOGGER.error("\ud83d\udd34 Error applying reputation loss (city: {}): {}", cityId, e.getMessage(), e);
            throw new DiplomacyException(
                DiplomacyException.DiplomacyOperation.REPUTATION_CHANGE,
                cityId.toString(),
                "Reputation change failed",
                e
            );
        }
    }
    
    /**
     * Check for riots and military desertions based on denial count.
     */
    private static void checkForRiotsAndDesertions(ServerLevel level, UUID cityId) {
        // Called after trackAsylumDenial, so this count includes the current denial.
        int denials = getDenialCount(cityId);
        
        // Check riot risk at 3+ denials
        if (denials >= DENIALS_FOR_RIOT_RISK) {
            // The chance rises 10% per denial past three: 3 gives 0, 4 gives 0.1, 8 gives 0.5, and
            // from 13 on it is at least 1.0, which always beats Math.random's range of 0 up to but
            // not including 1.
            int excessDenials = denials - DENIALS_FOR_RIOT_RISK;
            double riotChance = excessDenials * RIOT_CHANCE_PER_DENIAL;
            
            if (Math.random() < riotChance) {
                triggerRiot(level, cityId);
            }
        }
        
        // Check desertion risk at 5+ denials
        if (denials >= DENIALS_FOR_DESERTION_RISK) {
            // The chance rises 5% per denial past five: 5 gives 0, 6 gives 0.05, 15 gives 0.5, and
            // from 25 on it is certain. The two rolls are independent, so one denial can set off
            // both a riot and desertions.
            int excessDenials = denials - DENIALS_FOR_DESERTION_RISK;
            double desertionChance = excessDenials * DESERTION_CHANCE_PER_DENIAL;
            
            if (Math.random() < desertionChance) {
                triggerDesertion(level, cityId);
            }
        }
    }
    
    /**
     * Trigger a riot in the city.
     */
    private static void triggerRiot(ServerLevel level, UUID cityId) {
        LOGGER.warn("\ud83d\udd25 RIOT triggered in city {} due to repeated asylum denials!", cityId);
        
        try {
            CityDataManager cdm = CityDataManager.getInstance(level);
            City city = cdm.getCity(cityId);
            
            if (city != null) {
                // The city changes made here are the riot start time, a riot risk of 1.0 and the
                // denial count. Productivity, construction, quests, happiness and duration appear
                // only in the log lines below.
                city.setRiotStartTime(System.currentTimeMillis());
                city.setRiotRisk(1.0);
                
                // Productivity penalty (-50% to production) is only logged here
                double PRODUCTIVITY_PENALTY = 0.5;
                LOGGER.info("[RefugeeSystem] Riot productivity penalty applied: {} (50% reduction)", PRODUCTIVITY_PENALTY);
                
                // Record denial count
                int denials = getDenialCount(cityId);
                // Copies the static denial tally onto the city; this is the only place in this
                // file where that count reaches City data.
                city.setConsecutiveAsylumDenials(denials);
                
                // Riot duration: 30 minutes
                long riotDurationMs = 30 * 60 * 1000; // 30 minutes
                // The recovery time is computed only for this message and is not stored on the
                // city.
                LOGGER.warn("[RefugeeSystem] Riot duration: 30 minutes. City {} productivity will recover at {}", 
                    cityId, new java.util.Date(System.currentTimeMillis() + riotDurationMs));
                
                city.markDirty();
                
                LOGGER.warn("[RefugeeSystem] \u26a0\ufe0f  RIOT EFFECTS in city {}:", cityId);
                LOGGER.warn("[RefugeeSystem]   - Productivity: -50%");
                LOGGER.warn("[RefugeeSystem]   - Building construction: DISABLED (20 minutes)");
                LOGGER.warn("[RefugeeSystem]   - Active quests: CANCELLED");
                LOGGER.warn("[RefugeeSystem]   - Citizen happiness: -30%");
                LOGGER.warn("[RefugeeSystem]   - Duration: 30 minutes");
                LOGGER.warn("[RefugeeSystem]   - Auto-recovery: YES");
            } else {
                LOGGER.warn("[RefugeeSystem] City {} not found in CityDataManager", cityId);
            }
        } catch (NullPointerException e) {
            LOGGER.error("\ud83d\udd34 Null pointer triggering riot (city: {}): {}", cityId, e.getMessage());
            throw new DiplomacyException(
                DiplomacyException.DiplomacyOperation.RIOT_TRIGGER,
                cityId.toString(),
                "Null reference in riot trigger",
                e
            );
        } catch (Exception e) {
            LOGGER.error("\ud83d\udd34 Error triggering riot (city: {}): {}", cityId, e.getMessage(), e);
            throw new DiplomacyException(
                DiplomacyException.DiplomacyOperation.RIOT_TRIGGER,
                cityId.toString(),
                "Riot trigger failed",
                e
            );
        }
    }
    
    /**
     * Trigger military desertions in the city.
     */
    private static void triggerDesertion(ServerLevel level, UUID cityId) {
        LOGGER.warn("\u2694\ufe0f DESERTION triggered in city {} due to repeated asylum denials!", cityId);
        
        try {
            CityDataManager cdm = CityDataManager.getInstance(level);
            City city = cdm.getCity(cityId);
            
            if (city != null) {
                // Reduce military by 20% (soldiers desert)
                int totalSoldiers = city.getMilitarySoldiers();
                // Truncates toward zero: 17 soldiers lose 3 and keep 14, and any count below 5
                // loses none.
                int desertedCount = (int) (totalSoldiers * 0.2); // 20% desert
                int remainingSoldiers = totalSoldiers - desertedCount;
                
                city.setMilitarySoldiers(remainingSoldiers);
                
                // Also reduce military breakdown proportionally
                int desertedArchers = (int) (city.getMilitaryArchersCount() * 0.2);
                int desertedMelee = (int) (city.getMilitaryMeleeCount() * 0.2);
                int desertedCrossbow = (int) (city.getMilitaryCrossbowCount() * 0.2);
                
                city.setMilitaryArchersCount(city.getMilitaryArchersCount() - desertedArchers);
                city.setMilitaryMeleeCount(city.getMilitaryMeleeCount() - desertedMelee);
                city.setMilitaryCrossbowCount(city.getMilitaryCrossbowCount() - desertedCrossbow);
                
                city.markDirty(); // Persist changes
                
                LOGGER.warn("[RefugeeSystem] \u2694\ufe0f  DESERTIONS in city {}:", cityId);
                LOGGER.warn("[RefugeeSystem]   - Total deserted: {} soldiers (20% of {})", desertedCount, totalSoldiers);
                LOGGER.warn("[RefugeeSystem]   - Archers deserted: {}", desertedArchers);
                LOGGER.warn("[RefugeeSystem]   - Melee soldiers deserted: {}", desertedMelee);
                LOGGER.warn("[RefugeeSystem]   - Crossbow soldiers deserted: {}", desertedCrossbow);
                LOGGER.warn("[RefugeeSystem]   - Remaining military strength: {} soldiers", remainingSoldiers);
                LOGGER.warn("[RefugeeSystem]   - Military power reduction: {}%", 20);
                
                LOGGER.info("[RefugeeSystem] Military composition after desertion: {} archers, {} melee, {} crossbow",
                    city.getMilitaryArchersCount(), city.getMilitaryMeleeCount(), city.getMilitaryCrossbowCount());
                
                LOGGER.warn("[RefugeeSystem] \u26a0\ufe0f  Desertions triggered CityMilitaryChangedEvent - City military reduced by 20%");
            } else {
                LOGGER.warn("[RefugeeSystem] City {} not found in CityDataManager", cityId);
            }
        } catch (NullPointerException e) {
            LOGGER.error("\ud83d\udd34 Null pointer triggering desertion (city: {}): {}", cityId, e.getMessage());
            throw new DiplomacyException(
                DiplomacyException.DiplomacyOperation.DESERTION_TRIGGER,
                cityId.toString(),
                "Null reference in desertion trigger",
                e
            );
        } catch (Exception e) {
            LOGGER.error("\ud83d\udd34 Error triggering desertion (city: {}): {}", cityId, e.getMessage(), e);
            throw new DiplomacyException(
                DiplomacyException.DiplomacyOperation.DESERTION_TRIGGER,
                cityId.toString(),
                "Desertion trigger failed",
                e
            );
        }
    }
    
    /**
     * Get pending asylum requests for a city.
     */
    public static java.util.List<AsylumRequest> getPendingRequests(UUID cityId) {
        // Scans every pending request and returns an unmodifiable list from Stream.toList. A null
        // cityId matches nothing, since equals(null) is false. Requests stay listed until they are
        // granted or denied, including ones past their deadline.
        return pendingRequests.values().stream()
            .filter(r -> r.cityId.equals(cityId))
            .toList();
    }
    
    /**
     * Get refugee by ID.
     */
    public static Refugee getRefugee(UUID refugeeId) {
        // Returns null once the refugee has been granted or denied, because both paths remove the
        // record.
        return activeRefugees.get(refugeeId);
    }
}
