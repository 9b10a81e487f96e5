package com.fenravan.iv.citizen.blueprint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RealtimePathfinder - Dynamic wrapper that adds collision checks and re-routing.
 * 
 * Features:
 * - Tracks entity positions and detects stuck entities
 * - Detects blocked paths and triggers re-pathing
 * - Alternative path pre-computation
 * - Bad-path blacklisting (expires after 30 seconds)
 * - Deadlock detection with randomized backoff
 */
public class RealtimePathfinder extends AdvancedPathfinder {
    private static final Logger LOGGER = LoggerFactory.getLogger(RealtimePathfinder.class);
    
    private static final int PREDICTION_TICKS = 10; // Predict 10 ticks ahead
    private static final int COLLISION_CHECK_INTERVAL = 20; // Check every 20 ticks
    private static final int GRID_CELL_SIZE = 16; // 16x16 blocks per cell
    private static final int MAX_ALTERNATIVE_PATHS = 3; // Pre-compute 3 alternatives
    /**
     * Counted in position updates, not game ticks. It matches ticks only if updateEntityPosition
     * runs once per tick.
     */
    private static final int DEADLOCK_THRESHOLD = 200; // Ticks before considering deadlock
    private static final int BACKOFF_DELAY_MIN = 20; // Min backoff in ticks
    private static final int BACKOFF_DELAY_MAX = 40; // Max backoff in ticks
    /**
     * The blacklist itself uses wall-clock milliseconds (30000 ms), not this tick value.
     */
    private static final int BAD_PATH_BLACKLIST_DURATION = 600; // 30 seconds
    
    private Map<UUID, EntityPrediction> entityPredictions;
    /**
     * Values are System.currentTimeMillis() timestamps, so every age check here is in
     * milliseconds.
     */
    private Map<BlockPos, Long> blockChangeTimestamps;
    private Map<String, Long> badPathBlacklist;
    private SpatialHashGrid collisionGrid;
    private Random random;
    
    public RealtimePathfinder(Level world) {
        super(world);
        this.entityPredictions = new ConcurrentHashMap<>();
        this.blockChangeTimestamps = new ConcurrentHashMap<>();
        this.badPathBlacklist = new ConcurrentHashMap<>();
        this.collisionGrid = new SpatialHashGrid(GRID_CELL_SIZE);
        this.random = new Random();
    }
    
    /**
     * Update entity position for collision prediction.
     */
    public void updateEntityPosition(Entity entity) {
        if (entity == null) return;
        
        EntityPrediction prediction = entityPredictions.computeIfAbsent(entity.getUUID(), 
            k -> new EntityPrediction(entity.getUUID()));
        
        prediction.updatePosition(entity.position());
        
        // Add to collision grid
        collisionGrid.updateEntity(entity.getUUID(), entity.position());
    }
    
    /**
     * Check if path would collide with tracked entities or recent block changes.
     */
    public boolean wouldPathCollide(List<BlockPos> path, int lookAheadTicks) {
        if (path == null || path.isEmpty()) return false;
        
        long now = System.currentTimeMillis();
        // With PREDICTION_TICKS = 10 this gives 10 / 5 = 2, so only every second path node is
        // examined.
        int sampleRate = Math.max(1, lookAheadTicks / 5);
        
        for (int i = 0; i < path.size(); i += sampleRate) {
            BlockPos checkPos = path.get(i);
            
            // Check collision grid
            if (collisionGrid.hasEntityAt(checkPos)) {
                return true;
            }
            
            // Check block changes
            Long lastChange = blockChangeTimestamps.get(checkPos);
            if (lastChange != null && (now - lastChange) < 5000) { // Last change within 5 seconds
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Find path with alternative candidates precomputed.
     */
    public PathWithAlternatives findPathWithAlternatives(BlockPos start, BlockPos goal) {
        // The key covers both the start and the goal, so each start-goal pair has its own
        // blacklist entry.
        String pathKey = start.getX() + "," + start.getY() + "," + start.getZ()
            + "->" + goal.getX() + "," + goal.getY() + "," + goal.getZ();
        
        // Check if path is blacklisted
        if (badPathBlacklist.containsKey(pathKey)) {
            long expireTime = badPathBlacklist.get(pathKey);
            if (System.currentTimeMillis() < expireTime) {
                LOGGER.debug("Path {} still blacklisted until {}", pathKey, expireTime);
                // Null means either still blacklisted or no usable path. Callers cannot tell the
                // two apart.
                return null;
            } else {
                // Expired, remove from blacklist
                badPathBlacklist.remove(pathKey);
                LOGGER.debug("Path {} blacklist expired, removing", pathKey);
            }
        }
        
        // Base pathfinding
        List<BlockPos> primaryPath = findPath(start, goal);
        
        if (primaryPath == null || primaryPath.isEmpty()) {
            blacklistPath(pathKey);
            return null;
        }
        
        // Check for collisions in primary path
        if (wouldPathCollide(primaryPath, PREDICTION_TICKS)) {
            // Pre-compute alternatives
            List<List<BlockPos>> alternatives = new ArrayList<>();
            for (int attempt = 0; attempt < MAX_ALTERNATIVE_PATHS; attempt++) {
                // Offsets are random, so the same offset goal, and the same path, can be added
                // more than once.
                List<BlockPos> altPath = findAlternativePath(start, goal, primaryPath);
                if (altPath != null && !wouldPathCollide(altPath, PREDICTION_TICKS)) {
                    alternatives.add(altPath);
                }
            }
            
            if (alternatives.isEmpty()) {
                blacklistPath(pathKey);
                return null;
            }
            
            // The colliding primary path is still returned at index 0. The alternatives are
            // reached through switchToNextAlternative.
            return new PathWithAlternatives(primaryPath, alternatives);
        }
        
        return new PathWithAlternatives(primaryPath, new ArrayList<>());
    }
    
    /**
     * Find alternative path by offsetting the goal.
     */
    private List<BlockPos> findAlternativePath(BlockPos start, BlockPos goal, List<BlockPos> primaryPath) {
        // Simple retry with offset
        int offsetX = random.nextInt(3) - 1;
        int offsetZ = random.nextInt(3) - 1;
        
        // Forcing a non-zero offset keeps the alternative goal off the original goal. Each axis
        // then moves by 0 or ±2 blocks; for example, goal (10,64,10) with offsets (-1,1) becomes
        // (8,64,12).
        if (offsetX == 0 && offsetZ == 0) offsetX = 1;
        
        BlockPos offsetGoal = new BlockPos(
            goal.getX() + offsetX * 2,
            goal.getY(),
            goal.getZ() + offsetZ * 2
        );
        
        return findPath(start, offsetGoal);
    }
    
    /**
     * Detect if entity is stuck (no change in position).
     */
    public boolean isEntityStuck(UUID entityId, int ticksThreshold) {
        EntityPrediction prediction = entityPredictions.get(entityId);
        if (prediction == null) return false;
        
        return prediction.getTicksStationary() > ticksThreshold;
    }
    
    /**
     * Detect potential deadlock scenarios.
     */
    public DeadlockInfo detectDeadlock(List<UUID> entityIds) {
        if (entityIds.size() < 2) return null;
        
        // Group entities by proximity
        Map<Long, List<UUID>> cellOccupancy = new HashMap<>();
        for (UUID id : entityIds) {
            EntityPrediction pred = entityPredictions.get(id);
            if (pred == null) continue;
            
            long cellKey = collisionGrid.getCellKey(pred.lastPosition);
            cellOccupancy.computeIfAbsent(cellKey, k -> new ArrayList<>()).add(id);
        }
        
        // Check for deadlock: multiple entities in one cell, the first one stuck
        for (List<UUID> entitiesInCell : cellOccupancy.values()) {
            if (entitiesInCell.size() >= 2) {
                // Only the first entity in each cell is tested. Its position in the list follows
                // the order of entityIds.
                EntityPrediction pred1 = entityPredictions.get(entitiesInCell.get(0));
                if (pred1 != null && pred1.getTicksStationary() > DEADLOCK_THRESHOLD) {
                    // Uses floor rounding here, while the grid keys truncate toward zero.
                    BlockPos deadlockPos = BlockPos.containing(pred1.lastPosition);
                    return new DeadlockInfo(entitiesInCell, deadlockPos);
                }
            }
        }
        
        return null;
    }
    
    /**
     * Get randomized backoff delay for deadlock resolution.
     */
    public int getBackoffDelay() {
        // nextInt(21) gives 0..20, so the delay is 20 to 40 inclusive.
        return BACKOFF_DELAY_MIN + random.nextInt(BACKOFF_DELAY_MAX - BACKOFF_DELAY_MIN + 1);
    }
    
    /**
     * Blacklist a bad path.
     */
    private void blacklistPath(String pathKey) {
        badPathBlacklist.put(pathKey, System.currentTimeMillis() + 30000); // 30 second expiry
    }
    
    /**
     * Notify pathfinder of block change for collision avoidance.
     */
    public void notifyBlockChange(BlockPos pos) {
        blockChangeTimestamps.put(pos, System.currentTimeMillis());
        
        // Clean old timestamps
        if (blockChangeTimestamps.size() > 500) {
            long now = System.currentTimeMillis();
            long cutoff = now - 10000; // Keep last 10 seconds
            blockChangeTimestamps.entrySet().removeIf(e -> e.getValue() < cutoff);
        }
    }
    
    /**
     * Cleanup dead entity predictions.
     */
    public void removeEntity(UUID entityId) {
        entityPredictions.remove(entityId);
        collisionGrid.removeEntity(entityId);
    }
    
    @Override
    public void clearCache() {
        super.clearCache();
        entityPredictions.clear();
        blockChangeTimestamps.clear();
        badPathBlacklist.clear();
        // The grid is replaced rather than emptied, which drops both cell sets and entity-to-cell
        // links.
        collisionGrid = new SpatialHashGrid(GRID_CELL_SIZE);
    }
    
    @Override
    public void tick() {
        super.tick();
        long now = System.currentTimeMillis();
        
        collisionGrid.update();
        
        // Clean up old blacklist entries
        pruneBadPathBlacklist(now);
        
        // Clean up old entity predictions (entities not seen recently)
        long predictionCutoff = now - 30000; // 30 seconds
        // Predictions not updated for 30 seconds are dropped, so isEntityStuck then returns false
        // for those entities.
        entityPredictions.entrySet().removeIf(e -> e.getValue().getLastUpdateTime() < predictionCutoff);
        if (entityPredictions.size() > 1000) {
            LOGGER.warn("⚠️ EntityPredictions exceeded 1000: {}", entityPredictions.size());
        }
        
        // Clean up old block changes
        cleanupOldBlockChanges(now);
    }
    
    /**
     * Prune bad path blacklist by removing expired entries and enforcing size limit
     */
    private void pruneBadPathBlacklist(long now) {
        // Remove expired entries
        badPathBlacklist.entrySet().removeIf(e -> now > e.getValue());
        
        // If still over limit, remove oldest entries
        if (badPathBlacklist.size() > 200) {
            // Every entry gets the same 30-second lifetime, so the earliest expiry is also the
            // oldest entry.
            int toRemove = badPathBlacklist.size() - 200;
            badPathBlacklist.entrySet().stream()
                .sorted((a, b) -> Long.compare(a.getValue(), b.getValue()))
                .limit(toRemove)
                .forEach(e -> badPathBlacklist.remove(e.getKey()));
        }
    }
    
    /**
     * Cleanup old block change timestamps
     */
    private void cleanupOldBlockChanges(long now) {
        // Clean old block change timestamps if too many
        if (blockChangeTimestamps.size() > 500) {
            long cutoff = now - 10000; // Keep last 10 seconds
            blockChangeTimestamps.entrySet().removeIf(entry -> {
                return entry.getValue() < cutoff;
            });
            
            // If still too many after cleanup, remove oldest entries
            if (blockChangeTimestamps.size() > 500) {
                // Trims down to 400, not 500, to leave headroom. For example, 650 entries lose the
                // 250 oldest.
                int toRemove = blockChangeTimestamps.size() - 400;
                blockChangeTimestamps.entrySet().stream()
                    .sorted((a, b) -> Long.compare(a.getValue(), b.getValue()))
                    .limit(toRemove)
                    .forEach(e -> blockChangeTimestamps.remove(e.getKey()));
            }
        }
    }
    
    /**
     * Entity position tracking for collision detection.
     */
    private static class EntityPrediction {
        UUID entityId;
        Vec3 lastPosition;
        Vec3 previousPosition;
        long lastUpdateTime;
        int ticksStationary = 0;
        
        EntityPrediction(UUID entityId) {
            this.entityId = entityId;
            this.lastUpdateTime = System.currentTimeMillis();
        }
        
        void updatePosition(Vec3 position) {
            previousPosition = lastPosition;
            lastPosition = position;
            lastUpdateTime = System.currentTimeMillis();
            
            // Movement under 0.1 blocks between updates counts as standing still. The first update
            // has no previous position and resets the count.
            if (previousPosition != null && lastPosition.distanceTo(previousPosition) < 0.1) {
                ticksStationary++;
            } else {
                ticksStationary = 0;
            }
        }
        
        int getTicksStationary() {
            return ticksStationary;
        }
        
        long getLastUpdateTime() {
            return lastUpdateTime;
        }
    }
    
    /**
     * Spatial hash grid for collision detection.
     */
    private static class SpatialHashGrid {
        private final int cellSize;
        private final Map<Long, Set<UUID>> grid;
        private final Map<UUID, Long> entityCells;
        
        SpatialHashGrid(int cellSize) {
            this.cellSize = cellSize;
            this.grid = new ConcurrentHashMap<>();
            this.entityCells = new ConcurrentHashMap<>();
        }
        
        long getCellKey(Vec3 pos) {
            // The (int) casts truncate toward zero, so -0.5 maps to 0.
            return getCellKey(new BlockPos((int)pos.x, (int)pos.y, (int)pos.z));
        }
        
        long getCellKey(net.minecraft.core.BlockPos pos) {
            // Integer division truncates toward zero, so X from -15 to 15 all land in cell 0.
            int cellX = pos.getX() / cellSize;
            int cellZ = pos.getZ() / cellSize;
            // X goes in the high 32 bits and Z in the low 32. Masking Z stops a negative Z from
            // sign-extending over X; for example, cell (1,-1) becomes 0x00000001FFFFFFFF.
            return ((long)cellX << 32) | (cellZ & 0xFFFFFFFFL);
        }
        
        void updateEntity(UUID id, Vec3 pos) {
            long newCellKey = getCellKey(pos);
            Long oldCellKey = entityCells.get(id);
            
            if (oldCellKey != null && !oldCellKey.equals(newCellKey)) {
                Set<UUID> oldCell = grid.get(oldCellKey);
                // The emptied set stays in the grid until update() removes empty cells.
                if (oldCell != null) oldCell.remove(id);
            }
            
            grid.computeIfAbsent(newCellKey, k -> new HashSet<>()).add(id);
            entityCells.put(id, newCellKey);
        }
        
        boolean hasEntityAt(net.minecraft.core.BlockPos pos) {
            long cellKey = getCellKey(pos);
            Set<UUID> entities = grid.get(cellKey);
            return entities != null && !entities.isEmpty();
        }
        
        void removeEntity(UUID id) {
            Long cellKey = entityCells.remove(id);
            if (cellKey != null) {
                Set<UUID> cell = grid.get(cellKey);
                if (cell != null) cell.remove(id);
            }
        }
        
        void update() {
            // Remove empty cells
            grid.entrySet().removeIf(e -> e.getValue().isEmpty());
        }
    }
    
    /**
     * Container for primary path and alternatives.
     */
    public static class PathWithAlternatives {
        public final List<BlockPos> primaryPath;
        public final List<List<BlockPos>> alternatives;
        public int currentPathIndex = 0;
        
        PathWithAlternatives(List<BlockPos> primary, List<List<BlockPos>> alts) {
            this.primaryPath = primary;
            this.alternatives = alts;
        }
        
        /**
         * Get current active path.
         */
        public List<BlockPos> getCurrentPath() {
            // Index 0 is the primary path and index k is alternatives[k-1]. An index outside that
            // range falls back to the primary path.
            if (currentPathIndex == 0) return primaryPath;
            if (currentPathIndex - 1 < alternatives.size()) {
                return alternatives.get(currentPathIndex - 1);
            }
            return primaryPath;
        }
        
        /**
         * Switch to next alternative.
         */
        public boolean switchToNextAlternative() {
            // Stops at alternatives.size(). With two alternatives, the index goes 0, 1, 2 and the
            // next call returns false.
            if (currentPathIndex < alternatives.size()) {
                currentPathIndex++;
                return true;
            }
            return false;
        }
        
        /**
         * Get total paths available.
         */
        public int totalPathsAvailable() {
            return 1 + alternatives.size();
        }
    }
    
    /**
     * Deadlock information for escape planning.
     */
    public static class DeadlockInfo {
        public final List<UUID> involvedEntities;
        public final BlockPos location;
        
        DeadlockInfo(List<UUID> entities, BlockPos location) {
            // Copies the list, so later changes to the caller's list do not alter the report.
            this.involvedEntities = new ArrayList<>(entities);
            this.location = location;
        }
    }
}
