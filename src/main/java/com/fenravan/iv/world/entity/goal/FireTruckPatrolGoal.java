package com.fenravan.iv.world.entity.goal;

import com.fenravan.iv.city.FireRegistry;
import com.fenravan.iv.debug.GoalTracker;
import com.fenravan.iv.pathfinding.NavigationCommandRouter;
import com.fenravan.iv.world.entity.FirefighterEntity;
import com.fenravan.iv.world.entity.vehicle.FireTruckEntity;
import com.fenravan.iv.world.level.block.entity.TownHallBlockEntity;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AI goal for on-duty firefighters with an assigned fire truck to patrol the city by day.
 *
 * The firefighter will:
 * - Patrol a daily sector of the city around the nearest town hall (or the station)
 * - Look for unassigned fires during patrol
 * - Keep patrol points inside the city territory when known
 * - Occasionally pause and look around
 */
public class FireTruckPatrolGoal extends Goal {

    private static final Logger LOGGER = LoggerFactory.getLogger(FireTruckPatrolGoal.class);

    private final FirefighterEntity firefighter;
    private final Random random = new Random();

    // Patrol parameters
    private static final int DEFAULT_PATROL_RADIUS = 30; // Fallback when no city radius is known
    /**
     * Replaced by one third of the city radius, capped at 50, whenever a zone is selected; used in
     * both patrol point and fire search ranges.
     */
    private int patrolRadius = 30; // Blocks around the patrol center
    private static final int PATROL_POINT_STAY_TICKS = 100; // Time at each point
    private static final int PATROL_CHECK_INTERVAL = 60; // Ticks between fire checks

    // Patrol state
    private BlockPos patrolCenter = null;
    private BlockPos currentPatrolPoint = null;
    private int patrolPointTicks = 0;
    /**
     * Starting at -1 makes sure the first start() always picks a zone.
     */
    private int lastPatrolDay = -1; // Track which day we last patrolled
    private int fireCheckCooldown = 0;

    // City territory
    private BlockPos cachedTownHallPos = null;
    private int cachedCityRadius = 0; // In blocks
    private int townHallSearchCooldown = 0;
    private long lastTownHallCheckTime = 0L; // Game time of the last cooldown update

    // Patrol points already visited today (to diversify routes)
    private final List<BlockPos> visitedPointsToday = new ArrayList<>();

    public FireTruckPatrolGoal(FirefighterEntity firefighter) {
        this.firefighter = firefighter;
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        // Only patrol when on duty
        if (!firefighter.isOnDuty()) return false;

        // Check wellness states
        if (firefighter.isSleeping()) return false;
        if (firefighter.shouldStopWorking()) return false;
        if (firefighter.shouldYieldForNeeds()) return false;

        // Don't patrol when already fighting a fire
        if (firefighter.isFightingFire()) return false;

        // Need to be assigned to a station
        if (firefighter.getStationPos() == null) return false;

        // Don't patrol at night
        if (isNight()) return false;

        // Need an assigned fire truck
        FireTruckEntity fireTruck = getAssignedFireTruck();
        if (fireTruck == null) return false;

        // Random chance to start patrol (not every tick)
        return firefighter.level().getRandom().nextFloat() < 0.02f; // ~2% chance per tick = patrol every ~50 ticks avg
    }

    @Override
    public boolean canContinueToUse() {
        if (!firefighter.isOnDuty()) return false;
        if (firefighter.isSleeping()) return false;
        if (firefighter.shouldStopWorking()) return false;
        if (firefighter.shouldYieldForNeeds()) return false;
        if (firefighter.isFightingFire()) return false;
        if (isNight()) return false;

        // Continue patrol indefinitely while on duty
        return patrolCenter != null;
    }

    @Override
    public void start() {
        // Check if we need to select a new patrol zone (once per day)
        int currentDay = (int)(firefighter.level().getDayTime() / 24000);
        if (currentDay != lastPatrolDay) {
            lastPatrolDay = currentDay;
            visitedPointsToday.clear();
            selectNewPatrolZone();
        }

        // If no patrol zone set, select one
        if (patrolCenter == null) {
            selectNewPatrolZone();
        }

        // Start with a random patrol point
        selectNewPatrolPoint();

        // Turn off siren for patrol
        FireTruckEntity fireTruck = getAssignedFireTruck();
        if (fireTruck != null) {
            fireTruck.setSirenActive(false);
        }

        // Debug: Goal started
        GoalTracker.getInstance().onGoalStart(
            firefighter.getId(),
            firefighter.getName().getString(),
            "FirefighterEntity",
            "FireTruckPatrolGoal",
            firefighter.level() != null ? firefighter.level().getGameTime() : 0L
        );
        LOGGER.debug("Firefighter {} starting patrol around {}",
            firefighter.getId(), patrolCenter);
    }

    @Override
    public void tick() {
        if (currentPatrolPoint == null) {
            selectNewPatrolPoint();
            return;
        }

        // Periodically check for fires during patrol
        fireCheckCooldown--;
        if (fireCheckCooldown <= 0) {
            fireCheckCooldown = PATROL_CHECK_INTERVAL;
            checkForFires();
            // Patrol was ended by a detected fire
            if (currentPatrolPoint == null) {
                return;
            }
        }

        // Check if we've reached the patrol point
        double distSq = firefighter.blockPosition().distSqr(currentPatrolPoint);
        // Squared block distance, so 4.0 means within 2 blocks.
        if (distSq > 4.0) { // Not there yet
            // Walk to patrol point if not already navigating
            if (firefighter.getNavigation().isDone()) {
                NavigationCommandRouter.moveToExact(firefighter, currentPatrolPoint, 0.7);
            }
        } else {
            // At patrol point - look around for a bit
            firefighter.getNavigation().stop();
            patrolPointTicks++;

            // Occasionally look in random directions
            if (patrolPointTicks % 20 == 0) {
                float yaw = random.nextFloat() * 360f;
                firefighter.setYRot(yaw);
                firefighter.setYHeadRot(yaw);
            }

            // After staying at point, select new patrol point
            if (patrolPointTicks >= PATROL_POINT_STAY_TICKS) {
                selectNewPatrolPoint();
            }
        }
    }

    @Override
    public void stop() {
        NavigationCommandRouter.stop(firefighter);
        firefighter.getNavigation().stop();
        currentPatrolPoint = null;
        patrolPointTicks = 0;
        // Debug: Goal completed
        GoalTracker.getInstance().onGoalComplete(
            firefighter.getId(),
            "FireTruckPatrolGoal",
            firefighter.level() != null ? firefighter.level().getGameTime() : 0L
        );
    }

    /**
     * Select a new patrol zone using town data if available.
     */
    private void selectNewPatrolZone() {
        BlockPos stationPos = firefighter.getStationPos();
        if (stationPos == null) {
            patrolCenter = firefighter.blockPosition();
            return;
        }

        // Try to get city territory from nearby town hall
        updateCityTerritory();

        // Base patrol center on town hall (or station as fallback)
        BlockPos patrolReference = cachedTownHallPos != null ? cachedTownHallPos : stationPos;
        int effectiveRadius = cachedCityRadius > 0 ? cachedCityRadius : DEFAULT_PATROL_RADIUS;

        // Pick a diverse patrol zone based on current day
        int currentDay = (int)(firefighter.level().getDayTime() / 24000);
        // The day number picks one of 8 sectors in turn, so the sector repeats every 8 days.
        int sectorIndex = currentDay % 8; // 8 sectors around the city

        // Calculate offset based on sector (round-robin different areas)
        double angle = sectorIndex * (Math.PI / 4); // 45-degree sectors
        int sectorDist = effectiveRadius / 2; // Patrol in outer zones
        // For a 160 block radius in sector 1 (45 degrees), sectorDist is 80, so the offset is
        // (int)(0.707 * 80) = 56 on both X and Z.
        int offsetX = (int)(Math.cos(angle) * sectorDist);
        int offsetZ = (int)(Math.sin(angle) * sectorDist);

        patrolCenter = patrolReference.offset(offsetX, 0, offsetZ);
        // A radius under 3 would make patrolRadius 0, and then nextInt(0) in selectNewPatrolPoint
        // throws.
        patrolRadius = Math.min(effectiveRadius / 3, 50); // Patrol zone is 1/3 of city radius, max 50

        LOGGER.debug("Firefighter {} selected patrol zone at {} (city radius: {}, sector: {})",
            firefighter.getId(), patrolCenter, effectiveRadius, sectorIndex);
    }

    /**
     * Update cached city territory by finding nearby TownHall.
     */
    private void updateCityTerritory() {
        if (!(firefighter.level() instanceof ServerLevel serverLevel)) return;

        long gameTime = serverLevel.getGameTime();
        townHallSearchCooldown -= (int) Math.min(Math.max(gameTime - lastTownHallCheckTime, 1L), 600L);
        lastTownHallCheckTime = gameTime;
        // The cooldown only skips a search once a town hall has been cached; with none found,
        // every call scans again.
        if (townHallSearchCooldown > 0 && cachedTownHallPos != null) return; // Only search periodically

        townHallSearchCooldown = 600; // Search every 30 seconds

        BlockPos firefighterPos = firefighter.blockPosition();

        // Search for TownHall in nearby chunks
        TownHallBlockEntity nearestTownHall = null;
        double nearestDist = Double.MAX_VALUE;

        // Check chunks around firefighter (simpler than full level scan)
        ChunkPos centerChunk = new ChunkPos(firefighterPos);
        // That is 11 x 11 chunks, about 80 blocks each way; only chunks already loaded are read,
        // so loading is never forced.
        int searchRadius = 5; // 5 chunks = 80 blocks

        for (int cx = -searchRadius; cx <= searchRadius; cx++) {
            for (int cz = -searchRadius; cz <= searchRadius; cz++) {
                ChunkPos checkChunk = new ChunkPos(
                    centerChunk.x + cx, centerChunk.z + cz);

                if (serverLevel.hasChunk(checkChunk.x, checkChunk.z)) {
                    LevelChunk chunk = serverLevel.getChunk(checkChunk.x, checkChunk.z);
                    for (BlockEntity be : chunk.getBlockEntities().values()) {
                        if (be instanceof TownHallBlockEntity townHall) {
                            double dist = be.getBlockPos().distSqr(firefighterPos);
                            if (dist < nearestDist) {
                                nearestDist = dist;
                                nearestTownHall = townHall;
                            }
                        }
                    }
                }
            }
        }

        if (nearestTownHall != null) {
            cachedTownHallPos = nearestTownHall.getBlockPos();
            // A town hall radius in chunks becomes blocks by multiplying by 16, so 10 chunks gives
            // 160 blocks.
            cachedCityRadius = nearestTownHall.getChunkRadius() * 16; // Convert chunks to blocks
            LOGGER.debug("Firefighter {} found TownHall at {} with radius {}",
                firefighter.getId(), cachedTownHallPos, cachedCityRadius);
        } else {
            cachedTownHallPos = null;
            cachedCityRadius = 0;
        }
    }

    /**
     * Select a new patrol point within the patrol zone.
     * Prefers locations not recently visited.
     */
    private void selectNewPatrolPoint() {
        if (patrolCenter == null) {
            selectNewPatrolZone();
        }

        patrolPointTicks = 0;

        // Try to find a valid, unvisited patrol point
        for (int attempts = 0; attempts < 10; attempts++) {
            // nextInt(2r) - r gives offsets from -r up to r - 1, so the square is one block short
            // on the positive side.
            int dx = random.nextInt(patrolRadius * 2) - patrolRadius;
            int dz = random.nextInt(patrolRadius * 2) - patrolRadius;

            BlockPos candidate = patrolCenter.offset(dx, 0, dz);

            // Check if within city territory (if we have one)
            if (cachedTownHallPos != null && cachedCityRadius > 0) {
                // Candidates are kept inside the cached city circle even when the zone centre was
                // built from the station.
                double distFromCenter = Math.sqrt(candidate.distSqr(cachedTownHallPos));
                if (distFromCenter > cachedCityRadius) {
                    continue; // Outside city territory, skip
                }
            }

            candidate = findValidY(candidate);

            // Check if valid and not recently visited
            if (candidate != null && !visitedPointsToday.contains(candidate)) {
                currentPatrolPoint = candidate;
                visitedPointsToday.add(candidate);
                // Keep visit list manageable
                if (visitedPointsToday.size() > 20) {
                    visitedPointsToday.remove(0);
                }
                return;
            }
        }

        // Fallback: pick any valid point near station (not town hall)
        BlockPos stationPos = firefighter.getStationPos();
        if (stationPos != null) {
            int dx = random.nextInt(20) - 10;
            int dz = random.nextInt(20) - 10;
            // This can still be null when no standable Y is found; tick() then picks a new point
            // on the next tick.
            currentPatrolPoint = findValidY(stationPos.offset(dx, 0, dz));
        }
    }

    /**
     * Find valid Y coordinate for a patrol point.
     */
    private BlockPos findValidY(BlockPos pos) {
        // The search runs from 5 above down to 5 below, so the highest standable spot in that
        // range wins.
        for (int dy = 5; dy >= -5; dy--) {
            BlockPos check = pos.offset(0, dy, 0);
            BlockState stateBelow = firefighter.level().getBlockState(check.below());
            BlockState stateAt = firefighter.level().getBlockState(check);
            BlockState stateAbove = firefighter.level().getBlockState(check.above());

            if (stateBelow.isSolid() && stateAt.isAir() && stateAbove.isAir()) {
                return check;
            }
        }
        return null;
    }

    /**
     * Check for unassigned fires during patrol.
     */
    private void checkForFires() {
        if (!(firefighter.level() instanceof ServerLevel serverLevel)) return;

        FireRegistry fireRegistry = FireRegistry.get(serverLevel);

        // Check if there's an unassigned fire nearby
        BlockPos nearestFire = fireRegistry.getNearestUnassignedFire(
            firefighter.blockPosition(), patrolRadius * 3);

        if (nearestFire != null) {
            // Try to assign ourselves to this fire
            if (fireRegistry.assignFireToResponder(nearestFire, firefighter.getUUID())) {
                LOGGER.info("Firefighter {} detected fire at {} during patrol!",
                    firefighter.getId(), nearestFire);
                firefighter.setTargetFire(nearestFire);

                // Interrupt patrol to respond to fire
                FireTruckEntity fireTruck = getAssignedFireTruck();
                if (fireTruck != null) {
                    fireTruck.setSirenActive(true);
                }

                // End the patrol
                stop();
            }
        }
    }

    /**
     * Get the firefighter's assigned fire truck.
     */
    private FireTruckEntity getAssignedFireTruck() {
        if (!(firefighter.level() instanceof ServerLevel serverLevel)) return null;

        UUID fireTruckUUID = firefighter.getAssignedFireTruckUUID();
        if (fireTruckUUID == null) return null;

        Entity entity = serverLevel.getEntity(fireTruckUUID);
        if (entity instanceof FireTruckEntity fireTruck) {
            return fireTruck;
        }

        return null;
    }

    /**
     * Check if it's currently night time in the game.
     */
    private boolean isNight() {
        if (firefighter.level() == null) {
            return false;
        }
        long dayTime = firefighter.level().getDayTime() % 24000L;
        // Night is day time 13000 up to but not including 23000, checked on the day time mod
        // 24000.
        return dayTime >= 13000L && dayTime < 23000L;
    }
}
