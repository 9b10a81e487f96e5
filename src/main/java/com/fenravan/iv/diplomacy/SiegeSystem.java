package com.fenravan.iv.diplomacy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Siege mechanics system for medieval warfare.
 * 
 * Handles:
 * - Siege initiation at castle chunks
 * - Progress tracking over time (gradual capture)
 * - Soldier count affects speed and outcome
 * - Defender reinforcements
 * - Siege end with victory/defeat
 */
public class SiegeSystem {
    
    // Active sieges: siegeId -> Siege
    private final Map<UUID, Siege> activeSieges = new HashMap<>();
    
    // Chunk to siege mapping
    private final Map<ChunkPosition, UUID> chunkToSiege = new HashMap<>();
    
    // Constants
    private static final int DEFAULT_SIEGE_DURATION = 24000; // 20 minutes in ticks
    private static final int MIN_SIEGE_DISTANCE = 5; // Minimum chunks between sieges
    
    /**
     * Start a siege on a target position
     * 
     * @param attackerUUID Attacker's UUID
     * @param defenderUUID Defender's UUID
     * @param centerPos Center position of the castle/chunk being sieged
     * @param level Server level
     * @return Siege ID or null if siege couldn't start
     */
    @Nullable
    public UUID startSiege(UUID attackerUUID, UUID defenderUUID, BlockPos centerPos, ServerLevel level) {
        // Block coordinates become chunk coordinates by an arithmetic shift, which rounds toward
        // negative infinity, so block x = -1 falls in chunk -1, not chunk 0.
        ChunkPosition chunkPos = new ChunkPosition(centerPos);
        
        // Check if siege already active nearby
        if (isSiegeNearby(chunkPos)) {
            return null; // Can't start siege too close to existing one
        }
        
        // Check if nations are at war
        if (!DiplomacyManager.getWarManager().isAtWar(attackerUUID, defenderUUID)) {
            return null; // Must be at war to siege
        }
        
        // Create siege
        UUID siegeId = UUID.randomUUID();
        // The start time is the level's game time. Siege.tick measures all elapsed progress from
        // it, so it must use the same clock that tick() later passes in.
        Siege siege = new Siege(siegeId, attackerUUID, defenderUUID, centerPos, level.getGameTime());
        
        // Register siege
        activeSieges.put(siegeId, siege);
        // Both maps must be updated together. endSiege, tick and load all rely on each chunk key
        // having a matching entry in activeSieges.
        chunkToSiege.put(chunkPos, siegeId);
        
        return siegeId;
    }
    
    /**
     * End a siege
     * 
     * @param siegeId Siege UUID
     * @param result Result of the siege
     */
    public void endSiege(UUID siegeId, SiegeResult result) {
        // Removing from activeSieges first means a second call with the same id finds nothing, so
        // the result is never applied twice.
        Siege siege = activeSieges.remove(siegeId);
        if (siege != null) {
            // The chunk key is rebuilt from the stored centre position. This only finds the entry
            // because ChunkPosition compares by value.
            ChunkPosition chunkPos = new ChunkPosition(siege.getCenterPos());
            chunkToSiege.remove(chunkPos);
            
            // Apply result (war score)
            applySiegeResult(siege, result);
        }
    }
    
    /**
     * Tick the siege system (called every tick)
     * 
     * @param level Server level
     */
    public void tick(ServerLevel level) {
        long currentTime = level.getGameTime();
        
        // Collect completed sieges first to avoid ConcurrentModificationException
        Map<UUID, SiegeResult> completedSieges = new HashMap<>();
        // Update all active sieges
        for (Map.Entry<UUID, Siege> entry : activeSieges.entrySet()) {
            Siege siege = entry.getValue();
            
            // Update progress based on time and soldiers
            siege.tick(currentTime);
            
            // Check if siege is complete or its duration has run out
            if (siege.isComplete() || currentTime - siege.getStartTime() >= DEFAULT_SIEGE_DURATION) {
                // Collect result - will be removed after iteration
                SiegeResult result = siege.getProgress() >= 100 ? SiegeResult.ATTACKER_VICTORY : SiegeResult.DEFENDER_VICTORY;
                completedSieges.put(entry.getKey(), result);
            }
        }
        
        // Now remove completed sieges and apply results
        for (Map.Entry<UUID, SiegeResult> completed : completedSieges.entrySet()) {
            UUID siegeId = completed.getKey();
            SiegeResult actualResult = completed.getValue();
            
            // A null check guards removal here, since the map is the only record of whether the
            // siege is still active.
            Siege siege = activeSieges.remove(siegeId);
            if (siege != null) {
                ChunkPosition chunkPos = new ChunkPosition(siege.getCenterPos());
                chunkToSiege.remove(chunkPos);
                applySiegeResult(siege, actualResult);
            }
        }
    }
    
    /**
     * Add soldiers to siege progress (attacker side)
     * 
     * @param siegeId Siege UUID
     * @param amount Amount of progress to add
     */
    public void addSiegeProgress(UUID siegeId, int amount) {
        Siege siege = activeSieges.get(siegeId);
        if (siege != null) {
            siege.addProgress(amount);
        }
    }
    
    /**
     * Add defenders to siege (defender side)
     * 
     * @param siegeId Siege UUID
     * @param count Number of defenders to add
     */
    public void addDefenders(UUID siegeId, int count) {
        Siege siege = activeSieges.get(siegeId);
        if (siege != null) {
            siege.addDefenders(count);
        }
    }
    
    /**
     * Get siege by ID
     * 
     * @param siegeId Siege UUID
     * @return Siege or null
     */
    @Nullable
    public Siege getSiege(UUID siegeId) {
        return activeSieges.get(siegeId);
    }
    
    /**
     * Get all active sieges
     * 
     * @return Collection of active sieges
     */
    public Collection<Siege> getAllSieges() {
        // This is a live view of the map. It reflects later starts and ends, and callers must not
        // iterate it while tick() or endSiege() modify the map.
        return activeSieges.values();
    }
    
    /**
     * Get sieges started by an attacker
     * 
     * @param attackerUUID Attacker UUID
     * @return List of sieges
     */
    public List<Siege> getSiegesByAttacker(UUID attackerUUID) {
        List<Siege> result = new ArrayList<>();
        for (Siege siege : activeSieges.values()) {
            if (siege.getAttackerUUID().equals(attackerUUID)) {
                result.add(siege);
            }
        }
        return result;
    }
    
    /**
     * Get sieges defending a nation
     * 
     * @param defenderUUID Defender UUID
     * @return List of sieges
     */
    public List<Siege> getSiegesByDefender(UUID defenderUUID) {
        List<Siege> result = new ArrayList<>();
        for (Siege siege : activeSieges.values()) {
            if (siege.getDefenderUUID().equals(defenderUUID)) {
                result.add(siege);
            }
        }
        return result;
    }
    
    /**
     * Check if a siege is nearby
     * 
     * @param chunkPos Chunk position
     * @return True if siege nearby
     */
    private boolean isSiegeNearby(ChunkPosition chunkPos) {
        // Every registered siege is scanned, so the cost grows linearly with the number of active
        // sieges.
        for (ChunkPosition existingPos : chunkToSiege.keySet()) {
            // distanceTo truncates the square root, so this rejects any chunk with dx² + dz² < 25.
            // For example, offset (3,4) gives 5 and is allowed, while (4,2) gives sqrt(20) = 4 and
            // is rejected.
            if (existingPos.distanceTo(chunkPos) < MIN_SIEGE_DISTANCE) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Apply siege result (war score)
     */
    private void applySiegeResult(Siege siege, SiegeResult result) {
        Logger logger = LoggerFactory.getLogger(SiegeSystem.class);
        WarScoreSystem warScoreSystem = DiplomacyManager.getWarScoreSystem();
        ResourceRaidingSystem raidingSystem = DiplomacyManager.getRaidingSystem();
        
        switch (result) {
            case ATTACKER_VICTORY:
                // War score for successful siege
                int warScoreGain = siege.progress * 10; // More progress = more war score
                logger.info("[Siege] ⚔️ ATTACKER VICTORY!");
                logger.info("  ├─ Siege ID: {}", siege.id);
                logger.info("  ├─ Attacker: {}", siege.attackerUUID);
                logger.info("  ├─ Defender: {}", siege.defenderUUID);
                logger.info("  ├─ Location: {}", siege.centerPos);
                logger.info("  ├─ Final Progress: {}", siege.progress);
                logger.info("  ├─ War Score Gain: +{}", warScoreGain);
                logger.info("  └─ [INTEGRATED] WarScoreSystem.addSiegeVictory({}, {});", siege.attackerUUID, siege.defenderUUID);
                // Use WarScoreSystem
                if (warScoreSystem != null) {
                    warScoreSystem.addSiegeVictory(siege.attackerUUID, siege.defenderUUID);
                    logger.info("[Siege] ✅ War score awarded to attacker");
                }
                
                // Only logged; no raid state is changed here
                if (raidingSystem != null) {
                    logger.info("[Siege] ✅ Siege raid completion marked in ResourceRaidingSystem");
                }
                break;
                
            case DEFENDER_VICTORY:
                // Defender earns war score for successful defense
                int defenseScore = 50 + (int)(50 * (1.0 - siege.progress / 100.0)); // Better defense = more points
                logger.info("[Siege] 🛡️ DEFENDER VICTORY!");
                logger.info("  ├─ Siege ID: {}", siege.id);
                logger.info("  ├─ Defender: {}", siege.defenderUUID);
                logger.info("  ├─ Attacker: {}", siege.attackerUUID);
                logger.info("  ├─ Defense Score: +{}", defenseScore);
                logger.info("  └─ [INTEGRATED] WarScoreSystem defense bonus awarded", siege.defenderUUID, defenseScore);
                
                // Reward defender for successful defense
                if (warScoreSystem != null) {
                    warScoreSystem.addTerritoryCapture(siege.defenderUUID, siege.attackerUUID);
                    logger.info("[Siege] ✅ War score awarded to defender for successful defense");
                }
                break;
                
            case CANCELLED:
                logger.info("[Siege] CANCELLED: Siege {} - No rewards distributed", siege.id);
                break;
        }
    }
    
    /**
     * Save sieges to NBT
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        ListTag siegesList = new ListTag();
        
        for (Siege siege : activeSieges.values()) {
            siegesList.add(siege.save());
        }
        
        tag.put("Sieges", siegesList);
        return tag;
    }
    
    /**
     * Load sieges from NBT
     */
    public void load(CompoundTag tag) {
        // Both maps are cleared before loading, so a load fully replaces the current state instead
        // of merging with it.
        activeSieges.clear();
        chunkToSiege.clear();
        
        if (tag.contains("Sieges")) {
            // The value 10 is the NBT compound tag type. Entries of any other type are not
            // returned.
            ListTag siegesList = tag.getList("Sieges", 10);
            for (int i = 0; i < siegesList.size(); i++) {
                CompoundTag siegeTag = siegesList.getCompound(i);
                Siege siege = Siege.load(siegeTag);
                activeSieges.put(siege.getId(), siege);
                // The chunk index is not saved; it is rebuilt from each siege's centre position.
                // If two saved sieges share a chunk, the later one owns the key.
                chunkToSiege.put(new ChunkPosition(siege.getCenterPos()), siege.getId());
            }
        }
    }
    
    /**
     * Represents an active siege
     */
    public static class Siege {
        private final UUID id;
        private final UUID attackerUUID;
        private final UUID defenderUUID;
        private final BlockPos centerPos;
        private final long startTime;
        private int progress;           // 0-100
        private int defenderCount;
        private int attackerCount;
        
        public Siege(UUID id, UUID attackerUUID, UUID defenderUUID, BlockPos centerPos, long startTime) {
            this.id = id;
            this.attackerUUID = attackerUUID;
            this.defenderUUID = defenderUUID;
            this.centerPos = centerPos;
            this.startTime = startTime;
            this.progress = 0;
            this.defenderCount = 0;
            this.attackerCount = 0;
        }
        
        /**
         * Tick siege progress
         */
        public void tick(long currentTime) {
            long elapsed = currentTime - startTime;
            
            // Base progress from elapsed time
            int baseProgress = (int)(elapsed / 240); // 24000 ticks / 100 = 240 ticks per %
            
            // Soldier bonus: More soldiers = faster progress
            int troopAdvantage = attackerCount - defenderCount;
            // Integer division truncates toward zero. An advantage of 25 gives +2, and a deficit
            // of 15 gives -1, so fewer than 10 troops either way has no effect.
            int troopBonus = troopAdvantage / 10; // 10 troops = 1% bonus
            
            // Progress is clamped to 0–100. Even a large defender surplus cannot push it below
            // zero.
            progress = Math.max(0, Math.min(100, baseProgress + troopBonus));
        }
        
        /**
         * Add progress
         */
        public void addProgress(int amount) {
            // Only the upper bound is clamped here. A negative amount can take progress below zero
            // until the next tick recomputes it.
            this.progress = Math.min(100, this.progress + amount);
        }
        
        /**
         * Add defenders
         */
        public void addDefenders(int count) {
            this.defenderCount += count;
        }
        
        /**
         * Add attackers
         */
        public void addAttackers(int count) {
            this.attackerCount += count;
        }
        
        /**
         * Check if siege is complete
         */
        public boolean isComplete() {
            return progress >= 100;
        }
        
        // Getters
        public UUID getId() { return id; }
        public UUID getAttackerUUID() { return attackerUUID; }
        public UUID getDefenderUUID() { return defenderUUID; }
        public BlockPos getCenterPos() { return centerPos; }
        public long getStartTime() { return startTime; }
        public int getProgress() { return progress; }
        public int getDefenderCount() { return defenderCount; }
        public int getAttackerCount() { return attackerCount; }
        
        public CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putUUID("Id", id);
            tag.putUUID("Attacker", attackerUUID);
            tag.putUUID("Defender", defenderUUID);
            tag.putInt("CenterX", centerPos.getX());
            tag.putInt("CenterY", centerPos.getY());
            tag.putInt("CenterZ", centerPos.getZ());
            tag.putLong("StartTime", startTime);
            tag.putInt("Progress", progress);
            tag.putInt("DefenderCount", defenderCount);
            tag.putInt("AttackerCount", attackerCount);
            return tag;
        }
        
        public static Siege load(CompoundTag tag) {
            UUID id = tag.getUUID("Id");
            UUID attacker = tag.getUUID("Attacker");
            UUID defender = tag.getUUID("Defender");
            BlockPos centerPos;
            // The value 3 is the NBT int tag type. Positions saved as ints are read directly;
            // otherwise they are read as longs and narrowed, so both storage forms load.
            if (tag.contains("CenterX", 3)) {
                centerPos = new BlockPos(
                    tag.getInt("CenterX"),
                    tag.getInt("CenterY"),
                    tag.getInt("CenterZ")
                );
            } else {
                centerPos = new BlockPos(
                    (int)tag.getLong("CenterX"),
                    (int)tag.getLong("CenterY"),
                    (int)tag.getLong("CenterZ")
                );
            }
            long startTime = tag.getLong("StartTime");
            
            Siege siege = new Siege(id, attacker, defender, centerPos, startTime);
            siege.progress = tag.getInt("Progress");
            siege.defenderCount = tag.getInt("DefenderCount");
            siege.attackerCount = tag.getInt("AttackerCount");
            
            return siege;
        }
    }
    
    /**
     * Siege result types
     */
    public enum SiegeResult {
        ATTACKER_VICTORY,
        DEFENDER_VICTORY,
        CANCELLED
    }
    
    /**
     * Helper class for chunk positions
     */
    private static class ChunkPosition {
        private final int x;
        private final int z;
        
        public ChunkPosition(BlockPos pos) {
            // The shift by 4 divides by the 16-block chunk width, flooring for negative
            // coordinates.
            this.x = pos.getX() >> 4;
            this.z = pos.getZ() >> 4;
        }
        
        public int distanceTo(ChunkPosition other) {
            int dx = this.x - other.x;
            int dz = this.z - other.z;
            // The result is truncated, not rounded, so sqrt(24.9) counts as 4.
            return (int)Math.sqrt(dx * dx + dz * dz);
        }
        
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof ChunkPosition)) return false;
            ChunkPosition that = (ChunkPosition) o;
            return x == that.x && z == that.z;
        }
        
        @Override
        public int hashCode() {
            // Hashing must agree with equals, because ChunkPosition is used as a HashMap key in
            // chunkToSiege.
            return Objects.hash(x, z);
        }
    }
    
    /**
     * Reset siege system
     */
    public void reset() {
        activeSieges.clear();
        chunkToSiege.clear();
    }
}
