/*
 * Runs a daytime patrol for an on-duty police officer. canUse lets it start on a 2% roll once the
 * officer is free, awake and has a station. start picks a zone for the current day and a first
 * point, and tick walks to each point, lingers, then draws the next. The zone center is offset
 * from the nearest TownHall (or the station) in one of eight directions chosen by day index, and
 * candidate points outside the city circle are rejected. Every 40 ticks tick looks for reported
 * crimes and wanted workers or players, and a hit calls stop, which clears the current point.
 */
package com.fenravan.iv.world.entity.goal;

import com.fenravan.iv.crime.CrimeManager;
import com.fenravan.iv.pathfinding.NavigationCommandRouter;
import com.fenravan.iv.world.entity.PoliceOfficerEntity;
import com.fenravan.iv.world.level.block.entity.TownHallBlockEntity;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Police patrols assigned city area, watching for crimes.
 */
public class PolicePatrolAreaGoal extends Goal {
    private static final Logger LOGGER = LoggerFactory.getLogger(PolicePatrolAreaGoal.class);

    private final PoliceOfficerEntity police;
    /**
     * Draws patrol offsets and look yaw; canUse rolls on the level's random instead.
     */
    private final Random random = new Random();

    /**
     * Half-width of the square in which points are drawn around patrolCenter, and half the crime
     * search radius; selectNewPatrolZone resets it to min(cityRadius / 3, 50).
     */
    private int patrolRadius = 30;
    private static final int DEFAULT_PATROL_RADIUS = 30;
    /**
     * Counted in goal ticks spent within 2 blocks of the point.
     */
    private static final int PATROL_POINT_STAY_TICKS = 100;
    private static final int PATROL_CHECK_INTERVAL = 40;

    /**
     * Survives stop(), so a restart on the same day keeps patrolling the same zone.
     */
    private BlockPos patrolCenter = null;
    private BlockPos currentPatrolPoint = null;
    private int patrolPointTicks = 0;
    /**
     * Starts at -1 so the first start() always counts as a new day and selects a zone.
     */
    private int lastPatrolDay = -1;
    /**
     * Starts at 0, so the first tick after start already runs a crime check.
     */
    private int crimeCheckCooldown = 0;

    // City bounds – loaded lazily from nearby TownHall block entity
    private BlockPos cachedTownHallPos = null;
    /**
     * 0 means no TownHall has been found yet, and callers fall back to DEFAULT_PATROL_RADIUS.
     */
    private int cachedCityRadius = 0;
    /**
     * Decremented once per updateCityTerritory call, not per tick, so it counts zone selections.
     */
    private int townHallSearchCooldown = 0;

    /**
     * Points handed out since the current day began; cleared in start() when the day index
     * changes, and capped at 20 entries.
     */
    private final List<BlockPos> visitedPointsToday = new ArrayList<>();

    public PolicePatrolAreaGoal(PoliceOfficerEntity police) {
        this.police = police;
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    /**
     * Same guards as canContinueToUse plus a station check, then a 2% roll, so an idle officer
     * starts patrolling only now and then.
     */
    @Override
    public boolean canUse() {
        if (!police.isOnDuty()) return false;
        if (police.isSleeping()) return false;
        if (police.shouldStopWorking()) return false;
        if (police.shouldYieldForNeeds()) return false;
        if (police.getTargetCriminal() != null) return false;
        if (police.getStationPos() == null) return false;
        if (isNight()) return false; // No patrols at night

        return police.level().getRandom().nextFloat() < 0.02f;
    }

    @Override
    public boolean canContinueToUse() {
        if (!police.isOnDuty()) return false;
        if (police.isSleeping()) return false;
        if (police.shouldStopWorking()) return false;
        if (police.shouldYieldForNeeds()) return false;
        if (police.getTargetCriminal() != null) return false;
        if (isNight()) return false;

        return patrolCenter != null;
    }

    @Override
    public void start() {
        // Select patrol zone at start of day
        int currentDay = (int)(police.level().getDayTime() / 24000L);

        // Day index is dayTime / 24000, e.g. dayTime 50000 gives day 2, so the zone changes once
        // per full day cycle.
        if (currentDay != lastPatrolDay) {
            lastPatrolDay = currentDay;
            visitedPointsToday.clear();
            selectNewPatrolZone();
        }

        if (patrolCenter == null) {
            selectNewPatrolZone();
        }

        selectNewPatrolPoint();
        com.fenravan.iv.debug.GoalTracker.getInstance().onGoalStart(
            police.getId(), police.getName().getString(),
            "PoliceOfficerEntity", "PolicePatrolAreaGoal",
            police.level() != null ? police.level().getGameTime() : 0);
        LOGGER.debug("Police {} starting patrol around {}", police.getId(), patrolCenter);
    }

    @Override
    public void tick() {
        // Null after stop() or when both the random search and the station fallback found no
        // standing spot; the retry happens on the next tick.
        if (currentPatrolPoint == null) {
            selectNewPatrolPoint();
            return;
        }

        // Check for crimes periodically
        crimeCheckCooldown--;
        // With the cooldown at 40, a check runs on every 40th tick; the first tick after start
        // sees -1 and checks at once.
        if (crimeCheckCooldown <= 0) {
            crimeCheckCooldown = PATROL_CHECK_INTERVAL;
            checkForCrimes();
            // A wanted criminal stops the patrol, which clears the patrol point.
            if (currentPatrolPoint == null) return;
        }

        // Try to reach current patrol point
        double distSq = police.blockPosition().distSqr(currentPatrolPoint);
        // distSqr above 4 means more than 2 blocks away, e.g. 3 blocks off gives 9 and keeps
        // walking.
        if (distSq > 4.0) {
            // A new path is requested only when the navigation is idle, so a running path is not
            // recomputed each tick.
            if (police.getNavigation().isDone()) {
                NavigationCommandRouter.moveToExact(police, currentPatrolPoint, 0.6);
            }
        } else {
            // At patrol point - stay here and look around
            police.getNavigation().stop();
            patrolPointTicks++;

            // Random look direction while waiting
            if (patrolPointTicks % 20 == 0) {
                float yaw = random.nextFloat() * 360f;
                police.setYRot(yaw);
                police.setYHeadRot(yaw);
            }

            // Move to next patrol point after staying for a while
            if (patrolPointTicks >= PATROL_POINT_STAY_TICKS) {
                selectNewPatrolPoint();
            }
        }
    }

    @Override
    public void stop() {
        // Only the point and the stay counter are reset; zone, day and visited list are kept for
        // the next start.
        NavigationCommandRouter.stop(police);
        police.getNavigation().stop();
        currentPatrolPoint = null;
        patrolPointTicks = 0;
        com.fenravan.iv.debug.GoalTracker.getInstance().onGoalComplete(police.getId(), "PolicePatrolAreaGoal", police.level() != null ? police.level().getGameTime() : 0);
    }

    // ======== PATROL LOGIC ========

    private void selectNewPatrolZone() {
        // Without a station the officer's own position becomes the zone center and no sector or
        // broadcast is used.
        BlockPos stationPos = police.getStationPos();
        if (stationPos == null) {
            patrolCenter = police.blockPosition();
            return;
        }

        // Look up city territory (cached between searches)
        updateCityTerritory();

        // Prefer TownHall as center, fall back to station
        BlockPos patrolReference = cachedTownHallPos != null ? cachedTownHallPos : stationPos;
        // A found TownHall with chunk radius 4 gives 64 blocks; otherwise 30 is used.
        int effectiveRadius = cachedCityRadius > 0 ? cachedCityRadius : DEFAULT_PATROL_RADIUS;

        // Select a different sector each day (8 sectors around city)
        int currentDay = (int)(police.level().getDayTime() / 24000L);
        // Eight sectors rotate by day, e.g. day 10 gives sector 2.
        int sectorIndex = currentDay % 8;

        double angle = sectorIndex * (Math.PI / 4); // 45 degree segments
        int sectorDist = effectiveRadius / 2;

        // With radius 30, sectorDist is 15; sector 2 (90 degrees) gives offset (0, 15), sector 1
        // gives about (10, 10) after truncation.
        int offsetX = (int)(Math.cos(angle) * sectorDist);
        int offsetZ = (int)(Math.sin(angle) * sectorDist);

        patrolCenter = patrolReference.offset(offsetX, 0, offsetZ);
        // For the default radius 30 this gives 10; a 64-block city gives 21; the cap of 50 applies
        // from a radius of 150.
        patrolRadius = Math.min(effectiveRadius / 3, 50);
        
        LOGGER.debug("Police {} selected patrol zone at {} (city radius: {}, sector: {})", 
            police.getId(), patrolCenter, effectiveRadius, sectorIndex);
        
        // Broadcast patrol announcement
        if (police.level() instanceof ServerLevel serverLevel) {
            String sectorName = getSectorName(sectorIndex);
            com.fenravan.iv.crime.PoliceBroadcastManager.broadcast(serverLevel, police, 
                com.fenravan.iv.crime.PoliceBroadcastManager.PoliceMessage.PATROL_START,
                police.getOfficerName(), sectorName);
        }
    }
    
    /**
     * Gets a human-readable name for a patrol sector.
     */
    private String getSectorName(int sectorIndex) {
        // Maps the sector index to a compass label for the broadcast; any index outside 0 to 7
        // gets the default label.
        return switch (sectorIndex) {
            case 0 -> "Nord";
            case 1 -> "Nordost";
            case 2 -> "Ost";
            case 3 -> "Südost";
            case 4 -> "Süd";
            case 5 -> "Südwest";
            case 6 -> "West";
            case 7 -> "Nordwest";
            default -> "Zentrum";
        };
    }
    
    /**
     * Searches for the nearest TownHall block entity to determine city bounds.
     */
    private void updateCityTerritory() {
        if (!(police.level() instanceof ServerLevel serverLevel)) return;
        
        townHallSearchCooldown--;
        // The search is skipped only while the counter is positive and a hall is cached; with no
        // hall cached every call searches again.
        if (townHallSearchCooldown > 0 && cachedTownHallPos != null) return;
        
        townHallSearchCooldown = 600; // Re-search every 30 seconds
        
        BlockPos policePos = police.blockPosition();
        TownHallBlockEntity nearestTownHall = null;
        double nearestDist = Double.MAX_VALUE;
        
        // Search in nearby chunks for TownHall block entities
        ChunkPos centerChunk = new ChunkPos(policePos);
        // Covers an 11 by 11 block of chunks around the officer's chunk, 121 chunks in total.
        int searchRadius = 5; // Check 5 chunks in each direction
        
        for (int cx = -searchRadius; cx <= searchRadius; cx++) {
            for (int cz = -searchRadius; cz <= searchRadius; cz++) {
                ChunkPos checkChunk = new ChunkPos(centerChunk.x + cx, centerChunk.z + cz);
                // Chunks that hasChunk does not report are skipped rather than fetched.
                if (!serverLevel.hasChunk(checkChunk.x, checkChunk.z)) continue;
                
                LevelChunk chunk = serverLevel.getChunk(checkChunk.x, checkChunk.z);
                
                // Check all block entities in chunk
                for (var be : chunk.getBlockEntities().values()) {
                    if (be instanceof TownHallBlockEntity townHall) {
                        double dist = be.getBlockPos().distSqr(policePos);
                        // Strict comparison keeps the first hall found when two are equally close.
                        if (dist < nearestDist) {
                            nearestDist = dist;
                            nearestTownHall = townHall;
                        }
                    }
                }
            }
        }
        
        // When no hall is found the previous cache stays in place.
        if (nearestTownHall != null) {
            cachedTownHallPos = nearestTownHall.getBlockPos();
            // Use chunk radius * 16 (blocks per chunk)
            cachedCityRadius = nearestTownHall.getChunkRadius() * 16;
            LOGGER.debug("Police {} found TownHall at {} with radius {}", 
                police.getId(), cachedTownHallPos, cachedCityRadius);
        }
    }

    private void selectNewPatrolPoint() {
        if (patrolCenter == null) {
            selectNewPatrolZone();
        }

        // Resetting here restarts the stay timer for the new point.
        patrolPointTicks = 0;

        // Try to find an unvisited point
        for (int attempts = 0; attempts < 10; attempts++) {
            // Offsets lie in [-r, r-1], e.g. r = 10 gives -10 to 9 on each axis.
            int dx = random.nextInt(patrolRadius * 2) - patrolRadius;
            int dz = random.nextInt(patrolRadius * 2) - patrolRadius;
            BlockPos candidate = patrolCenter.offset(dx, 0, dz);

            // Check if inside city territory (if TownHall is known)
            if (cachedTownHallPos != null && cachedCityRadius > 0) {
                // The city circle is measured from the TownHall itself, not from the sector
                // center, so points near the rim of an off-center zone are often rejected.
                double distFromCenter = Math.sqrt(candidate.distSqr(cachedTownHallPos));
                if (distFromCenter > cachedCityRadius) {
                    continue; // Outside city bounds
                }
            }

            // Find valid ground position
            candidate = findValidY(candidate);

            // A point counts as visited by exact BlockPos equality, after the Y adjustment.
            if (candidate != null && !visitedPointsToday.contains(candidate)) {
                currentPatrolPoint = candidate;
                visitedPointsToday.add(candidate);

                // Keep list manageable
                if (visitedPointsToday.size() > 20) {
                    visitedPointsToday.remove(0);
                }
                return;
            }
        }

        // Fallback: just pick a point near the station
        BlockPos stationPos = police.getStationPos();
        if (stationPos != null) {
            int dx = random.nextInt(20) - 10;
            int dz = random.nextInt(20) - 10;
            currentPatrolPoint = findValidY(stationPos.offset(dx, 0, dz));
        }
    }

    private BlockPos findValidY(BlockPos pos) {
        Level level = police.level();
        if (level == null || pos == null) return null;

        // Try to find ground level
        for (int dy = 5; dy >= -5; dy--) {
            BlockPos check = pos.offset(0, dy, 0);
            BlockState stateBelow = level.getBlockState(check.below());
            BlockState stateAt = level.getBlockState(check);
            BlockState stateAbove = level.getBlockState(check.above());

            // Needs a solid block underneath and two air blocks for the officer's height.
            if (stateBelow.isSolid() && stateAt.isAir() && stateAbove.isAir()) {
                return check;
            }
        }
        return null;
    }

    // ======== CRIME DETECTION ========

    private void checkForCrimes() {
        if (!(police.level() instanceof ServerLevel serverLevel)) return;

        CrimeManager crimeManager = CrimeManager.get(serverLevel);

        // Check for reported crimes nearby
        CrimeManager.CrimeData nearestCrime = crimeManager.getNearestReportedCrime(
            serverLevel, police.blockPosition(), patrolRadius * 2);

        // A found unresolved crime is only logged; the patrol keeps running.
        if (nearestCrime != null && !nearestCrime.isResolved()) {
            // Found a crime; pursuit is left to the arrest goal, just log it here
            LOGGER.info("Police {} detected crime at {} (arrest goal will handle pursuit)",
                police.getId(), nearestCrime.getLocation());
        }

        // Also scan for wanted workers and players nearby
        detectActiveCriminals();
    }

    /**
     * Scans for active criminals nearby - workers committing crimes OR players with arrest warrants.
     */
    private void detectActiveCriminals() {
        if (!(police.level() instanceof ServerLevel serverLevel)) return;

        CrimeManager crimeManager = CrimeManager.get(serverLevel);
        // This radius filters only players below; workers come from the registry's chunk query
        // without a distance test.
        double detectRadius = 15.0; // 15 block detection radius
        double detectRadiusSq = detectRadius * detectRadius;

        // 1. Check for BaseWorkerEntity (NPCs) via WorkerRegistry
        java.util.List<com.fenravan.iv.world.entity.BaseWorkerEntity> nearbyEntities =
            com.fenravan.iv.registry.WorkerRegistry.getInstance()
                .getWorkersInChunkRadius(serverLevel, new net.minecraft.world.level.ChunkPos(police.blockPosition()), 1);

        for (var entity : nearbyEntities) {
            // Check if they have an active arrest warrant
            if (crimeManager.hasArrestWarrant(entity)) {
                LOGGER.info("Police {} spotted wanted criminal {}",
                    police.getId(), entity.getId());
                stop(); // Stop current patrol task
                return;
            }

            // Caught in the act
            CrimeManager.CriminalData criminalData = crimeManager.getCriminalData(entity);
            if (criminalData != null && criminalData.isCurrentlyCommittingCrime()) {
                LOGGER.info("Police {} caught {} in the act!", police.getId(), entity.getId());
                // The warrant is issued before stopping, so later checks see this worker as
                // wanted.
                crimeManager.issueArrestWarrant(entity);
                stop();
                return;
            }
        }

        // 2. Check for PLAYERS with arrest warrants
        for (net.minecraft.server.level.ServerPlayer player : serverLevel.getPlayers(p -> true)) {
            if (player.distanceToSqr(police) > detectRadiusSq) continue;

            if (crimeManager.hasArrestWarrantByUUID(player.getUUID())) {
                LOGGER.info("Police {} spotted wanted player {} ({})",
                    police.getId(), player.getName().getString(), player.getUUID());
                // Setting the target also makes canUse and canContinueToUse return false until it
                // is cleared.
                police.setTargetCriminal(player.getUUID());
                stop(); // Stop current patrol task
                return;
            }
        }
    }

    private boolean isNight() {
        if (police.level() == null) return false;
        long dayTime = police.level().getDayTime() % 24000L;
        // Night is day-cycle ticks 13000 to 22999; patrols neither start nor continue then.
        return dayTime >= 13000 && dayTime < 23000;
    }
}
