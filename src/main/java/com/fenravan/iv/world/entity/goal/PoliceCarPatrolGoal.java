/*
 * Runs an on-duty officer's daytime patrol in a police car. canUse finds or assigns a car and then
 * starts with a small random chance. start picks a zone for the day around the nearest town hall
 * or the station, tops up fuel and picks a first point. tick refuels, walks to and mounts the car,
 * drives to random points in the zone and waits at each, and from time to time scans nearby
 * workers for warrants or crimes in progress. The zone center, the per-day visited list, the town
 * hall cache and the refuel flags persist across runs; stop clears only the current point, the
 * driving target and the siren.
 */
package com.fenravan.iv.world.entity.goal;

import com.fenravan.iv.crime.CrimeManager;
import com.fenravan.iv.crime.PoliceBroadcastManager;
import com.fenravan.iv.debug.GoalTracker;
import com.fenravan.iv.pathfinding.NavigationCommandRouter;
import com.fenravan.iv.registry.ModItems;
import com.fenravan.iv.registry.WorkerRegistry;
import com.fenravan.iv.world.entity.BaseWorkerEntity;
import com.fenravan.iv.world.entity.PoliceOfficerEntity;
import com.fenravan.iv.world.entity.vehicle.PoliceCarEntity;
import com.fenravan.iv.world.level.block.entity.TownHallBlockEntity;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Goal for police officers to patrol using their police car.
 * Officers drive the police car to different neighborhoods and check for criminals.
 */
public class PoliceCarPatrolGoal extends Goal {

    private static final Logger LOGGER = LoggerFactory.getLogger(PoliceCarPatrolGoal.class);

    private final PoliceOfficerEntity police;
    private final Random random = new Random();

    /**
     * Zone radius used when no town hall radius is cached.
     */
    private static final int DEFAULT_PATROL_RADIUS = 40;
    /**
     * Half-width of the square that patrol points are drawn from. selectNewPatrolZone resets it to
     * min(effectiveRadius / 2, 60), so a 96-block city gives 48. It stays at least 8, which the
     * nextInt calls need.
     */
    private int patrolRadius = 40; // Larger radius for car patrol
    private static final int PATROL_POINT_STAY_TICKS = 60; // 3 seconds at each point
    private static final int PATROL_CHECK_INTERVAL = 40; // Check for crimes every 2 seconds
    /**
     * start enters refueling below this level, and tick leaves refueling only once the fuel
     * reaches it again.
     */
    private static final int MIN_FUEL_FOR_PATROL = 1200;

    /**
     * Stays null until the first zone is chosen; canContinueToUse ends the goal while it is null.
     */
    private BlockPos patrolCenter = null;
    private BlockPos currentPatrolPoint = null;
    private int patrolPointTicks = 0;
    /**
     * Starts at -1 so the first start always counts as a new day.
     */
    private int lastPatrolDay = -1;
    /**
     * Starts at 0 so the first riding tick scans for crimes at once.
     */
    private int crimeCheckCooldown = 0;
    /**
     * Set by canUse and kept between runs of the goal.
     */
    private PoliceCarEntity policeCar = null;
    private boolean isRefueling = false;
    private int refuelCooldown = 0;

    // Town Hall integration
    private BlockPos cachedTownHallPos = null;
    /**
     * City radius in blocks (chunk radius times 16); 0 means no town hall has been found yet.
     */
    private int cachedCityRadius = 0;
    /**
     * Counts calls to updateCityTerritory, not ticks, since it only drops when a zone is selected.
     */
    private int townHallSearchCooldown = 0;

    // Track visited points
    private final List<BlockPos> visitedPointsToday = new ArrayList<>();

    public PoliceCarPatrolGoal(PoliceOfficerEntity police) {
        this.police = police;
        // MOVE and LOOK keep other goals that claim these flags from running at the same time.
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        // Only on duty
        if (!police.isOnDuty()) return false;

        // Not if sleeping or needs help
        if (police.isSleeping()) return false;
        if (police.shouldStopWorking()) return false;
        if (police.shouldYieldForNeeds()) return false;

        // Not if chasing criminal
        if (police.getTargetCriminal() != null) return false;

        // Must have a station
        if (police.getStationPos() == null) return false;

        // No car patrol at night
        if (isNight()) return false;

        // Need a police car
        policeCar = findOrGetAssignedPoliceCar();
        // The car lookup runs on every canUse call, even when the chance roll below fails, and it
        // may store a new car assignment as a side effect.
        if (policeCar == null) return false;

        // 3% chance to start car patrol
        return police.level().getRandom().nextFloat() < 0.03f;
    }

    @Override
    public boolean canContinueToUse() {
        // IMMER Duty-Check
        if (!police.isOnDuty()) return false;

        if (police.isSleeping()) return false;
        if (police.shouldStopWorking()) return false;
        if (police.shouldYieldForNeeds()) return false;
        if (police.getTargetCriminal() != null) return false;
        if (isNight()) return false;
        // A car that has left the world ends the patrol.
        if (policeCar == null || policeCar.isRemoved()) return false;
        // Without fuel and without fuel items the patrol cannot go on.
        if (isRefueling && policeCar.getSimpleFuel() <= 0) return false;

        // Continue while we have a patrol center
        return patrolCenter != null;
    }

    @Override
    public void start() {
        // Check for new day
        int currentDay = (int) (police.level().getDayTime() / 24000L);
        if (currentDay != lastPatrolDay) {
            lastPatrolDay = currentDay;
            visitedPointsToday.clear();
            selectNewPatrolZone();
        }

        if (patrolCenter == null) {
            selectNewPatrolZone();
        }

        // Check fuel
        if (policeCar != null && policeCar.getSimpleFuel() < MIN_FUEL_FOR_PATROL) {
            isRefueling = true;
            refuelPoliceCar();
        } else {
            isRefueling = false;
        }

        // Always pick a fresh point, because stop clears currentPatrolPoint.
        selectNewPatrolPoint();

        // Ensure siren is off when starting patrol
        if (policeCar != null) {
            policeCar.setSirenActive(false);
        }

        // Game time falls back to 0 when the level is null.
        GoalTracker.getInstance().onGoalStart(police.getId(),
            police.getName().getString(), "PoliceOfficerEntity", "PoliceCarPatrolGoal",
            police.level() != null ? police.level().getGameTime() : 0);
        LOGGER.debug("Police {} starting car patrol around {}", police.getId(), patrolCenter);
    }

    @Override
    public void tick() {
        if (policeCar == null || policeCar.isRemoved()) {
            return;
        }

        // Handle refueling
        if (isRefueling) {
            // Refuel checks run every 40 ticks, one item per check. From an empty tank, a single
            // gasoline can (6000) or one plain gasoline (1200) reaches the 1200 minimum, so the
            // next check ends refueling.
            refuelCooldown--;
            if (refuelCooldown <= 0) {
                if (policeCar.getSimpleFuel() >= MIN_FUEL_FOR_PATROL) {
                    isRefueling = false;
                    // Mount the car again
                    if (!police.isPassenger()) {
                        police.startRiding(policeCar);
                    }
                } else {
                    refuelPoliceCar();
                }
            }
            // Nothing else happens while refueling; the car is not driven.
            return;
        }

        if (currentPatrolPoint == null) {
            // A null point comes from a failed fallback in selectNewPatrolPoint, so this retries
            // on every tick until a spot is found.
            selectNewPatrolPoint();
            return;
        }

        // If officer is riding the car
        if (police.isPassenger() && police.getVehicle() == policeCar) {
            // Check for crimes periodically
            crimeCheckCooldown--;
            if (crimeCheckCooldown <= 0) {
                crimeCheckCooldown = PATROL_CHECK_INTERVAL;
                // checkForCrimes dismounts the officer on a hit, so no driving target is set on
                // this tick.
                if (checkForCrimes()) {
                    return; // Crime found
                }
            }

            // Drive to patrol point
            double distSq = policeCar.blockPosition().distSqr(currentPatrolPoint);

            // 16 is 4 squared, since both values are squared distances.
            if (distSq > 16.0) { // More than 4 blocks away
                policeCar.setTargetPos(currentPatrolPoint);
            } else {
                // Stay for a bit before moving to next point
                policeCar.setTargetPos(null); // Stop driving
                // The wait counts only while the car is within 4 blocks; after 60 such ticks a new
                // point is drawn, which resets the count.
                patrolPointTicks++;

                if (patrolPointTicks >= PATROL_POINT_STAY_TICKS) {
                    selectNewPatrolPoint();
                }
            }
        } else {
            // Walk to car and mount it
            double distToCar = police.distanceToSqr(policeCar);
            // 4.0 is 2 blocks squared; walking speed factor is 0.8.
            if (distToCar > 4.0) { // More than 2 blocks away
                NavigationCommandRouter.moveToEntity(police, policeCar, 0.8);
            } else {
                // Mount the car
                police.startRiding(policeCar);
            }
        }
    }

    @Override
    public void stop() {
        // Both the router and the vanilla navigation are stopped so neither keeps moving the
        // officer.
        NavigationCommandRouter.stop(police);
        police.getNavigation().stop();
        // The zone, the visited list and the car reference are kept for the next run.
        currentPatrolPoint = null;
        patrolPointTicks = 0;
        if (policeCar != null) {
            policeCar.setTargetPos(null);
            policeCar.setSirenActive(false);
        }
        GoalTracker.getInstance().onGoalComplete(police.getId(), "PoliceCarPatrolGoal",
            police.level() != null ? police.level().getGameTime() : 0);
    }

    /**
     * Finds the assigned police car or a suitable one at the station.
     */
    private PoliceCarEntity findOrGetAssignedPoliceCar() {
        // Outside a ServerLevel no car is found, so canUse stays false there.
        if (!(police.level() instanceof ServerLevel serverLevel)) return null;

        // First try assigned car
        UUID carUUID = police.getAssignedPoliceCarUUID();
        if (carUUID != null) {
            // getEntity by UUID finds only entities that are loaded.
            Entity entity = serverLevel.getEntity(carUUID);
            // The assigned car is returned without checking who controls it; only the nearby
            // search below skips occupied cars.
            if (entity instanceof PoliceCarEntity car && !car.isRemoved()) {
                return car;
            }
        }

        // Look for a police car without a driver near the station
        BlockPos stationPos = police.getStationPos();
        if (stationPos == null) {
            stationPos = police.blockPosition();
        }

        // A one-block box grown by 30 on every side, about 61 blocks across.
        AABB searchBox = new AABB(stationPos).inflate(30.0);
        List<PoliceCarEntity> nearbyCars = serverLevel.getEntitiesOfClass(PoliceCarEntity.class, searchBox,
            car -> !car.isRemoved() && !car.hasControllingPassenger());

        if (!nearbyCars.isEmpty()) {
            // Found a car - assign it
            PoliceCarEntity closestCar = null;
            double closestDist = Double.MAX_VALUE;
            // The closest car is measured from the officer, not from the station.
            for (PoliceCarEntity car : nearbyCars) {
                double dist = car.distanceToSqr(police);
                if (dist < closestDist) {
                    closestDist = dist;
                    closestCar = car;
                }
            }

            if (closestCar != null) {
                // Storing the UUID makes later calls take the assigned-car path.
                police.setAssignedPoliceCarUUID(closestCar.getUUID());
                LOGGER.debug("Police {} assigned to police car {}", police.getId(), closestCar.getId());
                return closestCar;
            }
        }

        return null;
    }

    private void refuelPoliceCar() {
        if (policeCar == null) return;

        // The cooldown is set before trying, so tick waits 40 ticks even when no fuel item is
        // found.
        refuelCooldown = 40; // 2 seconds between refuel attempts

        SimpleContainer inventory = police.getInventory();
        if (inventory != null) {
            // Slots are scanned in order and the first gasoline can (6000) or plain gasoline
            // (1200) wins. Only one item is used per call.
            for (int i = 0; i < inventory.getContainerSize(); i++) {
                ItemStack stack = inventory.getItem(i);
                if (stack.getItem() == ModItems.GASOLINE_CAN.get()) {
                    stack.shrink(1);
                    // Writes the shrunk stack back into its slot.
                    inventory.setItem(i, stack);
                    policeCar.addSimpleFuel(6000);
                    LOGGER.debug("Police {} refueled car with gasoline can", police.getId());
                    return;
                }
                if (stack.getItem() == ModItems.GASOLINE.get()) {
                    stack.shrink(1);
                    inventory.setItem(i, stack);
                    policeCar.addSimpleFuel(1200);
                    LOGGER.debug("Police {} refueled car with gasoline", police.getId());
                    return;
                }
            }
        }

        // No fuel items available, drive on with the remaining fuel
        if (policeCar.getSimpleFuel() > 0) {
            // Any fuel left ends refueling even below the minimum. An empty tank keeps the flag
            // set, and canContinueToUse then stops the goal.
            isRefueling = false;
        }
    }

    /**
     * Selects a new patrol zone centered on the police station or town hall.
     */
    private void selectNewPatrolZone() {
        BlockPos stationPos = police.getStationPos();
        if (stationPos == null) {
            // With no station the zone centers on the officer, and patrolRadius keeps its last
            // value.
            patrolCenter = police.blockPosition();
            return;
        }

        // Update city territory from Town Hall
        updateCityTerritory();

        // The town hall wins over the station as the zone reference, and the city radius wins over
        // the default.
        BlockPos patrolReference = cachedTownHallPos != null ? cachedTownHallPos : stationPos;
        int effectiveRadius = cachedCityRadius > 0 ? cachedCityRadius : DEFAULT_PATROL_RADIUS;

        // Select a different sector each day
        int currentDay = (int) (police.level().getDayTime() / 24000L);
        // One of eight sectors by day. Day 10 gives sector 2 at an angle of pi/2; with radius 40
        // the offset is 20 blocks, so the center moves by (0, +20).
        int sectorIndex = currentDay % 8;

        double angle = (sectorIndex * Math.PI / 4);
        int sectorDist = effectiveRadius / 2;
        int offsetX = (int) (Math.cos(angle) * sectorDist);
        int offsetZ = (int) (Math.sin(angle) * sectorDist);

        patrolCenter = patrolReference.offset(offsetX, 0, offsetZ);
        // Capped at 60 so large cities still give compact zones.
        patrolRadius = Math.min(effectiveRadius / 2, 60);

        LOGGER.debug("Police {} selected car patrol zone at {} (radius: {})", police.getId(), patrolCenter, patrolRadius);

        // Broadcast patrol zone
        if (police.level() instanceof ServerLevel serverLevel) {
            String sectorName = getSectorName(sectorIndex);
            PoliceBroadcastManager.broadcast(serverLevel, police,
                PoliceBroadcastManager.PoliceMessage.PATROL_START,
                police.getOfficerName(), sectorName);
        }
    }

    /**
     * Returns a readable sector name based on index.
     */
    private String getSectorName(int sectorIndex) {
        // Indexes 0 to 7 match the sectors from selectNewPatrolZone; default covers any other
        // value.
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
     * Updates city territory from the nearest Town Hall.
     */
    private void updateCityTerritory() {
        if (!(police.level() instanceof ServerLevel serverLevel)) return;

        // The search is skipped while the cooldown is positive and a town hall is cached. With
        // nothing cached it searches on every call.
        townHallSearchCooldown--;
        if (townHallSearchCooldown > 0 && cachedTownHallPos != null) {
            return;
        }

        townHallSearchCooldown = 600;

        BlockPos policePos = police.blockPosition();

        TownHallBlockEntity nearestTownHall = null;
        double nearestDist = Double.MAX_VALUE;

        // Scans an 11 by 11 chunk square around the officer, not around the station.
        ChunkPos centerChunk = new ChunkPos(policePos);
        int searchRadius = 5;

        for (int cx = -searchRadius; cx <= searchRadius; cx++) {
            for (int cz = -searchRadius; cz <= searchRadius; cz++) {
                ChunkPos checkChunk = new ChunkPos(centerChunk.x + cx, centerChunk.z + cz);

                // Unloaded chunks are skipped so the search never loads chunks.
                if (!serverLevel.hasChunk(checkChunk.x, checkChunk.z)) continue;

                LevelChunk chunk = serverLevel.getChunk(checkChunk.x, checkChunk.z);
                for (BlockEntity be : chunk.getBlockEntities().values()) {
                    if (be instanceof TownHallBlockEntity townHall) {
                        double dist = be.getBlockPos().distSqr(policePos);
                        if (dist < nearestDist) {
                            nearestDist = dist;
                            nearestTownHall = townHall;
                        }
                    }
                }
            }
        }

        // If nothing is found, the previous cache and radius are kept.
        if (nearestTownHall != null) {
            cachedTownHallPos = nearestTownHall.getBlockPos();
            cachedCityRadius = nearestTownHall.getChunkRadius() * 16;
        }
    }

    /**
     * Selects a new random point to drive to.
     */
    private void selectNewPatrolPoint() {
        // Guards the patrolCenter.offset call below when no zone exists yet.
        if (patrolCenter == null) {
            selectNewPatrolZone();
        }

        patrolPointTicks = 0;

        // Try a few random points within the patrol zone
        for (int attempts = 0; attempts < 10; attempts++) {
            // nextInt(2r) - r yields -r to r-1; with r = 20 the range is -20 to 19.
            int dx = random.nextInt(patrolRadius * 2) - patrolRadius;
            int dz = random.nextInt(patrolRadius * 2) - patrolRadius;

            BlockPos candidate = patrolCenter.offset(dx, 0, dz);

            // Territory check
            if (cachedTownHallPos != null && cachedCityRadius > 0) {
                // Points are kept inside a circle around the town hall, not around the zone
                // center.
                double distFromCenter = Math.sqrt(candidate.distSqr(cachedTownHallPos));
                if (distFromCenter > cachedCityRadius) {
                    continue; // Outside city limits
                }
            }

            candidate = findValidY(candidate);

            // Points already used today are skipped; BlockPos compares by coordinates.
            if (candidate != null && !visitedPointsToday.contains(candidate)) {
                currentPatrolPoint = candidate;
                visitedPointsToday.add(candidate);

                // Keep list manageable
                if (visitedPointsToday.size() > 30) {
                    visitedPointsToday.remove(0);
                }

                return;
            }
        }

        // Fallback: stay near station
        BlockPos stationPos = police.getStationPos();
        // After 10 failed tries, a point within about 15 blocks of the station is used. It is not
        // added to the visited list and may be null.
        if (stationPos != null) {
            int dx = random.nextInt(30) - 15;
            int dz = random.nextInt(30) - 15;
            currentPatrolPoint = findValidY(stationPos.offset(dx, 0, dz));
        }
    }

    private BlockPos findValidY(BlockPos pos) {
        // Scans from 5 above to 5 below, so the highest spot with a solid block under two air
        // blocks wins; null if none.
        for (int dy = 5; dy >= -5; dy--) {
            BlockPos check = pos.offset(0, dy, 0);
            BlockState stateBelow = police.level().getBlockState(check.below());
            BlockState stateAt = police.level().getBlockState(check);
            BlockState stateAbove = police.level().getBlockState(check.above());

            if (stateBelow.isSolid() && stateAt.isAir() && stateAbove.isAir()) {
                return check;
            }
        }
        return null;
    }

    private boolean checkForCrimes() {
        if (!(police.level() instanceof ServerLevel serverLevel)) return false;

        CrimeManager crimeManager = CrimeManager.get(serverLevel);

        double detectRadius = 25.0;

        // Check for nearby workers with arrest warrants
        List<BaseWorkerEntity> nearbyEntities = WorkerRegistry.getInstance()
            .getWorkersInChunkRadius(serverLevel, new ChunkPos(policeCar.blockPosition()), 2);

        for (BaseWorkerEntity entity : nearbyEntities) {
            // A warrant turns on the siren, stops the car, dismounts the officer and broadcasts
            // the worker's name.
            if (crimeManager.hasArrestWarrant(entity)) {
                LOGGER.info("Police {} spotted wanted criminal {} from patrol car!", police.getId(), entity.getId());

                // Turn on siren
                if (policeCar != null) {
                    policeCar.setSirenActive(true);
                }

                policeCar.setTargetPos(null); // Stop patrol movement
                police.stopRiding(); // Dismount and chase

                // Broadcast crime detection from dispatch
                String criminalName = entity.getWorkerName();
                PoliceBroadcastManager.broadcast(serverLevel, police,
                    PoliceBroadcastManager.PoliceMessage.CRIME_DETECTED, criminalName);

                return true;
            }

            // Check for crimes in progress
            CrimeManager.CriminalData criminalData = crimeManager.getCriminalData(entity);
            if (criminalData != null && criminalData.isCurrentlyCommittingCrime()) {
                LOGGER.info("Police {} caught {} in the act from patrol car!", police.getId(), entity.getId());

                // A crime in progress first gets a warrant. This branch leaves the car target in
                // place and sends no broadcast.
                crimeManager.issueArrestWarrant(entity);

                // Turn on siren
                if (policeCar != null) {
                    policeCar.setSirenActive(true);
                }

                police.stopRiding(); // Dismount and chase
                return true;
            }
        }

        return false;
    }

    private boolean isNight() {
        if (police.level() == null) return false;
        // Night runs from 13000 up to but not including 23000; e.g. day time 37000 gives 13000,
        // which is night.
        long dayTime = police.level().getDayTime() % 24000L;
        // Night from 13000 to 23000
        return dayTime >= 13000 && dayTime < 23000;
    }
}
