/*
 * Keeps a registry of military camps in a static concurrent map keyed by a random UUID, shared by
 * every caller in the process. createCamp registers a camp and at once builds it in the world:
 * tents are placed in a circle around the center, a campfire goes at the center, soldiers are
 * spread over the tents and random guards are picked, so the status goes from SETTING_UP to ACTIVE
 * within that one call. tickCamps is the periodic driver: it rotates guards once a wall-clock
 * shift has passed. During the dawn window it packs up each camp, discarding tent entities at the
 * recorded spots and clearing the campfire block.
 */
package com.fenravan.iv.military;

import com.fenravan.iv.registry.ModEntities;
import com.fenravan.iv.world.entity.TentEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MILITARY CAMP SYSTEM
 * Manages military camp creation, setup, and packup
 * Handles guard rotations and camp locations
 */
public class MilitaryCampSystem {
    private static final Logger LOGGER = LoggerFactory.getLogger(MilitaryCampSystem.class);
    
    /**
     * A ConcurrentHashMap lets tickCamps remove camps through packupCamp while it iterates keySet,
     * without a ConcurrentModificationException.
     */
    private static final Map<UUID, MilitaryCamp> activeCamps = new ConcurrentHashMap<>();
    
    // Configuration
    private static final int CAMP_SETUP_TIME = 200; // 10 seconds
    /**
     * Sets only how many tents are built, rounded up, so 9 soldiers give 3 tents; it does not
     * limit how many soldiers share a tent.
     */
    private static final int TENT_CAPACITY = 4; // 4 soldiers per tent
    /**
     * Upper bound per rotation; a camp with fewer soldiers gets all of them as guards.
     */
    private static final int GUARDS_PER_CAMP = 2;
    /**
     * rotateGuards converts this at 50 ms per tick, giving 120000 ms of real time.
     */
    private static final int GUARD_SHIFT_DURATION = 2400; // 2 minutes in ticks
    
    /**
     * Check if it's time to set up camp (dusk)
     */
    public static boolean shouldSetupCamp(Level level, BlockPos position) {
        // Reduces the absolute day time to the time within one day, for example 36500 becomes
        // 12500, which falls in the dusk window.
        long dayTime = level.getDayTime() % 24000;
        // Setup at dusk (12000-13000)
        return dayTime >= 12000 && dayTime <= 13000;
    }
    
    /**
     * Check if it's time to pack up camp (dawn)
     */
    public static boolean shouldPackupCamp(Level level) {
        // For example 24500 reduces to 500, inside the dawn window, so every camp ticked then is
        // packed up.
        long dayTime = level.getDayTime() % 24000;
        // Packup at dawn (0-1000)
        return dayTime >= 0 && dayTime <= 1000;
    }
    
    /**
     * Create a new military camp
     */
    public static UUID createCamp(ServerLevel level, BlockPos centerPos, List<UUID> soldierIds, 
                                 UUID operationId, CampType type) {
        // The camp id is random and is not derived from the operation or the position.
        UUID campId = UUID.randomUUID();
        
        MilitaryCamp camp = new MilitaryCamp(campId, centerPos, soldierIds, operationId, type, System.currentTimeMillis());
        // The camp is registered before setup runs, so getCamp already returns it during setup.
        activeCamps.put(campId, camp);
        
        LOGGER.info("Created {} camp {} at {} for {} soldiers", 
                   type, campId, centerPos, soldierIds.size());
        
        // Initialize camp setup
        setupCamp(level, camp);
        
        return campId;
    }
    
    /**
     * Setup the camp with tents, a campfire, tent assignments and guards
     */
    private static void setupCamp(ServerLevel level, MilitaryCamp camp) {
        // Status is set to ACTIVE at the end of this same call, so SETTING_UP can only be seen by
        // code that runs during setup.
        camp.setStatus(CampStatus.SETTING_UP);
        
        // Calculate tent positions (circle around center)
        int tentsNeeded = (int) Math.ceil(camp.soldierIds.size() / (double) TENT_CAPACITY);
        // Angular step between tents, for example 3 tents give 2π/3, or 120 degrees. With no
        // soldiers tentsNeeded is 0 and this is infinity, but the loop then never runs.
        double angle = 2 * Math.PI / tentsNeeded;
        int radius = 5;
        
        for (int i = 0; i < tentsNeeded; i++) {
            double currentAngle = i * angle;
            // The cast truncates toward zero, so with center x 100 and radius 5 the angle 0 gives
            // 105 and 120 degrees gives 97.5, which becomes 97.
            int dx = (int) (camp.centerPos.getX() + radius * Math.cos(currentAngle));
            int dz = (int) (camp.centerPos.getZ() + radius * Math.sin(currentAngle));
            // Takes the surface height at that column, ignoring leaves, so the tent stands on top
            // of the terrain.
            int dy = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, dx, dz);
            
            BlockPos tentPos = new BlockPos(dx, dy, dz);
            // The position is recorded before the spawn attempt, so a failed spawn still leaves a
            // tent slot used for soldier assignment and for packup.
            camp.addTent(tentPos);
            
            // Spawn tent entity
            try {
                TentEntity tent = new TentEntity(ModEntities.TENT.get(), level);
                // Centering on the block keeps the entity inside the box that packupCamp searches
                // around the same BlockPos.
                tent.setPos(tentPos.getX() + 0.5, tentPos.getY(), tentPos.getZ() + 0.5);
                level.addFreshEntity(tent);
                LOGGER.debug("Spawned tent entity at {}", tentPos);
            } catch (Exception e) {
                LOGGER.warn("Failed to spawn tent entity at {}: {}", tentPos, e.getMessage());
            }
        }
        
        // Place campfire
        BlockPos campfirePos = camp.centerPos;
        camp.setCampfirePos(campfirePos);
        
        try {
            // Flag 3 updates neighbors and sends the change to clients; whatever block stood at
            // the center is replaced.
            level.setBlock(campfirePos, Blocks.CAMPFIRE.defaultBlockState(), 3);
            LOGGER.debug("Placed campfire block at {}", campfirePos);
        } catch (Exception e) {
            LOGGER.warn("Failed to spawn campfire at {}: {}", campfirePos, e.getMessage());
        }
        
        // Assign soldiers to tents
        assignSoldiersToTents(camp);
        
        // Assign guards
        assignGuards(camp);
        
        // Both assignments above must run first, because the camp counts as active only once tents
        // and guards are set.
        camp.setStatus(CampStatus.ACTIVE);
        LOGGER.info("Camp {} setup complete", camp.campId);
    }
    
    /**
     * Assign soldiers to tents
     */
    private static void assignSoldiersToTents(MilitaryCamp camp) {
        List<UUID> soldiers = new ArrayList<>(camp.soldierIds);
        List<BlockPos> tents = camp.getTents();
        int tentIndex = 0;
        
        for (UUID soldierId : soldiers) {
            // Round-robin by index: with 9 soldiers and 3 tents, soldiers 0, 3 and 6 share tent 0.
            // The modulo never divides by zero, because any soldier means at least one tent.
            BlockPos tent = tents.get(tentIndex % tents.size());
            camp.assignSoldierToTent(soldierId, tent);
            tentIndex++;
        }
        
        LOGGER.debug("Assigned {} soldiers to {} tents", soldiers.size(), tents.size());
    }
    
    /**
     * Assign guards for the camp
     */
    private static void assignGuards(MilitaryCamp camp) {
        List<UUID> availableSoldiers = new ArrayList<>(camp.soldierIds);
        // The random shuffle means each rotation may pick some of the same soldiers again.
        Collections.shuffle(availableSoldiers);
        
        int guardsToAssign = Math.min(GUARDS_PER_CAMP, availableSoldiers.size());
        // subList is a view of the shuffled list; setCurrentGuards copies it, so the camp does not
        // hold the view.
        List<UUID> guards = availableSoldiers.subList(0, guardsToAssign);
        
        camp.setCurrentGuards(guards);
        // Shift timing uses wall-clock milliseconds, not game ticks, so it keeps running at
        // real-time speed whatever the server tick rate.
        camp.setGuardShiftStart(System.currentTimeMillis());
        
        LOGGER.debug("Assigned {} guards for camp {}", guards.size(), camp.campId);
    }
    
    /**
     * Rotate guards during cycle
     */
    public static void rotateGuards(UUID campId) {
        MilitaryCamp camp = activeCamps.get(campId);
        if (camp == null) return;
        
        long currentTime = System.currentTimeMillis();
        long shiftDuration = currentTime - camp.getGuardShiftStart();
        
        // With 2400 ticks this threshold is 120000 ms after the last assignment.
        if (shiftDuration >= GUARD_SHIFT_DURATION * 50) { // Convert ticks to ms
            LOGGER.debug("Rotating guards for camp {}", campId);
            assignGuards(camp);
        }
    }
    
    /**
     * Packup and remove camp
     */
    public static void packupCamp(ServerLevel level, UUID campId) {
        // Removing first makes a repeat call a no-op. The status changes below reach only code
        // that still holds a reference to the camp.
        MilitaryCamp camp = activeCamps.remove(campId);
        if (camp == null) return;
        
        camp.setStatus(CampStatus.PACKING_UP);
        
        // Remove tent entities
        for (BlockPos tentPos : camp.getTents()) {
            try {
                // The unit block box grown by 0.5 on each side gives a 2x2x2 box around the block
                // center. Any TentEntity touching it is discarded, whether this camp spawned it or
                // not.
                AABB searchArea = new AABB(tentPos).inflate(0.5);
                List<TentEntity> tentsInArea = level.getEntitiesOfClass(TentEntity.class, searchArea);
                tentsInArea.forEach(Entity::discard);
                LOGGER.debug("Removed tent entity at {}", tentPos);
            } catch (Exception e) {
                LOGGER.warn("Failed to remove tent at {}: {}", tentPos, e.getMessage());
            }
        }
        
        // Remove campfire block
        if (camp.getCampfirePos() != null) {
            try {
                // Sets air whatever block is there now.
                level.setBlock(camp.getCampfirePos(), Blocks.AIR.defaultBlockState(), 3);
                LOGGER.debug("Removed campfire block at {}", camp.getCampfirePos());
            } catch (Exception e) {
                LOGGER.warn("Failed to remove campfire at {}: {}", camp.getCampfirePos(), e.getMessage());
            }
        }
        
        camp.setStatus(CampStatus.DISBANDED);
        LOGGER.info("Camp {} packed up", campId);
    }
    
    /**
     * Get camp by ID
     */
    public static MilitaryCamp getCamp(UUID campId) {
        return activeCamps.get(campId);
    }
    
    /**
     * Get all active camps
     */
    public static Collection<MilitaryCamp> getAllCamps() {
        // Returns a live view backed by the map, so it reflects camps added or packed up later.
        return activeCamps.values();
    }
    
    /**
     * Tick all camps
     */
    public static void tickCamps(ServerLevel level) {
        // Camps store no level, so every camp is rotated and packed up against the level passed in
        // here. Rotation runs before the packup check on each camp.
        for (UUID campId : activeCamps.keySet()) {
            rotateGuards(campId);
            
            if (shouldPackupCamp(level)) {
                packupCamp(level, campId);
            }
        }
    }
    
    /**
     * Enum for camp types
     */
    public enum CampType {
        RAID,
        CONQUEST,
        PATROL
    }
    
    /**
     * Enum for camp status
     */
    public enum CampStatus {
        SETTING_UP,
        ACTIVE,
        PACKING_UP,
        DISBANDED
    }
    
    /**
     * Represents a military camp
     */
    public static class MilitaryCamp {
        public final UUID campId;
        public final BlockPos centerPos;
        /**
         * The constructor copies this list, so later changes to the caller's list do not reach the
         * camp.
         */
        public final List<UUID> soldierIds;
        public final UUID operationId;
        public final CampType type;
        public final long creationTime;
        
        private CampStatus status = CampStatus.SETTING_UP;
        private final List<BlockPos> tents = new ArrayList<>();
        private BlockPos campfirePos;
        private final Map<UUID, BlockPos> soldierTentAssignments = new HashMap<>();
        /**
         * Empty until assignGuards runs during setup.
         */
        private List<UUID> currentGuards = new ArrayList<>();
        /**
         * Zero until the first guard assignment sets the real start time.
         */
        private long guardShiftStart = 0;
        
        public MilitaryCamp(UUID campId, BlockPos centerPos, List<UUID> soldierIds, 
                          UUID operationId, CampType type, long creationTime) {
            this.campId = campId;
            this.centerPos = centerPos;
            this.soldierIds = new ArrayList<>(soldierIds);
            this.operationId = operationId;
            this.type = type;
            this.creationTime = creationTime;
        }
        
        public void addTent(BlockPos pos) {
            tents.add(pos);
        }
        
        public List<BlockPos> getTents() {
            // Returns a copy, so callers cannot add tents except through addTent.
            return new ArrayList<>(tents);
        }
        
        public void assignSoldierToTent(UUID soldierId, BlockPos tentPos) {
            soldierTentAssignments.put(soldierId, tentPos);
        }
        
        public BlockPos getSoldierTent(UUID soldierId) {
            return soldierTentAssignments.get(soldierId);
        }
        
        public void setCampfirePos(BlockPos pos) {
            this.campfirePos = pos;
        }
        
        public BlockPos getCampfirePos() {
            return campfirePos;
        }
        
        public void setCurrentGuards(List<UUID> guards) {
            // Copies the list, which detaches it from the subList view assignGuards passes in.
            this.currentGuards = new ArrayList<>(guards);
        }
        
        public List<UUID> getCurrentGuards() {
            return new ArrayList<>(currentGuards);
        }
        
        public boolean isGuard(UUID soldierId) {
            return currentGuards.contains(soldierId);
        }
        
        public void setGuardShiftStart(long time) {
            this.guardShiftStart = time;
        }
        
        public long getGuardShiftStart() {
            return guardShiftStart;
        }
        
        public void setStatus(CampStatus status) {
            this.status = status;
        }
        
        public CampStatus getStatus() {
            return status;
        }
        
        public boolean isActive() {
            return status == CampStatus.ACTIVE;
        }
        
        public UUID getCampId() {
            return campId;
        }
        
        public BlockPos getCenterPos() {
            return centerPos;
        }
        
        public List<UUID> getSoldierIds() {
            return new ArrayList<>(soldierIds);
        }
        
        public UUID getOperationId() {
            return operationId;
        }
        
        public CampType getType() {
            return type;
        }
        
        public long getCreationTime() {
            return creationTime;
        }
        
        public int getSoldierCount() {
            return soldierIds.size();
        }
        
        public int getTentCount() {
            return tents.size();
        }
        
        public int getGuardCount() {
            return currentGuards.size();
        }
        
        public int getSleepingCount() {
            // Every non-guard counts as sleeping, for example 9 soldiers with 2 guards give 7.
            return soldierIds.size() - currentGuards.size();
        }
    }
}
